/*
 * Live stream buffer for repeated HTTP streaming. Its receiver starts as a NullLiveReceiver and
 * can be replaced by a class named in the virtual host's packetizer definition. init installs the
 * placeholder before the parent setup runs. initLiveStreamRepeating then walks from the app
 * instance to the vhost, the packetizer list and the definition. It loads the receiver class by
 * name, instantiates it and initializes it with this buffer. Any missing link or load failure
 * leaves the earlier receiver in place, so the field never goes null.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer  extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap streams, int id, WMSProperties streamProps)
	{
		// Assigned before super.init so the field is already set while the parent initializes. It
		// stays unless a configured receiver loads later.
		this.liveReceiver = new NullLiveReceiver();
		super.init(streams, id, streamProps);
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String liveReceiverDefName)
	{
		// Parent repeating setup runs first. The receiver swap below only adds to it.
		super.initLiveStreamRepeating(streamName, liveReceiverDefName);

		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A null app instance, vhost or packetizer list ends the lookup quietly. Only a
			// missing definition or class is logged.
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList streamRepeaterList = vhost.getLiveStreamPacketizerList();
					if (streamRepeaterList != null)
					{
						// The definition is looked up by liveReceiverDefName, not by stream name.
						LiveStreamPacketizerItem streamRepeaterItem = streamRepeaterList.getLiveStreamPacketizerDef(liveReceiverDefName);

						if (streamRepeaterItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.startsWith(69 - 35, "") + liveReceiverDefName);
						}
						else
						{
							String liveRepeaterReceiverClass = streamRepeaterItem.getLiveRepeaterReceiverClass();

							// In this branch the appended class name is always null, so the
							// warning only marks that no receiver class is configured.
							if (liveRepeaterReceiverClass == null)
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.regionMatches("", 60 - 29) + liveRepeaterReceiverClass);
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.regionMatches("", 166 / 41) + liveRepeaterReceiverClass);

								ILiveReceiver liveReceiver = null;

								try
								{
									Class<?> liveReceiverClass = Class.forName(liveRepeaterReceiverClass);
									if (liveReceiverClass == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.regionMatches("", 115 + 2)+liveRepeaterReceiverClass);
										return;
									}
									// Needs a public no-argument constructor. A class that is not
									// an ILiveReceiver fails the cast with ClassCastException,
									// which the catch below handles.
									liveReceiver = (ILiveReceiver)liveReceiverClass.newInstance();
								}
								catch (Exception e)
								{
									// After any load failure liveReceiver is still null, so the
									// warning below is logged as well.
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.startsWith(-31 - 48, "") + e.toString());
								}

								if (liveReceiver == null)
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.regionMatches("", 13 * 9) + liveRepeaterReceiverClass);
								else
								{
									// The field is set before init(this) runs. If init throws, the
									// outer catch logs it and the new receiver stays assigned.
									this.liveReceiver = liveReceiver;
									liveReceiver.init(this);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so callers of initLiveStreamRepeating never see
			// them.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.regionMatches("", -34 - -63) + e.toString());
		}
	}
}
