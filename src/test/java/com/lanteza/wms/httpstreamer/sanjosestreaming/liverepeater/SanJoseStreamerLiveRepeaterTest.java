/*
 * Publishes 25 s of H.264/AAC to an origin packetizer and takes its repeater items. Each item is
 * serialized and fed as one message to a SanJoseStreamerLiveRepeaterReceiver that repeaterEdge
 * wires to an edge stream map. The edge then holds a LiveStreamPacketizerSanJose under the
 * PACKETIZER name, and its fragments 1 and 2 and its full bootstrap are compared byte for byte
 * with the origin's. Items are fed in the order getRepeaterItemsSanJose returned them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.message;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.repeaterEdge;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.chunkBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseTest;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * The origin packetizer's repeater items, serialized as the repeater player sends them, rebuild the same
 * fragments and bootstrap in the edge's packetizer through the repeater receiver.
 */
public class SanJoseStreamerLiveRepeaterTest
{
	/**
	 * The same name registers the edge packetizer in repeaterEdge and looks it up afterwards, so
	 * both uses must agree.
	 */
	static final String PACKETIZER = "sanjosestreamingrepeater";

	@Test
	public void edgeRebuildsTheOriginFragments() throws Exception
	{
		// 25 s of stream gives the origin two complete 10 s fragments, the ones compared below.
		LiveStreamPacketizerSanJose origin = LiveStreamPacketizerSanJoseTest.publish(LiveStreamPacketizerCupertinoTest.appInstance(), 25000);
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		origin.getRepeaterItemsSanJose(items, -1);
		// The size check only ensures there is a stream's worth of items to replay.
		assertTrue(items.size() > 100);

		SanJoseStreamerLiveRepeaterReceiver receiver = new SanJoseStreamerLiveRepeaterReceiver();
		MediaStreamMap edgeStreams = repeaterEdge(receiver, PACKETIZER, LiveStreamPacketizerSanJose.class, System.getProperty("java.io.tmpdir"));
		for (SanJoseRepeaterHolder item : items)
		{
			SanJoseRepeaterHolderSerialized serialized = item.serialize();
			// The header and data slices, each with its own offset and length, are joined into one
			// buffer, whose full length is passed both as the length and as the total size, along
			// with the item's timecode.
			byte[] message = message(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen(), serialized.getData(), serialized.getDoffset(), serialized.getDlen());
			receiver.addVideoData(message, 0, message.length, message.length, serialized.getTimecode());
		}

		ILiveStreamPacketizer packetizer = edgeStreams.getLiveStreamPacketizer("myStream", PACKETIZER, false);
		assertTrue(packetizer instanceof LiveStreamPacketizerSanJose);
		LiveStreamPacketizerSanJose edge = (LiveStreamPacketizerSanJose)packetizer;
		for (int c = 1; c <= 2; c++)
		{
			assertNotNull(edge.getChunkByIndex(c));
			// Matching start, duration and bytes shows the edge cut its fragments at the same
			// frames as the origin.
			assertEquals(origin.getChunkByIndex(c).getStartTimecode(), edge.getChunkByIndex(c).getStartTimecode());
			assertEquals(origin.getChunkByIndex(c).getDuration(), edge.getChunkByIndex(c).getDuration());
			assertArrayEquals(chunkBytes(origin.getChunkByIndex(c)), chunkBytes(edge.getChunkByIndex(c)));
		}
		assertArrayEquals(origin.getABSTFullData(), edge.getABSTFullData());
	}
}
