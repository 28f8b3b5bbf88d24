/*
 * Builds a DVR store from a minimal DvrStreamStoreBase subclass that holds a stubbed manifest of
 * five 2 s AVC chunks and one codec entry. It then checks the client manifest that
 * DvrPlayerAdapterSmoothStreaming.getAbsolutePlaylist returns. Every element comes out as one
 * empty line, so the expected string checks only the line count, and through it the number of
 * timeline lines.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.smoothstreaming.SmoothTestSupport;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The client manifest of a DVR recording (five 2 s video chunks): its element formats are hidden
 * strings, so at run time each element is an empty line; the manifest keeps one timeline line per chunk.
 */
public class DvrPlayerAdapterSmoothStreamingTest
{
	/**
	 * Answers only what the adapter asks of the store: the fixed manifest and a video-only,
	 * not-live stream. The storage, purge, manifest-creation and artifact-removal hooks do
	 * nothing, and chunk retrieval returns null.
	 */
	static class Store extends DvrStreamStoreBase
	{
		IDvrManifest manifest;

		Store(IDvrStreamManager manager, IDvrManifest manifest)
		{
			// The store name passed to DvrStreamStoreBase is myStream.0.
			super(manager, "myStream.0");
			this.manifest = manifest;
		}

		public IDvrManifest getManifest()
		{
			return manifest;
		}

		public boolean hasVideo()
		{
			return true;
		}

		public boolean hasAudio()
		{
			return false;
		}

		public boolean isLive()
		{
			return false;
		}

		protected void initializeStorageSystem()
		{
		}

		protected void initPurgeController()
		{
		}

		public void createManifest()
		{
		}

		protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
		{
			return null;
		}

		protected void removeArtifacts(java.util.Collection<DvrManifestEntry> entries)
		{
		}
	}

	@Test
	public void recordingManifestHasOneTimelineLinePerChunk()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Chunk c runs from c * 2000 to (c + 1) * 2000 ms, e.g. chunk 4 from 8000 to 10000, giving
		// five 2 s chunks.
		for (int c = 0; c < 5; c++)
			entries.add(new DvrManifestChunkEntry(9, c, c * 2000L, (c + 1) * 2000L, c * 2000L, 0, new DvrChunkArtifact("", "", 100000)));
		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setCodecId(7);
		videoInfo.setCodecConfig(SmoothTestSupport.avcc());
		videoInfo.setDisplayWidth(320);
		videoInfo.setDisplayHeight(240);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("getLiveEntries", entries);
		// The codec entry gives the quality level its AVC codec id 7, the AVCC and the 320x240
		// size.
		m.put("getCodecEntryForTime", new DvrManifestCodecEntry(0, 0, 0, 0, null, videoInfo));
		Map<String, Object> d = new HashMap<String, Object>();
		// The manager reports a minimum of three available chunks, and five are listed.
		d.put("getMinimumAvailableChunks", Integer.valueOf(3));
		d.put("getContextStr", "dvr/_definst_");
		Store store = new Store(stub(IDvrStreamManager.class, d), stub(IDvrManifest.class, m));

		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getProperties", new WMSProperties());
		inst.put("getDvrProperties", new WMSProperties());
		IApplicationInstance appInstance = stub(IApplicationInstance.class, inst);
		HTTPStreamerApplicationContextSmoothStreamer appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		appContext.init(appInstance, new HTTPStreamerItem("smoothstreaming", HTTPStreamerAdapterSmoothStreamer.class.getName()));

		DvrPlayerAdapterSmoothStreaming adapter = new DvrPlayerAdapterSmoothStreaming();
		// The request argument is null; one quality level and five chunks give 4 + 5 + 1 = 10
		// newlines in the expected result.
		byte[] manifest = adapter.getAbsolutePlaylist(appContext, store, null);
		assertNotNull(manifest);
		// header, media attributes, stream index, quality level, one line per chunk, stream index end
		assertEquals("\n\n\n\n" + "\n\n\n\n\n" + "\n", new String(manifest));
	}
}
