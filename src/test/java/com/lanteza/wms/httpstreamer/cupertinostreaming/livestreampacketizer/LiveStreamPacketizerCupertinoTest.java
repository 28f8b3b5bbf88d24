package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.TransportStream;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.IdleWorkersUtil;

/**
 * A published H.264/AAC stream goes through the live packetizer: it is cut into MPEG-TS chunks
 * at key frames on the chunk duration, the playlist lists them, and a chunk holds the samples.
 */
public class LiveStreamPacketizerCupertinoTest
{
	public static IApplicationInstance appInstance()
	{
		return instance("live", answers("getIdleWorkers", new IdleWorkersUtil()), answers("getLiveStreamPacketizerProperties", new WMSProperties(), "getHTTPStreamerProperties", new WMSProperties(), "getStreamKeyPath", new File(System.getProperty("java.io.tmpdir"), "no-keys").getPath()));
	}

	static IMediaStream stream(IApplicationInstance appInstance, String name, int videoCodec)
	{
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getName", name);
		s.put("getStreams", new MediaStreamMap(appInstance));
		s.put("getPublishVideoCodecId", Integer.valueOf(videoCodec));
		s.put("getPublishAudioCodecId", Integer.valueOf(10));
		return stub(IMediaStream.class, s);
	}

	/** The packetizer of the stream, started; encInfo, if given, is the key set as a key module's callback would set it. */
	static LiveStreamPacketizerCupertino start(IApplicationInstance appInstance, IMediaStream stream, CupertinoEncInfo encInfo) throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init(stream.getName(), "cupertinostreamingpacketizer", appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		Field field = LiveStreamPacketizerCupertino.class.getDeclaredField("encInfo");
		field.setAccessible(true);
		field.set(packetizer, encInfo);
		packetizer.internalStartStream(stream);
		return packetizer;
	}

	public static LiveStreamPacketizerCupertino publish(IApplicationInstance appInstance, long durationMillis) throws Exception
	{
		return publish(appInstance, null, publishedPackets(videoConfigPacket(0), durationMillis));
	}

	static LiveStreamPacketizerCupertino publish(IApplicationInstance appInstance, CupertinoEncInfo encInfo, List<AMFPacket> packets) throws Exception
	{
		IMediaStream stream = stream(appInstance, "myStream", 7);
		LiveStreamPacketizerCupertino packetizer = start(appInstance, stream, encInfo);
		for (AMFPacket packet : packets)
			packetizer.internalHandlePacket(stream, packet);
		return packetizer;
	}

	/** An audio-only (AAC) stream of 25 s published. */
	static LiveStreamPacketizerCupertino publishAudio(IApplicationInstance appInstance, CupertinoEncInfo encInfo) throws Exception
	{
		IMediaStream stream = stream(appInstance, "radio", -1);
		LiveStreamPacketizerCupertino packetizer = start(appInstance, stream, encInfo);
		packetizer.internalHandlePacket(stream, audioConfigPacket(0));
		for (int frames = 0; audioTimecode(frames) < 25000; frames++)
			packetizer.internalHandlePacket(stream, audioFramePacket(audioTimecode(frames), frames));
		return packetizer;
	}

	static List<String> lines(String playlist)
	{
		List<String> lines = new ArrayList<String>();
		for (String line : playlist.split("\n"))
		{
			if (line.length() > 0)
				lines.add(line);
		}
		return lines;
	}

	@Test
	public void liveStreamIsCutIntoTenSecondTransportStreamChunks() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = publish(appInstance(), 25000);

