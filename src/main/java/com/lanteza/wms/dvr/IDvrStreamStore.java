package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * The <code>IDvrStreamStore</code> interface for a store
 * that contains the DvrChunks, Manifest, State, etc. for the stream.
 */
public interface IDvrStreamStore
{
	/**
	 * Initialize the store.
	 */
	public void init();
	/**
	 * Reset the store to default.
	 */
	public void reset();
	/**
	 * Called when the store should dump it's state, save its manifests, etc. 
	 */
	public void shutdown();
	/**
	 * The properties that govern DVR and AppInstance operations.
	 * 
	 * @return The properties
	 */
	public WMSProperties getProperties();
	/**
	 * The number of seconds that the store will retain manifest and chunk files. 
	 * @return The number of seconds
	 */
	public int getDvrStorageWindowSeconds();
	/**
	 * The base stream name. For example if this store is named "myStream" and version "guf",
	 * this method will return "myStream".
	 * 
	 * @return The base stream name
	 */
	public String getStreamName();
	/**
	 * The description of the store
	 * 
	 * @return The description
	 */
	public String getContextStr();
	/**
	 * The DvrStreamManager associated with this store
	 * @return The associated stream manager
	 */
	public IDvrStreamManager getDvrManager();
	
	/**
	 * Get the application instance for this store
	 * @return The application instance
	 */
	public IApplicationInstance getAppInstance();
	/**
	 * Get the manifest associated with this store
	 * 
	 * @return The manifest, or null
	 */
	public IDvrManifest getManifest();
	
	/**
	 * A handler for DVR and packet time
	 * @return TimeMapper
	 */
	public DvrTimeMapper getTimeMapper();
	
	/**
	 * Purge controller for this store
	 * @return The purge controller
	 */
	public IDvrPurgeController getPurgeController();
	/**
	 * The store's filesystem
	 * @return The file system implementation
	 */
	public IDvrFileSystem getFileSystem();
	/**
	 * Chunking agent responsible for partitioning packets into chunks for a channel
	 * 
	 * @return The chunker
	 */
	public IDvrChunker getChunker();
	/**
	 * Is recording enabled for this store
	 * 
	 * @return True if recording allowed
	 */
	public boolean canRecord();

	/**
	 * Has the store been loaded
	 * @return True if loaded
	 */
	public boolean isLoaded();
	/**
	 * Enable recording for this store
	 * 
	 * @param canRecord
	 */
	public void setCanRecord(boolean canRecord);
	/**
	 * Return true if playback of archived content is enabled
	 * 
	 * @return True if playback is allowed
	 */
	public boolean canPlay();
	/**
	 * Set whether this store can be played back
	 * @param canPlay
	 */
	public void setCanPlay(boolean canPlay);
	/**
	 * Indicate that this store has encryption enabled
	 * @param hasEncryption
	 */
	public void setHasEncryption(boolean hasEncryption);	
	/**
	 * Return true if the store has encryption enabled.
	 * 
	 * @return True if configured for encryption
	 */
	public boolean hasEncryption();
	/**
	 * The store has a video channel configured
	 * 
	 * @return True if video channel is enabled
	 */
	public boolean hasVideo();
	/**
	 * The store is configured to have an audio channel
	 * 
	 * @return True if audio channel is enabled
	 */
	public boolean hasAudio();
	/**
	 * The store is configured to have an stream data channel
	 * 
	 * @return True if data channel is enabled
	 */
	public boolean hasData();
	/**
	 * The store is configured to have on onMeta metadata
	 * 
	 * @return True if onMeta metadata should be stored
	 */
	public boolean hasOnMetadata();
	/**
	 * Start recording for this store
	 * @return True if the recording state change was successful
	 */
	public boolean startRecording();
	/**
	 * Pause recording for this store
	 * @return True if the update was successful
	 */
	public boolean pauseRecording();
	/**
	 * Resume recording for this store
	 * @return True if the update was successful
	 */
	public boolean resumeRecording();
	/**
	 * Stop recording for this store
	 * @return True if the update was successful
	 */
	public boolean stopRecording();
	/**
	 * Is the recording associated with this store paused? 
	 * @return True if the recording is paused
	 */
	public boolean isRecordingPaused();
	/**
	 * Is the recording associated with this store active? 
	 * @return True if the recording is active
	 */
	public boolean isRecording();
	/**
	 * Return true if this store is associated with a live stream 
	 * 
	 * @return True if this store is for live content and not a VOD/archive
	 */
	public boolean isLive();
	/**
	 * Store all the chunks associated with this stream
	 * 
	 * @param videoChunkDurationMilli
	 * 		The video chunk duration in milliseconds
	 * @param videoChunkData
	 * 		The packets associated with this chunk and the last chunk DTS
	 * @param audioChunkDurationMilli
	 * 		The audio chunk duration in milliseconds
	 * @param audioChunkData
	 * 		The packets associated with this chunk and the last chunk DTS
	 * @param dataChunkDurationMilli
	 * 		The data chunk duration in milliseconds
	 * @param dataChunkData
	 * 		The packets associated with this chunk and the last chunk DTS
	 * @return Chunk storage information
	 */
	public DvrChunkStorageInfo storeChunks(int videoChunkDurationMilli, DvrPacketHolder videoChunkData, int audioChunkDurationMilli, DvrPacketHolder audioChunkData, int dataChunkDurationMilli, DvrPacketHolder dataChunkData);

