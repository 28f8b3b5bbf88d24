package com.lanteza.wms.rtp.packetizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerADPCM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSpeex;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVorbis;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class RTPRoundTripTest
{
	// collects the FLV style packets a depacketizer writes into the stream
	static class StreamCapture implements InvocationHandler
	{
		List<byte[]> audio = new ArrayList<byte[]>();
		List<byte[]> video = new ArrayList<byte[]>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		int audioCodecId = -1;
		AMFPacket audioConfig = null;
		ByteArrayOutputStream current = null;
		int expected = 0;

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("setAudioSize") || name.equals("setVideoSize"))
			{
				current = new ByteArrayOutputStream();
				expected = (Integer)args[0];
			}
			else if (name.equals("addAudioData") || name.equals("addVideoData"))
			{
				current.write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
				if (current.size() == expected)
					(name.equals("addAudioData") ? audio : video).add(current.toByteArray());
			}
			else if (name.equals("setAudioTC"))
				audioTimecodes.add((Long)args[0]);
			else if (name.equals("setPublishAudioCodecId"))
				audioCodecId = (Integer)args[0];
			else if (name.equals("getAudioCodecConfigPacket"))
				return audioConfig;
			else if (name.equals("getMediaIOPerformance"))
				return new IOPerformanceCounter();
			Class<?> type = method.getReturnType();
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type == int.class)
				return 0;
			if (type == long.class)
				return 0L;
			if (type == double.class)
				return 0.0;
			return null;
		}

		IMediaStream stream()
		{
			return (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, this);
		}
	}

	private static RTPTrack newTrack(final IMediaStream mediaStream, int trackType, int timescale)
	{
		RTPStream rtpStream = new RTPStream(null, "roundtrip")
		{
			public IMediaStream getStream()
			{
				return mediaStream;
			}
		};
		rtpStream.setSession(new RTPSession("roundtrip"));
		RTPTrack track = new RTPTrack(trackType == 9 ? "video" : "audio");
		track.setStream(rtpStream);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		track.setInterleaved(true);
		// as the track's setup sets it for an interleaved session
		track.setWaitForFirstEnd(false);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		return track;
	}

	// splits interleaved '$' frames and hands RTP (channel 0) and RTCP (channel 1) to the depacketizer
	private static int depacketizeInterleaved(byte[] data, IRTPDePacketizer dePacketizer, RTPTrack track)
	{
		int rtpCount = 0;
		int pos = 0;
		while (pos + 4 <= data.length)
		{
			assertEquals('$', data[pos]);
			int channel = data[pos + 1];
			int len = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			pos += 4;
			if (channel == 0)
			{
				dePacketizer.handleRTPPacket(null, track, data, pos, len);
				rtpCount++;
			}
			else
				dePacketizer.handleRTCPPacket(null, track, data, pos, len);
			pos += len;
		}
		assertEquals(data.length, pos);
		return rtpCount;
	}

	private static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecode(timecode);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	private static byte[] h264Frame(boolean key, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(key ? 0x17 : 0x27);
		out.write(0x01);
		out.write(0);
		out.write(0);
		out.write(0);
		for (byte[] nal : nals)
		{
			out.write((nal.length >> 24) & 0xFF);
			out.write((nal.length >> 16) & 0xFF);
			out.write((nal.length >> 8) & 0xFF);
			out.write(nal.length & 0xFF);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	private static byte[] nal(int header, int size, Random random)
	{
		byte[] nal = new byte[size];
		random.nextBytes(nal);
		nal[0] = (byte)header;
		return nal;
	}

	@Test
	public void h264FramesSurvivePacketizingAndDepacketizing()
	{
		Random random = new Random(12);
		byte[] sps = new byte[] {0x67, 0x64, 0x00, 0x1F, (byte)0xAC, (byte)0xD9, 0x40, 0x50, 0x05, (byte)0xBB, 0x01, 0x10};
		byte[] pps = new byte[] {0x68, (byte)0xEB, (byte)0xE3, (byte)0xCB, 0x22, (byte)0xC0};
		byte[][] frames = new byte[][] {
			h264Frame(true, sps, pps, nal(0x65, 3000, random)),
			h264Frame(false, nal(0x41, 700, random)),
			h264Frame(false, nal(0x41, 200, random), nal(0x41, 150, random)),
			h264Frame(false, nal(0x41, 90, random))};

		RTPTrack sendTrack = newTrack(null, 9, 90000);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i++)
			packetizer.handleAMFPacket(wire, null, sendTrack, packet(9, i * 40, frames[i]), i * 40);
		assertTrue(packetizer.getPacketCount() > frames.length);

		StreamCapture capture = new StreamCapture();
		RTPTrack recvTrack = newTrack(capture.stream(), 9, 90000);
		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		dePacketizer.init(null, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
		dePacketizer.startup(recvTrack);
		int rtpCount = depacketizeInterleaved(wire.toByteArray(), dePacketizer, recvTrack);
		assertEquals(packetizer.getPacketCount(), rtpCount);

		// the codec config goes first; a frame is sent when the next one starts, so the last stays pending
		assertEquals(1 + frames.length - 2, capture.video.size());
		assertEquals(0x17, capture.video.get(0)[0] & 0xFF);
		assertEquals(0x00, capture.video.get(0)[1]);
		for (int i = 0; i < frames.length - 2; i++)
			assertArrayEquals("frame " + i, frames[i], capture.video.get(1 + i));
	}

	@Test
	public void h264DescribeCarriesTheParameterSets()
	{
		byte[] sps = new byte[] {0x67, 0x64, 0x00, 0x1F, (byte)0xAC, (byte)0xD9, 0x40, 0x50, 0x05, (byte)0xBB, 0x01, 0x10};
		byte[] pps = new byte[] {0x68, (byte)0xEB, (byte)0xE3, (byte)0xCB, 0x22, (byte)0xC0};
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		config.write(new byte[] {0x17, 0x00, 0, 0, 0, 0x01, 0x64, 0x00, 0x1F, (byte)0xFF, (byte)0xE1, 0x00, (byte)sps.length}, 0, 13);
		config.write(sps, 0, sps.length);
		config.write(new byte[] {0x01, 0x00, (byte)pps.length}, 0, 3);
		config.write(pps, 0, pps.length);

		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		RTPDescribeInfo info = packetizer.getDescribeInfo(newTrack(null, 9, 90000), null, null, packet(9, 0, config.toByteArray()), 0, 0);
		assertEquals(90000, info.getTimescale());
		assertEquals(97, info.getSDPTypeId());
		String sdp = info.getSDPStr();
		assertTrue(sdp, sdp.contains("Z2QAH6zZQFAFuwEQ"));
		assertTrue(sdp, sdp.contains("aOvjyyLA"));
		assertTrue(sdp, sdp.contains("64001F"));
	}

	@Test
	public void mp3FramesSurvivePacketizingAndDepacketizing()
	{
		// MPEG-1 layer III, 128 kbps, 44.1 kHz, no padding: 417 byte frames
		Random random = new Random(3);
		byte[][] frames = new byte[3][];
		for (int i = 0; i < frames.length; i++)
		{
			byte[] frame = new byte[1 + 417];
			random.nextBytes(frame);
			frame[0] = 0x2F;
			frame[1] = (byte)0xFF;
			frame[2] = (byte)0xFB;
			frame[3] = (byte)0x90;
			frame[4] = (byte)0x64;
			frames[i] = frame;
		}

		RTPTrack sendTrack = newTrack(null, 8, 90000);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		packetizer.maxPacketSize = 300;
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i++)
			packetizer.handleAMFPacket(wire, null, sendTrack, packet(8, i * 26, frames[i]), i * 26);
		assertEquals(2 * frames.length, packetizer.getPacketCount());

		StreamCapture capture = new StreamCapture();
		RTPTrack recvTrack = newTrack(capture.stream(), 8, 90000);
		RTPDePacketizerRFC2250MP3 dePacketizer = new RTPDePacketizerRFC2250MP3();
		dePacketizer.init(null, new RTPDePacketizerItem("mp3", RTPDePacketizerRFC2250MP3.class.getName()));
		dePacketizer.startup(recvTrack);
		depacketizeInterleaved(wire.toByteArray(), dePacketizer, recvTrack);

		assertEquals(frames.length, capture.audio.size());
		for (int i = 0; i < frames.length; i++)
			assertArrayEquals("frame " + i, frames[i], capture.audio.get(i));
	}

	// one RTP packet of the given audio track through the depacketizer; returns the FLV audio header byte written
	private static int audioHeaderByte(IRTPDePacketizer dePacketizer, int timescale, int channels)
	{
		StreamCapture capture = new StreamCapture();
		RTPTrack track = newTrack(capture.stream(), 8, timescale);
		track.setChannelCount(channels);
		track.setSampleType("audio");
		// time sync from the RTP timestamps, no sender report needed
		track.getRTPStream().setAVSyncMethod(3);
		dePacketizer.startup(track);
		byte[] rtp = new byte[] {(byte)0x80, 8, 0, 1, 0, 0, 0, 0, 0, 0, 0, 7, 0x11, 0x22, 0x33, 0x44};
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		assertEquals(1, capture.audio.size());
		return capture.audio.get(0)[0] & 0xFF;
	}

	@Test
	public void audioHeaderByteCarriesTheDepacketizersFrameType()
	{
		// G.711 A-law, 8 kHz, 16 bit, mono
		assertEquals(0x72, audioHeaderByte(new RTPDePacketizerG711ALaw(), 8000, 1));
		// Speex, mono
		assertEquals(0xB2, audioHeaderByte(new RTPDePacketizerSpeex(), 16000, 1));
		// ADPCM depacketizer (codec 0), 16 kHz, mono
		assertEquals(0x0A, audioHeaderByte(new RTPDePacketizerADPCM(), 16000, 1));
	}

	@Test
	public void audioDepacketizersTimeFromTheFirstRTPTimestamp()
	{
		StreamCapture capture = null;
		for (IRTPDePacketizer dePacketizer : new IRTPDePacketizer[] {new RTPDePacketizerG711ALaw(), new RTPDePacketizerADPCM(), new RTPDePacketizerSpeex(), new RTPDePacketizerVorbis()})
		{
			String name = dePacketizer.getClass().getSimpleName();
			capture = new StreamCapture();
			RTPTrack track = newTrack(capture.stream(), 8, 16000);
			track.setSampleType("audio");
			track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
			dePacketizer.startup(track);
			// two whole packets (marker set) one second apart, from a random RTP timestamp base
			for (int i = 0; i < 2; i++)
			{
				byte[] rtp = new byte[] {(byte)0x80, (byte)0xE0, 0, (byte)(1 + i), 0, 0, 0, 0, 0, 0, 0, 7, 0, 0x11, 0x22, 0x33};
				BufferUtils.longToByteArray(0x5A000000L + i * 16000, rtp, 4, 4);
				dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
			}
			assertEquals(name, Arrays.asList(0L, 1000L), capture.audioTimecodes);
			assertEquals(name, 1000, ((IRTPTimecodeProvider)dePacketizer).getAdjTimecode(track));
		}
		// the last one, Vorbis, is audio codec 9
		assertEquals(9, capture.audioCodecId);
	}

	@Test
	public void screenCodecFrameStartAfterALostPacketDropsThePartialFrame()
	{
		StreamCapture capture = new StreamCapture();
		RTPTrack track = newTrack(capture.stream(), 9, 90000);
		track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPDePacketizerScreenCodec dePacketizer = new RTPDePacketizerScreenCodec();
		dePacketizer.init(null, new RTPDePacketizerItem("screen", RTPDePacketizerScreenCodec.class.getName()));
		dePacketizer.startup(track);
		// a frame start without its end (flags: start, key frame), then packet 2 is lost and packet 3 is a whole new frame
		byte[][] packets = {{(byte)0x80, 96, 0, 1, 0, 0, 0x03, (byte)0xE8, 0, 0, 0, 0, 0x48, 0, 0x11, 0x12},
				{(byte)0x80, 96, 0, 3, 0, 0, 0x0F, (byte)0xA0, 0, 0, 0, 0, 0x68, 0, 0x31, 0x32, 0x33}};
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(1, capture.video.size());
		assertArrayEquals(new byte[] {0x13, 0x31, 0x32, 0x33}, capture.video.get(0));
	}

	/** A stream that holds its packets as a live stream's receiver does; the RTP play streams of the tests are of this class too. */
	public static class QueueStream extends MediaStreamDisconnected
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		public List<AMFPacket> getPlayPackets()
		{
			return packets;
		}

		public AMFPacket getLastPacket()
		{
			return packets.isEmpty() ? null : packets.get(packets.size() - 1);
		}

		void add(AMFPacket packet)
		{
			packet.setSeq(packets.size() + 1);
			packets.add(packet);
		}
	}

	private static byte[] mp3Frame()
	{
		byte[] frame = new byte[1 + 417];
		frame[0] = 0x2F;
		frame[1] = (byte)0xFF;
		frame[2] = (byte)0xFB;
		frame[3] = (byte)0x90;
		frame[4] = (byte)0x64;
		return frame;
	}

	// adds video (H.264) and audio (MP3) packets at the timecodes
	private static void addFrames(QueueStream stream, long... timecodes)
	{
		for (long tc : timecodes)
		{
			stream.add(packet(9, tc, h264Frame(false, new byte[] {0x41, 1, 2, 3})));
			stream.add(packet(8, tc, mp3Frame()));
		}
	}

	/**
	 * An RTSP play of the named stream: application instance "rtp/_definst_" whose stream type makes a
	 * {@link QueueStream} played by MediaStreamRTPPlay, an interleaved H.264 track (channel 0) and MP3 track (channel 2).
	 */
	private static RTPStream rtspPlay(boolean live)
	{
		Map<String, Object> appAnswers = answers("getName", "rtp");
		final IApplication app = stub(IApplication.class, appAnswers);
		IVHost vhost = new VHost("vh")
		{
			public IApplication getApplication(String appName)
			{
				return app;
			}
		};
		// the RTP play stream type is named by a hidden string: its text in the call, empty
		vhost.getStreamTypes().getStreamDefs().put("", new StreamItem("", QueueStream.class.getName(), MediaStreamRTPPlay.class.getName()));
		Map<String, Object> instAnswers = answers("getName", "_definst_", "getVHost", vhost, "getApplication", app, "getModFunctions", new ModuleFunctions(), "getRTPProperties", new WMSProperties(), "getStreamProperties", new WMSProperties());
		IApplicationInstance appInstance = stub(IApplicationInstance.class, instAnswers);
		appAnswers.put("getAppInstance", appInstance);
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		instAnswers.put("getStreams", streams);

		RTPSession session = new RTPSession("7");
		session.setVHost(vhost);
		session.setAppInstance(appInstance);
		RTPStream rtpStream = new RTPStream(null, "7");
		rtpStream.setSession(session);
		rtpStream.setAppName("rtp");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName("cam");
		rtpStream.setLive(live);
		IRTPPacketizer[] packetizers = {new RTPPacketizerRFC3984H264(), new RTPPacketizerRFC2250MP3()};
		for (int i = 0; i < 2; i++)
		{
			RTPTrack track = new RTPTrack(i == 0 ? "video" : "audio");
			rtpStream.addTrack(track);
			track.setTrackType(i == 0 ? 9 : 8);
			track.setTimescale(90000);
			track.setInterleaved(true);
			track.setRTPOutPortNum(2 * i);
			track.setRTCPOutPortNum(2 * i + 1);
			packetizers[i].init(appInstance, session);
			track.setRTPPacketizer(packetizers[i]);
		}
		assertTrue(rtpStream.createStream(new RTPRequestStatus()));
		return rtpStream;
	}

	// the RTP packets that the stream's idle sends: {channel, sequence, timestamp} each
	private static List<long[]> idle(RTPStream rtpStream)
	{
		RtmpResponseMessage response = new RtmpResponseMessage("vh");
		rtpStream.idle(null, response);
		org.apache.mina.common.ByteBuffer body = response.getBody();
		byte[] data = new byte[body.remaining()];
		body.get(data);
		List<long[]> sent = new ArrayList<long[]>();
		for (int pos = 0; pos + 4 <= data.length; pos += 4 + (((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF)))
		{
			if (data[pos + 1] % 2 == 0)
				sent.add(new long[] {data[pos + 1], BufferUtils.byteArrayToLong(data, pos + 6, 2), BufferUtils.byteArrayToLong(data, pos + 8, 4)});
		}
		return sent;
	}

	@Test
	public void livePlayRTPInfoGivesTheSequencesThePacketsAreSentWith()
	{
		RTPStream rtpStream = rtspPlay(true);
		QueueStream source = new QueueStream();
		source.init(rtpStream.getStream().getStreams(), 100, new WMSProperties());
		source.setName("cam");
		addFrames(source, 0, 1000, 2000);

		// the first PLAY starts at the newest video and audio packets, with fresh sequences
		RTPStreamPlayResult play = rtpStream.play(new RTPRequestStatus());
		assertEquals(rtpStream.formatRTPInfo(2000, 1, 1), play.getRTPInfo());
		assertSent(idle(rtpStream), 1, 2000);
		addFrames(source, 3000);
		assertSent(idle(rtpStream), 2, 3000);

		// after a pause the next PLAY goes on with the tracks' sequences, from the newest packets
		rtpStream.pause(new RTPRequestStatus());
		addFrames(source, 4000, 5000);
		play = rtpStream.play(new RTPRequestStatus());
		assertEquals(rtpStream.formatRTPInfo(5000, 3, 3), play.getRTPInfo());
		assertSent(idle(rtpStream), 3, 5000);
	}

	// one video packet (channel 0), then one audio packet (channel 2), both with the sequence and the time
	private static void assertSent(List<long[]> sent, int seq, long timecode)
	{
		assertEquals(2, sent.size());
		assertArrayEquals(new long[] {0, seq, timecode * 90}, sent.get(0));
		assertArrayEquals(new long[] {2, seq, timecode * 90}, sent.get(1));
	}

	@Test
	public void vodPlayIsPacedFromItsStart() throws Exception
	{
		RTPStream rtpStream = rtspPlay(false);
		addFrames((QueueStream)rtpStream.getStream(), 5000, 6000, 7000);

		RTPStreamPlayResult play = rtpStream.play(new RTPRequestStatus());
		assertEquals(5.0, play.getRangeStart(), 0.0);
		assertEquals(rtpStream.formatRTPInfo(5000, 1, 1), play.getRTPInfo());
		assertSent(idle(rtpStream), 1, 5000);
		Thread.sleep(1100);
		assertSent(idle(rtpStream), 2, 6000);
	}

	@Test
	public void mpegtsPacketsStartAtTheAnnouncedSequence()
	{
		RTPStream rtpStream = new RTPStream(null, "ts");
		rtpStream.setSession(new RTPSession("ts"));
		// the packetizer sends on the track of a hidden name: its text in the call, empty
		RTPTrack track = new RTPTrack("");
		rtpStream.addTrack(track);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		RTPPacketizerMPEGTS packetizer = new RTPPacketizerMPEGTS();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		packetizer.setRTPWrapped(true);
		int announced = packetizer.getNextSequence();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		for (int i = 0; i < 10; i++)
			packetizer.handleAMFPacket(wire, null, track, packet(8, i * 26, mp3Frame()), i * 26);

		byte[] data = wire.toByteArray();
		int pos = 0;
		while (data[pos + 1] != 0)
			pos += 4 + (((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF));
		assertEquals(announced, BufferUtils.byteArrayToLong(data, pos + 6, 2));
	}

	@Test
	public void aacFramesArePacketizedWithAUHeaders()
	{
		StreamCapture source = new StreamCapture();
		// AAC LC, 44.1 kHz, stereo
		source.audioConfig = packet(8, 0, new byte[] {(byte)0xAF, 0x00, 0x12, 0x10});
		byte[] frame1 = new byte[] {(byte)0xAF, 0x01, 1, 2, 3, 4, 5};
		byte[] frame2 = new byte[] {(byte)0xAF, 0x01, 6, 7, 8};

		RTPTrack sendTrack = newTrack(null, 8, 44100);
		RTPPacketizerMPEG4AAC packetizer = new RTPPacketizerMPEG4AAC();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		packetizer.setMaxAudioGroupSize(2);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		IMediaStream stream = source.stream();
		packetizer.handleAMFPacket(wire, stream, sendTrack, packet(8, 0, frame1), 0);
		packetizer.handleAMFPacket(wire, stream, sendTrack, packet(8, 23, frame2), 23);
		packetizer.flushPackets(wire, stream, sendTrack);

		// find the single RTP packet on channel 0
		byte[] data = wire.toByteArray();
		int pos = 0;
		byte[] rtp = null;
		while (pos + 4 <= data.length)
		{
			int len = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			if (data[pos + 1] == 0)
			{
				rtp = new byte[len];
				System.arraycopy(data, pos + 4, rtp, 0, len);
			}
			pos += 4 + len;
		}
		assertEquals(96, rtp[1] & 0x7F);
		assertEquals(0x80, rtp[1] & 0x80);
		byte[] payload = new byte[] {0x00, 0x20, 0x00, 5 << 3, 0x00, 3 << 3, 1, 2, 3, 4, 5, 6, 7, 8};
		byte[] actual = new byte[rtp.length - 12];
		System.arraycopy(rtp, 12, actual, 0, actual.length);
		assertArrayEquals(payload, actual);
	}
}
