/*
 * Opens outgoing RTSP TCP connections through one shared Apache MINA SocketConnector. getInstance
 * creates a single shared instance on first use under instanceLock. The connector and its config
 * are built on the first connect, with address reuse and keep-alive applied from a HostPortConfig.
 * connect blocks until the attempt finishes and returns null when MINA reports a
 * RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	private HostPortConfig hostPortConfig = new HostPortConfig();

    public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance() 
    {
    	synchronized(instanceLock)	// synchronize instance creation
    	{
			if (instance == null) 
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
    }
    
    public RTPSessionDescriptionDataProviderBasicRTSPConnection() 
    {
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
    }

    /**
     * connectorConfig is created together with the connector, so connect must call this before it
     * uses connectorConfig.
     */
    private final SocketConnector getConnector()
    {
		if (connector == null) 
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();				
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
    	
    }

	public IoSession connect(IoHandlerAdapter handler, String hostAddress, int hostPort, int connectTimeout, String localAddress)
	{
		IoSession rtspSession = null;

		try 
        {
        	SocketConnector connector = this.getConnector();
        	connectorConfig.setConnectTimeout(connectTimeout);
        	ConnectFuture connectFuture = null;
			// A local port of 0 lets the operating system choose the local port on the given
			// address.
			if(localAddress != null)
			{
		        connectFuture = connector.connect(new InetSocketAddress(hostAddress, hostPort), new InetSocketAddress(localAddress, 0), handler, connectorConfig);
			}
			else
			{
		        connectFuture = connector.connect(new InetSocketAddress(hostAddress, hostPort), handler, connectorConfig);
			}
			// Blocks until the attempt finishes. getSession throws RuntimeIOException when the
			// connect failed, and the catch below turns that into a null result.
			connectFuture.join();

	        rtspSession = connectFuture.getSession();
        } 
        catch(RuntimeIOException e) 
        {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(					FileChunk.startsWith(49-1,"")+hostAddress+					""+hostPort+					Base64.regionMatches("",106+40)+
					e.toString());
        }
		
		return rtspSession;
	}

}
