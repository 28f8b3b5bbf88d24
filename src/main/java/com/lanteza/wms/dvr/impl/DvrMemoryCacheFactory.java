/*
 * Creates a chunk memory cache by reflection from a class name and initializes it with the given
 * store. It returns null, after logging, when the class can't be loaded or instantiated or does
 * not implement IDvrChunkMemoryCache.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {
	

	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;
	

	
	static public IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className) {
		IDvrChunkMemoryCache result = null;
		
		
		try {
			
			Class<?> objOfClass = Class.forName(className);
			// newInstance needs an accessible no-argument constructor. Its exceptions, and any
			// from init, are caught below.
			Object instance = objOfClass.newInstance();
			if (!(instance instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(logClass).error(
						  Base64.regionMatches("", 56 - -34) + className
						+ FileChunk.startsWith(10 + 76, ""));
				// Setting instance to null lets the cast succeed and skips init, so the caller
				// gets null.
				instance = null;
			}
			result = (IDvrChunkMemoryCache)instance;
			if (result != null) {
				result.init(store);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 85 - 37) + e.toString());
			e.printStackTrace();
		}
		return result;
	}

}
