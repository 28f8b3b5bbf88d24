package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTPTrackTest
{
	@Test
	public void playSetupOnAStreamAlreadySentToAMulticastGroupTakesItsTTL()
	{
		RTPStream stream = new RTPStream(null, "1");
		stream.setMode(RTPStream.MODE_PLAY);
		RTPDestination destination = new RTPDestination();
		destination.setHost("239.255.42.99");
		destination.setTTL(5);
		stream.setRTPDestination(destination);
		RTPTrack track = new RTPTrack("video");
		track.setStream(stream);

		track.setup(new RTPRequestStatus(), "RTP/AVP;multicast");
		assertEquals(5, track.getRTPTTL());
		assertEquals(5, track.getRTCPTTL());
	}
}
