package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void extendsAcrossWrapBothWays()
	{
		RolloverLong value = new RolloverLong(32);
		value.set(0xFFFFFF00L);
		value.set(0x00000100L);
		assertEquals(0x100000100L, value.get());
		value.set(0xFFFFFFF0L);
		assertEquals(0xFFFFFFF0L, value.get());
		value.set(0x10L);
		value.set(0x20L);
		assertEquals(0x100000020L, value.get());
	}

	@Test
	public void byteOrderHelpers()
	{
		byte[] buf = new byte[4];
		BufferUtils.intToByteArray(0x01020304, buf, 0, 4, true);
		assertEquals(0x04, buf[0]);
		assertEquals(0x01020304, BufferUtils.byteArrayToInt(buf, 0, 4, true));
		assertEquals(0x04030201, BufferUtils.byteArrayToInt(buf, 0, 4));
		assertEquals(0x030201, BufferUtils.byteArrayToInt(buf, 1, 3));
		assertEquals("04030201", BufferUtils.encodeHexString(buf));
		BitReader br = new BitReader(new byte[] {(byte)0xD0});
		assertEquals(-2, br.getIntSigned(3));
		assertEquals(5, br.remaining());
	}
}
