/*
 * Creates a media caster by reflection: it loads the class named by the definition's base class,
 * builds it with its public no-argument constructor, then calls init with the stream name and
 * extension. A failure is logged with the definition name and the exception, and null is returned
 * when loading or construction fails.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCasterFactory
{
	
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String extension)
	{
		IMediaCaster mediaCaster = null;

		try
		{
			Class<?> c = Class.forName(mediaCasterDef.getBaseClass());
			if (c == null)
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(FileChunk.startsWith(119 + 27, "") + mediaCasterDef.getBaseClass());
			else
			{
				// A class that does not implement IMediaCaster throws ClassCastException here,
				// which the catch below handles.
				mediaCaster = (IMediaCaster) c.newInstance();
				if (mediaCaster == null)
					WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStream.class).error(Base64.regionMatches("", 24 + 117) + mediaCasterDef.getBaseClass());
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, extension);
				}
			}
		}
		catch (Exception e)
		{
			// Reached on any exception; if init was the one that threw, mediaCaster is already
			// assigned and is still returned.
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStream.class).error(Base64.regionMatches("", -25 - -45) + mediaCasterDef.getName() + Base64.regionMatches("", 49 * 55) + e.toString());
			e.printStackTrace();
		}
		
		return mediaCaster;
	}
	
}
