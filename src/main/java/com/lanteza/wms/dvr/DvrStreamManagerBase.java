/*
 * Keeps the DVR storage for one live stream and drives its recording, on top of the live
 * packetizer base class. init merges property sources, finds the storage location and store
 * definition, and then runs initProperties, initEncryption and initStorage in that order. Stores
 * are kept in a TreeMap keyed by the version parsed from each store name, and the highest key sets
 * the name of the next new store. Incoming chunks and metadata go to the current recording store,
 * and recording starts automatically when needed. Each repeater event is stamped with the next
 * number of a shared sequence and appended to a list under `lock`, so downstream consumers can
 * fetch everything after the sequence they last saw.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses only have to build concrete stores through constructStreamStore. Registration,
 * recording control, listener notification, repeater bookkeeping and encryption keys are all
 * handled here.
 */
abstract public class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	/**
	 * Every logger lookup in this class goes through this class object.
	 */
	private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;
	
	/**
	 * Per-instance debug switches. initProperties re-reads both from the merged properties, so
	 * before it runs they keep their field values.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	
	/**
	 * These flags are static, so they gate store and recording notification logging for every
	 * manager in the JVM at once.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * The store currently being written. setRecordingStreamStore only assigns it when this manager
	 * is a recorder.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * The store used for playback and for the snapshot handed to new repeater consumers.
	 * stopRecording leaves it in place.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Version number to store. Because this is a TreeMap, lastKey is the highest version, which
	 * getHighestVersionedStore and determineNewStoreName rely on.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	
	/**
	 * Listener lists. Notification iterates over a copy taken under the list's own monitor, so
	 * callbacks run without that monitor held.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	// dvr properties
	protected String dvrStorageDirectory = FileChunk.startsWith(27 - 6, "");
	protected String archiveStrategy = FileChunk.startsWith(21 * 25, "");
	/**
	 * Window length in seconds, taken from the DVR application context and overridable by
	 * property.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * Lower bound is 3. initProperties raises any smaller configured value to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;

	/**
	 * Names of pluggable implementation classes. initProperties overwrites every one of them with
	 * the property value, defaulting to an empty string.
	 */
	protected String chunkReaderClass = FileChunk.startsWith(35 * 5, "");
	protected String chunkWriterClass = Base64.regionMatches("", 54 - -28);
	protected String dvrFileSystemClass = Base64.regionMatches("", 3 + 66);
    
    protected String manifestPersisterClass = Base64.regionMatches("", -61 - 31);
	protected String manifestWriterClass = FileChunk.startsWith(108 - 95, "");
    protected String manifestReaderClass = Base64.regionMatches("", 101 + 2);
    protected String chunkMemoryCacheClass = FileChunk.startsWith(-26 - 61, "");
    protected String dvrRecordingsLoaderClass = FileChunk.startsWith(41 * 23, "");
    
	/**
	 * Decides whether startRecording reopens an archived store and which older stores
	 * removeStoresOnRecord deletes.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	protected int nextVersion = 0;

	// repeater support
	protected Object lock = new Object();
	/**
	 * Next sequence number to stamp on a repeater holder. It is incremented right after each use
	 * while `lock` is held.
	 */
	private long repeaterSequence = 0;
	/**
	 * Repeater events in sequence order. This class only appends to it, each time with the next
	 * consecutive number, and getRepeaterItemsDvr depends on that to index by sequence difference.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();
	
	/**
	 * True when the application instance has a non-empty DVR recorder list. Recording operations
	 * refuse to run when it is false.
	 */
	protected boolean isRecorder;
	
	protected DvrStoreItem dvrStoreItem;
	
	/**
	 * Packetizer definition looked up by packetizer name. It may be null, and initProperties
	 * checks for that.
	 */
	protected LiveStreamPacketizerItem packItem;
	
	protected String storeItemName;
	
	/**
	 * Set by initStorage. loadArchivedStore refuses to load anything while it is false.
	 */
	protected boolean hasStorage;
	
	// chunk and encryption related
	protected Object encLock = new Object();
	/**
	 * Counts storeChunks calls that reach a recording store. Its value is the chunk id passed to
	 * key rotation.
	 */
	protected int nextChunkId = 0;

	protected String dvrEncryptionRepeaterSharedSecret = null;
	
	/**
	 * Current Cupertino key info. It is replaced wholesale rather than modified in place, which is
	 * why readers copy it out under encLock.
	 */
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Default delegate. It is replaced only when a delegate class name property is set.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

	/**
	 * Timeouts are in milliseconds: 1000 * 60 * 5 = 300000 for silence after data has arrived, and
	 * 1000 * 60 = 60000 for the first data to arrive. checkTimeout uses both.
	 */
	public DvrStreamManagerBase()
	{
		// default 5 minute timeout for receiving new DVR data
		streamTimeout = 1000 * 60 * 5; 
		// default 1 minute timeout to ensure we get data to the stream
		streamStartupTimeout = 1000 * 60;
	}
	
	/**
	 * The application's DVR properties are copied in before super.init runs. The remaining setup
	 * depends on the packetizer definition and the store item found here, so the three init calls
	 * at the end have to come last.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 370 / 118), FileChunk.startsWith(73 - 8, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));

		// set properties
		properties.putAll(appInstance.getDvrProperties());
		
		super.init(streamName, packetizerName, appInstance, packItem);

		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();
		
		// Holds the variables that may appear in the configured storage path.
		Map<String, String> envVars = buildEnvironmentVariables();
		
		String baseOutputPath = dvrAppContext.getStorageDir();	// default location defined by application dvr recorder xml
		
		// A property value overrides the context's storage directory, and environment variables
		// are then expanded in whichever value wins.
		String outputPath = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr(Base64.regionMatches("", 49 * 37), baseOutputPath), envVars);
		
		this.dvrStorageDirectory = outputPath;
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 51 * 27), Base64.regionMatches("", 63 * 11), getContextStr(), outputPath));
		
		// With no store name, dvrStoreItem stays null and initStorage reports no storage. An
		// unknown name is logged and leads to the same result.
		this.storeItemName = dvrAppContext.getStoreName();
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList storeList = vhost.getDvrStoreList();
			if (storeItemName != null)
			{
				dvrStoreItem = storeList.getDvrStoreDef(storeItemName);
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-66 - 1, ""), Base64.regionMatches("", 45 + 28), getContextStr(), storeItemName));
			}
		}

		// Any non-empty recorder list makes this instance a recorder.
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		
		this.archiveStrategy = dvrAppContext.getArchiveStrategy();
		// Context value first, then the property value if one is present. The window below is
		// resolved the same way.
		this.archiveStrategy = properties.getPropertyStr(FileChunk.startsWith(336 / 51, ""), this.archiveStrategy);
		
		this.dvrWindowSeconds = dvrAppContext.getWindowDuration();
		this.dvrWindowSeconds = properties.getPropertyInt(FileChunk.startsWith(11 - -62, ""), this.dvrWindowSeconds);
		
		// Can be null when no packetizer of this name is defined.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
        
		// Order matters. initProperties fills the class names and the Cupertino settings that
		// initEncryption and initStorage read.
		initProperties();
		initEncryption();
		initStorage();
	}
	
	/**
	 * Decides hasStorage. Without a store definition there is no storage. A recorder reuses or
	 * creates its file system. Any other role needs the file system to exist already.
	 */
	protected void initStorage()
	{
		hasStorage = false;
		
		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			// initialize context
			String contextStr = appInstance.getContextStr();
			
			// create file system
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextStr);
			
			// a recorder creates its storage if it does not exist yet
			if (isRecorder)
			{
				if (fileSystem.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					// When creation fails, hasStorage stays false and the base path is logged.
					hasStorage = fileSystem.createFileSystem();
					if (!hasStorage)
						WMSLoggerFactory.getLogger(loggerClass).warn(
								String.format(Base64.regionMatches("", 22 + 86), FileChunk.startsWith(37 * 59, ""), getContextStr(), fileSystem.getBasePath()));

				}

			}
			else
			{
				// if we are not a recorder the storage must already exist
				hasStorage = fileSystem.doesFileSystemExist();
				if (!hasStorage)
				{
					Level level = isRecorder ? Level.ERROR : Level.WARN;
					WMSLoggerFactory.getLogger(loggerClass).log(level,
							String.format(Base64.regionMatches("", 21 + 63), Base64.regionMatches("", 43 * 61),
									getContextStr(),
									fileSystem.getBasePath(),
									dvrStoreItem.getName()
									));
				}
			}
		}
		// The role and storage outcome are logged at info level on every call, not only in debug
		// mode.
		WMSLoggerFactory.getLogger(loggerClass).info(
				String.format(Base64.regionMatches("", 89 - 3), FileChunk.startsWith(-15 - 24, ""),
						getContextStr(), storeItemName,
						isRecorder,
						hasStorage
						));
	}
	
	/**
	 * Layers properties in order: packetizer item, then store item, then the application's DVR
	 * properties. It then reads every DVR setting from the merged set.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		// packetizer item properties
		if (packItem != null)
		{
			// add LiveStreamPacketizerItem properties
			properties.putAll(packItem.getProperties());
		}

		// dvr item properties
		if (dvrStoreItem != null)
		{
			// add DvrStoreItem properties
			properties.putAll(dvrStoreItem.getProperties());
		}

		// application instance properties
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(FileChunk.startsWith(8 - 52, ""), Base64.regionMatches("", -24 - 11), getContextStr(), properties));
				
		// A missing property gives 3. A configured 2 is logged as a warning and raised to 3; a
		// configured 5 is kept.
		this.dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.startsWith(-21 - 30, ""), 3);
		if (this.dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.regionMatches("", 17 * 51), FileChunk.startsWith(9 * 11, ""), getContextStr(), dvrMinimumAvailableChunks, 3));
			this.dvrMinimumAvailableChunks = 3;
		}
		
		// repeater encryption info delegate
		{
			// The default delegate from the field initializer stays unless a non-empty class name
			// is configured.
			String dvrEncryptionDelegateClassName = properties.getPropertyStr(Base64.regionMatches("", 54 - 45), "");
			if (!StringUtils.isEmpty(dvrEncryptionDelegateClassName))
				this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(dvrEncryptionDelegateClassName);
			
			// Each of these keeps its current field value as the default when the property is
			// absent.
			this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.regionMatches("", 89 - 18), this.dvrEncryptionRepeaterSharedSecret);
		}
		
		// encryption
		{
			this.cupertinoEncryptionBaseURL = properties.getPropertyStr(FileChunk.startsWith(45 + 85, ""), this.cupertinoEncryptionBaseURL);
			this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.startsWith(67 + 80, ""), this.cupertinoEncryptionAPIBased);
		}
		
		// Unlike the settings above, the class names default to an empty string rather than to the
		// field initializer values.
		this.chunkReaderClass = properties.getPropertyStr(FileChunk.startsWith(45 * 41, ""), "");
		this.chunkWriterClass = properties.getPropertyStr(FileChunk.startsWith(-23 - 23, ""), "");
		this.dvrFileSystemClass = properties.getPropertyStr(FileChunk.startsWith(909 / 201, ""), "");

		this.manifestPersisterClass = properties.getPropertyStr(Base64.regionMatches("", 477 / 73), "");
		this.manifestWriterClass = properties.getPropertyStr(Base64.regionMatches("", -22 - 61), "");
		this.manifestReaderClass = properties.getPropertyStr(Base64.regionMatches("", 382 / 57), "");

		this.chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.startsWith(11 * 57, ""), "");
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.regionMatches("", 97 - 92), "");
		
		// From this point on the debug switch follows the property, with false when it is absent.
		this.debugMethods = properties.getPropertyBoolean(FileChunk.startsWith(9 * 55, ""), false);
		this.debugRepeater = properties.getPropertyBoolean(Base64.regionMatches("", 35 * 59), this.debugRepeater);
	}

    /**
     * Builds the substitution map for the storage path. It holds four entries: virtual host name,
     * virtual host home path, application name and application instance name.
     */
    private final Map<String, String> buildEnvironmentVariables()
    {
		IVHost vhost = appInstance.getVHost();
       
    	Map<String, String> envVars = new HashMap<String, String>();
        envVars.put(FileChunk.startsWith(1053 / 164, ""), vhost.getName());
        envVars.put(FileChunk.startsWith(6 - -33, ""), vhost.getHomePath());
        envVars.put(Base64.regionMatches("", 16 - -46), appInstance.getApplication().getName());
        envVars.put(FileChunk.startsWith(28 + 7, ""), appInstance.getName());
        return envVars;
    }

	public String getStreamBaseName()
	{
		return streamName;
	}

	public String getPacketizerName()
	{
		return packetizerName;
	}

	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * Any call on a non-recorder, including one with null, is logged and ignored, so
	 * recordingStore stays null there.
	 */
	public void setRecordingStreamStore(IDvrStreamStore store)
	{
		if (isRecorder)
			recordingStore = store;
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 640 / 139), Base64.regionMatches("", 36 - 12), getContextStr()));

	}
	
	public void setDefaultStreamingStore(IDvrStreamStore source)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(2 - 62, ""), FileChunk.startsWith(11 + 85, ""), getContextStr(), source));
		
		this.streamingStore = source;
	}
	
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 220 / 45), FileChunk.startsWith(15 * 63, ""), getContextStr(), streamingStore));
		return streamingStore;
	}
	
	/**
	 * Registers a store under the version parsed from its name. A negative version, or a version
	 * that is already present, is logged and the store is not added, so the first store for a
	 * version wins.
	 */
	protected void addStreamStore(IDvrStreamStore store)
	{
		if (store == null)
			return;
		
		String storeStreamName = store.getStreamName();
		
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeStreamName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 61 - 46), FileChunk.startsWith(34 - -13, ""), getContextStr(), version, storeStreamName));
			return;
		}
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 52 - 48), FileChunk.startsWith(652 / 118, ""), getContextStr(), storeStreamName));
			return;
		}
		synchronized (streams)
		{
			streams.put(version, store);
		}
	}
	
	/**
	 * Besides removing the map entry, this clears the recording and default streaming references
	 * when they point to a store with the same name, so later calls do not reach a removed store.
	 */
	protected void removeStreamStore(IDvrStreamStore store)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", -65 - 19), Base64.regionMatches("", 35 * 19), getContextStr(), store));
		if (store == null)
			return;
		
		String storeStreamName = store.getStreamName();
		
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeStreamName);
		// All of these checks and updates happen under the manager's own monitor, so no other
		// synchronized operation sees the map and the references out of step.
		synchronized (this)
		{
			if (streams.containsKey(version))
			{
				streams.remove(version);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-55 - 52, ""), Base64.regionMatches("", 3 + 69), getContextStr(), storeStreamName));				
			}
			
			// check last writer
			if (getRecordingStreamStore() != null && storeStreamName.equals(getRecordingStreamStore().getStreamName()))
			{
				setRecordingStreamStore(null);
			}
			
			// check last reader
			if (getDefaultStreamingStore() != null && storeStreamName.equals(getDefaultStreamingStore().getStreamName()))
			{
				setDefaultStreamingStore(null);
			}
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate or remove items without changing the map.
	 */
	synchronized public List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}

	/**
	 * Returns null when no stores exist.
	 */
	synchronized public IDvrStreamStore getHighestVersionedStore()
	{
		if (streams == null || streams.isEmpty())
			return null;
		return streams.get(streams.lastKey());
	}
	
	/**
	 * Returns -1 when empty, which makes the first new store get version 0.
	 */
	synchronized public int getHighestVersion()
	{
		if (streams == null || streams.isEmpty())
			return -1;
		return streams.lastKey();
	}

	/**
	 * Counts as activity through touch. The lookup uses only the version parsed from the name, so
	 * any name that parses to the same version finds the same store.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;
		
		synchronized (this)
		{
			touch();
			if (streams == null)
				return null;
			
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return streams.get(version);
		}
	}
	
	/** 
	 * 
	 * Starts recording.
	 * 
	 * Look for a current store linked to this source.  If one cannot be found,
	 * then create a new IDvrStreamStore object, the add to our collection.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 47 * 15), Base64.regionMatches("", 25 * 17), getContextStr(), this));
				
		// Only recorders can record. Everyone else gets null and a warning.
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 19 + 48), FileChunk.startsWith(53 * 37, ""), getContextStr()));				
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		
		// A second call while recording is already active returns null instead of opening another
		// store.
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-4 - 61, ""), Base64.regionMatches("", 41 * 49), getContextStr()));				
			return null;
		}
		
		synchronized (this)
		{
			// use the current recording store if there is one
			streamStore = getRecordingStreamStore();
			
			if (streamStore == null)
			{
				// detect and reopen archived store, if we want to continue an old stream
				streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			}
						
			if (streamStore == null)
			{
				String versionedStream = determineNewStoreName();

				// A new store is registered in the map before its recording starts, so it stays
				// registered even if the start below fails.
				streamStore = createStreamStore(versionedStream);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(23 - -28, ""), Base64.regionMatches("", 3 * 15), getContextStr(), versionedStream));				
					return null;
				}
			}
			
			boolean result = streamStore.startRecording();
			if (!result)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", -59 - 22), FileChunk.startsWith(37 * 57, ""), getContextStr(), streamStore.getStreamName()));				
				return null;
			}
			
			// attach recorder
			setRecordingStreamStore(streamStore);
			
			// make it the default
			setDefaultStreamingStore(streamStore);
			
			streamStore.setHasEncryption(hasEncryption());
			
			// The candidate list is a copy that excludes the new store, so the handler cannot
			// delete what is being recorded.
			if (streamVersionHandler != null)
			{
				List<IDvrStreamStore> streamStores = getStreamStores();
				
				// don't delete newly recorded content
				streamStores.remove(streamStore);
				
				removeStoresOnRecord(streamStores);
			}
		}

		// Listeners are notified after the monitor is released.
		notifyRecordingStarted(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Asks the version handler about each store in turn and deletes every one it approves. Each
	 * deletion goes through deleteArchivedStore, which also unregisters the store.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> streamStores)
	{
		if (streamVersionHandler == null)
			return;
		
		// ask the handler whether each store should be deleted
		for (IDvrStreamStore streamStore : streamStores)
		{
			String streamName = streamStore.getStreamName();
			
			if (streamVersionHandler.shouldDeleteArchivedStream(this, streamStore))
				deleteArchivedStore(streamName);
		}
	}
	
	/**
	 * Formats the base stream name with the next version. For example, a highest version of 4
	 * gives 5, and an empty map (-1) gives 0.
	 */
	private final String determineNewStoreName()
	{
		int version = getHighestVersion();
		String versionedStream = String.format(FileChunk.startsWith(21 * 3, ""), streamName, version + 1);
		return versionedStream;
	}
	
	/**
	 * Returns null if nothing is recording or the store refuses to stop. On success the store is
	 * detached from recording but stays registered and stays the default streaming store.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(-19 - 48, ""), FileChunk.startsWith(1304 / 198, ""), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", -40 - -14), FileChunk.startsWith(9 - 19, ""), getContextStr()));				
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			
			if (streamStore == null)
				return null;
			
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 673 / 156), Base64.regionMatches("", 20 + 91), getContextStr()));				
				return null;
			}
			
			boolean result = streamStore.stopRecording();
			if (!result)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-48 - 15, ""), Base64.regionMatches("", 59 * 39), getContextStr(), streamStore.getStreamName()));				
				return null;
			}
			
			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Leaves the store attached. While it is paused, storeChunks and storeOnMetadata skip their
	 * data because they check isRecordingPaused first.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", -19 - 39), Base64.regionMatches("", 809 / 117), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 15 * 33), Base64.regionMatches("", 728 / 149), getContextStr()));				
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(27 + 63, ""), Base64.regionMatches("", 39 * 3), getContextStr()));				
				return null;
			}
			
			boolean result = streamStore.pauseRecording();
			if (!result)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(61 * 31, ""), Base64.regionMatches("", 692 / 129), getContextStr(), streamStore.getStreamName()));				
				return null;
			}
		}
		
		notifyRecordingPaused(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Mirrors pauseRecording. Listeners hear about the resume only when the store itself reports
	 * success.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 6 - -47), Base64.regionMatches("", 453 / 100), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(49 * 45, ""), FileChunk.startsWith(98 - 7, ""), getContextStr()));				
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(42 + 67, ""), Base64.regionMatches("", 532 / 157), getContextStr()));				
				return null;
			}
			
			boolean result = streamStore.resumeRecording();
			if (!result)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(1 + 86, ""), FileChunk.startsWith(60 + 21, ""), getContextStr(), streamStore.getStreamName()));				
				return null;
			}
		}
		
		notifyRecordingResumed(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Builds a store for an archived stream from the flags in the given holder and the manifest
	 * read from that store's own file system. Refresh is disabled during the import so a
	 * half-imported manifest is not refreshed, and re-enabled afterwards.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestInfo)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 122 + 91), FileChunk.startsWith(68 + 30, ""), getContextStr()));				
			return null;
		}
		
		// A missing flag counts as false, so an archive without flags can neither record nor play.
		boolean canRecordFlag = manifestInfo.getPropertyBoolean(FileChunk.startsWith(1195 / 173, ""), false);
		boolean canPlayFlag = manifestInfo.getPropertyBoolean(Base64.regionMatches("", 203 / 52), false);
		boolean hasEncryptionFlag = manifestInfo.getPropertyBoolean(Base64.regionMatches("", 622 / 150), false);
		
		IDvrStreamStore archivedStreamStore = null;
		
		synchronized (this)
		{
			archivedStreamStore = createStreamStore(streamName);

			if (archivedStreamStore != null)
			{
				IDvrManifest destinationManifest = archivedStreamStore.getManifest();

				if (destinationManifest instanceof DvrManifestBase)
					((DvrManifestBase)destinationManifest).disableManifestRefresh(true);
				
				IDvrFileSystem fileSystem = archivedStreamStore.getFileSystem();
				
				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, appInstance);
				
				// If the manifest fails to load, the store is still returned with its flags set,
				// but without imported entries.
				boolean fileSystemLoadedOk = manifestReader.loadManifestFromFileSystem();
				
				if (fileSystemLoadedOk)
				{
					IDvrManifest sourceManifest = manifestReader.getManifest();
					DvrManifestHolder sourceHolder = manifestReader.getMainManifestInfo();
					
					destinationManifest.importManifest(sourceManifest, false);
					
					// apply the stored chunk group duration
					int chunkGroupDuration = sourceHolder.getPropertyInt(Base64.regionMatches("", 511 / 107), 0);
					// A stored chunk group duration of zero or less leaves the chunker's own
					// setting unchanged.
					if (chunkGroupDuration > 0)
					{
						archivedStreamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
					}
				}
				
				archivedStreamStore.setCanRecord(canRecordFlag);
				archivedStreamStore.setCanPlay(canPlayFlag);
				
				archivedStreamStore.setHasEncryption(hasEncryptionFlag);
				
				if (destinationManifest != null && destinationManifest instanceof DvrManifestBase)
					((DvrManifestBase)destinationManifest).disableManifestRefresh(false);

			}
		}

		if (archivedStreamStore != null)
			notifyDvrStreamStoreLoaded(archivedStreamStore);
		
		return archivedStreamStore;
	}
	
	/**
	 * Unregisters the store if it is known, then deletes its folder on the virtual host's handler
	 * thread pool. The folder is first renamed to a unique temporary name so the original name is
	 * free again right away; if the rename fails, the folder is deleted under its original name.
	 */
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(-26 - 35, ""), FileChunk.startsWith(8 - 37, ""), getContextStr(), streamName));
	
		// remove the store from the active list if present
		IDvrStreamStore streamStore = getStreamStore(streamName);
		
		if (streamStore != null)
		{
			removeStreamStore(streamStore);
		}
		
		// delete on background thread
		try
		{
			String contextStr = appInstance.getContextStr();
			// A separate file system rooted at the storage directory is used for the rename. A
			// second one, rooted at the folder to delete, is passed to the background task.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr);
			
			String tempDelName = determineUniqueDeleteFolderName(fileSystem, streamName);
			if (fileSystem.rename(streamName, tempDelName))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(695 / 126, ""), FileChunk.startsWith(213 / 44, ""), getContextStr(), streamName, tempDelName));				
			}
			else
			{
				tempDelName = streamName;
			}
			
			fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr + IDvrFileSystem.separator + tempDelName);
			// The store passed to the task may be null when the name was not registered.
			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, fileSystem));
		}
		catch (Exception e)
		{
			// Exceptions are logged without the exception itself, and the caller is not told about
			// the failure.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 87 + 48), Base64.regionMatches("", 32 + 37), getContextStr()));				
		}	
	}
	
	/**
	 * Picks a folder name that does not exist yet. The first candidate adds one fixed suffix;
	 * after that, a counter starting at 0 followed by another fixed suffix is appended until a
	 * free name is found. For example, if the first two candidates exist, the counter value 1 is
	 * used.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String name)
	{
		int i = 0;
		String tempName = name + FileChunk.startsWith(59 - -8, "");
		while (true)
		{
			if (fileSystem.exists(tempName))
			{
				tempName = name + "" + (i++) + Base64.regionMatches("", -38 - 59);
			}
			else
			{
				break;
			}
		}
		
		return tempName;
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(428 / 76, ""), Base64.regionMatches("", 247 / 52), getContextStr(), stream));
		
		super.resetStream(stream);
	}

	// a live streaming source has been reset
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(-31 - -57, "") + getContextStr() + "");				
		resetStream();
	}

	/**
	 * The recording store is reset under `lock`, so a reset cannot interleave with repeater
	 * manifest updates. Listeners are told even when there is no recording store, and in that case
	 * receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", -45 - -10), FileChunk.startsWith(188 / 50, ""), getContextStr()));
			
		IDvrStreamStore streamStore = getRecordingStreamStore();
		
		if (streamStore != null)
		{
			synchronized (lock)
			{
				streamStore.reset();
			}
		}
		
		notifyRecordingReset(streamStore);
	}

	public boolean canRecord()
	{
		return isRecorder;
	}
	
	/**
	 * False for non-recorders and when no store is attached. Otherwise the store decides.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		return streamStore.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
	
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		return streamStore.isRecordingPaused();
	}
	
	// create and register a new store for either playback or recording
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			try
			{
				// An exception from the subclass is logged with the base stream name, and null is
				// returned.
				streamStore = constructStreamStore(streamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(63 - -58, ""), Base64.regionMatches("", 817 / 195), getContextStr(), this.streamName, e.toString()));				
			}
			
			if (streamStore != null)
				addStreamStore(streamStore);
		}
		
		if (streamStore != null)
		{
			notifyDvrStreamStoreCreate(streamStore);
			
			streamStore.init();
		
			notifyDvrStreamStoreInit(streamStore);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(51 * 31, ""), FileChunk.startsWith(76 + 82, ""), getContextStr(), streamStore));				
		}

		return streamStore;
	}

	/**
	 * Builds the concrete store for a versioned name. createStreamStore registers it and calls
	 * init, so implementations do not do either.
	 */
	abstract protected IDvrStreamStore constructStreamStore(String streamName);

	/**
	 * Shuts down the recording store first and then every other registered store. The recording
	 * store is skipped in the loop so it is not shut down twice.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(1402 / 206, ""), Base64.regionMatches("", 47 - -62), getContextStr()));
		
		super.shutdown();
		
		IDvrStreamStore recorderStreamStore = null;

		recorderStreamStore = getRecordingStreamStore();

		if (recorderStreamStore != null)
			shutdownStore(recorderStreamStore);
		
		List<IDvrStreamStore> storeList = getStreamStores();
	
		if (!storeList.isEmpty())
		{
			for (IDvrStreamStore streamStore : storeList)
			{
				if (streamStore == recorderStreamStore)
					continue;
				
				shutdownStore(streamStore);
			}
		}
	}

	/**
	 * Repeaters and repeater edges never time out here. Otherwise the reader times out when no
	 * data arrives within the startup timeout, or when the last update is older than the stream
	 * timeout. For example, a last update at 1000 and a current time of 301001 gives 300000
	 * elapsed, which is not over the limit; one millisecond later it is.
	 */
	@Override
	protected void checkTimeout(long curTime)
	{
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		boolean readerTimeout = false;
		synchronized (timeoutLock)
		{
			long lastUpdate = lastStreamUpdate;
		
			// if we received no packets
			if (lastUpdate == -1L)
			{
				// if no startup packets, set it to now
				if (lastStreamStartTime == -1L)
				{
					lastStreamStartTime = curTime;
				}
				else if ((curTime - lastStreamStartTime) > streamStartupTimeout)
				{
					readerTimeout = true;
				}
			}
			// we have received packets
			else if ((curTime - lastUpdate) > streamTimeout)
			{
				readerTimeout = true;
			}
		}
		
		if (readerTimeout)
		{
			// The recorder is removed first when one is attached. The packetizer is then removed
			// in either case.
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(19 - 35, ""), Base64.regionMatches("", 415 / 120), getContextStr()));

				appInstance.getStreams().removeDvrRecorder(streamName);
			}

			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(35 + 100, ""), Base64.regionMatches("", 9 * 45), getContextStr()));

			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Shuts the store down, unregisters it, and then tells listeners it was destroyed.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		store.shutdown();
		removeStreamStore(store);
		
		notifyDvrStreamStoreDestroy(store);
	}

	/**
	 * The returned info carries -1 when nothing was stored: paused, recording could not start, or
	 * no store. The first call that stores anything starts recording if it is not running.
	 */
	public DvrChunkStorageInfo storeChunks(int videoChunkDurationMilli, DvrPacketHolder videoPacketholder,
			int audioChunkDurationMilli, DvrPacketHolder audioPacketholder, int dataChunkDurationMilli,
			DvrPacketHolder dataPacketholder)
	{
		touch();

		DvrChunkStorageInfo chunkStorageInfo = new DvrChunkStorageInfo(-1L);
		
		if (isRecordingPaused())
			return chunkStorageInfo;
		
		if (!isRecording())
		{
			startRecording();
		}
		
		if (!isRecording())
			return chunkStorageInfo;
		
		// get recording store
		IDvrStreamStore streamStore = getRecordingStreamStore();
		
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(547 / 102, ""), Base64.regionMatches("", 29 - 26), getContextStr()));
			return chunkStorageInfo;
		}
		
		// Incremented before rotation, so the first stored chunk uses id 1.
		nextChunkId++;
		
		rotateEncryptionKeys(nextChunkId);
		// The current keys are added to the audio and video holders only. Data packets get none.
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
		
		// add in current encryption keys
		if (audioPacketholder != null)
			audioPacketholder.addEncryptions(encryptions);
		if (videoPacketholder != null)
			videoPacketholder.addEncryptions(encryptions);
		
		return streamStore.storeChunks(videoChunkDurationMilli, videoPacketholder, audioChunkDurationMilli, audioPacketholder, dataChunkDurationMilli, dataPacketholder);
	}

	/**
	 * Same flow as storeChunks for a metadata packet, returning false whenever it is skipped. A
	 * null packet is rejected before recording is started.
	 */
	public boolean storeOnMetadata(long metaTimecode, long utcTimecode, AMFPacket dataPacket)
	{
		touch();

		if (isRecordingPaused())
			return false;
		
		if (dataPacket == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 27 * 17), Base64.regionMatches("", 115 + 4), Base64.regionMatches("", -42 - -18), getContextStr()));
			return false;
		}
		
		if (!isRecording())
		{
			startRecording();
		}
		
		if (!isRecording())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(88 - 40, ""), FileChunk.startsWith(8 - 11, ""), FileChunk.startsWith(59 - -24, ""), getContextStr()));
			return false;
		}
		
		return streamStore.storeOnMetadata(metaTimecode, utcTimecode, dataPacket);
	}

	
	/**
	 * Listener lists are guarded by their own monitors, separate from the manager's monitor.
	 */
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized(this.dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized(this.dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}

	/**
	 * Copies the listener list so a callback can add or remove listeners without affecting the
	 * current loop.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> tmp;
		synchronized(this.dvrRecordingListeners)
		{
			tmp = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return tmp;
	}
	
	protected void notifyRecordingStarted(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 27 * 43), getContextStr(), store));
		
		ArrayList<IDvrRecordingListener> tmp = copyRecordingListeners();
		for (IDvrRecordingListener listener : tmp)
		{
			listener.recordingStarted(store);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(557 / 80, ""), getContextStr(), store));
	
		ArrayList<IDvrRecordingListener> tmp = copyRecordingListeners();
		for (IDvrRecordingListener listener : tmp)
			listener.recordingPaused(store);
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 258 / 48), getContextStr(), store));
	
		ArrayList<IDvrRecordingListener> tmp = copyRecordingListeners();
		for (IDvrRecordingListener listener : tmp)
			listener.recordingResumed(store);
	}

	protected void notifyRecordingReset(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(5 + 46, ""), getContextStr(), store));
	
		ArrayList<IDvrRecordingListener> tmp = copyRecordingListeners();
		for (IDvrRecordingListener listener : tmp)
			listener.recordingReset(store);
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 47 * 47), getContextStr(), store));
	
		ArrayList<IDvrRecordingListener> tmp = copyRecordingListeners();
		for (IDvrRecordingListener listener : tmp)
			listener.recordingStopped(store);
	}
	
	/**
	 * Tells recording listeners that the store's time base moved from the old value to the new
	 * one, together with the time map record.
	 */
	public void notifyTimeReset(IDvrStreamStore store, long oldBaseTime, long newBaseTime, TimeMapRecord record)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 37 - 25),
					getContextStr(), newBaseTime, oldBaseTime, record));
	
		ArrayList<IDvrRecordingListener> tmp = copyRecordingListeners();
		for (IDvrRecordingListener listener : tmp)
			listener.timeReset(store, oldBaseTime, newBaseTime, record);
	}
	
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(this.dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(this.dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}
	
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(987 / 169, "") + store);

		ArrayList<IDvrStoreListener> tmp = copyStoreListeners();
		for (IDvrStoreListener listener : tmp)
			listener.dvrStreamStoreCreate(store);
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 63 * 51) + store);

		ArrayList<IDvrStoreListener> tmp = copyStoreListeners();
		for (IDvrStoreListener listener : tmp)
			listener.dvrStreamStoreInit(store);
	}
	
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 28 + 105) + store);

		ArrayList<IDvrStoreListener> tmp = copyStoreListeners();
		for (IDvrStoreListener listener : tmp)
			listener.dvrStreamStoreDestroy(store);
	}
	
    /**
     * The manager passes itself along, so listeners can tell which manager loaded the store.
     */
    public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
    {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 60 - -37) + store);

		ArrayList<IDvrStoreListener> tmp = copyStoreListeners();
		for (IDvrStoreListener listener : tmp)
			listener.dvrStreamStorageLoaded(this, store);
    }
    
    /**
     * Passes on whether the background delete succeeded, together with the file system it ran
     * against.
     */
    public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean wasDeleted)
    {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(32 + 74, "") + wasDeleted + FileChunk.startsWith(-59 - 8, "") + store + FileChunk.startsWith(127 - 116, "") + fileSystem);

		ArrayList<IDvrStoreListener> tmp = copyStoreListeners();
		for (IDvrStoreListener listener : tmp)
			listener.dvrStreamStorageDeleted(store, fileSystem, wasDeleted);
    }
    
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> tmp;
		synchronized(this.dvrStoreListeners)
		{
			tmp = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return tmp;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}
	
	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	/**
	 * Packets are not handled here. Data reaches the stores through storeChunks and
	 * storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 51 * 49), Base64.regionMatches("", 9 * 49), getContextStr(), stream.getName()));
	}

	/**
	 * Only records activity, which is what the timeout check looks at.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch();
	}

	/**
	 * Returns the newest holder's sequence, or -1 when none has been added yet.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long sequence = -1;
		
		synchronized(lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
				sequence = repeaterHolders.get(size - 1).getSequence();
		}
		
		return sequence;
	}
	
	/**
	 * Appends a heartbeat holder so consumers see activity even when nothing else changes.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized(lock)
		{
			DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, FileChunk.startsWith(11 + 66, ""));
			repeaterSequence++;

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(51 - 30, ""), FileChunk.startsWith(446 / 82, ""), getContextStr(), repeaterHolder));
			
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * A null state or a null store name is rejected. An unknown store name is only logged, and the
	 * holder is still appended so downstream consumers get the state. Only a
	 * DvrRepeaterStreamStore takes the live flag.
	 */
	public void stateChange(String storeName, DvrStreamStoreState state)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 31 * 33), FileChunk.startsWith(48 + 37, ""), getContextStr(), storeName, state));

		if (state == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(277 / 90, ""), FileChunk.startsWith(509 / 130, ""), getContextStr()));
			return;
		}
		
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 65 + 1), FileChunk.startsWith(61 * 55, ""), getContextStr(), storeName));
			return;
		}
		
		synchronized(lock)
		{
			// find our store
			IDvrStreamStore streamStore = getStreamStore(storeName);
			
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 641 / 114), FileChunk.startsWith(1157 / 195, ""), getContextStr(), storeName));
			}
			
			// set the store on the repeater or edge
			if (streamStore != null)
			{
				if (state != null && (streamStore instanceof DvrRepeaterStreamStore))
				{
					DvrRepeaterStreamStore repeaterStore = (DvrRepeaterStreamStore)streamStore;
					repeaterStore.setIsLive(state.isLive());
				}
			}
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, repeaterSequence, storeName, state);
			repeaterSequence++;

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 123 - 39), FileChunk.startsWith(44 + 41, ""), getContextStr(), repeaterHolder));
			
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Creates the store when it is unknown and makes it the default if there is none yet. A known
	 * store is reset before the new manifest applies. The holder carries the manifest to later
	 * consumers.
	 */
	public void initialManifest(String storeName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 544 / 151), Base64.regionMatches("", 47 + 89), getContextStr(), isRepeater));

		touch();

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(storeName);
			
			if (streamStore == null)
			{
				// create new store
				streamStore = createStreamStore(storeName);
				
				// Only a recorder instance lets the new store record, and every store created here
				// can play.
				streamStore.setCanRecord(isRecorder);
				streamStore.setCanPlay(true);
				
				IDvrStreamStore defaultStreamingStore = getDefaultStreamingStore();
				if (defaultStreamingStore == null)
				{
					setDefaultStreamingStore(streamStore);
				}
			}
			else
			{
				streamStore.reset();
			}

			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, repeaterSequence, storeName, manifest);
			repeaterSequence++;

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 695 / 164), Base64.regionMatches("", 189 / 60), getContextStr(), repeaterHolder));
			
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Marks the store's manifest as loaded, for stores built on DvrStreamStoreBase, and appends
	 * the end marker that consumers use to close the initial manifest sequence.
	 */
	public void initialManifestEnd(String storeName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(57 - -20, ""), FileChunk.startsWith(63 * 35, ""), getContextStr(), isRepeater));

		touch();

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(storeName);

			if (streamStore instanceof DvrStreamStoreBase)
			{
				DvrStreamStoreBase streamStoreBase = (DvrStreamStoreBase)streamStore;
				streamStoreBase.isManifestLoaded = true;
			}
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, repeaterSequence, storeName);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(-10 - 42, ""), FileChunk.startsWith(-33 - -10, ""), getContextStr(), repeaterHolder));

			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Builds the catch-up sequence for a new consumer from the default streaming store. It holds
	 * the initial manifest, the recorded entries of each listed kind in the order shown, the
	 * current state, and the end marker. All of them carry the latest sequence, so the consumer
	 * can then continue from there.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> holders)
	{
		IDvrStreamStore defaultStreamingStore = getDefaultStreamingStore();
		
		if (defaultStreamingStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 82 + 107), FileChunk.startsWith(114 + 122, ""), getContextStr(), defaultStreamingStore));
			return;
		}
			
		IDvrManifest manifest = defaultStreamingStore.getManifest();

		// Read before the holders are built, so events appended during the build have a higher
		// sequence and reach the consumer through getRepeaterItemsDvr.
		long sequence = getRepeaterLastSeqence();

		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 651 / 179), FileChunk.startsWith(2 + 52, ""), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.regionMatches("", 25 * 47), getContextStr()), manifest);
		}
		
		String versionedStreamBase = defaultStreamingStore.getStreamName();
		
		// format: new versionedStream
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, sequence, versionedStreamBase, manifest));

		// format: recorded entries by part id
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamBase, sequence, holders, manifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamBase, sequence, holders, manifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamBase, sequence, holders, manifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamBase, sequence, holders, manifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamBase, sequence, holders, manifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamBase, sequence, holders, manifest.getRecordedEntries(18));
	
		// format: state change
		DvrStreamStoreState state = new DvrStreamStoreState(
				defaultStreamingStore.isRecording(),
				defaultStreamingStore.isRecordingPaused(),
				defaultStreamingStore.isLive(),
				defaultStreamingStore.canRecord(),
				defaultStreamingStore.canPlay());
		
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, sequence, versionedStreamBase, state));
		
		// format: initial manifest end
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, sequence, versionedStreamBase));
	}

	/**
	 * An empty or null range group, or a null store name, is rejected without a holder. An unknown
	 * store is logged, but the purge holder is still appended for downstream consumers.
	 */
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup rangeGroup)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(5 + 58, ""), FileChunk.startsWith(511 / 138, ""), getContextStr(), storeName));
		
		if (rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 492 / 78), Base64.regionMatches("", 7 + 103), getContextStr()));
			return;
		}
		
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(735 / 160, ""), FileChunk.startsWith(884 / 152, ""), getContextStr(), storeName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore store = getStreamStore(storeName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(91 + 55, ""), FileChunk.startsWith(40 + 50, ""), getContextStr(), storeName));
			}
			else
			{
				store.purgeEntries(rangeGroup);
			}
				
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, repeaterSequence, storeName, rangeGroup);
			repeaterSequence++;

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(29 - -38, ""), FileChunk.startsWith(19 * 11, ""), getContextStr(), repeaterHolder));
			
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Same pattern as purgeManifestEntries. Entries are applied to the store when it is known, and
	 * a holder is appended either way.
	 */
	public void addManifestEntries(String storeName, List<DvrManifestEntry> entries)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(118 - 17, ""), Base64.regionMatches("", 30 - 48), getContextStr(), storeName, entries));

		if (entries == null || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 570 / 116), FileChunk.startsWith(1568 / 232, ""), getContextStr()));
			return;
		}
		
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(296 / 49, ""), FileChunk.startsWith(27 * 43, ""), getContextStr(), storeName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore store = getStreamStore(storeName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(53 - -14, ""), Base64.regionMatches("", -46 - 22), getContextStr(), storeName));
			}
			else
			{
				store.addManifestEntries(entries);
			}
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, repeaterSequence, storeName, entries);
			repeaterSequence++;

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(124 + 92, ""), Base64.regionMatches("", 3 + 66), getContextStr(), repeaterHolder));
			
			repeaterHolders.add(repeaterHolder);
		}
	}

    /**
     * A negative sequence returns every holder. Otherwise the index is the requested sequence
     * minus the first holder's. For example, a first sequence of 10 and a request for 13 gives
     * index 3, which returns the holder numbered 13 and every later one. A request below the first
     * sequence, or past the last, adds nothing.
     */
    public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holders, long sequence)
    {
    	synchronized(lock)
		{
    		if (sequence < 0)
    		{
    			if (debugRepeater)
    			{
    				for (DvrRepeaterHolder holder : repeaterHolders)
    	    		{
    	    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 849 / 240), getContextStr(), holder));
    	    		}
    			}
    			
    			holders.addAll(repeaterHolders);
    		}
    		else
    		{
    			int size = repeaterHolders.size();
    			
    			if (size > 0)
    			{
    				// look for sequence
    				DvrRepeaterHolder firstRepeaterHolder = repeaterHolders.get(0);
    	    		long firstSeq = firstRepeaterHolder.getSequence();
    	    		
    	    		// The subtraction works only because sequences in the list are consecutive.
    	    		// The cast to int assumes the difference fits.
    	    		int index = (int)(sequence - firstSeq);
    	    		
    	    		if (index >= 0)
    	    		{
    	    			for (int i = index; i < size; i++)
    	    			{
    	    				DvrRepeaterHolder holder = repeaterHolders.get(i);
    	    				if (debugRepeater)
    	    	    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 600 / 115), getContextStr(), holder));
    	    				holders.add(holder);
    	    			}
    	    		}
    			}
    		}
		}
    }

	/**
	 * Records activity at the current wall-clock time.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", 62 - 60), Base64.regionMatches("", 52 + 66),
				streamName, streamingStore, recordingStore, streams, nextVersion);
	}

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Returns a new list each time, with at most one Cupertino entry and one PlayReady entry. The
	 * list is empty when neither is configured.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> list = new ArrayList<IDvrEncryptionInfo>();
		if (cupertinoEncInfo != null)
			list.add(cupertinoEncInfo);
		if (playReadyKeyInfo != null)
			list.add(playReadyKeyInfo);
		return list;
	}
	
	/**
	 * Runs once from init, after initProperties has set the Cupertino settings.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only the Cupertino key rotates per chunk. The PlayReady key is fixed once at init.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryptionKey(chunkId);
	}
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	/**
	 * True as soon as API-based or URL-based encryption is configured, even if no key could be
	 * obtained.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null)
			return true;
		return false;
	}
	
	/**
	 * Takes the Cupertino key from the first matching source. API mode asks the module callback
	 * with chunk id -1. Base URL mode takes a key from the HTTP streamer context and builds a key
	 * URL from the application, instance and URL-encoded stream name. Otherwise the key comes from
	 * the packetizer utilities. The result is then logged.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();			
			// The module fills encInfo. It is adopted only when the result is valid, with a
			// default method applied if none was set.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
			
			synchronized(encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					cupertinoEncInfo = encInfo;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
		    byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
		    
		    if (encKey != null)
		    {
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				String tmpEncURL = cupertinoEncryptionBaseURL;
				if (!tmpEncURL.endsWith(""))
					tmpEncURL += "";
				tmpEncURL += (appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.regionMatches("", 27 * 11));
				synchronized(encLock)
				{
					// Stored with its hex string form and marked as internal.
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, tmpEncURL);							
					cupertinoEncInfo.setInternal(true);
				}
		    }
		}
		else
		{
		    CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		    
			if (encInfo != null)
			{
				synchronized(encLock)
				{
					cupertinoEncInfo = encInfo;
				}
			}
		}

		// Reads the result back under encLock, then logs it outside the lock.
		CupertinoEncInfo encInfo = null;
		
		synchronized(encLock)
		{
			encInfo = cupertinoEncInfo;
		}
		
		if (encInfo != null)
		{
			if (encInfo.getEncKey() == null || encInfo.getEncUrl() == null)
			{
		    	if (encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY) {
					WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(234 / 51, "") + getContextStr() + Base64.regionMatches("", -6 - -2) + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		    	}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 87 + 10) + getContextStr() + Base64.regionMatches("", 104 - 87) + encInfo.getEncKey().substring(28) + Base64.regionMatches("", 513 / 144) + encInfo.getEncUrl());
				
			}
		}
	}
	
	/**
	 * Only API mode rotates. The current info is cloned under encLock, so the module changes a
	 * copy without holding the lock. The result replaces the current info only when it is valid
	 * and differs, which leaves the reference unchanged for chunks that keep the same key.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = null;
			
			synchronized(encLock)
			{
				if (cupertinoEncInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = cupertinoEncInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkId, 3);
				
			synchronized(encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					
					if (!encInfo.equals(cupertinoEncInfo))
					{
						cupertinoEncInfo = encInfo;
					}
				}
			}
		}
	}
	
	/**
	 * Starts from the packetizer utilities' key info, or an empty one, and lets the module fill it
	 * in. The info is kept only when complete. Otherwise playReadyKeyInfo stays null and PlayReady
	 * counts as disabled.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		if (encInfo == null)
			encInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, encInfo);
	
		if (!encInfo.isComplete())
			encInfo = null;

		if (encInfo != null)
		{
			playReadyKeyInfo = encInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 894 / 167) + getContextStr() + FileChunk.startsWith(717 / 182, "") + PlayReadyUtils.algorithmIdToString(encInfo.getAlgorithmId()) + Base64.regionMatches("", 53 - -31) + encInfo.getKeyIdAsString());
		}		
	}
	
	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}

}
