/*
 * Tests how a live stream's packets flow through LiveStreamPacketizerRunner to a recording
 * packetizer that is created through the stream map. Packets queue in the runner, run() hands them
 * to the packetizer, and the packetizer's own run() delivers them to its internal handlers. The
 * handlers write into the shared seen list, and the test compares the whole sequence.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Packets that a published live stream passes on (behind the licence gate) reach the stream's packetizer
 * through the runner: the packetizer is created through the stream map, started once, gets the AAC codec
 * config ahead of the first AAC frame at that frame's timecode, and is reset when the audio codec changes.
 */
public class LiveStreamPacketizerRunnerTest
{
	/**
	 * Shared log of packetizer callbacks. It is cleared at the start of the test.
	 */
	static final List<String> seen = new ArrayList<String>();

	public static class RecordingPacketizer extends LiveStreamPacketizerBase
	{
		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
			// The data bytes print as signed Java bytes, so 0xaf shows as -81 and 0x2f as 47. The
			// last number is the packet size.
			seen.add("packet " + stream.getName() + " " + packet.getAbsTimecode() + " " + packet.getData()[0] + "/" + packet.getData()[1] + "/" + packet.getSize());
		}

		public void internalStartStream(IMediaStream stream)
		{
			seen.add("start " + stream.getName());
		}

		public void internalResetStream(IMediaStream stream)
		{
			seen.add("reset " + stream.getName());
		}
	}

	/**
	 * Builds a type-8 packet from the given values, each cut to a byte, with its absolute timecode
	 * set.
	 */
	static AMFPacket packet(long timecode, int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		AMFPacket packet = new AMFPacket(8, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void packetizerGetsConfigFirstAndResetOnCodecChange()
	{
		seen.clear();
		// The server's client id generator is set up before any stream is created.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		packetizers.getLiveStreamPacketizerDefs().put("rec", new LiveStreamPacketizerItem("rec", RecordingPacketizer.class.getName()));
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		IVHost vhost = stub(IVHost.class, vhostAnswers);
		ThreadPool pool = new ThreadPool(vhost, "test");
		vhostAnswers.put("getLiveStreamPacketizerList", packetizers);
		vhostAnswers.put("getHandlerThreadPool", pool);
		vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getVHost", vhost);
		appAnswers.put("getStreamProperties", new WMSProperties());
		appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		MediaStreamMap streams = new MediaStreamMap(stub(IApplicationInstance.class, appAnswers));

		MediaStreamLive live = new MediaStreamLive();
		live.init(streams, 1, new WMSProperties());
		live.setName("cam1");
		// The config packet is stored at timecode 0. The expected log shows it delivered at 100,
		// the timecode of the first frame.
		live.liveReceiver.addAudioCodecConfigPacket(0, packet(0, 0xaf, 0, 0x12, 0x10));

		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(live, pool);
		Map<String, Object> names = new HashMap<String, Object>();
		// Only the names are used to pick packetizers; the map values are null.
		names.put("rec", null);
		runner.setLiveStreamPacketizers((Map)names);
		runner.handlePacket(packet(100, 0xaf, 1, 5, 6, 7));
		runner.handlePacket(packet(123, 0xaf, 1, 8, 9));
		// The first byte changes from 0xaf to 0x2f, which the runner treats as an audio codec
		// change and answers with a reset before this packet.
		runner.handlePacket(packet(146, 0x2f, 0x11, 0x22));
		runner.run();

		// The false argument fetches the packetizer the runner already made and does not create a
		// new one.
		LiveStreamPacketizerBase packetizer = (LiveStreamPacketizerBase)streams.getLiveStreamPacketizer("cam1", "rec", false);
		packetizer.run();

		// Expected trace: one start, then the 4-byte config at 100, then the frames of 5 and 4
		// bytes at 100 and 123. After that comes the reset, and the 3-byte packet at 146.
		assertEquals("[start cam1, packet cam1 100 -81/0/4, packet cam1 100 -81/1/5, packet cam1 123 -81/1/4, "
				+ "reset cam1, packet cam1 146 47/17/3]", seen.toString());
	}
}
