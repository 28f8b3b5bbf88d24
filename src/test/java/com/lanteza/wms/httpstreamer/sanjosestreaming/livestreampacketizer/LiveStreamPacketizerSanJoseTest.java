/*
 * Publishes generated packets to a Packetizer subclass of LiveStreamPacketizerSanJose through
 * internalStartStream and internalHandlePacket, then reads back the finished fragments and the
 * live bootstrap. publish is also used by the repeater test to build its origin. The subclass's
 * startChunk numbers fragments from 1 and opens each with an eight-byte block, which is why
 * fragment tags are read from offset 8 here.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.*;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.chunkBytes;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.readABST;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.readTags;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest;
import com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.FLVTag;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * A published H.264/AAC stream (25 fps, a key frame each 2 s) goes through the live packetizer: it is cut
 * into fragments at the key frame past the ten second target, each fragment starts with the codec configs
 * and holds the stream's frames as FLV tags, and the live bootstrap lists the fragments.
 */
public class LiveStreamPacketizerSanJoseTest
{
	/**
	 * LiveStreamPacketizerSanJose.startChunk writes the mdat box name (a hidden string) into the fragment's header block
	 * and stops there at run time; this does the same steps with the name left as zero bytes.
	 */
	public static class Packetizer extends LiveStreamPacketizerSanJose
	{
		/**
		 * Incremented before use, so the first fragment is 1, matching the first index
		 * getChunkRange reports.
		 */
		int chunkIndex = 0;

