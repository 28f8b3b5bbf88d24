package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;

import com.lanteza.stubs.LicenseServerStub;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.stream.MediaStreamBase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ServerLicenseTest
{
	private HttpServer licenseServer = null;

	@After
	public void tearDown()
	{
		if (licenseServer != null)
			licenseServer.stop(0);
		MediaStreamBase.sinfo.remove("test");
		Server.getInstance().stopServer();
		Server.clearInstance();
		System.clearProperty(Bootstrap.HOME_PROPERTY);
	}

	@Test
	public void keyIsRefusedByLicenseServerAndConnectionsStayRefused() throws Exception
	{
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		licenseServer = LicenseServerStub.start(port);

		File home = Files.createTempDirectory("lanteza-home").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		Writer out = new FileWriter(new File(conf, Bootstrap.SERVER_SETTINGS));
		out.write("server.license.url=http://127.0.0.1:" + port + "/license\n");
		out.close();
		out = new FileWriter(new File(conf, "Server.license"));
		out.write("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z0123-45678\n");
		out.close();
		System.setProperty(Bootstrap.HOME_PROPERTY, home.getPath());
		Server.clearInstance();
		Server server = Server.getInstance();
		// only the licence server's answer at start counts, not what the licence info map may hold
		MediaStreamBase.sinfo.put("test", "test");
		server.startServer();

		assertFalse(server.loadLicense());
		assertFalse(server.getConnectionValidator().validateConnection(server.getConnectionCounter(), null, new byte[4]));
		assertFalse(server.getLicenseValidator().validateLicense(server.getLicenseCounter(0), null, new byte[4]));
	}
}
