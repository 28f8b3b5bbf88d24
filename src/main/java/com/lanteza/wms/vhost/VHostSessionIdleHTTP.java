/*
 * Idle check for HTTP sessions. On each tick it compares the time since the session's last I/O or
 * idle event with the virtual host's keep-alive timeout. Once that timeout is reached, it raises
 * the session's idle count and fires a session-idle event through the session's filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{	
	public VHostSessionIdleHTTP(VHostSessionHolder vhostSessionHolder)
	{
		super(vhostSessionHolder);
	}
	
	public void onIdle(long currentTime)
	{
		try
		{
			long httpkeepAliveTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			// The later of the two times is used, so the timer restarts after each idle event.
			// With a 10000 ms timeout and no traffic, the event repeats about every 10000 ms
			// rather than on every tick.
			long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A timeout of zero or less turns the check off, and a last time of zero skips it.
			if (httpkeepAliveTimeout > 0 && lastTime != 0 && (currentTime - lastTime) >= httpkeepAliveTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				
				// Fire event to listeners only
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.regionMatches("", 94 - 77)+e.toString());
		}
	}
}
