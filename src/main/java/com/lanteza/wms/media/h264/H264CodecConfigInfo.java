/*
 * Holds H.264 stream parameters decoded from an SPS and exposes frame size, display size and frame
 * rate through ICodecConfigInfoVideo. H264Utils.decodeSPS fills the fields. Defaults of a 1:1
 * aspect, chroma format 1 and frame-only coding stand when the SPS omits them.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int profileCompat = 0;
	public int levelIDC = 0;
	public int chromaFormatIDC = 1;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 1;
	public int sarHeight = 1;
	public boolean frameMbsOnly = true;
	public int numUnitsInTick = 0;
	public int timeScale = 0;
	public boolean fixedFrameRate = false;
	/**
	 * Stays 0.0 unless the SPS carries timing info with a nonzero numUnitsInTick.
	 */
	public double frameRate = 0.0;
	/**
	 * Byte length of each NAL size prefix. decodeAVCC overwrites the default 4 with the record's
	 * value.
	 */
	public int nalUnitLen = 4;

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frameSize:" + width + "x" + height + " displaySize:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}
