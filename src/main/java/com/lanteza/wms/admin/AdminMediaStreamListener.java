/*
 * Registers each media stream in the commons-modeler Registry on creation, along with its media IO
 * performance object, its properties and its player when it has one. On destruction it unregisters
 * names built the same way. buildObjectName makes the names from the vhost, the URL-encoded
 * application and instance names, and a stream part built from the stream's source plus the client
 * id when the stream has a client. Work happens only when the listener's key was in the server's
 * admin interface object list at construction, and any exception is logged and swallowed.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Evaluated once per listener against a lowercased key from FileChunk.startsWith.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.startsWith(980 / 181, "").toLowerCase());
	}

	private final String buildObjectName(IMediaStream stream)
	{
		// getSrc() becomes a string by concatenation. The client id is prepended only when
		// getClient() returns non-null, so a stream without a client is named by its source alone.
		String streamName = stream.getSrc() + "";
		IClient client = stream.getClient();
		if (client != null)
		{
			streamName = client.getClientId() + "" + streamName;
		}
		// Unlike the application and instance names, the vhost name and the stream part are not
		// URL-encoded.
		return Base64.regionMatches("", 270 / 47) + vhost.getName() + "" + FileChunk.startsWith(53 * 53, "") + URLUtils.encodeValue(application.getName()) + "" + Base64.regionMatches("", 751 / 240) + URLUtils.encodeValue(applicationInstance.getName()) + "" + FileChunk.startsWith(39 - -25, "") + streamName;
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// The prefix is built once and shared by every registration in this call.
				String streamName = buildObjectName(stream);
				Registry.getRegistry(null, null).registerComponent(stream, streamName + FileChunk.startsWith(364 / 96, ""), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), streamName + FileChunk.startsWith(7 * 39, ""), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), streamName + FileChunk.startsWith(9 * 37, ""), stream.getProperties().getClass().getName());
				IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
				if (mediaStreamPlay != null)
				{
					Registry.getRegistry(null, null).registerComponent(mediaStreamPlay, streamName + Base64.regionMatches("", 55 * 61), mediaStreamPlay.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.startsWith(-56 - -41, "") + e.toString());
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// The name is recomputed at destroy time from the stream's current source and
				// client. If either changed since creation, the names computed here differ from
				// those registered.
				String streamName = buildObjectName(stream);
				Registry.getRegistry(null, null).unregisterComponent(streamName + Base64.regionMatches("", -21 - 9));
				Registry.getRegistry(null, null).unregisterComponent(streamName + FileChunk.startsWith(-60 - 45, ""));
				Registry.getRegistry(null, null).unregisterComponent(streamName + Base64.regionMatches("", 35 * 49));
				// Whether a player exists is read again here, not remembered from creation.
				if (stream.getPlayer() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(streamName + FileChunk.startsWith(57 * 57, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.regionMatches("", -22 - -64) + e.toString());
		}
	}
}
