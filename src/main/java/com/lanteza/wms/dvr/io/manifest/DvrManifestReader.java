/*
 * Rebuilds an in-memory IDvrManifest from a DVR file system. loadManifestFromFileSystem first
 * reads the primary manifest, then reads each listed container's manifest through
 * DvrManifestContainerParser, converts each DvrEntryHolder into a typed manifest entry by its type
 * code, and adds each container's entries as one batch. Last, it purges entries older than the
 * last indexed time when the stored current time has moved well past it. Every load replaces the
 * previous manifest, and the getters return whatever the most recent load produced.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader 
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts as an empty manifest, so getManifest never returns null, even before a load.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	/**
	 * When true, chunk and metadata entries are kept even if their artifact file is missing.
	 */
	private boolean artifactDoesntNeedToExist = false;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}
	
	/**
	 * Takes effect only for loads started after it is called.
	 */
	public void setArtifactDoesntNeedToExistToLoad(boolean artifactDoesntNeedToExist)
	{
		this.artifactDoesntNeedToExist = artifactDoesntNeedToExist;
	}
	
	/**
	 * Returns true only when every step completes. It returns false when the primary manifest is
	 * missing or an exception occurs, and in the second case the manifest may hold the containers
	 * already added.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean result = false;

		// Reset first so a failed load never leaves entries from an earlier load mixed in.
		manifest = new DvrInternalManifest();
		mainManifest = null;
		try
		{
			DvrPrimaryManifestParser primaryParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifest = primaryParser.retrieveManifest();
			if (mainManifest == null)
			{
				return result;
			}

			DvrManifestContainerParser containerParser = new DvrManifestContainerParser(appInstance, fileSystem);
			
			String[] containers = fileSystem.listContainers();
			if (containers != null && containers.length > 0)
			{
				for (int x = 0; x < containers.length; x++)
				{
					String containerId = containers[x];
					List<DvrEntryHolder> entryList = null;
					
					entryList = containerParser.retrieveContainerManifest(containerId);
					// A null list means the container's manifest could not be read, so that
					// container adds nothing.
					if (entryList == null)
						continue;
					
					List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
					for (DvrEntryHolder entryHolder : entryList)
					{
						DvrManifestEntry entry = null;
						
						// Codes 8, 9 and 18 become chunk entries, 998 a time-map entry, 0 a
						// metadata entry and 999 a codec entry. Any other code is logged and
						// skipped.
						switch (entryHolder.type)
						{
							case 8:
							case 9:
							case 18:
							{
								DvrChunkArtifact artifact = null;
								
								boolean fileExists = true;
								if (artifactDoesntNeedToExist == false)
									fileExists = doesArtifactExist(containerId, entryHolder.path);

								// Inside this switch, continue moves to the next holder of the
								// for-each loop, so the entry is dropped rather than added as
								// null.
								if (fileExists == false)
									continue;
								
								artifact = new DvrChunkArtifact(containerId, entryHolder.path, entryHolder.size);
								
								entry = new DvrManifestChunkEntry(entryHolder.type, entryHolder.index, entryHolder.start,
										entryHolder.stop, entryHolder.packetTime, entryHolder.utcTime, artifact);
								// Encryption info is attached only when the holder carries an
								// encoded value.
								if (entryHolder.encBase64 != null)
								{
									DvrEncryptionInfoHolder enc = new DvrEncryptionInfoHolder();
									enc.deserializeBase64(entryHolder.encBase64);
									((DvrManifestChunkEntry)entry).setEncryptions(enc);
								}
								
								break;
							}
							case 998:
							{
								TimeMapRecord record = new TimeMapRecord(entryHolder.dvrTime, entryHolder.packetTime,
										entryHolder.utcTime, entryHolder.name);
								entry = new DvrManifestTimeMapEntry(entryHolder.index, entryHolder.chunkIndex,
										entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, record);
								break;
							}
							case 0:
							{
								DvrChunkArtifact artifact = null;

								boolean fileExists = true;
								if (artifactDoesntNeedToExist == false)
									fileExists = doesArtifactExist(containerId, entryHolder.path);

								if (fileExists == false)
									continue;
								
								artifact = new DvrChunkArtifact(containerId, entryHolder.path, entryHolder.size);
								// The metadata entry stores the Base64-decoded bytes of the
								// metadata attribute.
								byte[] metadataBytes = Base64.decode(entryHolder.metadata);
								entry = new DvrManifestOnMetadataEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime,
										entryHolder.utcTime, artifact, metadataBytes);
								break;
							}
							case 999:
							{
								MediaCodecInfoAudio infoAudio = null;
								MediaCodecInfoVideo infoVideo = null;

								byte[] audioBytes = Base64.decode(entryHolder.audioCodec);
								// An empty or absent codec value leaves that side null, so a codec
								// entry may carry only audio, only video or neither.
								if (audioBytes != null && audioBytes.length > 0)
								{
									infoAudio = new MediaCodecInfoAudio();
									infoAudio.deserialize(audioBytes, 0, audioBytes.length);
								}
								byte[] videoBytes = Base64.decode(entryHolder.videoCodec);
								if (videoBytes != null && videoBytes.length > 0)
								{
									infoVideo = new MediaCodecInfoVideo();
									infoVideo.deserialize(videoBytes, 0, videoBytes.length);
								}
								
								entry = new DvrManifestCodecEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime,
										entryHolder.utcTime, infoAudio, infoVideo);
								break;
							}
							default:
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(55 + 78,
										"") + entryHolder);
								break;
						}
						
						if (entry != null)
							manifestEntries.add(entry);
					}

					// Entries are added one container at a time, in the order listContainers
					// returned them.
					manifest.addToManifest(manifestEntries);
				}
			}

			long lastIndexedTime = mainManifest.getPropertyLong(FileChunk.startsWith(-13 - -11, ""), 0L);
			if (lastIndexedTime > 0)
			{
				long currentTime = mainManifest.getPropertyLong(FileChunk.startsWith(-30 - 8, ""), 0L);
				// Purging needs both times above zero and a gap over 10000. For example, with
				// lastIndexedTime 50000, a currentTime of 65000 gives a gap of 15000 and triggers
				// a purge, while 55000 gives 5000 and does not.
				if (currentTime > 0 && Math.abs(currentTime - lastIndexedTime) > 10000)
				{
					DvrManifestEntryRangeGroup rangeList = manifest.getEntriesToPurge(lastIndexedTime);
					manifest.purgeEntries(rangeList);
				}
			}
			
			result = true;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(29 * 3, ""),
					FileChunk.startsWith(-31 + 108, "")), e);
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Reports false when no file system is set, which drops the entry unless the existence check
	 * is turned off.
	 */
	protected boolean doesArtifactExist(String containerId, String fileName)
	{
		boolean fileExists = false;
		if (fileSystem != null)
			fileExists = fileSystem.exists(containerId, fileName);
		
		return fileExists;
	}
}
