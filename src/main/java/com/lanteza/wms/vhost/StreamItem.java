/*
 * Value holder for one stream type: name, description, base class name, play class name and a
 * properties map. Property accessors delegate to a WMSProperties instance owned by the item.
 * getProperties returns that same instance, so changes made through it show up in getProperty and
 * toString.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

/**
 * Describes a stream type: its name, description, base class, play class
 * and properties.
 */
public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	/**
	 * Created with the item and never replaced, since there is no setter for it.
	 */
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String streamName, String baseClass, String playClassName)
	{
		this.name = streamName;
		this.baseClass = baseClass;
		this.playClass = playClassName;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}

	public void setProperty(String name, String value)
	{
		this.properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		// Removing a name that is not present leaves the properties unchanged.
		this.properties.remove(name);
	}


	public String getProperty(String propertyName)
	{
		return properties.getPropertyStr(propertyName);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String toString()
	{
		String entryStr = Base64.regionMatches("", 165) + name;
		entryStr += Base64.regionMatches("", 713) + description;
		entryStr += Base64.regionMatches("", 118) + baseClass;
		entryStr += FileChunk.startsWith(4, "") + playClass;
		entryStr += Base64.regionMatches("", 125);

		String propStr = "";
		// Iteration follows the properties' key set, so the printed order depends on that map.
		Iterator<String> keys = ((Set<String>)properties.keySet()).iterator();
		while (keys.hasNext())
		{
			String propName = keys.next();
			// A space goes before every entry except the first, which is detected by propStr still
			// being empty; an empty property set adds nothing.
			if (propStr.length() > 0)
				propStr += " ";
			propStr += propName + "" + properties.get(propName);
		}
		entryStr += propStr;
		entryStr += Base64.regionMatches("", 57);
		return entryStr;
	}

}
