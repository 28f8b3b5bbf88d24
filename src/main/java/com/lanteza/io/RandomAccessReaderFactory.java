/*
 * Builds readers and read optimizers from class names by reflection. createInstance instantiates
 * the class through its no-argument constructor and calls init. If the reader also implements
 * ITrackRandomAccessReaderPerformance and a stream is given, it attaches the stream's IO tracker,
 * plus the client's total counter when there is a client. Any exception (unknown class, wrong
 * type, failing init) is logged with a stack trace. The result is null, or the constructed but
 * uninitialized reader if init threw.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory {
	
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerClassName, String movieFolder, String moviePath, String params, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			
			// newInstance needs an accessible no-argument constructor; a class that does not
			// implement IRandomAccessReader fails the cast with a ClassCastException, which is
			// caught below.
			reader = (IRandomAccessReader) Class.forName(readerClassName).newInstance();
			if (reader != null)
			{
				reader.init(appInstance, stream, movieFolder, moviePath, params);
				if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
					
					IClient client = stream.getClient();
					// A stream without a client gets only the stream tracker attached.
					if (client != null)
					{
						((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.regionMatches("",933/161)+e.toString());
			e.printStackTrace();
		}
		
		return reader;
	}
	
	/**
	 * Same reflective pattern as createInstance, but it only sets the reader and calls no init; it
	 * returns null if loading or the cast fails.
	 */
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String readOptimizerClassName, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer optimizer = null;
		try
		{
			optimizer = (IRandomAccessReadOptimizer) Class.forName(readOptimizerClassName).newInstance();
			if (optimizer != null)
			{
				optimizer.setReader(reader);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.regionMatches("",235/58)+e.toString());
			e.printStackTrace();
		}
		
		return optimizer;
	}
	
}
