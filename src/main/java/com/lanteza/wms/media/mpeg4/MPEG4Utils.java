/*
 * Scans MPEG-4 Part 2 bytes for 00 00 01 start codes. It reads VOS and VOL headers into an
 * MPEG4CodecConfigInfo, cuts the run of config headers out of a packet, and classifies a packet's
 * frame type from its VOP header. The RTP overloads flatten the packet with toArray and scan
 * getSize bytes from offset 0. formatPacket also stores the frame type and replaces the packet's
 * fragments with that one flat buffer.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xb0;
	public static final int STARTCODE_USERDATA = 0xb2;
	public static final int STARTCODE_VO = 0xb5;
	public static final int STARTCODE_VOP = 0xb6;

	/**
	 * Numerator and denominator pairs indexed by the 4-bit aspect_ratio_info; entry 0 has
	 * numerator 0, so it never rescales the display width.
	 */
	public static final int[][] PIXELASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] buffer, int pos)
	{
		return buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buffer, int offset, int len)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		boolean haveVOL = false;
		int end = offset + len;
		for (int i = offset; i + 4 < end; i++)
		{
			if (!isStartCode(buffer, i))
				continue;
			int code = buffer[i + 3] & 0xff;
			if (code == STARTCODE_VOS)
			{
				// Profile is the high nibble and level the low nibble, so 0xf5 gives profile 15
				// and level 5.
				info.profile_and_level_indication = buffer[i + 4] & 0xff;
				info.profile = (info.profile_and_level_indication >> 4) & 0x0f;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f && !haveVOL)
			{
				// Start codes 0x20 to 0x2f are VOL headers. Only the first is decoded, reading
				// from the byte after it to the end of the buffer.
				haveVOL = true;
				decodeVOL(info, new BitReader(buffer, i + 4, end - i - 4));
			}
		}
		if (!haveVOL)
			return null;
		// Only the width is stretched for non-square pixels: 352 wide with aspect 12/11 becomes
		// 352*12/11 = 384, and the height is unchanged.
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0 && info.aspect_ratio_info_num != info.aspect_ratio_info_den)
			info.displayWidth = (info.frameWidth * info.aspect_ratio_info_num) / info.aspect_ratio_info_den;
		return info;
	}

	private static void decodeVOL(MPEG4CodecConfigInfo info, BitReader reader)
	{
		reader.getInt(1);
		info.vo_type = reader.getInt(8);
		info.vo_ver_id = 1;
		if (reader.getInt(1) == 1)
		{
			info.vo_ver_id = reader.getInt(4);
			reader.getInt(3);
		}
		info.aspect_ratio_info = reader.getInt(4);
		// Value 0x0f means an explicit 8-bit numerator and denominator follow; other indexes past
		// the table leave the ratio fields untouched.
		if (info.aspect_ratio_info == 0x0f)
		{
			info.aspect_ratio_info_num = reader.getInt(8);
			info.aspect_ratio_info_den = reader.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXELASPECT.length)
		{
			info.aspect_ratio_info_num = PIXELASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXELASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = reader.getInt(1);
		// When control parameters are present, the chroma format and low-delay bits are skipped.
		// If the VBV flag is set, its 79 bits of fields and markers are skipped too, so shape is
		// read at the right offset.
		if (info.vol_control_parameters == 1)
		{
			reader.getInt(2);
			reader.getInt(1);
			if (reader.getInt(1) == 1)
			{
				reader.getInt(15);
				reader.getInt(1);
				reader.getInt(15);
				reader.getInt(1);
				reader.getInt(15);
				reader.getInt(1);
				reader.getInt(3);
				reader.getInt(11);
				reader.getInt(1);
				reader.getInt(15);
				reader.getInt(1);
			}
		}
		info.shape = reader.getInt(2);
		if (info.shape == 3 && info.vo_ver_id != 1)
			reader.getInt(4);
		reader.getInt(1);
		info.time_base_den = reader.getInt(16);
		reader.getInt(1);
		info.fixed_vop_rate = reader.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			// The fixed increment is as wide as the smallest bit count (at least 1) whose power of
			// two reaches time_base_den. For 30000 that is 15 bits, since 16384 < 30000 <= 32768,
			// and an increment of 1001 gives 30000/1001, about 29.97 fps. A zero increment leaves
			// frameRate unset.
			int bits = 1;
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = reader.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = ((double)info.time_base_den) / info.time_base_num;
		}
		// Only rectangular shape 0 carries the 13-bit width and height between marker bits; for
		// other shapes this method does not set the frame size.
		if (info.shape == 0)
		{
			reader.getInt(1);
			info.frameWidth = reader.getInt(13);
			reader.getInt(1);
			info.frameHeight = reader.getInt(13);
			reader.getInt(1);
			info.progressive_frame = reader.getInt(1) == 1 ? 0 : 1;
		}
	}

	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int size = rtpPacket.getSize();
		byte[] fullBuffer = rtpPacket.toArray();
		if (fullBuffer == null)
			return null;
		return extractCodecBytes(fullBuffer, 0, size);
	}

	public static byte[] extractCodecBytes(byte[] buffer, int offset, int len)
	{
		int end = offset + len;
		int start = -1;
		int stop = end;
		// The run starts at the first start code that is VOS, VO, user data or any value up to
		// 0x2f. It stops at the next start code outside that set, such as a VOP, or at the end of
		// the range.
		for (int i = offset; i + 3 < end; i++)
		{
			if (!isStartCode(buffer, i))
				continue;
			int code = buffer[i + 3] & 0xff;
			boolean configCode = code == STARTCODE_VOS || code == STARTCODE_VO || code == STARTCODE_USERDATA || code <= 0x2f;
			if (configCode)
			{
				if (start < 0)
					start = i;
			}
			else if (start >= 0)
			{
				stop = i;
				break;
			}
		}
		if (start < 0)
			return null;
		// The run is returned only if it contains a VOL start code. For example, VOS at 0, VOL at
		// 14 and VOP at 40 yield a new 40-byte copy of bytes 0 to 39.
		boolean haveVOL = false;
		for (int i = start; i + 3 < stop; i++)
		{
			if (isStartCode(buffer, i) && (buffer[i + 3] & 0xff) >= 0x20 && (buffer[i + 3] & 0xff) <= 0x2f)
				haveVOL = true;
		}
		if (!haveVOL)
			return null;
		byte[] ret = new byte[stop - start];
		System.arraycopy(buffer, start, ret, 0, ret.length);
		return ret;
	}

	public static int getFrameType(byte[] buffer, int offset, int len)
	{
		int end = offset + len;
		for (int i = offset; i + 4 < end; i++)
		{
			if (isStartCode(buffer, i) && (buffer[i + 3] & 0xff) == STARTCODE_VOP)
			{
				// The top two bits after a VOP start code give the coding type: 0 maps to 1, 2
				// maps to 3 and anything else maps to 2. With no VOP in the range, the result is
				// also 2.
				int codingType = (buffer[i + 4] >> 6) & 0x03;
				if (codingType == 0)
					return 1;
				else if (codingType == 2)
					return 3;
				return 2;
			}
		}
		return 2;
	}

	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecConfig)
	{
		int size = rtpPacket.getSize();
		byte[] fullBuffer = rtpPacket.toArray();
		if (fullBuffer == null)
			return false;
		// Returns true only for frame type 1, that is, a VOP with coding type 0.
		int frameType = getFrameType(fullBuffer, 0, size);
		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(fullBuffer, 0, size));
		return frameType == 1;
	}
}
