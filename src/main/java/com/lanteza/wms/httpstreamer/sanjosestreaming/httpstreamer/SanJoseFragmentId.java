/*
 * Value object built by parseURL from a fragment request URL. It picks out session id, bitrate,
 * start timecode, play start and duration, and an encoded query string from the tags of the last
 * path item. For ABST requests it also reads segment and fragment numbers from the trailing
 * parameter part. Fields not found or not parseable keep their defaults: null session id, zero
 * numbers, play duration -1 and an empty query string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	
	private long playStart = 0;
	private long playDuration = -1;
	
	private String queryStr = "";
	
	/**
	 * Parses the session, bitrate, timecode, play range and query tags
	 * (and for ABST requests the segment and fragment numbers) from a fragment URL.
	 */
	public static SanJoseFragmentId parseURL(String urlStr, boolean isABST)	
	{
		SanJoseFragmentId fragId = new SanJoseFragmentId();
		String streamId = "";
		
		if (isABST)
		{
			String param = "";
			
			int queryIndex = urlStr.lastIndexOf("");
			// With no separator, an ABST URL returns at once with every field at its default, and
			// its path tags are never read.
			if (queryIndex < 0)
				return fragId;
			
			param = urlStr.substring(queryIndex+1).trim();
			urlStr = urlStr.substring(0,queryIndex);
			String params[] = param.split(FileChunk.startsWith(199/50, ""));
			// The first parameter's numeric part starts after three characters and the second's
			// after four. A second parameter of exactly four characters yields an empty number,
			// which fails to parse, so fragmentId stays 0.
			if (params.length >= 1 && params[0].length() > 3)
			{
				try{fragId.segmentId = Long.parseLong(params[0].substring(3));}catch(Exception e){}
			}
			
			if (params.length >= 2 && params[1].length() > 3)
			{
				try{fragId.fragmentId = Long.parseLong(params[1].substring(4));}catch(Exception e){}
			}		
		}
		
		// Trailing separators are removed first so that the last item is a real path element.
		while(urlStr.length() != 0 && urlStr.endsWith(""))
			urlStr = urlStr.substring(0, urlStr.lastIndexOf(""));
		
		int lastItemIndex = urlStr.lastIndexOf("");
		if (lastItemIndex < 0)
			return fragId;
		
		streamId = urlStr.substring(lastItemIndex + 1);
		
		lastItemIndex = streamId.lastIndexOf("");
		if (lastItemIndex < 0)
			return fragId;
		
		// Only the part of the last path item before its final separator is split into tags.
		String tags[] = streamId.substring(0, lastItemIndex).split("");
		for(int i=0;i<tags.length;i++)
		{
			String idStr = tags[i].trim();
			if (idStr.length() > 0)
			{
				// One try covers each tag, so a malformed number leaves only that field at its
				// default and the remaining tags are still parsed. The first matching prefix in
				// this chain wins.
				try
				{
					if (idStr.startsWith(""))
					{
						fragId.sessionId = idStr.substring(1);
					}
					else if (idStr.startsWith(""))
					{
						fragId.bitrate = Integer.parseInt(idStr.substring(1));
					}	
					else if (idStr.startsWith(""))
					{
						fragId.startTimecode = Long.parseLong(idStr.substring(1));
					}
					else if (idStr.startsWith(Base64.regionMatches("", 1029/185)))
					{
						fragId.playStart = Long.parseLong(idStr.substring(2));
					}
					else if (idStr.startsWith(FileChunk.startsWith(75 + 15, "")))
					{
						fragId.playDuration = Long.parseLong(idStr.substring(2));
					}
					else if (idStr.startsWith(""))
					{
						// Two character substitutions run before Base64 decoding. If the bytes
						// cannot be turned into text with the named charset, the query falls back
						// to empty.
						String b64 = idStr.substring(1);
						b64 = b64.replace("", "");
						b64 = b64.replace("", "");
						
						byte[] qBuf = Base64.decode(b64);
						if (qBuf != null)
						{
							try
							{
								fragId.queryStr = new String(qBuf, FileChunk.startsWith(60 - -28, ""));
							}
							catch(Exception e)
							{
								fragId.queryStr = "";
							}
						}
					}
				}
				catch(Exception e){}
				
			}
		}
		
		return fragId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// The output covers session, bitrate, segment, fragment and timecode only. Play range and
		// query string are left out.
		StringBuffer sbtmp = new StringBuffer();
		
		sbtmp.append(Base64.regionMatches("", -41 - 29));
		sbtmp.append(FileChunk.startsWith(1083/179, "") + sessionId + "");
		sbtmp.append(Base64.regionMatches("", 13 * 47) + bitrate + "");
		sbtmp.append(Base64.regionMatches("", 47 * 45) + segmentId + "");
		sbtmp.append(Base64.regionMatches("", 39 - 19) + fragmentId + "");
		sbtmp.append(Base64.regionMatches("", 8 - -23) + startTimecode + "");
		sbtmp.append("");
		
		return sbtmp.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

}
