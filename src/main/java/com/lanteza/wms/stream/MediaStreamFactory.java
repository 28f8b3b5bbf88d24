/*
 * Creates a stream for a stream type named in the virtual host's stream definitions, instantiating
 * its base class reflectively. The new stream gets its type and the application's packetizer,
 * transcoder and DVR recorder lists, and only then init with the definition's properties. If the
 * definition names a play class, that player is created after init, initialized with the stream
 * and map, and attached. Unknown types and failures are logged and may yield null.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

@SuppressWarnings("unused")
public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streamMap, int clientId)
	{
		IMediaStream inst = null;

		IApplicationInstance appInstance = streamMap.getAppInstance();
		// The definition is looked up by the exact streamType string, with no lowercasing as in
		// the other factories.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

		if (streamDef != null)
			try
			{
				Class baseClass = Class.forName(streamDef.getBaseClass());
				if (baseClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches("", 117 - 47) + streamDef.getBaseClass());
				}
				else
				{
					inst = (IMediaStream) baseClass.newInstance();
					if (inst == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.startsWith(13 * 33, "") + streamDef.getBaseClass());
					}
					else
					{
						inst.setStreamType(streamType);
						inst.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						inst.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						inst.setDvrRecorderList(appInstance.getDvrRecorderList());
						// init runs after the three lists are set, so the stream can use them
						// during initialization.
						inst.init(streamMap, clientId, streamDef.getProperties());

						String playClassName = streamDef.getPlayClass();
						// A null or empty play class leaves the stream without a player; this is
						// not an error.
						if (playClassName != null && playClassName.length() != 0)
						{
							Class playClass = Class.forName(playClassName);
							if (playClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.startsWith(57 * 5, "") + playClassName);
							}
							else
							{
								IMediaStreamPlay streamPlay = (IMediaStreamPlay) playClass.newInstance();
								if (streamPlay == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.startsWith(13 * 25, "") + playClassName);
								}
								else
								{
									streamPlay.init(inst, streamMap);
									inst.setPlayer(streamPlay);
								}
							}
						}
					}

				}

			}
			catch (Exception e)
			{
				// When the failure comes after the stream was created, such as an unknown play
				// class, the stream is still returned, but with no player attached.
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches("", -6 - 46) + streamType + Base64.regionMatches("", -17 - -27) + e.toString());
				e.printStackTrace();
			}
		else
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches("", 1278 / 218) + streamType);

		return inst;
	}
}
