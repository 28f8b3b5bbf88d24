/*
 * Writes EBML elements, each an ID, a variable-length size and a payload, into a
 * WebMWriterOutputStream. Container elements whose length is not known ahead of time use
 * pushGroupStart, which writes an eight-byte placeholder size. After the children are written,
 * popGroupStart overwrites that placeholder with the real payload length, so pushes and pops must
 * pair in nested order. Integers are written big-endian in the fewest bytes that hold them.
 */
package com.lanteza.wms.mediawriter.webm.util;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import com.lanteza.util.BufferUtils;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

public class WebMWriterUtils
{
	public static final int GROUPSIZELEN = 8;

	private static final Random random = new Random();

	/**
	 * Counts bytes up to the highest nonzero byte, so 0x1654ae6b gives 4 and 0xae gives 1. IDs
	 * already carry their marker bits, so none is added.
	 */
	public static int idLength(long id)
	{
		int len = 1;
		while (len < 8 && (id >>> (8 * len)) != 0)
			len++;
		return len;
	}

	public static void writeId(WebMWriterOutputStream cos, long id)
	{
		byte[] bytes = BufferUtils.longToByteArray(id, idLength(id));
		cos.write(bytes, 0, bytes.length);
	}

	public static int sizeLength(long size)
	{
		int len = 1;
		// Picks the smallest length whose 7*len value bits hold size without using the all-ones
		// pattern that readSize treats as unknown. So 126 fits in one byte, while 127 needs two.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		return len;
	}

	public static byte[] encodeSize(long size, int len)
	{
		byte[] ret = BufferUtils.longToByteArray(size, len);
		// Keeps the value bits below the marker and sets the marker bit. For len 2 and size 300
		// (0x012C), the bytes are 0x41 0x2C.
		ret[0] = (byte)((ret[0] & (0xff >> len)) | (0x80 >> (len - 1)));
		return ret;
	}

	public static void writeSize(WebMWriterOutputStream cos, long size)
	{
		byte[] bytes = encodeSize(size, sizeLength(size));
		cos.write(bytes, 0, bytes.length);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream cos, long id)
	{
		writeId(cos, id);
		int sizeIndex = cos.size();
		// The placeholder is the eight-byte all-ones value, which readSize reads as unknown. Its
		// fixed width lets popGroupStart write any real size over it without shifting the bytes
		// that follow.
		byte[] unknown = encodeSize(0x00ffffffffffffffL, GROUPSIZELEN);
		cos.write(unknown, 0, unknown.length);
		return new WebMWriterGroupItem(id, sizeIndex, cos.size());
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream cos, int id)
	{
		return pushGroupStart(cos, (long)id);
	}

	public static void popGroupStart(WebMWriterOutputStream cos, WebMWriterGroupItem item)
	{
		// The payload length counts everything written since dataStart, nested groups included.
		byte[] size = encodeSize(cos.size() - item.getDataStart(), GROUPSIZELEN);
		cos.putBytes(item.getSizeIndex(), size, 0, size.length);
	}

	public static void writeGroupStart(WebMWriterOutputStream cos, long id, long size)
	{
		writeId(cos, id);
		byte[] bytes = encodeSize(size, GROUPSIZELEN);
		cos.write(bytes, 0, bytes.length);
	}

	public static void writeBytes(WebMWriterOutputStream cos, long id, byte[] data)
	{
		writeId(cos, id);
		writeSize(cos, data.length);
		cos.write(data, 0, data.length);
	}

	public static void writeString(WebMWriterOutputStream cos, long id, String value)
	{
		writeBytes(cos, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeUnsignedLong(WebMWriterOutputStream cos, long id, long value)
	{
		// Zero still takes one byte.
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeBytes(cos, id, BufferUtils.longToByteArray(value, len));
	}

	public static void writeUnsignedLong(WebMWriterOutputStream cos, long id, int value)
	{
		// The mask treats a negative int as unsigned, so -1 is written as 4294967295 in four
		// bytes.
		writeUnsignedLong(cos, id, value & 0xffffffffL);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream cos, long id, int value)
	{
		writeUnsignedLong(cos, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream cos, long id, double value)
	{
		writeBytes(cos, id, BufferUtils.longToByteArray(Double.doubleToLongBits(value), 8));
	}

	public static void writeDouble(WebMWriterOutputStream cos, long id, int value)
	{
		writeDouble(cos, id, (double)value);
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] ret = new byte[len];
		// The Random is shared by all callers, so filling the array is done under its lock.
		synchronized (random)
		{
			random.nextBytes(ret);
		}
		// Forcing a nonzero first byte keeps the value from starting with a zero byte.
		if (len > 0 && ret[0] == 0)
			ret[0] = 1;
		return ret;
	}
}