		LiveStreamPacketizerCupertinoChunk chunk1 = packetizer.getChunkByFilename("media_1.ts");
		LiveStreamPacketizerCupertinoChunk chunk2 = packetizer.getChunkByFilename("media_2.ts");
		assertNotNull(chunk1);
		assertNotNull(chunk2);
		assertNull(packetizer.getChunkByFilename("media_3.ts"));
		assertEquals(0, chunk1.getStartTimecode());
		assertEquals(10000, chunk2.getStartTimecode());
		assertTrue(Math.abs(chunk1.getDuration() - 10000) <= VIDEO_FRAME_MS);
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk1.getStreamMode());
		assertEquals(250, chunk1.getVideoCount());
		assertEquals(5, chunk1.getVideoKeyCount());

		// playlist (its tags are hidden strings): target duration, media sequence, then duration and name of each chunk
		List<String> lines = lines(packetizer.getPlaylistStr());
		assertEquals("[3, 10, 1, 10, 1, 10, 2]", lines.subList(lines.size() - 7, lines.size()).toString());

		TransportStream ts = readTS(chunkBytes(chunk1));
		assertEquals(1, ts.patCount);
		assertEquals(Integer.valueOf(0x1b), ts.streamTypes.get(CupertinoTSPacketizer.PID_VIDEO));
		assertEquals(Integer.valueOf(0x0f), ts.streamTypes.get(CupertinoTSPacketizer.PID_AUDIO));

		byte[] video = ts.payload(CupertinoTSPacketizer.PID_VIDEO);
		assertTrue(contains(video, concat(new byte[]{0, 0, 0, 1}, SPS)));
		assertTrue(contains(video, concat(new byte[]{0, 0, 0, 1}, PPS)));
		for (int v = 0; v < 250; v++)
			assertTrue("video frame " + v, contains(video, concat(new byte[]{0, 0, 0, 1}, videoNAL(v, v % KEY_INTERVAL == 0))));
		assertTrue(!contains(video, videoNAL(250, true)));
		assertEquals(250, ts.pts.get(CupertinoTSPacketizer.PID_VIDEO).size());
		assertEquals(Long.valueOf(0), ts.pts.get(CupertinoTSPacketizer.PID_VIDEO).get(0));
		assertEquals(Long.valueOf(40 * 90), ts.pts.get(CupertinoTSPacketizer.PID_VIDEO).get(1));

		byte[] audio = ts.payload(CupertinoTSPacketizer.PID_AUDIO);
		int a = 0;
		int pos = 0;
		while (audioTimecode(a) < 9900)
		{
			byte[] raw = audioFrame(a);
			assertEquals("adts sync of frame " + a, 0xff, audio[pos] & 0xff);
			assertEquals(0xf1, audio[pos + 1] & 0xff);
			int frameLen = ((audio[pos + 3] & 0x03) << 11) | ((audio[pos + 4] & 0xff) << 3) | ((audio[pos + 5] & 0xe0) >> 5);
			assertEquals(7 + raw.length, frameLen);
			for (int i = 0; i < raw.length; i++)
				assertEquals(raw[i], audio[pos + 7 + i]);
			pos += frameLen;
			a++;
		}
	}

	@Test
	public void keyFrameLargerThanAPESLengthIsCarriedWhole() throws Exception
	{
		byte[] bigNAL = new byte[100000];
		new java.util.Random(7).nextBytes(bigNAL);
		bigNAL[0] = 0x65;
		for (int i = 1; i < bigNAL.length; i++)
		{
			if (bigNAL[i] == 0)
				bigNAL[i] = 1;
		}
		byte[] data = new byte[9 + bigNAL.length];
		data[0] = 0x17;
		data[1] = 1;
		data[6] = (byte)(bigNAL.length >> 16);
		data[7] = (byte)(bigNAL.length >> 8);
		data[8] = (byte)bigNAL.length;
		System.arraycopy(bigNAL, 0, data, 9, bigNAL.length);

		List<AMFPacket> packets = publishedPackets(videoConfigPacket(0), 12000);
		for (int i = 0; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			if (packet.getType() == 9 && packet.getAbsTimecode() == 0 && packet.getSecondByte() == 1)
				packets.set(i, packet(9, 0, data));
		}
		LiveStreamPacketizerCupertino packetizer = publish(appInstance(), null, packets);

		TransportStream ts = readTS(chunkBytes(packetizer.getChunkByFilename("media_1.ts")));
		byte[] video = ts.payload(CupertinoTSPacketizer.PID_VIDEO);
		assertTrue(contains(video, concat(new byte[]{0, 0, 0, 1}, bigNAL)));
		assertTrue(contains(video, concat(new byte[]{0, 0, 0, 1}, videoNAL(1, false))));
		assertEquals(250, ts.pts.get(CupertinoTSPacketizer.PID_VIDEO).size());
	}

	@Test
	public void playlistKeepsTheLastThreeChunks() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = publish(appInstance(), 55000);

		// five chunks ended: the playlist starts at media sequence 3 and lists chunks 3, 4 and 5
		List<String> lines = lines(packetizer.getPlaylistStr());
		assertEquals("[3, 10, 3, 10, 3, 10, 4, 10, 5]", lines.subList(lines.size() - 9, lines.size()).toString());
		assertNotNull(packetizer.getChunkByFilename("media_1.ts"));
		assertNotNull(packetizer.getChunkByFilename("media_5.ts"));
		assertEquals(40000, packetizer.getChunkByFilename("media_5.ts").getStartTimecode());
	}

	@Test
	public void audioOnlyStreamIsPackedAACWithTimestampTag() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = publishAudio(appInstance(), null);

		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_2.aac");
		assertNotNull(chunk);
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
		byte[] bytes = chunkBytes(chunk);
		// ID3 tag with the chunk's first 90 kHz timestamp, then ADTS frames
		assertEquals('I', bytes[0]);
		assertEquals('D', bytes[1]);
		assertEquals('3', bytes[2]);
		int tagLen = 10 + (bytes[9] & 0x7f) + ((bytes[8] & 0x7f) << 7);
		long timestamp = 0;
		for (int i = tagLen - 8; i < tagLen; i++)
			timestamp = (timestamp << 8) | (bytes[i] & 0xff);
		assertEquals(chunk.getStartTimecode() * 90, timestamp, 90);
		assertEquals(0xff, bytes[tagLen] & 0xff);
		int first = 0;
		while (audioTimecode(first) < chunk.getStartTimecode())
			first++;
		for (int a = first; audioTimecode(a) < chunk.getStartTimecode() + chunk.getDuration(); a++)
			assertTrue("frame " + a, contains(bytes, audioFrame(a)));
		assertTrue(!contains(bytes, audioFrame(first - 1)));
	}

	@Test
	public void sampleEncryptedChunksCarryTheAudioSetup() throws Exception
	{
		// sample encryption as a key module sets it (the cipher name is a hidden string, so the samples stay clear);
		// the audio setup: type of AAC LC, priming 0, version 1, the AAC config
		CupertinoEncInfo encInfo = new CupertinoEncInfo(CupertinoEncInfo.METHOD_SAMPLE_AES, "00", new byte[16], "http://127.0.0.1/key");
		byte[] setup = concat("zaac".getBytes(), new byte[]{0, 0, 1, 2, AAC_CONFIG[0], AAC_CONFIG[1]});

		// MPEG-TS: the encrypted AAC entry of the PMT has its private data indicator, then the registration descriptor with the setup
		byte[] ts = chunkBytes(publish(appInstance(), encInfo, publishedPackets(videoConfigPacket(0), 12000)).getChunkByFilename("media_1.ts"));
		assertEquals(Integer.valueOf(0xcf), readTS(ts).streamTypes.get(CupertinoTSPacketizer.PID_AUDIO));
		assertTrue(contains(ts, concat(new byte[]{(byte)0xe1, 0x02, (byte)0xf0, 22, 0x0f, 4, 'a', 'a', 'c', 'd', 0x05, 14, 'a', 'p', 'a', 'd'}, setup)));

		// packed AAC: the ID3 tag has the timestamp frame, then the audio description frame with the setup
		byte[] aac = chunkBytes(publishAudio(appInstance(), encInfo).getChunkByFilename("media_2.aac"));
		int tagLen = 10 + (aac[9] & 0x7f) + ((aac[8] & 0x7f) << 7);
		byte[] owner = "com.apple.streaming.audioDescription".getBytes();
		assertEquals(10 + 10 + 45 + 8 + 10 + owner.length + 1 + setup.length, tagLen);
		assertTrue(contains(aac, concat(concat(owner, new byte[1]), setup)));
		assertEquals(0xff, aac[tagLen] & 0xff);
	}

	@Test
	public void chunkWhoseEncryptionFailsKeepsNoClearBlocks()
	{
		// AES-128 of a whole chunk with no key: the cipher can't be set up
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(audioFrame(0), 0, audioFrame(0).length);
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, new CupertinoEncInfo());
		assertEquals(0, chunk.getBlockCount());
		assertEquals(0, chunk.getSize());
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
