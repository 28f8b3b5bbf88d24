package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class BootstrapStartStopTest
{
	private static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@After
	public void tearDown()
	{
		Server.getInstance().stopServer();
		Server.clearInstance();
		System.clearProperty(Bootstrap.HOME_PROPERTY);
	}

	@Test
	public void startListensOnLoopbackAndStopCloses() throws Exception
	{
		File home = Files.createTempDirectory("lanteza-home").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		int rtmpPort = freePort();
		int commandPort = freePort();
		Writer out = new FileWriter(new File(conf, Bootstrap.SERVER_SETTINGS));
		out.write("server.vhost.name=starttest\nserver.vhost.rtmp.port=" + rtmpPort + "\nserver.commandinterface.port=" + commandPort + "\n");
		out.close();
		System.setProperty(Bootstrap.HOME_PROPERTY, home.getPath());
		Server.clearInstance();

		Bootstrap.startServer();
		Server server = Server.getInstance();
		assertTrue(server.isRunning());
		assertNotNull(VHostSingleton.getInstance("starttest"));
		assertTrue(new File(conf, Bootstrap.PID_FILE).exists());

		new Socket(InetAddress.getLoopbackAddress(), rtmpPort).close();

		Socket socket = new Socket(InetAddress.getLoopbackAddress(), commandPort);
		socket.setSoTimeout(5000);
		OutputStream os = socket.getOutputStream();
		os.write("GET /status HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("US-ASCII"));
		os.flush();
		String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII")).readLine();
		socket.close();
		assertEquals("HTTP/1.1 404 Not Found", statusLine);

		server.stopServer();
		assertFalse(server.isRunning());
		assertFalse(server.isVHostRunning("starttest"));
		try
		{
			new Socket(InetAddress.getLoopbackAddress(), commandPort).close();
			fail("command port still open");
		}
		catch (ConnectException e)
		{
		}
	}
}
