/*
 * Shares one RTPMulticastListener2 thread among all binds on the same local port, keeping the
 * listeners in a port-keyed map guarded by synchronizing on that map. Each bind registers its host
 * address and handler on the port's listener, and only the bind that created the listener starts
 * its thread. unbind removes one host address; once the listener reports zero remaining, it quits
 * the listener and drops the port entry. unbindAll detaches every listener under the lock and then
 * shuts each one down outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress sa, RTPMulticastListener2 l)
		{
			socketAddress = sa;
			listener = l;
		}
	}
	
	private Map<Integer, MulticastListener> listenersByPort = new HashMap<Integer, MulticastListener>();

	
	public RTPMulticastTransport2()
	{
	}

	/**
	 * Only bindIPAddress and port choose the listener. With a null bindIPAddress the registered
	 * host is the wildcard address's text, so a bind to port 5004 with null and another with a
	 * specific address share one listener under two host entries.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindIPAddress, int port, String targetIPAddress, int targetPort, int direction)
	{
		InetSocketAddress socketAddress = null;
		
		try
		{
			Executor executor = getExecutor();
			socketAddress = bindIPAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(bindIPAddress, port);
			String hostInfo = socketAddress.getAddress().getHostAddress();
			
			Integer portInt = new Integer(port);
			MulticastListener listener = null;
			boolean newListener = false;
			synchronized(listenersByPort)
			{
				listener = listenersByPort.get(portInt);
				if (listener == null)
				{
					RTPMulticastListener2 l = new RTPMulticastListener2(config, port, executor);
					listener = new MulticastListener(socketAddress, l);
					listenersByPort.put(portInt, listener);
					newListener = true;
				}
			}
			
			// Registration happens outside the map lock, after the listener is already visible to
			// other threads.
			listener.listener.bind(hostInfo, handler);
			
			if (newListener)
			{
				listener.listener.setDaemon(true);
				listener.listener.start();
			}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.startsWith(95 + 81, "") + e.toString());
        	e.printStackTrace();
        }
        
        return socketAddress;
	}

	public void unbindAll()
	{
		try
		{
			List<MulticastListener> listenerList = new ArrayList<MulticastListener>();
			synchronized(listenersByPort)
			{
				listenerList.addAll(listenersByPort.values());
				listenersByPort.clear();
			}
			
			Iterator<MulticastListener> iter = listenerList.iterator();
			while(iter.hasNext())
			{
				MulticastListener l = iter.next();
				l.listener.unbindAll();
				l.listener.quit();
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.regionMatches("", 13 * 33) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The address is split into its port, which picks the listener, and its host text, which picks
	 * the registration, matching how bind keyed and registered it.
	 */
	public void unbind(InetSocketAddress address)
	{
		try
		{
			int port = address.getPort();
			Integer portInt = new Integer(port);
			synchronized(listenersByPort)
			{
				MulticastListener l = listenersByPort.get(portInt);
				if (l != null)
				{
					int count = l.listener.unbind(address.getAddress().getHostAddress());
					if (count == 0)
					{
						l.listener.quit();
						listenersByPort.remove(portInt);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.startsWith(72 - 14, "") + e.toString());
			e.printStackTrace();
		}
	}
}
