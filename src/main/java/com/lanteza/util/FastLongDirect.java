/*
 * Long view of FastBufferBase in which get(entryIndex) reads field 0 and generateIndex does
 * nothing.
 */
package com.lanteza.util;

public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
{
	public FastLongDirect()
	{
	}

	public void generateIndex()
	{
	}

	public long get(int entryIndex, int fieldIndex)
	{
		return readValue(entryIndex, fieldIndex);
	}

	public long get(int entryIndex)
	{
		return readValue(entryIndex, 0);
	}
}
