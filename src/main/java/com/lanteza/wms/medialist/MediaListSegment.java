/*
 * Groups the renditions of one segment of a media list, keeps a back reference to the owning list
 * and optional properties, and renders itself by handing off to each rendition in order. A
 * rendition added here takes the segment's current lock. The segment takes its list's lock when it
 * is added to a list, so all three levels can share one monitor. Renditions added before the
 * segment joins a list keep the segment's earlier lock. Properties exist only after
 * getProperties(true) is called.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;
	
	public MediaListSegment()
	{
	}
	
	/**
	 * Writes a fixed opening piece, then the properties when a set exists, then each rendition's
	 * toString in order.
	 */
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Base64.regionMatches("",-15));
		if(properties!=null)
		{
	    	stringBuffer.append(Base64.regionMatches("",651));
		    for(String key : (Set<String>)properties.keySet())
		    {
		    	Object object = properties.get(key);
		    	stringBuffer.append(key+Base64.regionMatches("",31));
		    	// A null property value is replaced by a fixed helper-supplied piece.
		    	stringBuffer.append(object==null?FileChunk.startsWith(3,""):(""+object.toString()));
		    	stringBuffer.append("");
		    }
		    stringBuffer.append(FileChunk.startsWith(5,""));
		}
		stringBuffer.append(Base64.regionMatches("",99));
		for(MediaListRendition rendition : renditions)
		{
			stringBuffer.append(rendition.toString() + "");
		}
		stringBuffer.append("");
		stringBuffer.append("");
		return stringBuffer.toString();
	}
	
	/**
	 * The SMIL text is an opening piece, each rendition's SMIL element in order, and a closing
	 * piece; segment properties are left out.
	 */
	public String toSMILString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(FileChunk.startsWith(97,""));
		for(MediaListRendition rendition : renditions)
		{
			stringBuffer.append(rendition.toSMILString());
		}
		stringBuffer.append(FileChunk.startsWith(96,""));
		return stringBuffer.toString();
	}

	/**
	 * Returns a copy filled under the lock; changing it does not change the segment.
	 */
	public List<MediaListRendition> getRenditions()
	{
		ArrayList<MediaListRendition> list=new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			list.addAll(renditions);
		}
		return list;
	}

	/**
	 * Appends the rendition and binds it to this segment's lock and back reference, replacing any
	 * lock it had before.
	 */
	public void addRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	public void addRendition(int index, MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// An index at or beyond the size appends instead of throwing; a negative index goes to
			// List.add, which throws.
			if (index < renditions.size())
				renditions.add(index, rendition);
			else
				renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.remove(rendition);
		}
	}

	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			// An index at or above the size returns null instead of throwing.
			if (renditions.size() > index)
			{
				rendition = renditions.remove(index);
			}
		}
		return rendition;
	}
	
	/**
	 * Removes every rendition; the removed renditions keep their lock and back reference.
	 */
	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}

	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > 0)
			{
				rendition = renditions.get(0);
			}
		}
		return rendition;
	}

	public MediaListRendition getRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > index)
			{
				rendition = renditions.get(index);
			}
		}
		return rendition;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * MediaList.addSegment calls this with the list's lock; renditions added earlier keep the lock
	 * they were given.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * When create is true, builds the property set once under the lock; when create is false,
	 * returns null if no set exists yet.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if(create && properties==null)
				properties = new WMSProperties();
			return properties;
		}
	}
}
