/*
 * Builds a transcoder by reflection from a definition item and initializes it for a stream. It
 * notifies the application instance before init, so listeners see a transcoder that is not yet
 * initialized, and again after init. It returns null if the class cannot be loaded or built.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		try
		{
			// The class name is trimmed so that surrounding whitespace does not make the lookup
			// fail. The class needs an accessible no-argument constructor.
			Class<?> transcoderClass = Class.forName(transcoderItem.getBaseClass().trim());
			liveStreamTranscoder = (ILiveStreamTranscoder)transcoderClass.getDeclaredConstructor().newInstance();
		}
		catch (Throwable e)
		{
			// Reflective construction often wraps the real failure, so the cause is logged when
			// there is one. Any failure here returns null before any notification or init happens.
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error(transcoderItem.getName() + "" + cause.toString());
			return null;
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		// Notifications only go out when the app instance is the concrete ApplicationInstance.
		// Otherwise the transcoder is still initialized and returned.
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);

		liveStreamTranscoder.init(stream.getName(), stream, transcoderItem.getName(), appInstance, transcoderItem);

		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);

		return liveStreamTranscoder;
	}
}
