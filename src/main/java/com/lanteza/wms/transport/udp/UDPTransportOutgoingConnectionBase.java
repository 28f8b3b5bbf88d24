/*
 * Shared fields for outgoing UDP connections: the parent transport, a multicast flag and an open
 * flag that starts true. Subclasses supply sendMessage and set these fields.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isMulticast = false;
	protected boolean isOpen = true;

	public abstract void sendMessage(byte[] buf, int start, int length);

	public boolean isOpen()
	{
		return isOpen;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}
}
