/*
 * View over time-map records. It tests and converts times from other scales into DVR time, and
 * finds recorded entries by index range or by start before a time.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public List<TimeMapRecord> getTimeMap();

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);

	public long toDvr(long timecode, IDvrConstants.DvrTimeScale scale);

	public DvrManifestEntry getLastRecordedEntry();

	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive);
}
