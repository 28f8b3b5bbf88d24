/*
 * Keeps DVR recorder definitions by name. Lookups synchronize on the map itself, and
 * getDvrRecorderDefs returns that same map, so code writing through it should hold the same lock
 * to stay consistent with the lookups.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		// Returns the live map, not a copy.
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		synchronized (dvrRecorderDefs)
		{
			return dvrRecorderDefs.get(name);
		}
	}

	public boolean containsDvrRecorderDef(String name)
	{
		synchronized (dvrRecorderDefs)
		{
			return dvrRecorderDefs.containsKey(name);
		}
	}
}
