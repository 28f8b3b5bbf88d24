/*
 * Growable in-memory byte buffer for building WebM output. Bytes are appended at len. putBytes
 * overwrites earlier bytes in place without moving len, which lets a group size be patched after
 * its contents are written.
 */
package com.lanteza.wms.mediawriter.webm;

public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int len = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensure(int extra)
	{
		if (len + extra <= buffer.length)
			return;
		// Grows to double the capacity or to the needed size, whichever is larger. A 16-byte
		// buffer holding 10 bytes that needs 20 more grows to 32.
		int newSize = Math.max(buffer.length * 2, len + extra);
		byte[] tmp = new byte[newSize];
		System.arraycopy(buffer, 0, tmp, 0, len);
		buffer = tmp;
	}

	public void write(int b)
	{
		ensure(1);
		buffer[len++] = (byte)b;
	}

	public void write(byte[] data, int offset, int count)
	{
		ensure(count);
		System.arraycopy(data, offset, buffer, len, count);
		len += count;
	}

	public void putBytes(int index, byte[] data, int offset, int count)
	{
		System.arraycopy(data, offset, buffer, index, count);
	}

	public int size()
	{
		return len;
	}

	public void setPosition(int position)
	{
		ensure(position - len);
		len = position;
	}

	public byte[] getBuffer(boolean trim)
	{
		if (!trim)
			return buffer;
		byte[] ret = new byte[len];
		System.arraycopy(buffer, 0, ret, 0, len);
		return ret;
	}
}
