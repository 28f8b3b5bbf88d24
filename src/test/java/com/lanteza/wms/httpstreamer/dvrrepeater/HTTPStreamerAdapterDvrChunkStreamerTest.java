package com.lanteza.wms.httpstreamer.dvrrepeater;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	@Test
	public void collectedBlocksKeepTheirTrackType() throws Exception
	{
		IDvrStreamStore store = stub(IDvrStreamStore.class, answers("getDvrChunkByIndex", new DvrChunk()));
		IDvrStreamManager manager = stub(IDvrStreamManager.class, answers("getStreamStore", store));
		Method collectChunks = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("collectChunks", IDvrStreamManager.class, String.class, ArrayList.class, int.class, int.class);
		collectChunks.setAccessible(true);

		// audio and video fragments 4 and 5
		DvrRawChunksHolder holder = (DvrRawChunksHolder)collectChunks.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), manager, "myStream.0", new ArrayList<Integer>(Arrays.asList(8, 9)), 4, 5);

		List<String> blocks = new ArrayList<String>();
		for (DvrRawChunkBlock block : holder.getBlockList())
			blocks.add(block.getType() + ":" + block.getIndex());
		assertEquals(Arrays.asList("8:4", "9:4", "8:5", "9:5"), blocks);
	}
}
