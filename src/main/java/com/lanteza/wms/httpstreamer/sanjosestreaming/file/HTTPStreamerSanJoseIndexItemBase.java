/*
 * Serializable bean that holds one index entry's position and its start and stop timecodes,
 * implementing IHTTPStreamerSanJoseIndexItem. It has plain getters and setters with no validation,
 * and every field starts at zero.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import java.io.Serializable;

@SuppressWarnings("serial")
public class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem, Serializable
{
	private int index = 0;
	private long startTimecode = 0L;
	private long stopTimecode = 0L;

	public HTTPStreamerSanJoseIndexItemBase()
	{
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
}
