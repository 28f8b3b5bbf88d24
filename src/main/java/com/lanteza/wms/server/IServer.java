/*
 * Server-wide access point. It covers listener registration, the command-interface handler,
 * connection and I/O counters (overall or by type), handler and transport thread pools with their
 * core sizes, properties, dynamic logging state, the UDP port manager and the configured user
 * agents.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public void addServerListener(IServerNotify listener);

	public List<String> getAdminInterfaceObjectList();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public ConnectionCounter getConnectionCounter();

	/**
	 * The int overload returns the counter kept for the given type, beside the aggregate counter
	 * above; the same holds for the I/O counter pair below.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type);

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int type);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public Properties getDynamicLogProperties();

	public boolean isDynamicLogContextLoaded(String contextName);

	public ThreadPool getHandlerThreadPool();

	/**
	 * The UDP unicast connector's newInstance falls back to this pool when the virtual host
	 * supplies none.
	 */
	public ThreadPool getTransportThreadPool();

	public WMSProperties getProperties();

	/**
	 * Returns the shared UDP port manager, not a per-caller instance.
	 */
	public UDPPortManager getUDPPortManager();

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);
}
