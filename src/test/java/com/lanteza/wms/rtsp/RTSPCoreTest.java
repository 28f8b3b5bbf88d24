package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;

public class RTSPCoreTest
{
	@Test
	public void describeOfARedirectSessionAnswersOnce()
	{
		RTPSession session = new RTPSession("s1");
		session.addRTSPStream(new RTPStream(null, "1"));
		session.setRedirectSession(true);
		session.setRedirectSessionCode(302);
		RTSPResponseMessages responses = new RTSPResponseMessages(null);

		RTSPCore.describe(session, new RTSPRequestMessage(null, new byte[0], 0, 0), responses);

		assertEquals(1, responses.getMessageCount());
	}
}
