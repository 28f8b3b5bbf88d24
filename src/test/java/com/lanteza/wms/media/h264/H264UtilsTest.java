package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class H264UtilsTest
{
	static class Bits
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int cur = 0;
		int n = 0;

		Bits u(int count, long value)
		{
			for (int i = count - 1; i >= 0; i--)
			{
				cur = (cur << 1) | (int)((value >> i) & 1);
				if (++n == 8)
				{
					out.write(cur);
					cur = 0;
					n = 0;
				}
			}
			return this;
		}

		Bits ue(int value)
		{
			int v = value + 1;
			int len = 32 - Integer.numberOfLeadingZeros(v);
			u(len - 1, 0);
			return u(len, v);
		}

		byte[] rbsp()
		{
			u(1, 1);
			while (n != 0)
				u(1, 0);
			byte[] raw = out.toByteArray();
			ByteArrayOutputStream esc = new ByteArrayOutputStream();
			int zeros = 0;
			for (byte b : raw)
			{
				if (zeros >= 2 && (b & 0xff) <= 3)
				{
					esc.write(3);
					zeros = 0;
				}
				esc.write(b);
				zeros = b == 0 ? zeros + 1 : 0;
			}
			return esc.toByteArray();
		}
	}

	// High profile 1920x1080 (1088 cropped by 8 lines), SAR 4:3, 30000/1001 fps
	static byte[] sps1080()
	{
		Bits b = new Bits();
		b.u(8, 0x67).u(8, 100).u(8, 0).u(8, 40).ue(0);
		b.ue(1).ue(0).ue(0).u(1, 0).u(1, 0);
		b.ue(0).ue(0).ue(2).ue(3).u(1, 0);
		b.ue(119).ue(67).u(1, 1).u(1, 1);
		b.u(1, 1).ue(0).ue(0).ue(0).ue(4);
		b.u(1, 1).u(1, 1).u(8, 14).u(1, 0).u(1, 0).u(1, 0);
		b.u(1, 1).u(32, 1001).u(32, 60000).u(1, 1);
		b.u(1, 0).u(1, 0).u(1, 0).u(1, 0);
		return b.rbsp();
	}

	static byte[] avcc(byte[] sps, byte[] pps)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps[1]);
		out.write(sps[2]);
		out.write(sps[3]);
		out.write(0xff);
		out.write(0xe1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(1);
		out.write(pps.length >> 8);
		out.write(pps.length);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	@Test
	public void decodesSizeCropAspectAndFrameRateFromAVCC()
	{
		byte[] sps = sps1080();
		byte[] pps = {0x68, (byte)0xee, 0x3c, (byte)0x80};
		byte[] flvConfig = new byte[5 + avcc(sps, pps).length];
		System.arraycopy(avcc(sps, pps), 0, flvConfig, 5, flvConfig.length - 5);

		H264CodecConfigInfo info = H264Utils.decodeAVCC(flvConfig, 5);
		assertNotNull(info);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);
		assertEquals(2560, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		assertEquals(29.97, info.frameRate, 0.01);
		assertEquals(4, info.nalUnitLen);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(flvConfig, 5, flvConfig.length - 5);
		assertArrayEquals(sps, parts.sps);
		assertArrayEquals(pps, parts.ppss.get(0));
		assertEquals("640028", parts.getProfileLevelIdStr());
	}

	@Test
	public void escapesAndFramesNALUnits()
	{
		byte[] raw = {0, 0, 1, 5, 0, 0, 0};
		assertEquals(true, H264Utils.needsNALEscape(raw, 0, raw.length));
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);
		assertArrayEquals(new byte[]{0, 0, 3, 1, 5, 0, 0, 3, 0}, escaped);
		assertArrayEquals(raw, H264Utils.nalUnescape(escaped, 0, escaped.length));

		// IDR slice behind a SEI: key frame; non-reference slice only: disposable
		byte[] key = {0, 0, 0, 2, 6, 1, 0, 0, 0, 2, 0x65, 1};
		byte[] disposable = {0, 0, 0, 2, 0x01, 1};
		assertEquals(1, H264Utils.extractFrameType(key, 0, key.length, 4));
		assertEquals(3, H264Utils.extractFrameType(disposable, 0, disposable.length, 4));

		// start code mixed in a length-prefixed packet becomes a length prefix
		byte[] mixed = {0x17, 1, 0, 0, 0, 0, 0, 0, 1, 0x65, 7, 7};
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 5, mixed.length - 5, 1);
		assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 7, 7}, fixed);

		// a length-prefixed unit that hides a second NAL behind a start code is split in two
		byte[] embedded = {0x27, 1, 0, 0, 0, 0, 0, 0, 10, 6, 5, 1, (byte)0xaa, 0, 0, 1, 0x41, 0x22, 0x33};
		byte[] split = H264Utils.fixH264VideoNALLenStartcodeMix(embedded, 5, embedded.length - 5, 3);
		assertArrayEquals(new byte[]{0x27, 1, 0, 0, 0, 0, 0, 0, 4, 6, 5, 1, (byte)0xaa, 0, 0, 0, 3, 0x41, 0x22, 0x33}, split);

		// a 300 byte NAL has the length prefix 00 00 01 2c: it is not a start code
		byte[] lengthPrefixed = new byte[5 + 4 + 300];
		lengthPrefixed[7] = 1;
		lengthPrefixed[8] = 0x2c;
		lengthPrefixed[9] = 0x41;
		assertArrayEquals(lengthPrefixed, H264Utils.fixH264VideoNALLenStartcodeMix(lengthPrefixed, 5, lengthPrefixed.length - 5, 3));
	}
}
