/*
 * Keeps a catalogue of recorded DVR segments in two sorted maps: one keyed by segment index and
 * one keyed by start timecode. Both maps are always changed together while holding the object's
 * lock. Entries arrive through addToManifest. purge moves the live window forward (startIndex and
 * minStartTime) and drops segments that have fallen far enough behind the one being read.
 * "Recorded" queries cover every stored entry. "Live" queries start at minStartTime or startIndex
 * and, when supportsPlaylistShorter is set, also leave out the newest liveTailCount segments.
 * serialize and deserialize write and read the settings, the window position and the entries in
 * one fixed order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	protected static final boolean debugManifest = false;

	/**
	 * Number of segments kept behind the index being read; purge removes anything older than that.
	 */
	private int retainCount = 10;
	/**
	 * Number of newest indexes hidden from every live view while supportsPlaylistShorter is true.
	 */
	private int liveTailCount = 2;
	/**
	 * Stop timecode of the most recently added entry, or whatever setDvrTime last stored.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;

	private long minStartTime = 0;										// the beginning of the DVR Live Window
	/**
	 * First index of the live window. purge sets it to one past the index being read, and
	 * getFirstIndex and getLiveIndexMap read it.
	 */
	private int startIndex = 0;

	/**
	 * Text added to each log message to identify this manifest.
	 */
	protected String contextStr = "";

	/**
	 * Keyed by start timecode. A second entry with the same start replaces the first here but not
	 * in indexMap, so start timecodes must be unique for the two maps to stay in step.
	 */
	private final TreeMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Keyed by segment index and visible to subclasses. Its first and last keys define the
	 * recorded range.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * @param type the type of this manifest
	 * @param supportsPlaylistShorter whether the last liveTailIndex entries are left out of the live entries
	 * @param retainCount the number of segments to keep when pruning previously accessed segments
	 * @param liveTailIndex the default number of segments in the live tail
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int liveTailIndex)
	{
		this.type = type;
		this.retainCount = retainCount;
		this.liveTailCount = liveTailIndex;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!supportsPlaylistShorter) {
			int i = 0;
		}
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/**
	 * An entry whose index or start timecode already exists overwrites the older entry in that
	 * map.
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		long startTimecode = entry.getStartTimecode();
		putEntry(Integer.valueOf(entry.getIndex()), Long.valueOf(startTimecode), entry);
	}

	/**
	 * Both puts happen in one locked block, so no reader sees an entry in one map but not the
	 * other. dvrTime follows the last entry added, not the largest stop time, so adding entries
	 * out of order can move it backwards.
	 */
	private final void putEntry(Integer index, Long startTimecode, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			indexMap.put(index, entry);
			timeMap.put(startTimecode, entry);
			dvrTime = entry.getStopTimecode();
		}
	}

	/**
	 * Updates the minStartTime of the manifest and prunes already accessed segments.
	 * @param index the index of a segment that is currently being accessed
	 * @return a list of pruned segments
	 */
	public synchronized List<DvrManifestEntry> purge(int index)
	{
		List<DvrManifestEntry> pruned = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange entryRange = new DvrManifestEntryRange(type);

		try
		{
			// On an empty manifest firstKey throws. The catch logs the error, startIndex is left
			// unchanged, and an empty list is returned.
			int firstIndex = indexMap.firstKey().intValue();

			/*
			 * Set the startIndex to be 1 more than the index of the current
			 * this must be done even if we don't actually purge anything (that is decided below)
			 */
			startIndex = index + 1;
			
			// minStartTime only moves when the segment after index is stored. Otherwise only
			// startIndex advances.
			DvrManifestEntry entry = indexMap.get(Integer.valueOf(startIndex));
			if (entry != null)
			{
				/*
				 * Update the live window start time to be the record start time of this segment
				 */
				minStartTime = entry.dvrStart;

				//prune the entries from firstIndex through index - retainCount - 1
				int endPurgeIndex = index - retainCount - 1;
				// For example, with retainCount 10, index 25 and firstIndex 3, endPurgeIndex is
				// 14. Indexes 3 through 14 are removed and 15 through 25 remain, which is the
				// current segment plus ten before it. The >= 0 test keeps small indexes from
				// producing a range below zero.
				if (endPurgeIndex >= firstIndex && endPurgeIndex >= 0) {
					entryRange = new DvrManifestEntryRange(type, firstIndex, endPurgeIndex);
					pruned = remove(entryRange);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(53 * 41, ""), FileChunk.startsWith(-22 - 61, ""), contextStr, type, index, e.getMessage()), e);
			e.printStackTrace();
		}

		return pruned;
	}

	/**
	 * Removes every stored entry whose index lies between the range's start and end, inclusive,
	 * and returns them in index order. A null or empty range removes nothing. The loop walks a
	 * copied submap, so removeEntry can change indexMap during iteration.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange entryRange)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();

		try
		{
			if (entryRange != null && !entryRange.isEmpty())
			{
				
					synchronized (this)
					{
						SortedMap<Integer, DvrManifestEntry> indexSubMap = getIndexSubMap(entryRange.getStartIndex(), entryRange.getEndIndex());
						for (DvrManifestEntry entry : indexSubMap.values())
						{
							removed.add(entry);
							removeEntry(entry);
						}
					}
							
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 50 + 3), Base64.regionMatches("", 178 / 56), contextStr, e.getMessage()), e);
		}

		return removed;
    }

	/**
	 * Deletes by the entry's own index and start timecode. If a different entry occupies that
	 * start key in timeMap, that entry is the one taken out of timeMap.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (entry == null)
				return;

			synchronized (this)
			{
				int index = entry.getIndex();
				long startTimecode = entry.getStartTimecode();

				indexMap.remove(Integer.valueOf(index));
				timeMap.remove(Long.valueOf(startTimecode));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(47 * 27, ""), Base64.regionMatches("", 57 * 55), contextStr, entry, e.getMessage()), e);
		}
	}

	/**
	 * Only timeMap is checked; this relies on both maps holding the same entries.
	 */
	public boolean isEmpty()
	{
		return timeMap.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public int getType()
	{
		return type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	public int getLastRecordedIndex()
	{
		// Returns 0 both for an empty manifest and for one whose last index is 0.
		return indexMap.isEmpty() ? 0 : indexMap.lastKey().intValue();
	}

	/**
	 * Returns all entries with index 0 or above, in index order. This ignores the live window.
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				list.addAll(getRecordedIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(51 * 5, ""), FileChunk.startsWith(1285 / 211, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Both bounds are inclusive. If startIndex is greater than endIndex, the result is an empty
	 * list.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				list.addAll(getIndexSubMap(startIndex, endIndex).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(127 - 2, ""), FileChunk.startsWith(61 * 31, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * A read-only view backed by indexMap, so it reflects later changes. Reading it does not take
	 * this object's lock.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}

	/**
	 * Returns an entry only for an exact start-timecode match, otherwise null.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTimecode)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			entry = timeMap.get(Long.valueOf(startTimecode));
		}

		return entry;
	}

	/**
	 * Tries an exact start match first, then the entry with the greatest start below timecode. The
	 * stop timecode is not consulted, so any timecode at or after the first start yields the
	 * latest entry starting at or before it. A timecode before the first start makes headMap
	 * empty, lastKey throws, and null is returned.
	 */
	private final DvrManifestEntry findEntryByTime(long timecode)
	{
		DvrManifestEntry entry = null;
		synchronized (this) {
			try
			{
				entry = timeMap.get(Long.valueOf(timecode));
				if (entry == null)
				{
					long startTime = timeMap.headMap(Long.valueOf(timecode)).lastKey().longValue();
					entry = timeMap.get(Long.valueOf(startTime));
				}
			}
			catch (Exception e) {
			}
		}
		return entry;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			try
			{
				entry = indexMap.get(Integer.valueOf(index));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(-58 - 15, ""), Base64.regionMatches("", 63 - -16), contextStr, type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entry;
	}

	/**
	 * For example, with starts 0, 6000 and 12000 and timecode 6000, the result is the entry at 0
	 * when inclusive is false and the entry at 6000 when it is true. The result is null when
	 * nothing starts early enough.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> recordedTimeMap = getRecordedTimeHeadMap(timecode, inclusive);
				if (!recordedTimeMap.isEmpty())
				{
					Long lastKey = recordedTimeMap.lastKey();
					entry = recordedTimeMap.get(lastKey.longValue());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", -26 - 17), Base64.regionMatches("", 31 * 25), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entry;
	}

	/**
	 * Returns entries starting at or after timecode, in start order. These can include entries
	 * before minStartTime.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long timecode)
	{
		List<DvrManifestEntry> ordered = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> entries = getRecordedTimeMapTail(timecode, true);
				ordered.addAll(entries.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(319 / 65, ""), Base64.regionMatches("", -10 - -31), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return ordered;
	}
	
	/**
	 * The range is half-open: it includes entries starting at startTimecode and excludes those
	 * starting at endTimecode.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode)
	{
		List<DvrManifestEntry> ordered = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> entries = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
				ordered.addAll(entries.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 411 / 103), FileChunk.startsWith(124 - 98, ""), contextStr, type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return ordered;
	}

	/**
	 * TreeMap.subMap includes the lower key and excludes the upper one, so the two flags adjust
	 * each end afterwards. If start is greater than end, the result is an empty map rather than
	 * the exception subMap would throw.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTimecode, boolean inclusiveStart,long endTimecode,boolean inclusiveEnd)
	{
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				if(startTimecode<=endTimecode)
				{
				    subMap.putAll(timeMap.subMap(Long.valueOf(startTimecode),Long.valueOf(endTimecode)));
				    
					//EXCLUDE START
					if (!inclusiveStart && subMap.containsKey(startTimecode))
					{
						subMap.remove(Long.valueOf(startTimecode));
					}
                        
					//INCLUDE END
					if (inclusiveEnd){
						DvrManifestEntry entry = timeMap.get(endTimecode);
						if (entry!=null)
							subMap.put(endTimecode, entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 61 + 81), Base64.regionMatches("", 551 / 131), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return subMap;
	}
	
	/**
	 * Returns the first maxCount entries starting at or after timecode. A negative maxCount makes
	 * subList throw; the catch logs it and an empty list is returned.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long timecode, int maxCount)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> ordered = getRecordedEntries(timecode);
				int toIndex = Math.min(ordered.size(), maxCount);
				list = ordered.subList(0, toIndex);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(-6 - -63, ""), Base64.regionMatches("", 36 + 27), contextStr, type, timecode, maxCount, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Measures from the start of getFirstEntry, which may lie after the oldest stored entry once
	 * startIndex has moved, to the stop of the newest entry. For example, starts at 18000 and a
	 * last stop at 60000 give 42000. Returns -1 when either end is missing.
	 */
	public long getRecordedDuration()
	{
		long timelineDuration = -1;

		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();

				if (firstEntry != null && lastEntry != null)
					timelineDuration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(725 / 142, ""), Base64.regionMatches("", 43 + 20), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return timelineDuration;
	}

	/**
	 * Same calculation, but it ends at getLastLiveEntry. With supportsPlaylistShorter set, that is
	 * liveTailCount indexes before the newest one, and a gap at that index gives -1.
	 */
	public long getLiveDuration()
	{
		long timelineDuration = -1;

		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastLiveEntry();

				if (firstEntry != null && lastEntry != null)
					timelineDuration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 29 * 41), FileChunk.startsWith(33 - -29, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return timelineDuration;
	}

	public long getClosestStartTime(long timecode)
	{
		long result = timecode;
		synchronized (this)
		{
			try
			{
				// Returning here leaves timecode unchanged when nothing is stored.
				if (timeMap.isEmpty())
					return result;

				// gtKey is the first start at or after timecode (tailMap includes the key). If
				// none exists, it stays at the last key.
				long gtKey = timeMap.lastKey().longValue();
				try
				{
					SortedMap<Long, DvrManifestEntry> tail = timeMap.tailMap(Long.valueOf(timecode));
					gtKey = tail.firstKey().longValue();
				}
				catch (Exception e)
				{
				}

				// ltKey is the last start strictly before timecode. If none exists, it stays at
				// the first key.
				long ltKey = timeMap.firstKey().longValue();
				try
				{
					SortedMap<Long, DvrManifestEntry> head = timeMap.headMap(Long.valueOf(timecode));
					ltKey = head.lastKey().longValue();
				}
				catch (Exception e)
				{
				}

				long gtDiff = Math.abs(timecode - gtKey);
				long ltDiff = Math.abs(timecode - ltKey);

				// For example, with starts 0, 6000 and 12000, timecode 8000 gives diffs 4000 and
				// 2000, so the result is 6000. Timecode 9000 ties at 3000 and picks 12000. An
				// exact match has gtDiff 0 and returns that key.
				if (gtDiff != 0 && gtDiff > ltDiff)
				{
					result = ltKey;
				}
				else
				{
					result = gtKey;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 39 * 21), FileChunk.startsWith(93 - 24, ""), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns live entries from startIndex onward, in index order, minus the tail when
	 * supportsPlaylistShorter is set.
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				list.addAll(getLiveIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 41 * 13), Base64.regionMatches("", 33 - -19), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Same as getLiveEntries, but the walk starts at the caller's index instead of startIndex.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				list.addAll(getLiveIndexMapFrom(startIndex).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 61 * 35), FileChunk.startsWith(64 + 91, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return list;
	}
	
	/**
	 * Counts entries starting at or after the later of timecode and minStartTime, after the tail
	 * is removed.
	 */
	public int getNumberLiveEntries(long timecode)
	{
		int recordedCount = 0;
		synchronized (this) {
			recordedCount = getLiveTimeMapTail(timecode, true).size();	
		}
		
		return recordedCount;
	}
	
	/**
	 * Counts live entries in the half-open range from the later of startTimecode and minStartTime
	 * up to endTimecode.
	 */
	public int getNumberLiveEntries(long startTimecode, long endTimecode)
	{
		int recordedCount = 0;
		synchronized (this) {
			recordedCount = getLiveTimeSubMap(startTimecode, true, endTimecode, false).size();	
		}
		
		return recordedCount;
	}	
	
	/**
	 * Counts every stored entry starting at or after timecode, ignoring the live window.
	 */
	public int getNumberRecordedEntries(long timecode)
	{
		int recordedCount = 0;
		synchronized (this) {
			recordedCount = getRecordedTimeMapTail(timecode, true).size();		
		}
		
		return recordedCount;
	}
	
	/**
	 * Counts stored entries starting in the half-open range from startTimecode to endTimecode.
	 */
	public int getNumberRecordedEntries(long startTimecode,long endTimecode)
	{
		int recordedCount = 0;
		synchronized (this) {
			recordedCount = getRecordedTimeSubMap(startTimecode, true, endTimecode, false).size();		
		}
		
		return recordedCount;
	}

	/**
	 * Unlike the no-argument form, this selects by start time, from the later of timecode and
	 * minStartTime.
	 */
	public List<DvrManifestEntry> getLiveEntries(long timecode)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				list.addAll(getLiveTimeMapTail(timecode, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 3 * 23), Base64.regionMatches("", 11 * 47), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return list;
	}
	

	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timecode, int maxCount)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> ordered = getLiveEntries(timecode);
				int toIndex = Math.min(ordered.size(), maxCount);
				list = ordered.subList(0, toIndex);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 108 + 52), Base64.regionMatches("", -37 - -61), contextStr, type, timecode, maxCount, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return list;
	}
	
	/**
	 * This method takes no lock and throws when indexMap is empty, so callers check for emptiness
	 * first, as getFirstEntry does. For example, startIndex 16 and a first key of 4 give 16.
	 */
	public int getFirstIndex()
	{
		/*
		 * If the caller has requested a range or list starting before startIndex, it is only available starting at startIndex
		 */
		return Math.max(startIndex, indexMap.firstKey().intValue());
	}
	
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			// Can still return null when startIndex points past or between the stored indexes.
			if (indexMap.isEmpty()) 
				return null;
			else
				return indexMap.get(getFirstIndex());
		}
	}

	/*
	 * this may be different from the LastRecordedEntry when supportsPlaylistShorter is set.
	 */
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;

			int lastIndex = indexMap.lastKey().intValue();
			if (supportsPlaylistShorter)
			{
				// For example, with last index 30 and liveTailCount 2, the entry at 28 is
				// returned. If index 28 is missing, the result is null.
				lastIndex = lastIndex - liveTailCount;
			}
			return indexMap.get(Integer.valueOf(lastIndex));
		}
	}

	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (!indexMap.isEmpty())
			{
				return indexMap.get(indexMap.lastKey());
			}
			return null;
		}
	}

	/**
	 * Builds an index range from the earliest-starting and latest-starting live entries that
	 * finish before timecode. The range covers every index between them, so it matches those
	 * entries only when index order follows start order.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode)
	{
		SortedMap<Long, DvrManifestEntry> liveTimeMap = getLiveMapBeforeTime(timecode);

		if (liveTimeMap.isEmpty())
			return new DvrManifestEntryRange(type);

		int indexFrom = liveTimeMap.get(liveTimeMap.firstKey()).index;
		int indexThru = liveTimeMap.get(liveTimeMap.lastKey()).index;

		return new DvrManifestEntryRange(type, indexFrom, indexThru);
	}

	/**
	 * @param timecode the time before which the live entries end
	 * @param exclusive whether the last of those entries is left out of the range
	 * @return the range of indexes, or an empty range
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode, boolean exclusive)
	{
		SortedMap<Long, DvrManifestEntry> liveTimeMap = getLiveMapBeforeTime(timecode);

		// Dropping the last entry needs at least two entries. For example, live indexes 5, 6 and 7
		// give the range 5 to 6 when exclusive is true.
		if (liveTimeMap.isEmpty() || (exclusive && liveTimeMap.size() < 2))
			return new DvrManifestEntryRange(type);

		if (exclusive)
			liveTimeMap.remove(liveTimeMap.lastKey());

		int indexFrom = liveTimeMap.get(liveTimeMap.firstKey()).index;
		int indexThru = liveTimeMap.get(liveTimeMap.lastKey()).index;

		return new DvrManifestEntryRange(type, indexFrom, indexThru);
	}	

	/**
	 * Copies entries starting before timecode, adding the one starting exactly at timecode when
	 * inclusive is true.
	 */
	private final SortedMap<Long, DvrManifestEntry> getRecordedTimeHeadMap(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> headMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> periodOfTime = timeMap.headMap(Long.valueOf(timecode));
				headMap.putAll(periodOfTime);

				if (inclusive)
				{
					DvrManifestEntry entry = timeMap.get(Long.valueOf(timecode));
					if (entry != null)
						headMap.put(Long.valueOf(timecode), entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 62 + 5), FileChunk.startsWith(5 * 9, ""), contextStr, type, timecode, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return headMap;
	}

	/**
	 * tailMap already includes timecode, so the flag only decides whether to remove it.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> tail = timeMap.tailMap(Long.valueOf(timecode));
				tailMap.putAll(tail);
	
				if (!inclusive && tailMap.containsKey(Long.valueOf(timecode)))
					tailMap.remove(Long.valueOf(timecode));
	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(55 * 25, ""), FileChunk.startsWith(1223 / 197, ""), contextStr, type, timecode, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return tailMap;
	}

	/**
	 * Both ends are inclusive. subMap leaves out indexThru, so that entry is added separately. For
	 * example, 3 to 14 copies keys 3 through 13 and then 14.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexSubMap(int indexFrom, int indexThru)
	{
		SortedMap<Integer, DvrManifestEntry> subMap = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				if (indexFrom <= indexThru)
				{
					SortedMap<Integer, DvrManifestEntry> range = indexMap.subMap(Integer.valueOf(indexFrom), Integer.valueOf(indexThru));
					subMap.putAll(range);

					DvrManifestEntry entry = indexMap.get(Integer.valueOf(indexThru));
					if (entry != null)
						subMap.put(Integer.valueOf(indexThru), entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(-58 - -47, ""), Base64.regionMatches("", -4 - 41), contextStr, type, indexFrom, indexThru, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return subMap;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> tailMap = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Starting the tail at 0 leaves out any negative indexes.
				SortedMap<Integer, DvrManifestEntry> tail = indexMap.tailMap(Integer.valueOf(0));
				tailMap.putAll(tail);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 926 / 223), FileChunk.startsWith(11 * 45, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return tailMap;
	}

	/**
	 * Given timecode, returns the live segments starting before timecode,
	 * without the last one if it stops at or after timecode
	 * @param timecode specifies which portion of the manifest to return
	 * @return the segments keyed by start time
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveMapBeforeTime(long timecode)
	{
		SortedMap<Long, DvrManifestEntry> liveTimeMap = null;

		synchronized (this)
		{
			liveTimeMap = getLiveTimeMapUpTo(timecode, false);
			try
			{
				if (!liveTimeMap.isEmpty())
				{
					// Only the latest-starting entry is checked against timecode, which assumes
					// segments do not overlap. For example, a segment starting at 6000 and
					// stopping at 12000 is removed for timecode 10000.
					long lastKey = liveTimeMap.lastKey().longValue();
					if (liveTimeMap.get(Long.valueOf(lastKey)).getStopTimecode() >= timecode)
						liveTimeMap.remove(Long.valueOf(lastKey));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(925 / 147, ""), FileChunk.startsWith(91 + 27, ""), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return liveTimeMap;
	}

	/**
	 * Copies entries starting at or after the later of minStartTime and timecode. For example,
	 * minStartTime 18000 and timecode 6000 begin the copy at 18000.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				long timeAdj = Math.max(minStartTime, timecode);
				SortedMap<Long, DvrManifestEntry> tail = timeMap.tailMap(Long.valueOf(timeAdj));
				tailMap.putAll(tail);
				
				// The key tested is timeAdj, so when minStartTime is larger, it is the entry at
				// minStartTime that the flag can drop.
				if (!inclusive && tailMap.containsKey(Long.valueOf(timeAdj)))
					tailMap.remove(Long.valueOf(timeAdj));
	
				if(supportsPlaylistShorter){
					excludeLiveTail(tailMap);
				}
	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 23 * 17), FileChunk.startsWith(-19 - 18, ""), contextStr, type, timecode, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return tailMap;
		
	}
	
	/**
	 * Given timecode, returns the live segments from minStartTime to just before timecode
	 * @param timecode specifies which portion of the manifest to return
	 * @param inclusive whether the entry starting exactly at timecode is included
	 * @return the segments keyed by start time
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapUpTo(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// When minStartTime lies after timecode, nothing is copied. excludeLiveTail then
				// runs on an empty map and changes nothing.
				if (minStartTime <= timecode)
				{
					subMap.putAll(timeMap.subMap(Long.valueOf(minStartTime), Long.valueOf(timecode)));

					//INCLUDE END
					if (inclusive)
					{
						DvrManifestEntry entry = timeMap.get(Long.valueOf(timecode));
						if (entry != null)
							subMap.put(Long.valueOf(timecode), entry);
					}
				}

				if (supportsPlaylistShorter)
				{
					excludeLiveTail(subMap);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 45 * 47), Base64.regionMatches("", 95 + 83), contextStr, type, timecode, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return subMap;
	}

	/**
	 * The copy starts at the later of minStartTime and startTimecode and ends just before
	 * endTimecode unless inclusiveEnd is set. Tail removal runs after the bounds are applied.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTimecode, boolean inclusiveStart,long endTimecode,boolean inclusiveEnd)
	{
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{

				long timeAdj = Math.max(minStartTime, startTimecode);
				if(timeAdj<=endTimecode)
				{
					subMap.putAll(timeMap.subMap(Long.valueOf(timeAdj),Long.valueOf(endTimecode)));
				    
					//EXCLUDE START
					if (!inclusiveStart && subMap.containsKey(startTimecode))
					{
						subMap.remove(Long.valueOf(startTimecode));
					}
                        
					//INCLUDE END
					if (inclusiveEnd){
						DvrManifestEntry entry = timeMap.get(endTimecode);
						if (entry!=null)
							subMap.put(endTimecode, entry);
					}
				}
				if(supportsPlaylistShorter){
					excludeLiveTail(subMap);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 111 + 1), Base64.regionMatches("", -14 - 12), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return subMap;
	}
	
	// removes the entries of the last liveTailCount indexes from the map
	private final void excludeLiveTail(SortedMap<Long, DvrManifestEntry> liveMap)
	{
		if(CollectionUtils.isEmpty(indexMap)) return;
		
		// The walk starts from the highest stored index, not from the map's own last key. A map
		// that stops short of the newest segments therefore loses nothing.
		int index = indexMap.lastKey().intValue();

		// Each step moves down one index even when that index is missing, so gaps use up steps.
		// For example, with last index 30 and liveTailCount 2, only the start keys of 30 and 29
		// are removed.
		for (int i = 0; i < liveTailCount && !liveMap.isEmpty(); i++,index--)
		{
			DvrManifestEntry entry = indexMap.get(index);
			if (entry != null)
			{
				long key = entry.dvrStart;
				if (liveMap.containsKey(key))
					liveMap.remove(key);
			}
		}
	}

	/**
	 * The live window by index begins at startIndex, which purge sets.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexMapFrom(startIndex);
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMapFrom(int fromIndex)
	{
		SortedMap<Integer, DvrManifestEntry> subMap = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> tail = indexMap.tailMap(Integer.valueOf(fromIndex));
				subMap.putAll(tail);

				if (supportsPlaylistShorter)
				{
					// Unlike excludeLiveTail, this trims the copy's own last keys. For example,
					// keys 20 to 30 with liveTailCount 2 leave 20 to 28.
					for (int i = 0; i < liveTailCount && !subMap.isEmpty(); i++)
					{
						Integer lastKey = subMap.lastKey();
						subMap.remove(lastKey);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 21 * 17), FileChunk.startsWith(526 / 119, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return subMap;
	}

	public void serialize(DataOutputStream dos, boolean manifestOnly)
	{
		try
		{
			// The layout is: a marker byte, type, liveTailCount, retainCount, a flag byte,
			// startIndex, minStartTime, an entry count, then each entry as a length followed by
			// its bytes. deserialize reads the fields back in exactly this order.
			dos.writeByte(1);

			dos.writeInt(type);
			dos.writeInt(liveTailCount);
			dos.writeInt(retainCount);
			dos.writeByte(supportsPlaylistShorter ? 1 : 0);
			dos.writeInt(this.startIndex);

			dos.writeLong(this.minStartTime);

			if (manifestOnly)
			{
				// With manifestOnly set, a count of zero is written, so a reader restores the
				// settings but no entries.
				dos.writeInt(0);
			}
			else
			{
				// getRecordedEntries leaves out negative indexes, so those entries are never
				// written.
				Collection<DvrManifestEntry> list = getRecordedEntries();

				if (list == null || list.isEmpty())
				{
					dos.writeInt(0);
				}
				else
				{

					dos.writeInt(list.size());

					for (DvrManifestEntry entry : list)
					{
						byte[] bytes = entry.serialize();
						dos.writeInt(bytes.length);
						dos.write(bytes);
					}
				}
			}
		}
		catch (Exception e)
		{
			// The stream may already hold a partial record when this is logged.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 72 - 25) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutputStream writes big-endian, which matches the default byte order of the ByteBuffer
	 * that deserialize reads. If writing fails, the partial bytes are still returned.
	 */
	public byte[] serialize(boolean manifestOnly)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		serialize(dos, manifestOnly);

		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}

	public void deserialize(ByteBuffer bb)
	{
		// Entries are added on top of whatever the manifest already holds. If reading fails
		// partway, entries already added remain while every setting keeps its earlier value.
		try
		{
			// leading byte written by serialize
			bb.get();

			int _type = bb.getInt();
			int _liveTailCount = bb.getInt();
			int _retainCount = bb.getInt();

			boolean _supportsPlaylistShorter = bb.get() != 0;

			int _startIndex = bb.getInt();
			long _minStartTime = bb.getLong();

			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				int length = bb.getInt();

				// A zero or negative length is skipped without reading any bytes for that entry.
				if (length > 0)
				{
					byte[] bytes = new byte[length];
					bb.get(bytes, 0, length);
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(bytes);
					addToManifest(entry);
				}
			}

			/*
			 * write the type, startIndex, minStartTime and supportsPlaylistShorter after adding entries
			 */
			type = _type;
			startIndex = _startIndex;
			minStartTime = _minStartTime;
			supportsPlaylistShorter = _supportsPlaylistShorter;
			liveTailCount = _liveTailCount;
			retainCount = _retainCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(47 * 19, "") + bb.capacity() + "" + bb.position() + FileChunk.startsWith(68 + 17, "") + e.toString());
			e.printStackTrace();
		}
	}

	/*
	 * Return the start_timecode of the segment which contains timecode.
	 * If no such segment exists return timecode
	 */
	@Override
	public long expandStartTime(long timecode)
	{
		long result = timecode;
		synchronized (this)
		{
			// For example, with segments starting at 0 and 6000, timecode 7500 expands to 6000.
			DvrManifestEntry entry = findEntryByTime(timecode);
			if (entry != null) {
				result = entry.getStartTimecode();
			}
		}
		return result;
	}

	/*
	 * Return the stop_timecode of the segment which contains timecode.
	 * If no such segment exists return timecode
	 */
	@Override
	public long expandEndTime(long timecode)
	{
		long result = timecode;
		synchronized (this)
		{
			// For example, with the segment starting at 6000 and stopping at 12000, timecode 7500
			// expands to 12000.
			DvrManifestEntry entry = findEntryByTime(timecode);
			if (entry != null) {
				result = entry.getStopTimecode();
			}
		}
		return result;
	}
}
