package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			if (request.getBody() != null)
				request.getBody().release();
			response.setResponseCode(404);
			response.getOutputStream().write("Not Found\n".getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FCSRequestAdapter.class).error("FCSRequestAdapter.service: " + e.toString());
		}
	}
}
