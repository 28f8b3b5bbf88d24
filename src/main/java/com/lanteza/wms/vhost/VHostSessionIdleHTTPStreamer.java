/*
 * Idle check for HTTP streaming sessions, timed by the idle frequency of the streamer adapter held
 * in the session's info attribute. When that interval has passed since the last idle event, it
 * raises the idle count and fires a session-idle event down the filter chain. A missing host,
 * session, info or adapter skips the tick, and any exception is logged rather than passed on.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder vhostSessionHolder)
	{
		super(vhostSessionHolder);
	}
	
	public void onIdle(long currentTime) 
	{
		try
		{
			if (sessionHolder.vhost != null && sessionHolder.session != null)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(FileChunk.startsWith(61 * 25, ""));
				if (sessionInfo != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
					if (httpStreamerAdapter != null)
					{
						long idleFrequency = httpStreamerAdapter.getIdleFrequency();
						// lastTime only gates the check, and zero skips it. The elapsed time is
						// measured from the last idle event alone, so traffic does not postpone
						// the event. Example: frequency 2000, last idle at 10000 and current time
						// 12000 fires even if data arrived at 11900.
						long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
						long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
						if (idleFrequency > 0 && lastTime != 0 && (currentTime - lastIdleTime) >= idleFrequency)
						{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							
							// Fire event to listeners only
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.startsWith(11 * 29, "")+e.toString());
		}
	}
}
