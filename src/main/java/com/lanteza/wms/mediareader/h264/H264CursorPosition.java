/*
 * Holds one sample number for each of the audio, video and data tracks, plus an end flag per
 * track, all fixed by the constructor. Only the sample numbers have getters, so code in the same
 * package reads the flags directly.
 */
package com.lanteza.wms.mediareader.h264;

public class H264CursorPosition
{
	long audioSample = 0;
	long videoSample = 0;
	long dataSample = 0;
	boolean audioAtEnd = true;
	boolean videoAtEnd = true;
	boolean dataAtEnd = true;

	public H264CursorPosition(long audioSample, long videoSample, long dataSample, boolean audioAtEnd, boolean videoAtEnd, boolean dataAtEnd)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
		this.audioAtEnd = audioAtEnd;
		this.videoAtEnd = videoAtEnd;
		this.dataAtEnd = dataAtEnd;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}
}
