/*
 * Opens outgoing TCP sessions for media casters through one MINA socket connector per instance,
 * built on first use from the virtual host's media caster settings and thread pool. A connect call
 * blocks until the attempt finishes, then returns the session, or null after logging the failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost								vHost	= null;
	private SocketConnector						connector		= null;
	private SocketConnectorConfig				connectorConfig	= null;

	public MediaCasterConnection(VHost vHost)
	{
		this.vHost = vHost;
	}
	
    /**
     * Built lazily. The processor count and executor come from the vhost, and connectorConfig is
     * filled from the host-port config in the same step, so both exist after the first call.
     */
    private final SocketConnector getConnector()
    {
    	if (connector == null)
    	{
			connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(), vHost.getThreadPool().getExecutor());
	    	connectorConfig = new SocketConnectorConfig();
			vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
    	}
    	
    	return connector;
    }
    
    public IoSession connect(IoHandlerAdapter handler, String address, int port, int timeoutMillis)
    {
    	return connect(handler, address, port, timeoutMillis, null);
    }
    
    /**
     * When changeAddress is given, the local side is bound to that address with port 0, letting
     * the system choose a free port.
     */
    public IoSession connect(IoHandlerAdapter handler, String address, int port, int timeoutMillis, String changeAddress)
    {
    	SocketConnector connector = getConnector();

    	IoSession session = null;
		try
		{
			ConnectFuture connectFuture = null;
			if (changeAddress != null)
				connectFuture = connector.connect(new InetSocketAddress(address, port), new InetSocketAddress(changeAddress, 0), handler, connectorConfig);
			else
				connectFuture = connector.connect(new InetSocketAddress(address, port), handler, connectorConfig);
			// join waits for the attempt to finish; for a failed attempt, getSession throws
			// RuntimeIOException, which is caught below.
			connectFuture.join();
			session = connectFuture.getSession();
		}
		catch (RuntimeIOException e)
		{
			// The failure is logged with the target address and port, and session stays null.
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(FileChunk.startsWith(7 * 7, "") + address + "" + port + Base64.regionMatches("", -64 - 41) + e.toString());
		}
		
		return session;
    }

}
