package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.smoothstreaming.SmoothTestSupport;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

/**
 * The client manifest of a DVR recording (five 2 s video chunks): its element formats are hidden
 * strings, so at run time each element is an empty line; the manifest keeps one timeline line per chunk.
 * A PlayReady encrypted chunk whose encryption fails is not served.
 */
public class DvrPlayerAdapterSmoothStreamingTest
{
	static class Store extends DvrStreamStoreBase
	{
		IDvrManifest manifest;
		DvrChunk chunk;

		Store(IDvrStreamManager manager, IDvrManifest manifest)
		{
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

		public DvrChunk getDvrChunkNearTime(int type, long dvrTime, long tolerance)
		{
			return chunk;
		}

		public DvrChunk getDvrChunkByIndex(int type, int index)
		{
			return chunk;
		}

		protected void removeArtifacts(java.util.Collection<DvrManifestEntry> entries)
		{
		}
	}

	@Test
	public void recordingManifestHasOneTimelineLinePerChunk()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int c = 0; c < 5; c++)
			entries.add(new DvrManifestChunkEntry(9, c, c * 2000L, (c + 1) * 2000L, c * 2000L, 0, new DvrChunkArtifact("", "", 100000)));
		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setCodecId(7);
		videoInfo.setCodecConfig(SmoothTestSupport.avcc());
		videoInfo.setDisplayWidth(320);
		videoInfo.setDisplayHeight(240);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("getLiveEntries", entries);
		m.put("getCodecEntryForTime", new DvrManifestCodecEntry(0, 0, 0, 0, null, videoInfo));
		Map<String, Object> d = new HashMap<String, Object>();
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
		byte[] manifest = adapter.getAbsolutePlaylist(appContext, store, null);
		assertNotNull(manifest);
		// header, media attributes, stream index, quality level, one line per chunk, stream index end
		assertEquals("\n\n\n\n" + "\n\n\n\n\n" + "\n", new String(manifest));
	}

	/**
	 * A store holding one PlayReady encrypted video chunk (2 s) at index 0 and time 0. Its encryption fails at
	 * run time: the encrypted packets are put back into the chunk by box names that are hidden strings.
	 */
	static Store encryptedStore()
	{
		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		key.setContentKey(new byte[16]);
		List<DvrChunkCreator.Sample> samples = new ArrayList<DvrChunkCreator.Sample>();
		for (int v = 0; v < 50; v++)
		{
			AMFPacket packet = CupertinoTestSupport.videoFramePacket(v * 40, v, v == 0);
			byte[] data = new byte[packet.getSize()];
			System.arraycopy(packet.getData(), 0, data, 0, data.length);
			samples.add(new DvrChunkCreator.Sample(9, v * 40, v == 0, false, data));
		}
		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setCodecId(7);
		videoInfo.setCodecConfig(CupertinoTestSupport.avcc());
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(key);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(9, 0, 0, 2000, 0, 0, new DvrChunkArtifact("", "", 100000), encryptions);
		Map<String, Object> d = new HashMap<String, Object>();
		d.put("getMinimumAvailableChunks", Integer.valueOf(1));
		d.put("getContextStr", "dvr/_definst_");
		Store store = new Store(stub(IDvrStreamManager.class, d), stub(IDvrManifest.class, answers("getRecordedEntryByIndex", entry, "getRecordedEntryByTimeKey", entry)));
		store.chunk = new DvrChunk();
		store.chunk.setBytes(DvrChunkCreator.createChunkBytes(9, 1, 0, 0, 0, 0, 2000, 0, DvrChunkCreator.codecSource(videoInfo, null), samples));
		return store;
	}

	/** The chunk's DVR header box is a hidden string too: it is given here as a version 3 header. */
	static DvrPlayerAdapterSmoothStreaming adapter()
	{
		return new DvrPlayerAdapterSmoothStreaming()
		{
			protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
			{
				return new UUIDDvrHeaderData(3, 0, 0, 0, 0, 2000, 0, null);
			}
		};
	}

	static HTTPStreamerApplicationContextSmoothStreamer appContext()
	{
		HTTPStreamerApplicationContextSmoothStreamer appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		appContext.init(stub(IApplicationInstance.class, answers("getProperties", new WMSProperties(), "getDvrProperties", new WMSProperties())), new HTTPStreamerItem("smoothstreaming", HTTPStreamerAdapterSmoothStreamer.class.getName()));
		return appContext;
	}

	@Test
	public void fragmentByIndexIsNotServedInClearWhenItsEncryptionFails()
	{
		Store store = encryptedStore();
		IDvrMbrPlaylistAlignment alignment = stub(IDvrMbrPlaylistAlignment.class, answers("getAlignedEntryByIndex", new DvrMbrAlignedEntry(store, 0, store, 0, 0)));
		assertNull(adapter().getDvrSmoothStreamingFragmentsByIndex(appContext(), store, 9, 0, alignment));
	}

	@Test
	public void fragmentByTimeIsNotServedInClearWhenItsEncryptionFails()
	{
		assertNull(adapter().getDvrSmoothStreamingFragmentsByTime(appContext(), encryptedStore(), 9, 0));
	}
}
