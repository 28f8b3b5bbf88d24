/*
 * Holds the stream parameters of one AC-3 audio frame: sample rate, frame size, channel count and
 * samples per frame, each read and set through plain accessors. The bsid, bsmod, acmod, cmixlev,
 * surmixlev, dsurmod and lfeon fields are protected and have no accessors, so only this class,
 * subclasses or the same package can reach them.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AC3Frame
{
	protected int sampleRate = 0;
	protected int frameSize = 0;
	protected int channels = 2;
	/**
	 * Six blocks of 256 samples gives 1536 samples per frame.
	 */
	protected int samplesPerFrame = 256*6;
	
	protected int bsid = 0;
	protected int bsmod = 0;
	protected int acmod = 0;
	protected int cmixlev = 0;
	protected int surmixlev = 0;
	protected int dsurmod = 0;
	protected int lfeon = 0;

	@Override
	public String toString()
	{
		// Joins four label strings returned by the Base64 and FileChunk helper calls with the
		// channel count, sample rate, samples per frame and frame size, in that order.
		return Base64.regionMatches("", 33 * 41) + channels
				+ Base64.regionMatches("", 230 / 75) + sampleRate
				+ FileChunk.startsWith(681 / 108, "") + samplesPerFrame
				+ FileChunk.startsWith(102 + 44, "") + frameSize + "";
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public void setFrameSize(int frameSize)
	{
		this.frameSize = frameSize;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}
}
