package com.lanteza.wms.dvr.mbr;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrMbrAlignmentResolverTest
{
	static DvrManifestTimeMapEntry timeMapEntry(int index, int chunkIndex, long time)
	{
		return new DvrManifestTimeMapEntry(index, chunkIndex, time, time, 0, new TimeMapRecord(time, time, 0));
	}

	static String span(DvrChunkSpans spans, int i)
	{
		DvrChunkSpan span = spans.get(i);
		return span.startIndex + "-" + span.endIndex + " " + span.duration + " " + span.dvrTime;
	}

	/**
	 * Six 2 s video chunks, but chunk 2 has no manifest entry; time map entries at chunks 0, 2 and 4.
	 * Both the first alignment and an update of an alignment that ended at chunk 0 read them.
	 */
	@Test
	public void timeMapEntryWithoutManifestEntryStartsNoSpan()
	{
		final Map<Integer, DvrManifestEntry> chunks = new HashMap<Integer, DvrManifestEntry>();
		for (int c = 0; c < 6; c++)
			if (c != 2)
				chunks.put(c, new DvrManifestChunkEntry(9, c, c * 2000L, (c + 1) * 2000L, c * 2000L, 0, null));
		List<DvrManifestEntry> timeMapEntries = Arrays.<DvrManifestEntry>asList(timeMapEntry(0, 0, 0), timeMapEntry(1, 2, 4000), timeMapEntry(2, 4, 8000));
		IDvrTimeMap timeMap = stub(IDvrTimeMap.class, answers("getRecordedEntryStartingBeforeTime", timeMapEntries.get(0),
				"getLastRecordedEntry", timeMapEntries.get(2), "getRecordedEntriesInRange", timeMapEntries));
		final Map<String, Object> manifestAnswers = answers("getFirstEntry", chunks.get(0), "getLastRecordedEntry", chunks.get(5), "getTimeMap", timeMap);
		IDvrManifest manifest = (IDvrManifest)Proxy.newProxyInstance(IDvrManifest.class.getClassLoader(), new Class<?>[]{IDvrManifest.class},
				(proxy, method, args) -> method.getName().equals("getRecordedEntryByIndex") ? chunks.get(args[1]) : manifestAnswers.get(method.getName()));
		IDvrStreamStore store = stub(IDvrStreamStore.class, answers("getManifest", manifest, "getStreamName", "myStream_1000"));
		Map<String, Object> alignmentAnswers = answers("getProperties", new WMSProperties(),
				"getBitRates", new TreeSet<Long>(Arrays.asList(1000L)), "getStore", store, "getAlignmentType", 9);
		IDvrMbrPlaylistAlignment alignment = stub(IDvrMbrPlaylistAlignment.class, alignmentAnswers);
		alignmentAnswers.put("getAlignmentByBitrate", new DvrPlaylistAlignmentEntry(alignment, store, 1000L));
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(alignment);

		DvrChunkSpans spans = resolver.getStoreSpans()[0];
		assertEquals(2, spans.size());
		assertEquals("0-3 8000 0", span(spans, 0));
		assertEquals("4-5 4000 8000", span(spans, 1));

		spans = resolver.getStoreSpansUpdate()[0];
		assertEquals(2, spans.size());
		assertEquals("1-3 6000 2000", span(spans, 0));
		assertEquals("4-5 4000 8000", span(spans, 1));
	}
}
