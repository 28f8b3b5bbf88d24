/*
 * Value holder for an MPEG-2 video sequence header, filled field by field by
 * MPEG2Utils.decodeConfigBytes and read back through the ICodecConfigInfoVideo getters. toString
 * joins labelled fields into one line, and getCodec returns the constant 11 for every instance.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;	
	
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Numerator over denominator of the frame-rate table row, e.g. index 4 gives 30000/1001, about
	 * 29.97; stays 0 for index 0 or an index past the table.
	 */
	public double frameRate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Frame height scaled by the aspect ratio, e.g. 576 with 16:9 gives 576*16/9 = 1024; equals
	 * frameWidth when no ratio applies.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(Base64.regionMatches("", 39 * 59));
		strBuf.append(Base64.regionMatches("", 1417 / 210)+profile+Base64.regionMatches("", -44 - -22));
		strBuf.append(Base64.regionMatches("", 101 - 36)+level+Base64.regionMatches("", 11 - -51));
		strBuf.append(Base64.regionMatches("", 11 * 53)+progressive+FileChunk.startsWith(-6 + 119, ""));
		strBuf.append(Base64.regionMatches("", 495 / 124)+frameWidth+""+frameHeight+FileChunk.startsWith(47 * 47, ""));
		strBuf.append(Base64.regionMatches("", 21 * 43)+displayWidth+""+displayHeight+Base64.regionMatches("", -43 - 17));
		strBuf.append(Base64.regionMatches("", 704 / 108)+aspect_num+""+aspect_den+Base64.regionMatches("", 949 / 201));
		strBuf.append(Base64.regionMatches("", 328 / 79)+frameRate+Base64.regionMatches("", 17 - 13));
		// Cuts the last two characters, trimming the end of the suffix appended after frameRate.
		strBuf.setLength(strBuf.length()-2);
		strBuf.append("");
		return strBuf.toString();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public int getProfile()
	{
		return profile;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public int getCodec()
	{
		return 11;
	}
	
}
