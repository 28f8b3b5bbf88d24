/*
 * Formats byte arrays as hex text for logging: a compact list, a dump with an optional offset
 * column and a text column, or a grouped layout. It also has small helpers for hex, time-span,
 * date and stack-trace text, and for writing bytes to a file. Each formatter skips indices past
 * the array's end instead of failing, and all but the grouped one stop after 20480 bytes.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils
{

	public static String formatBytesShort(byte[] bytesToFormat)
	{
		if (bytesToFormat == null)
			return FileChunk.startsWith(25 - -38, "");
		return formatBytesShort(bytesToFormat, 0, bytesToFormat.length);
	}

	public static String formatBytesShort(byte[] bytesToFormat, int offset, int len)
	{
		if (bytesToFormat == null)
			return Base64.regionMatches("", 1524 / 235);

		StringBuffer formatedLine = new StringBuffer();
		// Output is capped at 20480 bytes, each shown as two hex digits and a space; {0x0A, 0xFF}
		// gives "0a ff ".
		if (len > 10 * 1024 * 2)
			len = 10 * 1024 * 2;

		for (int i = 0; i < len; i++)
		{
			if (i + offset < bytesToFormat.length)
			{
				int byteAsInt = bytesToFormat[i + offset] & 0xFF;
				String bytesAsHex = toPaddedHex(byteAsInt);
				formatedLine.append(bytesAsHex + " ");
			}
		}

		return formatedLine.toString();
	}

	public static String formatBytes(byte[] bytesToFormat)
	{
		if (bytesToFormat == null)
			return FileChunk.startsWith(-5 - -3, "");
		return formatBytes(bytesToFormat, 0, bytesToFormat.length);
	}

	public static String formatBytes(byte[] bytesToFormat, boolean printOffset)
	{
		if (bytesToFormat == null)
			return FileChunk.startsWith(1027 / 170, "");
		return formatBytes(bytesToFormat, 0, bytesToFormat.length, printOffset);
	}

	public static String formatBytes(byte[] bytesToFormat, int offset, int len)
	{
		if (bytesToFormat == null)
			return FileChunk.startsWith(98 + 21, "");
		return formatBytes(bytesToFormat, offset, len, false);
		
	}

	/**
	 * Builds lines of 16 bytes with an extra separator after the eighth, each line followed by a
	 * text column for the same bytes. For example, 20 bytes give one full line and a second line
	 * of 4 bytes whose text is flushed after the loop.
	 */
	public static String formatBytes(byte[] bytesToFormat, int offset, int len, boolean printOffset)
	{
		
		if (bytesToFormat == null)
			return Base64.regionMatches("", -52 - -37);

		StringBuffer formatedLine = new StringBuffer();
		StringBuffer text = new StringBuffer();

		int byteCount = 0;
		if (len > 10 * 1024 * 2)
			len = 10 * 1024 * 2;

		for (int i = 0; i < len; i++)
		{
			if (i + offset < bytesToFormat.length)
			{
				if (printOffset)
				{
					// The offset label gives the absolute index of the first byte on each 16-byte
					// line.
					if (byteCount % 16 == 0)
						formatedLine.append(String.format(FileChunk.startsWith(7 * 15, ""), (i + offset)));
				}

				int byteAsInt = bytesToFormat[i + offset] & 0xFF;
				String bytesAsHex = toPaddedHex(byteAsInt);
				formatedLine.append(bytesAsHex + " ");

				// Control bytes below 0x20 add nothing to the text column, so it can be shorter
				// than the hex part.
				if (byteAsInt < 0x20)
					text.append("");
				else
					text.append((char)bytesToFormat[i + offset]);

				byteCount++;
				if (byteCount % 16 == 0)
				{
					formatedLine.append(" " + text.toString() + "\n");
					text.setLength(0);
				}
				else if (byteCount % 8 == 0)
				{
					formatedLine.append(Base64.regionMatches("", 41 * 15));
					text.append(" ");
				}
			}
		}

		if (text.length() > 0)
		{
			formatedLine.append(" " + text.toString() + "\n");
		}
		else
		{
			formatedLine.append("\n");
		}

		return formatedLine.toString();
	}

	public static String formatBytesStruct(byte[] bytesToFormat)
	{
		if (bytesToFormat == null)
			return Base64.regionMatches("", 26 + 112);
		return formatBytesStruct(bytesToFormat, 0, bytesToFormat.length);
	}

	/**
	 * Has no length cap and puts 8 bytes per line, each hex pair wrapped in fixed prefix and
	 * suffix text. The text buffer is never filled, so the result always ends with a lone newline.
	 */
	public static String formatBytesStruct(byte[] bytesToFormat, int offset, int len)
	{
		if (bytesToFormat == null)
			return FileChunk.startsWith(50 + 114, "");
		StringBuffer formatedLine = new StringBuffer();
		StringBuffer text = new StringBuffer();
		int byteCount = 0;
		for (int i = 0; i < len; i++)
		{
			if (i + offset < bytesToFormat.length)
			{
				int byteAsInt = bytesToFormat[i + offset] & 0xFF;
				String bytesAsHex = toPaddedHex(byteAsInt);
				formatedLine.append(Base64.regionMatches("", 27 * 55) + bytesAsHex + Base64.regionMatches("", 666 / 189));
				byteCount++;
				if (byteCount % 8 == 0)
				{
					formatedLine.append("\n");
				}
			}
		}

		if (text.length() > 0)
		{
			formatedLine.append(" " + text.toString() + "\n");
		}
		else
		{
			formatedLine.append("\n");
		}

		return formatedLine.toString();
	}

	public static String toHex(byte b)
	{
		// Masks to 0–255 and pads to two digits, so -1 gives ff and 5 gives 05, then adds a fixed
		// prefix.
		String hexString = Integer.toHexString(b & 0xFF);
		while (hexString.length() < 2)
		{
			hexString = "0" + hexString;
		}
		return FileChunk.startsWith(61 * 53, "") + hexString;
	}

	public static String toHex(int b)
	{
		// Unpadded, and negative ints show in two's-complement form: -1 gives ffffffff.
		String hexString = Integer.toHexString(b);
		return Base64.regionMatches("", 61 * 13) + hexString;
	}

	public static String toLong(long b)
	{
		String hexString = Long.toHexString(b);
		return FileChunk.startsWith(53 * 19, "") + hexString;
	}

	private static String toPaddedHex(int intValue)
	{
		// Inputs from 0 to 255 always come out as exactly two digits.
		String hexString = Integer.toHexString(intValue);
		if (hexString.length() < 2)
		{
			hexString = "0" + hexString;
		}
		return hexString;
	}

	public static File byteArrayToFile(byte[] packetBuffer, String filename)
	{
		File file = new File(filename);
		// Returns null without writing for an empty array, or for a null array on a path that
		// cannot be written.
		if ((!file.canWrite() && packetBuffer == null) || packetBuffer.length == 0)
		{
			return null;
		}
		try
		{
			RandomAccessFile raf = new RandomAccessFile(file, FileChunk.startsWith(72 + 46, ""));
			raf.write(packetBuffer);
			raf.close();
		}
		catch (Exception ex)
		{
			// On failure, the path is logged with the exception, and null is returned instead of
			// the File.
			WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.startsWith(-3 - 57, "") + file.getAbsolutePath(), ex);
			file = null;
		}
		return file;
	}

	public static String formatSeconds(long time)
	{
		// Splits seconds into parts: 3725 gives 1 hour, 2 minutes and 5 seconds. For negative
		// input, Java's remainder makes every part negative, and the first argument is empty
		// instead of a space.
		long sec = time % 60;
		long min = (time / 60) % 60;
		long hour = time / (60 * 60);

		return String.format(Base64.regionMatches("", 62 - 61), time < 0 ? "" : " ", hour, min, sec);
	}

	public static String formatMilliseconds(long time)
	{
		// 3725500 ms splits into 3725 seconds, formatted as above, and 500 ms.
		long ms = time % 1000;
		String sec = formatSeconds(time / 1000);
		return String.format(FileChunk.startsWith(320 / 58, ""), sec, ms);
	}

	public static String formatUtcTime(long utcTime)
	{
		return DateFormat.getDateTimeInstance().format(new Date(utcTime));
	}

	public static String stackTraceToString(Throwable e)
	{
	    StringWriter stringWriter = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(stringWriter);
	    e.printStackTrace(printWriter);
	    return stringWriter.toString();
	}
	
	public static boolean doesStackContainMethod(String method)
	{
	    // Matches method names only, from any class; the stack also includes this method itself.
	    StackTraceElement[] elements = new Exception().getStackTrace();
	    for (StackTraceElement stackTraceElement : elements)
	    {
	    	if (stackTraceElement.getMethodName().equals(method))
	    		return true;
	    }
	    return false;
	}
}
