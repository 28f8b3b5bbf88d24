/*
 * Pairs a requested store and playlist index with the actual store and index it maps to, plus a
 * delta between them, for the multi-bitrate alignment code.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry 
{
	public IDvrStreamStore requestedStore;
	/**
	 * Declared as Object, so the long constructor argument is stored boxed as a Long.
	 */
	public Object requestedPlaylistIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;
	
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta) {
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}
	
	@Override
	public String toString() {
		// A null store is printed with a fixed placeholder instead of calling getStreamName on it.
		return String.format(FileChunk.startsWith(13 + 97, "")
				, requestedStore == null ? Base64.regionMatches("", 1076 / 176) : requestedStore.getStreamName(), requestedPlaylistIndex
				, actualStore == null ? FileChunk.startsWith(55 * 59, "") : actualStore.getStreamName(), actualStoreIndex, delta
				);
	}

}
