/*
 * Builds a multi-bitrate playlist alignment. For each bitrate's stream store, the recorded
 * manifest is cut into contiguous chunk spans. Gaps are found inside each span list and at its
 * edges against the other bitrates, and gaps shared by every bitrate are removed. Each bitrate
 * then gets an alignment entry in which its remaining gaps are filled with chunks borrowed from
 * other bitrates. createAlignment does this from the first recorded entry, while updateAlignment
 * starts after the last aligned index and appends to existing entries. One spans array, in
 * bitrate-set order, passes through every step, and each step changes the gap sets the next step
 * reads.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * @undocumented Provides internal support for DVR MBR.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver {
	
	/**
	 * Logging switches, read from the alignment properties in the constructor and replaceable
	 * later through setLogging.
	 */
	private boolean logSpans = false;
	private boolean logVerbose = false;
	private boolean logGaps = false;
	private boolean logToSystem = false;
	/**
	 * Class whose logger receives messages when output is not sent to the console.
	 */
	private static final Class<DvrMbrAlignmentResolver> resolverClass = DvrMbrAlignmentResolver.class;

	/**
	 * Copied once from the alignment at construction; isGapLargeEnough and the gap-fill loops use
	 * this copy, while the gap deduction steps re-read the alignment's value on every call.
	 */
	private int minimumGapSize;
	/**
	 * Largest allowed distance between a requested time and a candidate chunk start.
	 * createClosestEntryPlaceholder and findAlternateEntry both test against it, and a property
	 * may override the default.
	 */
	private int alignmentTolerance = 1000; // tolerance for closest entries.
	private IDvrMbrPlaylistAlignment alignment;

	
	/**
	 * The alignment must be non-null, because it is read right away for the gap size and the
	 * properties.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment alignment) {
		this.alignment = alignment;
		this.minimumGapSize = alignment.getMinimumGapSize();
		
		WMSProperties props = alignment.getProperties();
		// Each lookup passes the field's current value as the default, so a missing property
		// leaves the flag false and the tolerance at 1000.
		logSpans = props.getPropertyBoolean(FileChunk.startsWith(973 / 189, ""), logSpans);
		logVerbose = props.getPropertyBoolean(FileChunk.startsWith(27 * 3, ""), logVerbose);
		logGaps = props.getPropertyBoolean(FileChunk.startsWith(-29 - -23, ""), logGaps);
		logToSystem = props.getPropertyBoolean(FileChunk.startsWith(103 + 56, ""), logToSystem);
		alignmentTolerance = props.getPropertyInt(Base64.regionMatches("", 9 * 29), alignmentTolerance);
	}
	
	/**
	 * Lets callers know whether log output goes to the console instead of the logger.
	 */
	public boolean isLogToSystem() {
		return logToSystem;
	}

	/**
	 * Overwrites all four flags at once, including any values read from properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logVerbose, boolean logGaps) {
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logVerbose = logVerbose;
		this.logGaps = logGaps;
	}
	
	
	
	/**
	 * The order is required: both gap passes must fill each span list's gap set before
	 * removeDuplicateGaps compares the sets, and createPlaylistMap consumes what is left.
	 */
	public void createAlignment() {
		DvrChunkSpans[] storeSpans = getStoreSpans();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		createPlaylistMap(storeSpans);
	}
	
	/**
	 * Same pipeline as createAlignment, but the spans cover only entries recorded after the
	 * previous alignment, and the result is appended to the existing alignment entries.
	 */
	public void updateAlignment() {
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		updatePlaylistMap(storeSpans);		
	}
	
	/**
	 * The array has one slot per bitrate. A bitrate without a store is skipped without advancing
	 * the index, so the remaining slots stay null; the gap steps skip null slots.
	 */
	public DvrChunkSpans[] getStoreSpans() {
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		
		int index = 0;
		// Iteration order of the bitrate set decides the array positions, and createPlaylistMap
		// relies on the same order.
		for(Long bitRate : bitRates) {
			IDvrStreamStore store = alignment.getStore(bitRate);
			if(store == null)
				continue;
			storeSpans[index] = createSpansFromStore(store, alignment.getAlignmentType());	
			storeSpans[index].setBitrate(bitRate);
			if(logSpans)
				logSpans(Base64.regionMatches("", 941 / 168) + store.getContextStr(), storeSpans[index]);
			index++;
		}
		
		// The second logging pass walks the bitrates again with the same skip rule, so each
		// store's context string is paired with the spans built for it.
		if(logSpans) {
			index = 0;		
			for(Long bitRate : bitRates) {
				IDvrStreamStore store = alignment.getStore(bitRate);
				if(store == null)
					continue;
				logSpans(FileChunk.startsWith(49 * 13, "") + store.getContextStr(), storeSpans[index]);
				index++;
			}
		}		
		return storeSpans;
	}
	
	/**
	 * Like getStoreSpans, but each store's spans start one entry past the index its existing
	 * alignment entry last covered.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate() {
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		
		int index = 0;
		for(Long bitRate : bitRates) {
			// The alignment entry is fetched before the null-store check and is only used when the
			// store exists.
			DvrPlaylistAlignmentEntry alignEntry = alignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = alignment.getStore(bitRate);
			if(store == null)
				continue;
			storeSpans[index] = createSpansFromAlignment(alignEntry, store, alignment.getAlignmentType());
			storeSpans[index].setBitrate(bitRate);
			if(logSpans)
				logSpans(Base64.regionMatches("", 1107 / 228) + store.getContextStr(), storeSpans[index]);
			index++;
		}

		if(logSpans) {
			index = 0;
			for(Long bitRate : bitRates) {
				IDvrStreamStore store = alignment.getStore(bitRate);
				if(store == null)
					continue;
				logSpans(Base64.regionMatches("", 50 + 115) + store.getContextStr(), storeSpans[index]);
				index++;
			}
		}
		return storeSpans;
	}

	/**
	 * Logs each span with its position, then the gap set of the same list.
	 */
	private final void logSpans(String context, DvrChunkSpans spans) {
		String msg;
		int size = spans.size();
		for(int i = 0; i < size; i++) {
			DvrChunkSpan span = spans.get(i);
			msg = String.format(Base64.regionMatches("", 444 / 77), context, spans.identifier, i, span);
			log(msg);
		}
		logGaps(context + " " + spans.identifier, spans.gaps);
	}
	
	/**
	 * Logs every gap in the set under one context prefix.
	 */
	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps) {
		for(DvrSpanGap gap : gaps) {
			String msg = String.format(Base64.regionMatches("", 39 * 19), context, gap);
			log(msg);
		}		
	}	


	/**
	 * Extract a list of chunks from a protected manifest.
	 */
	private final DvrChunkSpans createSpansFromStore(IDvrStreamStore store, int alignmentType) {
		// Builds one span per time-map entry whose chunk resolves to a recorded manifest entry.
		// The store is locked so that other code synchronizing on it cannot change the manifest or
		// time map during the read.
		synchronized(store) {
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstRecord = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastRecord = manifest.getLastRecordedEntry(alignmentType);
			// A store with no first or no last recorded entry yields an empty span list, which the
			// gap steps treat as a bitrate with no records.
			if(firstRecord == null || lastRecord == null) {
				return spans;
			}
	
			IDvrTimeMap timemap = manifest.getTimeMap();
			// Starts at the time-map entry at or before the first record's start, so the first
			// span covers that record even when the mapping began earlier.
			DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry)timemap.getRecordedEntryStartingBeforeTime(firstRecord.getStartTimecode(), true);
			int timeMapIndex = entry.getIndex();
			int timeMapLastIndex = ((DvrManifestTimeMapEntry)timemap.getLastRecordedEntry()).getIndex();
			// Takes all recorded time-map entries from that entry through the last one; the code
			// after this expects the list to be non-empty.
			List entries = timemap.getRecordedEntriesInRange(timeMapIndex, timeMapLastIndex);
			
			int size = entries.size();
			long[] durations = new long[size];
			// There is one more slot than entries, because each span ends one index before the
			// next span starts and the final span needs an end marker.
			long[] endIndexes = new long[size + 1];
			
			List<DvrManifestTimeMapEntry> validEntries = new ArrayList<DvrManifestTimeMapEntry>();
			// The first time-map entry is always kept, but its start index comes from the first
			// record rather than from the entry's chunk index.
			validEntries.add((DvrManifestTimeMapEntry)entries.get(0));
			long lastTime = firstRecord.getStartTimecode();
			endIndexes[0] = firstRecord.getIndex();
			// Only entries whose chunk index resolves to a recorded manifest entry start a new
			// span. Each kept entry closes the previous span with a duration of its dvrTime minus
			// the previous kept time. Example: first start 1000, kept entries at 5000 and 9000,
			// last stop 12000 give durations 4000, 4000 and 3000.
			for(int i = 1; i < size; i++) {
				DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry)entries.get(i);
				TimeMapRecord tmr = timemapEntry.getTimeMapping();
				long time = tmr.dvrTime;
				int entryIndex = timemapEntry.getChunkIndex();
				DvrManifestEntry record = manifest.getRecordedEntryByIndex(alignmentType, entryIndex);
				if(logVerbose) {
					String msg = String.format(Base64.regionMatches("", 604 / 87), FileChunk.startsWith(73 - 48, ""), tmr, record);
					log(msg);
				}
				if(record != null) {
					// Only add valid records
					endIndexes[validEntries.size()] = entryIndex;
					durations[validEntries.size() - 1] = time - lastTime;
					lastTime = time;
					validEntries.add(timemapEntry);
				}
			}
			// Trims the count to the kept entries; the last span runs to the last record's stop
			// time, and the end marker sits one past the last record's index.
			size = validEntries.size();
			durations[(size - 1)] = lastRecord.getStopTimecode() - lastTime;
			endIndexes[size] = (lastRecord.getIndex() + 1);
	
			for(int i = 0; i < size; i++) {
				TimeMapRecord tmr = validEntries.get(i).getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(tmr);
				span.duration = durations[i];
				span.startIndex = endIndexes[i];
				// End indexes are inclusive. Example: markers [10, 14, 20] give spans 10..13 and
				// 14..19.
				span.endIndex = endIndexes[i + 1] - 1L;
				// Clamps the first span's three clocks to the first record, so a time-map entry
				// from before that record cannot move the span's start backward.
				if(i == 0) {
					span.dvrTime = Math.max(span.dvrTime, firstRecord.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstRecord.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstRecord.getPacketStartTime());
				}
				spans.addSpan(span);
			}
			return spans;
		}
	}
	

	/**
	 * Extract a list of chunks from a protected manifest, starting after the last aligned store index.
	 */
	private final DvrChunkSpans createSpansFromAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentType) {
		// Same span construction as createSpansFromStore, but it reads only manifest entries after
		// the alignment entry's last aligned store index.
		synchronized(store) {
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			int lastAlignIndex = alignmentEntry.getLastAlignmentStoreIndex();
			// Yields null, and so an empty span list, when nothing has been recorded past the last
			// aligned index.
			DvrManifestEntry firstRecord = manifest.getRecordedEntryByIndex(alignmentType, lastAlignIndex + 1);
			DvrManifestEntry lastRecord = manifest.getLastRecordedEntry(alignmentType);
			if(firstRecord == null || lastRecord == null) {
				return spans;
			}
	
			IDvrTimeMap timemap = manifest.getTimeMap();
			DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry)timemap.getRecordedEntryStartingBeforeTime(firstRecord.getStartTimecode(), true);
			int timeMapIndex = entry.getIndex();
			int timeMapLastIndex = ((DvrManifestTimeMapEntry)timemap.getLastRecordedEntry()).getIndex();
			List entries = timemap.getRecordedEntriesInRange(timeMapIndex, timeMapLastIndex);
			
			int size = entries.size();
			long[] durations = new long[size];
			long[] endIndexes = new long[size + 1];
			
			List<DvrManifestTimeMapEntry> validEntries = new ArrayList<DvrManifestTimeMapEntry>();
			validEntries.add((DvrManifestTimeMapEntry)entries.get(0));
			long lastTime = firstRecord.getStartTimecode();			
			endIndexes[0] = firstRecord.getIndex();
			for(int i = 1; i < size; i++) {
				DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry)entries.get(i);
				TimeMapRecord tmr = timemapEntry.getTimeMapping();
				long time = tmr.dvrTime;
				
				int entryIndex = timemapEntry.getChunkIndex();
				DvrManifestEntry record = manifest.getRecordedEntryByIndex(alignmentType, entryIndex);
				if(logVerbose) {
					String msg = String.format(Base64.regionMatches("", 243 / 48), FileChunk.startsWith(-33 - 1, ""), tmr, record);
					log(msg);
				}				
				if(record != null) {
					// Only add valid records
					endIndexes[validEntries.size()] = entryIndex;
					durations[validEntries.size() - 1] = time - lastTime;
					lastTime = time;
					validEntries.add(timemapEntry);
				}				
			}
			size = validEntries.size();
			durations[(size - 1)] = lastRecord.getStopTimecode() - lastTime;
			endIndexes[size] = (lastRecord.getIndex() + 1);
	
			for(int i = 0; i < size; i++) {
				TimeMapRecord tmr = validEntries.get(i).getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(tmr);
				span.duration = durations[i];
				span.startIndex = endIndexes[i];
				span.endIndex = endIndexes[i + 1] - 1L;
				if(i == 0) {
					span.dvrTime = Math.max(span.dvrTime, firstRecord.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstRecord.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstRecord.getPacketStartTime());
				}				
				spans.addSpan(span);
			}
			return spans;
		}
	}
	
	
	
	/**
	 * Finds a chunk from another bitrate near the given time. Lower bitrates are searched first,
	 * walking that set from its last element back. A hit within tolerance there is returned at
	 * once. Higher bitrates are then searched in set order, and a hit within tolerance ends the
	 * search. Otherwise the candidate with the smallest delta seen wins, or null when none
	 * qualifies.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore store, int alignmentType, long time, IDvrConstants.DvrTimeScale timeScale, Long bitRate) {
		long bestDelta = Long.MAX_VALUE;
		DvrMbrAlternateEntry bestAlternate = null;
		
		String msg;
		if(logVerbose) {
			msg = Base64.regionMatches("", -61 - -10) + time + FileChunk.startsWith(970 / 241, "") + timeScale + FileChunk.startsWith(1246 / 208, "") + bitRate;
			log(msg);
		}

		// An alternate must carry audio when this store has audio, and video when this store has
		// video; stores that lack either are skipped.
		boolean requiresAudio = false;
		if(store.hasAudio())
			requiresAudio = true;
		
		boolean requiresVideo = false;
		if(store.hasVideo())
			requiresVideo = true;
		
		// Look for an alternate at a lower bitrate
		Set<Long> subsetBitrates = alignment.getLowerBitRates(bitRate);
		if(!CollectionUtils.isEmpty(subsetBitrates)) {
			String context = FileChunk.startsWith(130 / 37, "");
			IDvrStreamStore altStore;		
			DvrManifestEntry manifestEntry;
			
			Long[] bitrateList = subsetBitrates.toArray(new Long[0]);				
			for(int i = bitrateList.length - 1; i >= 0; i--) {
				Long altBitRate = bitrateList[i];
				altStore = alignment.getStore(altBitRate);
				
				if(requiresAudio && !altStore.hasAudio())
					continue;
				if(requiresVideo && !altStore.hasVideo())
					continue;

				manifestEntry = createClosestEntryPlaceholder(alignmentType, time, timeScale, altStore);
				if(manifestEntry == null)
					continue;
				DvrMbrAlternateEntry alternate = new DvrMbrAlternateEntry(manifestEntry, altStore);
				
				long delta = Long.MAX_VALUE;
				// Delta is measured on the requested scale: packet start, UTC start, or the DVR
				// start timecode for any other scale. Example: time 50000 and packet start 50400
				// give 400, under the default tolerance of 1000.
				if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					delta = Math.abs(manifestEntry.getPacketStartTime() - time);
				else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					delta = Math.abs(manifestEntry.getUtcStartTime() - time);
				else
					delta = Math.abs(manifestEntry.getStartTimecode() - time);
				
				if(delta < alignmentTolerance) {
					if(logVerbose) {
						msg = String.format(Base64.regionMatches("", 178 / 39), FileChunk.startsWith(1 + 78, ""), context, bitRate, altStore.getStreamName(), manifestEntry);
						log(msg);
					}
					return alternate;
				}
				
				// Only a strictly smaller delta replaces the best, so on ties the earlier
				// candidate is kept.
				if(delta < bestDelta) { 
					bestAlternate = alternate;
					bestDelta = delta;					
					if(logVerbose) {
						msg = String.format(FileChunk.startsWith(52 + 12, ""), Base64.regionMatches("", 741 / 231), context, bitRate, delta, altStore.getStreamName(), manifestEntry);
						log(msg);						
					}										
				}
			}
		}

		
		// Look for an alternate at a higher bitrate
		subsetBitrates = alignment.getHigherBitRates(bitRate);
		if(!CollectionUtils.isEmpty(subsetBitrates)) {
			String context = Base64.regionMatches("", 17 * 31);
			IDvrStreamStore altStore;		
			DvrManifestEntry manifestEntry;
			// When this loop runs, any lower-bitrate best has a delta at or above tolerance, so a
			// higher-bitrate hit within tolerance may replace it.
			for(Long altBitRate : subsetBitrates) {
				altStore = alignment.getStore(altBitRate);
				
				if(requiresAudio && !altStore.hasAudio())
					continue;
				if(requiresVideo && !altStore.hasVideo())
					continue;
				
				manifestEntry = createClosestEntryPlaceholder(alignmentType, time, timeScale, altStore);
				if(manifestEntry == null)
					continue;
				DvrMbrAlternateEntry alternate = new DvrMbrAlternateEntry(manifestEntry, altStore);
				
				long delta = Long.MAX_VALUE;
				if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					delta = Math.abs(manifestEntry.getPacketStartTime() - time);
				else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					delta = Math.abs(manifestEntry.getUtcStartTime() - time);
				else
					delta = Math.abs(manifestEntry.getStartTimecode() - time);

				if(delta < alignmentTolerance) {
					if(logVerbose) {
						msg = String.format(FileChunk.startsWith(79 - 28, ""), FileChunk.startsWith(158 / 51, ""), context, bitRate, altStore.getStreamName(), manifestEntry);
						log(msg);
					}
					bestAlternate = alternate;
					bestDelta = delta;
					break;					
				}

				if(delta < bestDelta) { 
					bestAlternate = alternate;
					bestDelta = delta;					
					if(logVerbose) {
						msg = String.format(FileChunk.startsWith(59 * 49, ""), FileChunk.startsWith(95 + 13, ""), context, bitRate, delta, altStore.getStreamName(), manifestEntry);
						log(msg);						
					}										
				}
			}			
		}
		
		// The warning for finding no alternate appears only when verbose logging is on.
		if(logVerbose && bestAlternate == null) {
			msg = String.format(Base64.regionMatches("", 21 * 19), FileChunk.startsWith(-26 - 27, ""));
			WMSLoggerFactory.getLogger(resolverClass).warn(msg);
		}
		return bestAlternate;
	}
			
	
	
	/**
	 * Returns null when the time lies outside this store's time map, or when the nearest chunk
	 * start is more than the tolerance away in DVR time. Otherwise it returns the recorded entry
	 * keyed by that start.
	 */
	private final DvrManifestEntry createClosestEntryPlaceholder(int alignmentType, long time, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store) {
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timemap = manifest.getTimeMap();
		
		if(!timemap.containsTime(time, timeScale))
			return null;

		// Converts to DVR time first, because manifest lookups by start time work in DVR time
		// whatever the requested scale.
		long dvrTime = timemap.toDvr(time, timeScale);
		long closestTime = manifest.getClosestStartTime(alignmentType, dvrTime);
		if(Math.abs(closestTime - dvrTime) > alignmentTolerance)
			return null;
		
		DvrManifestEntry manifestEntry = manifest.getRecordedEntryByTimeKey(alignmentType, closestTime);
		return manifestEntry;
	}

	/**
	 * Within each span list, compares where the next span should start (previous start plus
	 * previous duration) with where it does start. Packet scale compares packet timecodes, and
	 * every other scale compares UTC timecodes. A forward jump larger than the minimum gap adds a
	 * gap; an overlap going backward is only logged. Example: start 10000, duration 2000, next at
	 * 15000, gap size 500 give gap 12000..15000.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] storeSpans) {
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int gapSize = alignment.getMinimumGapSize();
		
		long lastPacketTime = 0L;
		long lastUtcTime = 0L;
		long nextPacketTime = 0L;
		long nextUtcTime = 0L;
		long lastDuration = 0L;

		// Counts only the spans that have entries.
		int spansIndex = 0;
		for(int i = 0; i < storeSpans.length; i++) {
			DvrChunkSpans spans = storeSpans[i];
			if(spans == null)
				continue;
			int size = spans.size();
			if(size == 0)
				continue;
			
			DvrChunkSpan firstSpan = spans.get(0);
			lastPacketTime = firstSpan.packetTimecode;
			lastUtcTime = firstSpan.utcTimecode;
			lastDuration = firstSpan.duration;
			for(int s = 1; s < size; s++) {
				DvrChunkSpan nextSpan = spans.get(s);
				if(logVerbose) {
					String msg = String.format(Base64.regionMatches("", -8 - -7), FileChunk.startsWith(93 + 37, ""), spansIndex, s, nextSpan, timeScale);
					log(msg);
				}

				nextPacketTime = nextSpan.packetTimecode;
				nextUtcTime = nextSpan.utcTimecode;

				if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
					long nextStartTime = lastPacketTime + lastDuration;
					if(Math.abs(nextStartTime - nextPacketTime) > gapSize) {
						if(nextPacketTime > nextStartTime) {
							DvrSpanGap gap = new DvrSpanGap(timeScale, nextStartTime, nextPacketTime);
							spans.addGap(gap);
							if(logVerbose) {
								String msg = String.format(Base64.regionMatches("", 303 / 45), Base64.regionMatches("", 108 + 106), gap);
								log(msg);
							}
						} else if(logVerbose) {
							String msg = String.format(Base64.regionMatches("", 29 * 61), FileChunk.startsWith(172 / 37, ""), nextStartTime, nextPacketTime);
							log(msg);
						}
					}
				} else {
					long nextStartTime = lastUtcTime + lastDuration;
					if(Math.abs(nextStartTime - nextUtcTime) > gapSize) {
						if(nextUtcTime > nextStartTime) {
							DvrSpanGap gap = new DvrSpanGap(timeScale, nextStartTime, nextUtcTime);
							spans.addGap(gap);
							if(logVerbose) {
								String msg = String.format(FileChunk.startsWith(609 / 173, ""), Base64.regionMatches("", 39 * 5), gap);
								log(msg);
							}
						} else if(logVerbose) {
							String msg = String.format(FileChunk.startsWith(401 / 84, ""), Base64.regionMatches("", 29 + 71), nextStartTime, nextUtcTime);
							log(msg);
						}
					}
				}
				lastUtcTime = nextUtcTime;
				lastPacketTime = nextPacketTime;
				lastDuration = nextSpan.duration;
			}
			spansIndex++;
		}
	}

	
	
	/**
	 * Adds leading and trailing gaps, so that every bitrate's list is padded to the full time
	 * range covered by all bitrates together.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] storeSpans) {
		// Step 1 - determine the expected start and end times.
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int gapSize = alignment.getMinimumGapSize();
		boolean hasAnyRecords = false;
		// -1 marks a start or end that has not been set yet; the Math.min/Math.max updates apply
		// only after the first value.
		long startTime = -1;
		long endTime = -1;

		
		// Loop to get the extremes
		for(int i = 0; i < storeSpans.length; i++) {
			long time = 0L;
			DvrChunkSpans spans = storeSpans[i];
			if(spans == null)
				continue;
			// A bitrate with no new spans still extends the overall end, using where its previous
			// alignment's last span finished.
			if(spans.size() == 0) {
				// If the bitrate does not have any records, add it's last time to check the endTime.
				Long bitRate = spans.getBitrate();
				DvrPlaylistAlignmentEntry alignEntry = alignment.getAlignmentByBitrate(bitRate);
				if(alignEntry != null) {
					DvrChunkSpan lastSpan = alignEntry.getLastSpan();
					if(lastSpan != null) {
						long duration = lastSpan.duration;
						if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
							time = lastSpan.getPacketTimecode() + duration;
						}
						else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME){
							time = lastSpan.getUtcTimecode() + duration;
						}
						else {
							time = lastSpan.getDvrTime() + duration;
						}
						if(endTime == -1L) {
							endTime = time;
						} else {
							endTime = Math.max(endTime, time);
						}						
					}
				}
				continue;
			}
			
			hasAnyRecords = true;
			
			TimeMapRecord firstSpan = spans.getFirstSpan();
			DvrChunkSpan lastSpan = spans.getLastSpan();
			
			long spanStartTime;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
				spanStartTime = firstSpan.packetTimecode;
				time = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME){
				spanStartTime = firstSpan.utcTimecode;
				time = lastSpan.utcTimecode + lastSpan.duration;
			}
			else {
				spanStartTime = firstSpan.dvrTime;
				time = lastSpan.dvrTime + lastSpan.duration;
			}
				
			if(startTime == -1)
				startTime = spanStartTime;
			else
				startTime = Math.min(startTime, spanStartTime);
			
			if(endTime == -1)
				endTime = time;
			else
				endTime = Math.max(endTime, time);
		}
		
		// If no bitrate has any records yet, skip adding the external gaps.
		if(!hasAnyRecords) {
			return;
		}
		
		// Step 2 - add the external gaps. 
		long endTimecode, stopTime, startTimecode;
		for(int i = 0; i < storeSpans.length; i++) {
			DvrChunkSpans spans = storeSpans[i];
			if(spans == null) 
				continue;
			// The leading gap starts where this bitrate's previous alignment ended. If there is
			// none, it starts at the earliest first-span start among all bitrates.
			endTimecode = -1;
			stopTime = 0;
			startTimecode = 0;
			Long bitRate = spans.getBitrate();
			// Get the end time of the previous alignment for this bitrate, if any.
			DvrPlaylistAlignmentEntry alignEntry = alignment.getAlignmentByBitrate(bitRate);
			if(alignEntry != null) {
				DvrChunkSpan lastSpan = alignEntry.getLastSpan();
				if(lastSpan != null) {
					long duration = lastSpan.duration;
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
						endTimecode = Math.max(lastSpan.getPacketTimecode() + duration, endTimecode);
					}
					else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME){
						endTimecode = Math.max(lastSpan.getUtcTimecode() + duration, endTimecode);
					}
					else {
						endTimecode = Math.max(lastSpan.getDvrTime() + duration, endTimecode);
					}						
				}
			}

			if(endTimecode == -1)
				endTimecode = startTime;
			
			// A list with no spans gets a single gap covering the whole range from its start point
			// to the overall end, when that range is wider than the minimum gap.
			if(spans.size() == 0) {
				if(Math.abs(endTimecode - endTime) > gapSize) {
					// Add one large gap
					spans.addGap(new DvrSpanGap(timeScale, endTimecode, endTime));
				}
				continue;
			}

			TimeMapRecord firstSpan = spans.get(0);
			// The first span's packet start and UTC start are both read; packet scale compares the
			// packet start, and any other scale compares the UTC start. Example: A starts at 1000
			// and B at 4000 with no prior alignment, so B gets the leading gap 1000..4000.
			startTimecode = firstSpan.packetTimecode;
			stopTime = firstSpan.utcTimecode;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
				if(Math.abs(endTimecode - startTimecode) > gapSize) {
					// Add one beginning gap
					spans.addGap(new DvrSpanGap(timeScale, endTimecode, startTimecode));
				}				
			}
			else {
				if(Math.abs(endTimecode - stopTime) > gapSize) {
					// Add one beginning gap
					spans.addGap(new DvrSpanGap(timeScale, endTimecode, stopTime));
				}				
			}

			
			// Trailing gap from this list's end to the latest end among all bitrates. Example: A
			// ends at 20000 and B at 18000, so B gets 18000..20000.
			DvrChunkSpan lastSpan = spans.getLastSpan();
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
				stopTime = lastSpan.packetTimecode + lastSpan.duration;
				if(Math.abs(stopTime - endTime) > gapSize) {
					// Add one ending gap
					spans.addGap(new DvrSpanGap(timeScale, stopTime, endTime));				
				}
			}
			else {
				stopTime = lastSpan.utcTimecode + lastSpan.duration;
				if(Math.abs(stopTime - endTime) > gapSize) {
					// Add one ending gap
					spans.addGap(new DvrSpanGap(timeScale, stopTime, endTime));				
				}
			}		
		}
	}
	
	

	/** 
	 * Determine the intersection set for the gaps among each span and replace the gaps in each span
	 * with the leftover sets after removal of the intersection set to that span. The intersection set
	 * is also a gap set for the aligned stream.
	 * 
	 * @param storeSpans
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] storeSpans) {
		// With a single store there is no other bitrate to borrow from, so all its gaps are
		// cleared. With several stores, the gap sets are intersected one after another, starting
		// from the first store's set. Every shared gap is then subtracted from each store's set,
		// keeping only remainders large enough to matter. Example: A has 1000..5000 and B has
		// 3000..8000, so the shared gap is 3000..5000, A keeps 1000..3000 and B keeps 5000..8000.
		if(storeSpans == null || storeSpans.length == 0) {
			return;
		}
		
		String msg;
		if(logVerbose) {
			msg = String.format(Base64.regionMatches("", 7 * 25), Base64.regionMatches("", 31 * 55));
			DvrChunkSpans[] alternateList = storeSpans;
			for(DvrChunkSpans spans : alternateList) {
				logSpans(msg, spans);
			}
		}

		TreeSet<DvrSpanGap> intersection = new TreeSet<DvrSpanGap>();
		if(storeSpans.length == 1) {
			// Clear all the internal gaps. The single store has nothing to compare against.
			DvrChunkSpans spans = storeSpans[0];
			if(spans != null) {
				TreeSet<DvrSpanGap> internalGaps = spans.getGaps();
				internalGaps.clear();
			}
		} else {		
			// 1. Get the initial set of gaps from the first bitrate
			TreeSet<DvrSpanGap> lastGaps = storeSpans[0].getGaps();

			// 2. Loop through the remaining spans and eliminate discrepancies
			for(int i = 1; i < storeSpans.length; i++) {
				// Copies the running set before intersecting, so the first store's own gap set is
				// not passed on as the accumulator.
				TreeSet<DvrSpanGap> newGaps = new TreeSet<DvrSpanGap>();
				newGaps.addAll(lastGaps);
				intersection = intersectGapSets(newGaps, storeSpans[i].getGaps());
				lastGaps = intersection;
			}

			if(logSpans)
				logGaps(FileChunk.startsWith(46 + 24, ""), intersection);

			// Each shared gap is subtracted from every store's list, so a gap missing in all
			// bitrates is not filled from another bitrate.
			for(DvrSpanGap gap : intersection) {
				// Remove the intersection from each spans
				for(DvrChunkSpans spans : storeSpans) {
					if(logVerbose) {
						msg = String.format(Base64.regionMatches("", 384 / 57), spans.identifier);
						log(msg);
					}
					TreeSet<DvrSpanGap> spanGaps = spans.getGaps();

					// We need to copy the original set while we remove elements.
					TreeSet<DvrSpanGap> copyGaps = new TreeSet<DvrSpanGap>();
					copyGaps.addAll(spanGaps);

					for(DvrSpanGap spanGap : copyGaps) {
						if(logVerbose) {
							msg = String.format(Base64.regionMatches("", 936 / 251), gap, spanGap);
							log(msg);
						}
						if(gapsOverlap(gap, spanGap)) {
							if(logVerbose) {
								msg = String.format(FileChunk.startsWith(-33 - -29, ""), Base64.regionMatches("", -23 - -52));
								log(msg);
							}							
							// The overlapped gap is removed first, and only what is left after the
							// subtraction is put back.
							spanGaps.remove(spanGap);
							List<DvrSpanGap> diffGaps = subtractGap(spanGap, gap);
							
							//Add the resulting difference back to the list for further comparison
							if(!CollectionUtils.isEmpty(diffGaps)) {
								if(logVerbose) {
									msg = String.format(FileChunk.startsWith(9 * 51, ""), diffGaps);
									log(msg);
								}								
								spanGaps.addAll(diffGaps);
							}
						} else {
							if(logVerbose) {
								msg = String.format(Base64.regionMatches("", 98 + 4), FileChunk.startsWith(21 - 8, ""));
								log(msg);								
							}							
						}
					}
				}				
			}
		}
		
		if(logSpans) {
			msg = String.format(FileChunk.startsWith(17 * 31, ""), FileChunk.startsWith(80 + 106, ""));
			DvrChunkSpans[] alternateList = storeSpans;
			for(DvrChunkSpans spans : alternateList) {
				logSpans(msg, spans);
			}
		}
	}
	
	
	/**
	 * For every gap in the first set, each overlapping gap in the second set adds their common
	 * part to the result. An empty input on either side gives an empty result.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> expand, TreeSet<DvrSpanGap> contract) {
		TreeSet<DvrSpanGap> results = new TreeSet<DvrSpanGap>();
		
		for(DvrSpanGap sourceGap : expand) {
			List<DvrSpanGap> contractGaps = findOverlappingGaps(sourceGap, contract);
			for(DvrSpanGap contractGap : contractGaps) {
				DvrSpanGap intersectGap = intersectGaps(contractGap, sourceGap);
				if(intersectGap == null)
					continue;
				results.add(intersectGap);
			}				
		}

		if(logVerbose) {
			String msg = String.format(FileChunk.startsWith(63 * 21, ""), expand);
			log(msg);
			msg = String.format(FileChunk.startsWith(916 / 195, ""), contract);
			log(msg);
			msg = String.format(Base64.regionMatches("", 124 - 46), results);
			log(msg);
		}
		
		return results;
	}
	
	
	/**
	 * Returns null when either gap is null or the two do not overlap. Otherwise it returns the
	 * span from the later start to the earlier end, on the first gap's time scale.
	 */
	private final DvrSpanGap intersectGaps(DvrSpanGap expand, DvrSpanGap contract) {
		if(logGaps) {
			String msg = String.format(FileChunk.startsWith(121 - 31, ""), expand, contract);
			log(msg);
		}
		
		DvrSpanGap intersectedGap = null;
		if(expand == null || contract == null)
			return intersectedGap;
	
		if(gapsOverlap(expand, contract)) {
			intersectedGap = new DvrSpanGap(
				expand.timeScale,
				Math.max(expand.startTime, contract.startTime),
				Math.min(expand.endTime, contract.endTime)
			);
		}
		
		if(logGaps) {
			String msg = String.format(FileChunk.startsWith(62 - 23, ""), expand, contract, intersectedGap);
			log(msg);
		}				
		
		return intersectedGap;
	}
	

	/**
	 * Removes the contract range from the expand gap and returns the pieces left, keeping only
	 * pieces that pass isGapLargeEnough. When the two do not overlap, expand is returned
	 * unchanged; when they are identical, the result is empty.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap expand, DvrSpanGap contract) {
		if(logVerbose) {
			String msg = String.format(FileChunk.startsWith(-16 - 44, ""), expand, contract);
			log(msg);
		}
		
		List<DvrSpanGap> resultGaps = new ArrayList<DvrSpanGap>();
		if(contract == null)
			return resultGaps;
		
		if(!gapsOverlap(expand, contract)) {
			if(logVerbose) {
				String msg = String.format(FileChunk.startsWith(49 * 19, ""), expand);
				log(msg);
			}	
			resultGaps.add(expand);
			return resultGaps;
		}
		
		if(contract.startTime == expand.startTime && contract.endTime == expand.endTime) {
			if(logVerbose) {
				String msg = String.format(FileChunk.startsWith(25 * 33, ""), Base64.regionMatches("", 1166 / 175));
				log(msg);
			}	
			return resultGaps;
		}

		// Contract covers expand's start, so only the tail is left. Example: expand 1000..5000
		// minus 0..3000 leaves 3000..5000. This branch is also taken when contract covers all of
		// expand; the tail then has zero or negative length.
		if(contract.startTime <= expand.startTime && contract.endTime >= expand.startTime) {
			DvrSpanGap secondary = new DvrSpanGap( 
				expand.timeScale,
	            contract.endTime, 
	            expand.endTime
			);
			
			if(logVerbose) {
				String msg = String.format(FileChunk.startsWith(72 + 64, ""), secondary);
				log(msg);
			}	
			if(isGapLargeEnough(expand.timeScale, secondary)) {
				resultGaps.add(secondary);
			} else { 
				if(logVerbose) {
					String msg = String.format(FileChunk.startsWith(53 - 16, ""), secondary);
					log(msg);
				}					
			}				
		} else if(contract.startTime <= expand.endTime && contract.endTime >= expand.endTime) {
			DvrSpanGap primary = new DvrSpanGap( 
				expand.timeScale,
	            expand.startTime, 
	            contract.startTime
			);

			if(logVerbose) {
				String msg = String.format(Base64.regionMatches("", 59 - 33), primary);
				log(msg);
			}				
			if(isGapLargeEnough(expand.timeScale, primary)) {
				resultGaps.add(primary);
			} else { 
				if(logVerbose) {
					String msg = String.format(Base64.regionMatches("", 1021 / 246), primary);
					log(msg);
				}					
			}						
		} else if(contract.startTime <= expand.startTime && contract.endTime >= expand.endTime) {
			// Do nothing and remove it. (contract complete eats span)
			if(logVerbose) {
				String msg = String.format(FileChunk.startsWith(1555 / 241, ""), FileChunk.startsWith(113 + 75, ""));
				log(msg);
			}				
		} else if(contract.startTime >= expand.startTime && contract.endTime <= expand.endTime) {
			DvrSpanGap primary = new DvrSpanGap( 
				expand.timeScale,
	            expand.startTime, 
	            contract.startTime
			);
			DvrSpanGap secondary = new DvrSpanGap( 
				expand.timeScale,
	            contract.endTime, 
	            expand.endTime
			);
			if(logVerbose) {
				String msg = String.format(Base64.regionMatches("", 166 / 32), primary, secondary);
				log(msg);
			}
			
			if(isGapLargeEnough(expand.timeScale, primary)) {
				resultGaps.add(primary);
			} else { 
				if(logVerbose) {
					String msg = String.format(FileChunk.startsWith(500 / 113, ""), primary);
					log(msg);
				}					
			}								
			if(isGapLargeEnough(expand.timeScale, secondary)) {
				resultGaps.add(secondary);
			} else { 
				if(logVerbose) {
					String msg = String.format(Base64.regionMatches("", 530 / 81), secondary);
					log(msg);
				}					
			}						
		}
		
		return resultGaps;
	}

	
	/**
	 * A gap qualifies only when it is strictly longer than minimumGapSize, and only on packet or
	 * UTC scale; any other scale returns false.
	 */
	private final boolean isGapLargeEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap) {
		if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
			if(gap.endTime - gap.startTime > minimumGapSize)
				return true;
		} else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
			if(gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		return false;
	}

	
	/**
	 * A linear scan over every candidate, with no use of the set's ordering to stop early.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap target, TreeSet<DvrSpanGap> candidates) {
		ArrayList<DvrSpanGap> adjacents = new ArrayList<DvrSpanGap>();
		for(DvrSpanGap candidate : candidates) {
			if(gapsOverlap(target, candidate)) {
				adjacents.add(candidate);
			}
		}

		if(logGaps) {
			String msg = String.format(FileChunk.startsWith(7 + 51, ""), target, candidates, adjacents);
			log(msg);
		}
		
		return adjacents;
	}
	

	/**
	 * Ranges are half-open, so touching gaps do not overlap. Example: 1000..2000 and 2000..3000
	 * give false.
	 */
	private final boolean gapsOverlap(DvrSpanGap expand, DvrSpanGap contract) {
		boolean overlapResult = true;
		
		if(expand.endTime <= contract.startTime) {
			overlapResult = false;
		} else if(contract.endTime <= expand.startTime) {
			overlapResult = false;
		}

		if(logGaps) {
			String msg = String.format(FileChunk.startsWith(35 * 61, ""), expand, (overlapResult)?Base64.regionMatches("", 258 / 39):Base64.regionMatches("", 2 + 97), contract);
			log(msg);
		}
		return overlapResult;
	}


	
	/**
	 * For each bitrate, in set order, builds a new alignment entry and walks that bitrate's spans
	 * and gaps in time order. Each span maps a run of playlist indexes to store indexes, and each
	 * gap is filled with alternate chunks. Playlist index and time restart at zero for every
	 * bitrate. The store must exist, and the spans slot is taken by the bitrate's position in the
	 * set.
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans) {
		String context = FileChunk.startsWith(29 * 25, "");
		Set<Long> bitRates = alignment.getBitRates();
		if(ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates)) {
			return;
		}
		
		boolean lastWasGap = false;
		long playlistIndex = 0L;
		long playlistDvrTime = 0L;
		DvrChunkSpan lastSpan = null;
		IDvrStreamStore store;
		IDvrManifest manifest;
		DvrPlaylistAlignmentEntry alignmentEntry;
		DvrChunkSpans newSpans;
		DvrManifestEntry manifestEntry;
		long endOffsetDelta;
		
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int gapSize = alignment.getMinimumGapSize();
		int alignmentType = alignment.getAlignmentType();
		
		if(logSpans) {
			String msg = String.format(Base64.regionMatches("", 45 * 47), context, timeScale, alignmentType);
			log(msg);
		}
		
		int bitrateIndex = -1;		
		for(Long bitRate : bitRates) {
			bitrateIndex++;
			store = alignment.getStore(bitRate);
			manifest = store.getManifest();
			newSpans = storeSpans[bitrateIndex];
			
			if(logSpans) {
				String msg = String.format(Base64.regionMatches("", -47 - -4), context, bitRate, store.getStreamName());
				log(msg);
			}
			alignmentEntry = new DvrPlaylistAlignmentEntry(alignment, store, bitRate);
			final Collection collection = newSpans.getSpansAndGaps(timeScale);
			playlistIndex = 0L;
			playlistDvrTime = 0L;
			lastSpan = null;
			
			for(Object object : collection) {
				if(logSpans) {
					String msg = String.format(FileChunk.startsWith(45 * 13, ""), context, playlistIndex, playlistDvrTime);
					log(msg);
				}
				// Reset for each element, so after the loop it shows only whether the last element
				// was a gap that received an alternate.
				lastWasGap = false;
				if(object instanceof DvrChunkSpan) {
					DvrChunkSpan span = (DvrChunkSpan)object;
					lastSpan = span;
					if(logSpans) {
						String msg = String.format(FileChunk.startsWith(-41 - 15, ""), context, span);
						log(msg);
					}
					
					// A span whose start index has no recorded entry is logged and skipped, and it
					// does not advance the playlist counters.
					manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					if(manifestEntry == null) {
						String msg = String.format(Base64.regionMatches("", 49 * 45), context, span);
						log(msg);
						continue;
					}
					
					// Offset from the store's own timecode to playlist time. Example: playlist
					// time 6000 and entry start 106000 give -100000.
					endOffsetDelta = playlistDvrTime - manifestEntry.getStartTimecode();
					if(logSpans) {
						String msg = String.format(Base64.regionMatches("", 49 * 11), context
							,playlistDvrTime, manifestEntry
							,playlistIndex, span.startIndex, span.endIndex, endOffsetDelta
						);
						log(msg);
					}
					alignmentEntry.addSpan(playlistIndex, span.startIndex, playlistDvrTime, endOffsetDelta);
					
					playlistDvrTime += span.duration;
					// Advances by the number of chunks in the span. Example: span 10..13 adds 4.
					playlistIndex += (span.endIndex + 1L - span.startIndex);
				} else if(object instanceof DvrSpanGap) {
					DvrSpanGap gap = (DvrSpanGap)object;
					if(logSpans) {
						String msg = String.format(FileChunk.startsWith(-57 - 52, ""), context, gap);
						log(msg);
					}
					// Fill the gap with alternate entries
					long fillTime = gap.startTime;
					while(true) {
						// Stops without adding anything once less than the minimum gap remains
						// before the gap's end.
						if(fillTime + minimumGapSize > gap.endTime) {
							if(logSpans) {
								String msg = String.format(FileChunk.startsWith(70 + 38, ""), context
									,fillTime,gap.endTime
								);
								log(msg);
							}							
							break;
						}
						
						DvrMbrAlternateEntry alternate = findAlternateEntry(store, alignmentType, fillTime, gap.timeScale, bitRate);
						if(logSpans) {
							String msg = String.format(Base64.regionMatches("", 9 * 39), context, fillTime, alternate);
							log(msg);
						}
						
						// With no usable alternate the rest of the gap is left empty, and the
						// playlist moves on to the next element.
						if(alternate == null) {
							break;				
						} else if(alternate.entry == null || alternate.store == null) {
							break;
						}
						manifestEntry = alternate.entry;
						
						endOffsetDelta = playlistDvrTime - manifestEntry.getStartTimecode();
						if(logSpans) {
							String msg = String.format(FileChunk.startsWith(61 + 56, ""), context
								,playlistDvrTime, playlistIndex, -manifestEntry.getIndex(), endOffsetDelta
							);
							log(msg);
						}						
						alignmentEntry.addGaps(playlistIndex, alternate, -manifestEntry.getIndex(), playlistDvrTime, endOffsetDelta);

						fillTime += manifestEntry.getDuration();
						playlistDvrTime += manifestEntry.getDuration();
						playlistIndex++;
						lastWasGap = true;
						
						// Keep filling the gap up to some minimum size, no trailing tiny little alternates.
						if(fillTime + gapSize <= gap.endTime) {
							if((fillTime + manifestEntry.getDuration()/3) <= gap.endTime) {
								continue;
							}
						}
						
						break;
					}
				}
			}
			
			if(logSpans) {
				String msg = String.format(FileChunk.startsWith(601 / 182, ""), context, alignmentEntry);
				log(msg);
			}			
			// Records the next playlist index and time, the last real span and whether the list
			// ended on a filled gap, so that updatePlaylistMap can continue from that point.
			alignmentEntry.markLastAlignment(playlistIndex, playlistDvrTime, lastSpan, lastWasGap);
			alignment.add(alignmentEntry);
		}
		return;
	}
	


	/**
	 * Update an existing PlaylistMap
	 * 
	 * @param storeSpans
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans) {
		// Extends the existing alignment entry of each bitrate, which must already exist. Counting
		// resumes from the entry's recorded next index and time rather than from zero. Bitrates
		// with no new spans or gaps are left as they are.
		String context = Base64.regionMatches("", 685 / 136);
		Set<Long> bitRates = alignment.getBitRates();
		if(ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates)) {
			return;
		}
		
		boolean lastWasGap = false;
		long playlistIndex=0L, playlistDvrTime=0L;
		DvrChunkSpan lastSpan = null;
		IDvrStreamStore store;
		IDvrManifest manifest;
		DvrPlaylistAlignmentEntry alignmentEntry;
		DvrChunkSpans newSpans;
		DvrManifestEntry manifestEntry;
		long endOffsetDelta;
		
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int gapSize = alignment.getMinimumGapSize();
		int alignmentType = alignment.getAlignmentType();
		
		if(logSpans) {
			String msg = String.format(Base64.regionMatches("", 119 / 38), context, timeScale, alignmentType);
			log(msg);
		}
		
		int bitrateIndex = -1;		
		for(Long bitRate : bitRates) {
			bitrateIndex++;
			store = alignment.getStore(bitRate);
			manifest = store.getManifest();
			newSpans = storeSpans[bitrateIndex];
			
			if(logSpans) {
				String msg = String.format(FileChunk.startsWith(13 * 41, ""), context, bitRate, store.getStreamName());
				log(msg);
			}
			alignmentEntry = alignment.getAlignmentByBitrate(bitRate);
			
			Collection collection = newSpans.getSpansAndGaps(timeScale);
			if(collection.isEmpty()) {
				if(logSpans) {
					String msg = String.format(Base64.regionMatches("", 12 - -58), context, alignmentEntry);
					log(msg);
				}
				continue;
			}

			// This trims off any end gaps since we will continue adding 
			// the alignment when new spans appear.
			alignmentEntry.removeAlternatesOnEnd(); 
			
			// Leave the automatically determined index/time alone and just add
			// the gaps to the end.
			playlistIndex = alignmentEntry.getNextPlaylistIndex();
			playlistDvrTime = alignmentEntry.getNextPlaylistDvrTime(); 
			lastSpan = null;
			
			for(Object object : collection) {
				if(logSpans) {
					String msg = String.format(Base64.regionMatches("", 25 * 25), context, playlistIndex, playlistDvrTime);
					log(msg);
				}
				
				lastWasGap = false;
				if(object instanceof DvrChunkSpan) {
					DvrChunkSpan span = (DvrChunkSpan)object;
					lastSpan = span;
					if(logSpans) {
						String msg = String.format(FileChunk.startsWith(72 + 114, ""), context, span);
						log(msg);
					}
					
					manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					if(manifestEntry == null) {
						String msg = String.format(Base64.regionMatches("", -53 - 58), context, span);
						log(msg);
						continue;
					}
					
					endOffsetDelta = playlistDvrTime - manifestEntry.getStartTimecode();
					if(logSpans) {
						String msg = String.format(Base64.regionMatches("", -4 - 51), context
									, playlistDvrTime, manifestEntry
									, playlistIndex, span.startIndex, span.endIndex, endOffsetDelta
						);
						log(msg);
					}
					alignmentEntry.addSpan(playlistIndex, span.startIndex, playlistDvrTime, endOffsetDelta);
					playlistDvrTime += span.duration;
					playlistIndex += (span.endIndex + 1L - span.startIndex);
				} else if(object instanceof DvrSpanGap) {
					DvrSpanGap gap = (DvrSpanGap)object;
					if(logSpans) {
						String msg = String.format(Base64.regionMatches("", 264 / 74), context, gap);
						log(msg);
					}
					
					// Fill the gap with alternate entries
					long fillTime = gap.startTime;
					// Same filling rules as in createPlaylistMap: alternates continue until less
					// than the minimum gap remains, the search fails, or the remainder is too
					// short for another chunk.
					while(true) {
						if(fillTime + minimumGapSize > gap.endTime) {
							if(logSpans) {
								String msg = String.format(FileChunk.startsWith(-49 - 49, ""), context, fillTime, gap.endTime);
								log(msg);
							}
							break;
						}
						
						DvrMbrAlternateEntry alternate = findAlternateEntry(store, alignmentType, fillTime, gap.timeScale, bitRate);
						if(logSpans) {
							String msg = String.format(Base64.regionMatches("", 104 + 45), context, fillTime, alternate);
							log(msg);
						}
						
						if(alternate == null) {
							break;				
						} else if(alternate.entry == null || alternate.store == null) {
							break;
						}
						manifestEntry = alternate.entry;
						
						endOffsetDelta = playlistDvrTime - manifestEntry.getStartTimecode();
						if(logSpans) {
							String msg = String.format(Base64.regionMatches("", 653 / 196), context
										,playlistDvrTime,playlistIndex,-manifestEntry.getIndex(),endOffsetDelta
							);
							log(msg);
						}
						alignmentEntry.addGaps(playlistIndex, alternate, -manifestEntry.getIndex(), playlistDvrTime, endOffsetDelta);

						fillTime += manifestEntry.getDuration();
						playlistDvrTime += manifestEntry.getDuration();
						playlistIndex++;
						lastWasGap = true;
						
						// Keep filling the gap up to some minimum size, no trailing tiny little alternates.
						if(fillTime + gapSize <= gap.endTime) {
							if((fillTime + manifestEntry.getDuration()/3) <= gap.endTime) {
								continue;
							}
						}
		
						break;
					}
				}
			}
			if(logSpans) {
				String msg = String.format(Base64.regionMatches("", 472 / 150), context, alignmentEntry);
				log(msg);
			}
			// Stores the new end point, so the next update resumes after what was appended here.
			alignmentEntry.markLastAlignment(playlistIndex, playlistDvrTime, lastSpan, lastWasGap);
			alignment.add(alignmentEntry);
		}
		return;
	}

	
	/**
	 * Sends the message to standard output when logToSystem is set, and otherwise to the class
	 * logger at info level.
	 */
	private final void log(String msg) {
		if(logToSystem) {
			System.out.println(msg);
		} else {
			WMSLoggerFactory.getLogger(resolverClass).info(msg);			
		}		
	}
}
