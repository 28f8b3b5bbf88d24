// Stand-in for the Verimatrix key server (an outside service that can't be had here). It listens on
// a loopback port and answers the HTTP requests of com.lanteza.wms.drm.module.verimatrix.VerimatrixUtils:
//   GET  /key?resource=R&type=T&position=P -> 200, body = the 16 byte AES key of that position,
//        header Location = the base URL the keys are fetched from by players
//   GET  any other path                    -> 200 (ping)
//   POST /key?resource=R&type=T[&count=N]  -> 201 (key file created)
//   DELETE /key?resource=R&type=T          -> 200 (key file deleted)
// A key request without resource/position -> 400. Keys are derived from R, T and P, so they repeat.
// Run: java -cp target/classes com.lanteza.stubs.VerimatrixKeyServerStub [port]  (default 18092);
// the module is pointed at it by its server address/port properties (127.0.0.1, 18092).
package com.lanteza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

public class VerimatrixKeyServerStub
{
	public static byte[] keyFor(String resource, String type, String position)
	{
		return StubKeys.derive("verimatrix:" + resource + "/" + type + "/" + position, 16);
	}

	public static HttpServer start(int port) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.getRequestBody().readAllBytes();
				String method = exchange.getRequestMethod();
				boolean keyPath = exchange.getRequestURI().getPath().startsWith("/key");
				Map<String, String> query = EZDRMKeyServerStub.parseQuery(exchange.getRequestURI().getRawQuery());
				String resource = query.get("resource");
				String type = query.get("type");
				String position = query.get("position");

				int code = 200;
				byte[] body = "OK".getBytes("UTF-8");
				if (method.equals("GET") && keyPath)
				{
					if (resource == null || type == null || position == null)
					{
						code = 400;
						body = "resource, type and position wanted".getBytes("UTF-8");
					}
					else
					{
						body = keyFor(resource, type, position);
						exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
						exchange.getResponseHeaders().set("Location", "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/key");
					}
				}
				else if (method.equals("POST"))
					code = (resource != null && type != null) ? 201 : 400;
				else if (method.equals("DELETE"))
					code = (resource != null && type != null) ? 200 : 400;
				else if (!method.equals("GET"))
					code = 405;

				exchange.sendResponseHeaders(code, body.length);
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
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18092;
		start(port);
		System.out.println("Verimatrix key server stand-in on 127.0.0.1:" + port);
	}
}
