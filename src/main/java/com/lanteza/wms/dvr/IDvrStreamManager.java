package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * The <code>IDvrStreamManager</code> is responsible for all store interactions.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	/**
	 * Get the context string for the DvrStreamManager.
	 *          
	 * @return The context string
	 */
	public String getContextStr();

	/**
	 * Get the "store name".  This name has the "store version" or "time" app content removed.
	 * For example, the store name for "myStream_guf" is "myStream".
	 * 
	 * @return The store name
	 */
	public String getStreamBaseName();

	public void loadRecordings();
	
	/**
	 * Get a store by its specific "store name". The store name is 
	 * the key used for storing the store in the StreamManager. 
	 * 
	 * @param name
	 * 		The store name
	 * @return The stream store
	 */
	public IDvrStreamStore getStreamStore(String name);
	/**
	 * Gets the packetizer name
	 */
	public String getPacketizerName();
	
	/**
	 * Get all stores for stream
	 * 
	 * @return List of stores
	 */
	public List<IDvrStreamStore> getStreamStores();
	
	/**
	 * Get the store with the highest "time" or version
	 * @return The store or null if none
	 */
	public IDvrStreamStore getHighestVersionedStore();
	
	/**
	 * Gets the minimum number of consecutive DvrChunks available for all channels. 
	 * @return The minimum number or 0 if no playable channels exist
	 */
	public int getMinimumAvailableChunks();

	/**
	 * Set the store that is recording
	 * @param store
	 * 		Store currently recording
	 */
	public void setRecordingStreamStore(IDvrStreamStore store);

	/**
	 * Get the store that is recording
	 * @return The store, or null if none is recording
	 */
	public IDvrStreamStore getRecordingStreamStore();

	/**
	 * Set the default stream store to use for viewers
	 * @param store
	 * 		The store to start with
	 */
	public void setDefaultStreamingStore(IDvrStreamStore store);

	/**
	 * Get the stream store for viewers
	 * @return Default store, or null
	 */
	public IDvrStreamStore getDefaultStreamingStore();

	/**
	 * Get the amount of time of archived content retained
	 * @return The number of seconds of retained storage
	 */
	public int getDvrStorageWindowSeconds();
	
	/**
	 * Get the Vod/Archive storage directory name
	 * @return The storage directory name
	 */
	public String getDvrStorageDir();
	
	/**
	 * Get the class name to use as the FileSystem
	 * @return The DvrFileSystem implementation class name
	 */
	public String getDvrFileSystemClass();

	/**
	 * Get the class name that implements the ArchiveStrategy
	 * @return The ArchiveStrategy implementation class name
	 */
	public String getArchiveStrategy();
	
	/**
	 * Get the shared secret used for repeater encryption
	 * @return The shared secret
	 */
	public String getEncryptionRepeaterSharedSecret();
	
	/**
	 * Get the encryption delegate class, if encryption is enabled
	 * @return The encryption delegate class or null
	 */
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	
	/**
	 * Get the StreamVersionHandler for this DVR stream.
	 * @return The StreamVersionHandler implementation, or null of none
	 */
	public IDvrStreamVersionHandler getStreamVersionHandler();
	
	/**
	 * Set the StreamVersionHandler for this DVR stream
	 * @param handler
	 * 		The StreamVersionHandler to use
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler);
	
	/**
	 * Execute all reset operations on the stores
	 */
	public void resetStream();

	/**
	 * Is recording enabled for this DVR stream manager
	 * @return True if recording with this store is allowed
	 */
	public boolean canRecord();
	
	/**
	 * Is some store currently recording
	 * @return True if recording is in progress
	 */
	public boolean isRecording();

	/**
	 * Is some store currently recording and paused
	 * @return True if recording is paused
	 */
	public boolean isRecordingPaused();

	/**
	 * Inform stores that the should start recording
	 * @return Stream store that can record
	 */
	public IDvrStreamStore startRecording();

	/**
	 * Inform stores that a recording has stopped
	 * @return Stream store that has stopped recording
	 */
	public IDvrStreamStore stopRecording();

	/**
	 * Inform stores that they should pause recording
	 * @return Stream store that has paused recording
	 */
	public IDvrStreamStore pauseRecording();

	/**
	 * Inform stores that they should resume recording
	 * @return Stream store that has resumed recording
	 */
	public IDvrStreamStore resumeRecording();
	
	/**
	 * Load a archive stream store after it has been recorded
	 * @param streamName
	 * 		The base name of the store
	 * @param holder
	 * 		DvrManifestHolder to retrieve metadata
	 * @return The stream store, or null if not loaded
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder holder);
	
	/**
	 * Delete all archived content from the disk
	 * @param streamName
	 * 		The base name of the store
	 */
	public void deleteArchivedStore(String streamName);
	
	/**
	 * Add the manifest entries to the store
	 * 
	 * @param streamName
	 * 		Name of the archived store
	 * @param entryList
	 * 		List of DvrManifestEntry objects
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entryList);
	
	/**
	 * Purge the manifest entries from the store
	 * 
	 * @param streamName
	 * 		Name of the archived store
	 * @param rangeGroup
	 * 		Group of DvrManifestEntryRange objects encapsulating all removed entries
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup);
	
	/**
	 * Put all chunks into the store.
	 * 
	 * @param videoChunkData
	 * 		The video chunk or null
	 * @param audioChunkData
	 * 		The audio chunk or null
	 * @param dataChunkData
	 * 		The data chunk or null 
	 * @return Chunk store information
	 */
	public DvrChunkStorageInfo storeChunks(int videoChunkDurationMilli, DvrPacketHolder videoChunkData, int audioChunkDurationMilli, DvrPacketHolder audioChunkData, int dataChunkDurationMilli, DvrPacketHolder dataChunkData);

	/**
	 * Store onMeta data.
	 *
	 * @param metaTimecode
	 * 		The metadata timecode
	 * @param utcTimecode
	 * 		The wall-clock time for the transfer
	 * @param amfPacket
	 * 		The metadata packet
	 * @return True if the data is stored for recording
	 */
	public boolean storeOnMetadata(long metaTimecode, long utcTimecode, AMFPacket amfPacket);

	/**
	 * Add a listener for new chunks being stored
	 * @param listener
	 * 		The listener
	 */
	public void addDvrStoreListener(IDvrStoreListener listener);
	
	/**
	 * Remove a listener for new chunks being stored
	 * @param listener
	 * 		The listener
	 */
	public void removeDvrStoreListener(IDvrStoreListener listener);

	/**
	 * Add a listener for store operations like start, pause, resume, stop recording
	 * @param listener
	 * 		The listener
	 */
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	
	/**
	 * Remove a listener for store operations
	 * @param listener
	 * 		The listener
	 */
	public void removeDvrRecordingListener(IDvrRecordingListener listener);
	
	/**
	 * Tell all listeners that a stream store is created
	 * @param store
	 * 		The created store
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store);

	/**
	 * Tell all listeners that a stream store has been initialized
	 * @param store
	 * 		The created store
	 */
	public void notifyDvrStreamStoreInit(IDvrStreamStore store);

	/**
	 * Tell all listeners that a stream store is destroyed
	 * @param store
	 * 		The destroyed store
	 */
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store);

	/**
	 * Tell all listeners that a stream store is loaded
	 * @param store
	 * 		The loaded store
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store);

	/**
	 * Tell all listeners that a stream store has been deleted
	 * @param store
	 * 		The deleted store
	 * @param fileSystem
	 * 		the filesystem to use
	 * @param deleteFiles
	 * 		True to delete files, false to simply notify
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleteFiles);
	
	/**
	 * Tell all listeners that the time code has been reset.
	 * 
	 * @param store
	 * 		The store whose time was reset
	 * @param dvrTimecodeOffset
	 * 		The old DVR time
	 * @param utcTimecodeOffset
	 * 		The old UTC timecode
	 * @param currentTimeMapping
	 * 		The current time mapping entry (if any)
	 */
	public void notifyTimeReset(IDvrStreamStore store, long dvrTimecodeOffset, long utcTimecodeOffset, TimeMapRecord currentTimeMapping);
	
	/**
	 * Ask for repeater items to begin the Live and DVR, or just DVR repeaters.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> list);
	
	/**
	 * Ask for repeater items to start a new DVR repeater.
	 * 
	 * @param dvrStartTime
	 * 			Requested DVR start time
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> list, long dvrStartTime);	
	
	/**
	 * Store the current manifest
	 * 
	 * @param version
	 * 		The store version
	 * @param manifest
	 * 		The manifest to store
	 */
	public void initialManifest(String version, IDvrManifest manifest);

	/**
	 * Indicate that the manifest was loaded
	 * 
	 * @param version	
	 * 		The store version
	 */
	public void initialManifestEnd(String version);

	/**
	 * Inform that there was some state change in the store
	 * @param streamName
	 * 		The store name
	 * @param state
	 * 		The new store state
	 */
	public void stateChange(String streamName, DvrStreamStoreState state);

	/**
	 * Adds to the internal item holders a placeholder for heartbeat packets.
	 */
	public void addRepeaterHeartBeatItem();
    
}
