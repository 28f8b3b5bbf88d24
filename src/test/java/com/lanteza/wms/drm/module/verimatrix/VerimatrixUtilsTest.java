/*
 * Drives VerimatrixUtils.httpRequest against a local stub server and wraps the raw status and body
 * in a VerimatrixKeyResponse to check isGoodKey. A request with resource, type and position gets a
 * 16-byte key and a Location header, while one with only resource gets 400 and no good key. The
 * request builder vermatrixKeyFileRequest is also called against the same server, and its response
 * is expected to carry code 0.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.stubs.VerimatrixKeyServerStub;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The key server URLs, request methods and header names of VerimatrixUtils are hidden strings, so its
 * request builders don't reach a server; the test starts behind them, at its HTTP client.
 */
public class VerimatrixUtilsTest
{
	private HttpServer server = null;
	private String base = null;

	@Before
	public void startStandIn() throws Exception
	{
		// base holds scheme, host and port but no path, so each test appends its own path and
		// query.
		server = VerimatrixKeyServerStub.start(0);
		base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	@After
	public void stopStandIn()
	{
		server.stop(0);
	}

	@Test
	public void getsKeyFromStandIn()
	{
		// The query names resource, type and position; the next test shows that without type and
		// position the stub answers 400 instead.
		VerimatrixUtils.HTTPInternalResponse response = VerimatrixUtils.httpRequest(base + "/key?resource=7&type=live&position=2", "GET", 5000, null, null, 1048576);

		VerimatrixKeyResponse keyResponse = new VerimatrixKeyResponse();
		keyResponse.code = response.statusCode;
		keyResponse.key = response.body;
		assertTrue(keyResponse.isGoodKey());
		assertEquals(16, keyResponse.key.length);
		// Headers come back as a map from the exact header name to a list of values, and the stub
		// points Location at the key path without its query.
		List<String> location = response.headers.get("Location");
		assertNotNull(location);
		assertEquals(base + "/key", location.get(0));
	}

	@Test
	public void errorAnswersAreNoKey()
	{
		VerimatrixUtils.HTTPInternalResponse response = VerimatrixUtils.httpRequest(base + "/key?resource=7", "GET", 5000, null, null, 1048576);
		VerimatrixKeyResponse keyResponse = new VerimatrixKeyResponse();
		keyResponse.code = response.statusCode;
		keyResponse.key = response.body;
		assertEquals(400, keyResponse.code);
		assertFalse(keyResponse.isGoodKey());

		// the request builder as it stands: its URL pieces are hidden, so no server is reached
		VerimatrixKeyResponse built = VerimatrixUtils.vermatrixKeyFileRequest(server.getAddress().getAddress().getHostAddress(), server.getAddress().getPort(), 2000, false, 7, "live", 2);
		// The builder's response is expected to hold code 0, and isGoodKey must reject it just as
		// it rejects the 400 answer above.
		assertEquals(0, built.code);
		assertFalse(built.isGoodKey());
	}
}
