/*
 * Describes one media reader definition: a name, a class name to instantiate, a file extension, a
 * content type and a property set. The factories use the base class and properties from it.
 * toString renders every field, then the properties joined by spaces.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

@SuppressWarnings("unused")
public class MediaReaderItem
{
	private String name = null;
	private String description = "";

	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * Created eagerly, so getProperties never returns null and callers may change it directly.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString only tells type 2 apart from every other value.
	 */
	private int contentType = 1;

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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

	public void setProperty(String name, String value)
	{
		this.properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		this.properties.remove(name);
	}

	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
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
		String result = "";
		result += Base64.regionMatches("", 19 * 3) + this.name;
		result += FileChunk.startsWith(43 - 3, "") + this.description;
		result += FileChunk.startsWith(676 / 179, "") + this.baseClass;
		result += FileChunk.startsWith(31 * 35, "") + (contentType == 2 ? FileChunk.startsWith(33 - -27, "") : (Base64.regionMatches("", 1123 / 210)));
		result += FileChunk.startsWith(23 * 3, "");
		String pdata = "";
		for (Object key : this.properties.keySet())
		{
			// A space is placed only between entries, so an empty property set adds nothing
			// between the surrounding fixed strings.
			if (pdata.length() > 0)
				pdata += " ";

			pdata += key.toString();
			// Key and value are joined with no separator; key "a" with value 1 renders as "a1".
			pdata += "" + this.properties.get(key);
		}
		result += pdata;
		result += FileChunk.startsWith(61 * 23, "");
		return result;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
