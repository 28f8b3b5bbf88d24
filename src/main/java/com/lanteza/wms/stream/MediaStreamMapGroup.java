/*
 * Holds a named group of unique stream names, guarded by locking the name set itself. Every add or
 * remove drops the cached hash string, and toHashString rebuilds it on demand from the group name
 * and the sorted stream names. getNames returns a separate set, so the caller's changes do not
 * reach the group. The media list and properties are plain holders; properties exist only once
 * getProperties(true) creates them.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	private Set<String> names = new HashSet<String>();
	/**
	 * Defaults to a fixed string until setName is called.
	 */
	private String name = Base64.regionMatches("", 25 * 7);
	private long id = -1;
	private String hashString = null;

	private MediaList mediaList = null;
	private WMSProperties properties = null;

	public MediaStreamMapGroup()
	{

	}

	public boolean add(String streamName)
	{
		boolean result = false;
		synchronized (names)
		{
			// The cache is cleared even when the add changes nothing, such as a duplicate name.
			this.hashString = null;
			result = names.add(streamName);
		}

		return result;
	}

	public boolean addAll(Collection<String> coll)
	{
		boolean result = false;
		synchronized (names)
		{
			this.hashString = null;
			result = names.addAll(coll);
		}
		return result;
	}

	public boolean remove(String streamName)
	{
		boolean result = false;
		synchronized (names)
		{
			this.hashString = null;
			result = names.remove(streamName);
		}
		return result;
	}

	public boolean contains(String streamName)
	{
		boolean result = false;
		synchronized (names)
		{
			result = names.contains(streamName);
		}
		return result;
	}

	public void addNamesToSet(Set<String> set)
	{
		synchronized (names)
		{
			set.addAll(names);
		}
	}

	public Set<String> getNames()
	{
		Set<String> result = new HashSet<String>();
		synchronized (names)
		{
			result.addAll(names);
		}
		return result;
	}

	/**
	 * Result is the group name followed by the stream names in sorted order, with no separators;
	 * name "g" with streams {"b","a"} gives "gab". Because there are no separators, different
	 * groups can yield the same string.
	 */
	public String toHashString()
	{
		synchronized (names)
		{
			// A cached value is returned at once; otherwise the string is built under a second
			// lock from the names present at that moment.
			if (hashString != null)
				return hashString;
		}

		// setName does not clear the cache, so a cached string keeps the old name until the names
		// next change.
		String result = name + "";
		List<String> streams = new ArrayList<String>();
		synchronized (names)
		{
			streams.addAll(names);
			Collections.sort(streams);
			for (String streamName : streams)
			{
				result += streamName + "";
			}
			hashString = result;
		}
		return result;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		// May return null; use getProperties(true) when a property set is required.
		return properties;
	}

	public WMSProperties getProperties(boolean create)
	{
		if (create && properties == null)
			properties = new WMSProperties();

		return properties;
	}

}
