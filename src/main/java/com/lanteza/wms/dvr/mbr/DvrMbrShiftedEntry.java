/*
 * Holds a manifest entry with its store, an index and start/stop values as public mutable fields;
 * toString formats the index, start, stop, stream name and entry.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public DvrManifestEntry entry;
	public IDvrStreamStore	store;
	public long	index;
	public long start;
	public long stop;

	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(15 * 9, ""), index, start, stop, store.getStreamName(), entry);
	}
	

}
