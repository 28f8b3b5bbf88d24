package com.lanteza.wms.transcoder.vod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/**
 * The VOD transcoder answers a rendition's packets as its code computes: its settings are read from the
 * rendition's transcoder data under the code's own (hidden) key names, so no video codec is named, no native
 * transcoding runs and the packets come back as they were. Behind that point (the settings set in code) the
 * native transcoder gives the frame size asked for.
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

	@Test
	public void renditionTranscodedAtAskedSize()
	{
		Assume.assumeTrue("no C compiler for the engine stand-in", TranscoderTestSupport.installEngine());
		TranscoderVODSession session = new TranscoderVODSession();
		session.setContextStr("vod/_definst_/sample.mp4");
		TranscoderVODDestination destination = new TranscoderVODDestination()
		{
			public void parseTranscoderData(TranscoderNativeVODTranscoderSettings settings, String transcoderData)
			{
				settings.videoCodec = 7;
				settings.videoWidth = 320;
				settings.videoHeight = 180;
				settings.videoBitrate = 400000;
			}
		};
		destination.setSession(session);
		destination.setTranscoderData("{}");

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(TranscoderTestSupport.videoConfigPacket(0));
		packets.add(TranscoderTestSupport.videoFramePacket(0, true, 1));
		packets.add(TranscoderTestSupport.videoFramePacket(40, false, 2));
		destination.transcode(packets);

		// the decoder configuration taken from the transcoded key frame, and the inter frame's NAL unit kept with its length
		H264CodecConfigInfo info = H264Utils.decodeAVCC(packets.get(0).getData(), 5);
		assertEquals(320, info.width);
		assertEquals(180, info.height);
		assertArrayEquals(TranscoderTestSupport.videoFramePacket(40, false, 2).getData(), packets.get(2).getData());
	}
}
