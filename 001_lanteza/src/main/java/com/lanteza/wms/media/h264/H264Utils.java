package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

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

	private static final byte[] START_CODE = {0, 0, 0, 1};

	static class RBSPReader
	{
		byte[] data;
		int bitPos = 0;

		RBSPReader(byte[] data)
		{
			this.data = data;
		}

		int bit()
		{
			if ((bitPos >> 3) >= data.length)
				throw new IndexOutOfBoundsException("end of rbsp");
			int ret = (data[bitPos >> 3] >> (7 - (bitPos & 0x07))) & 0x01;
			bitPos++;
			return ret;
		}

		int bits(int count)
		{
			int ret = 0;
			for (int i = 0; i < count; i++)
				ret = (ret << 1) | bit();
			return ret;
		}

		long bitsLong(int count)
		{
			long ret = 0;
			for (int i = 0; i < count; i++)
				ret = (ret << 1) | bit();
			return ret;
		}

		int ue()
		{
			int zeros = 0;
			while (bit() == 0)
			{
				zeros++;
				if (zeros > 31)
					throw new IllegalStateException("bad exp-golomb code");
			}
			return (int)((1L << zeros) - 1 + bitsLong(zeros));
		}

		int se()
		{
			int value = ue();
			return (value & 0x01) == 1 ? (value + 1) / 2 : -(value / 2);
		}
	}

	public static long readNALLength(byte[] buffer, int offset, int nalUnitLen)
	{
		long ret = 0;
		for (int i = 0; i < nalUnitLen; i++)
			ret = (ret << 8) | (buffer[offset + i] & 0xff);
		return ret;
	}

	public static void writeNALLength(byte[] buffer, int offset, long value, int nalUnitLen)
	{
		for (int i = 0; i < nalUnitLen; i++)
			buffer[offset + i] = (byte)((value >> (8 * (nalUnitLen - 1 - i))) & 0xff);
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
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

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
		byte[] rbsp = nalUnescape(buffer, offset, len);
		RBSPReader reader = new RBSPReader(rbsp);
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		try
		{
			int nalHeader = reader.bits(8);
			if ((nalHeader & 0x1f) != NALTYPE_SPS)
				return null;
			info.profileIDC = reader.bits(8);
			info.profileCompat = reader.bits(8);
			info.levelIDC = reader.bits(8);
			reader.ue();
			int p = info.profileIDC;
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				info.chromaFormatIDC = reader.ue();
				if (info.chromaFormatIDC == 3)
					reader.bit();
				reader.ue();
				reader.ue();
				reader.bit();
				if (reader.bit() == 1)
				{
					int count = info.chromaFormatIDC != 3 ? 8 : 12;
					for (int i = 0; i < count; i++)
					{
						if (reader.bit() == 1)
						{
							int size = i < 6 ? 16 : 64;
							int last = 8;
							int next = 8;
							for (int j = 0; j < size; j++)
							{
								if (next != 0)
									next = (last + reader.se() + 256) % 256;
								last = next == 0 ? last : next;
							}
						}
					}
				}
			}
			reader.ue();
			int pocType = reader.ue();
			if (pocType == 0)
				reader.ue();
			else if (pocType == 1)
			{
				reader.bit();
				reader.se();
				reader.se();
				int cycle = reader.ue();
				for (int i = 0; i < cycle; i++)
					reader.se();
			}
			reader.ue();
			reader.bit();
			int widthMbs = reader.ue() + 1;
			int heightMapUnits = reader.ue() + 1;
			info.frameMbsOnly = reader.bit() == 1;
			if (!info.frameMbsOnly)
				reader.bit();
			reader.bit();
			int cropLeft = 0;
			int cropRight = 0;
			int cropTop = 0;
			int cropBottom = 0;
			if (reader.bit() == 1)
			{
				cropLeft = reader.ue();
				cropRight = reader.ue();
				cropTop = reader.ue();
				cropBottom = reader.ue();
			}
			int cropUnitX = info.chromaFormatIDC == 0 || info.chromaFormatIDC == 3 ? 1 : 2;
			int cropUnitY = (info.chromaFormatIDC == 1 ? 2 : 1) * (info.frameMbsOnly ? 1 : 2);
			info.width = widthMbs * 16 - cropUnitX * (cropLeft + cropRight);
			info.height = (info.frameMbsOnly ? 1 : 2) * heightMapUnits * 16 - cropUnitY * (cropTop + cropBottom);

			if (reader.bit() == 1)
			{
				if (reader.bit() == 1)
				{
					int idc = reader.bits(8);
					if (idc == 255)
					{
						info.sarWidth = reader.bits(16);
						info.sarHeight = reader.bits(16);
					}
					else if (idc > 0 && idc < SAR_TABLE.length)
					{
						info.sarWidth = SAR_TABLE[idc][0];
						info.sarHeight = SAR_TABLE[idc][1];
					}
				}
				if (reader.bit() == 1)
					reader.bit();
				if (reader.bit() == 1)
				{
					reader.bits(4);
					if (reader.bit() == 1)
						reader.bits(24);
				}
				if (reader.bit() == 1)
				{
					reader.ue();
					reader.ue();
				}
				if (reader.bit() == 1)
				{
					info.numUnitsInTick = (int)reader.bitsLong(32);
					info.timeScale = (int)reader.bitsLong(32);
					info.fixedFrameRate = reader.bit() == 1;
					if (info.numUnitsInTick > 0)
						info.frameRate = ((double)(info.timeScale & 0xffffffffL)) / (2.0 * (info.numUnitsInTick & 0xffffffffL));
				}
			}
		}
		catch (RuntimeException e)
		{
			// truncated VUI: keep what was read
		}
		info.displayWidth = info.width;
		info.displayHeight = info.height;
		if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
			info.displayWidth = (int)(((long)info.width * info.sarWidth) / info.sarHeight);
		return info;
	}

	private static final int[][] SAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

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
		H264CodecConfigParts parts = breakApartAVCC(buffer, offset, buffer.length - offset);
		if (parts == null || parts.sps == null)
			return null;
		H264CodecConfigInfo info = decodeSPS(parts.sps, 0, parts.sps.length);
		if (info != null)
			info.nalUnitLen = parts.nalUnitLen;
		return info;
	}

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
		return encodeAVCC(codecConfigInfo.sps, codecConfigInfo.ppss, 4);
	}

	public static List<byte[]> splitAnnexB(byte[] buffer, int offset, int len)
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		int end = offset + len;
		int start = -1;
		int i = offset;
		while (i + 3 <= end)
		{
			if (buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 1)
			{
				if (start >= 0)
				{
					int nalEnd = i;
					while (nalEnd > start && buffer[nalEnd - 1] == 0)
						nalEnd--;
					addNAL(ret, buffer, start, nalEnd - start);
				}
				i += 3;
				start = i;
			}
			else
				i++;
		}
		if (start >= 0 && start < end)
			addNAL(ret, buffer, start, end - start);
		return ret;
	}

	private static void addNAL(List<byte[]> list, byte[] buffer, int offset, int len)
	{
		if (len <= 0)
			return;
		byte[] nal = new byte[len];
		System.arraycopy(buffer, offset, nal, 0, len);
		list.add(nal);
	}

	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len)
	{
		byte[] sps = null;
		List<byte[]> ppss = new ArrayList<byte[]>();
		for (byte[] nal : splitAnnexB(buffer, offset, len))
		{
			int nalType = nal[0] & 0x1f;
			if (nalType == NALTYPE_SPS && sps == null)
				sps = nal;
			else if (nalType == NALTYPE_PPS)
				ppss.add(nal);
		}
		if (sps == null || ppss.size() == 0)
			return null;
		RTPPacketCodecConfigInfo ret = new RTPPacketCodecConfigInfo();
		ret.sps = sps;
		ret.ppss = ppss;
		return ret;
	}

	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<byte[]> spss = parts.spss.size() > 0 ? parts.spss : new ArrayList<byte[]>();
		if (spss.size() == 0 && parts.sps != null)
			spss.add(parts.sps);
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
			writeNALLength(lenBytes, 0, nalLen, toLen);
			out.write(lenBytes, 0, toLen);
			out.write(buffer, pos, nalLen);
			pos += nalLen;
		}
		return out.toByteArray();
	}

	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buffer, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		int nalUnitLen = parts != null ? parts.nalUnitLen : 4;
		PacketFragmentList ret = new PacketFragmentList();
		byte[] aud = {0, 0, 0, 2, (byte)NALTYPE_AUD, (byte)(frameType == 1 ? 0x10 : 0x30)};
		ret.addPacketFragment(new PacketFragment(aud, 0, aud.length));
		if (frameType == 1 && parts != null && parts.sps != null)
		{
			ret.addPacketFragment(new PacketFragment(lengthBytes(parts.sps.length), 0, 4));
			ret.addPacketFragment(new PacketFragment(parts.sps, 0, parts.sps.length));
			for (byte[] pps : parts.ppss)
			{
				ret.addPacketFragment(new PacketFragment(lengthBytes(pps.length), 0, 4));
				ret.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen <= end)
		{
			int nalLen = (int)readNALLength(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = buffer[pos] & 0x1f;
			if (nalType != NALTYPE_AUD && !(frameType == 1 && parts != null && parts.sps != null && (nalType == NALTYPE_SPS || nalType == NALTYPE_PPS)))
			{
				ret.addPacketFragment(new PacketFragment(lengthBytes(nalLen), 0, 4));
				ret.addPacketFragment(new PacketFragment(buffer, pos, nalLen));
			}
			pos += nalLen;
		}
		return ret;
	}

	private static byte[] lengthBytes(int len)
	{
		byte[] ret = new byte[4];
		writeNALLength(ret, 0, len, 4);
		return ret;
	}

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

	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buffer, int offset, int len, int level)
	{
		if (isValidLengthPrefixed(buffer, offset, len, 4) && (level < 2 || splitAnnexB(buffer, offset, len).size() == 0))
		{
			byte[] ret = new byte[offset + len];
			System.arraycopy(buffer, 0, ret, 0, offset + len);
			return ret;
		}
		List<byte[]> nals = new ArrayList<byte[]>();
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			if (pos + 3 <= end && buffer[pos] == 0 && buffer[pos + 1] == 0 && (buffer[pos + 2] == 1 || (pos + 4 <= end && buffer[pos + 2] == 0 && buffer[pos + 3] == 1)))
			{
				int next = findStartCode(buffer, pos + 3, end);
				int nalStart = buffer[pos + 2] == 1 ? pos + 3 : pos + 4;
				addNAL(nals, buffer, nalStart, next - nalStart);
				pos = next;
			}
			else if (pos + 4 <= end)
			{
				long nalLen = readNALLength(buffer, pos, 4);
				if (nalLen <= 0 || pos + 4 + nalLen > end)
				{
					int next = findStartCode(buffer, pos + 4, end);
					addNAL(nals, buffer, pos + 4, next - pos - 4);
					pos = next;
				}
				else
				{
					addNAL(nals, buffer, pos + 4, (int)nalLen);
					pos += 4 + (int)nalLen;
				}
			}
			else
				break;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(offset + len + 16);
		out.write(buffer, 0, offset);
		for (byte[] nal : nals)
		{
			out.write(lengthBytes(nal.length), 0, 4);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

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
