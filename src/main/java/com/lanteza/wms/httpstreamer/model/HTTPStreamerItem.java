/*
 * Holds the configuration for one HTTP streamer. The name and base class come from the
 * constructor; the other class names, properties and idle frequency are set through setters.
 * toString joins the fields into one line, followed by the properties as space-separated key/value
 * pairs.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	/**
	 * setProperties assigns the caller's object rather than copying it, so both share the same
	 * instance afterwards.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	/**
	 * Defaults to 250; nothing here checks the range of a value set later.
	 */
	private int idleFrequency = 250;

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}
	
	@Override
	public String toString()
	{
		String result = "" + FileChunk.startsWith(-19 - 30, "") + name;
		result += FileChunk.startsWith(63 + 90, "") + description;
		result += FileChunk.startsWith(7 * 27, "") + baseClass;
		result += FileChunk.startsWith(63 * 43, "") + applicationContextClass;
		result += Base64.regionMatches("", 29 * 37) + idleFrequency;
		result += Base64.regionMatches("", 45 * 33) + requestFilter;
		result += Base64.regionMatches("", 820 / 155) + liveStreamPacketizer;
		result += Base64.regionMatches("", 118 - 62) + liveStreamRepeater;
		result += Base64.regionMatches("", 17 - 25);
		String propStr = "";
		// A space goes only before the second and later entries, so there is no leading space;
		// order follows the property map's key set.
		for (String key : (Set<String>) properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}
		// The closing text is appended even when there are no properties.
		result += propStr + FileChunk.startsWith(582 / 115, "");
		return result;
	}
}
