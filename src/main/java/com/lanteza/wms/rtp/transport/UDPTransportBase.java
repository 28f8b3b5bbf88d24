/*
 * Shared base for UDP transports that holds their context settings and routes resources through
 * the RTPContext when one is set. The socket lock, socket address acquire and release, and the
 * executor all come from the context. Without a context, a private lock object is used, acquire
 * and release always return true, and the executor is null, so callers run on their own threads.
 * Packet count getters here always return 0.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	private Object socketLock = new Object();

	/**
	 * Copies context, logging text, time-to-live and multicast interface by reference from another
	 * transport.
	 */
	public void copyContext(IUDPTransport transport)
	{
		this.rtpContext = transport.getRTPContext();
		this.loggingContextStr = transport.getLoggingContextStr();
		this.timeToLive = transport.getTimeToLive();
		this.multicastInterfaceAddress = transport.getMulticastInterfaceAddress();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public long getReceivedPacketCount(InetSocketAddress addrSocket)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress addrSocket)
	{
		return 0;
	}

	protected Object getSocketLock()
	{
		// With a context, all transports on it share one lock; otherwise each instance locks only
		// itself.
		return rtpContext != null ? rtpContext.getLock() : socketLock;
	}

	protected boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return rtpContext != null ? rtpContext.acquireSocketAddress(socketAddress) : true;
	}

	protected boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return rtpContext != null ? rtpContext.releaseSocketAddress(socketAddress) : true;
	}

	protected Executor getExecutor()
	{
		// The executor comes only from the virtual host's transport thread pool; a missing host or
		// pool gives null.
		IVHost vhost = rtpContext == null ? null : rtpContext.getVHost();
		if (vhost != null && vhost.getTransportThreadPool() != null)
			return vhost.getTransportThreadPool().getExecutor();
		return null;
	}
}
