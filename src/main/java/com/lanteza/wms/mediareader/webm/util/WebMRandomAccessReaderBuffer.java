/*
 * Reads EBML-coded fields from a window of a byte array bounded by start and end. Positions are
 * reported and sought relative to start. read returns -1 at the end, while readBytes throws when
 * asked for bytes past it. readId and readSize decode variable-length headers and return -1 on
 * truncation or an invalid length marker.
 */
package com.lanteza.wms.mediareader.webm.util;

import com.lanteza.util.BufferUtils;

public class WebMRandomAccessReaderBuffer
{
	private byte[] data = null;
	private int start = 0;
	private int end = 0;
	private int pos = 0;

	public WebMRandomAccessReaderBuffer(byte[] data, int start, int end)
	{
		this.data = data;
		this.start = start;
		// Capping end at the array length keeps reads from indexing outside data when the caller
		// passes an end that is too large.
		this.end = Math.min(end, data.length);
		this.pos = start;
	}

	public long getFilePointer()
	{
		return pos - start;
	}

	public void seek(long position)
	{
		pos = (int)(start + position);
	}

	public int remaining()
	{
		return end - pos;
	}

	public int read()
	{
		if (pos >= end)
			return -1;
		return data[pos++] & 0xff;
	}

	public byte[] readBytes(int count)
	{
		if (count < 0 || pos + count > end)
			throw new IndexOutOfBoundsException("webm buffer: " + count + " bytes past the end");
		byte[] ret = new byte[count];
		System.arraycopy(data, pos, ret, 0, count);
		pos += count;
		return ret;
	}

	public void skip(long count)
	{
		// Skipping stops at end, so remaining cannot go negative through skip.
		pos = (int)Math.min(end, pos + count);
	}

	public long readId()
	{
		int first = read();
		if (first < 0)
			return -1;
		int len = 1;
		// The length is the count of leading zero bits plus one. A first byte of 0x1A (0001 1010)
		// has three leading zeros, so the ID is 4 bytes long. A byte whose top four bits are all
		// zero is rejected.
		while (len <= 4 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		if (len > 4)
			return -1;
		// The marker bit stays in the ID, so decoded IDs compare directly with constants written
		// in that form, such as WebMReaderParser.ID_TRACKS.
		long id = first;
		for (int i = 1; i < len; i++)
		{
			int b = read();
			if (b < 0)
				return -1;
			id = (id << 8) | b;
		}
		return id;
	}

	public long readSize()
	{
		int first = read();
		if (first < 0)
			return -1;
		int len = 1;
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		if (len > 8)
			return -1;
		// The marker bit is masked off for sizes. With len 2, the bytes 0x40 0x05 give 0x40 & 0x3f
		// = 0, then (0 << 8) | 5 = 5.
		long size = first & (0xff >> len);
		// A size counts as unknown only if every value bit, including those in the later bytes, is
		// one. Such a size is returned as Long.MAX_VALUE.
		boolean unknown = size == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int b = read();
			if (b < 0)
				return -1;
			if (b != 0xff)
				unknown = false;
			size = (size << 8) | b;
		}
		return unknown ? Long.MAX_VALUE : size;
	}

	public long readUnsigned(int len)
	{
		return BufferUtils.byteArrayToLong(readBytes(len));
	}

	public double readFloat(int len)
	{
		if (len == 4)
			return Float.intBitsToFloat((int)readUnsigned(4));
		if (len == 8)
			return Double.longBitsToDouble(readUnsigned(8));
		skip(len);
		return 0.0;
	}
}
