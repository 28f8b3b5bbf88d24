/*
 * Builds a MINA datagram connector and an expiring session recycler for outbound unicast UDP.
 * newInstance picks the executor in this order: the virtual host's transport thread pool, then the
 * server-wide transport pool, then none. With no executor the connector uses its no-argument
 * constructor. Callers get both objects through the getters and use them together.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		Executor executor = null;
		if (vhost != null && vhost.getTransportThreadPool() != null)
			executor = vhost.getTransportThreadPool().getExecutor();
		else if (Server.getInstance() != null && Server.getInstance().getTransportThreadPool() != null)
			executor = Server.getInstance().getTransportThreadPool().getExecutor();
		return new UDPTransportUnicastConnector(executor);
	}

	public UDPTransportUnicastConnector(Executor executor)
	{
		this.connector = executor == null ? new DatagramConnector() : new DatagramConnector(executor);
		// Each instance builds its own recycler, so connectors never share a set of expiring
		// sessions.
		this.recycler = new ExpiringSessionRecycler();
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
