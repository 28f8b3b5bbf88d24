/*
 * Raw pieces of an AVCC configuration record as split by H264Utils.breakApartAVCC: profile bytes,
 * prefix length and every SPS and PPS NAL. sps also points to the first SPS.
 */
package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public int profileIDC = 0;
	public int profileCompat = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;
	public byte[] sps = null;
	public List<byte[]> spss = new ArrayList<byte[]>();
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public String getProfileLevelIdStr()
	{
		// Six lowercase hex digits. For example, profile 66, compat 0xC0 and level 30 give 42c01e.
		return String.format("%02x%02x%02x", profileIDC & 0xff, profileCompat & 0xff, levelIDC & 0xff);
	}

	public String getSpropParameterSetsStr()
	{
		// Produces comma-separated Base64 of every SPS NAL, then every PPS NAL. The result is
		// empty when both lists are empty.
		StringBuffer ret = new StringBuffer();
		java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
		for (byte[] nal : spss)
		{
			if (ret.length() > 0)
				ret.append(',');
			ret.append(encoder.encodeToString(nal));
		}
		for (byte[] nal : ppss)
		{
			if (ret.length() > 0)
				ret.append(',');
			ret.append(encoder.encodeToString(nal));
		}
		return ret.toString();
	}
}
