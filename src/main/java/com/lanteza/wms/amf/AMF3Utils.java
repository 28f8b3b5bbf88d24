/*
 * Encodes and decodes AMF3 variable-length 29-bit integers. It also reads AMF3 strings, which
 * arrive either as inline UTF-8 or as a reference to a string stored earlier in the
 * deserialization context.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AMF3Utils
{
	public static final int INT_MAX = 0x0FFFFFFF;
	public static final int INT_MIN = -0x10000000;

	public static int deserializeInt(ByteBuffer buffer)
	{
		int value = 0;
		// Up to three bytes carry 7 bits each, with a set high bit meaning more bytes follow; a
		// fourth byte supplies a full 8 bits, for 29 bits in total.
		for (int i = 0; i < 3; i++)
		{
			int b = buffer.get() & 0xFF;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7F);
		}
		return (value << 8) | (buffer.get() & 0xFF);
	}

	public static int deserializeSignedInt(ByteBuffer buffer)
	{
		int value = deserializeInt(buffer);
		// Bit 28 is the sign of the 29-bit value, so 0x1FFFFFFF extends to -1.
		if ((value & 0x10000000) != 0)
			value |= 0xE0000000;
		return value;
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Masking to 29 bits sends negative values to the four-byte form, and 300 encodes as 0x82,
		// 0x2C.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			// The shifts of 22, 15 and 8 follow from the last byte carrying 8 bits instead of 7.
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(buffer);
		// A clear low bit marks a table reference, so header 4 looks up string index 2, and a
		// missing entry yields "".
		if ((header & 0x1) == 0)
		{
			String value = context.getString(header >> 1);
			return value == null ? "" : value;
		}
		int len = header >> 1;
		// Empty inline strings return without being added to the string table.
		if (len == 0)
			return "";
		String value = AMFData.readUTF8(buffer, len);
		context.addString(value);
		return value;
	}
}
