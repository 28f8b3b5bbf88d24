/*
 * Builds single-packet MPEG transport stream tables. fillPAT announces one program whose map table
 * is on PID_PMT, and fillPMT lists at most one video and one audio stream there. Each call writes
 * a whole 188-byte packet at offset and returns 188 so the caller can advance. The
 * codec-to-stream-type helpers supply the type arguments, and their -1 for an unknown codec makes
 * fillPMT omit that stream.
 */
package com.lanteza.wms.media.ts;

public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int PID_PAT = 0;
	public static final int PID_PMT = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_MPEG2VIDEO = 0x02;
	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_AAC = 0x0f;
	public static final int STREAMTYPE_MPEG4VIDEO = 0x10;
	public static final int STREAMTYPE_H264 = 0x1b;

	private static final int[] CRC_TABLE = new int[256];

	/**
	 * Builds the table for an MSB-first CRC-32 at class load. crc32 starts from all ones and
	 * applies no final inversion.
	 */
	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
			CRC_TABLE[i] = crc;
		}
	}

	public static int crc32(byte[] buffer, int offset, int len)
	{
		int crc = 0xffffffff;
		// Masking after the XOR drops the sign extension of the byte.
		for (int i = offset; i < offset + len; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ buffer[i]) & 0xff];
		return crc;
	}

	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case 7:
			return STREAMTYPE_H264;
		case 10:
			return STREAMTYPE_MPEG4VIDEO;
		case 11:
			return STREAMTYPE_MPEG2VIDEO;
		default:
			return -1;
		}
	}

	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
		case 10:
			return STREAMTYPE_AAC;
		case 2:
		case 14:
			return STREAMTYPE_MP3;
		default:
			return -1;
		}
	}

	private static int fillHeader(byte[] buffer, int offset, int pid, long counter)
	{
		for (int i = 0; i < TS_PACKETLEN; i++)
			buffer[offset + i] = (byte)0xff;
		// The whole packet is first filled with 0xff as stuffing. The header is sync byte 0x47,
		// the payload-start flag with the 13-bit pid, payload-only with the low 4 bits of counter
		// as continuity counter, then a zero pointer field; the section begins at offset + 5.
		buffer[offset] = 0x47;
		buffer[offset + 1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		buffer[offset + 2] = (byte)(pid & 0xff);
		buffer[offset + 3] = (byte)(0x10 | (counter & 0x0f));
		buffer[offset + 4] = 0;
		return offset + 5;
	}

	public static int finishSection(byte[] buffer, int sectionStart, int pos)
	{
		// Section length counts the bytes after the 3-byte header plus the 4 CRC bytes; the PAT
		// writes 12 bytes, giving 12 - 3 + 4 = 13. The CRC covers the bytes from table id to pos
		// and is appended big-endian.
		int sectionLength = pos - sectionStart - 3 + 4;
		buffer[sectionStart + 1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		buffer[sectionStart + 2] = (byte)(sectionLength & 0xff);
		int crc = crc32(buffer, sectionStart, pos - sectionStart);
		buffer[pos++] = (byte)((crc >> 24) & 0xff);
		buffer[pos++] = (byte)((crc >> 16) & 0xff);
		buffer[pos++] = (byte)((crc >> 8) & 0xff);
		buffer[pos++] = (byte)(crc & 0xff);
		return pos;
	}

	public static int fillPAT(byte[] buffer, int offset, long counter)
	{
		int start = fillHeader(buffer, offset, PID_PAT, counter);
		int pos = start;
		buffer[pos++] = 0x00;
		// Skips the two length bytes, which finishSection fills in.
		pos += 2;
		buffer[pos++] = 0x00;
		buffer[pos++] = 0x01;
		buffer[pos++] = (byte)0xc1;
		buffer[pos++] = 0x00;
		buffer[pos++] = 0x00;
		buffer[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xff);
		buffer[pos++] = (byte)(PROGRAM_NUMBER & 0xff);
		buffer[pos++] = (byte)(0xe0 | ((PID_PMT >> 8) & 0x1f));
		buffer[pos++] = (byte)(PID_PMT & 0xff);
		finishSection(buffer, start, pos);
		return TS_PACKETLEN;
	}

	public static int fillPMT(byte[] buffer, int offset, long counter, int videoPID, int audioPID, int videoType, int audioType)
	{
		int start = fillHeader(buffer, offset, PID_PMT, counter);
		int pos = start;
		// The PCR is carried on the video PID when video is present, otherwise on the audio PID.
		int pcrPID = videoType > 0 ? videoPID : audioPID;
		buffer[pos++] = 0x02;
		pos += 2;
		buffer[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xff);
		buffer[pos++] = (byte)(PROGRAM_NUMBER & 0xff);
		buffer[pos++] = (byte)0xc1;
		buffer[pos++] = 0x00;
		buffer[pos++] = 0x00;
		buffer[pos++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		buffer[pos++] = (byte)(pcrPID & 0xff);
		buffer[pos++] = (byte)0xf0;
		buffer[pos++] = 0x00;
		// Each stream entry adds 5 bytes, so with both streams 22 bytes are written and the
		// section length is 23.
		if (videoType > 0)
			pos = fillStreamEntry(buffer, pos, videoType, videoPID);
		if (audioType > 0)
			pos = fillStreamEntry(buffer, pos, audioType, audioPID);
		finishSection(buffer, start, pos);
		return TS_PACKETLEN;
	}

	private static int fillStreamEntry(byte[] buffer, int pos, int streamType, int pid)
	{
		buffer[pos++] = (byte)streamType;
		buffer[pos++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		buffer[pos++] = (byte)(pid & 0xff);
		buffer[pos++] = (byte)0xf0;
		buffer[pos++] = 0x00;
		return pos;
	}
}
