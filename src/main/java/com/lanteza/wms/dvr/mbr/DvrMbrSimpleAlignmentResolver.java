/*
 * Builds, for each bitrate's stream store, a list holding at most one span from the first to the
 * last recorded manifest entry, then lays those spans out on a shared playlist timeline as
 * DvrPlaylistAlignmentEntry objects added to the alignment. createAlignment runs getStoreSpans and
 * then createPlaylistMap. updateAlignment builds spans the same way and passes them to
 * updatePlaylistMap. Both span builders rely on the alignment's bitrate set iterating in the same
 * order as in createPlaylistMap.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment alignment = null;
	private boolean debug = false;
	private boolean logToSystem = false;

	private static final Class<DvrMbrSimpleAlignmentResolver> loggerClass = DvrMbrSimpleAlignmentResolver.class;

	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;

		WMSProperties props = this.alignment.getProperties();
		// The debug and system-logging flags come from the alignment's properties, with the
		// current field values (false) as defaults; setLogging can override both later.
		this.debug = props.getPropertyBoolean(FileChunk.startsWith(66 - 2, ""), debug);		
		this.logToSystem = props.getPropertyBoolean(Base64.regionMatches("", 997 / 201), logToSystem);		
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean debug)
	{
		this.logToSystem = logToSystem;
		this.debug = debug;
	}
	
	/**
	 * Builds one span list per store and turns each into an alignment entry that is added to the
	 * alignment.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] spans = this.getStoreSpans();
		this.createPlaylistMap(spans);
	}

	public void updateAlignment()
	{
		DvrChunkSpans[] spans = this.getStoreSpansUpdate();
		this.updatePlaylistMap(spans);		
	}

	/**
	 * Slot i holds the spans of the i-th bitrate whose store is non-null, in the set's iteration
	 * order. createPlaylistMap reads the slots by walking the same set, so the set must keep a
	 * stable order between the two calls.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans[] spansArray = new DvrChunkSpans[bitRates.size()];
		int i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;
			
			spansArray[i] = this.buildSpans(store, alignment.getAlignmentType());
			if (debug)
				this.logSpans(FileChunk.startsWith(7 - 4, "") + store.getContextStr(), spansArray[i]);
			
			i++;
		}
		
		// With debug on, logs every span list a second time, after all stores have been built.
		if (debug)
		{
			i = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;
				
				this.logSpans(Base64.regionMatches("", 73 + 10) + store.getContextStr(), spansArray[i]);
				i++;
			}
		}
		return spansArray;
	}

	/**
	 * Follows the same walk as getStoreSpans. The alignment entry for each bitrate is fetched and
	 * passed along, but the spans still come from the store's manifest alone.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans[] spansArray = new DvrChunkSpans[bitRates.size()];
		int i = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;
			
			spansArray[i] = this.buildSpansFromEntry(entry, store, alignment.getAlignmentType());
			if (debug)
				this.logSpans(Base64.regionMatches("", 4 + 74) + store.getContextStr(), spansArray[i]);
			
			i++;
		}
		
		if (debug)
		{
			i = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;
				
				this.logSpans(Base64.regionMatches("", 24 - 16) + store.getContextStr(), spansArray[i]);
				i++;
			}
		}
		return spansArray;
	}
	
	/**
	 * Logs one line per span with its position, then the list's gaps under the context joined with
	 * the identifier.
	 */
	private final void logSpans(String context, DvrChunkSpans spans)
	{
		int spansSize = spans.size();
		for(int i=0; i<spansSize; i++)		
		{			
			DvrChunkSpan span = spans.get(i);
			log(String.format(FileChunk.startsWith(47 - 15, ""), context, spans.identifier, i, span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(context+" "+spans.identifier, gaps);
	}
	
	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap : gaps)		
			log(String.format(FileChunk.startsWith(898 / 214, ""), context, gap));
	}

	
	/**
	 * Yields at most one span, from the first entry to the last recorded entry of the given
	 * alignment type. Its duration is the last stop timecode minus the first start timecode, so a
	 * first start of 1000 and a last stop of 61000 give 60000. The list is empty when either entry
	 * is missing.
	 */
	private final DvrChunkSpans buildSpans( IDvrStreamStore store, int alignmentType)
	{
		// Holds the store's monitor for the whole read of the manifest's first and last entries.
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			if ( (firstEntry == null) || (lastEntry == null) )
				return spans;
			
			long duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			DvrChunkSpan span = new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), duration, 
					firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime());
			
			spans.addSpan(span);
			return spans;
		}
	}
	
	private final DvrChunkSpans buildSpansFromEntry( DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		return this.buildSpans(store, alignmentType);
	}

	
	/**
	 * Lays each store's spans end to end, starting at playlist index 0 and DVR time 0. For each
	 * span it records the playlist position, the span's store start index, the running DVR time,
	 * and delta = dvrStart minus the store start timecode. For example, a span over store indexes
	 * 5..64 starting at timecode 1000 is placed at playlist 0, DVR 0, with delta -1000; the next
	 * span then starts at playlist 60, at a DVR time advanced by the first span's duration.
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = alignment.getBitRates();
		// Nothing is built when there are no spans or no bitrates.
		if ( ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates) )
			return;
		
		int spanIndex = 0;
		int alignmentType = this.alignment.getAlignmentType();
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = storeSpans[spanIndex++];
			
			if (debug)
				this.log(String.format(Base64.regionMatches("", 64 + 31), FileChunk.startsWith(57 * 17, ""), bitRate, store.getStreamName()));
						
			// position in playlist
			int storeIndex = 0;
			long dvrStart = 0;
			DvrPlaylistAlignmentEntry alignEntry = new DvrPlaylistAlignmentEntry(this.alignment, store, bitRate);
			DvrChunkSpan prevSpan = null;
			for( DvrChunkSpan span : spans.getSpans())
			{
				prevSpan = span;
				if (debug)
					this.log(String.format(FileChunk.startsWith(990 / 195, ""), Base64.regionMatches("", 55 * 47), storeIndex, dvrStart));
								
				// convert by start
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) (span.startIndex));
				// A span whose start entry is not found in the manifest is logged and skipped,
				// without advancing the playlist position or DVR time.
				if (manifestEntry == null)
				{
					this.log(String.format(Base64.regionMatches("", 48 + 103), FileChunk.startsWith(1180 / 226, ""), span));
					continue;
				}
				
				// fill from start
				if (debug)					
					this.log(String.format(FileChunk.startsWith(27 - 42, ""), Base64.regionMatches("", 25 + 100), dvrStart, manifestEntry, storeIndex, span.startIndex, dvrStart-manifestEntry.getStartTimecode()));
				
				alignEntry.addSpan(storeIndex, span.startIndex, dvrStart, (dvrStart - manifestEntry.getStartTimecode()) );

				// Advances the timeline so the next span begins right after this one.
				dvrStart += span.duration;
				storeIndex += (span.endIndex-span.startIndex+1);	// include both start and end
			}
			
			// set what the next playlist index should be
			alignEntry.markLastAlignment(storeIndex, dvrStart, prevSpan, false);
						
			// The entry joins the alignment only after its end pointers have been set.
			alignment.add(alignEntry);
		}
	}
	
	public void updatePlaylistMap(DvrChunkSpans[] storeSpansUpdate)
	{
		
	}
	
	/**
	 * Writes to standard output when logToSystem is set; otherwise logs at info level through the
	 * WMS logger for this class.
	 */
	private final void log(String buf)
	{
		if (this.logToSystem)
		{
			System.out.println(buf);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(buf);
		}
	}
}
