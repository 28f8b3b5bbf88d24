/*
 * Decides when a store is due for purging, using a current DVR time the caller sets and the
 * store's storage window. It then asks the manifest for the entries that ended before the cut-off
 * and hands them to the stream manager.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Keeps a store within its storage window: entries that ended before the window are
 * purged through the stream manager (which removes them from the store and tells the repeaters).
 */
public class DvrStorePurgeController implements IDvrPurgeController
{
	private IDvrStreamStore store = null;
	/**
	 * Changes only through setCurrentDvrTime. While it stays 0 the cut-off is negative and purge
	 * never runs.
	 */
	private long currentTime = 0;
	private long lastPurgeTime = 0;

	public DvrStorePurgeController(IDvrStreamStore store)
	{
		this.store = store;
	}

	public synchronized long getCurrentTime()
	{
		return currentTime;
	}

	public synchronized long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public synchronized void setCurrentDvrTime(long dvrTime)
	{
		this.currentTime = dvrTime;
	}

	public void purge()
	{
		int windowSeconds = store.getDvrStorageWindowSeconds();
		if (windowSeconds <= 0)
			return;

		long purgeBefore;
		synchronized (this)
		{
			// With currentTime 90000 and a 60 s window, purgeBefore is 30000. A second call at the
			// same time returns early, because 30000 is not greater than lastPurgeTime.
			purgeBefore = currentTime - (windowSeconds * 1000L);
			if (purgeBefore <= lastPurgeTime)
				return;
			// The cut-off is claimed inside the lock, so two concurrent callers cannot purge the
			// same range. The manifest and manager work then runs outside the lock.
			lastPurgeTime = purgeBefore;
		}

		IDvrManifest manifest = store.getManifest();
		IDvrStreamManager manager = store.getDvrManager();
		if (manifest == null || manager == null)
			return;

		DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(purgeBefore);
		if (rangeGroup != null && !rangeGroup.isEmpty())
			manager.purgeManifestEntries(store.getStreamName(), rangeGroup);
	}
}
