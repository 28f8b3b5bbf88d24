/*
 * Idle check for net connection sessions. When the connection has an idle handler and its idle
 * frequency has elapsed since the session's last idle event, it runs the connection's idle action.
 * On every tick it then lets the connection check its ping timeout and last idle ping.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder vhostSessionHolder)
	{
		super(vhostSessionHolder);
	}
	
	public void onIdle(long currentTime)
	{
		try
		{
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(FileChunk.startsWith(118 + 62, ""));

			// There is no guard against a frequency of zero or less here, so such a value makes
			// the condition true on every tick while a handler is set.
			if (netConnection.getIdleHandler() != null && (currentTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE)) >= netConnection.getIdleFrequency())
			{
				netConnection.doIdle();
			}
			
        	// These two checks run on every tick, whether or not doIdle ran.
        	netConnection.checkPingTimeout();
        	netConnection.checkLastIdlePing();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.startsWith(33 * 49, "")+e.toString());
		}
	}
	
}
