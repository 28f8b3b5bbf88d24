/*
 * Growable in-memory byte sink with a write position. It builds atom-structured output whose
 * 4-byte sizes are patched back in once each atom's end is known.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int length = 0;
	private boolean closed = false;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// Never smaller than 16 bytes, whatever initialSize is, including zero or negative values.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private final void ensureCapacity(int needed)
	{
		// Any write after close throws IllegalStateException. toArray still works after close.
		if (closed)
			throw new IllegalStateException("buffer closed");
		if (needed > buffer.length)
		{
			// Grows to double the current size or to exactly what is needed, whichever is larger.
			// Only the first length bytes are copied, since nothing beyond them has been written.
			int newSize = Math.max(needed, buffer.length * 2);
			byte[] newBuffer = new byte[newSize];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void write(int value)
	{
		ensureCapacity(pos + 1);
		buffer[pos++] = (byte)(value & 0xFF);
		if (pos > length)
			length = pos;
	}

	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensureCapacity(pos + len);
		System.arraycopy(bytes, offset, buffer, pos, len);
		pos += len;
		if (pos > length)
			length = pos;
	}

	/**
	 * Stores pos - atomPos as a 4-byte size at atomPos without moving pos. For example, an atom
	 * started at 8 with pos now at 40 gets size 32.
	 */
	public void writeAtomSize(long atomPos)
	{
		int atomStart = (int)atomPos;
		BufferUtils.intToByteArray(pos - atomStart, buffer, atomStart, 4);
	}

	public void close()
	{
		closed = true;
	}

	/**
	 * Copies only the written length, not the spare capacity.
	 */
	public byte[] toArray()
	{
		byte[] bytes = new byte[length];
		System.arraycopy(buffer, 0, bytes, 0, length);
		return bytes;
	}
}
