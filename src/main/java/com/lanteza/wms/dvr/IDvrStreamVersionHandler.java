/*
 * Decides how stream versions are reused or archived. It chooses the existing store a recording or
 * a player attaches to and the archive strategy, handles a found archived version given the
 * versions present and its manifest, and says whether archives are deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName);

	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);

	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String archivedStreamName, SortedSet<Integer> existingVersions, DvrManifestHolder manifestHolder);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore recordingStore);
}
