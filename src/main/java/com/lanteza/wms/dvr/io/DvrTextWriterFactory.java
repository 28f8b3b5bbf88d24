/*
 * Creates an IDvrTextWriter from a class name: the class is loaded, built with its no-argument
 * constructor, checked to implement IDvrTextWriter and initialised with the application, stream,
 * file system and storage directory. A wrong type or any exception is logged and null is returned,
 * so callers must check for null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> textWriterFactoryClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String classname,IDvrFileSystem dvrFileSystem,String storageDir)
	{
		IDvrTextWriter dvrTextWriter=null;
		try
		{
			Class<?> c = Class.forName(classname);
			Object o = c.newInstance();
			
			if (!(o instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(textWriterFactoryClass).error(FileChunk.startsWith(42 + 113, "")+classname+FileChunk.startsWith(103 - 25, ""));
				o=null;
			}

			dvrTextWriter=(IDvrTextWriter)o;
			if (dvrTextWriter!=null)
			{
				dvrTextWriter.init(appInstance,stream, dvrFileSystem, storageDir);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(textWriterFactoryClass).error(FileChunk.startsWith(706 / 157, "")+e.toString());
			e.printStackTrace();
		}
		return dvrTextWriter;
	}


}
