/*
 * Tracks one cast stream: it creates its media caster lazily on first need, keeps the registered
 * players, and destroys the stream once it sits idle. init must run before any call that creates
 * the caster, because creation reads the caster item and stream map that init stores. acquire and
 * release keep a lock count, and release, unregisterPlayer and acquireAndRelease stamp the last
 * activity time. doWatchdog shuts the stream down when there are no locks and no players and that
 * time is older than the configured keep-alive. State is guarded by one internal lock object,
 * while player registration, shutdown and their notifications run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = FileChunk.startsWith(147,"");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int lockCount = 0;
	private long lastActivityTime = 0;
	/**
	 * Monitor for valid, players, lockCount, lastActivityTime and the caster reference; callers
	 * can reach it through getLock.
	 */
	private Object lock = new Object();
	private long uniqueId = -1;

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{	
		boolean ret = false;
		synchronized(lock)
		{
			ret = valid;
		}
		return ret;
	}
	
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	public IMediaCaster getMediaCaster()
	{
		IMediaCaster ret = null;
		synchronized(lock)
		{
			ret = mediaCaster;
		}
		return ret;
	}
	
	/**
	 * Creation and the create notification both happen under the lock, so concurrent callers share
	 * one caster; with create false this only reads the current reference, which may be null.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean create)
	{
		IMediaCaster ret = null;
		synchronized(lock)
		{
			if (mediaCaster == null && create)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			ret = mediaCaster;
		}
		return ret;
	}
	/**
	 * Creates the caster if needed; the players list ignores duplicates, but the caster and
	 * application are notified on every call.
	 */
	public void registerPlayer(IMediaStreamPlay iPlayer)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
		if (mediaCaster == null)
			return;
		synchronized(lock)
		{
			if (!players.contains(iPlayer))
				players.add(iPlayer);
		}
		mediaCaster.registerPlayer(iPlayer);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, iPlayer);
	}
	public void unregisterPlayer(IMediaStreamPlay iPlayer)
	{
		// Passing false means unregistering never starts a caster that doesn't exist yet.
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;
		synchronized(lock)
		{
			if (players.contains(iPlayer))
				players.remove(iPlayer);
			// Stamps the time from which doWatchdog measures the keep-alive.
			lastActivityTime = System.currentTimeMillis();
		}
		mediaCaster.unregisterPlayer(iPlayer);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, iPlayer);
	}
	
	/**
	 * Returns true when it shut the stream down itself; otherwise it returns the caster's own
	 * watchdog result.
	 */
	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		
		if (mediaCaster == null)
			return false;
		
		boolean ret = false;
		
		long currentTimeMillis = System.currentTimeMillis();
		
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();

		// test to see if we should destroy the stream
		synchronized(lock)
		{
			if (lockCount == 0)
			{
				if (players.size() == 0)
				{
					if (keepAliveTime > 0)
					{
						long timdDiff = currentTimeMillis - lastActivityTime;
						// With a keep-alive of 30000 ms and last activity at 10000, a check at
						// 45000 gives 35000 and shuts down; a time of 0 means no release,
						// unregister or acquireAndRelease has happened yet, so the stream never
						// expires by time.
						if (lastActivityTime > 0 && timdDiff > keepAliveTime)
						{
							ret = true;
							valid = false;
						}
					}
				}
			}
		}

		if (ret)
		{
			// shut down outside of the lock
			shutdown(false);
		}
		else
		{
			ret = mediaCaster.doWatchdog();
		}
		return ret;
	}
	

	public void reset()
	{		
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		
		if (mediaCaster == null)
			return;
		mediaCaster.forceReset();
	}

	
	/**
	 * Marks the item invalid and drops its players before shutting the caster down. Exceptions
	 * from the caster shutdown and from the destroy notification are each discarded, so a failure
	 * in one doesn't skip the other. Does nothing if no caster was ever created.
	 */
	public void shutdown(boolean force)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		
		if (mediaCaster == null)
			return;

		synchronized(lock)
		{
			valid = false;
			players.clear();
		}
		try
		{
			mediaCaster.shutdown(force);
		}
		catch(Exception e)
		{}
		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
		}
		catch (Exception e)
		{}
	}
	
	public int getPlayerCount()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = players.size();
		}
		return ret;
	}

	
	public int getLockCount()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = lockCount;
		}
		return ret;
	}
	
	/**
	 * Refreshes the activity time without touching the lock count, so the caster is created but
	 * stays subject to the keep-alive timeout.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastActivityTime = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}
	
	/**
	 * Each acquire is meant to be paired with one release; while the count is above zero,
	 * doWatchdog never destroys the stream.
	 */
	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
		getOrCreateMediaCaster(true);
	}
	
	/**
	 * Only decrements and stamps the time; any teardown is left to doWatchdog's keep-alive check.
	 */
	public void release()
	{
		synchronized(lock)
		{
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}
	
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
