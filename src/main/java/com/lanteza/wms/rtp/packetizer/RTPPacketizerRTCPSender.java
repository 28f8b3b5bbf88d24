/*
 * Sends RTCP sender reports for a track at most once per interval. sendRTCP skips a report when
 * fewer than 5000 ms have passed since the last one or when the timecode has not moved. Otherwise
 * it converts the timecode into RTP timestamp units, builds a 28-byte report from the track's SSRC
 * and the packetizer's packet and octet counts, and sends it through the track. It returns the
 * number of bytes sent, or 0 when skipped.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SENDERREPORT_SIZE = 28;

	protected long interval = 5000;
	protected long lastSendTime = -1;
	protected long lastTimecode = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		long now = System.currentTimeMillis();
		if (lastSendTime >= 0 && (now - lastSendTime) < interval)
			return 0;
		// A repeated timecode means no media has advanced, so no new report is built.
		if (lastSendTime >= 0 && timecode == lastTimecode)
			return 0;
		lastSendTime = now;
		lastTimecode = timecode;

		int timescale = rtpTrack.getTimescale();
		// Example: timecode 2000 ms at timescale 90000 gives 180000; without a timescale the
		// millisecond value is used as is.
		long rtpTimestamp = timescale > 0 ? (timecode * timescale) / 1000L : timecode;
		byte[] report = createSenderReport(rtpTrack.getSSRC(), now, rtpTimestamp, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		rtpTrack.sendRCTPMessage(out, report, 0, report.length);
		return report.length;
	}

	private static byte[] createSenderReport(long ssrc, long wallClockMillis, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] report = new byte[SENDERREPORT_SIZE];
		// Version 2 with no padding and no report blocks, packet type 200, and a length of 28 / 4
		// - 1 = 6 words.
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		report[2] = 0;
		report[3] = (byte)((SENDERREPORT_SIZE / 4) - 1);

		long ntpTime = RTCPUtils.toNtpTime(wallClockMillis);

		putInt(report, 4, ssrc);
		// The high 32 bits of the NTP value go first, then the low 32 bits.
		putInt(report, 8, ntpTime >>> 32);
		putInt(report, 12, ntpTime);
		putInt(report, 16, rtpTimestamp);
		putInt(report, 20, packetCount);
		putInt(report, 24, octetCount);
		return report;
	}

	/**
	 * Writes the low 32 bits of value in big-endian order; higher bits are dropped.
	 */
	private static void putInt(byte[] buffer, int offset, long value)
	{
		buffer[offset] = (byte)((value >> 24) & 0xFF);
		buffer[offset + 1] = (byte)((value >> 16) & 0xFF);
		buffer[offset + 2] = (byte)((value >> 8) & 0xFF);
		buffer[offset + 3] = (byte)(value & 0xFF);
	}
}
