package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.BootstrapStartStopTest;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

public class ServerHandlerFunctionCallTest
{
	private static final String VHOST = "functioncall";

	private static volatile int clientId = -1;

	// the real ServerHandler; the first message's licence check and the connect call are done here as they end
	static class BehindTheGate extends IoHandlerAdapter
	{
		private final ServerHandler handler;
		private final IApplicationInstance appInstance;

		BehindTheGate(ServerHandler handler, IApplicationInstance appInstance)
		{
			this.handler = handler;
			this.appInstance = appInstance;
		}

		public void sessionCreated(IoSession session)
		{
			handler.sessionCreated(session);
		}

		public void sessionClosed(IoSession session)
		{
			handler.sessionClosed(session);
		}

		public void sessionIdle(IoSession session, IdleStatus status)
		{
			handler.sessionIdle(session, status);
		}

		public void messageReceived(IoSession session, Object message)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
			if (!sessionInfo.isOpen())
			{
				RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
				open.setType(1);
				open.setClientId(-1);
				RtmpResponseMessage openResponse = new RtmpResponseMessage(VHOST);
				RTMPRequestAdapter.service(open, openResponse);
				sessionInfo.setClientId(openResponse.getClientId());
				Client client = (Client)VHostSingleton.getInstance(VHOST).getClient(openResponse.getClientId());
				client.setIoSession(session);
				session.addWriteListener(client.getWriteListener());
				client.setAppInstance(appInstance);
				client.setIsConnected(true);
				sessionInfo.setOpen(true);
				clientId = client.getClientId();
			}
			handler.messageReceived(session, message);
		}
	}

	private static byte[] command(AMFDataList call)
	{
		byte[] body = call.serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{3, 0, 0, 0, (byte)(body.length >> 16), (byte)(body.length >> 8), (byte)body.length, 20, 0, 0, 0, 0}, 0, 12);
		for (int pos = 0; pos < body.length; pos += 128)
		{
			if (pos > 0)
				out.write(0xC3);
			out.write(body, pos, Math.min(128, body.length - pos));
		}
		return out.toByteArray();
	}

	private static AMFDataList readResult(DataInputStream in) throws Exception
	{
		byte[] header = new byte[12];
		in.readFully(header);
		assertEquals(20, header[7]);
		byte[] body = new byte[((header[4] & 0xFF) << 16) | ((header[5] & 0xFF) << 8) | (header[6] & 0xFF)];
		in.readFully(body);
		return new AMFDataList(body);
	}

	@Test
	public void serverFunctionResultsComeBackAndCloseRemovesTheClient() throws Exception
	{
		// the server's start gives the client id generator, the vhost's worker threads and the MINA buffers that the request code reads
		BootstrapStartStopTest.start(VHOST, BootstrapStartStopTest.freePort(), BootstrapStartStopTest.freePort());
		IVHost vhost = VHostSingleton.getInstance(VHOST);
		final ModuleFunctions functions = new ModuleFunctions();
		Method getClientID = ModuleCore.class.getMethod("getClientID", IClient.class, RequestFunction.class, AMFDataList.class);
		functions.add("getClientID", new ModuleFunction(ModuleCore.class, getClientID, "getClientID", null));
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getModFunctions"))
					return functions;
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return Integer.valueOf(0);
				if (type == long.class)
					return Long.valueOf(0);
				return null;
			}
		});

		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = probe.getLocalPort();
		probe.close();
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress(InetAddress.getLoopbackAddress().getHostAddress());
		hostPort.setPort(port);
		SocketAcceptor acceptor = new SocketAcceptor();
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		acceptor.bind(address, new BehindTheGate(new ServerHandler(VHOST, false, hostPort, Server.getInstance()), appInstance), config);
		try
		{
			Socket socket = new Socket(address.getAddress(), port);
			try
			{
				socket.setSoTimeout(5000);
				OutputStream out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out.write(3);
				out.write(RequestConnectHandshake.clientHandshakeRTMPFLASH10);
				out.flush();
				byte[] s0s1s2 = new byte[3073];
				in.readFully(s0s1s2);

				AMFDataList call = new AMFDataList();
				call.add("getClientID");
				call.add(2.0);
				call.add(new AMFDataItem());
				call.add(new String(new char[200]).replace('\0', 'x'));
				out.write(RequestConnectHandshake.generateClientHandshake(s0s1s2, 1));
				out.write(command(call));
				out.flush();
				AMFDataList result = readResult(in);
				assertEquals(2.0, result.getDouble(1), 0.0);
				assertEquals(clientId, (int)result.getDouble(3));

				// a second call in its own packet comes in a buffer of the decoder, not of the handshake
				call.set(1, 3.0);
				out.write(command(call));
				out.flush();
				assertEquals(3.0, readResult(in).getDouble(1), 0.0);
			}
			finally
			{
				socket.close();
			}
			for (int i = 0; i < 50 && vhost.getClient(clientId) != null; i++)
				Thread.sleep(100);
			assertNull(vhost.getClient(clientId));
		}
		finally
		{
			acceptor.unbindAll();
			BootstrapStartStopTest.stop();
		}
	}
}
