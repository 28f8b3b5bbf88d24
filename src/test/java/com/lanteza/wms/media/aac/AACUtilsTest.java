package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void audioSpecificConfigAndADTSHeaderAgree()
	{
		byte[] asc = {0x12, 0x10};
		AACFrame frame = AACUtils.decodeAACCodecConfig(asc, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(1024, frame.getSampleCount());

		frame.setSize(371 + 7);
		byte[] adts = new byte[7 + 371];
		AACUtils.frameToDTSBuffer(frame, adts, 0);
		AACFrame parsed = AACUtils.decodeFrame(adts, 0);
		assertEquals(378, parsed.getSize());
		assertEquals(44100, parsed.getSampleRate());
		assertEquals(2, parsed.getChannels());
		assertTrue(parsed.isErrorBitsAbsent());
		assertTrue(AACUtils.compareFrameParams(adts, 0, 4, 2));
		assertFalse(AACUtils.compareFrameParams(adts, 0, 3, 2));

		byte[] back = new byte[2];
		AACUtils.encodeAACCodecConfig(parsed, back, 0);
		assertArrayEquals(asc, back);
	}

	@Test
	public void rejectsBadSyncAndFindsFirstFrame()
	{
		byte[] buf = new byte[3 + 2 * 20];
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[]{0x11, (byte)0x88}, 0);
		frame.setSize(20);
		AACUtils.frameToDTSBuffer(frame, buf, 3);
		AACUtils.frameToDTSBuffer(frame, buf, 23);
		assertNull(AACUtils.decodeFrame(buf, 0));
		assertEquals(3, AACUtils.decodeFirstChunkAACP(buf, 0, buf.length));
		assertEquals(48000, AACUtils.decodeFrame(buf, 3L).getSampleRate());
		assertEquals(1, AACUtils.decodeFrame(buf, 3).getChannels());
	}
}
