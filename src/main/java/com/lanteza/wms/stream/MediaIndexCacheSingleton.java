/*
 * Keeps index items per application and reader path, keyed by the app name joined to the reader's
 * path. New items enter a pending map through addPending and only become visible to get after
 * doWatchdog runs. doWatchdog first evicts entries idle longer than TIMEOUT, then moves pending
 * items into the live map. A pending item replaces a live one only when the checksums differ or it
 * has a larger extent. get hands back a live item only while its stored checksum still matches the
 * reader's current one. Both maps are locked on the map objects themselves; shutdown clears and
 * nulls them and drops the instance, so the next getInstance builds a fresh one.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton
{
	private static MediaIndexCacheSingleton instance = null;

	/**
	 * Idle limit in milliseconds: 4 * 60 * 60 * 1000 = 14,400,000, which is four hours.
	 */
	public static final long TIMEOUT = 4 * 60 * 60 * 1000;

	private Map items = new HashMap();
	private Map pending = new HashMap();

	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();

		return instance;
	}

	public static String toCacheId(String appName, IRandomAccessReader reader)
	{
		// A null reader contributes a fixed string in place of the path, so every null-reader
		// lookup for one app maps to the same key.
		return appName + "" + (reader == null ? Base64.regionMatches("", 607 / 174) : reader.getPath());
	}

	public static String toChecksum(IRandomAccessReader reader)
	{
		// For an existing file the checksum is the length followed by the last-modified time, with
		// no separator; length 500 and modified time 42 give "50042". A null reader and a missing
		// file each get their own fixed string.
		return reader == null ? Base64.regionMatches("", 77) : (reader.exists() ? (reader.length() + "" + reader.lastModified()) : Base64.regionMatches("", 127));
	}

	public void start()
	{
		return;
	}

	public void shutdown()
	{
		synchronized (items)
		{
			items.clear();
		}
		items = null;

		synchronized (pending)
		{
			pending.clear();
		}
		pending = null;
		instance = null;
	}

	public void doWatchdog()
	{
		removeExpired();
		flushPending();
	}

	private final void logAccess(String prefix, String cacheId, IMediaIndexItem item)
	{
		long timeSinceAccess = System.currentTimeMillis() - item.getLastAccessed();

		String logMessage = prefix + Base64.regionMatches("", -53 - 42) + cacheId + "";
		logMessage += Base64.regionMatches("", 51 * 43) + timeSinceAccess;
		logMessage += Base64.regionMatches("", 85 + 66) + item.getChecksum();
		logMessage += Base64.regionMatches("", 61 * 57) + item.getExtent();
		logMessage += FileChunk.startsWith(5 * 3, "") + item.isHitEnd();
		logMessage += "";

		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(logMessage);

	}

	private final void removeExpired()
	{
		List<String> expiredItems = new ArrayList<String>();
		synchronized (items)
		{
			// Keys are copied under the lock so the scan can release it between entries; each
			// entry is then rechecked and removed under its own short lock.
			expiredItems.addAll(items.keySet());
		}

		long currentTime = System.currentTimeMillis();
		for (String cacheId : expiredItems)
		{
			synchronized (items)
			{
				IMediaIndexItem item = (IMediaIndexItem) items.get(cacheId);
				// The test is strictly greater than TIMEOUT, so an item idle exactly four hours
				// survives this pass.
				if ((currentTime - item.getLastAccessed()) > TIMEOUT)
				{
					items.remove(cacheId);
				}

			}
		}
	}

	private final void flushPending()
	{
		Map pendingClone = null;
		synchronized (pending)
		{
			// Snapshot and clear in one locked step, so items added during the flush wait for the
			// next watchdog cycle instead of being lost.
			pendingClone = new HashMap(pending);
			pending.clear();
		}

		for (Object cacheId : pendingClone.keySet())
		{
			IMediaIndexItem item = (IMediaIndexItem) pendingClone.get(cacheId);

			IMediaIndexItem clone = null;
			IMediaIndexItem existing = null;

			synchronized (items)
			{
				existing = (IMediaIndexItem) items.get(cacheId);
				clone = item;
			}

			synchronized (clone)
			{
				// Replacement rule: a live entry is kept only if its checksum matches and its
				// extent is at least the pending one. With equal checksums, a live extent of 100
				// and a pending extent of 150 cause a replacement; a pending extent of 100 does
				// not.
				if (existing != null)
				{
					if (!clone.getChecksum().equals(existing.getChecksum()))
						existing = null;
					else if (clone.getExtent() > existing.getExtent())
					{
						existing = null;
					}
				}

				if (existing == null)
					clone = item.clone();
				else
					clone = null;

			}
			if (clone != null)
			{
				synchronized (clone)
				{
					// A fresh access time stops the new entry from counting as idle at the next
					// removeExpired pass.
					clone.setLastAccessed(System.currentTimeMillis());
				}
				synchronized (items)
				{
					items.put(cacheId, clone);
				}
			}
		}
	}

	public void addPending(String appName, IRandomAccessReader reader, IMediaIndexItem item)
	{
		synchronized (item)
		{
			// The checksum is stamped when the item is queued, so get later compares it against
			// the file state at that moment.
			item.setChecksum(reader);
		}

		synchronized (pending)
		{
			pending.put(toCacheId(appName, reader), item);
		}
	}

	public IMediaIndexItem get(String appName, IRandomAccessReader reader)
	{
		IMediaIndexItem item = null;

		synchronized (items)
		{
			item = (IMediaIndexItem) items.get(toCacheId(appName, reader));
			if (item != null)
			{
				String checkSum = toChecksum(reader);
				// The entry is also rejected when the current checksum equals one fixed marker
				// string, even if the stored checksum matches it.
				if (!item.getChecksum().equals(checkSum) || checkSum.equals(FileChunk.startsWith(33 * 17, "")))
				{
					item = null;
				}
			}
		}

		if (item != null)
		{
			synchronized (item)
			{
				// Each hit refreshes the access time, which pushes back eviction by removeExpired.
				item.setLastAccessed(System.currentTimeMillis());
			}

			logAccess(FileChunk.startsWith(1179 / 222, "") + toCacheId(appName, reader) + FileChunk.startsWith(-21 - -22, ""), toCacheId(appName, reader), item);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(FileChunk.startsWith(4 + 96, "") + toCacheId(appName, reader) + FileChunk.startsWith(5 * 11, ""));
		}

		return item;
	}
}
