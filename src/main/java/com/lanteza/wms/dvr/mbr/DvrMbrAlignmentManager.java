/*
 * Keeps one process-wide cache of multi-bitrate playlist alignments, keyed by an id built from the
 * context strings of the stores in the group. The first request for a group builds the alignment,
 * caches it and registers a listener on each store's DVR manager. When any of those stores is
 * destroyed, the listener drops the cached entry, so the next request builds a new one. Every
 * access to the map locks on the map itself.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager {

	/**
	 * Volatile so the double-checked locking in getInstance never sees a partly built manager.
	 */
	private static volatile DvrMbrAlignmentManager instance = null;
	
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();
	
	private DvrMbrAlignmentManager() {
		
	}
	
	public static DvrMbrAlignmentManager getInstance() {
		if (instance == null) {
			synchronized (DvrMbrAlignmentManager.class) {
				if (instance == null) {
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}
	
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id) {
		synchronized (alignments) {
			return alignments.get(id);
		}
	}
	
	/**
	 * Returns null for a null or empty store list. The lookup and creation happen under one lock,
	 * so two callers with the same group get the same alignment. Listeners are registered only
	 * when the alignment is first created.
	 */
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext ctx, List<Long> bitRates, List<IDvrStreamStore> vodStores) {
		if(CollectionUtils.isEmpty(vodStores)) {
			return null;
		}
		String id = determineId(vodStores);
		synchronized (alignments) {
			if(!alignments.containsKey(id)) {
				IDvrMbrPlaylistAlignment alignment = createPlaylistAlignment(ctx, id, bitRates, vodStores);
				alignments.put(id, alignment);
				for (IDvrStreamStore dvrStreamStore : vodStores) {
					dvrStreamStore.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(id));
				}
				return alignment;
			}
			return alignments.get(id);
		}
	}
	
	/**
	 * The simple playlist time alignment is used only when the context property is true. A null
	 * context keeps the standard alignment. The resolver computes the alignment before the
	 * alignment is returned, and the resolver itself is not kept.
	 */
	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext ctx, String id, List<Long> bitRates, List<IDvrStreamStore> vodStores) {
		boolean useSimplePlaylistTimeAlignment = false;
		if (ctx != null) {
			WMSProperties props = ctx.getProperties();
			useSimplePlaylistTimeAlignment = props.getPropertyBoolean(Base64.regionMatches("", -34 - 40), useSimplePlaylistTimeAlignment);
		}

		DvrMbrPlaylistAlignmentBase playlistAlignment = null;
		IDvrMbrAlignmentResolver alignmentResolver = null;
		if (useSimplePlaylistTimeAlignment) {
			playlistAlignment = new DvrMbrSimplePlaylistAlignment(bitRates, vodStores);
			alignmentResolver = new DvrMbrSimpleAlignmentResolver(playlistAlignment);
		}
		else {
			playlistAlignment = new DvrMbrPlaylistAlignment(bitRates, vodStores);
			alignmentResolver = new DvrMbrAlignmentResolver(playlistAlignment);
		}
    	
		alignmentResolver.createAlignment();
		return playlistAlignment;
	}
	 
	/**
	 * Context strings go through a sorted set, so the id is the same whatever the store order, and
	 * duplicate strings count once. For example, stores "b" and "a" give the id "ab", and an empty
	 * collection gives "".
	 */
	public String determineId(Collection<IDvrStreamStore> vodStores) {
		TreeSet<String> sortedStores = new TreeSet<>();
		for (IDvrStreamStore store : vodStores) {
			sortedStores.add(store.getContextStr());
		}
		String id = "";
		for (String storeStr : sortedStores) {
			// The strings are joined with no separator.
			id += storeStr + "";
		}
		return id;
	}
	
	public class AlignmentStoreListener implements IDvrStoreListener {
		private String alignmentId;
		
		public AlignmentStoreListener(String id) {
			alignmentId = id;
		}
		@Override
		public void dvrStreamStoreInit(IDvrStreamStore store) {
			
		}

		/**
		 * The whole group's entry is removed whichever member store is destroyed.
		 */
		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore store) {
			synchronized (alignments) {
				IDvrMbrPlaylistAlignment alignment = alignments.remove(alignmentId);
			}
		}

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore store) {
			
		}

		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore store) {
			
		}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean success) {
			
		}
		
	}
}
