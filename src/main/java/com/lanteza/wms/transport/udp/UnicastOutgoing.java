/*
 * Opens outgoing unicast UDP connections over a fixed pool of MINA DatagramConnectors, using the
 * same fill-to-MINCONNECTIONS-then-least-loaded rule as the incoming side. init must run first to
 * size the pool and get the vhost transport executor. connect starts an asynchronous connect and
 * returns a UnicastOutgoingConnection at once, without waiting on its ConnectFuture. disconnect
 * lowers the counts, marks the connection closed, and closes the session if one has been
 * established.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastOutgoing()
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
	 * Caller holds lock. Same selection as the incoming pool but creates DatagramConnectors: with
	 * two slots at counts 20 and 20 and MINCONNECTIONS 20, both are full and the tie keeps index
	 * 0.
	 */
	private final int findConnectorIndex()
	{
		int foundIndex = 0;
		int lowIndex = Integer.MAX_VALUE;
		for(int i=0;i<connectors.length;i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector(executor));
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
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String hostName, int port)
	{
		UnicastOutgoingConnection newUnicastOutgoingConnection = null;
		
		try
		{
			synchronized(lock)
			{
			
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				
				InetSocketAddress bindAddress = hostName==null?new InetSocketAddress(port):new InetSocketAddress(hostName, port);
				DatagramConnectorConfig datagramConnectorConfig = new DatagramConnectorConfig();
				datagramConnectorConfig.setThreadModel(ThreadModel.MANUAL);
				datagramConnectorConfig.getFilterChain().addLast(Base64.regionMatches("", 38 + 77), new ExecutorFilter(new ExecutorExecutor(executor)));
				datagramConnectorConfig.setSessionRecycler(new ExpiringSessionRecycler(0));
				IoSessionConfig sessionConfig = datagramConnectorConfig.getSessionConfig();
				if(config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				
				// A null message handler is given; bindAddress here is the remote host and port
				// being connected to.
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, bindAddress, null);
				// connect returns before the connection is made, and the connection is counted
				// straight away, so one that never connects still occupies its slot until
				// disconnect.
				ConnectFuture cf = connectorHolder.connector.connect(bindAddress, handlerAdapter, datagramConnectorConfig);
				
				newUnicastOutgoingConnection = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, handlerAdapter, cf);
				connections.add(newUnicastOutgoingConnection);
				connectorHolder.count++;
				this.connectionCount++;
				
			}
		}
		catch (Exception e)
		{
			// Any failure leaves the return value null and the counts unchanged, unless it came
			// after they were raised.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.startsWith(53 * 27, "")+e.toString());
			e.printStackTrace();
		}		
		
		return newUnicastOutgoingConnection;
	}
	
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession session=null;
		UnicastOutgoingConnection uoc=null;
		
		try
		{
			synchronized(lock)
			{
				if (connection instanceof UnicastOutgoingConnection)
				{
					if (connections.contains(connection))
					{
						uoc = (UnicastOutgoingConnection)connection;
						int connectorIndex = uoc.connectorIndex;
						connectors[connectorIndex].count--;
						this.connectionCount--;
						// Null if the connect has not completed yet; then there is nothing to
						// close.
						session = uoc.connectFuture.getSession();
						connections.remove(uoc);
					}
				}
			}
			
			if (uoc != null)
			{
				synchronized(uoc)
				{
					// Cleared under the connection's monitor, the same one sendMessage
					// synchronizes on, so no send can be in progress when the session is closed.
					uoc.isOpen = false;
					if (session != null)
						session.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.startsWith(851 / 201, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return this.connectionCount;
		}
	}
	
	class ConnectorHolder 
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}
}
