package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.KEY_INTERVAL;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.VIDEO_FRAME_MS;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.contains;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.instance;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.lengthPrefixed;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.packet;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.publishedPackets;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.videoNAL;
import static com.lanteza.wms.httpstreamer.smoothstreaming.SmoothTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.IdleWorkersUtil;

/**
 * A published H.264/AAC stream goes through the smooth streaming packetizer: video fragments are cut at
 * key frames, audio fragments on the target audio duration, in 100 ns units, and each fragment holds the
 * stream's samples. The fragment header (moof) names its boxes by hidden strings, so its write stops; the
 * test then hands the packetizer a header as the packet handler would and reads fragment and manifest.
 */
public class LiveStreamPacketizerSmoothStreamingTest
{
	static IApplicationInstance appInstance()
	{
		return instance("live", answers("getIdleWorkers", new IdleWorkersUtil()), answers("getLiveStreamPacketizerProperties", new WMSProperties(), "getContextStr", "live/_definst_", "getModFunctions", new ModuleFunctions(), "getStreamKeyPath", new File(System.getProperty("java.io.tmpdir"), "no-keys").getPath()));
	}

	static LiveStreamPacketizerSmoothStreaming publish(long durationMillis, int minimumVideoFragmentDuration)
	{
		IApplicationInstance appInstance = appInstance();
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.init("myStream", "smoothstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
		packetizer.smoothMinimumVideoFragmentDuration = minimumVideoFragmentDuration;
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getName", "myStream");
		s.put("getContextStr", "live/_definst_/myStream");
		s.put("getStreams", new MediaStreamMap(appInstance));
		IMediaStream stream = stub(IMediaStream.class, s);
		packetizer.internalStartStream(stream);

		for (AMFPacket packet : publishedPackets(videoConfigPacket(0), durationMillis))
			packetizer.internalHandlePacket(stream, packet);
		return packetizer;
	}

	static List<long[]> fragments(List<SmoothStreamingRepeaterHolder> items)
	{
		List<long[]> ret = new ArrayList<long[]>();
		for (SmoothStreamingRepeaterHolder item : items)
		{
			if (item.getRepeaterType() == 4)
				ret.add(new long[]{item.getStartTime(), item.getEndTime()});
		}
		return ret;
	}

	@Test
	public void liveStreamIsCutIntoKeyFrameFragmentsThatHoldTheSamples()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = publish(12000, 0);

		List<SmoothStreamingRepeaterHolder> videoItems = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(videoItems, -1);
		List<long[]> videoFragments = fragments(videoItems);
		assertEquals(5, videoFragments.size());
		for (int f = 0; f < 5; f++)
		{
			assertEquals(f * 20000000L, videoFragments.get(f)[0]);
			assertEquals((f + 1) * 20000000L, videoFragments.get(f)[1]);
		}

		// samples of the first video fragment: frames 0..49 in order, as 4-byte length prefixed NAL units
		int v = 0;
		for (SmoothStreamingRepeaterHolder item : videoItems)
		{
			if (item.getRepeaterType() != 2 || item.getStartTime() != 0)
				continue;
			SmoothStreamingMediaPacket packet = item.getMediaPacket();
			assertEquals(v * VIDEO_FRAME_MS * 10000L, packet.getTimecode());
			assertEquals(v == 0 ? 1 : 2, packet.getFrameType());
			assertArrayEquals("frame " + v, lengthPrefixed(videoNAL(v, v == 0)), packet.getFragmentList().toByteArray());
			v++;
		}
		assertEquals(KEY_INTERVAL, v);

		List<SmoothStreamingRepeaterHolder> audioItems = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterAudioItems(audioItems, -1);
		List<long[]> audioFragments = fragments(audioItems);
		assertTrue(audioFragments.size() >= 5);
		assertEquals(0, audioFragments.get(0)[0]);
		assertTrue(audioFragments.get(0)[1] > 20000000L && audioFragments.get(0)[1] <= 20000000L + 240000L);
		assertEquals(audioFragments.get(0)[1], audioFragments.get(1)[0]);

		// the fragment header write stops at the hidden box names: no fragment is finished
		assertNull(packetizer.getVideoPacket(0, false));

		// behind that point: the header of fragment 0 is handed in as the packet handler does
		byte[] header = new byte[24];
		for (int i = 0; i < header.length; i++)
			header[i] = (byte)(0x50 + i);
		SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
		fragmentHeader.setHeaderData(new PacketFragment(header, 0, header.length));
		SmoothStreamingMediaInfoVideo mediaInfoVideo = packetizer.packetHandler.mediaInfoVideo;
		assertEquals(320, mediaInfoVideo.getVideoWidth());
		assertEquals(240, mediaInfoVideo.getVideoHeight());
		assertTrue(contains(mediaInfoVideo.getVideoCodecPrivateData(), new byte[]{0, 0, 0, 1, SPS[0], SPS[1], SPS[2], SPS[3]}));
		packetizer.setFragmentVideoHeader(0, fragmentHeader, mediaInfoVideo);

		PacketFragmentList fragment = packetizer.getVideoPacket(0, false);
		assertNotNull(fragment);
		assertEquals(1 + KEY_INTERVAL, fragment.size());
		byte[] bytes = fragment.toByteArray();
		int pos = header.length;
		for (v = 0; v < KEY_INTERVAL; v++)
		{
			byte[] sample = lengthPrefixed(videoNAL(v, v == 0));
			byte[] got = new byte[sample.length];
			System.arraycopy(bytes, pos, got, 0, got.length);
			assertArrayEquals("frame " + v, sample, got);
			pos += sample.length;
		}
		assertEquals(bytes.length, pos);
		// a fragment info request gets the header without the mdat box header
		assertEquals(header.length - 8, packetizer.getVideoPacket(0, true).toByteArray().length);
		// a request within the key frame tolerance finds it too
		assertNotNull(packetizer.getVideoPacket(300000, false, 40));
		assertNull(packetizer.getVideoPacket(300000, false, 20));

		// the manifest's element names and attributes are hidden strings; what remains, line by line: the
		// version and look-ahead count, the stream's size, the quality level's size and codec private data
		// (SPS and PPS), and the chunk's start time followed by its duration
		String ismc = packetizer.getXMLISMC();
		assertEquals("[212, 320240320240, 320240" + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + ", 0" + 20000000L + "]",
				Arrays.asList(ismc.trim().split("\n")).toString());
		assertTrue(BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()).startsWith("000000016742c00df40a0fc800000001"));
		assertEquals(2000, packetizer.getPlaylistDuration());
	}

	@Test
	public void minimumVideoFragmentDurationSkipsKeyFrameBreaks()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = publish(12000, 3000);

		List<SmoothStreamingRepeaterHolder> videoItems = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(videoItems, -1);
		List<long[]> videoFragments = fragments(videoItems);
		// key frames every 2 s: the break at 2 s is below the 3 s minimum, so fragments are 4 s long
		assertEquals(2, videoFragments.size());
		assertEquals(0, videoFragments.get(0)[0]);
		assertEquals(40000000L, videoFragments.get(0)[1]);
		assertEquals(80000000L, videoFragments.get(1)[1]);
	}

	static byte[] mp3Frame(int n)
	{
		// MPEG-1 layer III, 128 kbps, 44.1 kHz, joint stereo: 417 bytes
		byte[] frame = new byte[417];
		new java.util.Random(n).nextBytes(frame);
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0x64;
		return frame;
	}

	@Test
	public void mp3AudioStreamIsCutOnTheTargetAudioDuration()
	{
		IApplicationInstance appInstance = appInstance();
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.init("myStream", "smoothstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getContextStr", "live/_definst_/myStream");
		IMediaStream stream = stub(IMediaStream.class, s);
		packetizer.internalStartStream(stream);
		int frames = 300;
		for (int a = 0; a < frames; a++)
		{
			byte[] frame = mp3Frame(a);
			byte[] data = new byte[1 + frame.length];
			data[0] = 0x2F;
			System.arraycopy(frame, 0, data, 1, frame.length);
			packetizer.internalHandlePacket(stream, packet(8, Math.round(a * 1152 * 1000.0 / 44100.0), data));
		}

		SmoothStreamingMediaInfoAudio mediaInfoAudio = packetizer.packetHandler.mediaInfoAudio;
		assertEquals(44100, mediaInfoAudio.getAudioSamplingRate());
		assertEquals(2, mediaInfoAudio.getAudioChannels());
		assertEquals(4, mediaInfoAudio.getAudioPacketSize());
		assertNotNull(mediaInfoAudio.getAudioWaveFormatEx());

		List<SmoothStreamingRepeaterHolder> audioItems = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterAudioItems(audioItems, -1);
		List<long[]> audioFragments = fragments(audioItems);
		// 300 frames of 26.1 ms: a fragment ends with the first frame more than 2 s after its start
		assertEquals(3, audioFragments.size());
		long previousEnd = 0;
		for (long[] fragment : audioFragments)
		{
			assertEquals(previousEnd, fragment[0]);
			assertTrue(fragment[1] - fragment[0] > 20000000L && fragment[1] - fragment[0] <= 20000000L + 270000L);
			previousEnd = fragment[1];
		}
		int a = 0;
		for (SmoothStreamingRepeaterHolder item : audioItems)
		{
			if (item.getRepeaterType() != 2)
				continue;
			assertArrayEquals("frame " + a, mp3Frame(a), item.getMediaPacket().getFragmentList().toByteArray());
			a++;
		}
		assertEquals(frames, a);
	}

	@Test
	public void fragmentContinueAndEndWithoutAStartedFragmentAreKept()
	{
		SmoothStreamingRepeaterList list = new SmoothStreamingRepeaterList(new Object(), 8);
		for (int repeaterType = 2; repeaterType <= 4; repeaterType += 2)
		{
			SmoothStreamingRepeaterHolder item = new SmoothStreamingRepeaterHolder();
			item.setRepeaterType(repeaterType);
			list.addRepeaterItem(item);
		}
		assertEquals(1, list.getRepeaterLastSeqence());
	}
}
