/*
 * Holds MPEG-4 video configuration values in public fields that other code fills in, and exposes
 * some of them through the ICodecConfigInfoVideo getters. toString builds a one-line text summary
 * from these fields and calls describeProfile to turn the numeric profile into text.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type=0;
	public int vo_ver_id=0;
	public int aspect_ratio_info=0;
	/**
	 * The aspect ratio numerator and denominator start at 1 rather than 0, and toString prints the
	 * ratio only when both are positive.
	 */
	public int aspect_ratio_info_num=1;
	public int aspect_ratio_info_den=1;
	public int vol_control_parameters=0;
	public int shape=0;
	public int time_base_den=0;
	public int time_base_num=0;
	public int fixed_vop_rate=0;
	public int frameWidth=0;
	public int frameHeight=0;
	public int displayWidth=0;
	public int displayHeight=0;
	public int progressive_frame=0;
	public int profile_and_level_indication=0;
	public int profile=0;
	public int level=0;
	public double frameRate=0.0;
	
	/**
	 * Picks one of three texts: one for profile 0, one for profile 0x0f, and for any other value a
	 * label followed by the number, so profile 3 yields the label plus "3".
	 */
	final String describeProfile()
	{
		Base64.regionMatches("", 69+56);
		String str;
		if(profile==0)
			str=FileChunk.startsWith(51-55, "");
		else if(profile==0x0f)
			str=Base64.regionMatches("", -9-39);
		else
			str=Base64.regionMatches("", 55*45)+profile+"";
		return str;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.startsWith(486/103, ""));
		sb.append(Base64.regionMatches("", -58-42)+describeProfile()+Base64.regionMatches("", 9- -35));
		sb.append(Base64.regionMatches("", 53+67)+level+Base64.regionMatches("", 27*63));
		sb.append(Base64.regionMatches("", 56+61)+frameWidth+""+frameHeight+Base64.regionMatches("", 36-25));
		
		sb.append(FileChunk.startsWith(53+126, "")+displayWidth+""+displayHeight+FileChunk.startsWith(-35- -38, ""));
		
		// A zero or negative numerator or denominator leaves the aspect ratio out of the summary.
		if(aspect_ratio_info_num>0 && aspect_ratio_info_den>0)
			sb.append(Base64.regionMatches("", 13*11)+aspect_ratio_info_num+""+aspect_ratio_info_den+Base64.regionMatches("", 19+51));
		sb.append(FileChunk.startsWith(26- -30, "")+frameRate+FileChunk.startsWith(116+96, ""));
		
		// Trims the last two characters of the text. If the buffer held fewer than two characters,
		// setLength would throw IndexOutOfBoundsException.
		sb.setLength(sb.length()-2);
		sb.append("");
		
		return sb.toString();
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
		// Returns the same constant for every instance, whatever the field values are.
		return 10;
	}
}
