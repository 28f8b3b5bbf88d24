/*
 * Creates and initializes the RTCP sender for an RTP session. When the application's RTP
 * properties name a class, that class is loaded and built through its no-argument constructor;
 * otherwise the default RTPPacketizerRTCPSender is used. A sender that cannot be created gives a
 * logged warning and a null result.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer videoPacketizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		
		try
		{
			String rtcpSenderStr = appInstance.getRTPProperties().getPropertyStr(FileChunk.startsWith(57 - 59, ""), null);
			
			if (rtcpSenderStr != null)
			{
				try
				{
					// Load, construction or cast failures are swallowed, which leaves rtcpSender
					// null for the warning below.
					Class<?> rtcpSenderClass = Class.forName(rtcpSenderStr);
					if (rtcpSenderClass != null)
						rtcpSender = (IRTPPacketizerRTCPSender)rtcpSenderClass.newInstance();
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			if (rtcpSender != null)
				rtcpSender.init(appInstance, rtpSession, videoPacketizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.startsWith(966 / 148, "") + rtcpSenderStr);
		}
		catch (Exception e)
		{
			// Any other exception is logged and null is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.startsWith(3 * 13, "") + e.toString());
		}
		
		return rtcpSender;
	}
}
