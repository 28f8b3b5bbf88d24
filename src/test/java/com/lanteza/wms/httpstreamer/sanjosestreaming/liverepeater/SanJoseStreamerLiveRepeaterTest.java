package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.chunkBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseTest;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

/**
 * The origin packetizer's repeater items, serialized as the repeater player sends them, rebuild the same
 * fragments and bootstrap in the edge's packetizer through the repeater receiver.
 */
public class SanJoseStreamerLiveRepeaterTest
{
	static final String PACKETIZER = "sanjosestreamingrepeater";

	static void set(Object target, String field, Object value) throws Exception
	{
		java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@Test
	public void edgeRebuildsTheOriginFragments() throws Exception
	{
		LiveStreamPacketizerSanJose origin = LiveStreamPacketizerSanJoseTest.publish(LiveStreamPacketizerCupertinoTest.appInstance(), 25000);
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		origin.getRepeaterItemsSanJose(items, -1);
		assertTrue(items.size() > 100);

		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		packetizers.getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerSanJose.class.getName()));
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getIdleWorkers", new IdleWorkersUtil());
		vhost.put("getLiveStreamPacketizerList", packetizers);
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getName", "live");
		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getVHost", stub(IVHost.class, vhost));
		inst.put("getName", "_definst_");
		inst.put("getApplication", stub(IApplication.class, app));
		inst.put("getProperties", new WMSProperties());
		inst.put("getLiveStreamPacketizerProperties", new WMSProperties());
		inst.put("getHTTPStreamerProperties", new WMSProperties());
		inst.put("getStreamKeyPath", System.getProperty("java.io.tmpdir"));
		IApplicationInstance edgeApp = stub(IApplicationInstance.class, inst);
		MediaStreamMap edgeStreams = new MediaStreamMap(edgeApp);
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getName", "myStream");
		s.put("getStreams", edgeStreams);
		s.put("getLiveStreamPacketizer", PACKETIZER);
		IMediaStream edgeStream = stub(IMediaStream.class, s);

		// init parses the stream name with hidden delimiters (MediaCasterItem.parseIdString) and stops there:
		// its fields are set here as it would set them for a plain stream name
		SanJoseStreamerLiveRepeaterReceiver receiver = new SanJoseStreamerLiveRepeaterReceiver();
		set(receiver, "mediaStream", edgeStream);
		set(receiver, "appInstance", edgeApp);
		set(receiver, "streamName", "myStream");
		set(receiver, "packetizerName", PACKETIZER);
		for (SanJoseRepeaterHolder item : items)
		{
			SanJoseRepeaterHolderSerialized serialized = item.serialize();
			byte[] message = new byte[serialized.getHlen() + serialized.getDlen()];
			System.arraycopy(serialized.getHeader(), serialized.getHoffset(), message, 0, serialized.getHlen());
			if (serialized.getDlen() > 0)
				System.arraycopy(serialized.getData(), serialized.getDoffset(), message, serialized.getHlen(), serialized.getDlen());
			receiver.addVideoData(message, 0, message.length, message.length, serialized.getTimecode());
		}

		ILiveStreamPacketizer packetizer = edgeStreams.getLiveStreamPacketizer("myStream", PACKETIZER, false);
		assertTrue(packetizer instanceof LiveStreamPacketizerSanJose);
		LiveStreamPacketizerSanJose edge = (LiveStreamPacketizerSanJose)packetizer;
		for (int c = 1; c <= 2; c++)
		{
			assertNotNull(edge.getChunkByIndex(c));
			assertEquals(origin.getChunkByIndex(c).getStartTimecode(), edge.getChunkByIndex(c).getStartTimecode());
			assertEquals(origin.getChunkByIndex(c).getDuration(), edge.getChunkByIndex(c).getDuration());
			assertArrayEquals(chunkBytes(origin.getChunkByIndex(c)), chunkBytes(edge.getChunkByIndex(c)));
		}
		assertArrayEquals(origin.getABSTFullData(), edge.getABSTFullData());
	}
}
