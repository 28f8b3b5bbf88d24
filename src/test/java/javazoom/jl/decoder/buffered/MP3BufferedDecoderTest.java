package javazoom.jl.decoder.buffered;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MP3BufferedDecoderTest
{
	// MPEG-1 layer III, 128 kbit/s, 44100 Hz, joint stereo; the second frame has the padding bit set
	private static final int[] HEADERS = {0xFFFB9040, 0xFFFB9240, 0xFFFB9040};

	private static byte[] makeStream()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int header : HEADERS)
		{
			int frameLen = 144 * 128000 / 44100 + ((header >> 9) & 1);
			byte[] frame = new byte[frameLen];
			frame[0] = (byte)(header >>> 24);
			frame[1] = (byte)(header >>> 16);
			frame[2] = (byte)(header >>> 8);
			frame[3] = (byte)header;
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	@Test
	public void readsFrameHeadersOfStream()
	{
		byte[] stream = makeStream();
		MP3HeaderData hdr = new MP3HeaderData();
		byte[] head = new byte[4];
		int pos = 0;
		int frames = 0;
		int[] expectedSizes = {413, 414, 413};
		while (pos + 4 <= stream.length)
		{
			System.arraycopy(stream, pos, head, 0, 4);
			int mh = MP3BufferedDecoder.syncHeader((byte)0, head, hdr);
			assertEquals(HEADERS[frames], mh);
			MP3BufferedDecoder.decodeHeader(mh, 0, hdr);
			assertEquals(3, hdr.h_layer);
			assertEquals(1, hdr.h_mode);
			assertEquals(44100, MP3BufferedDecoder.frequency(hdr));
			assertEquals(1152, MP3BufferedDecoder.samples_per_frame(hdr));
			assertEquals(128000, hdr.bitrate_instant());
			int frameSize = MP3BufferedDecoder.calculateFrameSize(hdr);
			assertEquals(expectedSizes[frames], frameSize);
			pos += frameSize + 4;
			frames++;
		}
		assertEquals(3, frames);
		assertEquals(stream.length, pos);
	}

	@Test
	public void mpeg2MonoAndBadHeaders()
	{
		MP3HeaderData hdr = new MP3HeaderData();
		// MPEG-2 layer III, 64 kbit/s, 22050 Hz, mono
		int mh = MP3BufferedDecoder.syncHeader((byte)0, new byte[] {(byte)0xFF, (byte)0xF3, (byte)0x80, (byte)0xC0}, hdr);
		MP3BufferedDecoder.decodeHeader(mh, 0, hdr);
		assertEquals(22050, MP3BufferedDecoder.frequency(hdr));
		assertEquals(576, MP3BufferedDecoder.samples_per_frame(hdr));
		assertEquals(3, hdr.h_mode);
		assertEquals(72 * 64000 / 22050 - 4, MP3BufferedDecoder.calculateFrameSize(hdr));

		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, new byte[] {0x49, 0x44, 0x33, 0x03}, new MP3HeaderData()));
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, new byte[] {(byte)0xFF, (byte)0xFB, (byte)0xF0, 0x40}, new MP3HeaderData()));
	}
}
