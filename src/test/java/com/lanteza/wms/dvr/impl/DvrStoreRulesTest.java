/*
 * Uses the manager, writer and publish helper of DvrLiveRecordingTest to check rules beyond plain
 * recording: a jump in publisher timecodes adds a time map record without a gap in DVR time, a
 * storage window purges old entries together with their files, a purge keeps the codec entry and
 * time map the remaining chunks need, and deleting an archived store removes its directory and
 * tells listeners. Each test starts with a new temp directory and a store already recording. The
 * window tests build a second manager in a subdirectory so that the window is set before its store
 * is created.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.DeleteArchivedStreamStoreRunnable;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DvrStoreRulesTest
{
	private File storageDir;
	private DvrLiveRecordingTest.RecordingManager manager;
	private IDvrStreamStore store;

	@Before
	public void setUp() throws Exception
	{
		storageDir = Files.createTempDirectory("dvrrules").toFile();
		manager = DvrLiveRecordingTest.recordingManager(DvrLiveRecordingTest.appInstance(), storageDir);
		store = manager.startRecordingStore();
	}

	@After
	public void tearDown()
	{
		DvrLiveRecordingTest.deleteAll(storageDir);
	}

	private static File artifactFile(IDvrStreamStore store, DvrManifestEntry entry)
	{
		return new File(store.getFileSystem().getAbsolutePath(((DvrManifestChunkEntry)entry).getDvrArtifact().getPath()));
	}

	@Test
	public void packetTimeJumpStartsNewTimeMapSegmentWithoutDvrGap()
	{
		DvrLiveRecordingTest.publish(manager, 5000, 5);
		IDvrManifest manifest = store.getManifest();
		// The later of the audio and video ends is where the next segment has to begin in DVR
		// time.
		long endBeforeJump = Math.max(manifest.getDvrTime(8), manifest.getDvrTime(9));

		// Packet time jumps from just under 10000 to 900000; DVR time carries on without a gap
		// while a new time map record starts.
		DvrLiveRecordingTest.publish(manager, 900000, 5);

		List<TimeMapRecord> records = manifest.getTimeMap().getTimeMap();
		assertEquals(2, records.size());
		assertEquals(endBeforeJump, records.get(1).dvrTime);
		assertEquals(900000, records.get(1).packetTimecode);

		// Looking up the DVR time at the jump finds the first chunk of the new segment, whose
		// packet start is 900000.
		DvrManifestEntry firstAfterJump = manifest.getRecordedEntryByTimeKey(9, endBeforeJump);
		assertEquals(900000, firstAfterJump.getPacketStartTime());

		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		request.setPlaylistStart(901000);
		// 901000 lies 1000 ms into the second segment, so it converts to endBeforeJump + 1000, and
		// with no end set the request counts as live.
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, request);
		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, dvrRequest.getTimeScale());
		assertEquals(endBeforeJump + 1000, dvrRequest.getPlaylistStart());
		assertTrue(dvrRequest.isLiveRequest());

		List<IDvrStreamStore> stores = Collections.singletonList(store);
		// While packet times rise across every record, stores are aligned by packet time.
		assertEquals(IDvrConstants.DvrTimeScale.PACKET_TIME, DvrMbrUtils.chooseAlignmentTimeScale(stores));

		// the publisher restarts its timecodes: packet times no longer increase, alignment falls back to UTC
		DvrLiveRecordingTest.publish(manager, 0, 5);
		// Restarting at 0 adds a third record after the 900000 one.
		assertEquals(3, manifest.getTimeMap().getTimeMap().size());
		assertEquals(IDvrConstants.DvrTimeScale.UTC_TIME, DvrMbrUtils.chooseAlignmentTimeScale(stores));
	}

	@Test
	public void entriesOlderThanTheStorageWindowArePurgedWithTheirFiles()
	{
		File windowDir = new File(storageDir, "window");
		DvrLiveRecordingTest.RecordingManager windowManager = DvrLiveRecordingTest.recordingManager(DvrLiveRecordingTest.appInstance(), windowDir);
		windowManager.setDvrStorageWindowSeconds(5);
		IDvrStreamStore windowStore = windowManager.startRecordingStore();

		DvrLiveRecordingTest.publish(windowManager, 0, 13);

		long now = windowStore.getPurgeController().getCurrentTime();
		assertTrue(now >= 10000);
		// The purge point trails the controller's current time by exactly the 5000 ms window.
		assertEquals(now - 5000, windowStore.getPurgeController().getLastPurgeTime());

		List<DvrManifestEntry> kept = windowStore.getManifest().getRecordedEntries(9);
		// The first kept entry starts at DVR 4000 with index 2, so the chunks at 0 and 2000 were
		// dropped.
		assertEquals(4000, kept.get(0).getStartTimecode());
		assertEquals(2, kept.get(0).getIndex());
		// Video artifact files are found by their v_ prefix through all subdirectories, and their
		// count must equal the kept entries, so purged entries took their files with them.
		assertEquals(kept.size(), countFiles(new File(windowStore.getFileSystem().getBasePath()), "v_"));
		for (DvrManifestEntry entry : kept)
			assertTrue(artifactFile(windowStore, entry).exists());
	}

	@Test
	public void purgeKeepsTheCodecTimeMapAndPlaybackOfTheWindow()
	{
		File windowDir = new File(storageDir, "window10");
		DvrLiveRecordingTest.RecordingManager windowManager = DvrLiveRecordingTest.recordingManager(DvrLiveRecordingTest.appInstance(), windowDir);
		windowManager.setDvrStorageWindowSeconds(10);
		IDvrStreamStore windowStore = windowManager.startRecordingStore();

		// 30 s from packet time 50000 with a 10 s window leaves only the later chunks.
		DvrLiveRecordingTest.publish(windowManager, 50000, 30);

		IDvrManifest manifest = windowStore.getManifest();
		List<DvrManifestEntry> kept = manifest.getRecordedEntries(9);
		long purgeTime = windowStore.getPurgeController().getLastPurgeTime();
		assertTrue(kept.get(0).getStartTimecode() > 0);
		// The first kept entry ends after the purge point, so a chunk that straddles the point is
		// kept whole.
		assertTrue(kept.get(0).getStopTimecode() > purgeTime);

		// the codec entry and the time map record of the start still hold for the kept chunks
		assertNotNull(manifest.getCodecEntryForTime(kept.get(0).getStartTimecode()));
		List<TimeMapRecord> timeMap = manifest.getTimeMap().getTimeMap();
		assertEquals(1, timeMap.size());
		// The single time map record still points at packet time 50000 although its first chunks
		// are gone, so conversions for the kept chunks still hold.
		assertEquals(50000, timeMap.get(0).packetTimecode);

		// packet times 70500..75500 lie in three chunks of the window
		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		request.setPlaylistStart(70500);
		request.setPlaylistEnd(75500);
		List<DvrManifestEntry> range = new DvrLiveRecordingTest.PlaybackAdapter().entries(windowStore, request);
		// 70500 to 75500 touches the chunks that start at 70000, 72000 and 74000.
		assertEquals(3, range.size());
		assertEquals(70000, range.get(0).getPacketStartTime());
	}

	private static int countFiles(File dir, String prefix)
	{
		// Counts files whose names start with prefix, walking subdirectories depth-first; a
		// directory that can't be listed counts as 0.
		int count = 0;
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
					count += countFiles(f, prefix);
				else if (f.getName().startsWith(prefix))
					count++;
			}
		}
		return count;
	}

	@Test
	public void deleteArchivedStoreRemovesStorageAndNotifiesListeners()
	{
		DvrLiveRecordingTest.publish(manager, 0, 5);
		// Recording is stopped before the delete, so the runnable acts on a store that no longer
		// takes chunks.
		manager.stopRecording();
		IDvrFileSystem fileSystem = store.getFileSystem();
		File dir = new File(fileSystem.getBasePath());
		assertTrue(dir.list().length > 0);

		// Array slots let the anonymous listener record whether the callback ran at all and
		// whether it reported success for this very store.
		final boolean[] deleted = new boolean[]{false, false};
		manager.addDvrStoreListener(new IDvrStoreListener()
		{
			public void dvrStreamStoreCreate(IDvrStreamStore s)
			{
			}

			public void dvrStreamStoreInit(IDvrStreamStore s)
			{
			}

			public void dvrStreamStoreDestroy(IDvrStreamStore s)
			{
			}

			public void dvrStreamStorageLoaded(IDvrStreamManager m, IDvrStreamStore s)
			{
			}

			public void dvrStreamStorageDeleted(IDvrStreamStore s, IDvrFileSystem fs, boolean success)
			{
				deleted[0] = true;
				deleted[1] = success && s == store;
			}
		});

		// run is called on the test thread, so the listener has fired and the directory is gone by
		// the time the assertions run.
		new DeleteArchivedStreamStoreRunnable(manager, store, fileSystem).run();

		assertFalse(dir.exists());
		assertTrue(deleted[0]);
		assertTrue(deleted[1]);
	}
}
