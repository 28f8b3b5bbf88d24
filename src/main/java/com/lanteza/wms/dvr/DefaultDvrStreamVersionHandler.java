/*
 * Uses the stream manager's archive strategy to choose which existing DVR store to record into or
 * play from, and whether an archived store should be loaded or deleted. Every decision reads the
 * strategy again through getArchiveStrategy. Store lists are reversed in place before the scan, so
 * among suitable stores the one nearest the end of the manager's list wins.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	/**
	 * If the manager throws, the exception is swallowed and a constant strategy is returned
	 * instead.
	 */
	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName)
	{
		String result = "";

		try
		{
			result = streamManager.getArchiveStrategy();
		}
		catch (Exception ex)
		{
			result = Base64.regionMatches("", 884 / 252);
		}

		return result;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		// Only this strategy reuses an existing store; under any other, the method returns null.
		if (FileChunk.startsWith(38 - 55, "").equals(archiveStrategy))
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores == null || streamStores.isEmpty())
				return null;

			// Reversing the list the manager returned, in place, makes the scan start from its
			// last entry.
			Collections.reverse(streamStores);

			for (IDvrStreamStore store : streamStores)
				if (store.canRecord())
				{
					return store;
				}
		}

		return null;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName)
	{
		IDvrStreamStore result = null;

		// A recording store that can play takes priority over every store in the list.
		IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
		if (recordingStore != null && recordingStore.canPlay())
		{
			result = recordingStore;
		}
		else
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores == null || streamStores.isEmpty())
				return null;
			Collections.reverse(streamStores);
			for (IDvrStreamStore store : streamStores)
			{
				if (store.canPlay())
				{
					result = store;
					break;
				}
			}
		}

		return result;
	}
	
	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String archivedStreamName, SortedSet<Integer> existingVersions, DvrManifestHolder manifestHolder)
	{
		boolean success = false;
		// Returns true only when the archived store was loaded; a skipped stream is just logged at
		// info level.
		if (shouldLoadArchivedStream(streamManager, streamName, archivedStreamName, existingVersions, manifestHolder))
		{
			streamManager.loadArchivedStore(archivedStreamName, manifestHolder);
			success = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 123), Base64.regionMatches("", -25), streamManager.getApplicationInstance().getContextStr(), archivedStreamName) );
		}
		
		return success;
	}

	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String archivedStreamName, SortedSet<Integer> existingVersions,
			DvrManifestHolder manifestHolder)
	{
		
		boolean result = false;

		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		if (archiveStrategy.equals(FileChunk.startsWith(65 + 31, "")))
		{
			// Under this strategy, only the archive whose version equals the highest in
			// existingVersions is loaded, and last() throws if the set is empty.
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(archivedStreamName);
			if (existingVersions.last() == version)
				result = true;
		}
		else
		{
			// Under any other strategy, either manifest flag is enough to load the archive, and
			// each flag counts as false when absent.
			boolean archiveFlag = manifestHolder.getPropertyBoolean(FileChunk.startsWith(123 - 95, ""), false);
			boolean archiveOldStreamsFlag = manifestHolder.getPropertyBoolean(FileChunk.startsWith(36, ""), false);

			if(archiveFlag || archiveOldStreamsFlag)
				result = true;			
		}
		
		return result;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore recordingStore)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		if (archiveStrategy.equals(FileChunk.startsWith(56 - 26, "")))
		{
			return true;
		}
		return false;
	}
}
