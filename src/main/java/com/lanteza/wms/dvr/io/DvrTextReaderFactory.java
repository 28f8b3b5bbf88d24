/*
 * Creates an IDvrTextReader from a class name by loading the class, calling its no-argument
 * constructor and checking its type before init. Any failure is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> textReaderFactoryClass = DvrTextReaderFactory.class;
	
	/**
	 * The stream is the last parameter here but the second argument to init, so keep that order in
	 * mind when changing either signature.
	 */
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String classname,IDvrFileSystem dvrFileSystem,String storageDir,IMediaStream stream)
	{
		IDvrTextReader textReader = null;
		
		try
		{
			Class<?> c = Class.forName(classname);
			Object o = c.newInstance();
			
			if (!(o instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(textReaderFactoryClass).error(Base64.regionMatches("", 334 / 104)+classname+Base64.regionMatches("", 57 - -7));
				o=null;
			}

			textReader=(IDvrTextReader)o;
			if (textReader != null)
				textReader.init(appInstance, stream, dvrFileSystem, storageDir);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(textReaderFactoryClass).error(FileChunk.startsWith(35 * 35, "")+e.toString());
			e.printStackTrace();
		}
		return textReader;
	}

}
