/*
 * Outgoing UDP endpoint that sends a buffer slice and reports whether it is open, multicast and
 * its parent transport.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buf, int start, int length);
	public boolean isOpen();
	public boolean isMulticast();
	public IUDPTransportOutgoing getParent();
}
