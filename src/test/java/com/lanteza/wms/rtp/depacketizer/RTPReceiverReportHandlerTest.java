package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

import org.junit.Test;

public class RTPReceiverReportHandlerTest
{
	private static byte[] rtp(int seq, long ssrc)
	{
		byte[] packet = new byte[16];
		packet[0] = (byte)0x80;
		packet[1] = 96;
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		packet[8] = (byte)(ssrc >> 24);
		packet[9] = (byte)(ssrc >> 16);
		packet[10] = (byte)(ssrc >> 8);
		packet[11] = (byte)ssrc;
		return packet;
	}

	private static long word(byte[] buffer, int offset)
	{
		return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16) | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
	}

	@Test
	public void sequenceNumbersExtendAcrossTheWrap()
	{
		RTPSequence sequence = new RTPSequence();
		byte[] packet = rtp(65534, 1);
		assertEquals(65534, sequence.handleRTPPacket(null, packet, 0, packet.length));
		packet = rtp(1, 1);
		assertEquals(65537, sequence.handleRTPPacket(null, packet, 0, packet.length));
		// a late packet from before the wrap keeps its own cycle
		packet = rtp(65535, 1);
		assertEquals(65535, sequence.handleRTPPacket(null, packet, 0, packet.length));
		packet = rtp(2, 1);
		assertEquals(65538, sequence.handleRTPPacket(null, packet, 0, packet.length));
	}

	@Test
	public void receiverReportCountsLostPacketsAcrossTheWrap()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		byte[] report = new byte[32];
		assertFalse(handler.fillInRTCP(report, 8, 0));

		long ssrc = 0xCAFEBABEL;
		for (int seq = 65530; seq < 65540; seq++)
		{
			if (seq == 65535 || seq == 65537)
				continue;
			byte[] packet = rtp(seq & 0xFFFF, ssrc);
			handler.handleRTPPacket(null, null, packet, 0, packet.length);
		}

		assertTrue(handler.fillInRTCP(report, 8, 0x12345678L));
		assertEquals(ssrc, word(report, 8));
		assertEquals(2, word(report, 12) & 0xFFFFFF);
		assertEquals((2 << 8) / 10, report[12] & 0xFF);
		assertEquals(65539, word(report, 16));
		assertEquals(0x12345678L, word(report, 24));
	}

	@Test
	public void receiverReportGivesTheMiddleOfTheSenderReportsNTPTime() throws Exception
	{
		final byte[][] sent = new byte[1][];
		RTPStream rtpStream = new RTPStream(null, "rr");
		rtpStream.setSession(new RTPSession("rr"));
		RTPTrack track = new RTPTrack("audio");
		track.setStream(rtpStream);
		RTPPort rtcpPort = new RTPPort("127.0.0.1", 0, "127.0.0.1", 0, false)
		{
			public void sendResponse(byte[] packetBytes, int offset, int length, SocketAddress address)
			{
				sent[0] = Arrays.copyOfRange(packetBytes, offset, offset + length);
			}
		};
		// the track's RTCP port is made when it binds its sockets
		Field field = RTPTrack.class.getDeclaredField("rtcpPort");
		field.setAccessible(true);
		field.set(track, rtcpPort);

		RTPDePacketizerG711ALaw dePacketizer = new RTPDePacketizerG711ALaw();
		byte[] packet = rtp(1, 0xCAFEBABEL);
		dePacketizer.getReceiverReportHandler().handleRTPPacket(null, track, packet, 0, packet.length);
		// sender report with NTP time 0x11223344.55667788
		byte[] sr = new byte[] {(byte)0x80, (byte)200, 0, 6, 0, 0, 0, 1, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		new RTCPHandler(dePacketizer).handleRTCPPacket(new InetSocketAddress("127.0.0.1", 5005), track, sr, 0, sr.length);
		assertEquals(32, sent[0].length);
		assertEquals(0x33445566L, word(sent[0], 24));
	}
}
