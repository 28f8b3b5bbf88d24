package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	public synchronized long incTotalSize(int inc)
	{
		size += inc;
		remaining += inc;
		return remaining;
	}

	public synchronized long decRemaingSize(long dec)
	{
		remaining -= dec;
		if (remaining < 0)
			remaining = 0;
		return remaining;
	}

	public synchronized int incPacketCount()
	{
		return ++packetCount;
	}

	public synchronized int decPacketCount()
	{
		if (packetCount > 0)
			packetCount--;
		return packetCount;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized long getSendTime()
	{
		return sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized long getCompleteTime()
	{
		return completeTime;
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}
}
