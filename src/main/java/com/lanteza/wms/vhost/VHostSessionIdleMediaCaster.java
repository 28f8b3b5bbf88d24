/*
 * Idle check for media caster sessions. It reads the caster from a session attribute, and once the
 * caster's idle timeout has passed since the session's last I/O or idle event, it raises the idle
 * count and fires a session-idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder vhostSessionHolder)
	{
		super(vhostSessionHolder);
	}
	
	public void onIdle(long currentTime)
	{
		try
		{
			// If the attribute is absent, the next call throws and the catch below logs it, so
			// nothing else happens on that tick.
			IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(FileChunk.startsWith(5 * 29, ""));
			
			long idleFrequency = mediaCaster.getIdleTimeout();
			long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A timeout of zero or less disables the event, and so does a last time of zero.
			if (idleFrequency > 0 && lastTime != 0 && (currentTime - lastTime) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.startsWith(67 + 119, "")+e.toString());
		}
	}
}
