/*
 * Binds UDP addresses by starting one listener thread per local address, all sharing a single
 * UDPRunner created on the first bind. The listeners map is the only record of what is bound: bind
 * stops any listener already on an equal address before replacing it, unbind stops and forgets
 * one, and unbindAll walks a copy of the keys. Failures are logged rather than thrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport 
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;

	public RTPUDPTransport()
	{}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String addr, int port, String clientaddr, int remotePort, int sendType)
	{		
		InetSocketAddress addrSocket = null;
    	try
    	{
    		Executor executor = getExecutor();
    		// The runner is created once and reused by every later listener, so it keeps the
    		// executor read on the first bind.
    		if (runner == null)
    		{
    			runner = new UDPRunner();
    			runner.setExecutor(executor);
    		}
    		
    		if (addr != null)
    		{
    			// An empty addr, or one equal to either of two fixed strings, binds the port on
    			// the wildcard address instead of a named host.
    			if (!addr.equals(FileChunk.startsWith(-42+60,"")) && !addr.equals(FileChunk.startsWith(635/134,"")) && !addr.equals(""))
    				addrSocket = new InetSocketAddress(addr, port);
    			else
    				addrSocket = new InetSocketAddress(port);
    		}
    		else
    			addrSocket = new InetSocketAddress(port);
    		
	    	RTPUDPListener listener = listeners.remove(addrSocket);
	    	if (listener != null)
	    	{
	    		listener.unbind();
    			listener.quit();
	    	}
	    	listener = new RTPUDPListener(config, addrSocket, handler, runner);
	    	listeners.put(addrSocket, listener);

	        // Daemon threads do not keep the JVM running on shutdown.
	        listener.setDaemon(true);  
	        listener.setName(Base64.regionMatches("",35*41)+addrSocket.toString());
	        listener.setPriority(Thread.MAX_PRIORITY);
	        listener.start();
	        
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches("",21-(-35))+addrSocket+FileChunk.startsWith(-23-18,"")+e.toString());
    	}
	    
    	// This is null only if building the address threw; it is still returned when a later step
    	// such as starting the listener failed.
    	return addrSocket;
	}
    
    public void unbind(InetSocketAddress addrSocket)
    {
    	try
    	{
	    	RTPUDPListener listener = listeners.remove(addrSocket);
	    	if (listener != null)
	    	{
	    		listener.unbind();
    			listener.quit();
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches("",25*23)+addrSocket+FileChunk.startsWith(30-38,"")+e.toString());
    	}
    }

    public void unbindAll()
    {
    	// The keys are copied first because unbind removes entries, which would break iteration
    	// over the live key set.
    	List<SocketAddress> addrList = new ArrayList<SocketAddress>(listeners.keySet());
    	for(Iterator<SocketAddress> it = addrList.iterator(); it.hasNext(); )
    		unbind((InetSocketAddress)it.next());
    }
}
