package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RtmpRequestMessageTest
{
	@Test
	public void tunnelRequestWithoutPathDecodes()
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
		msg.decodeHeader(null, null, null, null, null);
		assertEquals(3, msg.getProtocol());
	}

	@Test
	public void deferredCloneHoldsOnlyItsRequest()
	{
		// the adapters retry a deferred request from body array(), arrayOffset() and limit()
		ByteBuffer body = new RtmpRequestMessage().clone("FIRSTREQ".getBytes(), 5, 3).getBody();
		assertEquals("REQ", new String(body.array(), body.arrayOffset(), body.limit()));
	}
}
