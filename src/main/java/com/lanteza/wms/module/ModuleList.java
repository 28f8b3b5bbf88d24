/*
 * Registry of module items keyed by name and kept in insertion order. Every method locks the list.
 * put replaces any item already stored under the same name. getModuleItems returns a snapshot
 * copy, so callers can iterate it while others add items.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}

	public synchronized void put(String name, ModuleItem item)
	{
		moduleItems.put(name, item);
	}
}
