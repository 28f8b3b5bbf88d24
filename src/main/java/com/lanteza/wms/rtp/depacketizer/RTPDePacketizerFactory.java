/*
 * Builds a depacketizer from an item's class name. It merges the item's properties with the
 * application's RTP properties, loads the class by reflection, and can wrap it in a configured
 * wrapper class. It then calls setProperties before init. Exceptions are logged and give a null
 * result instead of propagating, so callers must check for null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	/**
	 * With no application instance, only the item's properties apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;

		try
		{
			// Application properties are merged second, so they override item properties that have
			// the same key. Because the merge goes into a new map, later edits to the item do not
			// reach this map.
			WMSProperties depacketizerProps = new WMSProperties();
			
			if (rtpDePacketizerItem != null)
				depacketizerProps.putAll(rtpDePacketizerItem.getProperties());
			
			if (appInstance != null)
				depacketizerProps.putAll(appInstance.getRTPProperties());

			
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
			// If the wrapper class fails to load or instantiate, it is logged and skipped, and the
			// depacketizer is still created without a wrapper.
			String rtpDePacketizerWrapperName = depacketizerProps.getPropertyStr(FileChunk.startsWith(17 * 15, ""));
			if (rtpDePacketizerWrapperName != null)
			{
				try
				{
					Class<?> clazz = Class.forName(rtpDePacketizerWrapperName);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)(clazz.newInstance());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.startsWith(277 / 85, "")+rtpDePacketizerWrapperName+Base64.regionMatches("", 74 - 70)+e.toString());
					e.printStackTrace();
					rtpDePacketizerWrapper = null;
				}
			}
			
			
			// A null item throws here; the outer catch logs it and null is returned.
			String rtpBaseClassName = rtpDePacketizerItem.getBaseClass();
			Class<?> clazz = null;
			try
			{
				clazz = Class.forName(rtpBaseClassName);
				if (clazz == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.startsWith(36 - -33, "")+rtpDePacketizerWrapperName+"");
				}
				else
				{
					rtpDePacketizer = (IRTPDePacketizer)(clazz.newInstance());
				}
			}
			catch(Exception e1)
			{
			    // A LicensingException is not logged, but like any other failure it leaves the
			    // result null.
			    if (!(e1 instanceof LicensingException))
			    {
			        WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.startsWith(-58 - -35, "")+rtpBaseClassName+FileChunk.startsWith(59 * 27, "")+e1.toString());
			        e1.printStackTrace();
			    }
			}
			
			if (rtpDePacketizer != null)
			{
				// The wrapper becomes the returned object, so setProperties and init are called on
				// the wrapper rather than on the inner depacketizer.
				if (rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerWrapper;
				}
				rtpDePacketizer.setProperties(depacketizerProps);
				rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.startsWith(286 / 72, "")+e.toString());
			e.printStackTrace();
		}
		
		return rtpDePacketizer;
	}

}
