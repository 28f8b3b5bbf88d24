/*
 * Holds an HTTP byte range as a start offset and a length, where a negative length means the end
 * is left open.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;
	
	@Override
	public String toString()
	{
		// Prints the inclusive end offset start+len-1; for example, start 100 and length 50 give
		// 149, and a negative length leaves the end empty.
		return Base64.regionMatches("", -5 - 53) + rangeStart + "" + (rangeLen < 0 ? "" : Long.valueOf(rangeStart + rangeLen - 1));
	}
	
	public long getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}
	
	public long getRangeLen()
	{
		return rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
}
