package javazoom.jl.decoder.buffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MP3BufferedDecoderTest
{
	@Test
	public void firstFrameOfMpeg2StreamIsFoundAfterJunk()
	{
		// MPEG-2 layer III, 64 kbit/s, 22050 Hz, mono: 208 byte frames
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[37], 0, 37);
		for (int i = 0; i < 4; i++)
		{
			byte[] frame = new byte[208];
			BufferUtils.intToByteArray(0xFFF380C0, frame, 0, 4);
			out.write(frame, 0, frame.length);
		}
		byte[] stream = out.toByteArray();
		assertEquals(37, MP3Utils.decodeFirstChunkMP3(stream, 0, stream.length, 64));
	}

	@Test
	public void waveFormatOfMonoFrameAndBadHeaders()
	{
		byte[] wfex = MP3Utils.mp3FrameToWaveFormatEX(new byte[] {(byte)0xFF, (byte)0xF3, (byte)0x80, (byte)0xC0});
		assertEquals(0x55, wfex[0]);
		assertEquals(1, BufferUtils.byteArrayToInt(wfex, 2, 2, true));
		assertEquals(22050, BufferUtils.byteArrayToInt(wfex, 4, 4, true));

		// an ID3 tag and a header with the bad bitrate index
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[] {0x49, 0x44, 0x33, 0x03}));
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[] {(byte)0xFF, (byte)0xFB, (byte)0xF0, 0x40}));
	}
}
