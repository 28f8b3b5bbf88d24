package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;
	
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String dvrStorageDir;
	protected String fileSystemClass;
	protected String streamName;
	
	public void init(IDvrStreamManager dvrManager)
	{
		dvrMgr = dvrManager;
		streamName = dvrManager.getStreamBaseName();
		appInstance = dvrManager.getApplicationInstance();
		streamVersionHandler = dvrManager.getStreamVersionHandler();
		dvrStorageDir = dvrManager.getDvrStorageDir();
		fileSystemClass = dvrManager.getDvrFileSystemClass();
	}
	
	public void loadArchivedRecordings()
	{
		// Verify key directories exists
		if (doesStorageLocationExists() == false)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 39 - -38), FileChunk.startsWith(-52 - -34, ""), appInstance.getContextStr(), getDvrStorageDirectory()));
			
		// discover streams in folder, parse the streams, and split out based on the version naming
		SortedMap<String, SortedSet<Integer>> streamsMap = discoverStreams(); 
		for (Map.Entry<String, SortedSet<Integer>> mapEntry : streamsMap.entrySet() )
		{
			String baseName = mapEntry.getKey(); 
			SortedSet<Integer> versionsAvailable = mapEntry.getValue();
		
			// Allow control over which streams to load
			if(shouldLoadStream(baseName, versionsAvailable) == false )
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(56 - 9, ""), FileChunk.startsWith(31 + 52, ""), appInstance.getContextStr(), baseName));
				continue;
			}
			
			// load this stream's version(s)
			loadStreamVersions(versionsAvailable);
		}	
	}
	
	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem dvrFs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if(dvrFs == null)
			return false;
		boolean bExists = dvrFs.exists("");
		return bExists;
	}
	
	protected void loadStreamVersions(SortedSet<Integer> versionsAvailable)
	{
		// Load each stream version in order to archive it for playback later
		IDvrStreamVersionHandler dvrHandler = getStreamVersionHandler();
	
		for (Integer version : versionsAvailable)
		{
			// Allow control over which streams to load
			if(shouldLoadStreamVersion(streamName, version, versionsAvailable) == false )
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 61 - 52), FileChunk.startsWith(-34 - -22, ""), appInstance.getContextStr(), streamName, version));
				continue;
			}
			String streamVersionedName = streamName+""+version;
			DvrManifestHolder manifestHolder = loadManifest(streamVersionedName);
			if (manifestHolder == null) 
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(32 - 6, ""), Base64.regionMatches("", 48 + 121), appInstance.getContextStr(), streamName, version));
				continue;
			}

			dvrHandler.handleArchivedStream(dvrMgr, streamName, streamVersionedName, versionsAvailable, manifestHolder);
		}

		if (dvrMgr.getStreamStores().isEmpty() == false  && dvrHandler != null)
		{
			// Determine the store to record to
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore recordingDvrStreamStore = dvrHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recordingDvrStreamStore != null)
				{
					dvrMgr.setRecordingStreamStore(recordingDvrStreamStore);
					dvrMgr.setDefaultStreamingStore(recordingDvrStreamStore);
				}
			}

			// Determine the store to play back
			IDvrStreamStore playingDvrStreamStore = dvrHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (playingDvrStreamStore != null)
				dvrMgr.setDefaultStreamingStore(playingDvrStreamStore);
		}
	}

	
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> versionsAvailable)
	{
		// Defaults to true, this way to load all streams
		return true;
	}
	
	public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versionsAvailable)
	{
		// Defaults to true, this way to load all streams
		return true;
	}
	
	// discover streams in folder, parse the streams, and split out based on the version naming
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streamsLookup = new TreeMap<String, SortedSet<Integer>>();  

		String appContextStr = appInstance.getContextStr();
		IDvrFileSystem dvrFs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appContextStr);
		
		String[] streamVersionsList = dvrFs.listContainers();

		if( streamVersionsList != null && streamVersionsList.length > 0 )
		{
			for( String streamVersionsStr : streamVersionsList )
			{
				if (!isValidStreamStoreName(streamName, streamVersionsStr)) continue;
 
				boolean invalidFolder = false;
				String baseName = null;
				int version = -1;
				
				// 1. check if exists; 2. parse folder name for stream name, and check it is valid; 3. parse folder name for version, and check it is valid
				if (dvrFs.doesStreamContainerExist(appContextStr+""+streamVersionsStr+""+Base64.regionMatches("", 64 + 26)) == false)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 43 - -58), FileChunk.startsWith(127 + 19, ""), appContextStr, streamVersionsStr));
					invalidFolder = true;
				}
				else
				{
					baseName =  DvrStreamManagerUtils.parseVersionedStreamForBase(streamVersionsStr);
					if (baseName == null) 
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(469 / 92, ""), FileChunk.startsWith(24 - -21, ""), appContextStr, streamVersionsStr));
						invalidFolder = true;
					}
					else
					{
						version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamVersionsStr);
						if (version < 0) 
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 8 + 76), Base64.regionMatches("", 147 / 42), appContextStr, streamVersionsStr));
							invalidFolder = true;
						}
					}
				}
				if( invalidFolder ) // if can't determine name/version; disable this folder
					handleBadDvrFolder(dvrFs, appContextStr, streamVersionsStr);
				else
				{
					// Place valid "name/version" into hash; with key being the stream name; and add version to a sorted set
					if (streamsLookup.containsKey(baseName) == false)
						streamsLookup.put(baseName, new TreeSet<Integer>());
					
					SortedSet<Integer> versionsAvailableForStream = streamsLookup.get(baseName);
					versionsAvailableForStream.add(version);
				}
			}
		}
		return streamsLookup;
	}
	
	
	protected boolean isValidStreamStoreName(String streamName, String targetStoreName)
	{
		// the store name must start with the stream name; the trailing version portion is parsed out below
		if (targetStoreName.startsWith( streamName +"") == false) 
			return false;

		// check the version portion against the version pattern to detect an invalid name
		int lastPeriodIndex = targetStoreName.lastIndexOf("");
		if (lastPeriodIndex == -1) return false;
		String str = targetStoreName.substring(lastPeriodIndex+1);
		return (str.matches(Base64.regionMatches("", 109 - 107)));
	}
	
	
	protected void handleBadDvrFolder(IDvrFileSystem dvrFs, String appContextStr, String badDvrFolderName)
	{
		// rename the bad folder so it doesn't get scanned again
		String disabledDvrFolderName = determineNewBadFolderName(dvrFs, badDvrFolderName);
		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 679 / 133), FileChunk.startsWith(86 - 47, ""), appContextStr, badDvrFolderName, disabledDvrFolderName));
		if (dvrFs.rename(badDvrFolderName, disabledDvrFolderName) == false)
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(55 + 52, ""), FileChunk.startsWith(9 * 55, ""), appContextStr, badDvrFolderName, disabledDvrFolderName));
	}
	protected String determineNewBadFolderName(IDvrFileSystem dvrFs, String badDvrFolderName)
	{
		// verify the desired name does not exist already; if so generate a new one
		int count = 0;
		String disabledDvrFolderName = badDvrFolderName+FileChunk.startsWith(382 / 113, "");
		while(dvrFs.exists(disabledDvrFolderName)) 
			disabledDvrFolderName = badDvrFolderName+FileChunk.startsWith(926 / 240, "")+count++; 
		return disabledDvrFolderName;
	}
	
	
	
	private final DvrManifestHolder loadManifest(String streamVersionedName) 
	{
		DvrManifestHolder manifestHolder = null;
		IDvrFileSystem dvrFs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr()+IDvrFileSystem.separator+streamVersionedName);

		// Handle primary manifest
		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance,dvrFs );
		manifestHolder = manifestParser.retrieveManifest();

		// Read the stream create properties from the manifest
		if(manifestHolder != null)
		{
			boolean msCreate = manifestHolder.getPropertyBoolean(FileChunk.startsWith(59 * 5, ""), false);
	
			boolean mswCreate = manifestHolder.getPropertyBoolean(FileChunk.startsWith(41 * 37, ""), false);
		}
		return manifestHolder;
	}


	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
	{
		streamVersionHandler = handler;
	}
	
	public void setDvrStorageDirectory(String dvrStorageDirectory)
	{
		dvrStorageDir = dvrStorageDirectory;
	}
	
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}
	
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}
	
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
