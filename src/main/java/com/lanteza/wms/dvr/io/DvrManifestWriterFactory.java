/*
 * Creates a manifest persister from a class name: the class is loaded, built with its no-argument
 * constructor and checked to implement IDvrManifestPersister. Unlike the chunk factories, init
 * receives the file system and the stream store rather than a stream and a path. A wrong type or
 * any exception is logged and null is returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> manifestWriterFactoryClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String classname,IDvrFileSystem dvrFileSystem,IDvrStreamStore dvrStreamStore)
	{
		IDvrManifestPersister writer=null;
		try
		{
			Class<?> c = Class.forName(classname);
			Object o = c.newInstance();
			
			if (!(o instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(manifestWriterFactoryClass).error(FileChunk.startsWith(112 - 40, "")+classname+Base64.regionMatches("", 45 * 41));
				o=null;
			}

			writer=(IDvrManifestPersister) o;
			if (writer!=null)
			{
				writer.init(appInstance,dvrFileSystem,dvrStreamStore);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(manifestWriterFactoryClass).error(Base64.regionMatches("", 31 - 13)+e.toString());
			e.printStackTrace();
		}
		return writer;
	}


}
