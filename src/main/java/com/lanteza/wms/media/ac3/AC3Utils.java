/*
 * Parses AC-3 and E-AC-3 sync frame headers into AC3Frame values and builds a three-byte codec
 * config from them. decodeAC3Frame picks the header layout from bsid and fills in rate, frame
 * size, samples per frame and channel layout. getCodecConfig later derives a bitrate code back
 * from those fields.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;

public class AC3Utils
{
	public static final int[] AC3_SAMPLERATES = {48000, 44100, 32000};
	public static final int[] AC3_BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	public static final int[] AC3_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	public static final int[] EAC3_BLOCKS = {1, 2, 3, 6};

	/**
	 * Converts the nominal kbps for frmsizecod into bytes per 1536-sample frame. For example, 192
	 * kbps gives 768 bytes at 48 kHz and 1152 at 32 kHz. At 44.1 kHz the size is in 16-bit words,
	 * with the low bit of frmsizecod adding one padding word.
	 */
	public static int frameSizeBytes(int fscod, int frmsizecod)
	{
		int bitrate = AC3_BITRATES[frmsizecod >> 1];
		switch (fscod)
		{
		case 0:
			return bitrate * 2 * 2;
		case 1:
			return ((bitrate * 96000 / 44100) + (frmsizecod & 0x01)) * 2;
		default:
			return bitrate * 3 * 2;
		}
	}

	public static AC3Frame decodeAC3Frame(byte[] buffer, int offset, int len)
	{
		// Requires seven bytes and the 0x0B77 sync word.
		if (buffer == null || len < 7 || offset + 7 > buffer.length)
			return null;
		if ((buffer[offset] & 0xff) != 0x0b || (buffer[offset + 1] & 0xff) != 0x77)
			return null;

		int bsid = (buffer[offset + 5] >> 3) & 0x1f;
		AC3Frame frame = new AC3Frame();
		frame.bsid = bsid;
		// bsid up to 10 selects the AC-3 header, 11 to 16 selects E-AC-3, and anything higher
		// returns null.
		if (bsid <= 10)
		{
			int fscod = (buffer[offset + 4] >> 6) & 0x03;
			int frmsizecod = buffer[offset + 4] & 0x3f;
			// fscod 3 is reserved, and a frmsizecod past the bitrate table would index out of
			// range.
			if (fscod == 3 || (frmsizecod >> 1) >= AC3_BITRATES.length)
				return null;
			frame.sampleRate = AC3_SAMPLERATES[fscod];
			frame.frameSize = frameSizeBytes(fscod, frmsizecod);
			frame.samplesPerFrame = 256 * 6;
			frame.bsmod = buffer[offset + 5] & 0x07;
			// Reading starts at byte 6 with acmod. The optional mix-level fields must be consumed
			// in order to reach lfeon.
			BitReader reader = new BitReader(buffer, offset + 6, buffer.length - offset - 6);
			frame.acmod = reader.getInt(3);
			// cmixlev exists only when there are three front channels, meaning acmod is odd but
			// not 1 (mono).
			if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
				frame.cmixlev = reader.getInt(2);
			if ((frame.acmod & 0x04) != 0)
				frame.surmixlev = reader.getInt(2);
			if (frame.acmod == 2)
				frame.dsurmod = reader.getInt(2);
			frame.lfeon = reader.getInt(1);
		}
		else if (bsid <= 16)
		{
			// Skips strmtyp (2 bits) and substreamid (3 bits). frmsiz is the frame size in 16-bit
			// words minus one.
			BitReader reader = new BitReader(buffer, offset + 2, buffer.length - offset - 2);
			reader.skip(2 + 3);
			int frmsiz = reader.getInt(11);
			int fscod = reader.getInt(2);
			int numblkscod = 3;
			// fscod 3 means a reduced rate given by fscod2, at half the table rate, with six
			// blocks always.
			if (fscod == 3)
			{
				int fscod2 = reader.getInt(2);
				if (fscod2 == 3)
					return null;
				frame.sampleRate = AC3_SAMPLERATES[fscod2] / 2;
			}
			else
			{
				numblkscod = reader.getInt(2);
				frame.sampleRate = AC3_SAMPLERATES[fscod];
			}
			frame.acmod = reader.getInt(3);
			frame.lfeon = reader.getInt(1);
			frame.frameSize = (frmsiz + 1) * 2;
			frame.samplesPerFrame = 256 * EAC3_BLOCKS[numblkscod];
		}
		else
			return null;
		// The LFE bit adds one channel. For example, acmod 7 with lfeon 1 gives 6 channels.
		frame.channels = AC3_CHANNELS[frame.acmod] + frame.lfeon;
		return frame;
	}

	public static byte[] getCodecConfig(AC3Frame frame)
	{
		// A rate not in the table leaves fscod at 0.
		int fscod = 0;
		for (int i = 0; i < AC3_SAMPLERATES.length; i++)
		{
			if (AC3_SAMPLERATES[i] == frame.sampleRate)
				fscod = i;
		}
		// Recovers kbps from the frame. For example, 768 bytes * 8 * 48000 / (1536 * 1000) = 192.
		int bitrate = frame.sampleRate > 0 ? (int)(((long)frame.frameSize * 8 * frame.sampleRate) / (frame.samplesPerFrame * 1000L)) : 0;
		int bitRateCode = 0;
		// Picks the highest table index whose bitrate does not exceed the computed one. For
		// example, 192 gives code 10.
		for (int i = 0; i < AC3_BITRATES.length; i++)
		{
			if (AC3_BITRATES[i] <= bitrate)
				bitRateCode = i;
		}
		// Packs 24 bits from high to low: fscod 2 bits, bsid 5, bsmod 3, acmod 3, lfeon 1, bitrate
		// code 5, and 5 zero bits.
		int value = (fscod << 22) | ((frame.bsid & 0x1f) << 17) | ((frame.bsmod & 0x07) << 14) | ((frame.acmod & 0x07) << 11) | ((frame.lfeon & 0x01) << 10) | ((bitRateCode & 0x1f) << 5);
		return new byte[]{(byte)((value >> 16) & 0xff), (byte)((value >> 8) & 0xff), (byte)(value & 0xff)};
	}
}
