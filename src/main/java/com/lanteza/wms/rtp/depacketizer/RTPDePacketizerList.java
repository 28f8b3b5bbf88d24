package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> dePacketizers = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		dePacketizers.put(name, item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizers.get(name);
	}

	public synchronized boolean exists(String name)
	{
		return dePacketizers.containsKey(name);
	}

	public synchronized RTPDePacketizerItem remove(String name)
	{
		return dePacketizers.remove(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		return new ArrayList<String>(dePacketizers.keySet());
	}
}
