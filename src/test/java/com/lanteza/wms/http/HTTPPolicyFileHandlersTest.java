/*
 * Tests the crossdomain and client access policy handlers against a policy file in a temporary
 * folder. Each test points a handler at the file through its properties, sets how often it may
 * re-read the file, and sends one or two GET requests through HTTPTestExchange. It then checks the
 * boolean result and the body written, which is the file content followed by a newline. Rewriting
 * the file between requests shows whether the second answer comes from disk or from the handler's
 * cache.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPPolicyFileHandlersTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Puts the file's absolute path under the single property key the handlers are given; the file
	 * need not exist.
	 */
	private WMSProperties pathProperties(File file)
	{
		WMSProperties props = new WMSProperties();
		props.setProperty("", file.getAbsolutePath());
		return props;
	}

	@Test
	public void crossdomainServesFileAndRereadsAfterReadFrequency() throws Exception
	{
		File file = folder.newFile("crossdomain.xml");
		Files.write(file.toPath(), "<cross-domain-policy/>".getBytes(StandardCharsets.UTF_8));

		HTTPCrossdomainHandler handler = new HTTPCrossdomainHandler();
		handler.setProperties(pathProperties(file));
		// With a frequency of -1 the handler reads the file again on the second request, so that
		// request sees the rewritten content.
		handler.setReadFrequency(-1);

		HTTPTestExchange first = new HTTPTestExchange("GET", "crossdomain.xml", null, null);
		assertTrue(handler.handleCrossdomainRequest(null, first.request(), first.response()));
		assertEquals("<cross-domain-policy/>\n", first.responseBody());

		Files.write(file.toPath(), "<changed/>".getBytes(StandardCharsets.UTF_8));
		HTTPTestExchange second = new HTTPTestExchange("GET", "crossdomain.xml", null, null);
		assertTrue(handler.handleCrossdomainRequest(null, second.request(), second.response()));
		assertEquals("<changed/>\n", second.responseBody());
	}

	@Test
	public void crossdomainWithoutFileIsNotHandled()
	{
		HTTPCrossdomainHandler handler = new HTTPCrossdomainHandler();
		handler.setProperties(pathProperties(new File(folder.getRoot(), "missing.xml")));

		HTTPTestExchange exchange = new HTTPTestExchange("GET", "crossdomain.xml", null, null);
		// With no file the handler returns false and writes no body, which leaves the request for
		// another handler.
		assertFalse(handler.handleCrossdomainRequest(null, exchange.request(), exchange.response()));
		assertEquals("", exchange.responseBody());
	}

	@Test
	public void clientAccessPolicyKeepsCachedContentWithinReadFrequency() throws Exception
	{
		File file = folder.newFile("clientaccesspolicy.xml");
		Files.write(file.toPath(), "<access-policy/>".getBytes(StandardCharsets.UTF_8));

		HTTPClientAccessPolicyHandler handler = new HTTPClientAccessPolicyHandler();
		handler.setProperties(pathProperties(file));
		// A frequency this large is not reached between the two requests, so the second answer is
		// the first content from the cache, although the file was rewritten.
		handler.setReadFrequency(3600000);

		HTTPTestExchange first = new HTTPTestExchange("GET", "clientaccesspolicy.xml", null, null);
		assertTrue(handler.handleClientAccessPolicyRequest(null, first.request(), first.response()));
		assertEquals("<access-policy/>\n", first.responseBody());

		Files.write(file.toPath(), "<changed/>".getBytes(StandardCharsets.UTF_8));
		HTTPTestExchange second = new HTTPTestExchange("GET", "clientaccesspolicy.xml", null, null);
		assertTrue(handler.handleClientAccessPolicyRequest(null, second.request(), second.response()));
		assertEquals("<access-policy/>\n", second.responseBody());
	}
}
