/*
 * Live play handler for an HTTP repeater origin. Its player starts as a NullLivePlayer and can be
 * replaced by a class named in the vhost packetizer definition for the given repeater name. The
 * lookup path and fallback follow the repeater buffer. The difference is that the new player is
 * initialized with the parent stream and the stream map, not with this object. A failed lookup or
 * load is logged and leaves the current player in place. No exception leaves
 * initLiveStreamRepeating.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Set before super.init so a player exists during parent setup. It stays unless a
		// configured class loads.
		this.player = new NullLivePlayer();
		super.init(stream, streams);
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String liveRepeaterName)
	{
		// Parent repeating setup runs first, whatever the lookup below finds.
		super.initLiveStreamRepeating(streamName, liveRepeaterName);

		try
		{
			// The app instance is reached through the parent stream's map.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList streamRepeaterList = vhost.getLiveStreamPacketizerList();
					if (streamRepeaterList != null)
					{
						// Keyed by liveRepeaterName. A null result is logged with that name.
						LiveStreamPacketizerItem streamRepeaterItem = streamRepeaterList.getLiveStreamPacketizerDef(liveRepeaterName);

						if (streamRepeaterItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.regionMatches("", 21 - -17) + liveRepeaterName);
						}
						else
						{
							String liveRepeaterPlayerClass = streamRepeaterItem.getLiveRepeaterPlayerClass();

							// In this branch the appended class name is always null.
							if (liveRepeaterPlayerClass == null)
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.regionMatches("", 22 - 6) + liveRepeaterPlayerClass);
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.regionMatches("", 938 / 216) + liveRepeaterPlayerClass);

								ILivePlayer livePlayer = null;

								try
								{
									Class<?> liveReceiverClass = Class.forName(liveRepeaterPlayerClass);
									if (liveReceiverClass == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.startsWith(17 * 17, "")+liveRepeaterPlayerClass);
										return;
									}
									// Needs a public no-argument constructor. A class that is not
									// an ILivePlayer fails the cast, and the catch below handles
									// it.
									livePlayer = (ILivePlayer)liveReceiverClass.newInstance();
								}
								catch (Exception e)
								{
									// livePlayer stays null after a failure, so the warning below
									// is logged too.
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.startsWith(22 + 66, "") + e.toString());
								}

								if (livePlayer == null)
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.regionMatches("", 1136 / 253) + liveRepeaterPlayerClass);
								else
								{
									// The field is assigned before init. If init throws, the outer
									// catch logs it and the new player is kept.
									this.player = livePlayer;
									livePlayer.init(this.parent, this.streams);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Catches anything from the lookup or from the player's init, so failures only show up
			// in the log.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.startsWith(264 / 63, "") + e.toString());
		}
	}

}
