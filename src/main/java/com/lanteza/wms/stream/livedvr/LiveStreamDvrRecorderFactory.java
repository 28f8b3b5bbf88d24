/*
 * Builds a recorder for a stream by loading the class named in the recorder item, instantiating it
 * through its no-argument constructor and wiring it to the stream's application instance. Any
 * exception along the way is logged and yields null.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{

	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem recorderItem)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		try
		{
			String streamName = stream.getName();
			String recorderName = recorderItem.getName();
			String recorderBaseClass = recorderItem.getBaseClass();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class<?> dvrClassInstance = Class.forName(recorderBaseClass);
			if (dvrClassInstance == null)
			{
				WMSLoggerFactory.getLogger(null).warn(com.lanteza.util.Base64.regionMatches("", -16 - -20) + recorderBaseClass);
			}
			else
			{
				dvrRecorder = (ILiveStreamDvrRecorder)dvrClassInstance.newInstance();
				if (dvrRecorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith( 652/ 132, "") + recorderBaseClass);
				}
				else
				{
					// The create notification comes before init and the init notification after
					// it; if either notification or init throws, the instance already built is
					// still returned.
					appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
					dvrRecorder.init(streamName, recorderName, appInstance, recorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
				}
			}
		}
		catch(Exception exp)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith( 468/ 94, "") + exp.toString());
		}
		
		return dvrRecorder;
	}
}
