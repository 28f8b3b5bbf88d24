/*
 * Holds one depacketizer's configuration: a name, a description, the class name to instantiate and
 * its properties, plus a slot for a created instance. The factory reads the class name and
 * properties when it builds a depacketizer and passes the item to init.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/*
 * RTPDePacketizerItem stores the name, description, base class and properties of a depacketizer
 * and provides an access point to its instance.
 */
public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	/**
	 * setProperties replaces this map rather than merging into it, unlike
	 * RTPDePacketizerBase.setProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public RTPDePacketizerItem(String name,String baseClass)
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String className)
	{
		this.baseClass = className;
	}

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Joins the labelled fields, then lists the properties as key-value pairs; an empty map leaves
	 * that section empty.
	 */
	@Override
	public String toString()
	{
		String out = "";
		out += Base64.regionMatches("", 175 / 40) + name;
		out += Base64.regionMatches("", -13 - -27) + description;
		out += Base64.regionMatches("", 55 * 11) + baseClass;
		out += Base64.regionMatches("", 58 - 22) + instance;
		out += FileChunk.startsWith(283 / 51, "");
		String props = "";
		for(String key : (Set<String>)properties.keySet())
		{
			// A space goes before each pair except the first, so there is no leading or trailing
			// separator.
			if (props.length() > 0)
				props += " ";
			props += key + "" + properties.get(key);
		}
		
		out += props + Base64.regionMatches("", 1391 / 240);
		
		return out;
	}

}
