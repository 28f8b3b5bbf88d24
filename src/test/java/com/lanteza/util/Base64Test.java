/*
 * Checks Base64 against a known value, then round-trips 200 bytes, once with the default line
 * breaks and once as a single line over part of the data.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class Base64Test
{
	@Test
	public void knownValueAndRoundTrip()
	{
		assertEquals("TWFu", Base64.encodeBytes("Man".getBytes()));
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		String text = Base64.encodeBytes(data);
		// 200 bytes encode to 268 characters (67 groups of 4), and the default output is expected
		// to contain a line break.
		assertTrue(text.indexOf('\n') > 0);
		assertArrayEquals(data, Base64.decode(text));
		// Encodes only bytes 10 to 59 (offset 10, length 50), so the decoded result is compared
		// with that range.
		String oneLine = Base64.encodeBytes(data, 10, 50, Base64.DONT_BREAK_LINES);
		assertEquals(-1, oneLine.indexOf('\n'));
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 10, 60), Base64.decode(oneLine));
	}
}
