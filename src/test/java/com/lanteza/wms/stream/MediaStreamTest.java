package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.request.RequestFunction;

public class MediaStreamTest
{
	@Test
	public void sendAMF3ReachesCallbackAsDataMessage()
	{
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(null), 1, new WMSProperties());
		final int[] type = {-1};
		stream.registerCallback("onText", new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
			{
				type[0] = function.getType();
			}
		});
		stream.sendAMF3("onText", "hello");
		assertEquals(15, type[0]);
	}
}
