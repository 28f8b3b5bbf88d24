package com.lanteza.wms.stream;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleFunctions;

public class MediaStreamMapTest
{
	@Test
	public void clientlessLookupOfExistingStreamNotifiesNoCreate()
	{
		MediaStreamMap streams = new MediaStreamMap(stub(IApplicationInstance.class, answers("getModFunctions", new ModuleFunctions())));
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		streams.streams.put(Long.valueOf(5), stream);
		final int[] created = {0};
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream) { created[0]++; }
			public void onMediaStreamDestroy(IMediaStream stream) {}
		});
		assertSame(stream, streams.getStreamClientless(5, "live"));
		assertEquals(0, created[0]);
	}
}
