/*
 * Supplies an AVCC built from SPS and the shared PPS, and an FLV video config packet carrying it,
 * for the smooth streaming tests.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.wms.media.h264.H264Utils;

/** Media of the smooth streaming tests: a baseline SPS that decodes to 320x240, its AVCC and config packet. */
public class SmoothTestSupport
{
	public static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xF4, 0x0A, 0x0F, (byte)0xC8};

	public static byte[] avcc()
	{
		List<byte[]> ppss = new ArrayList<byte[]>();
		ppss.add(CupertinoTestSupport.PPS);
		return H264Utils.encodeAVCC(SPS, ppss, 4);
	}

	public static AMFPacket videoConfigPacket(long timecode)
	{
		byte[] avcc = avcc();
		byte[] data = new byte[5 + avcc.length];
		// 0x17 marks an AVC key frame; bytes 1 to 4 stay zero, giving AVC packet type 0 (the
		// sequence header) and composition time 0, and the AVCC follows at offset 5.
		data[0] = 0x17;
		System.arraycopy(avcc, 0, data, 5, avcc.length);
		// Type 9 is the FLV video tag type.
		return CupertinoTestSupport.packet(9, timecode, data);
	}
}
