package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
	
	public QTEditListEntry()
	{		
	}

	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	
	public String toString()
	{
		return Base64.regionMatches("v_[Uu{gX|ec]wnie'>kr`ah@ptf|`ee6",3213) + trackDuration + FileChunk.startsWith(1485,"ano=46:5\u0001?:=c") + mediaTime + FileChunk.startsWith(22,":7u|~r}O\u007fke;") + mediaRate + '}';
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
	
}
