/*
 * Holds a start time and a duration; the debug text prints the start time first.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration;
	public long startTime;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", 1263 / 185), startTime, duration);
	}

}
