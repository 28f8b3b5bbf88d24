/*
 * Records a live stream's DVR chunks as files and reads them back. initializeStorageSystem builds
 * the file system under a container named from the application context and stream name, plus a
 * manifest writer when a persister class is configured. createChunkArtifact writes each chunk into
 * a group container, retrieveChunkFromDvrStore reads it back and parses it through toChunk, and
 * removeArtifacts deletes the files of purged entries. After each storeChunks the default purge
 * controller runs, and the in-memory RecordableManifest passes new entries and refreshes on to the
 * manifest writer. When no file system could be built, every file method returns null or does
 * nothing.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.List;

/**
 * Store of a live stream recorded to disk: each chunk is written as a file of the
 * store's file system, the manifest is kept in memory and handed to the manifest persister.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;

	/**
	 * Starts able to record and play but idle: not recording, not live and not paused.
	 */
	public DvrRecordableStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
		canRecord = true;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}

	protected void initializeStorageSystem()
	{
		IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		// The container is the application context string, the separator and the stream name. With
		// no application instance the context part is empty, so a stream "s1" gets the container
		// "/s1".
		String container = (appInstance == null ? "" : appInstance.getContextStr()) + IDvrFileSystem.separator + streamName;
		fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), container);
		// With no file system, fileSystem stays null and no manifest writer is built, so the chunk
		// methods below return null or do nothing.
		if (fileSystem == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: no file system: " + dvrManager.getDvrFileSystemClass());
			return;
		}

		// Storage is created only when it is missing. A failed creation is only logged, and
		// initialization goes on to build the manifest writer anyway.
		if (!fileSystem.doesFileSystemExist() && !fileSystem.createFileSystem())
			WMSLoggerFactory.getLogger(loggerClass).warn("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: cannot create: " + fileSystem.getBasePath());

		// The writer is optional. Without a persister class the manifest lives in memory only, and
		// RecordableManifest's hooks persist nothing.
		if (manifestPersisterClass != null && manifestPersisterClass.length() > 0)
			manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, fileSystem, this);
	}

	/**
	 * Loads the configured controller class by name through its no-argument constructor. If the
	 * class is not configured, fails to load, or does not implement IDvrPurgeController, the
	 * method falls back to a DvrStorePurgeController bound to this store.
	 */
	protected void initPurgeController()
	{
		purgeController = null;
		if (purgeControlClass != null && purgeControlClass.length() > 0)
		{
			try
			{
				Object obj = Class.forName(purgeControlClass).newInstance();
				if (obj instanceof IDvrPurgeController)
					purgeController = (IDvrPurgeController)obj;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn("DvrRecordableStreamStore.initPurgeController[" + getContextStr() + "]: " + e.toString());
			}
		}

		if (purgeController == null)
			purgeController = new DvrStorePurgeController(this);
	}

	@Override
	public DvrChunkStorageInfo storeChunks(int videoDvrChunkLengthInMs, DvrPacketHolder videoHolder, int audioDvrChunkLengthInMs, DvrPacketHolder audioHolder, int dataDvrChunkLengthInMs, DvrPacketHolder dataHolder)
	{
		DvrChunkStorageInfo info = super.storeChunks(videoDvrChunkLengthInMs, videoHolder, audioDvrChunkLengthInMs, audioHolder, dataDvrChunkLengthInMs, dataHolder);
		// Only the built-in DvrStorePurgeController is driven here, once after every store. A
		// custom controller is never called from this method.
		if (purgeController instanceof DvrStorePurgeController)
			((DvrStorePurgeController)purgeController).purge();
		return info;
	}

	public void createManifest()
	{
		// RecordableManifest is an inner class, so its hooks reach this store's manifestWriter.
		RecordableManifest recordableManifest = new RecordableManifest();
		recordableManifest.setContextStr(getContextStr());
		manifest = recordableManifest;
		manifest.initialize();
		isManifestLoaded = true;
	}

	@Override
	public void shutdown()
	{
		// The base shutdown runs first. The main manifest is then written with overwrite set, so
		// the persisted copy reflects the final state.
		super.shutdown();
		if (manifestWriter != null)
			manifestWriter.persistMainManifest(true);
	}

	@Override
	protected void stopIfMaximumRecordingReached()
	{
		// The limit is off when it is zero or less. It applies only while a manifest exists and
		// recording is active.
		if (maxRecordingLengthSeconds <= 0 || manifest == null || !isRecording())
			return;

		// Takes the longer of the two DVR times for types 8 and 9, which toChunk treats as audio
		// and video. With a 3600 s maximum the limit is 3,600,000 ms, and reaching it exactly
		// already stops recording. The 1000L keeps the multiplication in long.
		long recordedMillis = Math.max(manifest.getDvrTime(8), manifest.getDvrTime(9));
		if (recordedMillis < maxRecordingLengthSeconds * 1000L)
			return;

		WMSLoggerFactory.getLogger(loggerClass).warn("DvrRecordableStreamStore.stopIfMaximumRecordingReached[" + getContextStr() + "]: recorded " + recordedMillis + "ms, maximum " + maxRecordingLengthSeconds + "s: stopping recording");
		dvrManager.stopRecording();
	}

	@Override
	protected DvrChunkArtifact createChunkArtifact(int type, long dvrTime, DvrChunk chunk)
	{
		// A null return means no artifact was created, for a missing file system, chunk or chunk
		// bytes.
		if (fileSystem == null || chunk == null || chunk.getBytes() == null)
			return null;

		// The chunker picks a group container from the DVR time. A null group is treated as empty,
		// and the file is then written directly under the stream's file system.
		String container = chunker.determineChunkGroupIdentifier(dvrTime);
		if (container == null)
			container = "";
		// The group container is created on first use. If creation fails the chunk is not written.
		if (container.length() > 0 && !fileSystem.exists(container) && !fileSystem.createContainer(container))
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrRecordableStreamStore.createChunkArtifact[" + getContextStr() + "]: cannot create container: " + container);
			return null;
		}

		String name = chunkFileName(type, dvrTime);
		// For example, container "g1", type 9 and DVR time 12000 give "g1/v_12000.dvrchunk".
		String path = container.length() > 0 ? container + IDvrFileSystem.separator + name : name;
		File file = new File(fileSystem.getAbsolutePath(path));
		FileOutputStream out = null;
		try
		{
			// The append flag is false, so an existing file with the same name is truncated and
			// overwritten.
			out = new FileOutputStream(file, false);
			out.write(chunk.getBytes());
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrRecordableStreamStore.createChunkArtifact[" + getContextStr() + "]: " + file + ": " + e.toString());
			// A write failure returns null. The finally block still closes the stream before the
			// method returns.
			return null;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		// The artifact size is the on-disk file length after closing, cast to int.
		return new DvrChunkArtifact(container, name, (int)file.length());
	}

	/**
	 * The prefix comes from the type: 0 gives "m", 8 gives "a", 9 gives "v" and any other type
	 * gives "d". Type 8 at DVR time 4000 becomes "a_4000.dvrchunk", so the name is unique for each
	 * type and time.
	 */
	protected String chunkFileName(int type, long dvrTime)
	{
		String prefix;
		switch (type)
		{
			case 0:
				prefix = "m";
				break;
			case 8:
				prefix = "a";
				break;
			case 9:
				prefix = "v";
				break;
			default:
				prefix = "d";
				break;
		}
		return prefix + "_" + dvrTime + ".dvrchunk";
	}

	protected String artifactPath(DvrChunkArtifact artifact)
	{
		// An artifact with no container resolves to its bare name, the same path
		// createChunkArtifact used for it. Otherwise the artifact's own getPath is used.
		if (artifact.container == null || artifact.container.length() == 0)
			return artifact.artifact;
		return artifact.getPath();
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		if (fileSystem == null || entry == null || entry.getDvrArtifact() == null)
			return null;

		File file = new File(fileSystem.getAbsolutePath(artifactPath(entry.getDvrArtifact())));
		// A missing file gives null instead of an exception.
		if (!file.exists())
			return null;

		byte[] bytes = null;
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(file, "r");
			// The whole file is read into one array sized from its length.
			bytes = new byte[(int)raf.length()];
			raf.readFully(bytes);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrRecordableStreamStore.retrieveChunkFromDvrStore[" + getContextStr() + "]: " + file + ": " + e.toString());
			return null;
		}
		finally
		{
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		// The result can still be null when the bytes do not parse as a chunk.
		return toChunk(bytes);
	}

	/**
	 * Rebuilds a chunk from stored bytes and keeps the raw bytes. The timing, bitrate and
	 * encryption fields are copied from the parsed header. Codec info is deserialized as video for
	 * type 9 and as audio for type 8, and other types carry none. Returns null when parsing fails.
	 */
	protected static DvrChunk toChunk(byte[] bytes)
	{
		DvrChunkCreator.ParsedChunk parsed = DvrChunkCreator.parseChunkBytes(bytes);
		if (parsed == null)
			return null;

		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(bytes);
		chunk.setDvrStart(parsed.dvrStart);
		chunk.setUtcStart(parsed.utcStart);
		chunk.setPacketStart(parsed.packetStart);
		chunk.setPacketStart90(parsed.packetStart90);
		chunk.setDuration(parsed.duration);
		chunk.setBitrate(parsed.bitrate);
		if (parsed.encrypts != null)
			chunk.setEncrypts(parsed.encrypts);
		if (parsed.codecInfoBytes != null)
		{
			if (parsed.codecType == 9)
			{
				MediaCodecInfoVideo info = new MediaCodecInfoVideo();
				info.deserialize(parsed.codecInfoBytes, 0, parsed.codecInfoBytes.length);
				chunk.setMediaInfoVideo(info);
			}
			else if (parsed.codecType == 8)
			{
				MediaCodecInfoAudio info = new MediaCodecInfoAudio();
				info.deserialize(parsed.codecInfoBytes, 0, parsed.codecInfoBytes.length);
				chunk.setMediaInfoAudio(info);
			}
		}
		return chunk;
	}

	/**
	 * Only chunk and metadata entries carry artifacts, and other entries are skipped. A file is
	 * deleted only if it exists, and a failed delete is logged without stopping the loop.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> removedEntries)
	{
		if (fileSystem == null || removedEntries == null)
			return;

		for (DvrManifestEntry entry : removedEntries)
		{
			DvrChunkArtifact artifact = null;
			if (entry instanceof DvrManifestChunkEntry)
				artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			else if (entry instanceof DvrManifestOnMetadataEntry)
				artifact = ((DvrManifestOnMetadataEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			String path = artifactPath(artifact);
			if (fileSystem.exists(path) && !fileSystem.delete(path))
				WMSLoggerFactory.getLogger(loggerClass).warn("DvrRecordableStreamStore.removeArtifacts[" + getContextStr() + "]: cannot delete: " + path);
		}
	}

	/**
	 * Hooks the in-memory manifest to the writer. New entries are persisted only when the caller
	 * asks for it, a writer exists and refresh is not disabled. A refresh rewrites the main
	 * manifest with overwrite set.
	 */
	protected class RecordableManifest extends DvrInternalManifest
	{
		@Override
		protected void entriesAdded(List<DvrManifestEntry> entries, boolean persist)
		{
			if (persist && manifestWriter != null && !isManifestRefreshDisabled())
				manifestWriter.persistManifestRecord(entries);
		}

		@Override
		protected void doRefreshManifest()
		{
			if (manifestWriter != null)
				manifestWriter.persistMainManifest(true);
		}
	}
}
