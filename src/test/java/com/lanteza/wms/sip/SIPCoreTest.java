package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPSession;

import org.junit.Test;

public class SIPCoreTest
{
	@Test
	public void inviteIsRefusedWithTheAllowedMethods() throws Exception
	{
		byte[] invite = ("INVITE sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\nCall-ID: 42\r\n\r\n").getBytes("US-ASCII");
		SIPRequestMessage request = new SIPRequestMessage(null, invite, 0, invite.length);
		SIPResponseMessages responses = new SIPResponseMessages(null);

		SIPCore.invite(new RTPSession("sip"), request, responses);
		SIPCore.bye(new RTPSession("sip"), request, responses);

		assertEquals(2, responses.getMessageCount());
		SIPResponseMessage response = responses.getMessages().get(0);
		assertEquals(403, response.getResponseCode());
		assertTrue(response.toString(), response.toString().contains("INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY"));
	}
}
