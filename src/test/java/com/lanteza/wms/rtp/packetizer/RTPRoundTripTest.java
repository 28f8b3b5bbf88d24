package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class RTPRoundTripTest
{
	// collects the FLV style packets a depacketizer writes into the stream
	static class StreamCapture implements InvocationHandler
	{
		List<byte[]> audio = new ArrayList<byte[]>();
		List<byte[]> video = new ArrayList<byte[]>();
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
