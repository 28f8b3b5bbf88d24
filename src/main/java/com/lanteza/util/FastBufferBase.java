/*
 * Reads big-endian fields from fixed-size records, either from a whole array given to setData or
 * through a window that load fills from a shared reader starting at readerStartPos. readValue
 * turns an entry index and field index into a byte offset. In windowed mode it reloads the window
 * at the record's start when the field falls outside it. Sizes and the reader must be set before
 * allocateBuffer.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class FastBufferBase
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 0;
	protected int totalSize = 0;
	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected byte[] data = null;
	protected int dataStart = -1;
	protected int dataLen = 0;
	protected boolean direct = true;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.readerStartPos = startPos;
	}

	public void allocateBuffer()
	{
		// Rounds the window down to whole records, so bufferSize 100 with entrySize 12 gives 96
		// bytes; a result of zero or less falls back to a single record.
		int size = this.bufferSize - (this.bufferSize % this.entrySize);
		if (size <= 0)
			size = this.entrySize;
		this.data = new byte[size];
		this.dataStart = -1;
		this.dataLen = 0;
		this.direct = false;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.dataStart = 0;
		this.dataLen = data == null ? 0 : data.length;
		// The array length replaces any earlier totalSize, and direct mode never calls load.
		this.totalSize = this.dataLen;
		this.direct = true;
	}

	public int getEntryCount()
	{
		return this.entrySize <= 0 ? 0 : this.totalSize / this.entrySize;
	}

	protected synchronized long readValue(int entryIndex, int fieldIndex)
	{
		// With entrySize 8 and dataSize 4, entry 3 field 1 starts at 3*8 + 1*4 = 28, and a window
		// load for it starts at 24, the record boundary.
		int pos = entryIndex * this.entrySize + fieldIndex * this.dataSize;
		if (pos < 0 || pos + this.dataSize > this.totalSize)
			return 0;
		if (!this.direct && (this.dataStart < 0 || pos < this.dataStart || pos + this.dataSize > this.dataStart + this.dataLen))
			load(pos - (pos % this.entrySize));
		return BufferUtils.byteArrayToLong(this.data, pos - this.dataStart, this.dataSize);
	}

	protected synchronized void load(int pos)
	{
		try
		{
			int len = Math.min(this.data.length, this.totalSize - pos);
			// Locking the reader keeps other users from moving its file pointer between the seek,
			// the reads and the restore of oldPos.
			synchronized (this.reader)
			{
				long oldPos = this.reader.getFilePointer();
				this.reader.seek(this.readerStartPos + pos);
				int read = 0;
				while (read < len)
				{
					int n = this.reader.read(this.data, read, len - read);
					// A zero or negative read ends the loop early, and dataLen then holds only the
					// bytes actually read.
					if (n <= 0)
						break;
					read += n;
				}
				this.reader.seek(oldPos);
				this.dataStart = pos;
				this.dataLen = read;
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, and dataStart and dataLen keep the values they held
			// before.
			WMSLoggerFactory.getLogger(FastBufferBase.class).error("FastBufferBase.load[" + this.name + "]: " + e.toString());
		}
	}
}
