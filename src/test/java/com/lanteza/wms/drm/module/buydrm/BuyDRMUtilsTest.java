/*
 * Exercises the key-request helpers against a local HTTP key server stub started on a free port.
 * It sends a plain POST and reads the key values out of the XML answer. It then checks that isGood
 * tells a good key from an error answer. Each test gets its own stub, stopped afterwards.
 */
package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.stubs.BuyDRMKeyServerStub;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The request body, its charset, the method and the response element names of BuyDRMUtils.keyRequestFast
 * are hidden strings; the test starts behind them, at its HTTP client and its XML value reader.
 */
public class BuyDRMUtilsTest
{
	private HttpServer server = null;
	private String url = null;

	@Before
	public void startStandIn() throws Exception
	{
		// Port 0 lets the stub pick a free port; the URL is built from the address it actually
		// bound.
		server = BuyDRMKeyServerStub.start(0);
		url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/keys";
	}

	@After
	public void stopStandIn()
	{
		server.stop(0);
	}

	private static String value(StringBuilder xml, String name)
	{
		// Finds the Key element with the given name attribute and returns the text between the
		// Value tags inside it; a key that is not there gives null, as the ErrorCode checks show.
		return BuyDRMUtils.fastGetXMLValue(xml, "<Key name=\"" + name + "\">", "</Key>", "<Value>", "</Value>");
	}

	@Test
	public void getsKeyFromStandIn() throws Exception
	{
		// With the asset parameter the stub answers with a key; without it, as in the next test,
		// it answers with ErrorCode 1.
		BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(url + "?asset=a1", "POST", 5000, null, null, 1048576);
		assertEquals(200, response.statusCode);

		StringBuilder xml = new StringBuilder(new String(response.body, "UTF-8"));
		BuyDRMKeyResponse keyResponse = new BuyDRMKeyResponse();
		// isGood is judged on these fields only, so they are filled one by one from the XML.
		keyResponse.code = response.statusCode;
		keyResponse.keyId = value(xml, "KeyId");
		keyResponse.contentKey = value(xml, "ContentKey");
		keyResponse.keyChecksum = value(xml, "Checksum");
		keyResponse.licenseURL = value(xml, "LicenseURL");
		assertNull(value(xml, "ErrorCode"));
		assertEquals(true, keyResponse.isGood());

		// The key ID is hex, so 16 bytes are 32 characters; the content key is Base64, where 16
		// bytes are 24 characters with padding; the checksum decodes to 8 bytes.
		byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId);
		byte[] contentKey = Base64.decode(keyResponse.contentKey);
		assertEquals(16, keyId.length);
		assertEquals(16, contentKey.length);
		assertEquals(8, Base64.decode(keyResponse.keyChecksum).length);
	}

	@Test
	public void errorAnswerIsNotAGoodKey() throws Exception
	{
		// No asset parameter here, so the stub answers with ErrorCode 1 instead of a key.
		BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(url, "POST", 5000, null, null, 1048576);
		StringBuilder xml = new StringBuilder(new String(response.body, "UTF-8"));
		assertEquals("1", value(xml, "ErrorCode"));

		// The fields filled from the error answer are not enough for isGood.
		BuyDRMKeyResponse keyResponse = new BuyDRMKeyResponse();
		keyResponse.code = response.statusCode;
		keyResponse.contentKey = value(xml, "ContentKey");
		assertEquals(false, keyResponse.isGood());

		// a request body can't be sent as things stand: its charset name is hidden, so no answer is read
		assertNull(BuyDRMUtils.httpRequest(url, "POST", 5000, "<KeyRequest/>", null, 1048576).body);

		// the request as the module sends it: its method name is hidden, so no key comes back
		BuyDRMKeyResponse sent = BuyDRMUtils.keyRequestFast(url, "a1", "s1", "", "k1", "c1", 2000);
		assertEquals(false, sent.isGood());
	}
}
