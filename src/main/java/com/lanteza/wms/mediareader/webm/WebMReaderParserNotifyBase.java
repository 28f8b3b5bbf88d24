/*
 * No-op callbacks for WebMReaderParser, so subclasses override only what they use. For each entry,
 * onTrackVideo and onTrackAudio fire only when that group was present, and onTrack always fires
 * after them.
 */
package com.lanteza.wms.mediareader.webm;

public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackType, byte[] trackName, long units, String codecID, String codecPrivateStr, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long trackNumber, long trackType, long pixelWidth, long pixelHeight, long[] displaySize, double frameRate, boolean interlacing)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
