package com.lanteza.wms.dvr.mbr;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrPlaylistAlignmentBaseTest
{
	@Test
	public void playlistIndexOfStoreWithoutAlignmentEntryIsNotFound()
	{
		IDvrStreamStore store = stub(IDvrStreamStore.class, answers("getDvrManager", stub(IDvrStreamManager.class, answers()),
				"getContextStr", "dvr/myStream_1000", "getStreamName", "myStream_1000", "hasVideo", true));
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(1000L), Arrays.asList(store));

		assertEquals(-1L, alignment.getPlaylistIndexByStoreIndex(store, 3));
	}
}
