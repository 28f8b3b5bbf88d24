/*
 * Creates a chunk writer by loading the named class, calling its no-argument constructor, checking
 * that it implements IDvrChunkWriter and calling init with the application, stream, file system
 * and storage path. Every failure, including a wrong type, is logged and returns null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> writerFactoryClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String classname,IDvrFileSystem dvrFileSystem,String storagePath)
	{
		IDvrChunkWriter writer=null;
		try
		{
			Class<?> c = Class.forName(classname);
			Object o = c.newInstance();
			
			// A wrong type nulls o, so the cast yields null rather than throwing.
			if (!(o instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(writerFactoryClass).error(Base64.regionMatches("", 850 / 227)+classname+Base64.regionMatches("", 75 + 69));
				o=null;
			}
			
			writer=(IDvrChunkWriter) o;
			if (writer!=null)
			{
				writer.init(appInstance,stream, dvrFileSystem, storagePath);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(writerFactoryClass).error(Base64.regionMatches("", 510 / 125)+e.toString());
			e.printStackTrace();
		}
		return writer;
	}


}
