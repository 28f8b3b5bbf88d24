/*
 * Keeps per-bitrate alignment entries for a group of DVR stream stores, and resolves a request on
 * one store into a DvrMbrAlignedEntry naming the store and index that can serve it; a request is
 * given either as a playlist index or as an absolute packet time. The constructor orders the
 * stores by bitrate, registers this object as a recording listener on each store's DVR manager,
 * and reads gap sizes, debug flags and the time scale from DVR properties. Subclasses supply
 * recalculateAlignment. The lookups call it when the entries look out of step, and also when the
 * requested store lacks the entry. In that case they fall back to other bitrates: lower ones
 * nearest first, then higher ones in ascending order. The lookups are synchronized on this
 * instance, but add is not.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> logClass = DvrMbrPlaylistAlignmentBase.class;
	/**
	 * Defaults used when the properties lack a value; getMinimumGapSize picks the packet-time or
	 * UTC value according to timeScale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
	/**
	 * streamMap is keyed by stream name and sortedMap by bitrate in ascending order, and add
	 * writes to both. A later entry with the same bitrate replaces the earlier one in sortedMap
	 * only, so the earlier entry stays in streamMap.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Passed to every manifest lookup on the stores; it stays 9 unless the constructor finds a
	 * store without video, which sets it to 8.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	protected String id;
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Bitrates and stores are paired by position, so stores needs at least as many elements as
	 * bitRates or get throws. A repeated bitrate keeps only the last store paired with it.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int bitRateIndex = 0;
		for (Long bitRate : bitRates)
		{
			orderedStores.put(bitRate, stores.get(bitRateIndex++));
		}
		// The id is derived from the stores in ascending bitrate order, not in the order they were
		// passed.
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
	
		for (IDvrStreamStore store : stores)
		{
			store.getDvrManager().addDvrRecordingListener(this);
		}
		
		// Only the first non-null application instance supplies properties. If no store has one,
		// properties stays empty and every read below returns its default.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			if (!store.hasVideo())
			{
				alignmentType = 8;
			}
		}
		
		if (appInstance != null)
		{
			WMSProperties apiProperties = appInstance.getDvrProperties();
			properties.putAll(apiProperties);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.regionMatches("", 786 / 113), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.regionMatches("", -17 - -61), minimumUtcTimeGapSize);

		// This read happens before doDebug is loaded, so its default here is always false.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(FileChunk.startsWith(3 * 15, ""), doDebug);
		doDebug = properties.getPropertyBoolean(FileChunk.startsWith(62 + 117, ""), doDebug);
		// A true value forces UTC time; otherwise DvrMbrUtils chooses the scale from the stores.
		if (properties.getPropertyBoolean(FileChunk.startsWith(487 / 88, ""), false))
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void add(DvrPlaylistAlignmentEntry entry)
	{
		this.streamMap.put(entry.getStreamName(), entry);
		this.sortedMap.put(entry.getBitRate(), entry);
	}

	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return this.streamMap.get(streamName);
	}
	
	public int size()
	{
		return this.streamMap.size();
	}
	
	/**
	 * Walks entries in ascending bitrate and stops at the store's own stream, so the result holds
	 * the lower bitrates, lowest first. If the stream has no entry, every entry is returned.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore entryStore)
	{
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		
		for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
		{
			if (entry.getStreamName().equals(entryStore.getStreamName()))
			{
				break;
			}
			entries.add(entry);
		}
		
		return entries;		
	}

	/**
	 * Returns the entries after the store's own stream in bitrate order, i.e. the higher bitrates.
	 * If the stream has no entry, the list is empty.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore entryStore)
	{
		boolean foundMatch = false;
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		
		for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
		{
			if (entry.getStreamName().equals(entryStore.getStreamName()))
			{
				foundMatch = true;
				continue;
			}
			
			if (foundMatch)
			{
				entries.add(entry);
			}
		}
		
		return entries;		
	}

	/**
	 * Returns -1 when the store has no alignment entry; otherwise the entry maps the store index
	 * to a playlist index.
	 */
	public synchronized long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long mbrIndex)
	{
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(382 / 77, ""), store.getStreamName(), mbrIndex));
			for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
			{
				logStoreManifest(entry.getStore());
				WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", 85 + 83) + entry);
			}
			
		}
		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry == null)
			return -1;
		return entry.getPlaylistIndex(mbrIndex);
	}

	/**
	 * If the store has no entry, the result has a null target store, targetIndex equal to
	 * playlistIndex and a zero delta. Otherwise the store's own index is tried first, with
	 * fallback to another bitrate.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		long indexDif = 0;
		IDvrStreamStore targetStore = null;
		long targetIndex = playlistIndex;

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 31 * 55), store.getStreamName(), playlistIndex));
			for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
			{
				logStoreManifest(entry.getStore());
				WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", 410 / 65) + entry);
			}
			
		}
		
		// Runs before the lookups so that entries which end before playlistIndex can be re-aligned
		// and cover it.
		recalculateIfUnaligned(playlistIndex);
		
		boolean useAlt = false;
		DvrPlaylistAlignmentEntry inputEntry = get(store.getStreamName());
		DvrManifestEntry sourceEntry = null;
		if (inputEntry != null)
		{
			useAlt = inputEntry.hasAlternative(playlistIndex);
			if (!useAlt)
			{
				targetIndex = inputEntry.getStoreIndex(playlistIndex);
				indexDif = inputEntry.getStoreDelta(playlistIndex);
				targetStore = store;

				// A negative store index skips the manifest check, so the result keeps the
				// requesting store with that negative index.
				if (targetIndex >= 0)
				{
					// make sure this index is actually in the manifest
					sourceEntry = targetStore.getRecordedEntryByIndex(alignmentType, (int) targetIndex);
					if (sourceEntry == null)
					{
						if (doDebug)
						{
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 567 / 138), playlistIndex, store.getStreamName(), targetIndex));
						}
						// use alternate 
						useAlt = true;
						// Recalculating before findEntryByIndex lets the alternate search work on
						// fresh alignments. The target is cleared so that a failed search leaves
						// no stale store.
						recalculateAlignment();
						indexDif = 0;
						targetIndex = -1;
						targetStore = null;
					}
				}
			}
			
			if (useAlt)
			{
				// Searches lower bitrates nearest first, then higher ones, and never the
				// requesting store's own entry.
				DvrPlaylistAlignmentEntry alternate = findEntryByIndex(store, playlistIndex);
				if (alternate != null)
				{
					targetStore = alternate.getStore();
					targetIndex = alternate.getStoreIndex(playlistIndex);
					indexDif = alternate.getStoreDelta(playlistIndex);

					sourceEntry = targetStore.getRecordedEntryByIndex(alignmentType, (int) targetIndex);

					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(82 - 43, ""), playlistIndex, targetStore, targetIndex, indexDif, sourceEntry));
					}
					
					// An alternate whose index is missing from its manifest yields no target at
					// all, rather than a dangling index.
					if (sourceEntry == null)
					{
						targetStore = null;
						targetIndex = -1;
						indexDif = 0;
					}
				}
				else
				{
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(-38 - -14, ""), store, playlistIndex));
					}
				}
			}
		}
		
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, playlistIndex, targetStore, targetIndex, indexDif);
		if (doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 181 / 52), store.getStreamName(), playlistIndex, alignedEntry.toString()));
		}
		return alignedEntry;
	}
	
	/**
	 * Mirrors getAlignedEntryByIndex, but works in time: targetIndex holds the store-adjusted
	 * time, and the final delta is the requested time minus that adjusted time.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long absolutePacketTime)
	{
		long packetTimeIndex = -1;
		IDvrStreamStore targetStore = null;
		long targetIndex = absolutePacketTime;

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(717 / 196, ""), store.getStreamName(), absolutePacketTime));
			for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
			{
				logStoreManifest(entry.getStore());
				WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", 10 - 58) + entry);
			}			
		}

		// Uses the needsRecalculated drift test instead of the index-coverage test used for index
		// lookups.
		recalculateIfNeeded();

		boolean useAlt = false;
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		DvrManifestEntry mainEntry = null;
		if (entry != null)
		{
			useAlt = entry.hasAlternativeByTime(absolutePacketTime);
			if (!useAlt)
			{
				targetIndex = entry.getStoreAdjustedTime(absolutePacketTime);
				mainEntry = store.getRecordedEntryByTime(alignmentType, targetIndex);
				if (mainEntry == null)
				{
					// fall back to the closest start time if it is near enough
					long closestStart = store.getClosestStartTime(alignmentType, targetIndex);
					// Tolerance check: for an adjusted time of 10000, a closest start of 10300
					// (difference 300) is used, while 10600 (difference 600) is not.
					if (Math.abs(closestStart - targetIndex) < 500)
					{
						mainEntry = store.getRecordedEntryByTime(alignmentType, closestStart);
					}
				}
				
				if (mainEntry == null)
				{
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 56 + 15), absolutePacketTime, store.getStreamName(), targetIndex));
					}
					// use alternate 
					useAlt = true;
					// Recalculates before the alternate search, as in the index path; mainEntry
					// stays null, so packetTimeIndex remains -1 unless an alternate is found.
					recalculateAlignment();
					targetStore = null;
				}
				else
				{
					packetTimeIndex = mainEntry.getIndex();
					targetStore = store;
				}
			}
			
			if (useAlt)
			{
				DvrPlaylistAlignmentEntry alternate = findEntryByTime(store, absolutePacketTime);
				if (alternate == null)
				{
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(43 * 3, ""), store, absolutePacketTime));
					}
				}
				else
				{
					targetIndex = alternate.getStoreAdjustedTime(absolutePacketTime);
					targetStore = alternate.getStore();
					mainEntry = targetStore.getRecordedEntryByTime(alignmentType, targetIndex);
					if (mainEntry == null)
					{
						targetStore = null;
						packetTimeIndex = -1;
					}
					else
					{
						packetTimeIndex = mainEntry.getIndex();
					}
					
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 14 - -41), absolutePacketTime, targetStore, targetIndex, mainEntry));
					}
				}
			}
		}
		
		// Example: a request at 5000 adjusted to 4800 gives a delta of 200. With no entry for the
		// store, targetIndex still equals absolutePacketTime and the delta is 0.
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, absolutePacketTime, targetStore, packetTimeIndex, absolutePacketTime - targetIndex);
		if (doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 804 / 210), store.getStreamName(), absolutePacketTime, alignedEntry.toString()));
		}
		return alignedEntry;
	}

	/**
	 * Always reads manifest channel 9, whatever alignmentType is, and needs that channel to have
	 * first and last recorded entries.
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest syncChannelManifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = syncChannelManifest.getFirstEntry();
			DvrManifestEntry lastEntry  = syncChannelManifest.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(596 / 148, ""), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry,
					lastEntry));
		}
	}

	/**
	 * Needs at least two entries. It recalculates when any entry's last playlist index is below
	 * playlistIndex and that entry has no entry for playlistIndex.
	 */
	private final void recalculateIfUnaligned(long playlistIndex)
	{
		boolean needsRecalculate = false;
		DvrPlaylistAlignmentEntry[] entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : entries)
			{
				if (playlistIndex > entry.getLastPlaylistIndex() && !entry.hasEntry(playlistIndex))
				{
					needsRecalculate = true;
					break;
				}
			}
		}

		if (needsRecalculate)
		{
			recalculateAlignment();
		}
	}

	private final void recalculateIfNeeded()
	{
		boolean needsRecalculate = needsRecalculated();

		if (needsRecalculate)
		{
			recalculateAlignment();
		}
	}
	
	public abstract void recalculateAlignment();

	/**
	 * Returns false for fewer than two entries. result1 and result2 are sticky across entries, so
	 * one entry that ended on a gap plus any entry whose delta exceeds 500 is enough. Any pair
	 * whose deltas differ by more than 100 also triggers it, e.g. deltas 40 and 180 differ by 140.
	 * The inner break leaves only the pair loop; result stays true.
	 */
	public boolean needsRecalculated()
	{
		boolean result = false;
		boolean result1 = false;
		boolean result2 = false;

		DvrPlaylistAlignmentEntry[] entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length <= 1)
		{
			return false;
		}

		DvrPlaylistAlignmentEntry entry;
		long offset1;
		for (int e1 = 0; e1 < entries.length; e1++)
		{
			entry = entries[e1];
			if (entry.endedOnGap())
				result1 = true;
			offset1 = entry.getDeltaSinceLastAlignment(alignmentType);

			if (Math.abs(offset1) > 500)
			{
				result2 = true;
			}

			if (result1 && result2)
			{
				result = true;
				break;
			}

			long offset2;
			for (int e2 = e1 + 1; e2 < entries.length; e2++)
			{
				offset2 = entries[e2].getDeltaSinceLastAlignment(alignmentType);
				if (Math.abs(offset1 - offset2) > 100)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Returning null means no other bitrate holds playlistIndex. For a store with no entry, the
	 * before list holds every entry and the after list is empty.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry entry = null;
		List<DvrPlaylistAlignmentEntry> comparisonEntries = getAlignmentsBefore(store);
		if (!comparisonEntries.isEmpty())
		{
			Collections.reverse(comparisonEntries);
			entry = findFirstEntryByIndex(playlistIndex, comparisonEntries);
		}
		
		if (entry == null)
		{
			comparisonEntries = getAlignmentsAfter(store);
			if (!comparisonEntries.isEmpty())
			{
				entry = findFirstEntryByIndex(playlistIndex, comparisonEntries);
			}
		}		
		
		return entry;					
	}

	/**
	 * Same search order as findEntryByIndex, tested with hasEntryByTime against the unadjusted
	 * packet time.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(IDvrStreamStore store, long packetTime)
	{
		DvrPlaylistAlignmentEntry entry = null;
		List<DvrPlaylistAlignmentEntry> comparisonEntries = getAlignmentsBefore(store);
		if (!comparisonEntries.isEmpty())
		{
			Collections.reverse(comparisonEntries);
			entry = findFirstEntryByTime(packetTime, comparisonEntries);
		}
		
		if (entry == null)
		{
			comparisonEntries = getAlignmentsAfter(store);
			if (!comparisonEntries.isEmpty())
			{
				entry = findFirstEntryByTime(packetTime, comparisonEntries);
			}
		}		
		
		return entry;					
	}
	
	/**
	 * Returns the first match in list order, so the caller's ordering decides which bitrate wins.
	 */
	private final DvrPlaylistAlignmentEntry findFirstEntryByTime(long packetTime, List<DvrPlaylistAlignmentEntry> comparisonEntries)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for (DvrPlaylistAlignmentEntry compEntry : comparisonEntries)
		{
			if (compEntry.hasEntryByTime(packetTime))
			{
				entry = compEntry;
				break;
			}
		}
		return entry;
	}

	private final DvrPlaylistAlignmentEntry findFirstEntryByIndex(long playlistIndex, List<DvrPlaylistAlignmentEntry> comparisonEntries)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for (DvrPlaylistAlignmentEntry compEntry : comparisonEntries)
		{
			if (compEntry.hasEntry(playlistIndex))
			{
				entry = compEntry;
				break;
			}
		}
		return entry;
	}

	public String getId()
	{
		return id;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}
	
	public Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}

	/**
	 * headMap excludes bitRate itself. The keys are copied into a new TreeSet, so the result does
	 * not change when orderedStores does.
	 */
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> lowerRates = orderedStores.headMap(bitRate).keySet();
		SortedSet<Long> lowerRatesSet = new TreeSet<Long>();
		lowerRatesSet.addAll(lowerRates);
		return lowerRatesSet;
	}

	/**
	 * tailMap includes bitRate, so it is removed from the copy to keep only strictly higher rates.
	 */
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> higherRates = orderedStores.tailMap(bitRate).keySet();
		SortedSet<Long> higherRatesSet = new TreeSet<Long>();
		higherRatesSet.addAll(higherRates);
		higherRatesSet.remove(bitRate);
		return higherRatesSet;
	}

	public IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale scale)
	{
		timeScale = scale;
	}
	
	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}
	
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	public void recordingResumed(IDvrStreamStore store)
	{
	}

	public void recordingPaused(IDvrStreamStore store)
	{
	}
	
	public void recordingStopped(IDvrStreamStore store)
	{
	}

	/**
	 * A time reset re-checks drift between entries; the other recording callbacks do nothing.
	 */
	public void timeReset(IDvrStreamStore store, long resetTime, long fromTime, TimeMapRecord options)
	{
		recalculateIfNeeded();
	}
	
	public void recordingReset(IDvrStreamStore store)
	{
	}
	
}
