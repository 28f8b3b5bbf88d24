/*
 * Writes most-significant-bit-first fields into a caller-owned array. Each bit is set or cleared,
 * so earlier contents are overwritten; putInt(3, 5) writes the bits 1, 0, 1 and advances the
 * position by three.
 */
package com.lanteza.util;

public class BitWriter
{
	private byte[] buffer = null;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int bit = (value >> i) & 0x1;
			int index = this.bitPos >> 3;
			int shift = 7 - (this.bitPos & 0x7);
			if (bit != 0)
				this.buffer[index] |= (byte)(1 << shift);
			else
				this.buffer[index] &= (byte)~(1 << shift);
			this.bitPos++;
		}
	}
}
