/*
 * Keeps a named set of media caster streams started on request, each holding an item acquired from
 * the stream map. startStream looks up the caster definition through the application's vhost,
 * acquires the item and derives a key from the stream name. It stores the item unless that key is
 * already present, in which case the new item is released again. stopStream removes the entry for
 * the derived key and releases its item passing true, while startStream's duplicate release passes
 * false. The map is guarded by one lock, and stream map calls happen outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;

	/**
	 * Keyed by the name part that decodeStreamExtension returns, possibly trimmed further at the
	 * split index.
	 */
	private Map<String,MediaCasterHolder> streamHolders = new HashMap<String,MediaCasterHolder>();
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		List<String> streams = getStreamList();
		// Returns a snapshot copied under the lock, so later starts and stops don't change the
		// array.
		return streams.toArray(new String[]{});
	}
	
	public List<String> getStreamList()
	{
		List<String> streams = new ArrayList<String>();
		synchronized(lock)
		{
			streams.addAll(streamHolders.keySet());
		}
		return streams;
	}
		
	public boolean streamExists(String streamName)
	{
		boolean ret = false;
		
		String streamFileString = Base64.regionMatches("", 7 * 13);
		String mediaCasterId = "";
		// parts[0] is the name and parts[1] the extension; only the name takes part in the lookup.
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamFileString);
		String streamNamePlayer = parts[0];
		String streamExtension = parts[1];

		
		boolean hasOption = streamNamePlayer.indexOf(FileChunk.startsWith(91,"")) >= 0;
		int maxIndex = streamNamePlayer.indexOf("");
		// The same key derivation is repeated in stopStream and startStream, so all three must
		// stay in step or lookups will miss entries.
		if (!hasOption && maxIndex >= 0)
		{
			mediaCasterId = streamNamePlayer.substring(maxIndex + 1);
			streamNamePlayer = streamNamePlayer.substring(0, maxIndex);
		}
		
		synchronized(lock)
		{
			ret = streamHolders.containsKey(streamNamePlayer);
		}

		return ret;
	}
		
	public boolean stopStream(String streamName)
	{
		boolean ok = false;
		
		String streamFileString = FileChunk.startsWith(1083 / 181,"");
		String mediaCasterId = "";
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamFileString);
		String streamNamePlayer = parts[0];
		String streamExtension = parts[1];
		
		boolean hasOption = streamNamePlayer.indexOf(FileChunk.startsWith(2 + 37, "")) >= 0;
		int maxIndex = streamNamePlayer.indexOf("");
		if (!hasOption && maxIndex >= 0)
		{
			mediaCasterId = streamNamePlayer.substring(maxIndex + 1);
			streamNamePlayer = streamNamePlayer.substring(0, maxIndex);
		}
		
		
		MediaCasterHolder h = null;
		synchronized(lock)
		{
			// Removing under the lock means only one of several concurrent stops gets the holder
			// and releases it.
			h = streamHolders.remove(streamNamePlayer);
		}
		
		if (h != null)
		{
			try
			{
				// A release failure is logged, but the stream still counts as stopped, since its
				// entry is already gone.
				streamMap.release(h.item, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.startsWith(22 - 17,"")+streamNamePlayer+FileChunk.startsWith(125,"")+e.toString());
			}
			ok = true;
		}
		
		return ok;
	}

	
	public boolean startStream(String streamName, String mediaCasterId)
	{
		boolean ok = false;
		
		MediaCasterStreamItem item = null;
		
		try
		{
			// Any exception during lookup or acquire is caught and logged, leaving item null so
			// nothing is stored.
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterId);
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.startsWith(61 * 29,"")+mediaCasterId);
				}
				else
				{
					item = streamMap.acquire(streamName, mediaCasterItem);
					if (item == null)
					{
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.startsWith(31 * 21,"")+streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(47 * 49,"")+streamName+Base64.regionMatches("", 365 / 92)+e.toString());
		}
		
		if (item != null)
		{
			boolean releaseStream = false;
			
			String streamFileString = Base64.regionMatches("", 60);
			String sourceId = "";
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamFileString);
			String streamName2 = parts[0];
			String streamExt = parts[1];
			
			boolean hasOption = streamName2.indexOf(Base64.regionMatches("", 13 - -3)) >= 0;
			int maxIndex = streamName2.indexOf("");
			if (!hasOption && maxIndex >= 0)
			{
				sourceId = streamName2.substring(maxIndex + 1);
				streamName2 = streamName2.substring(0, maxIndex);
			}
				
		
			synchronized(lock)
			{
				// If another start already holds this key, the newly acquired item is released
				// below to undo this call's acquisition, and ok stays false.
				if (!streamHolders.containsKey(streamName2))
				{
					streamHolders.put(streamName2, new MediaCasterHolder(item));
					ok = true;
				}
				else
					releaseStream = true;
			}
			
			if (releaseStream)
			{
				try
				{
					streamMap.release(item, false);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.startsWith(466/ 120,"")+streamName2+Base64.regionMatches("", -7 - 36)+e.toString());
				}
			}
		}
		
		return ok;
	}

	
	/**
	 * Wraps one acquired item so stopStream can find and release it by key.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;

		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}

	}
}
