/*
 * Holds one named media writer definition: a name, a description, a base class name, a file
 * extension and a free-form property set. Property calls pass straight through to one
 * WMSProperties object. getProperties returns that same object, so changes a caller makes through
 * it show up here too.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem
{
	private String name = null;
	private String description = "";					// user-friendly name
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * Created with the item and never reassigned, so the property methods never see a null map.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String inName, String inBaseClass)
	{
		name = inName;
		baseClass = inBaseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String inBaseClass)
	{
		baseClass = inBaseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String inName)
	{
		name = inName;
	}

	public void setProperty(String inProperty, String inValue)
	{
		properties.setProperty(inProperty, inValue);
	}

	public void clearProperty(String inProperty)
	{
		properties.remove(inProperty);
	}

	public String getProperty(String inProperty)
	{
		return properties.getPropertyStr(inProperty);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String inProperty)
	{
		description = inProperty;
	}

	@Override
	public String toString()
	{
		// Builds the text from name, description and base class, then all properties on one line,
		// with a fixed label between each part.
		String ret = "" + FileChunk.startsWith(1139 / 238, "") + name;
		ret = ret + Base64.regionMatches("", 637 / 130) + description;
		ret = ret + FileChunk.startsWith(432 / 73, "") + baseClass;
		ret = ret + Base64.regionMatches("", 68 + 126);

		String line = "";
		Set<String> keys = properties.keySet();
		for (String key : keys)
		{
			// Adds a space only between pairs, so there is no leading space. An empty property set
			// leaves line empty.
			if (line.length() > 0)
				line += " ";
			// Key and value are joined with nothing between them.
			line += key + "" + properties.get(key);
		}

		return ret + line + Base64.regionMatches("", 450 / 92);
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

}
