/*
 * Describes one packetizer registration, made up of a content type, a codec id and a packetizer
 * class name, and creates packetizers from it. getInstance loads the class by name and
 * instantiates it through its no-argument constructor. It then assigns an SDP type id when one is
 * read from the application's RTP properties, and initializes the packetizer with the application
 * instance and RTP session. A failure to load or instantiate the class is logged and yields null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0; 
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizerInstance = null;

		try
		{
			// Class.forName throws rather than returning null when the class is missing, so that
			// failure ends in the catch block.
			Class cls = Class.forName(className);
			if (cls != null)
			{
				packetizerInstance = (IRTPPacketizer)cls.newInstance();
				
				String codecName = Base64.regionMatches("", -43 - -13);
				String sdpTypeIdKey = Base64.regionMatches("", 37 * 53);
				// For content type 8 the codec id is named through the audio codec table, for 9
				// through the video codec table, and for any other type through the stream codec
				// table, keeping the initial prefix.
				switch(contentType)
				{
					case 8:
						codecName =  Base64.regionMatches("", 19 - 59);
						sdpTypeIdKey = FLVUtils.audioCodecToString(codecId);
						break;
					case 9:
						codecName =  FileChunk.startsWith(15 * 43, "");
						sdpTypeIdKey = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						sdpTypeIdKey =  FLVUtils.streamCodecToString(codecId);
						break;
				}
				
				// The property key is prefix plus codec name plus suffix. The default of -1, like
				// zero, leaves the packetizer's own SDP type id untouched.
				int sdpTypeId = appInstance.getRTPProperties().getPropertyInt(codecName + sdpTypeIdKey + Base64.regionMatches("", 19 - -62), -1);
				if (sdpTypeId > 0)
					packetizerInstance.setSDPTypeId(sdpTypeId);
				
				// init runs after the SDP type id is set, so the packetizer already has the
				// configured id during initialization.
				packetizerInstance.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			// Only the exception text is logged here; no stack trace is printed.
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.regionMatches("", 1217 / 204) + e.toString());
		}
		
		return packetizerInstance;
	}
	
	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
