/*
 * Holds one media caster definition: name, stream type, implementing class name, description,
 * connection and keep-alive times, and free-form properties that MediaCaster.init copies first
 * into its own set. Static helpers build and split the composite id strings that join a source
 * stream with its context and extension.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class MediaCasterItem
{
	private String				name;
	private String				description				= "";
	private String				streamType				= null;
	private WMSProperties		properties				= new WMSProperties();
	/**
	 * Both times default to 2000; MediaCaster.getIdleTimeout returns connectionTimeout.
	 */
	private int					connectionTimeout		= 2000;
	private int					keepAliveTime			= 2000;
	/**
	 * The class name MediaCasterFactory loads with Class.forName; the constructor sets it.
	 */
	private String 				baseClass 				= "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		super();
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		// Removes the key entirely rather than storing an empty value.
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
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
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * Returns sourceStream unchanged only when both contextStr and streamExt are null. Otherwise
	 * it joins context, extension and source in that order, and string concatenation writes a lone
	 * null argument as the text null.
	 */
	public static String getIdString(String sourceStream, String contextStr, String streamExt)
	{
		String idString;
		if (contextStr == null && streamExt == null)
			idString = sourceStream;
		else
			idString = "" + contextStr + "" + streamExt + "" + sourceStream;

		return idString;
	}

	/**
	 * For the prefixed form, the name is the text after the located marker, and the part from
	 * index 1 up to the marker is split by a separator. Packetizer and repeater are set from the
	 * first two pieces only when there are at least two; any other string becomes the name
	 * unchanged.
	 */
	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId id = new MediaCasterStreamId();

		if (idString.startsWith(""))
		{
			int il = idString.indexOf("");
			id.name = idString.substring(il + 1);
			String[] ids = idString.substring(1, il).split(Base64.regionMatches("", 15 * 57));
			if (ids.length >= 2)
			{
				id.liveStreamPacketizer = ids[0];
				id.liveStreamRepeater = ids[1];
			}
		}
		else
		{
			id.name = idString;
		}

		return id;
	}

	/**
	 * Returns its argument unchanged.
	 */
	public String idStringToName(String idString)
	{
		return idString;
	}

	/**
	 * Writes the fields in a fixed order, then each property as key and value in keySet iteration
	 * order.
	 */
	public String toString()
	{
		String str = "";
		
		str += "" + FileChunk.startsWith(999 / 160, "") + name;
		str += FileChunk.startsWith(57 * 25, "") + description;
		str += Base64.regionMatches("", 40 + 100) + baseClass;
		str += Base64.regionMatches("", -59 - 60) + streamType;
		str += Base64.regionMatches("", 22 + 122) + connectionTimeout;
		str += FileChunk.startsWith(23 * 7, "") + keepAliveTime;
		str += Base64.regionMatches("", 43 * 55);
		
		String propstr = "";
		Iterator<String> iter = properties.keySet().iterator();
		while(iter.hasNext())
		{
			// A space goes only between entries, never before the first one.
			if(propstr.length() > 0)
				propstr += " ";
			String key = iter.next();
			propstr += key + "" + properties.get(key);
		}
		
		str += propstr;
		
		str += FileChunk.startsWith(494 / 96, "");
		
		return str;
	}
}
