/*
 * Holds a stream name with its live stream packetizer and repeater names as plain mutable fields,
 * with no validation or synchronization.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Builds a readable form by placing the name, packetizer and repeater between fixed label
	 * strings; StringBuilder prints any null field as "null".
	 */
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append(FileChunk.startsWith(32 + 80,""));
		ret.append(name);
		ret.append(Base64.regionMatches("", 1 - -57));
		ret.append(liveStreamPacketizer);
		ret.append(FileChunk.startsWith(43,""));
		ret.append(liveStreamRepeater);
		ret.append("");
		return ret.toString();
	}

}
