/*
 * Provides the shared DVR playback logic that concrete player adapters build on: choosing a stream
 * store and its version, snapping request times onto stored packets, deciding whether a playlist
 * has content, and collecting manifest entries for a request. The central path turns a playlist
 * request into manifest entries through getEntries, then into shifted entries through
 * dvrEntriesToShiftedEntries. When a session has a multi-bitrate alignment, that second step
 * renumbers and retimes entries so that several stores share one playlist timeline. Debug switches
 * and the playlist request delegate are read from application and DVR properties on each call, and
 * the private log helpers run only when those switches are on.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	/**
	 * Message text looked up once per class load and passed as the first format argument of the
	 * warning isPlaylistReady logs when a store has no DVR manager.
	 */
	private static final Object notReadyMessage = FileChunk.startsWith(101 + 22, "");
	/**
	 * Built-in defaults for the three debug switches; each is only the starting value, which the
	 * isDebug-style methods can replace from properties.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;

	/**
	 * Resolves the general debug switch by starting from the field, then letting the streamer
	 * context properties and after them the application DVR properties override it. Each lookup
	 * uses the value so far as its default, so the DVR property wins when both are set. A null
	 * context returns the field unchanged.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
    	boolean debug = this.debug;
    	if (httpStreamerAppContext != null)
    	{
    		debug = httpStreamerAppContext.getProperties().getPropertyBoolean(Base64.regionMatches("", 11 - -64),debug);
    		debug = httpStreamerAppContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches("", 541 / 150),debug);
    	}
    	
    	return debug;
	}

	/**
	 * Same two-level property lookup as isDebug, but for the switch that turns on alignment and
	 * shifted-entry logging in dvrEntriesToShiftedEntries.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
    	boolean debug = this.debugDvrShifted;
    	if (httpStreamerAppContext != null)
    	{
    		debug = httpStreamerAppContext.getProperties().getPropertyBoolean(Base64.regionMatches("", -40 - -15),debug);
    		debug = httpStreamerAppContext.getAppInstance().getDvrProperties().getPropertyBoolean(FileChunk.startsWith(-60 - 29, ""),debug);
    	}
    	
    	return debug;
	}

	/**
	 * Same two-level property lookup, for the switch that adds request and store diagnostics when
	 * an alternate entry is missing from its store.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
    	boolean debug = this.debugDvrDetailsOnRecordDNE;
    	if (httpStreamerAppContext != null)
    	{
    		debug = httpStreamerAppContext.getProperties().getPropertyBoolean(FileChunk.startsWith(23 + 16, ""),debug);
    		debug = httpStreamerAppContext.getAppInstance().getDvrProperties().getPropertyBoolean(FileChunk.startsWith(317 / 99, ""),debug);
    	}
    	
    	return debug;
	}
	
    /**
     * Picks the store to stream and returns its stream name, so a versioned name is returned even
     * when the caller passed a plain one. Stores are tried in a fixed fallback order; a null
     * manager, or no store found at any step, yields null.
     */
    public String determineStreamVersion(IDvrStreamManager store,String streamName)
    {
    	String versionedStreamName = null;
    	IDvrStreamStore dvrStore = null;
    	
    	if (store != null)
    	{
    		// if the stream name carries a version then grab its store
    		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
    		if (version > -1)
    		{
    			dvrStore = store.getStreamStore(streamName);
    		}
    		
    		// if they didn't then use the default
    		if (dvrStore == null)
    		{
    			dvrStore = store.getDefaultStreamingStore();
    		}
    		
    		// if that didn't work, get the one with the highest version
    		if (dvrStore == null)
    		{
    			dvrStore = store.getHighestVersionedStore();
    		}
    		
    		// if we got one then grab the version string
    		if (dvrStore != null)
    		{
    			versionedStreamName = dvrStore.getStreamName();
    		}
    	}

    	return versionedStreamName;
    }
    
	/**
	 * Snaps a start time for the store's main track. Video-bearing stores use type 9 and
	 * audio-only stores use type 8; a store reporting neither also falls back to 9. A null store
	 * returns the time untouched.
	 */
	protected long determineDvrStartTime(long startTime, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return startTime;

		int entryType = 9;
		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			entryType = 8;

		return determineDvrStartTime(entryType, startTime, dvrStreamStore);
	}
	
	/**
	 * Unlike the start-time variant, the end time is not clamped to the storage window; it is only
	 * snapped to the closest entry start of the chosen type.
	 */
	protected long determineDvrEndTime(long endTime, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return endTime;

		int entryType = 9;
		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			entryType = 8;

        return dvrStreamStore.getClosestStartTime(entryType, endTime);
	}

	protected long determineDvrStartTime(int type, long startTime, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return startTime;

		// A window of zero or less disables clamping, so any requested history is allowed.
		int storageTimeWindowSeconds = dvrStreamStore.getDvrStorageWindowSeconds();

		// make sure we're not asking for history before the storage window	
		if (storageTimeWindowSeconds > 0)
		{
			long currentDvrTime = dvrStreamStore.getPurgeController().getCurrentTime() / 1000;
			long startTimeWindow = currentDvrTime - (storageTimeWindowSeconds * 1000);
			
			// Clamps at zero so an early stream does not yield a negative window start.
			if (startTimeWindow < 0)
				startTimeWindow = 0;
			
			if (startTime < startTimeWindow)
				startTime = startTimeWindow;
		}
		
		// snap the timecode to the start of the closest packet
        long closestStartTimecode = dvrStreamStore.getClosestStartTime(type, startTime);
        return closestStartTimecode;
	}
	
	/**
	 * A playlist counts as ready only when the store is loaded, has a DVR manager and a manifest,
	 * and the manifest holds at least one entry in the requested range. A null request is treated
	 * as a default request.
	 */
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
			return false;
		
		if (dvrStreamStore.getDvrManager() == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 852 / 145), notReadyMessage, dvrStreamStore));
			return false;
		}
		
		IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
			return false;
		
		DvrPlaylistRequest localRequest = dvrPlaylistRequest;
		if (localRequest == null)
			localRequest = new DvrPlaylistRequest();
		
		// Entry lookups run in DVR time, so the request is converted through the manifest's time
		// map before its start and end are read.
		DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), localRequest);
		
		if (scaledRequest == null)
			scaledRequest = new DvrPlaylistRequest();
		long dvrStartTime = scaledRequest.getPlaylistStart();
		long dvrEndTime = scaledRequest.getPlaylistEnd();

		// Here the default is type 8 and any store with video switches to 9, so a store with
		// neither track counts type 8 entries, which differs from determineDvrStartTime.
		int entryType = 8;
		if (dvrStreamStore.hasVideo())
			entryType = 9;
		
		int numEntries = -1;
		// Live requests count entries from the start onward, while recorded requests count only
		// those between start and end.
		if (localRequest.isLiveRequest())
			numEntries = manifest.getNumberLiveEntries(entryType, dvrStartTime);
		else
			numEntries = manifest.getNumberRecordedEntries(entryType, dvrStartTime, dvrEndTime);
		
		return (numEntries > 0);
	}

	/**
	 * An empty or null list is not ready, and a single store that is not ready makes the whole set
	 * not ready.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
			return false;

		for (IDvrStreamStore dvrStreamStore : dvrStreamStores)
			if (!isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
				return false;
		
		return true;
	}

	/**
	 * Returns the span from the first entry's start to the last entry's stop. Null lists and lists
	 * with fewer than two entries give 0, so a single entry reports no duration.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> entries)
	{
		long durationMs = 0;
		
		if (entries != null)
		{
			int nEntries = entries.size();
			if (nEntries > 1)
			{
				DvrMbrShiftedEntry first = entries.get(0);
				DvrMbrShiftedEntry last = entries.get(nEntries - 1);
				durationMs = last.stop - first.start;
			}
		}
		
		return durationMs;
	}
	
	
	/**
	 * Estimates the bitrate from at most five recorded entries starting at the given time. The
	 * store must not be null, since its manifest is read without a check.
	 */
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int type, long startTimeMs)
	{
		int numEntriesToUse = 5;
		
		IDvrManifest manifest = dvrStreamStore.getManifest();
		List<DvrManifestEntry> entries = manifest.getRecordedEntriesWithLimit(type, startTimeMs, numEntriesToUse);
		return calcBitrate(entries);
	}
	
	/**
	 * Computes bits per second from the summed artifact sizes and durations of chunk entries;
	 * other entry kinds are skipped. For example, 250000 bytes over 2000 ms gives 250000 * 8 *
	 * 1000 / 2000 = 1000000.
	 */
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int	bitrate = 0;
		
		if (entries != null && !entries.isEmpty())
		{
			long totalDurationMs = 0;
			long totalBytes = 0;
			
			for (DvrManifestEntry entry : entries)
			{
				if (entry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry ce = (DvrManifestChunkEntry)entry;
					totalBytes += ce.getDvrArtifact().size;
					totalDurationMs += ce.getDuration();
				}				
			}
			
			// Returns 0 when no chunk entries or only zero-duration ones were found, which also
			// avoids dividing by zero.
			if (totalDurationMs > 0)
				bitrate = (int)(((totalBytes * 8) * 1000) / totalDurationMs);
		}
			
		return bitrate;
	}
	
	/**
	 * Chooses the track type for the store, video (9) when present and otherwise audio (8), and
	 * returns null for a null store or one with neither track.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, boolean fullChunks)
	{
		if (dvrStreamStore == null)
			return null;
		
		if (dvrStreamStore.hasVideo())
			return getEntries(9, dvrStreamStore, dvrPlaylistRequest, fullChunks);
		else if (dvrStreamStore.hasAudio())
			return getEntries(8, dvrStreamStore, dvrPlaylistRequest, fullChunks);
		
		return null;
	}
	
	/**
	 * Returns manifest entries of one type for a request. A null request returns every live entry
	 * from time 0, and a live request becomes a recorded one if the store itself is not live.
	 */
	protected List<DvrManifestEntry> getEntries(int type, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, boolean fullChunks)
	{
		if (dvrStreamStore == null)
			return null;
		
		IDvrManifest manifest = dvrStreamStore.getManifest();
		
		if (dvrPlaylistRequest == null)
			return manifest.getLiveEntries(type, 0);
		
		boolean getLive = dvrPlaylistRequest.isLiveRequest();
		
		if (getLive && !dvrStreamStore.isLive())
			getLive = false;
		
		// convert the request to dvr time so we can use it when getting entries
		DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), dvrPlaylistRequest);
		long startTimeMs = scaledRequest.getPlaylistStart();
		
		// With fullChunks the start is widened to the start of the chunk containing it, so a
		// partial first chunk is still included.
		if (fullChunks)
			startTimeMs = manifest.expandStartTime(type, startTimeMs);
		
		if (getLive)
			return manifest.getLiveEntries(type, startTimeMs);
		
		// Without a specified end, recorded entries are returned from the start onward to the end
		// of the manifest.
		if (scaledRequest.hasSpecifiedEnd())
		{
			long endTimeMs = scaledRequest.getPlaylistEnd();
			if (fullChunks)
				endTimeMs = manifest.expandEndTime(type, endTimeMs);
			
			return manifest.getRecordedEntries(type, startTimeMs, endTimeMs);
		}
		else
			return manifest.getRecordedEntries(type, startTimeMs);
	}
	
	/**
	 * Never returns null: a missing context, application instance or DVR property set each yields
	 * a fresh empty property set, so callers can read properties without checks.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties emptyProperties = new WMSProperties();
		
		if (httpContext == null)
			return emptyProperties;
		
		IApplicationInstance appInstance = httpContext.getAppInstance();
		if (appInstance == null)
			return emptyProperties;
		
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null)
			return emptyProperties;
		
		return dvrProperties;
	}
	
	/**
	 * Builds the playlist request through a delegate. The base delegate is used unless the DVR
	 * properties name another, which the factory creates; if the factory returns null, a default
	 * request is returned instead of parsing the parameters.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, Map<String, String> paramsMap)
	{
		DvrBasePlaylistRequestDelegate requestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		WMSProperties dvrProperties = getDvrProperties(httpContext);
		String delegate = dvrProperties.getPropertyStr(FileChunk.startsWith(81 + 89, ""), "");
		
		if (!StringUtils.isEmpty(delegate))
			requestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegate);
			
		if (requestDelegate != null)
			dvrPlaylistRequest = requestDelegate.getDvrPlaylistRequest(httpContext, dvrStreamStore, paramsMap);
		
		return dvrPlaylistRequest;
	}

	/**
	 * Multi-store variant of getDvrPlaylistRequest with the same delegate selection and null
	 * fallback, passing the whole store list to the delegate.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> paramsMap)
	{
		DvrBasePlaylistRequestDelegate requestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		WMSProperties dvrProperties = getDvrProperties(httpContext);
		String delegate = dvrProperties.getPropertyStr(Base64.regionMatches("", 25 - 57), "");
		
		if (!StringUtils.isEmpty(delegate))
			requestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegate);
		
		if (requestDelegate != null)
			dvrPlaylistRequest = requestDelegate.getDvrPlaylistRequest(httpContext, dvrStreamStores, paramsMap);
		
		return dvrPlaylistRequest;
	}

	/**
	 * Returns the encryption delegate held by the store's DVR manager, or null when the store or
	 * its manager is missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore != null)
		{
			IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
			if (dvrManager != null)
				return dvrManager.getEncryptionDelegate();
		}
		
		return null;
	}	
	
	/**
	 * Converts manifest entries into shifted entries that carry a playlist index and start and
	 * stop times. Without an alignment entry each entry keeps its own index and timecodes. With
	 * one, the store's aligner items drive the output, and each item moves store indexes and times
	 * onto the shared playlist timeline. The entries list must not be null, and its first and last
	 * indexes bound which entries are read.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> entries, DvrPlaylistRequest dvrRequest, DvrPlaylistAlignmentEntry alignmentEntry)
	{		
		boolean debugDvrShifted = isMbrShiftDebug(context);
		
		List<DvrMbrShiftedEntry> outputEntries = new ArrayList<DvrMbrShiftedEntry>();
		
		int nEntries = entries.size();
		if (nEntries > 0)
		{
			// With no request the window check uses packet time from 0, so no entry is dropped by
			// it.
			DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
			DvrManifestEntry firstEntry = entries.get(0);
			// The track type of the first entry is used for every store lookup below, which
			// assumes all entries share one type.
			int type = firstEntry.type;
			
			int firstIndex = firstEntry.getIndex();
			int lastIndex = entries.get(nEntries - 1).getIndex();
			long firstTime = 0;

			if (dvrRequest != null)
			{
				timeScale = dvrRequest.getTimeScale();
				firstTime = dvrRequest.getPlaylistStart();
			}
			
			if (alignmentEntry == null)
			{
				// if we don't have an aligner then we just need to add the entries
				for (int i = 0; i < nEntries; i++)
				{
					DvrManifestEntry entry = entries.get(i);
					if (entry == null)
						continue;
					
					long entryStart = entry.getStartTimecode();

					if (!isEntryInWindow(timeScale, firstTime, entry))
						continue;

					if (!isTimeInWindow(timeScale, firstTime, entryStart))
						continue;
					
					long entryStop = entry.getStopTimecode();
					long playlistIndex = entry.getIndex();
					
					outputEntries.add(new DvrMbrShiftedEntry(dvrStreamStore, entry, playlistIndex, entryStart, entryStop));
				}
			}
			else
			{
				List<AlignerItem> storeItems = alignmentEntry.getStoreItems();
				
				if (debugDvrShifted)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 42 - -53), firstTime, timeScale, dvrRequest));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(-25 - 28, ""), firstIndex, lastIndex));
					logAlignerItems(FileChunk.startsWith(5 * 51, ""), storeItems);
				}
	
				int nAligns = storeItems.size();
				if (nAligns > 0)
				{
					// determine how far back in the alignment history we need to look
					int iStartAlign = 0;
					// If the first requested index is at or before the first aligner item,
					// processing starts at item 0; otherwise the latest item whose store index
					// lies between 0 and the first index is taken, so earlier history is skipped.
					if (firstIndex > storeItems.get(0).storeIndex)
					{
						// The backward scan stops at 1, so item 0 is reached only through the
						// default value of iStartAlign.
						for (int i = (nAligns - 1); i > 0; i--)
						{
							if (storeItems.get(i).storeIndex >= 0 && storeItems.get(i).storeIndex <= firstIndex)
							{
								iStartAlign = i;
								break;
							}
						}
					}
					
					for (int iAlign = iStartAlign; iAlign < nAligns; iAlign++)
					{
						AlignerItem alignerItem = storeItems.get(iAlign);
							
						// An item with an alternate entry emits one entry taken from the alternate
						// store, timed at the item's DVR start and numbered with the item's own
						// playlist index.
						if (alignerItem.altEntry != null)
						{
							DvrMbrAlternateEntry altEntry = alignerItem.altEntry;
							
							long entryStart = alignerItem.dvrStart;
	
							// skip entries that fall before the requested window
							if (!isEntryInWindow(timeScale, firstTime, altEntry.entry))
								continue;
							
							if (!isTimeInWindow(timeScale, firstTime, entryStart))
								continue;
							
							DvrManifestEntry manifestEntry = altEntry.store.getRecordedEntryByIndex(type, altEntry.entry.getIndex());
							if (manifestEntry != null)
							{								
								long entryStop = entryStart + manifestEntry.getDuration();
								outputEntries.add(new DvrMbrShiftedEntry(altEntry.store, manifestEntry, alignerItem.playlistIndex, entryStart, entryStop));
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 56 - 30), type, altEntry));
								if (isDebugDetailsOnRecordDNE(context))
								{
									WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(-61 - 51, ""),dvrRequest));
									logStoreAlignment(storeItems, altEntry.store, altEntry.entry.getIndex());
								}
							}
						}
						else if (iAlign == (nAligns - 1))
						{								
							// The last item covers the current store up to the newest requested
							// entry. For example, store index 40 with playlist index 100 gives a
							// shift of 60, so store entry 45 becomes playlist entry 105, and a
							// delta of 500 moves a DVR start of 12000 to 12500.
							long entryDelta = alignerItem.delta;
							long playlistShift = alignerItem.playlistIndex - alignerItem.storeIndex;
							
							// The last alignment entry is the current store so we need to buffer from the current
							// store to the most recent
							for (int i = (int)Math.max(alignerItem.storeIndex, firstIndex); i <= lastIndex; i++)
							{
								DvrManifestEntry manifestEntry = dvrStreamStore.getRecordedEntryByIndex(type, i);
								if (manifestEntry != null)
								{
									long entryStart = manifestEntry.dvrStart + entryDelta;
									
									// skip entries that fall before the requested window
									if (!isEntryInWindow(timeScale, firstTime, manifestEntry))
										continue;
	
									if (!isTimeInWindow(timeScale, firstTime, entryStart))
										continue;
									
									long entryStop = entryStart + manifestEntry.getDuration();
									long playlistIndex = manifestEntry.getIndex() + playlistShift;
									
									outputEntries.add(new DvrMbrShiftedEntry(dvrStreamStore, manifestEntry, playlistIndex, entryStart, entryStop));
								}
							}
						}
						else
						{
							// number of playlist entries up to the next alignment item
							AlignerItem nextItem = storeItems.get(iAlign + 1);
							// An intermediate item spans exactly as many entries as the playlist
							// advances before the next item, read from the current store starting
							// at this item's store index.
							long entryCount = nextItem.playlistIndex - alignerItem.playlistIndex;
							long entryDelta = alignerItem.delta;
							long playlistShift = alignerItem.playlistIndex - alignerItem.storeIndex;
							
							// The requested entries are for the current store so we read from current and buffer the stop index
							for (int i = 0; i < entryCount; i++)
							{
								// A failed lookup is printed and skipped, so one bad index does
								// not abort the rest of the playlist.
								try
								{
									DvrManifestEntry manifestEntry = dvrStreamStore.getRecordedEntryByIndex(type, (int)(alignerItem.storeIndex + i));
									if (manifestEntry != null)
									{
										long entryStart = manifestEntry.dvrStart + entryDelta;

										// skip entries that fall before the requested window
										if (!isEntryInWindow(timeScale, firstTime, manifestEntry))
											continue;
	
										if (!isTimeInWindow(timeScale, firstTime, entryStart))
											continue;

										long entryStop = entryStart + manifestEntry.getDuration();
										long playlistIndex = manifestEntry.getIndex() + playlistShift;
										
										outputEntries.add(new DvrMbrShiftedEntry(dvrStreamStore, manifestEntry, playlistIndex, entryStart, entryStop));
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
				
				if (debugDvrShifted)
					logShiftedEntries(outputEntries);
			}
		}
		
		return outputEntries;
	}
	
	/**
	 * Diagnostic dump used when an alternate entry is missing: the audio and video entries at that
	 * index, the manifest range of each track present, and the aligner items. Any exception is
	 * printed and swallowed so logging cannot break playlist building.
	 */
	private final void logStoreAlignment(List<AlignerItem> storeItems, IDvrStreamStore dvrStreamStore, int index)
	{
		try
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			
			logger.info(Base64.regionMatches("", 49 * 27));
			
			DvrManifestEntry dvrEntryAudio = dvrStreamStore.getRecordedEntryByIndex(8, index); 
	        DvrManifestEntry dvrEntryVideo = dvrStreamStore.getRecordedEntryByIndex(9, index);
	        logger.info(String.format(FileChunk.startsWith(120 + 116, ""), index, dvrEntryAudio));
	        logger.info(String.format(Base64.regionMatches("", 839 / 143), index, dvrEntryVideo));
	        
	        if (dvrStreamStore.hasAudio())
	        	logManifestRange(dvrStreamStore, 8);

	        if (dvrStreamStore.hasVideo())
	        	logManifestRange(dvrStreamStore, 9);

	        logAlignerItems("", storeItems);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Logs the first and last entry of a track by index, timecode, packet time and UTC time. It
	 * then walks the recorded entries and logs every place where an index is not the previous one
	 * plus one. A single line is logged when there is no gap, and exceptions, such as an empty
	 * track with no first entry, are printed and swallowed.
	 */
	private final void logManifestRange(IDvrStreamStore dvrStreamStore, int type)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass); 
		try
		{
	        DvrManifestEntry firstDvrEntry = dvrStreamStore.getManifest().getFirstEntry(type);
	        DvrManifestEntry lastDvrEntry = dvrStreamStore.getManifest().getLastRecordedEntry(type);
	        
	        String streamName = dvrStreamStore.getStreamName();
	        logger.info(String.format(FileChunk.startsWith(57 * 45, ""), streamName, type, firstDvrEntry.getIndex(), lastDvrEntry.getIndex()));
	        logger.info(String.format(FileChunk.startsWith(1579 / 235, ""), streamName, type, firstDvrEntry.getStartTimecode(), lastDvrEntry.getStartTimecode()));
	        logger.info(String.format(Base64.regionMatches("", 89 + 37), streamName, type, firstDvrEntry.getPacketStartTime(), lastDvrEntry.getPacketStartTime()));
	        logger.info(String.format(FileChunk.startsWith(735 / 139, ""), streamName, type, firstDvrEntry.getUtcStartTime(), lastDvrEntry.getUtcStartTime()));
	        
	        List<DvrManifestEntry> entries = dvrStreamStore.getManifest().getRecordedEntries(type);
	        int prevIndex = -1;
	        int indexDelta = 1;
	        boolean good = true;
	        for (DvrManifestEntry entry : entries)
	        {
	        	int curIndex = entry.getIndex();
	        	if ((prevIndex != -1) && ((prevIndex + indexDelta) != curIndex))
	        	{
	        		good = false;
	        		logger.info(String.format(FileChunk.startsWith(188 / 42, ""), streamName, type, prevIndex, curIndex));
	        	}
	        	
	        	prevIndex = curIndex;
	        }
	        
	        if (good)
	        	logger.info(String.format(FileChunk.startsWith(46 + 40, ""), streamName));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private final void logShiftedEntries(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		for (DvrMbrShiftedEntry se : shiftedEntries)
			logger.info(FileChunk.startsWith(1462 / 215, "") + se);
	}
	
	private final void logAlignerItems(String prefix, List<AlignerItem> storeItems)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass); 
		for (AlignerItem item : storeItems)
			logger.info(prefix + FileChunk.startsWith(119 - 97, "") + item);
	}
	
	/**
	 * Only DVR-time requests are checked here, with a 100-unit tolerance. For example, with a
	 * window start of 5000, a time of 4950 passes because 5050 is not below 5000, while 4899
	 * fails. Other time scales always pass.
	 */
	private final boolean isTimeInWindow(DvrTimeScale timeScale, long windowStart, long testTime)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME && testTime + 100 < windowStart)
			return false;
		
		return true;
	}

	/**
	 * Checks the entry against the window in the request's own scale: packet time with 100 units
	 * of tolerance, UTC time with 1000. DVR-time requests always pass here, since isTimeInWindow
	 * checks them, and a null entry always fails.
	 */
	private final boolean isEntryInWindow(DvrTimeScale timeScale, long windowStart, DvrManifestEntry entry)
	{
		if (entry == null)
			return false;
		
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (entry.packetTime + 100 < windowStart)
				return false;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (entry.utcTime + 1000 < windowStart)
				return false;
		}
		
		return true;
	}

	/**
	 * Looks up the session's multi-bitrate alignment by the ID stored in its DVR session info,
	 * returning null when there is no session or no DVR info.
	 */
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session)
	{
		if (session == null)
			return null;
		
		DvrSessionInfo dvrSessionInfo = session.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;
		
		String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(playlistAlignmentId);
	}
	
	/**
	 * Reads the DVR header from a chunk by parsing its bytes into an atom tree, taking a top-level
	 * atom, then the UUID child atom that matches the DVR header GUID. Empty bytes or a missing
	 * atom at either level returns null instead of throwing.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		UUIDDvrHeaderData dvrHeader = null;
		byte[] chunkBytes = chunk.getBytes();
		
		if (chunkBytes.length == 0)
			return null;
		
		IAtom topAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes).getAtom(Base64.regionMatches("", 698 / 176));
		if (topAtom == null)
			return null;
		
		IAtom dvrHeaderAtom = topAtom.getAtom(FileChunk.startsWith(30 - -23, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (dvrHeaderAtom == null)
			return null;
		
		dvrHeader = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
		return dvrHeader;
	}

}
