/*
 * Manages multicast endpoints by starting one RTPMulticastListener thread per bind and keeping
 * each one in a map keyed by the address that bind returns. Callers pass that returned address
 * back to unbind and to the packet-count getters, which report 0 for any address not in the map. A
 * failed bind logs the exception and returns null. unbindAll asks every mapped listener to unbind
 * and then empties the map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs the map key with its listener, so code that looks up an address can reach the listener
	 * thread.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress sa, RTPMulticastListener l)
		{
			socketAddress = sa;
			listener = l;
		}
	}
	
	private Map<InetSocketAddress, MulticastListener> listenersByAddress = new HashMap<InetSocketAddress, MulticastListener>();
	
	public RTPMulticastTransport()
	{
	}
	
	/**
	 * Returns the multicast address used as the map key. For example, direction 1 with a null
	 * bindIPAddress and port 5004 gives the wildcard address on port 5004, while any other
	 * direction uses targetIPAddress and targetPort instead.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindIPAddress, int port, String targetIPAddress, int targetPort, int direction)
	{
		InetSocketAddress socketAddress = null;

		try
		{
	        InetSocketAddress multicastAddress = null;
	        String hostInfo = null;
	        int portInfo = 0;
			RTPMulticastListener listener = null;
			if (direction == 1)
			{
				multicastAddress = bindIPAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(bindIPAddress, port);
		        hostInfo = bindIPAddress;
		        portInfo = port;
			}
			else
			{
				multicastAddress = targetIPAddress == null ? new InetSocketAddress(targetPort) : new InetSocketAddress(targetIPAddress, targetPort);
				hostInfo = targetIPAddress;
				portInfo = targetPort;
			}

	        socketAddress = multicastAddress;
	        listener = new RTPMulticastListener();
			Executor executor = getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
		    // The listener is bound before it is recorded or started, so an exception thrown here
		    // leaves the map untouched and the method returns null.
		    listener.bind(config, executor, handler, hostInfo, portInfo, direction);		
			
			
			// put overwrites any entry already held for an equal address.
			listenersByAddress.put(socketAddress, new MulticastListener(socketAddress, listener));
			// TTL, interface and thread settings are applied before start() launches the listener
			// thread.
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.startsWith(24 - -61, "") + e.toString());
			e.printStackTrace();
			socketAddress = null;
		}
		
		return socketAddress;
	}

	public void unbindAll()
	{
		try
		{
			Iterator<InetSocketAddress> iter = listenersByAddress.keySet().iterator();
			while(iter.hasNext())
			{
				InetSocketAddress sa = iter.next();
				MulticastListener listener = listenersByAddress.get(sa);
				if (listener != null)
					listener.listener.unbind();
			}
			listenersByAddress.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.regionMatches("", 956 / 169) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress address)
	{
		try
		{
			MulticastListener listener = listenersByAddress.remove(address);
			if (listener != null)
				listener.listener.unbind();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.startsWith(1598 / 229, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long packetCount = 0L;
		MulticastListener listener = listenersByAddress.get(socketAddress);
		if (listener != null)
			packetCount = listener.listener.getReceivedPacketCount();
		return packetCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long packetCount = 0L;
		MulticastListener listener = listenersByAddress.get(socketAddress);
		if (listener != null)
			packetCount = listener.listener.getSentPacketCount();
		return packetCount;
	}

}
