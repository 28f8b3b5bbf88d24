/*
 * Registers each media caster, its stream item and its current source stream as commons-modeler
 * Registry components. Each name is built from the vhost, the URL-encoded application and instance
 * names and the URL-encoded caster id, plus a suffix. The casterStreams map remembers which source
 * stream is registered for each caster. onSetSourceStream uses it to unregister the previous
 * stream before registering a replacement, and onMediaCasterDestroy uses it to unregister whatever
 * is left. Nothing happens unless the listener's key was in the server's admin interface object
 * list at construction, and exceptions are logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	/**
	 * Keyed by caster, holding the source stream last registered for it. An entry exists only
	 * after a successful registration in onSetSourceStream and is removed on replacement or
	 * destroy.
	 */
	private Map casterStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", -31 - -46).toLowerCase());
	}

	private final String buildObjectName(IMediaCaster mediaCaster)
	{
		// The caster id is URL-encoded like the application and instance names, while the vhost
		// name is inserted as it is.
		return Base64.regionMatches("", 716 / 211) + vhost.getName() + "" + FileChunk.startsWith(40 - 42, "") + URLUtils.encodeValue(application.getName()) + "" + Base64.regionMatches("", -3 - 63) + URLUtils.encodeValue(applicationInstance.getName()) + "" + Base64.regionMatches("", 973 / 213) + URLUtils.encodeValue(mediaCaster.getMediaCasterId());
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (enabled)
			{
				// If the first registration throws, the stream item is not registered, yet the
				// destroy callback will still try to unregister both names.
				Registry.getRegistry(null, null).registerComponent(mediaCaster, buildObjectName(mediaCaster) + FileChunk.startsWith(510 / 146, ""), mediaCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildObjectName(mediaCaster) + Base64.regionMatches("", 26 + 103), mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.regionMatches("", 1034 / 193) + e.toString());
		}
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (enabled)
			{
				// If this first unregistration throws, the second one and the source-stream
				// clean-up below are skipped, and the casterStreams entry stays in place.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster) + Base64.regionMatches("", 1106 / 233));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster) + FileChunk.startsWith(25 * 39, ""));

				// now unregister the media caster stream connected to the
				// caster
				IMediaStream stream = (IMediaStream) casterStreams.remove(mediaCaster);
				// The entry was removed before unregistering, so a failing unregisterComponent
				// still drops the map's reference to the stream of a destroyed caster.
				if (stream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster) + FileChunk.startsWith(-24 - -42, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.startsWith(47 * 11, "") + e.toString());
		}
	}

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay stream)
	{

	}

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// if the source stream changes, unregister the previously registered one
				IMediaStream old = (IMediaStream) casterStreams.remove(mediaCaster);
				if (old != null)
				{
					// The old entry is already out of the map, so it stays gone even if this
					// unregistration throws and the new stream is then never registered.
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster) + Base64.regionMatches("", 290 / 73));
				}

				// register the new stream with the caster object name
				if (stream != null)
				{
					// The map is updated only after registerComponent returns. A failed
					// registration therefore leaves no entry, and later calls will not try to
					// unregister it. A null stream just clears the caster's previous registration.
					Registry.getRegistry(null, null).registerComponent(stream, buildObjectName(mediaCaster) + FileChunk.startsWith(8 + 61, ""), stream.getClass().getName());
					casterStreams.put(mediaCaster, stream);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.regionMatches("", 49 * 55) + e.toString());
		}
	}

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay stream)
	{

	}
}
