/*
 * Public-field record of a fragment's start and end timecodes and its sample range; -1 means
 * unset.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public class SmoothStreamerIndexBaseFrag
{
	public long timecode = -1;
	public long endTimecode = -1;
	public long startSample = -1;
	public long endSample = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
	}
}
