/*
 * Keeps packetizer definitions in a map keyed by name. Lookups and containment checks go straight
 * to the map, and the name list is a fresh copy whose order follows the map's key set.
 * getLiveStreamPacketizerDefs returns the map itself, so callers add and remove definitions
 * through it.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();
	
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}
	
	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}
	
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}
	
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}	
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(-13 - -24, ""), liveStreamPacketizerDefs);
	}
}
