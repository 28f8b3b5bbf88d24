package com.lanteza.wms.stream.publish;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * A server-side stream whose playlist item is a live stream: the publisher creates its stream from the
 * stream type set up in code, publishes it under the stream's name, and the live provider re-publishes the
 * source's packets from its last key frame on, codec configs first, with timecodes counted from the start.
 */
public class StreamLiveItemTest
{
	static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public static class Collector extends MediaStreamDisconnected
	{
		private void add(String kind, long timecode, byte[] data, int offset, int size)
		{
			received.add(kind + timecode + (size > 0 ? ":" + (data[offset] & 0xff) + "/" + data[offset + 1] : ""));
		}

		public void addAudioData(byte[] data, int offset, int size)
		{
			super.addAudioData(data, offset, size);
			add("A", getAudioTC(), data, offset, size);
		}

		public void addVideoData(byte[] data, int offset, int size)
		{
			super.addVideoData(data, offset, size);
			add("V", getVideoTC(), data, offset, size);
		}
	}

	static class LiveSource extends MediaStreamDisconnected
	{
		List<AMFPacket> packets = new CopyOnWriteArrayList<AMFPacket>();
		AMFPacket keyFrame = null;

		public List<AMFPacket> getPlayPackets()
		{
			return packets;
		}

		public AMFPacket getLastKeyFrame()
		{
			return keyFrame;
		}

		public AMFPacket getAudioCodecConfigPacket(long timecode)
		{
			return packet(8, 0, 0, 0xaf, 0);
		}

		public AMFPacket getVideoCodecConfigPacket(long timecode)
		{
			return packet(9, 0, 0, 0x17, 0);
		}
	}

	static AMFPacket packet(int type, long seq, long timecode, int first, int second)
	{
		AMFPacket packet = new AMFPacket(type, 1, 3);
		packet.addData(new byte[]{(byte)first, (byte)second, 9}, 0, 3);
		packet.setAbsTimecode(timecode);
		packet.setSeq(seq);
		return packet;
	}

	static void waitFor(int count) throws InterruptedException
	{
		for (int i = 0; i < 500 && received.size() < count; i++)
			Thread.sleep(10);
	}

	/** The streams of an application instance whose stream type "collect" makes Collector streams. */
	static MediaStreamMap streams()
	{
		StreamList types = new StreamList();
		types.getStreamDefs().put("collect", new StreamItem("collect", Collector.class.getName(), null));
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getApplicationLock", new WMSReentrantReadWriteLock());
		vhostAnswers.put("getStreamTypes", types);
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getVHost", stub(IVHost.class, vhostAnswers));
		appAnswers.put("getStreamProperties", new WMSProperties());
		appAnswers.put("getModFunctions", new ModuleFunctions());
		MediaStreamMap streams = new MediaStreamMap(stub(IApplicationInstance.class, appAnswers));
		appAnswers.put("getStreams", streams);
		return streams;
	}

	@Test
	public void republishesLiveSourceFromKeyFrame() throws Exception
	{
		received.clear();
		MediaStreamMap streams = streams();
		LiveSource source = new LiveSource();
		source.init(streams, 1000, new WMSProperties());
		source.setName("cam1");
		source.keyFrame = packet(9, 1, 1000, 0x17, 1);
		source.packets.add(source.keyFrame);
		source.packets.add(packet(8, 2, 1010, 0xaf, 1));

		Publisher publisher = Publisher.createInstance(streams.getAppInstance());
		publisher.setStreamType("collect");
		Stream stream = new Stream(publisher, "out");
		assertTrue(publisher.getStream() instanceof Collector);
		assertSame(publisher.getStream(), streams.getStream("out"));

		stream.play("cam1", Stream.START_LIVE, -1, true);
		waitFor(5);
		source.packets.add(packet(9, 3, 1043, 0x27, 1));
		source.packets.add(packet(9, 4, 1100, 0x17, 1));
		source.packets.add(packet(8, 5, 1120, 0xaf, 1));
		waitFor(7);
		stream.closeAndWait();

		assertEquals("[A0, V0:23/0, V0:23/1, A0:175/0, A0:175/1, V90:23/1, A110:175/1]", received.toString());
		assertNull(streams.getStream("out"));
	}

	/** A file item whose media reader could not be made: seeking does nothing, and playing ends the item. */
	@Test
	public void fileItemWithoutReaderSeeksNothingAndEnds()
	{
		Publisher publisher = Publisher.createInstance(streams().getAppInstance());
		PublishingProviderMediaReader provider = new PublishingProviderMediaReader(publisher, 0, "missing.mp4");

		assertFalse(provider.seek(5000));
		assertFalse(provider.play(publisher));
	}
}
