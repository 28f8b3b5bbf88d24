package com.lanteza.wms.transport.udp;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramSocket;

import org.junit.Test;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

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
}
