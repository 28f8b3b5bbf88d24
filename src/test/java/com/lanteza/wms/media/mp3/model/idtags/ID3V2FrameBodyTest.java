package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Reads frame bodies laid out as ID3v2.4 writes them.
 */
public class ID3V2FrameBodyTest
{
	@Test
	public void recommendedBufferSizeReadsEveryField()
	{
		byte[] body = {0x00, 0x10, 0x00, 0x01, 0x00, 0x00, 0x01, 0x00};
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(0x1000, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(0x100, frame.getOffsetToNextTag());

		frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(body, 0, 4);
		assertEquals(1, frame.getEmbeddedFlag());
	}

	@Test
	public void synchronizedTextKeepsEveryDescriptor()
	{
		// ISO-8859-1: "a" at 10, "b" at 20, the last timestamp ending the frame
		byte[] body = {0, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0, 10, 'b', 0, 0, 0, 0, 20};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals(20, frame.getContentDescriptors().get(1).getTimecode());

		// UTF-16 with BOM, each text ended by $00 00
		byte[] wide = {1, 'e', 'n', 'g', 2, 1, (byte) 0xFF, (byte) 0xFE, 'a', 0, 0, 0, 0, 0, 0, 10,
				(byte) 0xFF, (byte) 0xFE, 'b', 0, 0, 0, 0, 0, 0, 20};
		frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(wide, 0, wide.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals(10, frame.getContentDescriptors().get(0).getTimecode());
		assertEquals(20, frame.getContentDescriptors().get(1).getTimecode());
	}

	@Test
	public void attachedPictureAfterUtf16Description()
	{
		byte[] body = {1, 'i', 'm', 'a', 'g', 'e', '/', 'p', 'n', 'g', 0, 3,
				(byte) 0xFF, (byte) 0xFE, 'A', 0, 0, 0, (byte) 0x89, 'P', 'N', 'G'};
		ID3V2FrameAttachedPicture frame = new ID3V2FrameAttachedPicture();
		frame.deserializeBody(body, 0, body.length);
		assertEquals("image/png", frame.getMimeType());
		assertEquals(3, frame.getPictureType());
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, frame.getPictureData());
	}
}
