package com.lanteza.wms.transport.udp;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

public class UnicastIncomingTest
{
	@Test
	public void bindToAPortInUseReturnsNoConnection() throws Exception
	{
		ThreadPool pool = new ThreadPool(null, "udp");
		pool.init(1);
		DatagramSocket taken = new DatagramSocket(0);
		try
		{
			UnicastIncoming incoming = new UnicastIncoming();
			incoming.init(1, stub(IVHost.class, answers("getTransportThreadPool", pool)));
			assertNull(incoming.bind(new RTPUDPDatagramConfig(), stub(IUDPMessageHandler.class, answers()), "127.0.0.1", taken.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());
		}
		finally
		{
			taken.close();
			pool.terminate();
		}
	}

	@Test
	public void sharedPortWhoseBindFailedIsBoundByTheNextBind() throws Exception
	{
		DatagramSocket taken = new DatagramSocket(0);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", taken.getLocalPort());
		UDPPortSharingManager manager = new UDPPortSharingManager();
		UDPTransportShared first = (UDPTransportShared)manager.getTransport(false);
		UDPTransportShared second = (UDPTransportShared)manager.getTransport(false);
		first.setRTPContext(new VHost("udp").getRTPContext());
		second.setRTPContext(first.getRTPContext());
		IUDPMessageHandler handler = stub(IUDPMessageHandler.class, answers());
		manager.bind(first, address, handler, null, new RTPUDPDatagramConfig());
		taken.close();
		manager.bind(second, address, handler, null, new RTPUDPDatagramConfig());
		try
		{
			new DatagramSocket(address).close();
			fail("the shared port is not bound");
		}
		catch (BindException expected)
		{
		}
		finally
		{
			manager.unbind(first, address);
			manager.unbind(second, address);
		}
	}
}
