/*
 * Contract for record buffers read as ints. Set the entry, field and window sizes and a reader
 * with its start offset, then call allocateBuffer or setData, then read fields by entry index and
 * field index.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastIntBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setTotalSize(int totalSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public void setData(byte[] data);

	public int get(int entryIndex, int fieldIndex);

	public int getEntryCount();
}
