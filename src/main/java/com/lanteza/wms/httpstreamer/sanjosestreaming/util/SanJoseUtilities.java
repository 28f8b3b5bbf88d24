/*
 * Byte-level helpers for San Jose output: the length a string takes in ABST data, and the wrapping
 * of a packet holder as an FLV-style tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	private static final int RTMPHEADERSIZE = 11;
	private static final int RTMPFOOTERSIZE = 4;

	/**
	 * Byte count of the string in the platform default charset plus one extra byte. A null string
	 * counts as 1.
	 */
	public static int getABSTStringLength(String str)
	{
		int len = 1;
		if (str != null)
			len += str.getBytes().length;
		return len;
	}

	public static byte[] holderToRTMPBlock(SanJosePacketHolder packetHolder)
	{
		if (packetHolder == null)
			return null;

		// Falls back to the metadata packet when the holder has no media packet, and returns null
		// when neither exists.
		AMFPacket packet = packetHolder.getPacket();
		if (packet == null)
			packet = packetHolder.getMetaDataPacket();
		if (packet == null)
			return null;

		int dataLen = packet.getSize();
		byte[] data = packet.getData();
		long timecode = packetHolder.getTimecode();
		int type = packetHolder.getType();
		// Type 0 in the holder means the packet's own type is used.
		if (type == 0)
			type = packet.getType();

		// The layout is an 11-byte tag header, then the payload, then a 4-byte size covering
		// header plus payload. For example, a 100-byte payload gives a 115-byte block whose last
		// four bytes hold 111.
		byte[] block = new byte[RTMPHEADERSIZE + dataLen + RTMPFOOTERSIZE];
		int pos = 0;
		block[pos++] = (byte)(type & 0xFF);
		block[pos++] = (byte)((dataLen >> 16) & 0xFF);
		block[pos++] = (byte)((dataLen >> 8) & 0xFF);
		block[pos++] = (byte)(dataLen & 0xFF);
		// The timecode's low 24 bits come first, then bits 24–31 as an extension byte. The last
		// three header bytes stay zero.
		block[pos++] = (byte)((timecode >> 16) & 0xFF);
		block[pos++] = (byte)((timecode >> 8) & 0xFF);
		block[pos++] = (byte)(timecode & 0xFF);
		block[pos++] = (byte)((timecode >> 24) & 0xFF);
		block[pos++] = 0;
		block[pos++] = 0;
		block[pos++] = 0;
		System.arraycopy(data, 0, block, pos, dataLen);
		pos += dataLen;
		int tagSize = RTMPHEADERSIZE + dataLen;
		block[pos++] = (byte)((tagSize >> 24) & 0xFF);
		block[pos++] = (byte)((tagSize >> 16) & 0xFF);
		block[pos++] = (byte)((tagSize >> 8) & 0xFF);
		block[pos++] = (byte)(tagSize & 0xFF);
		return block;
	}
}
