/*
 * Binds incoming unicast UDP ports across a fixed pool of MINA DatagramAcceptors. A new binding
 * fills the first acceptor that has fewer than MINCONNECTIONS bindings, creating acceptors lazily,
 * and falls back to the least-loaded one once all are full. init must be called first to size the
 * pool and obtain the vhost transport executor. bind records a UnicastIncomingConnection with its
 * acceptor index and raises the counts; unbind lowers them and releases the address. Pool slots,
 * counts and the connection list are guarded by lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Static and mutable, so a change affects the balancing of every instance.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{
		
	}
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = vhost.getTransportThreadPool().getExecutor();
	}	
	
	/**
	 * Caller holds lock. Slots are scanned in order: the first null slot gets a new acceptor and
	 * is chosen, and so is the first slot below MINCONNECTIONS; otherwise the lowest count wins,
	 * the earliest on ties. With MINCONNECTIONS 20 and counts 20, 25, null, slot 2 is created.
	 * With 25, 22, 30 the result is 1. A zero-length pool yields 0, and indexing it in bind throws
	 * into bind's outer catch, so bind returns null.
	 */
	private final int findConnectorIndex()
	{
		int foundIndex = 0;
		int lowIndex = Integer.MAX_VALUE;
		for(int i=0;i<connectors.length;i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				foundIndex = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				foundIndex = i;
				break;
			}
			else if (connectors[i].count < lowIndex)
			{
				lowIndex = connectors[i].count;
				foundIndex = i;
			}
		}
		
		return foundIndex;
	}
	
	@SuppressWarnings("deprecation")
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String hostName, int port)
	{
		UnicastIncomingConnection newUnicastIncomingConnection = null;
		
		try
		{
			synchronized(lock)
			{
			
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				
				// A null hostName binds the wildcard address on the port.
				InetSocketAddress bindAddress = hostName==null?new InetSocketAddress(port):new InetSocketAddress(hostName, port);
				DatagramAcceptorConfig datagramAcceptorConfig = new DatagramAcceptorConfig();
				// With the MANUAL thread model, the appended ExecutorFilter is what moves event
				// handling onto the vhost transport executor.
				datagramAcceptorConfig.setThreadModel(ThreadModel.MANUAL);
				datagramAcceptorConfig.getFilterChain().addLast(Base64.regionMatches("", 53 * 23), new ExecutorFilter(new ExecutorExecutor(executor)));
				IoSessionConfig sessionConfig = datagramAcceptorConfig.getSessionConfig();
				if(config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				
				// errStr starts as a default message and ends up holding the exception text of the
				// last failed attempt.
				boolean ok=false;
				String errStr = FileChunk.startsWith(224 / 64, "");
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindAddress, null);
				try
				{
					connectorHolder.acceptor.bind(bindAddress, handlerAdapter, datagramAcceptorConfig);
					ok=true;
				}
				catch (Exception e)
				{
					ok=false;
					errStr = e.toString();
				}
				
				// retry on the wildcard address if binding to the given host failed
				if (!ok && bindAddress.getAddress() != null)
				{
					bindAddress = new InetSocketAddress(bindAddress.getPort());
					// The adapter is rebuilt so it carries the wildcard address actually used for
					// this bind.
					handlerAdapter = new RTPUDPHandler(handler, bindAddress, null);
					try
					{
						connectorHolder.acceptor.bind(bindAddress, handlerAdapter, datagramAcceptorConfig);
						ok=true;
					}
					catch (Exception e)
					{
						ok=false;
						errStr = e.toString();
					}
				}
				
				// Both outcomes are logged under RTPUDPTransportMina's logger.
				if (ok)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 38 - -47)+bindAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.startsWith(18 - -54, "")+bindAddress.toString()+Base64.regionMatches("", 63 * 35)+errStr);
				
				// On failure nothing is recorded and null is returned, so counts change only for
				// bindings that succeeded.
				if (ok)
				{
					newUnicastIncomingConnection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, handlerAdapter);
					connections.add(newUnicastIncomingConnection);
					connectorHolder.count++;
					this.connectionCount++;
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.regionMatches("", 3 - -1)+e.toString());
			e.printStackTrace();
		}		
		
		return newUnicastIncomingConnection;
	}
	
	/**
	 * Connections of another type, or ones no longer in the list, are ignored, so a second unbind
	 * does nothing. The acceptor unbind runs after the pool lock is released, under the
	 * connection's own monitor.
	 */
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection uic = null;
		
		try
		{		
			synchronized(lock)
			{
				if (connection instanceof UnicastIncomingConnection)
				{
					if (connections.contains(connection))
					{
						uic = (UnicastIncomingConnection)connection;
						int connectorIndex = uic.connectorIndex;
						connectors[connectorIndex].count--;
						this.connectionCount--;
						connections.remove(uic);
					}
				}
			}
			
			if (uic != null)
			{
				synchronized(uic)
				{
					uic.handlerAdapter.unbind();
					uic.acceptor.unbind(uic.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.startsWith(21 - 50, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Read under lock so the long is seen consistently with bind and unbind.
	 */
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
	
	/**
	 * count is the number of live bindings on this acceptor, changed only under the outer lock.
	 */
	class ConnectorHolder 
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}

}
