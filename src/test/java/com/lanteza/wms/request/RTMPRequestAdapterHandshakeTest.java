/*
 * Runs a MINA acceptor with the RTMP codec on a loopback port and drives it from a plain socket
 * through the digest handshake. The client sends C0/C1, reads S0/S1/S2, checks both server
 * digests, sends C2 plus one more byte, and then waits until the server-side client reports
 * handshake state 2. The handler opens a client through RTMPRequestAdapter on a session's first
 * message. It publishes that client's id in a static field, which the test thread polls.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

public class RTMPRequestAdapterHandshakeTest
{
	private static final String VHOST = "loopback";

	/**
	 * Written on the acceptor's I/O thread and read on the test thread, hence volatile; it stays
	 * -1 until a session opens a client.
	 */
	private static volatile int lastClientId = -1;

	// the part of ServerHandler that runs behind its licence check
	static class Handler extends IoHandlerAdapter
	{
		/**
		 * Gives every session its own session info on the loopback vhost, stored under the key
		 * that messageReceived reads back.
		 */
		public void sessionCreated(IoSession session)
		{
			RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
			sessionInfo.setVHost((VHost)VHostSingleton.getInstance(VHOST));
			session.setAttribute(ServerHandler.WMSSESSIONINFO, sessionInfo);
		}

		public void messageReceived(IoSession session, Object message)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
			// On a session's first message, a type 1 request with client id -1 is serviced first;
			// its response carries the new client id, which every later request of the session
			// reuses.
			if (!sessionInfo.isOpen())
			{
				RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
				open.setType(1);
				open.setClientId(-1);
				RtmpResponseMessage openResponse = new RtmpResponseMessage(VHOST);
				RTMPRequestAdapter.service(open, openResponse);
				sessionInfo.setClientId(openResponse.getClientId());
				sessionInfo.setOpen(true);
				lastClientId = openResponse.getClientId();
			}
			RtmpRequestMessage request = (RtmpRequestMessage)message;
			request.setVHostName(VHOST);
			request.setClientId(sessionInfo.getClientId());
			RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
			RTMPRequestAdapter.service(request, response);
			// Only responses with body bytes are written back, and this handler is the only
			// writer, so S0/S1/S2 reach the socket this way.
			if (response.getContentLength() > 0)
				session.write(response.getBody());
		}
	}

	@Test
	public void loopbackClientCompletesTheDigestHandshake() throws Exception
	{
		// the client id generator is started by the server's start, which this test does not run
		Server.getInstance().getClientIdGenerator().init(Server.getInstance().getProperties());
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		// Binding port 0 picks a free loopback port; the probe is closed so that the acceptor can
		// bind that port.
		ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int port = probe.getLocalPort();
		probe.close();

		SocketAcceptor acceptor = new SocketAcceptor();
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		InetSocketAddress address = new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port);
		acceptor.bind(address, new Handler(), config);
		Socket socket = new Socket(address.getAddress(), port);
		try
		{
			socket.setSoTimeout(5000);
			byte[] c1 = RequestConnectHandshake.clientHandshakeRTMPFLASH10;
			OutputStream out = socket.getOutputStream();
			out.write(3);
			out.write(c1);
			out.flush();

			// The buffer holds 1 byte of S0 plus 1536 bytes each of S1 and S2. readFully blocks
			// until all 3073 bytes arrive, or the 5 s timeout ends the test.
			byte[] s0s1s2 = new byte[3073];
			new DataInputStream(socket.getInputStream()).readFully(s0s1s2);
			assertEquals(3, s0s1s2[0]);
			// S1 starts at offset 1 and must carry a digest keyed with the server key text. S2, at
			// 1 + 1536 = 1537, must verify against the digest found in C1.
			int serverDigest = RequestConnectHandshake.findDigest(s0s1s2, 1, RequestConnectHandshake.serverKeyText);
			assertTrue(serverDigest > 0);
			int clientDigest = RequestConnectHandshake.findDigest(c1, 0, RequestConnectHandshake.clientKeyText);
			byte[] c1Digest = Arrays.copyOfRange(c1, clientDigest, clientDigest + 32);
			assertTrue(RequestConnectHandshake.verifyResponseHandshake(s0s1s2, 1537, c1Digest, RequestConnectHandshake.serverKey));

			// C2 is computed from S1 at offset 1 of the received buffer.
			byte[] c2 = RequestConnectHandshake.generateClientHandshake(s0s1s2, 1);
			out.write(c2);
			out.write(3);
			out.flush();

			IClient client = null;
			// The client is created and advanced on the acceptor's thread, so the test polls up to
			// 50 times at 100 ms intervals, about 5 s, for state 2.
			for (int i = 0; i < 50; i++)
			{
				client = vhost.getClient(lastClientId);
				if (client != null && client.getHandshake() == 2)
					break;
				Thread.sleep(100);
			}
			assertEquals(2, client.getHandshake());
		}
		finally
		{
			socket.close();
			// Closing and unbinding in finally frees the port even when an assertion fails.
			acceptor.unbindAll();
		}
	}
}
