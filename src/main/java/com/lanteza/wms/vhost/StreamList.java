/*
 * Holds stream definitions by name in insertion order, and looks a name up exactly first and then
 * ignoring case.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StreamList
{
	private Map<String, StreamItem> streamDefs = new LinkedHashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		// Returns the live map, so changes made through it go straight into this list.
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		if (name == null)
			return null;
		StreamItem item = streamDefs.get(name);
		if (item == null)
		{
			// With no exact match, the first key in insertion order that equals the name ignoring
			// case wins, so "Live" finds "live"; the scan is linear in the number of definitions.
			for (Map.Entry<String, StreamItem> entry : streamDefs.entrySet())
			{
				if (entry.getKey().equalsIgnoreCase(name))
					return entry.getValue();
			}
		}
		return item;
	}

	public List<String> getStreamTypeNames()
	{
		return new ArrayList<String>(streamDefs.keySet());
	}
}
