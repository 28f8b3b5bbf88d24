/*
 * Contract for a UDP transport that binds local sockets to a handler and send peer, unbinds one or
 * all of them, and reports packet counts per socket. It also carries the shared RTP context,
 * logging text, multicast time-to-live and interface address, which copyContext takes over from
 * another transport.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String addr, int port, String clientaddr, int remotePort, int sendType);
	public void unbind(InetSocketAddress addrSocket);
	public void unbindAll();
	public long getReceivedPacketCount(InetSocketAddress addrSocket);
	public long getSentPacketCount(InetSocketAddress addrSocket);
	public void copyContext(IUDPTransport transport);
	public RTPContext getRTPContext();
	public void setRTPContext(RTPContext rtpContext);
	public String getLoggingContextStr();
	public void setLoggingContextStr(String loggingContextStr);
	public int getTimeToLive();
	public void setTimeToLive(int timeToLive);
	public InetAddress getMulticastInterfaceAddress();
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
}
