// Stand-in for the BuyDRM key server (an outside service that can't be had here). It listens on a
// loopback port and answers the key requests that com.lanteza.wms.drm.module.buydrm.BuyDRMUtils
// posts: POST <any path> with a non-empty request body or an asset=... query -> 200 and an XML answer
//   <EncryptionInfoResponse><Key name="KeyId"><Value>hex</Value></Key> ... </EncryptionInfoResponse>
// with the keys KeyId, ContentKey (Base64), Checksum (Base64), LicenseURL, DSID;
// neither -> 200 with <Key name="ErrorCode"><Value>1</Value></Key> and an ErrorDescription;
// GET -> 200 (ping). The key is derived from the request, so one request always gets one key.
// Run: java -cp target/classes com.lanteza.stubs.BuyDRMKeyServerStub [port]  (default 18093);
// the module is pointed at it by its service-URL property (http://127.0.0.1:18093/keys).
package com.lanteza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class BuyDRMKeyServerStub
{
	static String item(String name, String value)
	{
		return "<Key name=\"" + name + "\"><Value>" + value + "</Value></Key>\n";
	}

	public static HttpServer start(int port) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				String asset = EZDRMKeyServerStub.parseQuery(exchange.getRequestURI().getRawQuery()).get("asset");
				if (request.trim().length() == 0 && asset != null)
					request = "asset=" + asset;
				String body;
				if (!exchange.getRequestMethod().equals("POST"))
					body = "OK";
				else if (request.trim().length() == 0)
					body = "<EncryptionInfoResponse>\n" + item("ErrorCode", "1") + item("ErrorDescription", "no request body or asset") + "</EncryptionInfoResponse>\n";
				else
				{
					byte[] keyId = StubKeys.derive("buydrm-keyid:" + request, 16);
					byte[] contentKey = StubKeys.derive("buydrm-contentkey:" + request, 16);
					String host = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
					body = "<EncryptionInfoResponse>\n"
						+ item("KeyId", StubKeys.hex(keyId))
						+ item("ContentKey", StubKeys.base64(contentKey))
						+ item("Checksum", StubKeys.base64(StubKeys.checksum(contentKey, keyId)))
						+ item("LicenseURL", host + "/license")
						+ item("DSID", "stand-in")
						+ "</EncryptionInfoResponse>\n";
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18093;
		start(port);
		System.out.println("BuyDRM key server stand-in on http://127.0.0.1:" + port + "/keys");
	}
}
