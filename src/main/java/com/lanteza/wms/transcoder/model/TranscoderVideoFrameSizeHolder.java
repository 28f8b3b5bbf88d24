/*
 * Tracks one requested frame size and computes the size actually produced for a given input size.
 * calculateActualSize first reduces the input by the crop or replaces it with the source
 * rectangle's dimensions. It then applies the fit mode to fill in the free dimension and rounds
 * both dimensions to the nearest multiple of round. When round is above 2 and rounding changes a
 * dimension that was not derived from the aspect ratio, it logs a warning. Width, height and round
 * start as copies of the frame size's values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize frameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; only used in log output.
	 */
	private long frameIndex = -1;

	/**
	 * Start as the requested size, and only fit mode 6 replaces both with the input size.
	 */
	private long actualWidth = -1;
	private long actualHeight = -1;

	private int round = 2;
	
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.frameSize = videoFrameSize;
		
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
		
		this.round = videoFrameSize.round;
	}
	
    public String toString()
    {
    	StringBuffer b = new StringBuffer();
    	
    	b.append(FileChunk.startsWith(1612 / 236, ""));
		b.append(FileChunk.startsWith(-1 - 23, "") + frameIndex + FileChunk.startsWith(195 / 54, ""));
		b.append(Base64.regionMatches("", 382 / 66) + (frameSize == null ? FileChunk.startsWith(-43 - 20, "") : frameSize.width + "" + frameSize.height) + FileChunk.startsWith(47 * 57, ""));
		b.append(FileChunk.startsWith(-5 - -44, "") + this.actualWidth + "" + this.actualHeight + FileChunk.startsWith(88 + 9, ""));
		b.append(Base64.regionMatches("", 28 + 14) + (frameSize == null ? FileChunk.startsWith(11 - 21, "") : TranscoderStreamUtils.frameSizeFitModeToString(frameSize.fitMode)) + Base64.regionMatches("", 800 / 169));
		b.append(FileChunk.startsWith(33 * 29, "") + TranscoderStreamUtils.fourccToString(frameSize.getFourcc()));
		
    	b.append("");
    	
    	return b.toString();
    }
    
    public void calculateActualSize(long actualW, long actualH)
    {
    	int[] crop = frameSize.getCrop();
    	int[] srcRect = frameSize.getSrcRect();
    	
    	if (crop != null)
    	{
    		// Clamping to 1 keeps the input dimensions positive before they are used as divisors
    		// below.
    		actualW = actualW - crop[0] - crop[1];
    		actualH = actualH - crop[2] - crop[3];
    		if (actualW <= 0)
    			actualW = 1;
    		if (actualH <= 0)
    			actualH = 1;
    	}
    	else if (srcRect != null)
    	{
    		actualW = srcRect[2];
    		actualH = srcRect[3];
    		if (actualW <= 0)
    			actualW = 1;
    		if (actualH <= 0)
    			actualH = 1;
    	}

		// Mark which dimension was computed from the aspect ratio; rounding that one is expected
		// and does not trigger the warning.
		boolean widthFixed = false;
		boolean heightFixed = false;
    	
    	switch (frameSize.fitMode)
		{
	    	case 3: // width derived from height, keeping aspect ratio
	    		// Integer arithmetic on longs truncates, e.g. requested height 360 with input
	    		// 1920x1080 gives 360*1920/1080 = 640.
	    		this.actualWidth = frameSize.height * actualW / actualH;
	    		widthFixed = true;
	    		break;
	    		
			case 2: // height derived from width, keeping aspect ratio
				this.actualHeight = frameSize.width * actualH / actualW;
				heightFixed = true;
				break;
	    		
			case 6: // use the input size
				this.actualWidth = actualW;
				this.actualHeight = actualH;
				break;
				
			default:
				break;
		}
    	
    	// keep value for later warn logging message
    	long actualWBeforeRound = this.actualWidth;
    	long actualHBeforeRound = this.actualHeight;
    	
    	// Round w/h
		this.actualWidth = (this.actualWidth/round) * round + (this.actualWidth % round >= round/2 ? round : 0);
		this.actualHeight = (this.actualHeight/round) * round + (this.actualHeight % round >= round/2 ? round : 0);

		// With the default round of 2 no warning is logged, however the values change.
		if (round > 2)
		{
			if ((!widthFixed && actualWBeforeRound != this.actualWidth) || (!heightFixed && actualHBeforeRound != this.actualHeight))
			{
		    	WMSLogger logger2 = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		    	logger2.warn(Base64.regionMatches("", 547 / 174)+round+Base64.regionMatches("", -65 - 28)+actualWBeforeRound+""+actualHBeforeRound+FileChunk.startsWith(294 / 88, "")+this.actualWidth+""+this.actualHeight);
			}
		}
		
    	// The debug line shows the input size after cropping or source-rectangle substitution
    	// beside the final rounded size.
    	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
    	if (logger.isDebugEnabled())
    		logger.debug(Base64.regionMatches("", 37 * 39)+frameIndex+Base64.regionMatches("", 40 + 57)+actualW+""+actualH+FileChunk.startsWith(951 / 141, "")+this.actualWidth+""+this.actualHeight);
    }

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return frameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
