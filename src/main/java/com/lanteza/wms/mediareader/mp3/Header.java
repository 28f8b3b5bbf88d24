/*
 * Decodes a 32-bit MPEG audio frame header and derives the sample rate, bitrate, samples per frame
 * and frame length from its fields. Bitstream creates instances with decode and may then attach
 * VBR information.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.util.BufferUtils;

public class Header
{
	public static final int MPEG2 = 2;
	public static final int MPEG1 = 3;

	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	/**
	 * Indexed by the raw version bits: 0 is MPEG 2.5, 1 is reserved, 2 is MPEG 2 and 3 is MPEG 1.
	 */
	private static final int[][] FREQUENCIES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
	private static final int[][] BITRATES_V1 = {
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}};
	/**
	 * Used for both MPEG 2 and MPEG 2.5; the rows are layers 1 to 3.
	 */
	private static final int[][] BITRATES_V2 = {
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}};

	private int headerValue = 0;
	private int version = MPEG1;
	private int layer = 3;
	private int bitrateIndex = 0;
	private int frequencyIndex = 0;
	private boolean padding = false;
	private int mode = STEREO;
	private boolean vbr = false;
	private int vbrFrames = -1;

	public static boolean isValidHeader(int value)
	{
		// The top 11 bits must all be set for a frame sync.
		if ((value & 0xffe00000) != 0xffe00000)
			return false;
		int version = (value >> 19) & 0x03;
		int layerBits = (value >> 17) & 0x03;
		int bitrateIndex = (value >> 12) & 0x0f;
		int frequencyIndex = (value >> 10) & 0x03;
		// This rejects the reserved version, the reserved layer, free and bad bitrate indexes and
		// the reserved sample rate, so decoded headers never hit the zero table entries.
		return version != 1 && layerBits != 0 && bitrateIndex != 0 && bitrateIndex != 0x0f && frequencyIndex != 3;
	}

	public static Header decode(int value)
	{
		if (!isValidHeader(value))
			return null;
		Header header = new Header();
		header.headerValue = value;
		header.version = (value >> 19) & 0x03;
		// Layer bits 3, 2 and 1 become layers 1, 2 and 3.
		header.layer = 4 - ((value >> 17) & 0x03);
		header.bitrateIndex = (value >> 12) & 0x0f;
		header.frequencyIndex = (value >> 10) & 0x03;
		header.padding = ((value >> 9) & 0x01) == 1;
		header.mode = (value >> 6) & 0x03;
		return header;
	}

	void setVBR(boolean vbr, int frames)
	{
		this.vbr = vbr;
		this.vbrFrames = frames;
	}

	public int version()
	{
		return version;
	}

	public int layer()
	{
		return layer;
	}

	public int mode()
	{
		return mode;
	}

	public boolean vbr()
	{
		return vbr;
	}

	public int frequency()
	{
		return FREQUENCIES[version][frequencyIndex];
	}

	public int bitrate()
	{
		int[][] table = version == MPEG1 ? BITRATES_V1 : BITRATES_V2;
		return table[layer - 1][bitrateIndex] * 1000;
	}

	public int samples_per_frame()
	{
		if (layer == 1)
			return 384;
		if (layer == 3 && version != MPEG1)
			return 576;
		return 1152;
	}

	/**
	 * For example, MPEG 1 layer 3 at 128 kbit/s and 44100 Hz gives 144 * 128000 / 44100 = 417
	 * bytes, or 418 with padding. Layer 1 counts in 4-byte slots.
	 */
	public int frameLength()
	{
		int frequency = frequency();
		int bitrate = bitrate();
		if (layer == 1)
			return (12 * bitrate / frequency + (padding ? 1 : 0)) * 4;
		int factor = (layer == 3 && version != MPEG1) ? 72 : 144;
		return factor * bitrate / frequency + (padding ? 1 : 0);
	}

	public int max_number_of_frames(int streamSize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		// Without a VBR frame count, the padding is removed and the stream size is divided by the
		// unpadded frame length.
		int len = frameLength() - (padding ? (layer == 1 ? 4 : 1) : 0);
		return len > 0 ? streamSize / len : 0;
	}

	public int getSyncHeader()
	{
		return headerValue;
	}

	public void getSyncHeader(byte[] buffer)
	{
		BufferUtils.intToByteArray(headerValue, buffer, 0, 4);
	}

	public String toString()
	{
		return "{Header: layer:" + layer + " frequency:" + frequency() + " bitrate:" + bitrate() + " mode:" + mode + " frameLength:" + frameLength() + "}";
	}
}
