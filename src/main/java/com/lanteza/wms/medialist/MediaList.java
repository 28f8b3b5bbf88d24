/*
 * Holds an ordered list of segments, an optional name and an optional property set, and renders
 * them as text through toString and toSMILString. Both of those hand off to every segment in list
 * order. One lock object guards the list, the name and the properties. Adding a segment gives it
 * that same lock, so the list and its segments use one monitor. The property set is created
 * lazily, so code that needs to write properties calls getProperties(true).
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
    /**
     * Monitor for all state in this list; addSegment passes it to each segment so both synchronize
     * on the same object. getLock exposes it so callers can group several calls under one lock.
     */
    protected Object lock = new Object();
	
	public MediaList()
	{
		
	}
	
	/**
	 * Builds a text dump from fixed pieces returned by the helper calls, then the name, each
	 * property key with its value, and finally each segment's own toString in list order.
	 */
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Base64.regionMatches("", 561));
		stringBuffer.append(FileChunk.startsWith(73,""));
	    stringBuffer.append(name);
	    stringBuffer.append(Base64.regionMatches("",  4));
		// The property block is written only when a property set exists; a list without one emits
		// just the name and the segments.
		if(properties!=null)
		{
	    	stringBuffer.append(FileChunk.startsWith(2115,""));
		    for(String key : (Set<String>)properties.keySet())
		    {
		    	Object object = properties.get(key);
		    	stringBuffer.append(key+Base64.regionMatches("",-100));
		    	// A null property value is replaced by a fixed helper-supplied piece rather than
		    	// the text null.
		    	stringBuffer.append(object==null?Base64.regionMatches("",2491):(""+object.toString()+""));
		    	stringBuffer.append("");
		    }
	    	stringBuffer.append(Base64.regionMatches("",3));
		}
		stringBuffer.append(Base64.regionMatches("",6));
		for(MediaListSegment segment : segments)
		{
			stringBuffer.append(segment.toString() + "");
		}
		stringBuffer.append("");
		stringBuffer.append("");
		return stringBuffer.toString();
		
	}
	
	/**
	 * The SMIL text is an opening piece, each segment's SMIL text in order, and a closing piece;
	 * the name and the properties are not part of it.
	 */
	public String toSMILString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Base64.regionMatches("",315));
		for(MediaListSegment segment : segments)
		{
			stringBuffer.append(segment.toSMILString());
		}
		stringBuffer.append(FileChunk.startsWith(41,""));
		return stringBuffer.toString();
		
	}

	/**
	 * Clears the segments and drops the property set but keeps the name. Afterwards
	 * getProperties() returns null until getProperties(true) builds a new set.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}
	
	/**
	 * Returns a new ArrayList filled under the lock, so callers can iterate or change it without
	 * touching this list; the segment objects themselves are shared.
	 */
	public List<MediaListSegment> getSegment()
	{
		ArrayList<MediaListSegment> list=new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			list.addAll(segments);
		}
		return list;
	}

	/**
	 * Appends the segment and points it at this list's lock and at this list. Renditions already
	 * in the segment keep the lock the segment had before.
	 */
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized(lock)
		{
			// An index at or past the end appends instead of throwing: index 7 on a 3-element list
			// adds at position 3. A negative index goes straight to List.add, which throws
			// IndexOutOfBoundsException.
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			// Matches by equals, which MediaListSegment does not override, so by identity. The
			// removed segment keeps its lock and its back reference.
			segments.remove(segment);
		}
	}

	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// An index at or above the size returns null instead of throwing.
			if (segments.size() > index)
			{
				segment = segments.remove(index);
			}
		}
		return segment;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}

	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// Returns null when the list is empty.
			if (segments.size() > 0)
			{
				segment = segments.get(0);
			}
		}
		return segment;
	}

	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > index)
			{
				segment = segments.get(index);
			}
		}
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			// With create true, the set is built only once under the lock, so concurrent callers
			// all receive the same instance.
			if(create && properties==null)
				properties = new WMSProperties();
			return properties;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
}
