package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RtmpChunkedInfoTest
{
	private static int process(String data, int offset)
	{
		return new RtmpChunkedInfo().processBytes(ByteBuffer.wrap(data.getBytes()), offset);
	}

	@Test
	public void chunkFramingDecidesWhenTheMessageIsComplete()
	{
		assertEquals(RtmpChunkedInfo.CHUNK_NEEDDATA, process("HDR5\r\nabc", 3));
		assertEquals(RtmpChunkedInfo.CHUNK_OK, process("HDR5\r\nabcde\r\n", 3));
		assertEquals(RtmpChunkedInfo.CHUNK_LAST, process("5\r\nabcde\r\n0\r\n\r\n", 0));
		assertEquals(RtmpChunkedInfo.CHUNK_DONE, process("zz\r\n", 0));
	}
}
