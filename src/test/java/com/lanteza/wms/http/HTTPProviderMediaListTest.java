/*
 * Checks two paths through HTTPProviderMediaList.onHTTPRequest. A request naming no stream gets
 * status 404 and an empty body. A policy file request is answered by the provider's crossdomain
 * handling, which reads the file path from the provider's properties and replies with status 200
 * and the file content plus a newline.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPProviderMediaListTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void requestWithoutStreamIsNotFound()
	{
		HTTPTestExchange exchange = new HTTPTestExchange("GET", "medialist", null, null);
		new HTTPProviderMediaList().onHTTPRequest(null, exchange.request(), exchange.response());

		assertEquals(404, exchange.responseMessage.getResponseCode());
		assertEquals("", exchange.responseBody());
	}

	@Test
	public void policyFileRequestIsPassedToCrossdomainHandler() throws Exception
	{
		File file = folder.newFile("crossdomain.xml");
		Files.write(file.toPath(), "<cross-domain-policy/>".getBytes(StandardCharsets.UTF_8));
		WMSProperties props = new WMSProperties();
		props.setProperty("", file.getAbsolutePath());

		HTTPProviderMediaList provider = new HTTPProviderMediaList();
		provider.setProperties(props);

		HTTPTestExchange exchange = new HTTPTestExchange("GET", "crossdomain.xml", null, null);
		// Only the response side of the exchange is used here; the request is a FakeHTTPRequest
		// carrying the policy file name in a header.
		provider.onHTTPRequest(null, new FakeHTTPRequest().header("", "crossdomain.xml"), exchange.response());

		assertEquals(200, exchange.responseMessage.getResponseCode());
		assertEquals("<cross-domain-policy/>\n", exchange.responseBody());
	}
}
