// Stand-in for the EZDRM key server (an outside service that can't be had here). It listens on a
// loopback port and answers what com.lanteza.wms.drm.module.ezdrm.EZDRMUtils.keyRequest asks:
// GET <any path>?username=U&password=P -> 200, text lines keyId=<hex>, contentKey=<Base64>,
// keyChecksum=<Base64>, licenseURL=<url>; a wrong or missing account -> 403.
// The key is derived from the user name, so one account always gets the same key.
// Run: java -cp target/classes com.lanteza.stubs.EZDRMKeyServerStub [port [username password]]
// (defaults 18091 drm drm); the module is pointed at it by its service-URL property
// (http://127.0.0.1:18091/key), the client by the URL it is called with.
package com.lanteza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class EZDRMKeyServerStub
{
	public static HttpServer start(int port, final String username, final String password) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.getRequestBody().readAllBytes();
				Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
				int code;
				String body;
				if (!"GET".equals(exchange.getRequestMethod()))
				{
					code = 405;
					body = "GET only";
				}
				else if (!username.equals(query.get("username")) || !password.equals(query.get("password")))
				{
					code = 403;
					body = "refused";
				}
				else
				{
					byte[] keyId = StubKeys.derive("keyid:" + username, 16);
					byte[] contentKey = StubKeys.derive("contentkey:" + username, 16);
					code = 200;
					body = "keyId=" + StubKeys.hex(keyId) + "\n"
						+ "contentKey=" + StubKeys.base64(contentKey) + "\n"
						+ "keyChecksum=" + StubKeys.base64(StubKeys.checksum(contentKey, keyId)) + "\n"
						+ "licenseURL=http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/license\n";
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(code, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		return server;
	}

	static Map<String, String> parseQuery(String query) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		if (query == null)
			return params;
		for (String pair : query.split("&"))
		{
			int p = pair.indexOf('=');
			if (p > 0)
				params.put(URLDecoder.decode(pair.substring(0, p), "UTF-8"), URLDecoder.decode(pair.substring(p + 1), "UTF-8"));
		}
		return params;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18091;
		String username = args.length > 2 ? args[1] : "drm";
		String password = args.length > 2 ? args[2] : "drm";
		start(port, username, password);
		System.out.println("EZDRM key server stand-in on http://127.0.0.1:" + port + "/key");
	}
}
