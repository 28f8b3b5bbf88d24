/*
 * Builds a playlist-request delegate by reflection from a class name and requires it to extend
 * DvrBasePlaylistRequestDelegate. The class needs a public no-argument constructor. A missing
 * class, failed construction or wrong type is logged and returns null. Unlike the encryption
 * factory there is no default, so callers must check for null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate instance = null;
		try
		{
			Object instanceObj = Class.forName(className).newInstance();
			if (!(instanceObj instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error("DvrPlaylistRequestDelegateFactory.createInstance: class is not a DvrBasePlaylistRequestDelegate: " + className);
				instanceObj = null;
			}
			instance = (DvrBasePlaylistRequestDelegate)instanceObj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrPlaylistRequestDelegateFactory.createInstance: " + e.toString());
		}
		return instance;
	}
}
