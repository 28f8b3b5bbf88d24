/*
 * Starts a stub key server on a free port before each test, builds its key URL from the bound
 * address, and checks what EZDRMUtils.keyRequest returns for a matching account, a wrong password
 * and a port with nothing listening. The server is stopped after each test, so every test gets a
 * fresh one.
 */
package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.stubs.EZDRMKeyServerStub;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EZDRMUtilsTest
{
	private HttpServer server = null;
	private String serviceUrl = null;

	@Before
	public void startStandIn() throws Exception
	{
		// Port 0 lets the system pick a free port, and the stub is started for the single account
		// user1 with secret1.
		server = EZDRMKeyServerStub.start(0, "user1", "secret1");
		InetSocketAddress address = server.getAddress();
		serviceUrl = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/key";
	}

	@After
	public void stopStandIn()
	{
		server.stop(0);
	}

	@Test
	public void getsKeyFromStandIn() throws Exception
	{
		EZDRMKeyResponse response = EZDRMUtils.keyRequest(serviceUrl, "user1", "secret1", 5000);

		assertEquals(200, response.code);
		// The key ID comes back as a hex string and the content key and checksum as Base64, so the
		// lengths are checked after decoding: 16 bytes for the key ID and the key, 8 for the
		// checksum.
		byte[] keyId = BufferUtils.decodeHexString(response.keyId);
		byte[] contentKey = Base64.decode(response.contentKey);
		assertEquals(16, keyId.length);
		assertEquals(16, contentKey.length);
		assertEquals(8, Base64.decode(response.keyChecksum).length);
		assertEquals(serviceUrl.replace("/key", "/license"), response.licenseURL);
	}

	@Test
	public void refusedAccountOrNoServerGivesNoKey() throws Exception
	{
		// A refused password gives null, not a response carrying an error code.
		assertNull(EZDRMUtils.keyRequest(serviceUrl, "user1", "wrong", 5000));
		// Starting a server and stopping it at once leaves a port with nothing listening, so this
		// request fails to connect and must also give null.
		HttpServer stopped = EZDRMKeyServerStub.start(0, "user1", "secret1");
		int port = stopped.getAddress().getPort();
		stopped.stop(0);
		assertNull(EZDRMUtils.keyRequest("http://" + stopped.getAddress().getAddress().getHostAddress() + ":" + port + "/key", "user1", "secret1", 2000));
	}
}
