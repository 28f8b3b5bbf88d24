/*
 * Reads big-endian bit fields from a byte range, taking the most significant bit of each byte
 * first. peekInt assembles bits without moving, getInt and skip advance bitPos, and getLong and
 * getIntSigned are built on getInt.
 */
package com.lanteza.util;

public class BitReader implements IBitReader
{
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int length = 0;
	protected int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		this.bitPos = 0;
	}

	public int getBit()
	{
		return getInt(1);
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		this.bitPos += bits;
		return value;
	}

	public long getLong(int bits)
	{
		long value = 0;
		while (bits > 0)
		{
			int n = Math.min(bits, 16);
			// Works in chunks of at most 16 bits: getLong(20) reads 16 bits, shifts them left by
			// 4, and ORs in the next 4.
			value = (value << n) | (getInt(n) & 0xFFFFL);
			bits -= n;
		}
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Sign-extends by subtracting 2^bits when the top bit is set, so a 4-bit read of 12
		// (binary 1100) returns 12 - 16 = -4.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	public int peekInt(int bits)
	{
		int value = 0;
		int pos = this.bitPos;
		int totalBits = this.length << 3;
		for (int i = 0; i < bits; i++)
		{
			int bit = 0;
			// Bits beyond length read as zero, so an over-read returns padding instead of throwing
			// while bitPos keeps counting.
			if (pos < totalBits)
				bit = (this.buffer[this.offset + (pos >> 3)] >> (7 - (pos & 0x7))) & 0x1;
			value = (value << 1) | bit;
			pos++;
		}
		return value;
	}

	public void skip(int bits)
	{
		this.bitPos += bits;
	}

	public int remaining()
	{
		// Clamped so that a position past the end reports 0 rather than a negative count.
		return Math.max((this.length << 3) - this.bitPos, 0);
	}

	public int count()
	{
		return this.bitPos;
	}
}
