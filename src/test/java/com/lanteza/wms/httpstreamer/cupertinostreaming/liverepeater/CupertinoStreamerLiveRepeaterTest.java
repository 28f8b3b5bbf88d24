/*
 * Publishes 25 s on an origin packetizer and collects all of its repeater items. Each item is fed,
 * serialized, in the origin's order and with its own timecode, into a receiver attached to an edge
 * stream map. The edge packetizer that this builds must then match the origin chunk for chunk and
 * in its playlist.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * The origin's repeater items, serialized as the repeater player sends them, rebuild the same
 * chunks and playlist in the edge's packetizer through the repeater receiver.
 */
public class CupertinoStreamerLiveRepeaterTest
{
	/**
	 * The edge map registers the packetizer under this name, and the lookup at the end must use
	 * the same name.
	 */
	static final String PACKETIZER = "cupertinostreamingrepeater";

	@Test
	public void edgeRebuildsTheOriginChunks() throws Exception
	{
		LiveStreamPacketizerCupertino origin = LiveStreamPacketizerCupertinoTest.publish(LiveStreamPacketizerCupertinoTest.appInstance(), 25000);
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		origin.getRepeaterItems(items, -1);
		// The count check makes sure the receiver gets a substantial feed to rebuild from.
		assertTrue(items.size() > 100);

		CupertinoStreamerLiveRepeaterReceiver receiver = new CupertinoStreamerLiveRepeaterReceiver();
		MediaStreamMap edgeStreams = repeaterEdge(receiver, PACKETIZER, LiveStreamPacketizerCupertino.class, null);
		for (CupertinoRepeaterHolder item : items)
		{
			CupertinoRepeaterHolderSerialized serialized = item.serialize();
			// Every item is serialized as type 9, which is why each one goes to the receiver
			// through addVideoData.
			assertEquals(9, serialized.getType());
			// Joins the header slice and the data slice into one array; its whole length is passed
			// for both size arguments.
			byte[] message = message(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen(), serialized.getData(), serialized.getDoffset(), serialized.getDlen());
			receiver.addVideoData(message, 0, message.length, message.length, serialized.getTimecode());
		}

		ILiveStreamPacketizer packetizer = edgeStreams.getLiveStreamPacketizer("myStream", PACKETIZER, false);
		assertTrue(packetizer instanceof LiveStreamPacketizerCupertino);
		LiveStreamPacketizerCupertino edge = (LiveStreamPacketizerCupertino)packetizer;
		// Chunks 1 and 2 are the ones complete after 25 s, and each must exist on the edge with
		// the origin's duration and exact bytes.
		for (int c = 1; c <= 2; c++)
		{
			String name = "media_" + c + ".ts";
			assertNotNull(edge.getChunkByFilename(name));
			assertEquals(origin.getChunkByFilename(name).getDuration(), edge.getChunkByFilename(name).getDuration());
			assertArrayEquals(chunkBytes(origin.getChunkByFilename(name)), chunkBytes(edge.getChunkByFilename(name)));
		}
		// The edge playlist must equal the origin's as a whole string.
		assertEquals(origin.getPlaylistStr(), edge.getPlaylistStr());
	}
}
