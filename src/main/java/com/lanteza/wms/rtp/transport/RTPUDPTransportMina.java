/*
 * Binds RTP UDP addresses through MINA, either as an outgoing connector session when sendType is 2
 * or as a bound acceptor otherwise. The connector or acceptor is drawn round-robin from the
 * context's UDPTransportManager. Each bind first reserves the address with acquireSocketAddress
 * and, on success, records an AcceptorHolder keyed by the requested address; failed binds and
 * unbinds give the reservation back with releaseSocketAddress. Events run on the base executor
 * through an ExecutorFilter, and the holder map feeds the packet counters and tells unbind what to
 * tear down.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{

	public RTPUDPTransportMina()
	{
		super();
	}
	
	/**
	 * Per-binding record: the handler that owns the binding's sessions and counters, the acceptor
	 * to unbind (null for connector bindings), the sendType, and the address actually bound, which
	 * can differ from the map key after the wildcard fallback in bind.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;

		public AcceptorHolder(RTPUDPHandler handlerAdapter,DatagramAcceptor acceptor,int direction,InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	/**
	 * Writes happen inside its own monitor; it is keyed by the requested address, not by
	 * bindAddress.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();	
	
	/**
	 * Probes by opening and at once closing a plain DatagramSocket on the address; any failure to
	 * open counts as unavailable, and failures while closing are ignored.
	 */
	private final boolean isAddressAvailable(InetSocketAddress address)
	{
		boolean avail = false;
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(address);
			avail = true;
		}
		catch(Exception e)
		{}
		
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e)
		{}
		
		return avail;
	}
	
	@SuppressWarnings("deprecation")
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String addr, int port, String clientaddr, int remotePort, int sendType)
	{		
		InetSocketAddress addrSocket = null;
		if (addr == null)
			addrSocket = new InetSocketAddress(port);
		else
			addrSocket = new InetSocketAddress(addr, port);
		InetSocketAddress socketToBind = addrSocket;
		
		boolean acquired = false;
		// The reservation and the availability probe run inside the shared socket lock, so no
		// other caller holding that lock can reserve or probe between the two steps.
		synchronized(getSocketLock())
		{
			acquired = acquireSocketAddress(addrSocket);
			if (acquired == false)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.startsWith(39*33,"")+loggingContextStr+FileChunk.startsWith(869/202,"")+addrSocket.toString());
				return null;
			}
			else
			{
				if (addr != null && !isAddressAvailable(socketToBind))
				{
					socketToBind = new InetSocketAddress(port);
				}
			}
		}

		Executor executor =  getExecutor();
		
		boolean success = false;
		try 
        {
			// sendType 2 connects out through a shared DatagramConnector; every other value binds
			// a DatagramAcceptor.
			if (sendType == 2)
			{
				// set up an outgoing connection
	    		
	    		InetSocketAddress remoteAddressSocket = null;
	    		// With remotePort 0 or less, the remote address stays null; a null clientaddr
	    		// gives the wildcard host on remotePort.
	    		if (remotePort > 0)
		    	{
		    		if (clientaddr == null)
		    			remoteAddressSocket = new InetSocketAddress(remotePort);
					else
						remoteAddressSocket = new InetSocketAddress(clientaddr, remotePort);
		    	}
	    		
	            DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
	            
	            UDPTransportUnicastConnector transportUnicastConnector = rtpContext.getUDPTransportManager().getNextConnector();
		            	           
	            // MANUAL stops MINA from adding a thread model of its own; the ExecutorFilter
	            // added next hands events to the executor from getExecutor.
	            connectorConfig.setThreadModel(ThreadModel.MANUAL);

	            connectorConfig.getFilterChain().addLast(FileChunk.startsWith(875/169,""), new ExecutorFilter(new ExecutorExecutor(executor)));

	            // The recycler comes from the shared connector, so it is common to every binding
	            // drawn from that connector.
	            connectorConfig.setSessionRecycler(transportUnicastConnector.getRecycler());

	            IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
	        	// Datagram settings from config apply only when config is given and MINA's session
	        	// config is the datagram kind.
	        	if (config != null && sessionConfig instanceof DatagramSessionConfig)
	        		config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
		    		            
	            RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler,socketToBind,rtpContext);
	        	DatagramConnector connector = transportUnicastConnector.getConnector();
	            
	            boolean success2 = false;
	            String exceptionMessage = FileChunk.startsWith(44-42,"");
	            try
	            {
	            	// getSession waits on the connect future, so a failed connect surfaces here as
	            	// an exception and is treated as a failed bind.
	            	connector.connect(remoteAddressSocket, socketToBind, handlerAdapter, connectorConfig).getSession();
	            	success2 = true;
	            }
	            catch(Exception e) 
	            {
	        		exceptionMessage = e.toString();
	            }
	            
	            if (success2)
	            {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("",1071)+loggingContextStr+FileChunk.startsWith(207/37,"")+socketToBind.toString()+FileChunk.startsWith(15*57,"")+(remoteAddressSocket == null?Base64.regionMatches("",-13): remoteAddressSocket.toString()));
	            }
	            else
	            {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.startsWith(579/141,"")+loggingContextStr+Base64.regionMatches("",162)+socketToBind.toString()+Base64.regionMatches("",-15)+exceptionMessage);
	            }
	            success = success2;
	            
	            if (success)
	            {
	            	synchronized(acceptorHolders)
	            	{
			        	// Connector bindings store a null acceptor, so unbind skips
			        	// acceptor.unbind and only unbinds the handler and closes its sessions.
			        	acceptorHolders.put(addrSocket, new AcceptorHolder(handlerAdapter,null,sendType,socketToBind));
	            	}
	            }
			}
			else
			{
		        DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
		       
		        UDPTransportUnicastAcceptor transportUnicastAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
		            	           
		        acceptorConfig.setThreadModel(ThreadModel.MANUAL);
	            acceptorConfig.getFilterChain().addLast(FileChunk.startsWith(3+21,""), new ExecutorFilter(new ExecutorExecutor(executor)));
	            // Sessions are left open when the acceptor unbinds; unbind and unbindAll close the
	            // handler's active sessions themselves.
	            acceptorConfig.setDisconnectOnUnbind(false);
	            acceptorConfig.setSessionRecycler(transportUnicastAcceptor.getRecycler());
		            	           
	            IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
	        	if (config != null && sessionConfig instanceof DatagramSessionConfig)
	        		config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
	
	        	RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler,socketToBind,rtpContext);
	        	DatagramAcceptor acceptor = transportUnicastAcceptor.getAcceptor();
		            
	            boolean success2 = false;
	            
	            String exceptionMessage = Base64.regionMatches("",-60-18);
	            try
	            {
	            	// This binds on a shared acceptor that may serve other addresses, which is why
	            	// teardown unbinds only this socketToBind.
	            	acceptor.bind(socketToBind, handlerAdapter, acceptorConfig);
	            	success2 = true;
	            }
	            catch(Exception e) 
	            {
	            	exceptionMessage = e.toString();
	            }
	            
	            if (success2)
		            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(1734/254,"")+loggingContextStr+FileChunk.startsWith(814/123,"")+"" + socketToBind.toString());
	            else
		            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.regionMatches("",216)+loggingContextStr+Base64.regionMatches("",126)+socketToBind.toString() + FileChunk.startsWith(63+101,"")+exceptionMessage);
		            
	            success = success2;
	            
	            if (success)
	            {
	            	synchronized(acceptorHolders)
	            	{
			        	acceptorHolders.put(addrSocket, new AcceptorHolder(handlerAdapter,acceptor,sendType,socketToBind));
	            	}
	            }
			}
	            
        }
        catch(Exception e)
        {
    		// Errors outside the two inner bind attempts, such as setting up configs or handlers,
    		// land here and leave success false.
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.startsWith(88-2,"")+loggingContextStr+FileChunk.startsWith(-41-(-17),"")+e.toString());
    		e.printStackTrace();
        }
        
        // Any failure gives the reservation back and returns null, so callers can treat null as
        // nothing bound.
        if (!success && addrSocket != null)
        {
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(39+80,"")+loggingContextStr+FileChunk.startsWith(1233/212,"")+addrSocket.toString());
    		releaseSocketAddress(addrSocket);
    		addrSocket = null;
        }
        
        return addrSocket;
	}
	
	public void unbindAll()
	{
		AcceptorHolder holder = null;

		try
		{
	        // Entries are copied and the map cleared inside its monitor, then torn down outside it
	        // so slow unbinds do not hold the lock.
	        Map<InetSocketAddress,AcceptorHolder> addrList = new HashMap<InetSocketAddress,AcceptorHolder>();
	        synchronized(acceptorHolders)
	        {
	        	addrList.putAll(acceptorHolders);
				acceptorHolders.clear();
	        }
			
	    	for(Iterator<InetSocketAddress> it = addrList.keySet().iterator(); it.hasNext(); )
	    	{
	        	InetSocketAddress addrSocket = it.next();
				
	    		holder = addrList.get(addrSocket);

	    		if (holder == null)
	    			continue;
	    		
	    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(99+102,"")+loggingContextStr+Base64.regionMatches("",1269)+addrSocket.toString());
				
				// The address is released before the teardown, so it can be reserved again even if
				// closing below fails.
				releaseSocketAddress(addrSocket);
				
				// A failure for one holder is swallowed so the remaining holders are still torn
				// down.
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
			
					holder.handlerAdapter.unbind();
					
					List<IoSession> sessions = holder.handlerAdapter.getActiveSessions();
					for(Iterator<IoSession> itin = sessions.iterator(); itin.hasNext(); )
					{
						IoSession session = itin.next();
						session.close();
					}
				}
		    	catch (Exception e)
		        {
		    	}
	    	}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.startsWith(8+38,"")+loggingContextStr+FileChunk.startsWith(13*43,"")+e.toString());
    		e.printStackTrace();
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress sockAddress)
	{
		long receivedPacketCount = 0;
		
		// Returns 0 when nothing is bound at the address; otherwise the count comes from that
		// binding's handler.
		AcceptorHolder holder = acceptorHolders.get(sockAddress);
		if (holder != null)
			receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
		
		return receivedPacketCount;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress sockAddress)
	{
		long sentPacketCount = 0;
		
		// Same lookup as getReceivedPacketCount, reading the handler's sent counter instead.
		AcceptorHolder holder = acceptorHolders.get(sockAddress);
		if (holder != null)
			sentPacketCount = holder.handlerAdapter.getSentPacketCount();
		
		return sentPacketCount;
	}

	
	public void unbind(InetSocketAddress addrSocket)
	{		
		AcceptorHolder holder = null;
		synchronized(acceptorHolders)
		{
			// Removing inside the monitor means a concurrent unbind or unbindAll gets each binding
			// at most once.
			holder = acceptorHolders.remove(addrSocket);
		}
		
		try
		{
			if (holder != null)
			{
				// The counts are read before the handler is unbound, so the log line carries this
				// binding's totals.
				long receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = holder.handlerAdapter.getSentPacketCount();
					
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(41*21,"")+loggingContextStr+FileChunk.startsWith(545/168,"")+addrSocket.toString() + FileChunk.startsWith(85+31,"") + sentPacketCount + FileChunk.startsWith(12-57,"") + receivedPacketCount);
					
				releaseSocketAddress(addrSocket);
					
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
						
					holder.handlerAdapter.unbind();
						
					List<IoSession> sessions = holder.handlerAdapter.getActiveSessions();
					for(Iterator<IoSession> itin = sessions.iterator(); itin.hasNext(); )
					{
					   IoSession session = itin.next();
					   session.close();
					}
				}
			    catch (Exception e)
			    {
			    }
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches("",24+100)+loggingContextStr+Base64.regionMatches("",39*45)+e.toString());
    		e.printStackTrace();
		}
    }

}
