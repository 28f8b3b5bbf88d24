/*
 * Holds media writer definitions by name, in insertion order.
 */
package com.lanteza.wms.stream;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new LinkedHashMap<String, MediaWriterItem>();

	/**
	 * Returns the map itself, so changes made through it update this list.
	 */
	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	/**
	 * Tries an exact match first, then the first key that is equal ignoring case, in insertion
	 * order. A null name gives null.
	 */
	public MediaWriterItem getMediaWriterDef(String name)
	{
		if (name == null)
			return null;
		MediaWriterItem item = mediaWriterDefs.get(name);
		if (item == null)
		{
			Iterator<String> iter = mediaWriterDefs.keySet().iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				if (key != null && key.equalsIgnoreCase(name))
					return mediaWriterDefs.get(key);
			}
		}
		return item;
	}
}
