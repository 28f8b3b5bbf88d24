/*
 * Converts between byte arrays and integers in either byte order, and between bytes and ISO-8859-1
 * or lowercase hex text. The int and short conversions all go through the long versions of
 * byteArrayToLong and longToByteArray, casting or masking around them.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private static final char[] hexChars = "0123456789abcdef".toCharArray();

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Big-endian reads the bytes left to right and little-endian right to left, always
			// shifting the accumulator, so the bytes {0x01, 0x02} give 0x0102 big-endian and
			// 0x0201 little-endian.
			int index = littleEndian ? offset + len - 1 - i : offset + i;
			// Masking with 0xFFL stops a negative byte from sign-extending into the upper bits.
			value = (value << 8) | (buf[index] & 0xFFL);
		}
		return value;
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, buf.length, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		// The cast keeps only the low 32 bits, so a len above 4 drops the leading bytes.
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return (int)byteArrayToLong(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf)
	{
		return (int)byteArrayToLong(buf, 0, buf.length, false);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Byte i carries bits 8i to 8i+7 of value, and big-endian places it from the end of
			// the range. So 0x0102 in two bytes becomes {0x01, 0x02}, and a len under 8 discards
			// the higher bits.
			int index = littleEndian ? offset + i : offset + len - 1 - i;
			buf[index] = (byte)((value >> (8 * i)) & 0xFF);
		}
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		// Masking to unsigned stops a negative int from filling the extra bytes with 0xFF when len
		// exceeds 4; -1 with len 8 gives four zero bytes and then four 0xFF bytes.
		longToByteArray(value & 0xFFFFFFFFL, buf, offset, len, littleEndian);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value & 0xFFFFFFFFL, buf, offset, len, false);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		intToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Widens the signed short so that 0xFFFF reads as 65535, not -1.
		return buffer.getShort() & 0xFFFF;
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		// ISO-8859-1 maps each byte to the char of the same value, giving exactly one character
		// per byte.
		return new String(buf, offset, len, StandardCharsets.ISO_8859_1);
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		if (buf == null)
			return null;
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xFF;
			// Writes the high nibble first in lowercase, so the byte 0xAB becomes "ab".
			chars[i * 2] = hexChars[b >> 4];
			chars[i * 2 + 1] = hexChars[b & 0x0F];
		}
		return new String(chars);
	}

	public static String encodeHexString(byte[] buf)
	{
		if (buf == null)
			return null;
		return encodeHexString(buf, 0, buf.length);
	}

	public static byte[] decodeHexString(String str)
	{
		if (str == null)
			return null;
		str = str.trim();
		// An odd-length string gets a leading zero, so "abc" decodes as {0x0a, 0xbc}.
		if ((str.length() % 2) != 0)
			str = "0" + str;
		byte[] buf = new byte[str.length() / 2];
		for (int i = 0; i < buf.length; i++)
		{
			int hi = Character.digit(str.charAt(i * 2), 16);
			int lo = Character.digit(str.charAt(i * 2 + 1), 16);
			// Character.digit returns -1 for a non-hex character, which rejects the whole string.
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("not a hex string");
			buf[i] = (byte)((hi << 4) | lo);
		}
		return buf;
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// A null input or a prefix longer than buf never matches, while an empty prefix matches
		// any non-null buf.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}
}
