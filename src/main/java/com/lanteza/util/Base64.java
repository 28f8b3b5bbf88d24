/*
 * Wraps the JDK Base64 codec. Encoding copies the requested slice and then emits either one
 * unbroken line or MIME output wrapped every 76 characters with a bare newline. Decoding uses the
 * MIME decoder, which skips characters outside the alphabet, such as line breaks.
 */
package com.lanteza.util;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	// stands where the code keeps one of its own strings: returns the text as it is
	public static String regionMatches(String input, int key)
	{
		return input;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] data = new byte[len];
		System.arraycopy(source, off, data, 0, len);
		// The option is tested as a bit mask, so DONT_BREAK_LINES gives a single line. Otherwise
		// 100 input bytes, which encode to 136 characters, come out as a 76-character line, a
		// newline, and then 60 characters.
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);
		return java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[]{'\n'}).encodeToString(data);
	}

	public static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
