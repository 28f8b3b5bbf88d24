/*
 * Null-tolerant collection helpers: null counts as empty and as size zero. The floor lookups on a
 * Long-keyed TreeMap return the greatest key, or that key's value, at or below the given key. They
 * return null when the map is null or no such key exists; with keys 10 and 20, key 15 gives 10.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static <V> Long floorKey(TreeMap<Long, V> map, long key)
	{
		if (map == null)
			return null;
		return map.floorKey(Long.valueOf(key));
	}

	public static <V> V floorValue(TreeMap<Long, V> map, long key)
	{
		if (map == null)
			return null;
		Map.Entry<Long, V> entry = map.floorEntry(Long.valueOf(key));
		return entry == null ? null : entry.getValue();
	}
}
