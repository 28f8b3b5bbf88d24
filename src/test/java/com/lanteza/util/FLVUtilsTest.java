package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class FLVUtilsTest
{
	static byte[] flv(long timecode, byte[]... tags)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FLVUtils.writeShortHeader(out);
		for (byte[] tag : tags)
			FLVUtils.writeChunk(out, ByteBuffer.wrap(tag), tag.length, timecode, (byte)9);
		return out.toByteArray();
	}

	@Test
	public void tagsAreReadWholeFromAStreamGivingFewBytesPerRead()
	{
		byte[] first = {0x17, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		byte[] second = {0x27, 11, 12, 13, 14, 15};
		// a stream that hands out at most two bytes a read, as a socket may
		InputStream in = new FilterInputStream(new ByteArrayInputStream(flv(40, first, second)))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 2));
			}
		};
		assertTrue(FLVUtils.readHeader(in));
		AMFPacket packet = FLVUtils.readChunk(in);
		assertArrayEquals(first, packet.getData());
		assertEquals(40, packet.getTimecode());
		assertArrayEquals(second, FLVUtils.readChunk(in).getData());
		assertNull(FLVUtils.readChunk(in));
	}

	@Test
	public void timecodesPastTwentyFourBitsKeepTheirExtendedByte()
	{
		byte[] data = flv(0x01234567L, new byte[]{0x17, 1});
		InputStream in = new ByteArrayInputStream(data);
		assertTrue(FLVUtils.readHeader(in));
		assertEquals(0x01234567L, FLVUtils.readChunk(in).getTimecode());
		DataInput dataIn = new DataInputStream(new ByteArrayInputStream(data));
		assertTrue(FLVUtils.readHeader(dataIn));
		assertEquals(0x01234567L, FLVUtils.readChunk(dataIn).getTimecode());
	}
}
