/*
 * Carries the limits a reader applies while writing packets: a maximum timecode, a bitmask of
 * allowed video frame types, audio flags and a chunk size. testVideoFrame checks one video
 * packet's leading byte against the mask.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	/**
	 * One bit for each of frame types 1, 2 and 3; 7 sets all three.
	 */
	public static final int VIDEOFILTER_ALL = 7;

	private long maxTC = 0;
	private int videoFilter = VIDEOFILTER_ALL;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 128;

	/**
	 * chunkSize is not reset, so a configured chunk size survives reset.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = VIDEOFILTER_ALL;
		audioFilter = false;
		skipAudio = false;
	}

	public boolean testVideoFrame(int firstByte)
	{
		// The frame type is the high nibble of the first byte.
		int frameType = (firstByte >> 4) & 0x0f;
		// Types outside 1 to 3 are never filtered and always pass.
		if (frameType < 1 || frameType > 3)
			return true;
		// Type n checks bit n-1. Example: first byte 0x27 gives type 2, bit value 2; a mask of 1
		// rejects it, a mask of 7 passes it.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		// Zero or negative sizes are ignored and the previous size is kept.
		if (chunkSize > 0)
			this.chunkSize = chunkSize;
	}
}
