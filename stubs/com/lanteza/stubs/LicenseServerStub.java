// Stand-in for the licence server, which cannot be had here. It listens on a loopback port
// and refuses every licence request (HTTP 403 "refused"): no key ever passes it.
// Run: java -cp target/classes com.lanteza.stubs.LicenseServerStub [port]  (default 8089);
// the server reaches it through the setting server.license.url in conf/Server.properties.
package com.lanteza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServerStub
{
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.getRequestBody().readAllBytes();
				byte[] body = "refused".getBytes("UTF-8");
				exchange.sendResponseHeaders(403, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("Licence server stand-in (always refuses) on 127.0.0.1:" + port);
	}
}
