/*
 * Callbacks around a store's chunk additions and purges. The post-purge call also receives the
 * entries actually removed.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase store);

	public void postChunkAdded(DvrStreamStoreBase store);

	public void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup purgeEntryRanges);

	public void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup purgeEntryRanges, List<DvrManifestEntry> purgedEntries);
}
