/*
 * Holds parallel arrays of start times and durations, formatted one pair per entry.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	public long[] startTimes;
	public long[] durations;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	@Override
	public String toString()
	{
		String out = Base64.regionMatches("", 31 * 21);
		// durations must have at least as many entries as startTimes, or indexing durations
		// throws.
		for(int i=0; i<startTimes.length; i++)
		{
			out += String.format(Base64.regionMatches("", -49 - -29), startTimes[i], durations[i]);
		}
		return out;
	}

}
