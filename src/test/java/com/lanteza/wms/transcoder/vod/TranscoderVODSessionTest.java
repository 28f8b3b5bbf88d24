package com.lanteza.wms.transcoder.vod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.transcoder.model.TranscoderTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The VOD transcoder answers a rendition's packets as its code computes: its settings are read from the
 * rendition's transcoder data under the code's own (hidden) key names, so no video codec is named, no native
 * transcoding runs and the packets come back as they were.
 */
public class TranscoderVODSessionTest
{
	@Test
	public void renditionWithoutNamedCodecKeepsItsPackets()
	{
		TranscoderVODSession session = new TranscoderVODSession();
		session.setContextStr("vod/_definst_/sample.mp4");
		TranscoderVODDestination destination = session.addDestination("800000");
		destination.setTranscoderData("{\"encoding\":{\"video\":{\"codec\":\"H.264\",\"bitrate\":\"800000\",\"size\":{\"width\":\"320\",\"height\":\"240\"}}}}");
		assertSame(destination, session.getDestination("800000"));

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(TranscoderTestSupport.videoConfigPacket(0));
		packets.add(TranscoderTestSupport.videoFramePacket(0, true, 1));
		packets.add(TranscoderTestSupport.videoFramePacket(40, false, 2));
		packets.add(TranscoderTestSupport.audioFramePacket(10, false));

		List<byte[]> before = new ArrayList<byte[]>();
		for(AMFPacket packet : packets)
			before.add(packet.getData().clone());

		session.transcode("800000", packets);
		session.transcode("400000", packets);

		assertEquals(4, packets.size());
		for(int i = 0; i < packets.size(); i++)
			assertArrayEquals(before.get(i), packets.get(i).getData());
	}
}
