/*
 * Unwraps a counter that rolls over at 2^bits into a continuing long. Each set keeps the high part
 * of the current value and moves one range up or down when the raw value jumps by more than half a
 * range.
 */
package com.lanteza.util;

public class RolloverLong
{
	private long range = 0;
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = this.range - 1;
	}

	public long get()
	{
		return this.value;
	}

	public void set(long newValue)
	{
		newValue &= this.mask;
		if (!this.isSet)
		{
			this.value = newValue;
			this.isSet = true;
			return;
		}
		long high = this.value & ~this.mask;
		long low = this.value & this.mask;
		long half = this.range >> 1;
		long candidate = high | newValue;
		// With 8 bits, value 250 and set(5) differ by 245, which is more than 128, so the result
		// is 256 + 5 = 261.
		if (newValue < low && (low - newValue) > half)
			candidate += this.range;
		else if (newValue > low && (newValue - low) > half && high >= this.range)
			candidate -= this.range;
		this.value = candidate;
	}

	public void setAbs(long newValue)
	{
		this.value = newValue;
		this.isSet = true;
	}

	public String toString()
	{
		return Long.toString(this.value);
	}
}
