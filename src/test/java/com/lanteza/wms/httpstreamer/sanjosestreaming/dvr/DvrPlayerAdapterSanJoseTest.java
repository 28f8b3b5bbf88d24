/*
 * Builds a three-chunk recorded DVR manifest behind map-backed stubs of the stream store, manifest
 * and application instance. It then initializes a San Jose application context and asks
 * DvrPlayerAdapterSanJose for the bootstrap of the whole recording. The returned bytes are parsed
 * by readABST and checked field by field, so every expected number follows directly from the chunk
 * times set up at the start.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.readABST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;

/**
 * The bootstrap of a recorded DVR stream lists its chunks as fragments; fragments of the same duration share
 * one fragment run entry, a duration change starts a new one.
 */
public class DvrPlayerAdapterSanJoseTest
{
	@Test
	public void recordedStreamBootstrapListsFragmentRuns()
	{
		// The third and fourth arguments act as each chunk's start and stop in milliseconds, as
		// the expected fragments show: 4000 - 0 and 8000 - 4000 give two 4000 ms fragments, and
		// 10000 - 8000 gives one of 2000 ms.
		final List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestChunkEntry(9, 0, 0, 4000, 10000, 0, null));
		entries.add(new DvrManifestChunkEntry(9, 1, 4000, 8000, 14000, 0, null));
		entries.add(new DvrManifestChunkEntry(9, 2, 8000, 10000, 18000, 0, null));

		Map<String, Object> manifest = new HashMap<String, Object>();
		// Keys name the IDvrManifest methods the stub answers; recorded and live entries get the
		// same list, so the expected bootstrap holds whichever list the adapter reads.
		manifest.put("getRecordedEntries", entries);
		manifest.put("getLiveEntries", entries);
		Map<String, Object> store = new HashMap<String, Object>();
		store.put("getManifest", stub(IDvrManifest.class, manifest));
		store.put("hasVideo", Boolean.TRUE);
		store.put("getStreamName", "myStream");
		store.put("getContextStr", "dvr/_definst_/myStream");
		store.put("getProperties", new WMSProperties());
		IDvrStreamStore dvrStore = stub(IDvrStreamStore.class, store);

		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getProperties", new WMSProperties());
		inst.put("getDvrProperties", new WMSProperties());
		inst.put("getHTTPStreamerProperties", new WMSProperties());
		IApplicationInstance appInstance = stub(IApplicationInstance.class, inst);
		HTTPStreamerApplicationContextSanJoseStreamer context = new HTTPStreamerApplicationContextSanJoseStreamer();
		context.init(appInstance, new HTTPStreamerItem("sanjosestreaming", HTTPStreamerAdapterSanJoseStreamer.class.getName()));

		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		// Starting the playlist at 0 in DVR time asks for the recording from its first chunk, so
		// fragment numbering starts at 1.
		request.setPlaylistStart(0);
		DvrPlayerAdapterSanJose adapter = new DvrPlayerAdapterSanJose();
		Bootstrap bs = readABST(adapter.getPlaylistAbst(context, dvrStore, request));

		assertFalse(bs.live);
		assertEquals("myStream", bs.movieIdentifier);
		assertEquals(1000, bs.timescale);
		// The current media time is the start of the last chunk, 8000, not its 10000 end.
		assertEquals(8000, bs.currentMediaTime);
		assertEquals(1, bs.firstSegment);
		// One fragment per chunk gives three, yet only two run entries are listed: fragments 1 and
		// 2 share the 4000 ms run, and the 2000 ms chunk opens a new run whose first fragment is
		// 3.
		assertEquals(3, bs.fragmentsPerSegment);
		assertEquals(2, bs.fragments.size());
		assertEquals(1, bs.fragments.get(0).number);
		assertEquals(0, bs.fragments.get(0).timestamp);
		assertEquals(4000, bs.fragments.get(0).duration);
		assertEquals(3, bs.fragments.get(1).number);
		assertEquals(8000, bs.fragments.get(1).timestamp);
		assertEquals(2000, bs.fragments.get(1).duration);
	}
}
