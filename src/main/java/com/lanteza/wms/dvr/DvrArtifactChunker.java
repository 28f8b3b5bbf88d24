package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Chunker that maps packet times to chunk groups of a fixed duration.
 */
public class DvrArtifactChunker
    implements IDvrChunker
{
    /**
     * The associated store.
     */
    protected DvrStreamStoreBase streamStore = null;
    
    /**
     * The duration in seconds of each chunk group.
     */
    private int chunkGroupDuration = 600;

    /**
     * Primary constructor; sets the store and chunk group duration.
     * 
     * @param streamStore the associated store.
     * @param chunkGroupDuration the length in seconds of each chunk group.
     */
    public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
    {
        this.streamStore = streamStore;
        this.chunkGroupDuration = chunkGroupDuration;

        // A duration of five seconds or less is replaced by the default.
        if (chunkGroupDuration <= 5)
        {
            int defaultDuration = 600;
            this.chunkGroupDuration = defaultDuration;
            String message = String.format(
                Base64.regionMatches("", -33 - -14), 
                chunkGroupDuration, 
                defaultDuration);
            WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);            
        }
    }
    
    /**
     * Builds an identifier from the hours, minutes and seconds of the top of the chunk group
     * that contains the provided packet time.
     * 
     * @param millisUtcStart the raw packet time (tick count, not mapped incremental).
     * @return a string representing the start (top) of the corresponding chunk group.
     */
    public String determineChunkGroupIdentifier(long millisUtcStart)
    {
        long topOfChunkGroupSeconds = calculateChunkGroupTime(millisUtcStart);
        long hours = topOfChunkGroupSeconds / 3600L;
        long hrRemainder = topOfChunkGroupSeconds % 3600L;
        long minutes = hrRemainder / 60L;
        long seconds = hrRemainder % 60L;
        
        String identifier = String.format(Base64.regionMatches("", 62 - -27), hours, minutes, seconds);
        return identifier;
    }
    
    /**
     * Determines the whole second time value of the top of the chunk group given any packet time
     * within that group.  For example, if this chunk group identifier is configured to use 60 second
     * chunk groups and if the given packet time is 5:10:03 (whatever that means to the given application),
     * then the resultant time will be 5:10:00 (since 3 seconds does not round up to a full minute).
     * 
     * @param rawPacketTime in milliseconds (or whatever the application uses); not normalized.
     * @return the start of the chunk group in whole seconds.
     */
    public long calculateChunkGroupTime(long rawPacketTime)
    {
        long mappedTimeSeconds = rawPacketTime / 1000L;
        long topOfChunkGroupSeconds = mappedTimeSeconds / (long) chunkGroupDuration * (long) chunkGroupDuration;
        return topOfChunkGroupSeconds;
    }
    
    /**
     * Obtain the length in seconds of the chunk groups.  The default length
     * is 600 seconds (10 minutes).
     * 
     * @return the length in seconds of the chunk groups.
     */
    public int getChunkGroupDuration()
    {
        return chunkGroupDuration;
    }

    /**
     * Sets the length in seconds of the chunk groups.  The default length
     * is 600 seconds (10 minutes).
     * 
     * @param chunkGroupDuration the length in seconds of the chunk groups.
     */
    public void setChunkGroupDuration(int chunkGroupDuration)
    {
        this.chunkGroupDuration = chunkGroupDuration;
    }
}
