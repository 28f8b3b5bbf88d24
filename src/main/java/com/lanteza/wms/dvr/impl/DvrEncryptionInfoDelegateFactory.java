/*
 * Builds an encryption-info delegate by reflection from a class name. It never returns null: a
 * null or missing class, failed construction or wrong type is logged and replaced by a plain
 * DvrBaseEncryptionInfoDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate instance = null;
		try
		{
			// Needs a public no-argument constructor; otherwise newInstance throws and the
			// fallback applies.
			Object instanceObj = Class.forName(className).newInstance();
			if (!(instanceObj instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error("DvrEncryptionInfoDelegateFactory.createInstance: class is not a DvrBaseEncryptionInfoDelegate: " + className);
				instanceObj = null;
			}
			instance = (DvrBaseEncryptionInfoDelegate)instanceObj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + e.toString());
		}
		return instance != null ? instance : new DvrBaseEncryptionInfoDelegate();
	}
}
