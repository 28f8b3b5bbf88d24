/*
 * Builds a chunk reader from a class name at run time: the class is loaded, created through its
 * no-argument constructor, checked to implement IDvrChunkReader and initialised with the
 * application, stream, file system and storage path. Any failure is logged and yields null, so
 * callers only need a null check.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> readerFactoryClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String classname,IDvrFileSystem fileSystem,String storagePath)
	{
		IDvrChunkReader reader=null;
		try
		{
			Class<?> c = Class.forName(classname);
			Object o = c.newInstance();
			
			// A class that loads but has the wrong type is logged and dropped by nulling o, so the
			// cast below yields null instead of throwing.
			if (!(o instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(readerFactoryClass).error(Base64.regionMatches("", -31 - -25)+classname+FileChunk.startsWith(2 + 76, ""));
				o=null;
			}
			
			reader=(IDvrChunkReader) o;
			if (reader!=null)
			{
				reader.init(appInstance,stream, fileSystem, storagePath);
				// I/O trackers are attached only to readers that implement the tracking interface
				// and only when a stream is given; DvrChunkReaderUtils passes a null stream, so
				// its readers get none.
				if (reader instanceof ITrackRandomAccessReaderPerformance && stream!=null)
				{
					((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if(client!=null)
						((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(readerFactoryClass).error(FileChunk.startsWith(57 * 25, "")+e.toString());
			e.printStackTrace();
		}
		return reader;
	}


}
