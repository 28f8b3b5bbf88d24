/*
 * Publishing hook. play receives the connection, an OutputStream and an array of timecodes.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public void play(INetConnection netConnection, OutputStream out, long[] timecodes);
}
