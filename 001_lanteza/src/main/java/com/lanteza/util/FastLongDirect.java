package com.lanteza.util;

public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
{
	private long[] index = null;

	public FastLongDirect()
	{
	}

	public void generateIndex()
	{
		int count = getEntryCount();
		int perBuffer = Math.max(this.bufferSize / Math.max(this.entrySize, 1), 1);
		int blocks = (count + perBuffer - 1) / perBuffer;
		long[] newIndex = new long[blocks];
		for (int i = 0; i < blocks; i++)
			newIndex[i] = readValue(i * perBuffer, 0);
		this.index = newIndex;
	}

	public long[] getIndex()
	{
		return this.index;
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
