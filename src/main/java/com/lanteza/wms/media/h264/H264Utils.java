/*
 * Bit-level H.264 helpers for moving video between length-prefixed NAL units, Annex B start-code
 * streams, AVCC configuration records and Smooth Streaming private data. They decode SPS fields
 * (frame size, cropping, aspect ratio, frame rate) using Exp-Golomb readers, split and rebuild
 * configuration records, and add or remove emulation-prevention bytes. They also repair packets
 * that mix length prefixes with start codes. All methods are static and share only the constant
 * start code and the aspect-ratio table.
 */
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H264Utils
{
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;

	/**
	 * Four-byte Annex B start code, written before every NAL in the start-code outputs.
	 */
	private static final byte[] START_CODE = {0, 0, 0, 1};

	/**
	 * Unsigned Exp-Golomb decode: counts leading zero bits up to the first 1 bit, then reads that
	 * many bits and adds 2^zeros - 1. For example, bits 00110 give 3 + 2 = 5. More than 31 zeros,
	 * or running out of data, throws. decodeSPS catches the exception.
	 */
	private static int ue(BitReader reader)
	{
		int zeros = 0;
		while (reader.getBit() == 0)
		{
			if (++zeros > 31 || reader.remaining() <= 0)
				throw new IllegalStateException("bad exp-golomb code");
		}
		return (int)((1L << zeros) - 1 + reader.getLong(zeros));
	}

	private static int se(BitReader reader)
	{
		int value = ue(reader);
		// Maps the unsigned code to a signed value: 1→1, 2→-1, 3→2, 4→-2.
		return (value & 0x01) == 1 ? (value + 1) / 2 : -(value / 2);
	}

	public static long readNALLength(byte[] buffer, int offset, int nalUnitLen)
	{
		return BufferUtils.byteArrayToLong(buffer, offset, nalUnitLen);
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High10";
		case 122:
			return "High422";
		case 244:
			return "High444";
		default:
			return profileIDC + "";
		}
	}

	public static String levelIDCToString(int levelIDC)
	{
		// For example, 31 becomes "3.1" and 40 becomes "4.0".
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	/**
	 * Drops each 0x03 that follows two zero bytes and resets the zero count. For example, 00 00 03
	 * 01 becomes 00 00 01.
	 */
	public static byte[] nalUnescape(byte[] buffer, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xff;
			if (zeros >= 2 && b == 0x03)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * True as soon as two zeros are followed by a byte of 0x03 or less, the same condition
	 * nalEscape acts on.
	 */
	public static boolean needsNALEscape(byte[] buffer, int offset, int len)
	{
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xff;
			if (zeros >= 2 && b <= 0x03)
				return true;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return false;
	}

	/**
	 * Inserts 0x03 before any byte of 0x03 or less that follows two zeros. For example, 00 00 01
	 * becomes 00 00 03 01.
	 */
	public static byte[] nalEscape(byte[] buffer, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xff;
			if (zeros >= 2 && b <= 0x03)
			{
				out.write(0x03);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	public static H264CodecConfigInfo decodeSPS(byte[] buffer, int offset, int len)
	{
		// Fields are parsed from the unescaped RBSP, so inserted 0x03 bytes cannot shift bit
		// positions. Byte 0 must be an SPS NAL header, or null is returned.
		byte[] rbsp = nalUnescape(buffer, offset, len);
		BitReader reader = new BitReader(rbsp);
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		try
		{
			int nalHeader = reader.getInt(8);
			if ((nalHeader & 0x1f) != NALTYPE_SPS)
				return null;
			info.profileIDC = reader.getInt(8);
			info.profileCompat = reader.getInt(8);
			info.levelIDC = reader.getInt(8);
			ue(reader);
			int p = info.profileIDC;
			// Only these profile values carry chroma format, bit depths and scaling matrices
			// before the common fields.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				info.chromaFormatIDC = ue(reader);
				if (info.chromaFormatIDC == 3)
					reader.getBit();
				ue(reader);
				ue(reader);
				reader.getBit();
				if (reader.getBit() == 1)
				{
					// Scaling lists are not kept but must be read through delta by delta to stay
					// aligned. A delta that produces 0 stops the remaining reads of that list.
					int count = info.chromaFormatIDC != 3 ? 8 : 12;
					for (int i = 0; i < count; i++)
					{
						if (reader.getBit() == 1)
						{
							int size = i < 6 ? 16 : 64;
							int last = 8;
							int next = 8;
							for (int j = 0; j < size; j++)
							{
								if (next != 0)
									next = (last + se(reader) + 256) % 256;
								last = next == 0 ? last : next;
							}
						}
					}
				}
			}
			ue(reader);
			int pocType = ue(reader);
			if (pocType == 0)
				ue(reader);
			else if (pocType == 1)
			{
				reader.getBit();
				se(reader);
				se(reader);
				int cycle = ue(reader);
				for (int i = 0; i < cycle; i++)
					se(reader);
			}
			ue(reader);
			reader.getBit();
			// The SPS codes sizes in 16-pixel macroblocks minus one.
			int widthMbs = ue(reader) + 1;
			int heightMapUnits = ue(reader) + 1;
			info.frameMbsOnly = reader.getBit() == 1;
			if (!info.frameMbsOnly)
				reader.getBit();
			reader.getBit();
			int cropLeft = 0;
			int cropRight = 0;
			int cropTop = 0;
			int cropBottom = 0;
			if (reader.getBit() == 1)
			{
				cropLeft = ue(reader);
				cropRight = ue(reader);
				cropTop = ue(reader);
				cropBottom = ue(reader);
			}
			// Crop offsets are in chroma units: 2 pixels horizontally for 4:2:0 and 4:2:2, and
			// doubled vertically for 4:2:0 or field coding. For example, 1080p codes 120 by 68
			// macroblocks with cropBottom 4, giving 1920 by 1088 - 2*4 = 1080.
			int cropUnitX = info.chromaFormatIDC == 0 || info.chromaFormatIDC == 3 ? 1 : 2;
			int cropUnitY = (info.chromaFormatIDC == 1 ? 2 : 1) * (info.frameMbsOnly ? 1 : 2);
			info.width = widthMbs * 16 - cropUnitX * (cropLeft + cropRight);
			info.height = (info.frameMbsOnly ? 1 : 2) * heightMapUnits * 16 - cropUnitY * (cropTop + cropBottom);

			if (reader.getBit() == 1)
			{
				if (reader.getBit() == 1)
				{
					int idc = reader.getInt(8);
					// 255 means an explicit 16-bit width and height follow. Other nonzero indices
					// that are in range come from SAR_TABLE.
					if (idc == 255)
					{
						info.sarWidth = reader.getInt(16);
						info.sarHeight = reader.getInt(16);
					}
					else if (idc > 0 && idc < SAR_TABLE.length)
					{
						info.sarWidth = SAR_TABLE[idc][0];
						info.sarHeight = SAR_TABLE[idc][1];
					}
				}
				if (reader.getBit() == 1)
					reader.getBit();
				if (reader.getBit() == 1)
				{
					reader.getInt(4);
					if (reader.getBit() == 1)
						reader.getInt(24);
				}
				if (reader.getBit() == 1)
				{
					ue(reader);
					ue(reader);
				}
				if (reader.getBit() == 1)
				{
					info.numUnitsInTick = (int)reader.getLong(32);
					info.timeScale = (int)reader.getLong(32);
					info.fixedFrameRate = reader.getBit() == 1;
					// Treats two ticks as one frame. For example, timeScale 60000 with
					// numUnitsInTick 1001 gives 29.97. The 32-bit fields are widened as unsigned.
					if (info.numUnitsInTick > 0)
						info.frameRate = ((double)(info.timeScale & 0xffffffffL)) / (2.0 * (info.numUnitsInTick & 0xffffffffL));
				}
			}
		}
		catch (RuntimeException e)
		{
			// truncated VUI: keep what was read
		}
		// Reached even after a parse exception, so fields read up to that point are kept. Display
		// width is stretched by the aspect ratio, for example 1440 at 4:3 gives 1920, while height
		// is unchanged.
		info.displayWidth = info.width;
		info.displayHeight = info.height;
		if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
			info.displayWidth = (int)(((long)info.width * info.sarWidth) / info.sarHeight);
		return info;
	}

	/**
	 * Indexed by aspect_ratio_idc. Entry 0 is never used because idc 0 is excluded.
	 */
	private static final int[][] SAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	/**
	 * Splits a configuration record laid out as: version, profile, compat, level, a byte whose low
	 * 2 bits are the prefix length minus one, and an SPS count in the low 5 bits. Each SPS follows
	 * with a 16-bit length, then comes a PPS count and the PPS entries. The record must be at
	 * least 7 bytes.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] buffer, int offset, int len)
	{
		if (buffer == null || len < 7 || offset + len > buffer.length)
			return null;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		int end = offset + len;
		parts.profileIDC = buffer[offset + 1] & 0xff;
		parts.profileCompat = buffer[offset + 2] & 0xff;
		parts.levelIDC = buffer[offset + 3] & 0xff;
		parts.nalUnitLen = (buffer[offset + 4] & 0x03) + 1;
		int pos = offset + 5;
		int numSPS = buffer[pos++] & 0x1f;
		for (int i = 0; i < numSPS && pos + 2 <= end; i++)
		{
			int nalLen = ((buffer[pos] & 0xff) << 8) | (buffer[pos + 1] & 0xff);
			pos += 2;
			// A truncated SPS returns the parts parsed so far. A truncated PPS only ends the PPS
			// loop.
			if (pos + nalLen > end)
				return parts;
			byte[] nal = new byte[nalLen];
			System.arraycopy(buffer, pos, nal, 0, nalLen);
			pos += nalLen;
			if (parts.sps == null)
				parts.sps = nal;
			parts.spss.add(nal);
		}
		if (pos >= end)
			return parts;
		int numPPS = buffer[pos++] & 0xff;
		for (int i = 0; i < numPPS && pos + 2 <= end; i++)
		{
			int nalLen = ((buffer[pos] & 0xff) << 8) | (buffer[pos + 1] & 0xff);
			pos += 2;
			if (pos + nalLen > end)
				break;
			byte[] nal = new byte[nalLen];
			System.arraycopy(buffer, pos, nal, 0, nalLen);
			pos += nalLen;
			parts.ppss.add(nal);
		}
		return parts;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] buffer)
	{
		return decodeAVCC(buffer, 0);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] buffer, int offset)
	{
		if (buffer == null)
			return null;
		// Only the first SPS is decoded. The record's prefix length is copied onto the result.
		H264CodecConfigParts parts = breakApartAVCC(buffer, offset, buffer.length - offset);
		if (parts == null || parts.sps == null)
			return null;
		H264CodecConfigInfo info = decodeSPS(parts.sps, 0, parts.sps.length);
		if (info != null)
			info.nalUnitLen = parts.nalUnitLen;
		return info;
	}

	/**
	 * Builds a configuration record holding exactly one SPS, marked by 0xE1, and all PPS entries.
	 * Profile, compat and level are copied from SPS bytes 1 to 3, just after the NAL header. Each
	 * length is written in 16 bits, so the byte-sized PPS count wraps above 255.
	 */
	public static byte[] encodeAVCC(byte[] sps, List<byte[]> ppss, int nalUnitLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps.length > 1 ? sps[1] & 0xff : 0);
		out.write(sps.length > 2 ? sps[2] & 0xff : 0);
		out.write(sps.length > 3 ? sps[3] & 0xff : 0);
		out.write(0xfc | ((nalUnitLen - 1) & 0x03));
		out.write(0xe1);
		out.write((sps.length >> 8) & 0xff);
		out.write(sps.length & 0xff);
		out.write(sps, 0, sps.length);
		out.write(ppss.size() & 0xff);
		for (byte[] pps : ppss)
		{
			out.write((pps.length >> 8) & 0xff);
			out.write(pps.length & 0xff);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
			return null;
		// Always uses 4-byte NAL length prefixes.
		return encodeAVCC(codecConfigInfo.sps, codecConfigInfo.ppss, 4);
	}

	/**
	 * Splits start-code-delimited data into NAL copies. findStartCode returns the position of a
	 * leading zero when one is present, so buffer[pos + 2] tells a 3-byte code from a 4-byte one.
	 */
	public static List<byte[]> splitAnnexB(byte[] buffer, int offset, int len)
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		int end = offset + len;
		int pos = findStartCode(buffer, offset, end);
		while (pos < end)
		{
			int start = pos + (buffer[pos + 2] == 1 ? 3 : 4);
			int next = findStartCode(buffer, start, end);
			int nalEnd = next;
			// Trailing zero bytes before the next start code are trimmed from the NAL.
			while (nalEnd > start && buffer[nalEnd - 1] == 0)
				nalEnd--;
			addNAL(ret, buffer, start, nalEnd - start);
			pos = next;
		}
		return ret;
	}

	private static void addNAL(List<byte[]> list, byte[] buffer, int offset, int len)
	{
		// Empty or negative lengths add nothing, so adjacent start codes never yield empty NALs.
		if (len <= 0)
			return;
		byte[] nal = new byte[len];
		System.arraycopy(buffer, offset, nal, 0, len);
		list.add(nal);
	}

	/**
	 * Walks 4-byte length-prefixed NALs and collects SPS and PPS copies. It returns null unless at
	 * least one of each is found, and only the first SPS is kept.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len)
	{
		List<byte[]> spss = new ArrayList<byte[]>();
		List<byte[]> ppss = new ArrayList<byte[]>();
		int pos = offset;
		int end = offset + len;
		while (pos + 4 <= end)
		{
			int nalLen = (int)readNALLength(buffer, pos, 4);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = buffer[pos] & 0x1f;
			if (nalType == NALTYPE_SPS)
				addNAL(spss, buffer, pos, nalLen);
			else if (nalType == NALTYPE_PPS)
				addNAL(ppss, buffer, pos, nalLen);
			pos += nalLen;
		}
		if (spss.size() == 0 || ppss.size() == 0)
			return null;
		RTPPacketCodecConfigInfo ret = new RTPPacketCodecConfigInfo();
		ret.sps = spss.get(0);
		ret.ppss = ppss;
		return ret;
	}

	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A fresh list is used when parts.spss is empty, so adding the fallback sps never alters
		// parts.
		List<byte[]> spss = parts.spss.size() > 0 ? parts.spss : new ArrayList<byte[]>();
		if (spss.size() == 0 && parts.sps != null)
			spss.add(parts.sps);
		// Each SPS and then each PPS is emitted behind a 4-byte start code.
		for (byte[] nal : spss)
		{
			out.write(START_CODE, 0, START_CODE.length);
			out.write(nal, 0, nal.length);
		}
		for (byte[] nal : parts.ppss)
		{
			out.write(START_CODE, 0, START_CODE.length);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	/**
	 * Rewrites NAL length prefixes from fromLen to toLen bytes. For example, 2 to 4 grows each NAL
	 * by two bytes. A negative or overrunning length makes the rest of the buffer one NAL.
	 * Trailing bytes shorter than fromLen are dropped.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] buffer, int offset, int len, int fromLen, int toLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		int pos = offset;
		int end = offset + len;
		byte[] lenBytes = new byte[toLen];
		while (pos + fromLen <= end)
		{
			int nalLen = (int)readNALLength(buffer, pos, fromLen);
			pos += fromLen;
			if (nalLen < 0 || pos + nalLen > end)
				nalLen = end - pos;
			BufferUtils.longToByteArray(nalLen, lenBytes, 0, toLen);
			out.write(lenBytes, 0, toLen);
			out.write(buffer, pos, nalLen);
			pos += nalLen;
		}
		return out.toByteArray();
	}

	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buffer, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		PacketFragmentList ret = new PacketFragmentList();
		// An access unit delimiter always comes first, carrying 0x10 for frame type 1 and 0x30
		// otherwise, which is primary_pic_type 0 or 1 followed by the stop bit.
		byte[] aud = {0, 0, 0, 1, (byte)NALTYPE_AUD, (byte)(frameType == 1 ? 0x10 : 0x30)};
		ret.addPacketFragment(new PacketFragment(aud, 0, aud.length));
		// For key frames with a known SPS, SPS and PPS are inserted from parts and in-band copies
		// are skipped, so they are not repeated.
		boolean insertConfig = frameType == 1 && parts != null && parts.sps != null;
		if (insertConfig)
		{
			ret.addPacketFragment(new PacketFragment(START_CODE, 0, START_CODE.length));
			ret.addPacketFragment(new PacketFragment(parts.sps, 0, parts.sps.length));
			for (byte[] pps : parts.ppss)
			{
				ret.addPacketFragment(new PacketFragment(START_CODE, 0, START_CODE.length));
				ret.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		int pos = offset;
		int end = offset + len;
		while (pos + 4 <= end)
		{
			int nalLen = (int)readNALLength(buffer, pos, 4);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = buffer[pos] & 0x1f;
			// Existing delimiters are always skipped because one was already added.
			if (nalType != NALTYPE_AUD && !(insertConfig && (nalType == NALTYPE_SPS || nalType == NALTYPE_PPS)))
			{
				ret.addPacketFragment(new PacketFragment(START_CODE, 0, START_CODE.length));
				ret.addPacketFragment(new PacketFragment(buffer, pos, nalLen));
			}
			pos += nalLen;
		}
		return ret;
	}

	/**
	 * Returns 1 as soon as an IDR NAL is seen. Otherwise it returns 2 if any slice has nonzero
	 * nal_ref_idc, 3 if slices exist but none are reference slices, and 0 if there are no slices.
	 * For example, a non-reference slice followed by a reference slice gives 2.
	 */
	public static int extractFrameType(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		int ret = 0;
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen <= end)
		{
			int nalLen = (int)readNALLength(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = buffer[pos] & 0x1f;
			int nalRefIdc = (buffer[pos] >> 5) & 0x03;
			if (nalType == NALTYPE_IDR)
				return 1;
			if (nalType == NALTYPE_SLICE)
				ret = nalRefIdc == 0 ? (ret == 0 ? 3 : ret) : 2;
			pos += nalLen;
		}
		return ret;
	}

	/**
	 * True only if prefixes cover the range exactly to the end, with no zero-length NALs.
	 */
	private static boolean isValidLengthPrefixed(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen <= end)
		{
			long nalLen = readNALLength(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				return false;
			pos += nalLen;
		}
		return pos == end;
	}

	/**
	 * Normalizes a buffer that mixes 4-byte length prefixes and Annex B start codes into 4-byte
	 * prefixed NALs. Bytes before offset are copied unchanged. Each prefixed NAL is also split on
	 * any start codes inside it, and once prefixes stop making sense the rest is split as Annex B.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buffer, int offset, int len, int level)
	{
		List<byte[]> nals = new ArrayList<byte[]>();
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			boolean startCode = findStartCode(buffer, pos, Math.min(end, pos + 4)) == pos;
			long nalLen = pos + 4 <= end ? readNALLength(buffer, pos, 4) : -1;
			// The length must exceed 1 because a 4-byte start code 00 00 00 01 reads as length 1.
			// A 3-byte start code, which can read as a plausible length, is trusted as a prefix
			// only if the remainder parses cleanly as prefixed data.
			boolean lengthOk = nalLen > 1 && pos + 4 + nalLen <= end;
			if (lengthOk && (!startCode || isValidLengthPrefixed(buffer, pos, end - pos, 4)))
			{
				splitEmbedded(nals, buffer, pos + 4, (int)nalLen);
				pos += 4 + (int)nalLen;
			}
			else
			{
				splitEmbedded(nals, buffer, pos, end - pos);
				break;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(offset + len + 16);
		out.write(buffer, 0, offset);
		for (byte[] nal : nals)
		{
			out.write(BufferUtils.intToByteArray(nal.length, 4), 0, 4);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	private static void splitEmbedded(List<byte[]> nals, byte[] buffer, int offset, int len)
	{
		int end = offset + len;
		int first = findStartCode(buffer, offset, end);
		// Zeros before the first embedded start code are trimmed from the leading piece only when
		// a start code exists.
		int leadEnd = first;
		while (leadEnd > offset && first < end && buffer[leadEnd - 1] == 0)
			leadEnd--;
		addNAL(nals, buffer, offset, leadEnd - offset);
		if (first < end)
			nals.addAll(splitAnnexB(buffer, first, end - first));
	}

	/**
	 * Finds the next 00 00 01. It returns the position of one preceding zero when there is one, so
	 * a 4-byte code is reported from its start, and returns end when nothing is found.
	 */
	private static int findStartCode(byte[] buffer, int from, int end)
	{
		for (int i = from; i + 3 <= end; i++)
		{
			if (buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 1)
				return (i > from && buffer[i - 1] == 0) ? i - 1 : i;
		}
		return end;
	}
}