	/**
	 * Store an metadata update
	 *
	 * @param metaTimecode
	 * 		The metadata start in timecode
	 * @param serverTimecode
	 * 		The timecode for the transfer
	 * @param amfPacket
	 * 		The metadata packet
	 */
	public boolean storeOnMetadata(long metaTimecode, long serverTimecode, AMFPacket amfPacket);

	/**
	 * Purge all entries indicated by the range.
	 * 
	 * @param rangeGroup
	 * 		The group of ranges with all entries removed
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	/**
	 * Add all the provided entries to the store manifest
	 * 
	 * @param entryList
	 * 		List of entries to add
	 */
	public void addManifestEntries(List<DvrManifestEntry> entryList);
	
	/**
	 * Add a listener for notification of new DvrChunks being added to the store
	 * @param listener
	 * 		The listener interested in updates
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener);
	/**
	 * Remove the chunk listener
	 * @param listener
	 * 		The listener to remove
	 */
	public void removeDvrChunkListener(IDvrStoreChunkListener listener);
	/**
	 * Get a list of entries starting at the index. 
	 * 
	 * @param type
	 * 		The channel type
	 * @param index
	 * 		The index to start including the entry
	 * @param max_count
	 * 		The maximum number of entries to include
	 * @return The entries
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long index, int max_count);
	/**
	 * Get the stored entry by index.
	 * 
	 * @param type
	 * 		The entry channel type
	 * @param index
	 * 		The index to start at, includes this entry
	 * @return The entry starting, or null
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	/**
	 * Get the stored entry by DVR time.
	 * 
	 * @param type
	 * 		The entry channel type
	 * @param time
	 * 		The DVR time to start at, includes this entry
	 * @return The entry starting, or null
	 */
	public DvrManifestEntry getRecordedEntryByTime(int type, long time);
	/**
	 * Get the DvrChunk at the index for the channel
	 * 
	 * @param type
	 * 		Channel type
	 * @param index
	 * 		The chunk index
	 * @return The chunk, or null on error
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index);
	/**
	 * Get the DvrChunk for the store starting at the DVR time.
	 * 
	 * @param type
	 * 		The entry channel type
	 * @param time
	 * 		The time, in milliseconds, to start at
	 * @return The chunk, or null.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long time);
	/**
	 * Fetch the <code>DvrChunk</code> starting at the closest
	 * valid time within the tolerance.
	 * 
	 * @param type
	 * 		Channel type
	 * @param startTime
	 * 		Time to start looking
	 * @param toleranceFloor
	 * 		Look forward and backward up to this tolerance
	 * @return The DvrChunk held in the closest entry, or null
	 */
	public DvrChunk getDvrChunkNearTime(int type, long startTime, long toleranceFloor);
	/**
	 * Fetch the closest start time for the specified channel type.
	 * 
	 * @param type
	 * 		Channel type
	 * @param startTime
	 * 		Time to start looking
	 * @return The closest-started entry time
	 */
	public long getClosestStartTime(int type, long startTime);
}
