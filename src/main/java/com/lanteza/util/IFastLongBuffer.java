/*
 * Contract for record buffers read as longs. Configure the sizes and the reader, call
 * allocateBuffer or setData, optionally call generateIndex, then read fields; get(entryIndex)
 * reads a single entry.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastLongBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setTotalSize(int totalSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public void generateIndex();

	public void setData(byte[] data);

	public long get(int entryIndex, int fieldIndex);

	public long get(int entryIndex);

	public int getEntryCount();
}
