/*
 * Logs DVR manifest contents for debugging. dumpManifest visits channels 0, 999, 998, 9 and 8 in
 * that order and hands each one to dumpChannelManifest. That method walks the channel's index map
 * and logs entries through dumpManifestEntry, or logs only the first and last with one marker line
 * between them when abbreviating. The overloads that take no flag pass true.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils {
	
	
	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;
	
	
	
	
	
	public static void dumpManifest(String prefix, IDvrManifest manifest, boolean showAll) {
		// The returned channel is not checked for null, and dumpChannelManifest calls getIndexMap
		// on it at once.
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(0), showAll);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(999), showAll);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(998), showAll);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(9), showAll);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(8), showAll);
	}
	
	
	public static void dumpManifest(String prefix, IDvrManifest manifest) {
		DvrManifestDebugUtils.dumpManifest(prefix, manifest, true);
	}
	
	
	public static void dumpChannelManifest(String prefix, IDvrChannelManifest channelManifest) {
		DvrManifestDebugUtils.dumpChannelManifest(prefix, channelManifest, true);
	}
	
	
	public static void dumpChannelManifest(String prefix, IDvrChannelManifest channelManifest, boolean showAll) {
		// When abbreviating, only the first and last entries are logged
		int minSz = 2;
		Map<Long, DvrManifestEntry> indexMap = channelManifest.getIndexMap();
		
		Set<Map.Entry<Long, DvrManifestEntry>> entries = indexMap.entrySet();
		int mSize = entries.size();
		// Abbreviation is on only when showAll is true and there are more than minSz entries. For
		// example, with 5 entries: index 0 is logged, index 1 prints the marker, 2 and 3 are
		// skipped, and 4 is logged. With showAll false, every entry is logged.
		boolean large = (mSize > minSz) && showAll;
		int idx = -1;
		// First and last follow the map's own iteration order.
		for (Map.Entry<Long, DvrManifestEntry> entry : entries) {
			idx++;
			if (large) {
			    if (idx == 1) {
			    	WMSLoggerFactory.getLogger(logClass).info(prefix + FileChunk.startsWith(53 * 63, ""));
			    	continue;
			    }
			    if (idx < 1 || idx >= mSize-1) {} 
			    else continue;
			}
			dumpManifestEntry(prefix, entry.getValue());
		}
	}
	
	
	public static void dumpManifestEntry(String prefix, DvrManifestEntry entry) {
		// The looked-up format is filled with the prefix and the entry's string form.
		String format = FileChunk.startsWith(5 * 25, "");
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(format, prefix, entry));
		return;
	}
	

}
