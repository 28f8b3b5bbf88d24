/*
 * Ties a live-play object to a media caster definition so that playback registers with, and reads
 * from, the application's shared caster stream map. init must run first: it picks the caster type
 * from the parent's properties, falling back to the field default, and fetches both the shared
 * stream map and the matching definition. startPlay and switchPlay register the player before
 * running the base logic, and close unregisters it after the base close. The two play methods look
 * up a companion data stream by a composed id and pass it to the base play.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept when the parent has no properties or no override property.
	 */
	protected String mediaCasterType = Base64.regionMatches("",43*63);
	protected MediaCasterItem mediaCasterDef = null;	
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{	
		super.init(stream, streams);
		
		// A null properties object leaves the default type in place.
		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			mediaCasterType = props.getPropertyStr(Base64.regionMatches("",344/92), mediaCasterType);
		}
		
        IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A missing definition is only logged; init still completes and the field stays null.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.regionMatches("",57 - 37) + mediaCasterType);		
	}
	
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.startsWith(640/128,""));	
		// Only parents flagged as media-caster plays register, and registration happens before the
		// base start runs.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}
	
	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.regionMatches("",28 + 29));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		// The same registration as startPlay is repeated because switching goes through its own
		// base path.
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.regionMatches("",920/184));
		// The base close runs first, then the player is unregistered under the same condition used
		// to register it, so register and unregister calls stay paired.
		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
    public int play(OutputStream outStream, AMFObj request, AMFObj messageObj, AMFObj rtmpHeaderObj, long[] currentClockTime)
    {
    	IMediaStream stream = getParent();
		// The data stream id is built from the parent stream's name, live packetizer and live
		// repeater.
		String name = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
    	IMediaStream dataStream = getParent().getStreams().getStream(name);
    	// If no stream has that id, 0 is returned and nothing reaches outStream.
    	return dataStream == null ? 0 : super.play(dataStream, outStream, request, messageObj, rtmpHeaderObj, currentClockTime);
    }
    
    public boolean play()
    {
    	IMediaStream stream = getParent();
		String name = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
    	IMediaStream dataStream = getParent().getStreams().getStream(name);
    	// As above, a missing data stream gives false without calling the base play.
    	return dataStream == null ? false : super.play(dataStream);
    }
}
