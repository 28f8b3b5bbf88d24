// An MP3 frame header check on a buffer, a member this server's code expects beside JLayer (not in the library); it uses JLayer's sync check.
package javazoom.jl.decoder.buffered;

import java.io.ByteArrayInputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;

	private static final Bitstream syncChecker = new Bitstream(new ByteArrayInputStream(new byte[0]));

	public static int syncHeader(byte syncmode, byte[] headerBytes, MP3HeaderData header)
	{
		if (headerBytes == null || headerBytes.length < 4)
			return 0;
		int headerstring = ((headerBytes[0] << 24) & 0xFF000000) | ((headerBytes[1] << 16) & 0x00FF0000)
			| ((headerBytes[2] << 8) & 0x0000FF00) | (headerBytes[3] & 0x000000FF);
		boolean sync;
		synchronized (syncChecker)
		{
			sync = syncChecker.isSyncMark(headerstring, syncmode, header.syncword);
		}
		if (!sync)
			return 0;
		int version = (headerstring >>> 19) & 0x3;
		int layer = (headerstring >>> 17) & 0x3;
		int bitrateIndex = (headerstring >>> 12) & 0xF;
		if (version == 1 || layer == 0 || bitrateIndex == 0xF)
			return 0;
		return headerstring;
	}

	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData header)
	{
		header.h_version = (headerstring >>> 19) & 1;
		if (((headerstring >>> 20) & 1) == 0)
			header.h_version = Header.MPEG25_LSF;
		if (syncmode == INITIAL_SYNC)
			header.syncword = headerstring & 0xFFF80CC0;
		header.h_layer = 4 - ((headerstring >>> 17) & 3);
		header.h_bitrate_index = (headerstring >>> 12) & 0xF;
		header.h_sample_frequency = (headerstring >>> 10) & 3;
		header.h_padding_bit = (headerstring >>> 9) & 1;
		header.h_mode = (headerstring >>> 6) & 3;
	}

	public static int frequency(MP3HeaderData header)
	{
		if (header.h_version < 0 || header.h_version > 2 || header.h_sample_frequency < 0 || header.h_sample_frequency > 3)
			return 0;
		return Header.frequencies[header.h_version][header.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData header)
	{
		switch (header.h_layer)
		{
		case 1:
			return 384;
		case 2:
			return 1152;
		case 3:
			return header.h_version == Header.MPEG1 ? 1152 : 576;
		default:
			return 0;
		}
	}

	public static int calculateFrameSize(MP3HeaderData header)
	{
		int bitrate = header.bitrate_instant();
		int freq = frequency(header);
		if (bitrate <= 0 || freq <= 1)
			return 0;
		int framesize;
		if (header.h_layer == 1)
			framesize = (12 * bitrate / freq + header.h_padding_bit) << 2;
		else
		{
			int factor = (header.h_layer == 3 && header.h_version != Header.MPEG1) ? 72 : 144;
			framesize = factor * bitrate / freq + header.h_padding_bit;
		}
		return framesize - 4;
	}
}
