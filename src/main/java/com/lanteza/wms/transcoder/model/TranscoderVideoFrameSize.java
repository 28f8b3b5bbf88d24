/*
 * Value object describing a requested output frame size: target width and height, fit mode, pixel
 * format code, an optional crop and source rectangle, and a rounding step.
 * TranscoderVideoFrameSizeHolder reads these fields directly to compute the produced size, and
 * toString builds a log description that includes crop and srcRect only when they are set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	/**
	 * Default 3 takes the width-from-height branch in
	 * TranscoderVideoFrameSizeHolder.calculateActualSize.
	 */
	protected int fitMode = 3;
	protected int fourcc = 842094169;

    /**
     * Four values; the holder subtracts crop[0] and crop[1] from the width and crop[2] and crop[3]
     * from the height.
     */
    protected int[] crop = null;
    /**
     * When crop is null, the holder uses srcRect[2] and srcRect[3] as the input width and height.
     */
    protected int[] srcRect = null;
    
    /**
     * Step to which the holder rounds both output dimensions.
     */
    protected int round = 2;
	
    public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
    {
    	this.width = width;
    	this.height = height;
    	this.fitMode = fitMode;
    	this.fourcc = fourcc;
    	// The arrays are stored by reference, so later changes to the caller's array change this
    	// frame size.
    	this.crop = crop;
    	this.srcRect = srcRect;
    	this.round = round;
    }
    
    public String toString()
    {
    	StringBuffer b = new StringBuffer();
    	
    	b.append(FileChunk.startsWith(59 * 43, ""));
		b.append(Base64.regionMatches("", 125 - 116) + width + "" + height + "");
		b.append(Base64.regionMatches("", 51 - -18) + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.regionMatches("", 109 + 14));
		b.append(Base64.regionMatches("", 19 * 53) + round + FileChunk.startsWith(76 - 43, ""));
		b.append(Base64.regionMatches("", 478 / 75) + TranscoderStreamUtils.fourccToString(fourcc) + "");
    	
		// Reads indexes 0 to 3, so a set crop or srcRect needs at least four elements.
		if (crop != null)
		{
			b.append(FileChunk.startsWith(373 / 59, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		
		if (srcRect != null)
		{
			b.append(Base64.regionMatches("", 36 - -24) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		
    	b.append("");
    	
    	return b.toString();
    }

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}

}
