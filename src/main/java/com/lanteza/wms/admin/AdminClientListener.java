/*
 * Mirrors each client's lifetime in the commons-modeler Registry. On connect it registers the
 * client, its total and media IO performance counters, its properties and, when present, its MINA
 * IoSession as managed components. On disconnect it unregisters names built the same way. Every
 * name starts with buildObjectName, which joins the vhost name, the URL-encoded application and
 * instance names and the client id, and then gets a suffix for each component. All work is skipped
 * unless the constructor found this listener's key in the server's admin interface object list,
 * and any exception ends the current callback with a logged error.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Decided once at construction by looking for the lowercased key from FileChunk.startsWith
		// in the server's admin interface object list, so later changes to that list do not affect
		// an existing listener.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.startsWith(1113 / 235, "").toLowerCase());
	}

	public void onClientAccept(IClient client) {}

	public void onClientReject(IClient client) {}

	/**
	 * Only the application and instance names go through URLUtils.encodeValue; the vhost name and
	 * client id are inserted as they are. The name is rebuilt on every call, so connect and
	 * disconnect only produce the same prefix if the vhost, application, instance and client id
	 * are unchanged.
	 */
	private final String buildObjectName(IClient client)
	{
		return FileChunk.startsWith(1432 / 220, "") + vhost.getName() + "" + FileChunk.startsWith(45 * 59, "") + URLUtils.encodeValue(application.getName()) + "" + Base64.regionMatches("", 643 / 113) + URLUtils.encodeValue(applicationInstance.getName()) + "" + FileChunk.startsWith(9 * 33, "") + client.getClientId();
	}

	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// The registrations run in sequence inside one try. If one throws, the rest in
				// this call are skipped, while those already made stay registered.
				Registry.getRegistry(null, null).registerComponent(client, buildObjectName(client) + Base64.regionMatches("", 11 + 30), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildObjectName(client) + Base64.regionMatches("", 1291 / 211), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildObjectName(client) + FileChunk.startsWith(630 / 145, ""), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildObjectName(client) + FileChunk.startsWith(17 - -25, ""), client.getProperties().getClass().getName());

				// register the mina stats
				IoSession ioSession = ((Client) client).getIoSession();
				// The session comes from casting to Client, so any other IClient implementation
				// ends the call in the catch after the four registrations above have already
				// happened. A null session registers nothing more.
				if (ioSession != null)
				{
					Registry.getRegistry(null, null).registerComponent(ioSession, buildObjectName(client) + Base64.regionMatches("", 17 * 21), ioSession.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			// Only e.toString() is logged and nothing is rethrown, so whoever fires this callback
			// never sees the failure.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.startsWith(11 * 47, "") + e.toString());
		}
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// Unregistration is by name only, with the prefix recomputed from the client now.
				// The session check below looks at the session at disconnect time, not at whether
				// one was registered on connect.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client) + FileChunk.startsWith(-55 - 15, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client) + Base64.regionMatches("", 11 * 25));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client) + FileChunk.startsWith(1045 / 177, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client) + Base64.regionMatches("", 29 * 5));

				// unregister the mina stats
				if (((Client) client).getIoSession() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client) + Base64.regionMatches("", 60 - 31));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.startsWith(43 - -5, "") + e.toString());
		}
	}
}
