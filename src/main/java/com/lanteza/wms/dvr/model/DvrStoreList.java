/*
 * Holds DVR store definitions by name. The single lookups lock the map, but getDvrStoreDefs
 * returns the map itself, so code that changes or iterates it needs to lock on it too.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		synchronized (dvrStoreDefs)
		{
			return dvrStoreDefs.get(name);
		}
	}

	public boolean containsDvrStoreDef(String name)
	{
		synchronized (dvrStoreDefs)
		{
			return dvrStoreDefs.containsKey(name);
		}
	}
}
