/*
 * A DVR stream store that can be played but never records. The constructor fixes its capability
 * flags, and the storage, purge and artifact hooks do nothing. Chunk retrieval yields null, and
 * the manifest is a DvrRepeaterManifest built around this store. Each recording control call only
 * logs a warning with the store context and returns false.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
		// These flags are set after super, so they override whatever defaults the base constructor
		// assigned. isLive starts false here and changes through setIsLive.
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}

	protected void initializeStorageSystem()
	{
	}

	protected void initPurgeController()
	{
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrManifestChunkEntry)
	{
		// Always null, so callers of this hook never receive a chunk from this store.
		return null;
	}

	public void createManifest()
	{
		manifest = new DvrRepeaterManifest(this);
		// initialize runs right after assignment, so the manifest is ready before anything reads
		// the field.
		manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> removedEntries)
	{
	}

	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}

	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 817), Base64.regionMatches("", 1833), getContextStr()));
		return false;
	}

	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-50 - -37, ""), Base64.regionMatches("", 39 - 33), getContextStr()));
		return false;
	}

	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(694/210, ""), Base64.regionMatches("", 223/72), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(
				String.format(FileChunk.startsWith(31 - -26, ""), FileChunk.startsWith(-40 - -10, ""), getContextStr()));
		return false;
	}
}
