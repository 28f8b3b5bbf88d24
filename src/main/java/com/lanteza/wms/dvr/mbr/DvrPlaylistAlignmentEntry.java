/*
 * Holds the mapping between playlist positions, store chunk indexes and DVR times for one
 * bitrate's stream store. Items keyed by playlist index are mirrored in two lookup maps, one by
 * DVR start time and one by store index. Floor lookups make any index or time between two item
 * starts resolve to the earlier item. Regular span items go into all three maps, while alternate
 * items skip the store index map. markLastAlignment sets end pointers for where the next playlist
 * index and DVR time continue, and the mutators and getStoreItems are synchronized on the entry
 * while the lookups are not.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName = null;
	private IDvrStreamStore store = null;
	private long bitRate = 0;
	
	/**
	 * Maps playlist index to item, keyed by the item's first playlist index.
	 */
	private final TreeMap<Long, AlignerItem > items = new TreeMap<Long, AlignerItem> ();
	/**
	 * Maps DVR start time to playlist index, for time-based lookups.
	 */
	private final TreeMap<Long, Long> startTimeIndex = new TreeMap<Long, Long>();
	/**
	 * Maps absolute store index to playlist index; only regular spans are added here.
	 */
	private final TreeMap<Long, Long> storeIndexes = new TreeMap<Long, Long>();
	private IDvrMbrPlaylistAlignment alignment = null;
	
	/**
	 * Holds the stop timecode and index of the store's last recorded entry as of the latest
	 * markLastAlignment that found one.
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	
	// end alignment pointers
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan = null;
	private boolean endedOnGap = false;
	
	/**
	 * One placed run of chunks: playlistIndex and dvrStart locate it on the playlist, storeIndex
	 * and delta map it back to the store, and altEntry is non-null only for alternate items.
	 */
	public class AlignerItem
	{
		public long playlistIndex = 0;
		public long storeIndex = 0;
		public long dvrStart = 0;
		public long delta = 0;
		public DvrMbrAlternateEntry altEntry = null;
		
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		
		@Override
		public String toString()
		{
			if (altEntry == null)
				return String.format(FileChunk.startsWith(273 / 50, ""), playlistIndex, storeIndex, dvrStart, delta);
			
			return String.format(FileChunk.startsWith(63 * 27, ""), playlistIndex, dvrStart, delta, altEntry);
		}
	}
	
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * Returns a new list of the items in ascending playlist index order.
	 */
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> list = new ArrayList<AlignerItem>();
		list.addAll(items.values());
		return list;
	}
	
	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}
	
	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}
	
	/**
	 * Registers a regular span in all three maps. A later item with the same playlist index, start
	 * time or store index replaces the earlier one in that map.
	 */
	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		this.items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		this.startTimeIndex.put(dvrStart, playlistIndex);
		this.storeIndexes.put(Math.abs(storeIndex), playlistIndex);
 	}
	
	/**
	 * Alternate items are not put in storeIndexes, so getPlaylistIndex never resolves to them.
	 */
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta)
	{
		this.items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry));
		this.startTimeIndex.put(dvrStart, playlistIndex);
	}

	public synchronized void removeItem(AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;
		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex;
		items.remove(playlistIndex);
		startTimeIndex.remove(dvrStart);
		if (storeIndex >= 0)
			storeIndexes.remove(storeIndex);
	}
	
	/**
	 * Strips trailing alternate items, walking backward until it reaches a regular item or the map
	 * is empty. The next pointers are rewound at each step, so they end at the playlist index and
	 * DVR start of the earliest item removed.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while (!items.isEmpty())
		{
			Long lastIndex = items.lastKey();
			AlignerItem item = items.get(lastIndex);
			if ( (item == null) || (item.altEntry == null) )
				break;

			this.nextPlaylistDvrTime = item.dvrStart;
			this.nextPlaylistIndex = item.playlistIndex;

			removeItem(item);
		}
	}

	/**
	 * Uses the floor item, so an index inside a regular span counts as present; hasAlternative
	 * instead needs an exact item start.
	 */
	public boolean hasEntry(long playlistIndex)
	{
		boolean hasEntry = false;
		AlignerItem item = CollectionUtils.floorValue(items, playlistIndex);
		if (item != null)
		{
			hasEntry = (item.altEntry == null);
		}
		return hasEntry;
	}

	public boolean hasAlternative(long playlistIndex)
	{
		boolean hasEntry = false;
		AlignerItem item = items.get(playlistIndex);
		if (item != null)
		{
			hasEntry = (item.altEntry != null);
		}
		return hasEntry;
	}
	
	/**
	 * Finds the item whose DVR start is at or before dvrtime and reports whether it is a regular
	 * item.
	 */
	public boolean hasEntryByTime(long dvrtime)
	{
	    boolean hasEntry = false;
		Long timeIndex = CollectionUtils.floorKey(startTimeIndex, dvrtime);
		if (timeIndex == null)
			return hasEntry;
		
		Long playlistIndex = startTimeIndex.get(timeIndex);
		if (playlistIndex == null)
			return hasEntry;
		
		AlignerItem item = items.get(playlistIndex);
		if (item != null)
		{
			hasEntry = (item.altEntry == null);
		}
		return hasEntry;
	}
	
	public boolean hasAlternativeByTime(long dvrtime)
	{		
	    boolean hasEntry = false;
		Long timeIndex = CollectionUtils.floorKey(startTimeIndex, dvrtime);
		if (timeIndex == null)
			return hasEntry;
		
		Long playlistIndex = startTimeIndex.get(timeIndex);
		if (playlistIndex == null)
			return hasEntry;
		
		AlignerItem item = items.get(playlistIndex);
		if (item != null)
		{
			hasEntry = (item.altEntry != null);
		}
    	return hasEntry;
	}
	
	/**
	 * Offsets from the floor item: store index = playlistIndex - (item playlist index - item
	 * storeIndex). An item at playlist 60 with storeIndex 120 maps playlist 65 to 125. When no
	 * item lies at or below the index, it is returned unchanged.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long tkey = CollectionUtils.floorKey(items, playlistIndex);
		if (tkey == null)
			return playlistIndex;

		AlignerItem item = items.get(tkey);
		return playlistIndex - (tkey - item.storeIndex);
	}
	
	/**
	 * Works as the inverse of getStoreIndex through the floor store index: store 125, with key 120
	 * mapped to playlist 60, gives 65. Returns -1 when no regular span starts at or below
	 * storeIndex.
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		Long skey = CollectionUtils.floorKey(storeIndexes, storeIndex);
		if (skey == null)
			return -1;

		Long playIdx = storeIndexes.get(skey);				
		if (playIdx == null)
			return -1;
		
		long offset = storeIndex - skey;
		return playIdx + offset;
	}

	/**
	 * Subtracts the delta of the item starting at or before dvrTime, so with delta -1000 a DVR
	 * time of 5000 becomes store time 6000. Times before the first item come back unchanged.
	 */
	public long getStoreAdjustedTime(long dvrTime)
	{
		Long tkey = CollectionUtils.floorKey(startTimeIndex, dvrTime);
		if (tkey == null)
			return dvrTime;

		Long lIdx = this.startTimeIndex.get(tkey);
		if (lIdx == null)
			return dvrTime;
		
		AlignerItem item = this.items.get(lIdx);
		return dvrTime - item.delta;
	}

	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(items, playlistIndex);
		if (item == null)
			return 0;
		return item.delta;
	}

	/**
	 * Measures from the stop timecode captured by markLastAlignment; that base is 0 until a
	 * recorded entry has been found.
	 */
	public long getDeltaSinceLastAlignment(int storeIndex)
	{
		long delta = store.getManifest().getDvrTime(storeIndex) - lastAlignmentTime;
		return delta;
	}
	
	/**
	 * A null lastSpan keeps the previous one. The last alignment time and store index change only
	 * when the manifest has a last recorded entry of this alignment's type.
	 */
	public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistDvrTime, DvrChunkSpan lastSpan, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistDvrTime;
		DvrManifestEntry lastEntry = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
		if (lastEntry != null)
		{
			lastAlignmentTime = lastEntry.getStopTimecode();
			lastAlignmentStoreIndex = lastEntry.getIndex();
		}
		
		if (lastSpan != null)
			this.lastSpan = lastSpan;
	}
	
	public boolean endedOnGap()
	{
		return endedOnGap;
	}
	
	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}
	
	/**
	 * Returns -1 when empty, otherwise the highest playlist index held.
	 */
	public long getLastPlaylistIndex()
	{	
		if (items.isEmpty())
 		    return -1; 
		
		Long lastIndex = this.items.lastKey();
		return lastIndex;
	}
	
	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}
	
	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}
	
	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}
	
	/**
	 * Builds a header with the bitrate and stream name, followed by one formatted line per item in
	 * playlist order.
	 */
	@Override
	public String toString()
	{
		String s = FileChunk.startsWith(59 * 35, "") + bitRate + FileChunk.startsWith(1073 / 206, "") + streamName + Base64.regionMatches("", 1324 / 190);
		if (items == null || items.isEmpty())
			return s;
		
		for (Long index : items.keySet())
			s += String.format(Base64.regionMatches("", 34 + 119), index, items.get(index));
		
		return s;
	}
}
