package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * Wraps a MINA DatagramAcceptor together with an ExpiringSessionRecycler for unicast UDP.
 * newInstance picks the executor from the virtual host's transport thread pool, then from the
 * server's pool, and uses none when neither exists. With no executor, the acceptor is built with
 * its default constructor.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		Executor executor = null;
		if (vhost != null && vhost.getTransportThreadPool() != null)
			executor = vhost.getTransportThreadPool().getExecutor();
		else if (Server.getInstance() != null && Server.getInstance().getTransportThreadPool() != null)
			executor = Server.getInstance().getTransportThreadPool().getExecutor();
		return new UDPTransportUnicastAcceptor(executor);
	}

	public UDPTransportUnicastAcceptor(Executor executor)
	{
		this.acceptor = executor == null ? new DatagramAcceptor() : new DatagramAcceptor(executor);
		this.recycler = new ExpiringSessionRecycler();
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
