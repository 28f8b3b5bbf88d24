package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RTPMulticastListener2Test
{
	@Test
	public void packetSentToABoundGroupReachesItsHandler() throws Exception
	{
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		DatagramSocket sender = new DatagramSocket();
		RTPUDPTransportTest.Handler handler = new RTPUDPTransportTest.Handler();
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		listener.bind("239.255.42.99", handler);
		listener.setDaemon(true);
		listener.start();
		try
		{
			byte[] rtp = new byte[] {(byte)0x80, 96, 0, 1};
			sender.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName("239.255.42.99"), port));
			Object[] received = handler.messages.poll(5, TimeUnit.SECONDS);
			assertNotNull(received);
			assertArrayEquals(rtp, (byte[])received[1]);
		}
		finally
		{
			sender.close();
			listener.unbindAll();
			listener.quit();
		}
	}
}
