package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RolloverLongTest
{
	// RTP (MPEG audio, RFC 2250) carrying one whole MPEG-1 layer III frame: 128 kbps, 44.1 kHz, 417 bytes
	private static byte[] rtp(int seq, long timestamp)
	{
		byte[] packet = new byte[12 + 4 + 417];
		packet[0] = (byte)0x80;
		packet[1] = 14;
		BufferUtils.intToByteArray(seq, packet, 2, 2);
		BufferUtils.longToByteArray(timestamp, packet, 4, 4);
		BufferUtils.intToByteArray(0x1234, packet, 8, 4);
		BufferUtils.intToByteArray(0xFFFB9064, packet, 16, 4);
		return packet;
	}

	@Test
	public void rtpTimestampsExtendAcrossTheWrapBothWays()
	{
		final List<Long> timecodes = new ArrayList<Long>();
		final IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("setAudioTC"))
					timecodes.add((Long)args[0]);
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
		});
		RTPStream rtpStream = new RTPStream(null, "rollover")
		{
			public IMediaStream getStream()
			{
				return stream;
			}
		};
		rtpStream.setSession(new RTPSession("rollover"));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("audio");
		track.setStream(rtpStream);
		track.setTrackType(8);
		track.setTimescale(1000);
		track.setInterleaved(true);
		track.setWaitForFirstEnd(false);

		RTPDePacketizerRFC2250MP3 dePacketizer = new RTPDePacketizerRFC2250MP3();
		dePacketizer.init(null, new RTPDePacketizerItem("mp3", RTPDePacketizerRFC2250MP3.class.getName()));
		dePacketizer.startup(track);

		long[] sent = {0xFFFFFF00L, 0x00000100L, 0xFFFFFFF0L, 0x00000200L};
		for (int i = 0; i < sent.length; i++)
		{
			byte[] packet = rtp(100 + i, sent[i]);
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		}

		// RTP-timecode sync counts from the first timestamp
		List<Long> expected = new ArrayList<Long>();
		expected.add(0L);
		// forward across the wrap, then a late packet from before it, then forward again
		expected.add(0x100000100L - 0xFFFFFF00L);
		expected.add(0xFFFFFFF0L - 0xFFFFFF00L);
		expected.add(0x100000200L - 0xFFFFFF00L);
		assertEquals(expected, timecodes);
	}
}
