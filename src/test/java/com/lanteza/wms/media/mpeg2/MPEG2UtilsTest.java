package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * An MPEG-2 sequence header (720x576, 16:9, 29.97 frames a second) with its extension, followed by two pictures.
 */
public class MPEG2UtilsTest
{
	private static final byte[] STREAM = {
		0, 0, 1, (byte)0xB3, 0x2D, 0x02, 0x40, 0x34, (byte)0xFF, (byte)0xFF, (byte)0xE3, (byte)0x80,
		0, 0, 1, (byte)0xB5, 0x14, (byte)0x82, 0x00, 0x01, 0x00, 0x00,
		0, 0, 1, 0x00, 0x00, 0x0F, (byte)0xFF, (byte)0xF8, 0, 0, 1, 0x01, 0x11, 0x22,
		0, 0, 1, 0x00, 0x00, 0x57, (byte)0xFF, (byte)0xF8, 0, 0, 1, 0x01, 0x33, 0x44 };

	@Test
	public void sequenceHeaderGivesFrameRateAndDisplayWidth()
	{
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(STREAM, 0, STREAM.length);
		assertEquals(720, info.frameWidth);
		assertEquals(30000.0 / 1001.0, info.frameRate, 0.0001);
		assertEquals(1024, info.displayWidth);
	}

	@Test
	public void splitFramesAreTimedAtTheSequenceFrameRate()
	{
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(STREAM));
		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, frames.size());
		assertEquals(1, frames.get(0).getFrameType());
		assertEquals(1033, frames.get(1).getTimecodeMillis());
	}
}
