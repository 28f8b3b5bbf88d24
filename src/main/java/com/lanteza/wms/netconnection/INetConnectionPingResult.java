/*
 * Receives a ping outcome: the time, the ping ID and whether the ping succeeded.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long time, int pingId, boolean success);
}
