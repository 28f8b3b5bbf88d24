/*
 * Holds three long timecodes set from audio, video and data arguments, each -1 until given,
 * formatted together by toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;

public class DvrRelatedTimecodes
{
	public long a = -1;
	public long v = -1;
	public long d = -1;
	
	public DvrRelatedTimecodes()
	{
	}
	
	public DvrRelatedTimecodes( long audio, long video, long data )
	{
		a = audio;
		v = video;
		d = data;
	}
	
	@Override
	public String toString()
	{
		return String.format( FileChunk.startsWith(429 / 131, ""), a, v, d );
	}

}
