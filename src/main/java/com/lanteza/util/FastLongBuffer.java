/*
 * Long view of FastBufferBase. generateIndex preloads the first window when a buffer exists and no
 * window has been loaded yet.
 */
package com.lanteza.util;

public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public FastLongBuffer()
	{
	}

	public void generateIndex()
	{
		if (this.data != null && this.totalSize > 0 && this.dataStart < 0)
			load(0);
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
