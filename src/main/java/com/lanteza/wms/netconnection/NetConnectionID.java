package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int netConnectionId)
	{
		this.netConnectionId = netConnectionId;
	}

	public synchronized int incNetConnectionID()
	{
		return netConnectionId++;
	}
}
