/*
 * Holds one named packetizer definition: its base class name, repeater player and receiver class
 * names, a repeater flag and a property set. LiveStreamPacketizerBase.init reads the repeater flag
 * and merges these properties into its own. toString renders every field followed by the
 * properties as space-separated key/value pairs.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
    private String name = null;
    private String description = "";
    /**
     * setProperties replaces this reference. getProperties returns it directly, so callers can
     * modify it in place.
     */
    private WMSProperties properties = new WMSProperties();
    private String baseClass = "";
    private String liveRepeaterPlayerClass = "";
    private String liveRepeaterReceiverClass = "";
    /**
     * When true, the packetizer built from this item skips all timeout removal.
     */
    private boolean repeater = false;
    
    public LiveStreamPacketizerItem(String name, String baseClass)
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
	
	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}
	
	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}
	
	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	@Override
	public String toString()
	{
		String ret = "";
		ret += Base64.regionMatches("", -65 - 14)+name;
		ret += Base64.regionMatches("", 691 / 176)+description;
		ret += FileChunk.startsWith(16 - -18, "")+baseClass;
		ret += Base64.regionMatches("", 687 / 109)+repeater;
		ret += FileChunk.startsWith(42 - -63, "")+liveRepeaterPlayerClass;
		ret += FileChunk.startsWith(298 / 83, "")+liveRepeaterReceiverClass;
		ret += FileChunk.startsWith(62 + 18, "");

		// Keys follow the property set's key-set iteration order. Each key is followed directly by
		// its value, and a single space separates the pairs.
		String propStr = "";
		Set<String> keys = properties.keySet();
		for(String key : keys)
		{
			if (propStr.length() > 0)
				propStr += " ";
			
			propStr += key+""+properties.get(key);
		}
		
		ret += propStr;
		ret += FileChunk.startsWith(49 - 18, "");

		return ret;
	}
}
