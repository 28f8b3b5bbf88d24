/*
 * Holds per-vhost HTTP streamer state: the session collection, a GUID mixed into per-URL
 * encryption keys, and an idle hook. After init registers it with the vhost's idle workers, onIdle
 * queues one timeout sweep at a time on the handler thread pool, spaced at least idleInterval
 * apart. shutdown unregisters the hook.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	/**
	 * Minimum gap, in the units of onIdle's nowTime, between two queued sweeps.
	 */
	private int idleInterval = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;

	@NoMBean
	public void doWatchdog()
	{
		if (sessions != null)
			sessions.doWatchdog();
	}

	public HTTPStreamerContext(IVHost vHost)
	{
		this.vHost = vHost;
		sessions = new HTTPStreamerSessions(vHost);
		guid = UUID.randomUUID().toString();
	}

	public void regenerateGuid()
	{
		synchronized (guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}

	public String getGuid()
	{
		synchronized (guid)
		{
			return guid;
		}
	}

	/**
	 * MD5 yields 16 bytes, so the key is the whole digest of the GUID, application name, instance
	 * name and URL. The key therefore changes when the GUID is regenerated, and it is null when
	 * hashing returns null.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String url)
	{
		byte[] ekey = null;
		byte[] hash = MD5DigestUtils.generateHashBytes(getGuid() + "" + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + url);
		if (hash != null)
		{
			ekey = new byte[16];
			System.arraycopy(hash, 0, ekey, 0, ekey.length);
		}
		return ekey;
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void onIdle(long nowTime)
	{
		// The first call always passes; after that, with the last sweep queued at 1000, a call at
		// 1400 is skipped and a call at 1500 proceeds.
		if (lastIdleTime == -1 || (nowTime - lastIdleTime) >= idleInterval)
		{
			boolean queueWorker = false;
			synchronized (idleLock)
			{
				// The queued flag is set here and cleared by the worker under the same lock, so
				// the single worker instance is not submitted again while it is pending or
				// running.
				if (!idleWorker.queued)
				{
					idleWorker.queued = true;
					idleWorker.queuedTime = nowTime;
					queueWorker = true;
				}
			}

			if (queueWorker)
			{
				// lastIdleTime advances only when a worker is actually queued, so a skipped call
				// does not push back the next sweep.
				lastIdleTime = nowTime;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}
	
	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);		
	}

	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);		
	}
	
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean queued = false;
		long queuedTime = -1;

		public void run()
		{
			try
			{
				// Passes the time the sweep was queued, not the time it runs.
				sessions.checkTimeout(queuedTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.regionMatches("", 11 + 13) + e.toString());
			}

			// Cleared after the sweep even when it threw, which lets the next onIdle queue again.
			synchronized (idleLock)
			{
				queued = false;
			}
		}
	}
}
