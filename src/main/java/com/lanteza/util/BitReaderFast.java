/*
 * Reads most-significant-bit-first fields through a 64-bit cache. fill shifts whole bytes in until
 * enough bits are buffered, peekInt extracts the top unread bits without consuming them, and
 * getInt drops those bits and counts down remainingBits.
 */
package com.lanteza.util;

public class BitReaderFast implements IBitReader
{
	private byte[] buffer = null;
	private int end = 0;
	private int bytePos = 0;
	private long cache = 0;
	private int cacheBits = 0;
	private int remainingBits = 0;

	public BitReaderFast(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.bytePos = offset;
		this.end = offset + length;
		this.remainingBits = length << 3;
	}

	private void fill(int bits)
	{
		// Stops once more than 56 bits are cached, so shifting in a byte stays within 64 bits.
		// Reads return an int, so skip advances at most 32 bits per step.
		while (this.cacheBits < bits && this.cacheBits <= 56)
		{
			// Bytes past end are filled in as zeros, so an over-read yields zero bits while
			// remainingBits goes negative and remaining reports 0.
			int b = this.bytePos < this.end ? (this.buffer[this.bytePos] & 0xFF) : 0;
			this.bytePos++;
			this.cache = (this.cache << 8) | b;
			this.cacheBits += 8;
		}
	}

	public int peekInt(int bits)
	{
		if (bits == 0)
			return 0;
		fill(bits);
		return (int)((this.cache >>> (this.cacheBits - bits)) & ((1L << bits) - 1));
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		this.cacheBits -= bits;
		this.cache &= this.cacheBits == 0 ? 0 : ((1L << this.cacheBits) - 1);
		this.remainingBits -= bits;
		return value;
	}

	public void skip(int bits)
	{
		while (bits > 0)
		{
			int n = Math.min(bits, 32);
			getInt(n);
			bits -= n;
		}
	}

	public int remaining()
	{
		return Math.max(this.remainingBits, 0);
	}
}
