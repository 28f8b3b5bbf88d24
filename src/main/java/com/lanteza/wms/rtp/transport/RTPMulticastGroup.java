/*
 * Delivers messages received for one multicast group to its handler. Every message passes through
 * one UDPRunner, so deliveries for the group stay in order and run one at a time on the given
 * executor. The packet counter is atomic, so it can be bumped from several threads.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public class RTPMulticastGroup
{
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong(0);

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, Object message)
	{
		// The runner follows whichever executor the latest caller passes.
		if (runner.getExecutor() != executor)
			runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, messageHandler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}
