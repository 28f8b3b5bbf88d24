/*
 * Keeps a process-wide registry of virtual hosts keyed by server name and broadcasts their
 * lifecycle to registered listeners. getInstance with create set builds and registers a host, init
 * loads its configuration, and shutdown stops and unregisters it, and each of these steps fires
 * the matching listener callbacks. The server reference given to setServer is told about each
 * newly created host. Notification copies the listener list under its lock and runs the callbacks
 * outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Maps server name to host; getInstance with create adds entries, while shutdown and remove
	 * drop them.
	 */
	private static Map vHostMap = new HashMap();
	private static List listeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String serverName)
	{
		return getInstance(serverName, false);
	}

	public static IVHost getInstance(String serverName, boolean create)
	{
		// A host is built only when none is registered under the name and create is true;
		// otherwise the existing host is returned, or null if there is none.
		if(vHostMap.get(serverName) == null && create)
		{
			VHost vhost = new VHost(serverName);
			vHostMap.put(serverName, vhost);
			// The server learns of the new host before the listeners do; if setServer has not been
			// called yet, only the listeners are notified.
			if(server != null)
				((Server) server).onNewVHost(vhost);

			notifyVHostCreate(vhost);
		}

		return (IVHost) vHostMap.get(serverName);
	}

	public static void init(String serverName, String configFilePath)
	{
		// Does nothing for an unregistered name, so getInstance with create must come first.
		// Context logging is set up after the host reads its config and before listeners receive
		// onVHostInit.
		IVHost vhost = (IVHost) vHostMap.get(serverName);
		if (vhost != null)
		{
			vhost.init(configFilePath);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.startsWith(35 + 58, "+6035"), "vhost-start", 200, serverName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	public static void shutdown(String serverName)
	{
		IVHost vhost = (IVHost) vHostMap.get(serverName);

		if (vhost != null)
		{
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.regionMatches("(7/26", -47 - -13), "vhost-stop", 200, serverName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.regionMatches("", 894 / 175), "vhost-stop", 200, serverName);
		}
		
		// Listeners get both shutdown callbacks even when no host is registered under the name, in
		// which case they receive null.
		notifyVHostShutdownStart(vhost);
		
		if (vhost != null)
			vhost.shutdown();
		vHostMap.remove(serverName);
		
		notifyVHostShutdownComplete(vhost);
		
	}

	public static List getVHostNames()
	{
		return new ArrayList(vHostMap.keySet());
	}

	/**
	 * Drops the entry without shutting the host down or notifying listeners.
	 */
	public static void remove(String serverName)
	{
		vHostMap.remove(serverName);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList tmp = null;
		// Copying the list lets a callback add or remove listeners without disturbing this loop,
		// and the lock is not held while callbacks run.
		synchronized(listeners)
		{
			tmp = new ArrayList(listeners);
		}
		for(IVHostNotify notify : (ArrayList<IVHostNotify>) tmp)
		{
			notify.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList tmp = null;
		synchronized(listeners)
		{
			tmp = new ArrayList(listeners);
		}
		for(IVHostNotify notify : (ArrayList<IVHostNotify>) tmp)
		{
			notify.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList tmp = null;
		synchronized(listeners)
		{
			tmp = new ArrayList(listeners);
		}
		for(IVHostNotify notify : (ArrayList<IVHostNotify>) tmp)
		{
			notify.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList tmp = null;
		synchronized(listeners)
		{
			tmp = new ArrayList(listeners);
		}
		for(IVHostNotify notify : (ArrayList<IVHostNotify>) tmp)
		{
			notify.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList tmp = null;
		synchronized(listeners)
		{
			tmp = new ArrayList(listeners);
		}
		for(IVHostNotify notify : (ArrayList<IVHostNotify>) tmp)
		{
			notify.onVHostShutdownComplete(vhost);
		}
	}
}
