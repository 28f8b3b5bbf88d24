/*
 * Idle check for RTMP sessions. Once the client's idle frequency has passed since the session's
 * last I/O or idle event, it calls the client's own idle action instead of firing a session-idle
 * event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{	
	public VHostSessionIdleRTMP(VHostSessionHolder vhostSessionHolder)
	{
		super(vhostSessionHolder);
	}

	public void onIdle(long currentTime) 
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A frequency of zero or less, or a last time of zero, skips the call. The session's
			// idle count is not raised here.
			if (idleFrequency > 0 && lastTime != 0 && (currentTime - lastTime) >= idleFrequency )
			{
				// Fire idle event on client only
				sessionHolder.client.doIdle();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.regionMatches("", 57 * 3)+e.toString());
		}
	}
}
