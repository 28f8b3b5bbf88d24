/*
 * Routes each UDP bind either to a UDPPortSharingManager, when the port can be shared, or to one
 * inner transport created on first need: a multicast transport or RTPUDPTransportMina, depending
 * on the multicast flag. addressHolders remembers which route each address took, so unbind and
 * unbindAll undo it the same way. init must supply the sharing manager before bind, and the
 * multicast flag must be set before the inner transport is first created, since later changes do
 * not replace it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport 
{
	private boolean multicast = false;
	
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	
	/**
	 * Accessed inside lock; rebinding an equal address overwrites its earlier entry.
	 */
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	
	private Object lock = new Object();
	
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;
		
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	
	public UDPTransportShared()
	{		
	}

	public void init(UDPPortSharingManager portSharingManager, boolean isMulticast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = isMulticast;
	}
	
	
	/**
	 * Creates the transport once, inside lock, and copies this object's context into it;
	 * re-entering lock from bind's synchronized block is allowed because Java monitors are
	 * reentrant.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport newTransport = null;
		
		synchronized(lock)
		{			
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				
				transport.copyContext(this);
			}
			
			newTransport = transport;
		}
		
		return newTransport;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String addr, int port, String clientaddr, int remotePort, int sendType)
	{		
		InetSocketAddress addrSocket = null;
		if (addr == null)
			addrSocket = new InetSocketAddress(port);
		else
			addrSocket = new InetSocketAddress(addr, port);
		
		// Only send type 1 on a port that is not auto-assigned is shared
		boolean shared = true;
		// For example, sendType 1 on a fixed port 5000 is shared, while sendType 2, or any port
		// the manager auto-assigned, goes to the inner transport.
		if (sendType != 1 || portSharingManager.isPortAutoAssigned(port))
			shared = false;
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.regionMatches("",252/42)+getLoggingContextStr()+Base64.regionMatches("",925)+port+Base64.regionMatches("",17-(-61))+(sendType == 1)+FileChunk.startsWith(98-13,"")+portSharingManager.isPortAutoAssigned(port)+FileChunk.startsWith(82+23,"")+shared);
		
		IUDPTransport newTransport = null;
		synchronized(lock)
		{		
			if (!shared)
				newTransport = getOrCreateTransport();
			
			addressHolders.put(addrSocket, new AddressHolder(addrSocket, shared));
		}
		
		Executor executor =  getExecutor();

		// The binding itself runs outside lock; the shared route receives this object, the
		// address, handler, executor and config.
		if (newTransport != null)
			newTransport.bind(config, handler, addr, port, clientaddr, remotePort, sendType);
		else
			portSharingManager.bind(this, addrSocket, handler, executor, config);
			
		return addrSocket;
	}

	protected void unbind(AddressHolder addressHolder, IUDPTransport newTransport)
	{
		if (addressHolder != null)
		{
			if (!addressHolder.shared)
				newTransport.unbind(addressHolder.address);
			else
				portSharingManager.unbind(this, addressHolder.address);
		}
	}
	
	public void unbind(InetSocketAddress addrSocket)
	{
		AddressHolder addressHolder = null;
		IUDPTransport newTransport = null;
		synchronized(lock)
		{
			addressHolder = addressHolders.remove(addrSocket);
			if (addressHolder != null)
			{
				if (!addressHolder.shared)
					newTransport = getOrCreateTransport();
			}
		}
		
		unbind(addressHolder, newTransport);
    }

    public void unbindAll()
    {
    	// Holders are collected and the map cleared inside lock, and the inner transport is
    	// fetched only if some holder is unshared; the unbinds then run outside lock.
    	List<AddressHolder> addrList = new ArrayList<AddressHolder>();
    	IUDPTransport newTransport = null;
    	synchronized(lock)
    	{
			for(AddressHolder addressHolder : addressHolders.values())
			{
				if (addressHolder != null)
				{
					if (!addressHolder.shared)
						newTransport = getOrCreateTransport();
	    			addrList.add(addressHolder);
				}
			}
			addressHolders.clear();
    	}
    	
    	for(AddressHolder addressHolder : addrList)
    		unbind(addressHolder, newTransport);
    }

	public boolean isMulticast() 
	{
		return multicast;
	}

	public void setMulticast(boolean isMulticast) 
	{
		this.multicast = isMulticast;
	}
	
}
