/*
 * Contract for a DVR manifest: per-channel entry indexes plus codec, onMetadata and time-map
 * records. Writers append entries and read the next-index counters. Readers find entries by time,
 * index or range, and recorded entries are kept apart from live ones. Purging takes two calls:
 * choose the ranges for a DVR time, then remove them, which returns the entries taken out. A
 * manifest can also be serialised, restored from bytes, or merged from another manifest.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	/**
	 * Prepares the manifest before use; refreshManifest reloads it later.
	 */
	public void initialize();

	public void refreshManifest();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public void addToManifest(List<DvrManifestEntry> entries);

	public void importManifest(IDvrManifest sourceManifest, boolean overwrite);

	public byte[] serialize(boolean manifestOnly);

	public void deserialize(byte[] data);

	public DvrChannelManifest getManifestChannel(int type);

	public IDvrTimeMap getTimeMap();

	public long getDvrTime(int type);

	public int getNextChunkIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public int getNextTimeMapIndex();

	/**
	 * Looks up the codec or onMetadata entry that applies at a given DVR time, rather than by
	 * index.
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	public long expandStartTime(int type, long timecode);

	public long expandEndTime(int type, long timecode);

	public long getClosestStartTime(int type, long timecode);

	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public List<DvrManifestEntry> getLiveEntries(int type, long timecode);

	/**
	 * The WithLimit variants return at most maxCount entries, counted from the given timecode.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int maxCount);

	public int getNumberLiveEntries(int type, long timecode);

	public int getNumberRecordedEntries(int type, long startTimecode, long endTimecode);

	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type, long timecode);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long endTimecode);

	/**
	 * Takes a whole range object, so the channel type and bounds travel together.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int maxCount);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode);

	/**
	 * Only selects ranges; nothing is removed until the group is passed to purgeEntries.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime);

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
}
