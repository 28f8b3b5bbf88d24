/*
 * Extends 16-bit RTP sequence numbers into a steadily growing long by counting wraps in cycles.
 * lastSeq holds the highest recent number seen; reset returns to the state before the first
 * packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPSequence
{
	private long value = -1;
	private int lastSeq = -1;
	private long cycles = 0;

	public long handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (len < 4)
			return value;
		int seq = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
		return set(seq);
	}

	public long set(int seq)
	{
		seq &= 0xFFFF;
		if (lastSeq < 0)
		{
			lastSeq = seq;
			value = seq;
			return value;
		}

		// Example: lastSeq 65535 and seq 2 gives delta -65533, which adds a cycle and yields
		// 65538; a late 65534 after that falls in the delta above 0x8000 branch and maps to the
		// previous cycle.
		int delta = seq - lastSeq;
		if (delta < -0x8000)
		{
			cycles += 0x10000;
			lastSeq = seq;
		}
		else if (delta > 0x8000)
		{
			value = (cycles - 0x10000) + seq;
			return value;
		}
		else if (delta > 0)
			lastSeq = seq;

		value = cycles + seq;
		return value;
	}

	public long longValue()
	{
		return value;
	}

	public int intValue()
	{
		return (int)(value & 0xFFFF);
	}

	public void reset()
	{
		value = -1;
		lastSeq = -1;
		cycles = 0;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
