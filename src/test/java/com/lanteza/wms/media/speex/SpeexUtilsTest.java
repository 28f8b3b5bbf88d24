package com.lanteza.wms.media.speex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.lanteza.util.BitWriter;

public class SpeexUtilsTest
{
	@Test
	public void wholeWidebandFrameIsValidCutOneIsNot()
	{
		// narrowband layer in mode 4 (220 bits), then a wideband layer in mode 1 (36 bits)
		byte[] data = new byte[32];
		BitWriter writer = new BitWriter(data);
		writer.putInt(5, 4);
		writer.putInt(215, 0);
		writer.putInt(4, 9);

		assertTrue(SpeexUtils.validatePacket(data, 0, data.length));
		assertFalse(SpeexUtils.validatePacket(Arrays.copyOf(data, 20), 0, 20));
	}
}
