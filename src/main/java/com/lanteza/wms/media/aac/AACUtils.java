/*
 * Decodes and encodes AAC framing metadata: seven-byte ADTS headers, AudioSpecificConfig blocks,
 * and a WAVEFORMATEX wrapper. Decoders return an AACFrame, or null on bad input. Encoders write
 * the inverse bit layout into a buffer the caller provides. decodeFirstChunkAACP uses decodeFrame
 * to find where a run of consistent ADTS frames begins.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;

public class AACUtils
{
	/**
	 * Indexed by the 4-bit sampling frequency index. Entries 13 to 15 are 0 placeholders.
	 */
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};
	public static final int[] AAC_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

	public static final int ADTS_HEADER_SIZE = 7;

	public static int indexToSampleRate(int index)
	{
		return (index >= 0 && index < AAC_SAMPLERATES.length) ? AAC_SAMPLERATES[index] : 0;
	}

	public static int sampleRateToIndex(int sampleRate)
	{
		// Only the 13 real rates are searched, so the 0 placeholders never match a rate of 0. For
		// example, 44100 returns 4, and any unlisted rate returns the escape index 15.
		for (int i = 0; i < 13; i++)
		{
			if (AAC_SAMPLERATES[i] == sampleRate)
				return i;
		}
		return 15;
	}

	public static int indexToChannels(int index)
	{
		return (index >= 0 && index < AAC_CHANNELS.length) ? AAC_CHANNELS[index] : 0;
	}

	public static String profileObjectTypeToString(int objectType)
	{
		switch (objectType)
		{
		case 1:
			return "Main";
		case 2:
			return "LC";
		case 3:
			return "SSR";
		case 4:
			return "LTP";
		case 5:
			return "HE";
		case 29:
			return "HEv2";
		default:
			return objectType + "";
		}
	}

	public static boolean isADTSSync(byte[] buffer, int offset)
	{
		// Requires 0xFF, then the 0xF sync nibble with both layer bits zero. The mask ignores the
		// ID bit and the protection bit. The caller must ensure offset + 1 is inside the buffer.
		return (buffer[offset] & 0xff) == 0xff && (buffer[offset + 1] & 0xf6) == 0xf0;
	}

	public static AACFrame decodeFrame(byte[] buffer, long offset)
	{
		// The long offset is narrowed to int before decoding.
		return decodeFrame(buffer, (int)offset);
	}

	public static AACFrame decodeFrame(byte[] buffer, int offset)
	{
		// Needs the whole seven-byte header in range before any byte is read.
		if (buffer == null || offset < 0 || offset + ADTS_HEADER_SIZE > buffer.length)
			return null;
		if (!isADTSSync(buffer, offset))
			return null;

		int b1 = buffer[offset + 1] & 0xff;
		int b2 = buffer[offset + 2] & 0xff;
		int b3 = buffer[offset + 3] & 0xff;
		int b4 = buffer[offset + 4] & 0xff;
		int b5 = buffer[offset + 5] & 0xff;
		int b6 = buffer[offset + 6] & 0xff;

		// Rejects indices 13 to 15, which have no rate in the table.
		int rateIndex = (b2 >> 2) & 0x0f;
		if (rateIndex > 12)
			return null;

		AACFrame frame = new AACFrame();
		// Bit 0 of byte 1 is protection_absent, so 1 means no CRC follows the header.
		frame.setErrorBitsAbsent((b1 & 0x01) == 1);
		// The 2-bit profile field is the object type minus one. For example, bits 01 give type 2
		// (LC).
		frame.setProfileObjectType(((b2 >> 6) & 0x03) + 1);
		frame.setRateIndex(rateIndex);
		// The 3-bit channel configuration spans the lowest bit of byte 2 and the top two bits of
		// byte 3.
		frame.setChannelIndex(((b2 & 0x01) << 2) | ((b3 >> 6) & 0x03));
		// The 13-bit frame length includes the header. For example, b3 low bits 0, b4 0x2E and b5
		// top bits 010 give 46*8 + 2 = 370 bytes.
		frame.setSize(((b3 & 0x03) << 11) | (b4 << 3) | ((b5 >> 5) & 0x07));
		frame.setRdb(b6 & 0x03);
		// rdb holds the number of raw data blocks minus one, so each block adds 1024 samples.
		frame.setSampleCount(1024 * (frame.getRdb() + 1));
		// A length shorter than the header is rejected. This also guarantees that scanning by
		// getSize always moves forward.
		if (frame.getSize() < ADTS_HEADER_SIZE)
			return null;
		return frame;
	}

	public static boolean compareFrameParams(byte[] buffer, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(buffer, offset);
		if (frame == null)
			return false;
		return frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	/**
	 * Writes a seven-byte ADTS header with no CRC, using the inverse of the decodeFrame layout.
	 * The ID and layer bits are zero and the buffer fullness is 0x7FF. The buffer must have seven
	 * bytes free at offset, and each field is masked to its bit width.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int offset)
	{
		int profile = (frame.getProfileObjectType() - 1) & 0x03;
		int rateIndex = frame.getRateIndex() & 0x0f;
		int channelIndex = frame.getChannelIndex() & 0x07;
		int size = frame.getSize() & 0x1fff;
		int fullness = 0x7ff;

		buffer[offset] = (byte)0xff;
		buffer[offset + 1] = (byte)(0xf0 | (frame.isErrorBitsAbsent() ? 0x01 : 0x00));
		buffer[offset + 2] = (byte)((profile << 6) | (rateIndex << 2) | ((channelIndex >> 2) & 0x01));
		buffer[offset + 3] = (byte)(((channelIndex & 0x03) << 6) | ((size >> 11) & 0x03));
		buffer[offset + 4] = (byte)((size >> 3) & 0xff);
		buffer[offset + 5] = (byte)(((size & 0x07) << 5) | ((fullness >> 6) & 0x1f));
		buffer[offset + 6] = (byte)(((fullness & 0x3f) << 2) | (frame.getRdb() & 0x03));
	}

	/**
	 * Parses an AudioSpecificConfig. It reads a 5-bit object type, escaping 31 to 32 plus 6 more
	 * bits. Next come a 4-bit rate index, with 15 meaning a 24-bit explicit rate follows, and a
	 * 4-bit channel index. At least two bytes are required.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] buffer, int offset)
	{
		if (buffer == null || offset < 0 || offset + 2 > buffer.length)
			return null;

		BitReader reader = new BitReader(buffer, offset, buffer.length - offset);
		int objectType = reader.getInt(5);
		if (objectType == 31)
			objectType = 32 + reader.getInt(6);

		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(objectType);

		int rateIndex = reader.getInt(4);
		if (rateIndex == 15)
		{
			// The field is set directly so that setRateIndex does not replace the explicit rate
			// with the 0 stored for index 15.
			frame.rateIndex = rateIndex;
			frame.setSampleRate(reader.getInt(24));
		}
		else
			frame.setRateIndex(rateIndex);

		frame.setChannelIndex(reader.getInt(4));

		// For object types 5 and 29, an extension rate index (or explicit rate) follows and
		// replaces the sample rate. sampleCount becomes 2048.
		if (objectType == 5 || objectType == 29)
		{
			int extIndex = reader.getInt(4);
			frame.setSampleRate(extIndex == 15 ? reader.getInt(24) : indexToSampleRate(extIndex));
			frame.setSampleCount(2048);
		}
		else if (reader.remaining() > 0)
			frame.setSampleCount(reader.getInt(1) == 1 ? 960 : 1024);
		return frame;
	}

	/**
	 * Writes two bytes: 5-bit object type, 4-bit rate index, 4-bit channel index and the
	 * frame-length flag. Only the non-escaped forms are written. For example, LC at index 4 with 2
	 * channels gives 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buffer, int offset)
	{
		int objectType = frame.getProfileObjectType() & 0x1f;
		int rateIndex = frame.getRateIndex() & 0x0f;
		int channelIndex = frame.getChannelIndex() & 0x0f;

		buffer[offset] = (byte)((objectType << 3) | ((rateIndex >> 1) & 0x07));
		buffer[offset + 1] = (byte)(((rateIndex & 0x01) << 7) | (channelIndex << 3) | (frame.getSampleCount() == 960 ? 0x04 : 0x00));
	}

	/**
	 * Returns the first position whose ADTS header is confirmed by a second header, with the same
	 * rate and channel index, exactly getSize bytes later. A candidate also counts when its
	 * successor would start past the scanned window. If no header qualifies, the given offset is
	 * returned unchanged.
	 */
	public static long decodeFirstChunkAACP(byte[] buffer, int offset, long len)
	{
		int end = (int)Math.min(buffer.length, offset + len);
		for (int i = offset; i + ADTS_HEADER_SIZE <= end; i++)
		{
			AACFrame frame = decodeFrame(buffer, i);
			if (frame == null)
				continue;
			int next = i + frame.getSize();
			if (next + ADTS_HEADER_SIZE > end)
				return i;
			AACFrame nextFrame = decodeFrame(buffer, next);
			if (nextFrame != null && nextFrame.getRateIndex() == frame.getRateIndex() && nextFrame.getChannelIndex() == frame.getChannelIndex())
				return i;
		}
		return offset;
	}

	public static byte[] codecConfigToWaveFormatEX(byte[] buffer, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(buffer, offset);
		// When the config cannot be parsed, 2 channels at 44100 Hz are assumed.
		int channels = frame == null ? 2 : frame.getChannels();
		int sampleRate = frame == null ? 44100 : frame.getSampleRate();
		int bitsPerSample = 16;
		// Assumes 16-bit PCM framing. For example, 2 channels give blockAlign 4 and 44100 * 4 =
		// 176400 average bytes per second.
		int blockAlign = channels * bitsPerSample / 8;

		// An 18-byte WAVEFORMATEX header is followed by the raw config bytes: format tag 0xFF,
		// channels, rate, byte rate, block align, bits per sample, and cbSize equal to len.
		byte[] ret = new byte[18 + len];
		BufferUtils.longToByteArray(0xff, ret, 0, 2, true);
		BufferUtils.longToByteArray(channels, ret, 2, 2, true);
		BufferUtils.longToByteArray(sampleRate, ret, 4, 4, true);
		BufferUtils.longToByteArray(sampleRate * blockAlign, ret, 8, 4, true);
		BufferUtils.longToByteArray(blockAlign, ret, 12, 2, true);
		BufferUtils.longToByteArray(bitsPerSample, ret, 14, 2, true);
		BufferUtils.longToByteArray(len, ret, 16, 2, true);
		System.arraycopy(buffer, offset, ret, 18, len);
		return ret;
	}
}
