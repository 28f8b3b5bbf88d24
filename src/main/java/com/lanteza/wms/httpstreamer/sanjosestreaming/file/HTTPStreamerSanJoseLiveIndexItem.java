/*
 * Per-rendition record for a live index. The owning HTTPStreamerSanJoseLiveIndex is passed in at
 * creation, and the stream name and bitrate are set afterwards; until then they stay null and
 * zero.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public class HTTPStreamerSanJoseLiveIndexItem
{
	protected String streamName = null;
	protected long bitrate = 0;
	protected HTTPStreamerSanJoseLiveIndex index = null;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}


	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
