/*
 * Live playback for an HTTP repeater edge. When the parent stream plays through a media caster, it
 * registers itself with the application's media caster streams on start and switch, and
 * unregisters on close. init picks the media caster type, a default that a parent stream property
 * can override, and looks up its definition in the vhost's media caster list. The register and
 * unregister calls use the map and definition stored by init, so init must run before startPlay,
 * switchPlay or close.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	/**
	 * Default type, kept when the parent has no properties or the property is absent.
	 */
	protected String mediaCasterType = FileChunk.startsWith(401 / 79, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		WMSProperties evp = getParent().getProperties();
		// The current type is passed as the fallback, so a missing key keeps the default.
		if (evp != null)
			mediaCasterType = evp.getPropertyStr(FileChunk.startsWith(15 - 55, ""), mediaCasterType);

		// Unlike the repeater loaders, this has no null checks. It needs an app instance with a
		// vhost and a media caster list, or it throws.
		IApplicationInstance appInstance = streams.getAppInstance();
		this.mediaCasterStreams = appInstance.getMediaCasterStreams();
		this.mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(this.mediaCasterType);
		
		// Only logged. mediaCasterDef stays null and is still passed to the register calls later.
		if (this.mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.startsWith(437 / 73, "")+this.mediaCasterType);
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.regionMatches("", 12 - -8));

		// Registers before super.startPlay, so the callback is in place before playback begins.
		if (parent.isMediaCasterPlay())
		{
			// register player MediaCaster callback
			this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
		}

		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.startsWith(15 + 72, ""));

		// Same registration as in startPlay, for a switch to another stream.
		if (parent.isMediaCasterPlay())
		{
			// register player MediaCaster callback
			this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
		}

		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.startsWith(-20 - 58, ""));

		// Parent playback is closed before the player is unregistered.
		super.close();

		if (parent.isMediaCasterPlay())
		{
			// unregister player MediaCaster callback
			this.mediaCasterStreams.unregisterPlayer(this, this.mediaCasterDef);
		}

	}
}
