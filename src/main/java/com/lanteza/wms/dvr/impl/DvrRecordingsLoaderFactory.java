/*
 * Builds a DVR recordings loader by reflection from a class name and hands it the stream manager.
 * It returns null rather than throwing when the class cannot be loaded or instantiated, or does
 * not implement IDvrRecordingsLoader.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String className)
	{
		IDvrRecordingsLoader instance = null;
		
		try
		{
			Object instanceObj = Class.forName(className).newInstance();
			if (!(instanceObj instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 885/129) + className + Base64.regionMatches("", 231));
				instanceObj = null;
			}
			// A non-loader object was set to null above, so this cast cannot fail, and a null
			// result skips init.
			instance = (IDvrRecordingsLoader)instanceObj;
			
			if (instance != null)
				instance.init(streamManager);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 1683) + e.toString());
			e.printStackTrace();
		}
		return instance;
	}

}
