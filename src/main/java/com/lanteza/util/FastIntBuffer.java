/*
 * Exposes FastBufferBase field reads as ints, keeping only the low 32 bits.
 */
package com.lanteza.util;

public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public FastIntBuffer()
	{
	}

	public int get(int entryIndex, int fieldIndex)
	{
		return (int)readValue(entryIndex, fieldIndex);
	}
}
