/*
 * Links a MINA DatagramAcceptor to the handler a listener was bound with, and finds the local
 * address that listener serves.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public RTPUDPHandler handlerAdapter = null;
	public int connectorIndex = -1;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	public InetSocketAddress getAddress()
	{
		if (acceptor == null)
			return null;
		// Scans every address the acceptor serves and returns the first whose sessions include one
		// using this exact handler instance.
		for (SocketAddress address : acceptor.getManagedServiceAddresses())
		{
			for (IoSession session : acceptor.getManagedSessions(address))
			{
				if (session.getHandler() == handlerAdapter)
					return (InetSocketAddress)address;
			}
		}
		// Falls back to the service address of the handler's own session; null if neither lookup
		// finds an InetSocketAddress.
		IoSession session = handlerAdapter == null ? null : handlerAdapter.getSession();
		if (session != null && session.getServiceAddress() instanceof InetSocketAddress)
			return (InetSocketAddress)session.getServiceAddress();
		return null;
	}
}
