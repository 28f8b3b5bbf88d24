package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.vhost.VHost;

public class RTPUDPTransportTest
{
	static class Handler implements IUDPMessageHandler
	{
		BlockingQueue<Object[]> messages = new LinkedBlockingQueue<Object[]>();
		CountDownLatch opened = new CountDownLatch(1);
		IUDPTransportSession session = null;

		public void handleMessage(SocketAddress address, Object message)
		{
			ByteBuffer buf = (ByteBuffer)message;
			byte[] data = new byte[buf.limit()];
			System.arraycopy(buf.array(), 0, data, 0, data.length);
			messages.add(new Object[] {address, data});
		}

		public void sessionOpened(IUDPTransportSession session)
		{
			this.session = session;
			opened.countDown();
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}

	private static int freePort() throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void rtpPacketsTravelBetweenTwoBoundPortsOnLoopback() throws Exception
	{
		RTPUDPDatagramConfig config = new RTPUDPDatagramConfig();
		int portA = freePort();
		int portB = freePort();
		Handler handlerA = new Handler();
		Handler handlerB = new Handler();
		RTPUDPTransport transportA = new RTPUDPTransport();
		RTPUDPTransport transportB = new RTPUDPTransport();
		try
		{
			assertNotNull(transportA.bind(config, handlerA, "127.0.0.1", portA, null, -1, 1));
			assertNotNull(transportB.bind(config, handlerB, "127.0.0.1", portB, null, -1, 1));
			assertTrue(handlerA.opened.await(5, TimeUnit.SECONDS));
			assertTrue(handlerB.opened.await(5, TimeUnit.SECONDS));

			for (int i = 0; i < 3; i++)
			{
				byte[] rtp = new byte[] {(byte)0x80, 96, 0, (byte)i, 0, 0, 0, 1, 0, 0, 0, 7, (byte)(10 + i)};
				handlerA.session.write(rtp, 0, rtp.length, new InetSocketAddress("127.0.0.1", portB));
				Object[] received = handlerB.messages.poll(5, TimeUnit.SECONDS);
				assertNotNull("packet " + i, received);
				assertEquals(portA, ((InetSocketAddress)received[0]).getPort());
				assertArrayEquals(rtp, (byte[])received[1]);
			}

			// and the answer goes back to where the packet came from
			byte[] rtcp = new byte[] {(byte)0x81, (byte)201, 0, 7};
			handlerB.session.write(rtcp, 0, rtcp.length, null);
			Object[] answer = handlerA.messages.poll(5, TimeUnit.SECONDS);
			assertNotNull(answer);
			assertArrayEquals(rtcp, (byte[])answer[1]);
		}
		finally
		{
			transportA.unbindAll();
			transportB.unbindAll();
		}
	}

	@Test
	public void bindToAPortInUseReturnsNoAddress() throws Exception
	{
		DatagramSocket taken = new DatagramSocket(0);
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(new VHost("udp").getRTPContext());
		try
		{
			assertNull(transport.bind(new RTPUDPDatagramConfig(), new Handler(), "127.0.0.1", taken.getLocalPort(), null, -1, 1));
			// and so does the outgoing bind
			assertNull(transport.bind(new RTPUDPDatagramConfig(), new Handler(), "127.0.0.1", taken.getLocalPort(), "127.0.0.1", taken.getLocalPort(), 2));
		}
		finally
		{
			taken.close();
			transport.unbindAll();
		}
	}
}
