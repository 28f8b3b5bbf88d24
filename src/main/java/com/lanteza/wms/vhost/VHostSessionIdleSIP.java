/*
 * Idle check for SIP sessions that uses the same rule as the RTSP check. It resolves an RTP
 * session from the RTSP session id in the session info, caches that session's idle frequency, and
 * prefers it over the host's RTP idle frequency when positive. Once the chosen interval passes
 * since the last I/O or idle event, it raises the idle count and fires a session-idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1L;	
	/**
	 * The starting value of -1 keeps the lookup running. Any non-negative result, 0 included, is
	 * kept and ends the lookup.
	 */
	public long sessionIdleTimeout = -1L;
	
	public VHostSessionIdleSIP(VHostSessionHolder vhostSessionHolder)
	{
		super(vhostSessionHolder);
	}
	
	public void onIdle(long currentTime)
	{
		try
		{
			if (sessionHolder.vhost != null)
			{
				// While nothing has been cached, each tick tries the lookup again. A missing info,
				// session id or RTP session leaves the value at -1.
				if (sessionIdleTimeout < 0)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.regionMatches("", 53 * 23));
					if (sessionInfo != null)
					{
						String sessionId = sessionInfo.getRTSPSessionId();
						if (sessionId != null)
						{
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(sessionId);
							if (rtpSession != null)
							{
								int rtpSessionIdleTimeout = rtpSession.getIdleFrequency();
								if (rtpSessionIdleTimeout >= 0)
									sessionIdleTimeout = rtpSessionIdleTimeout;
							}
						}
					}
				}
				
				long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
				// Only a positive cached value overrides the host setting, so with a cached 0 and
				// a host value of 45000 the timeout is 45000.
				if (sessionIdleTimeout > 0)
					idleFrequency = sessionIdleTimeout;
				
				long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				// Either frequency being zero or less turns the event off. A last time of zero
				// means no activity has been seen yet.
				if (idleFrequency > 0 && lastTime != 0 && (currentTime - lastTime) >= idleFrequency)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					
					// Fire event to listeners only
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.regionMatches("", -15 - -56)+e.toString());
		}
	}
}
