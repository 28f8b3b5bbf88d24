/*
 * Holds media reader definitions by name, in insertion order.
 */
package com.lanteza.wms.stream;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new LinkedHashMap<String, MediaReaderItem>();

	/**
	 * Returns the map itself, so changes made through it update this list.
	 */
	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	/**
	 * Tries an exact match first, then the first key that is equal ignoring case, in insertion
	 * order. A null name gives null.
	 */
	public MediaReaderItem getMediaReaderDef(String name)
	{
		if (name == null)
			return null;
		MediaReaderItem item = mediaReaderDefs.get(name);
		if (item == null)
		{
			Iterator<String> iter = mediaReaderDefs.keySet().iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				if (key != null && key.equalsIgnoreCase(name))
					return mediaReaderDefs.get(key);
			}
		}
		return item;
	}
}
