package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The MP4 writer's track takes its picture size from the H.264 decoder configuration (SPS with
 * cropping, sample aspect ratio and timing) and its audio format from the AAC AudioSpecificConfig.
 */
public class QTWriterContextTrackCodecConfigTest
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
	public void trackFormatComesFromCodecConfigs()
	{
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		config.setH264CodecConfig(avcc(sps1080(), new byte[]{0x68, (byte)0xee, 0x3c, (byte)0x80}));
		assertEquals(1920, config.getVideoWidth());
		assertEquals(1080, config.getVideoHeight());
		H264CodecConfigInfo info = config.getH264CodecConfigInfo();
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(2560, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		assertEquals(29.97, info.frameRate, 0.01);
		assertEquals(4, info.nalUnitLen);

		// AAC LC, 44.1 kHz, mono
		config.setAACCodecConfig(new byte[]{0x12, 0x08});
		assertEquals(44100, config.getAudioSampleRate());
		assertEquals(1, config.getAudioChannelCount());
	}

	@Test(timeout = 5000)
	public void aZeroSizeRecordEndsTheCount()
	{
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		config.setBytes(new byte[]{0, 0, 0, 8, 'a', 'v', 'c', '1', 0, 0, 0, 0, 'a', 'v', 'c', '1'});
		assertEquals(2, config.getItemCount());
	}
}