		@Override
		public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode)
		{
			chunkIndex++;
			startChunkTS(chunkIndex, false, streamMode, videoCodec, audioCodec, timecode, "", null);
			// The eight zero bytes become the fragment's first block; the test later finds its
			// first four bytes holding the fragment's whole length, with the FLV tags after it.
			sortTS(new SanJoseTSHolder(18, -1, new byte[8], 0, 8, timecode), false);
		}
	}

	public static Packetizer publish(IApplicationInstance appInstance, long durationMillis)
	{
		// Video codec 7 is AVC in FLV codec ids, and the video config at timecode 0 opens the
		// packets generated for durationMillis.
		return publish(appInstance, 7, publishedPackets(videoConfigPacket(0), durationMillis));
	}

	static Packetizer publish(IApplicationInstance appInstance, int videoCodec, List<AMFPacket> packets)
	{
		Packetizer packetizer = new Packetizer();
		packetizer.init("myStream", "sanjosestreamingpacketizer", appInstance, new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getName", "myStream");
		s.put("getStreams", new MediaStreamMap(appInstance));
		s.put("getPublishVideoCodecId", Integer.valueOf(videoCodec));
		// Audio codec 10 is AAC in FLV codec ids; the audio-only test passes -1 as the video
		// codec.
		s.put("getPublishAudioCodecId", Integer.valueOf(10));
		IMediaStream stream = stub(IMediaStream.class, s);
		// The stream must be started before any packet is handled.
		packetizer.internalStartStream(stream);
		for (AMFPacket packet : packets)
			packetizer.internalHandlePacket(stream, packet);
		return packetizer;
	}

	@Test
	public void liveStreamIsCutIntoFragmentsListedInTheBootstrap()
	{
		Packetizer packetizer = publish(LiveStreamPacketizerCupertinoTest.appInstance(), 25000);

		// 25 s of frames with key frames every 2 s complete fragments 1 (0-10 s) and 2 (10-20 s);
		// the third, begun at 20 s, has not closed, so index 3 is null.
		assertTrue(packetizer.isPlaylistReady());
		long[] range = packetizer.getChunkRange();
		assertEquals(1, range[0]);
		assertEquals(2, range[1]);
		assertNull(packetizer.getChunkByIndex(3));

		for (int c = 1; c <= 2; c++)
		{
			LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(c);
			assertEquals((c - 1) * 10000, chunk.getStartTimecode());
			assertEquals(10000, chunk.getDuration());
			// 10 s at 25 fps is 250 frames, plus the codec config, with key frames at 0, 2, 4, 6
			// and 8 s into the fragment.
			assertEquals(1 + 250, chunk.getVideoCount());
			assertEquals(5, chunk.getVideoKeyCount());

			byte[] bytes = chunkBytes(chunk);
			// Tags are read from offset 8, past the block the Packetizer writes first.
			assertEquals(bytes.length, BufferUtils.byteArrayToInt(bytes, 0, 4));
			List<FLVTag> tags = readTags(bytes, 8);
			assertEquals(9, tags.get(0).type);
			assertArrayEquals(videoConfigPacket(0).getData(), tags.get(0).data);
			// The config tags repeat at the start of every fragment, stamped with the fragment's
			// start time.
			assertEquals((c - 1) * 10000, tags.get(0).timecode);
			assertEquals(8, tags.get(1).type);
			assertArrayEquals(audioConfigPacket(0).getData(), tags.get(1).data);

			int video = (c - 1) * 250;
			// Expected audio frames start at 1 in fragment 1 and at 431 in fragment 2, so fragment
			// 1 holds audio frames 1 to 430.
			int audio = c == 1 ? 1 : 431;
			for (FLVTag tag : tags.subList(2, tags.size()))
			{
				if (tag.type == 9)
				{
					assertArrayEquals("video " + video, videoFramePacket(video * VIDEO_FRAME_MS, video, video % KEY_INTERVAL == 0).getData(), tag.data);
					assertEquals(video * VIDEO_FRAME_MS, tag.timecode);
					video++;
				}
				else
				{
					assertArrayEquals("audio " + audio, audioFramePacket(audioTimecode(audio), audio).getData(), tag.data);
					assertEquals(audioTimecode(audio), tag.timecode);
					audio++;
				}
			}
			assertEquals(c * 250, video);
			// The audio count includes the config tag, hence the 1 +.
			assertEquals(chunk.getAudioCount(), 1 + audio - (c == 1 ? 1 : 431));
		}

		Bootstrap bs = readABST(packetizer.getABSTFullData());
		assertTrue(bs.live);
		assertEquals(packetizer.getABSTBoostrapVersion(), bs.bootstrapVersion);
		assertEquals("myStream", bs.movieIdentifier);
		// As in the DVR bootstrap, the current media time is the start of the last listed
		// fragment, 10000.
		assertEquals(10000, bs.currentMediaTime);
		assertEquals(2, bs.fragments.size());
		for (int f = 0; f < 2; f++)
		{
			assertEquals(f + 1, bs.fragments.get(f).number);
			assertEquals(f * 10000, bs.fragments.get(f).timestamp);
			assertEquals(10000, bs.fragments.get(f).duration);
		}
	}

	/** Without video there are no key frames to wait for: fragments are cut on the duration target alone. */
	@Test
	public void audioOnlyStreamIsCutOnChunkDuration()
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(audioConfigPacket(0));
		for (int a = 0; audioTimecode(a) < 25000; a++)
			packets.add(audioFramePacket(audioTimecode(a), a));
		// A video codec of -1 and no video packets leave only the audio config and audio frames.
		Packetizer packetizer = publish(LiveStreamPacketizerCupertinoTest.appInstance(), -1, packets);

		long[] range = packetizer.getChunkRange();
		assertEquals(1, range[0]);
		assertEquals(2, range[1]);
		int audio = 0;
		for (int c = 1; c <= 2; c++)
		{
			LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(c);
			// Each fragment starts at the first frame the previous one did not hold, since audio
			// keeps counting across fragments.
			assertEquals(audioTimecode(audio), chunk.getStartTimecode());
			assertEquals(0, chunk.getVideoCount());

			List<FLVTag> tags = readTags(chunkBytes(chunk), 8);
			assertEquals(8, tags.get(0).type);
			assertArrayEquals(audioConfigPacket(0).getData(), tags.get(0).data);
			for (FLVTag tag : tags.subList(1, tags.size()))
			{
				assertEquals(8, tag.type);
				assertArrayEquals("audio " + audio, audioFramePacket(audioTimecode(audio), audio).getData(), tag.data);
				audio++;
			}
			// cut at the first frame at or past the ten second target
			long target = chunk.getStartTimecode() + 10000;
			assertTrue(audioTimecode(audio) >= target && audioTimecode(audio - 1) < target);
			// The duration runs from the fragment start to the first frame of the next fragment,
			// so it is at least 10000 ms and less than one frame interval more.
			assertEquals(audioTimecode(audio) - chunk.getStartTimecode(), chunk.getDuration());
		}
	}
}
