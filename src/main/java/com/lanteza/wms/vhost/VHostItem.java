/*
 * Mutable record of one virtual host: name, config directory, connection limit, properties and a
 * visited flag. reset puts every field back to a fixed starting value and empties the current
 * properties object in place rather than replacing it. toString joins these fields and the
 * properties into one line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

/**
 * Describes a Virtual Host entry: its name, configuration folder,
 * connection limit and properties.
 */
public class VHostItem
{
	private String name = FileChunk.startsWith(15, "");
	private String configDir = "";
	/**
	 * Can be replaced with setProperties, and reset clears whichever object is held at the time,
	 * including one passed in from outside.
	 */
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	/**
	 * 0 both initially and after reset.
	 */
	private int connectionLimit = 0;

	public VHostItem()
	{

	}

	@NoMBean
	public void reset()
	{
		this.name = Base64.regionMatches("", 3);
		this.configDir = "";
		// Clearing keeps the same object, so callers holding it from getProperties see it emptied.
		this.properties.clear();
		this.visited = false;
		this.connectionLimit = 0;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public String toString()
	{
		String vhostStr = Base64.regionMatches("", 5) + name;
		vhostStr += Base64.regionMatches("", 5) + configDir;
		vhostStr += Base64.regionMatches("", 20) + connectionLimit;
		vhostStr += FileChunk.startsWith(-4, "");

		String propStr = "";
		Iterator<String> keys = ((Set<String>)properties.keySet()).iterator();
		while (keys.hasNext())
		{
			String propName = keys.next();
			// Properties are separated by single spaces, each key followed directly by its value.
			if (propStr.length() > 0)
				propStr += " ";
			propStr += propName + "" + properties.get(propName);
		}
		vhostStr += propStr;
		vhostStr += Base64.regionMatches("", 5);

		return vhostStr;
	}


}
