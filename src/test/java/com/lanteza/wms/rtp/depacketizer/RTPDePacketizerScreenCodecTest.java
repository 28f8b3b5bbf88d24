package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

import org.junit.Test;

public class RTPDePacketizerScreenCodecTest
{
	private static byte[] rtp(int seq, long timestamp, int flags, byte... payload)
	{
		byte[] packet = new byte[12 + 2 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = 96;
		packet[3] = (byte)seq;
		packet[4] = (byte)(timestamp >> 24);
		packet[5] = (byte)(timestamp >> 16);
		packet[6] = (byte)(timestamp >> 8);
		packet[7] = (byte)timestamp;
		packet[12] = (byte)flags;
		System.arraycopy(payload, 0, packet, 14, payload.length);
		return packet;
	}

	@Test
	public void aFrameStartAfterALostPacketDropsThePartialFrame()
	{
		final List<byte[]> video = new ArrayList<byte[]>();
		final ByteArrayOutputStream[] current = new ByteArrayOutputStream[1];
		final IMediaStream mediaStream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("setVideoSize"))
					video.add((current[0] = new ByteArrayOutputStream()).toByteArray());
				else if (method.getName().equals("addVideoData"))
				{
					current[0].write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
					video.set(video.size() - 1, current[0].toByteArray());
				}
				Class<?> type = method.getReturnType();
				return type == boolean.class ? (Object)Boolean.FALSE : type == int.class ? (Object)0 : type == long.class ? (Object)0L : type == double.class ? (Object)0.0 : null;
			}
		});
		RTPStream rtpStream = new RTPStream(null, "screen")
		{
			public IMediaStream getStream()
			{
				return mediaStream;
			}
		};
		rtpStream.setSession(new RTPSession("screen"));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("video");
		track.setStream(rtpStream);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setWaitForFirstEnd(false);

		RTPDePacketizerScreenCodec dePacketizer = new RTPDePacketizerScreenCodec();
		dePacketizer.init(null, new RTPDePacketizerItem("screen", RTPDePacketizerScreenCodec.class.getName()));
		dePacketizer.startup(track);
		// frame start without its end, then packet 2 is lost and packet 3 is a whole new frame
		byte[] packet = rtp(1, 1000, 0x40 | 0x08, (byte)0x11, (byte)0x12);
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		packet = rtp(3, 4000, 0x40 | 0x20 | 0x08, (byte)0x31, (byte)0x32, (byte)0x33);
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(1, video.size());
		assertArrayEquals(new byte[] {0x13, 0x31, 0x32, 0x33}, video.get(0));
	}
}
