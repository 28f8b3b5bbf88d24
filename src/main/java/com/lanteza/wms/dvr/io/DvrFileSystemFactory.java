/*
 * Creates a DVR file system from a class name by reflection: the class is loaded, built through
 * its no-argument constructor, checked to implement IDvrFileSystem and initialised with the
 * application, root directory and storage directory. A wrong type or any exception is logged and
 * gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> fileSystemFactoryClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String classname,String rootDir,String storageDir)
	{
		IDvrFileSystem fs=null;
		try
		{
			Class<?> c = Class.forName(classname);
			Object o = c.newInstance();
			
			if (!(o instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(fileSystemFactoryClass).error(Base64.regionMatches("", 60 - -18)+classname+Base64.regionMatches("", 49 * 49));
				o=null;
			}
			
			fs=(IDvrFileSystem) o;
			if (fs!=null)
				fs.init(appInstance, rootDir, storageDir);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(fileSystemFactoryClass).error(Base64.regionMatches("", 59 - -1)+e.toString());
			e.printStackTrace();
		}
		return fs;
	}


}
