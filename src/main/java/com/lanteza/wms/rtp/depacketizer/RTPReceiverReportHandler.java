/*
 * Builds receiver report blocks from incoming RTP packets. handleRTPPacket reads each packet
 * header, extends its sequence number through an RTPSequence, and keeps counts and an interarrival
 * jitter estimate. fillInRTCP turns that state into a 24-byte report block. Both methods are
 * synchronized, so packets and report building can run on different threads. A change of sender
 * SSRC clears all statistics, so each report describes only the current source.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPReceiverReportHandler
{
	private long ssrc = -1;
	private RTPSequence sequence = new RTPSequence();
	private long baseSeq = -1;
	private long maxSeq = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;

	public synchronized void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int len)
	{
		// A header shorter than 12 bytes has no SSRC field at bytes 8 to 11, so the packet is
		// skipped.
		if (len < 12)
			return;
		long packetSsrc = toLong(buffer, offset + 8);
		// A new source restarts all counts, so the loss and jitter figures never mix two senders.
		if (ssrc != packetSsrc)
		{
			ssrc = packetSsrc;
			sequence.reset();
			baseSeq = -1;
			maxSeq = -1;
			received = 0;
			expectedPrior = 0;
			receivedPrior = 0;
			jitter = 0;
			lastTransit = Long.MIN_VALUE;
		}

		// The extended sequence keeps growing across 16-bit wraps, so maxSeq never drops back
		// after 65535.
		long seq = sequence.handleRTPPacket(track, buffer, offset, len);
		if (baseSeq < 0)
			baseSeq = seq;
		if (seq > maxSeq)
			maxSeq = seq;
		received++;

		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			long rtpTimestamp = toLong(buffer, offset + 4);
			// Converts wall-clock milliseconds into timestamp units, e.g. at a timescale of 90000
			// one millisecond is 90 units, so transit can be compared with the RTP timestamp.
			long arrival = (System.nanoTime() / 1000000L) * timescale / 1000L;
			long transit = arrival - rtpTimestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				// Moves the jitter estimate one sixteenth of the way toward each new transit
				// difference.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSR)
	{
		// Returns false without writing when no packet has been seen or the buffer cannot hold the
		// 24 bytes.
		if (ssrc < 0 || received == 0 || buffer.length < offset + 24)
			return false;

		// Example: baseSeq 100 and maxSeq 199 give 100 expected; with 97 received, lost is 3.
		long expected = maxSeq - baseSeq + 1;
		long lost = expected - received;
		// The cumulative loss field is a signed 24-bit value, so the count is clamped into that
		// range.
		if (lost > 0x7FFFFF)
			lost = 0x7FFFFF;
		else if (lost < -0x800000)
			lost = -0x800000;

		// The prior counters are updated here, so each call reports loss only since the previous
		// call.
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		// Fraction lost is an 8-bit fixed-point ratio, e.g. 4 lost of 100 expected gives (4 << 8)
		// / 100 = 10; a gain from duplicates reports 0.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		// A negative lastSR is written as zero.
		if (lastSR < 0)
			lastSR = 0;

		// Writes the SSRC, then fraction and 24-bit loss, then the extended highest sequence,
		// jitter and lastSR, all big-endian.
		putLong(buffer, offset, ssrc);
		buffer[offset + 4] = (byte)(fraction & 0xFF);
		buffer[offset + 5] = (byte)((lost >> 16) & 0xFF);
		buffer[offset + 6] = (byte)((lost >> 8) & 0xFF);
		buffer[offset + 7] = (byte)(lost & 0xFF);
		putLong(buffer, offset + 8, maxSeq & 0xFFFFFFFFL);
		putLong(buffer, offset + 12, ((long)jitter) & 0xFFFFFFFFL);
		putLong(buffer, offset + 16, lastSR & 0xFFFFFFFFL);
		// the report answers the sender report as it arrives: no delay since it
		putLong(buffer, offset + 20, 0);
		return true;
	}

	private static long toLong(byte[] buffer, int offset)
	{
		return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16) | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
	}

	private static void putLong(byte[] buffer, int offset, long value)
	{
		buffer[offset] = (byte)((value >> 24) & 0xFF);
		buffer[offset + 1] = (byte)((value >> 16) & 0xFF);
		buffer[offset + 2] = (byte)((value >> 8) & 0xFF);
		buffer[offset + 3] = (byte)(value & 0xFF);
	}
}
