package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	@Test
	public void dataArrivingWhileARequestIsPendingIsParsedOnce()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "sip");
		final int[] packets = new int[1];
		sessionInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress address, byte[] message, int offset, int length)
			{
				packets[0]++;
			}
		});
		byte[] options = "OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\n\r\n".getBytes();
		sessionInfo.setPendingRequest(new RtmpRequestMessage(sessionInfo, "vhost", 40, false).clone(options, 0, options.length));

		RtmpRequestMessage send = new RtmpRequestMessage(sessionInfo, "vhost", 40, false);
		send.setType(RtmpRequestMessage.REQTYPE_SEND);
		send.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 7, 7}));
		SIPRequestAdapter.service(null, send, new RtmpResponseMessage("vhost"));

		assertEquals(1, packets[0]);
	}
}
