package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {
	

	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;
	

	
	static public IDvrChunkMemoryCache createInstance(IDvrStreamStore stStore, String iMname) {
		IDvrChunkMemoryCache result = null;
		
		
		try {
			
			Class<?> objOfClass = Class.forName(iMname);
			Object cObj = objOfClass.newInstance();
			if (!(cObj instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(logClass).error(
						  Base64.regionMatches("", 56 - -34) + iMname
						+ FileChunk.startsWith(10 + 76, ""));
				cObj = null;
			}
			result = (IDvrChunkMemoryCache)cObj;
			if (result != null) {
				result.init(stStore);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 85 - 37) + e.toString());
			e.printStackTrace();
		}
		return result;
	}

}
