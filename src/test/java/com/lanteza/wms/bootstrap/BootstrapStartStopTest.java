/*
 * Starts the server through Bootstrap in a fresh temporary home and checks what it opens. It
 * checks the RTMP and command ports on loopback and a PID file, and after stop that the vhost is
 * down and the command port refuses connections. A second test gives the HTTP port, provider and
 * streamer settings as system properties and checks where they land on the vhost's host ports and
 * streamer adapters. start and stop are public static so other tests can reuse them, and tearDown
 * runs stop after every test.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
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
	public static int freePort() throws Exception
	{
		// Port 0 asks the system for any free loopback port; the socket is closed again so the
		// server can bind that number.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	// the README's start (Bootstrap start) from a new home whose Server.properties names the vhost and its loopback ports
	public static File start(String vhostName, int rtmpPort, int commandPort) throws Exception
	{
		// The temp folder is the home and conf sits under it; HOME_PROPERTY gets the parent of
		// conf, so the server finds its settings file there.
		File conf = new File(Files.createTempDirectory("lanteza-home").toFile(), "conf");
		conf.mkdirs();
		Writer out = new FileWriter(new File(conf, Bootstrap.SERVER_SETTINGS));
		out.write("server.vhost.name=" + vhostName + "\nserver.vhost.rtmp.port=" + rtmpPort + "\nserver.commandinterface.port=" + commandPort + "\n");
		out.close();
		System.setProperty(Bootstrap.HOME_PROPERTY, conf.getParent());
		// Clearing the singleton first makes startServer work on a new server for this home, not
		// one left by an earlier test.
		Server.clearInstance();
		Bootstrap.startServer();
		return conf;
	}

	@After
	public void tearDown()
	{
		stop();
	}

	public static void stop()
	{
		// Stops the current server, then forgets it and the home property, so the next start
		// begins from scratch.
		Server.getInstance().stopServer();
		Server.clearInstance();
		System.clearProperty(Bootstrap.HOME_PROPERTY);
	}

	@Test
	public void startListensOnLoopbackAndStopCloses() throws Exception
	{
		int rtmpPort = freePort();
		int commandPort = freePort();
		File conf = start("starttest", rtmpPort, commandPort);
		Server server = Server.getInstance();
		assertTrue(server.isRunning());
		assertNotNull(VHostSingleton.getInstance("starttest"));
		assertTrue(new File(conf, Bootstrap.PID_FILE).exists());

		// A plain connect and close proves the RTMP port accepts connections.
		new Socket(InetAddress.getLoopbackAddress(), rtmpPort).close();

		Socket socket = new Socket(InetAddress.getLoopbackAddress(), commandPort);
		socket.setSoTimeout(5000);
		OutputStream os = socket.getOutputStream();
		// The request is written by hand and read back as ASCII lines, so the exact status line
		// can be compared.
		os.write("GET /status HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("US-ASCII"));
		os.flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
		assertEquals("HTTP/1.1 404 Not Found", in.readLine());
		// the answer says "Connection: close", so the server ends the connection once it is written (else the read times out)
		while (in.readLine() != null)
		{
		}
		socket.close();

		// Stopping must release the command port, so a new connect is expected to fail with
		// ConnectException; reaching fail means something still listens there.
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

	@Test
	public void httpPortCarriesTheProvidersAndStreamerAdaptersOfTheSettings() throws Exception
	{
		int httpPort = freePort();
		// settings given as system properties take the place of the Server.properties lines
		System.setProperty("server.vhost.http.port", "" + httpPort);
		System.setProperty("server.vhost.http.providers", HTTPServerVersion.class.getName() + ":*");
		System.setProperty("server.vhost.http.streamers", "cupertinostreaming:" + HTTPStreamerAdapterCupertinoStreamer.class.getName());
		// The properties are cleared in finally, even if start throws, so later tests do not
		// inherit them.
		try
		{
			start("httptest", freePort(), freePort());
		}
		finally
		{
			System.clearProperty("server.vhost.http.port");
			System.clearProperty("server.vhost.http.providers");
			System.clearProperty("server.vhost.http.streamers");
		}
		IVHost vhost = VHostSingleton.getInstance("httptest");
		// Host ports keep the order they were added in, and the test expects RTMP first and HTTP
		// second.
		HostPort rtmpHostPort = vhost.getHostPortsList().getHostPorts().get(0);
		HostPort httpHostPort = vhost.getHostPortsList().getHostPorts().get(1);
		assertEquals(httpPort, httpHostPort.getPort());
		// The provider setting is class:* and the streamer setting id:class; the provider lands
		// only on the HTTP host port, and the RTMP port gets none.
		assertEquals(1, httpHostPort.getHttpProviders().size());
		assertTrue(httpHostPort.getHttpProviders().get(0) instanceof HTTPServerVersion);
		assertTrue(rtmpHostPort.getHttpProviders().isEmpty());
		// The ID list is compared through its string form, so exactly the one configured adapter
		// must sit on the HTTP port.
		assertEquals("[cupertinostreaming]", "" + httpHostPort.getHTTPStreamerAdapterIDs());
		assertTrue(vhost.getHTTPStreamerAdapter("cupertinostreaming") instanceof HTTPStreamerAdapterCupertinoStreamer);
		assertEquals("cupertinostreaming", vhost.getHTTPStreamerAdapter("cupertinostreaming").getAdapterName());
		// The vhost's streamer list order holds that same single ID, and the adapter reports it as
		// its name.
		assertEquals("[cupertinostreaming]", "" + vhost.getHTTPStreamerList().getOrder());
	}
}
