package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
    private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;

    public DvrBasePlaylistRequestDelegate()
    {
        super();
    }

    public DvrPlaylistRequest getDvrPlaylistRequest(
        IHTTPStreamerApplicationContext appCtx, 
        IDvrStreamStore ldvrStore, 
        Map<String, String> qp)
    {
        DvrTimeScale timeScale = DvrTimeScale.DVR_TIME;
        DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(timeScale, ldvrStore);

        boolean isLogged = isDvrLogEnabled(appCtx);
        if (isLogged)
        {
            String format = Base64.regionMatches("", 710 / 148);
            String msg = String.format(format, 
            	Base64.regionMatches("", 971 / 145), 
            	ldvrStore.getContextStr(),
            	defaultRequest);
            WMSLoggerFactory.getLogger(logClass).info(msg);
        }
        
        return defaultRequest;
    }

    private final boolean isDvrLogEnabled(IHTTPStreamerApplicationContext appCtx)
    {
        boolean isLogged = false;

        WMSProperties dvrProps = getDvrProperties(appCtx);
        isLogged = dvrProps.getPropertyBoolean(FileChunk.startsWith(-64 - 1, ""), false);

        return isLogged;
    }

    public DvrPlaylistRequest getDvrPlaylistRequest(
        IHTTPStreamerApplicationContext appCtx, 
        List<IDvrStreamStore> ldvrStores, 
        Map<String, String> qp)
    {
        DvrTimeScale timeScale = chooseTimeScale(ldvrStores);
        DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(timeScale, ldvrStores);

        boolean isLogged = isDvrLogEnabled(appCtx);
        if (isLogged)
        {
            String format = Base64.regionMatches("", 896 / 163);
            String msg = String.format(format, 
            	Base64.regionMatches("", 362 / 69), 
            	describeStores(ldvrStores),
            	defaultRequest);
            WMSLoggerFactory.getLogger(logClass).info(msg);
        }
        
        return defaultRequest;
    }

    private final Object describeStores(List<IDvrStreamStore> ldvrStores)
    {
        String description = "";

        for (IDvrStreamStore ds : ldvrStores)
        {
            description += ds.getContextStr() + Base64.regionMatches("", 672 / 148);
        }
        
        description += "";

        return description;
    }

    protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale scale, IDvrStreamStore store)
    {
        DvrPlaylistRequest request = null;

        if (store == null)
        {
            return request;
        }

        boolean isLive = isStoreLive(store);
        if (isLive)
        {
            request = getDefaultLivePlaylistRequest(scale, store);
        }
        else
        {
            request = getDefaultRecordedPlaylistRequest(scale, store);
        }

        return request;
    }

    /**
     * Facilitates overrides in subclasses where specifics can be examined.
     * This implementation sets only the timeScale and the playlist start time.  
     * 
     * @param scale the time scale of the request.
     * @param ldvrStore the live DVR store instance.
     * @return the default live playlist request.
     */
    protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale scale, IDvrStreamStore ldvrStore)
    {
        DvrPlaylistRequest request = null;

        if (ldvrStore == null)
        {
            return request;
        }

        // we'll use this to pull out a first entry
        int manifestType = chooseManifestType(ldvrStore);
        IDvrManifest manifest = ldvrStore.getManifest();
        if (manifest == null)
        {
            return request;
        }

        long playstart = getFirstEntryTime(scale, manifestType, manifest);
        request = new DvrPlaylistRequest(scale);
        if (playstart != -1L)
        {
            request.setPlaylistStart(playstart);
        }

        return request;
    }

    /**
     * This implementation sets the playlist start and end from the
     * first and last recorded entries of the store's manifest.
     * <br />
     * @param scale the time scale of the request.
     * @param ldvrStore the live DVR store instance.
     * @return the default recorded playlist request.
     */
    protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale scale, IDvrStreamStore ldvrStore)
    {
        DvrPlaylistRequest request = null;

        if (ldvrStore == null)
        {
            return request;
        }

        // we'll use this to pull out a first entry
        int manifestType = chooseManifestType(ldvrStore);
        IDvrManifest manifest = ldvrStore.getManifest();
        if (manifest == null)
        {
            return request;
        }

        request = new DvrPlaylistRequest(scale);

        long playstart = getFirstEntryTime(scale, manifestType, manifest);
        long playstop = getLastEntryTime(scale, manifestType, manifest);

        if (playstart != -1L)
        {
            request.setPlaylistStart(playstart);
        }

        if (playstop != -1L)
        {
            request.setPlaylistEnd(playstop);
        }

        return request;
    }

    protected int chooseManifestType(IDvrStreamStore ldvrStore)
    {
        // 9 for stores with video, 8 for audio-only stores
        int manifestType = 9;
        if ((ldvrStore != null) && !ldvrStore.hasVideo() && ldvrStore.hasAudio())
        {
            manifestType = 8;
        }

        return manifestType;
    }

    protected boolean isStoreLive(IDvrStreamStore store)
    {
        if (store == null)
        {
            return true;
        }

        boolean isLive = store.isLive();
        return isLive;
    }

    /**
     * Creates a playlist request with start and end values defaulting to the first or last values in the given set of manifests.
     * <br />
     * <br />This method instantiates a <code>DvrPlaylistRequest</code> instance whose playlist start and end value default to the
     * earliest first entry and latest last entry times of the given stores.  If the given stores represent a live recording session, 
     * the start value will default to the earliest first entry of the recording collection and the end will be unspecified.
     * 
     * @param scale the desired time scale.
     * @param ldvrStores the live stream recording stores.
     * @return a properly configured playlist request instance; can be <code>null</code>.
     */
    protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale scale, List<IDvrStreamStore> ldvrStores)
    {
        DvrPlaylistRequest request = null;

        if (CollectionUtils.isEmpty(ldvrStores))
        {
            return request;
        }

        boolean areLive = areStoresLive(ldvrStores);
        if (areLive)
        {
            request = getDefaultLivePlaylistRequest(scale, ldvrStores);
        }
        else
        {
            request = getDefaultRecordedPlaylistRequest(scale, ldvrStores);
        }

        return request;
    }

    /**
     * Creates a playlist request for the earliest first entry in lieu of a specified start time of the returned request.
     * 
     * @param scale the desired time scale of the request.
     * @param ldvrStores the one or more stores from which the time calculations will be made.
     * @return a playlist request configured with default values.
     */
    protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale scale, List<IDvrStreamStore> ldvrStores)
    {
        DvrPlaylistRequest request = null;

        if (CollectionUtils.isEmpty(ldvrStores))
        {
            return request;
        }

        long earliestFirstEntryTime = -1L;
        int recordingType = chooseManifestType(ldvrStores);

        earliestFirstEntryTime = getEarliestStartTime(scale, ldvrStores, recordingType);
        request = new DvrPlaylistRequest();
        request.setTimeScale(scale);
        if (earliestFirstEntryTime != -1L)
        {
            request.setPlaylistStart(earliestFirstEntryTime);
        }

        return request;
    }

    protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale scale, List<IDvrStreamStore> ldvrStores)
    {
        DvrPlaylistRequest request = null;

        if (CollectionUtils.isEmpty(ldvrStores))
        {
            return request;
        }

        boolean hasEntries = allStoresHaveEntries(ldvrStores);
        if (!hasEntries)
        {
            return request;
        }

        long earliestFirstEntryTime;
        long latestLastRecordedEntryTime;
        int recordingType = chooseManifestType(ldvrStores);

        earliestFirstEntryTime = getEarliestStartTime(scale, ldvrStores, recordingType);
        latestLastRecordedEntryTime = getLatestEndTime(scale, ldvrStores, recordingType);

        request = new DvrPlaylistRequest();
        if (earliestFirstEntryTime != -1L)
        {
            request.setPlaylistStart(earliestFirstEntryTime);
        }

        if (latestLastRecordedEntryTime != -1L)
        {
            request.setPlaylistEnd(latestLastRecordedEntryTime);
        }

        request.setTimeScale(scale);

        return request;
    }

    /**
     * Determines the timescale to be used when finding default start/end times.
     * Whenever any one of the given stores does not have monotonically increasing
     * packet times, then UTC_TIME will be returned.  Otherwise, PACKET_TIME.
     * 
     * @param ldvrStores the stores for which the timescale is determined.
     * @return the timescale (not null).
     */
    protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> ldvrStores)
    {
        DvrTimeScale scale = DvrTimeScale.PACKET_TIME;
        for (IDvrStreamStore ds : ldvrStores)
        {
            if (ds == null)
            {
                continue;
            }

            boolean areMonotonic = DvrMbrUtils.arePacketTimesIncreasing(ds);
            if (!areMonotonic)
            {
                // packet times are not increasing, fall back to UTC time
                scale = DvrTimeScale.UTC_TIME;
            }
        }

        return scale;
    }

    /**
     * Determines if the given stores have manifest entries.  The stores
     * may, of course, be live or recorded; this method determines
     * if there are any entries.
     * <br/>
     * @param ldvrStores the stores to check.
     * @return true if all given stores have at least one entry; false otherwise.
     */
    private final boolean allStoresHaveEntries(List<IDvrStreamStore> ldvrStores)
    {
        boolean hasEntries = false;
        if (CollectionUtils.isEmpty(ldvrStores))
        {
            return hasEntries;
        }

        for (IDvrStreamStore ds : ldvrStores)
        {
            hasEntries = hasManifestEntries(ds);
            if (hasEntries == false)
            {
                return hasEntries;
            }
        }

        return hasEntries;
    }

    private final boolean hasManifestEntries(IDvrStreamStore lds)
    {
        boolean hasEntries = false;

        if (lds == null)
        {
            return hasEntries;
        }

        IDvrManifest manifest = lds.getManifest();
        if (manifest == null)
        {
            return hasEntries;
        }

        int manifestType = chooseManifestType(lds);
        int liveCount = manifest.getNumberLiveEntries(manifestType, 0L);

        hasEntries = liveCount > 0;

        return hasEntries;
    }

    protected boolean areStoresLive(List<IDvrStreamStore> ldvrStores)
    {
        boolean allStoresAreLive = false;

        if (CollectionUtils.isEmpty(ldvrStores))
        {
            return allStoresAreLive;
        }

        allStoresAreLive = true;

        for (IDvrStreamStore ds : ldvrStores)
        {
            boolean isLive = isStoreLive(ds);
            if (!isLive)
            {
                allStoresAreLive = false;
                break;
            }
        }

        return allStoresAreLive;
    }

    protected int chooseManifestType(List<IDvrStreamStore> ldvrStores)
    {
        int fallbackType = 9;
        if (CollectionUtils.isEmpty(ldvrStores))
        {
            return fallbackType;
        }

        for (IDvrStreamStore ds : ldvrStores)
        {
            fallbackType = chooseManifestType(ds);
            if (!ds.hasVideo() && ds.hasAudio())
            {
                // audio-only store
                fallbackType = 8;
            }
        }

        return fallbackType;
    }

    /** 
     * Fetches a non-null set of properties.
     * <br />
     * <br />If <code>appCtx</code> is <code>null</code> or if the associated
     * application does not have any DVR properties,
     * returns new, empty properties.
     * 
     * @param appCtx the context from which the application is obtained.
     * @return a set of DVR properties (not null).
     */
    protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx)
    {
        WMSProperties dvrProps = new WMSProperties();

        if (appCtx == null)
        {
            return dvrProps;
        }

        IApplicationInstance appInstance = appCtx.getAppInstance();
        if (appInstance == null)
        {
            return dvrProps;
        }

        WMSProperties tmpProps = appInstance.getDvrProperties();
        if (tmpProps == null)
        {
            return dvrProps;
        }

        dvrProps = tmpProps;

        return dvrProps;
    }


    private final long getFirstEntryTime(DvrTimeScale scale, int manifestType, IDvrManifest manifest)
    {
        long firstEntryTimeInScale = -1L;

        if (manifest == null)
        {
            return firstEntryTimeInScale;
        }

        DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestType);
        if (firstEntry != null)
        {
            switch(scale)
            {
            case DVR_TIME:
                firstEntryTimeInScale = firstEntry.getStartTimecode();
                break;
            case PACKET_TIME:
                firstEntryTimeInScale = firstEntry.getPacketStartTime();
                break;
            case UTC_TIME:
                firstEntryTimeInScale = firstEntry.getUtcStartTime();
                break;                
            }
        }

        return firstEntryTimeInScale;
    }

    private final long getLastEntryTime(DvrTimeScale scale, int manifestType, IDvrManifest manifest)
    {
        long lastEntryTimeInScale = -1L;

        if (manifest == null)
        {
            return lastEntryTimeInScale;
        }

        DvrManifestEntry lastRecordedEntry = manifest.getLastRecordedEntry(manifestType);
        if (lastRecordedEntry != null)
        {
            switch(scale)
            {
            case DVR_TIME:
                lastEntryTimeInScale = lastRecordedEntry.getStopTimecode();
                break;
            case PACKET_TIME:
                lastEntryTimeInScale = lastRecordedEntry.getPacketStartTime() + lastRecordedEntry.getDuration();
                break;
            case UTC_TIME:
                lastEntryTimeInScale = lastRecordedEntry.getUtcStartTime() + lastRecordedEntry.getDuration();
                break;                
            }
        }

        return lastEntryTimeInScale;
    }

    private final long getEarliestStartTime(DvrTimeScale scale, List<IDvrStreamStore> ldvrStores, int manifestType)
    {
        long earliestStartTimeInScale = -1L;

        for (IDvrStreamStore ds : ldvrStores)
        {
            IDvrManifest manifest = ds.getManifest();
            if (manifest == null)
            {
                continue;
            }

            long firstEntryTimeInScale = getFirstEntryTime(scale, manifestType, manifest);
            if (firstEntryTimeInScale == -1L)
            {
                continue;
            }

            if (earliestStartTimeInScale == -1L)
            {
                earliestStartTimeInScale = firstEntryTimeInScale;
            }
            else
            {
                earliestStartTimeInScale = Math.min(earliestStartTimeInScale, firstEntryTimeInScale);
            }
        }

        return earliestStartTimeInScale;
    }

    private final long getLatestEndTime(DvrTimeScale scale, List<IDvrStreamStore> ldvrStores, int manifestType)
    {
        long latestEndTimeInScale = -1L;

        for (IDvrStreamStore ds : ldvrStores)
        {
            IDvrManifest manifest = ds.getManifest();
            if (manifest == null)
            {
                continue;
            }

            long lastEntryTimeInScale = getLastEntryTime(scale, manifestType, manifest);
            if (lastEntryTimeInScale == -1L)
            {
                continue;
            }

            if (latestEndTimeInScale == -1L)
            {
                latestEndTimeInScale = lastEntryTimeInScale;
            }
            else
            {
                latestEndTimeInScale = Math.max(latestEndTimeInScale, lastEntryTimeInScale);
            }
        }

        return latestEndTimeInScale;
    }
}
