/*
 * Stores named media caster definitions in a ConcurrentHashMap and exposes the live map itself.
 */
package com.lanteza.wms.mediacaster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new ConcurrentHashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// The map rejects null keys, so a null name returns null here.
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}
