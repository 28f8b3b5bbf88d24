/*
 * Builds a UTC delegate by reflection from a class name, checks its type, and initialises it with
 * the given store. The class needs a public no-argument constructor for newInstance. A missing
 * class, failed construction or wrong type is logged and yields null, so callers must handle a
 * null delegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> loggerClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase store, String className)
	{
		IDvrChunkUtcDelegate instance = null;
		try
		{
			Object instanceObj = Class.forName(className).newInstance();
			if (!(instanceObj instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error("DvrChunkUtcDelegateFactory.createInstance: class is not a IDvrChunkUtcDelegate: " + className);
				instanceObj = null;
			}
			instance = (IDvrChunkUtcDelegate)instanceObj;
			// Only a delegate of the right type reaches init, because a wrong type was set to null
			// above.
			if (instance != null)
				instance.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrChunkUtcDelegateFactory.createInstance: " + e.toString());
		}
		return instance;
	}
}
