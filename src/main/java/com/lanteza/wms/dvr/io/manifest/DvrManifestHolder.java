/*
 * A named set of typed manifest properties. Boolean, int and long values are boxed into one
 * WMSProperties instance and read back with a caller-supplied default for absent keys.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

public class DvrManifestHolder
{
	private String name = null;
	/**
	 * Each holder creates its own properties instance, so this field is never null.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrManifestHolder(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, boolean value)
	{
		properties.setProperty(key, Boolean.valueOf(value));
	}

	public void setProperty(String key, int value)
	{
		properties.setProperty(key, Integer.valueOf(value));
	}

	public void setProperty(String key, long value)
	{
		properties.setProperty(key, Long.valueOf(value));
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		return properties.getPropertyBoolean(key, defaultValue);
	}

	public int getPropertyInt(String key, int defaultValue)
	{
		return properties.getPropertyInt(key, defaultValue);
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		return properties.getPropertyLong(key, defaultValue);
	}

	@Override
	public String toString()
	{
		// Includes the name and every stored property, which makes the holder readable in log
		// output.
		return "{DvrManifestHolder: name:" + name + " properties:" + properties + "}";
	}
}
