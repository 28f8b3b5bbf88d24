/*
 * Lets several UDPTransportShared instances share one underlying UDP transport per socket address.
 * bind, under the manager lock, finds or creates a SharedPort for the address, binds a new
 * RTPMulticastTransport or RTPUDPTransportMina only when the port is new, and registers the
 * caller's handler. unbind removes that handler and unbinds the real transport once no handler is
 * left. Datagrams arriving on a bound address go to SharedPort.handleMessage, which fans each one
 * out to every registered handler through that handler's own UDPRunner. init must run before
 * isPortAutoAssigned, which reads the port manager it stores.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	private UDPPortManager portManager=null;
	/**
	 * Keyed by the full InetSocketAddress, so the same port on two different host addresses gets
	 * two separate SharedPorts; read and changed only under lock.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, UDPPortSharingManager.SharedPort>();
	private Object lock = new Object();
	
	
	public void init(IServer server)
	{
		this.portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call returns a fresh UDPTransportShared wired back to this manager; no socket exists
	 * until that transport calls bind.
	 */
	public IUDPTransport getTransport(boolean multicast)
	{
		UDPTransportShared sharedTransport = new UDPTransportShared();
		sharedTransport.init(this, multicast);
		return sharedTransport;
	}

	/**
	 * If the address already has a SharedPort, the caller joins it, and this call's multicast flag
	 * and datagramConfig are not used. A failed bind (null result or exception) returns before the
	 * port is stored or the handler added, so that handler never gets sessionOpened.
	 */
	public void bind(UDPTransportShared sharedTransport, InetSocketAddress address, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig datagramConfig)
	{
		SharedPort sp=null;
		
		synchronized(lock)
		{
			sp = sharedPorts.get(address);
			if (sp == null)
			{
				sp = new SharedPort();
				
				try
				{
					if (sharedTransport.isMulticast())
						sp.transport = new RTPMulticastTransport();
					else
						sp.transport = new RTPUDPTransportMina();						
					sp.transport.copyContext(sharedTransport);
					// The SharedPort itself is passed as the handler, so every datagram on this
					// address goes through SharedPort.handleMessage.
					if (sp.transport.bind(datagramConfig, sp, address.getHostName(), address.getPort(), null, -1, 1) == null)
						return;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.regionMatches("", 1032 / 152) + sharedTransport.getLoggingContextStr()+""+(sp != null)+FileChunk.startsWith(5 * 57, "") + address.toString() + FileChunk.startsWith(40 - -31, "") + e.toString());
					return;
				}
				
				// Stored only after a successful bind, so an address whose bind failed can be
				// tried again later.
				sharedPorts.put(address, sp);
			}
			// handlers is keyed by shared transport, so a second bind from the same
			// UDPTransportShared replaces its earlier SharedHandler.
			sp.addHandler(sharedTransport, handler, executor);
		}
		
		// Called after the lock is released, with the SharedPort as the session, so handler code
		// never runs while the manager lock is held.
		handler.sessionOpened(sp); 
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.regionMatches("", 3 * 37) + sharedTransport.getLoggingContextStr()+""+(sp != null)+FileChunk.startsWith(63 * 23, "") + address.toString());
	}
	
	/**
	 * Removing the last handler drops the address from the map before the transport is unbound, so
	 * the entry is gone even if unbind throws and only logs. sessionClosed is called outside the
	 * lock, and only when this shared transport had a handler on the address.
	 */
	public void unbind(UDPTransportShared sharedTransport, InetSocketAddress address)
	{
		SharedPort sp=null;
		SharedHandler sh=null;
		
		synchronized(lock)
		{
			sp = sharedPorts.get(address);
			if (sp != null)
			{
				sh = sp.removeHandler(sharedTransport);
				if (sp.isEmpty())
				{
					sharedPorts.remove(address);
					try
					{
						sp.transport.unbind(address);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.regionMatches("", 69 + 69) + sharedTransport.getLoggingContextStr()+""+(sp != null)+FileChunk.startsWith(221 / 44, "") + address.toString() + FileChunk.startsWith(-40 - -19, "") + e.toString());
					}
				}
			}			
		}
		
		if (sh != null)
			sh.handler.sessionClosed(sp);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.startsWith(51 * 23, "") + sharedTransport.getLoggingContextStr()+""+(sp != null)+FileChunk.startsWith(18 - 4, "") + address.toString());
	}
	
	/**
	 * Pairs a subscriber's handler with its own UDPRunner on the caller's executor, so each
	 * subscriber is dispatched to separately.
	 */
	class SharedHandler
	{
		UDPTransportShared shared= null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			this.shared = shared;
			this.handler = handler;
			runner.setExecutor(executor);
		}
	}
	
	// the handler for the actual transport
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, UDPPortSharingManager.SharedHandler>();
		/**
		 * Copy-on-write snapshot of handlers: handleMessage reads it without locking, while
		 * addHandler and removeHandler rebuild it under lock.
		 */
		private AtomicReference<SharedHandler[]> handlersRef = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
		
		public void handleMessage(SocketAddress address, Object message)
		{
			SharedHandler[] handlerList = handlersRef.get();
			if (handlerList != null)
			{
				for(int i=0;i<handlerList.length;i++)
					handlerList[i].runner.handleMessage(address, handlerList[i].handler, message);
			}		
		}
		
		/**
		 * Callers hold lock. The whole array is replaced rather than edited, so a handleMessage
		 * loop already running keeps iterating its old snapshot.
		 */
		private final void rebuildHandlerArray()
		{
			SharedHandler[] snapshot = handlers.values().toArray(new SharedHandler[0]);
			handlersRef.set(snapshot);
		}
		
		public void addHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				handlers.put(shared, new SharedHandler(shared, handler, executor));
				rebuildHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			boolean ret = false;
			synchronized(lock)
			{
				ret = handlers.isEmpty();
			}
			
			return ret;
		}
		
		public SharedHandler removeHandler(UDPTransportShared shared)
		{
			SharedHandler ret = null;
			synchronized(lock)
			{
				ret = handlers.remove(shared);
				rebuildHandlerArray();
			}
			
			return ret;
		}
		
		/**
		 * Callbacks from the real transport are ignored; subscribers get sessionOpened and
		 * sessionClosed from bind and unbind instead.
		 */
		public void sessionOpened(IUDPTransportSession session)
		{
		}
		
		public void sessionClosed(IUDPTransportSession session)
		{
		}		

		public void write(byte[] buf, int position, int length, SocketAddress remoteAddress)
		{
		}
	}
}
