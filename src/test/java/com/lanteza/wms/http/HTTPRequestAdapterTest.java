/*
 * Drives HTTPRequestAdapter.service with a HostPort whose providers were added in a set order, to
 * show how the adapter picks a provider. A provider with no request filters is passed over for a
 * path it does not match. A provider that throws does not end the request, because the next
 * matching provider still writes the answer. HTTPServerVersion's body is the product name and
 * version with the build number, written twice.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

public class HTTPRequestAdapterTest
{
	/**
	 * Records that it was reached before throwing, so a test can tell a skipped provider from a
	 * failing one.
	 */
	static class FailingProvider extends HTTProvider2Base
	{
		boolean called = false;

		public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
		{
			called = true;
			throw new IllegalStateException("provider failure");
		}
	}

	@Test
	public void serverVersionAnswersThroughHostPortProviders()
	{
		HostPort hostPort = new HostPort();

		FailingProvider unfiltered = new FailingProvider();
		unfiltered.setRequestFilters(null);
		unfiltered.init();
		hostPort.addHttpProvider(unfiltered);

		HTTPServerVersion version = new HTTPServerVersion();
		version.setRequestFilters("serverversion");
		version.init();
		hostPort.addHttpProvider(version);

		HTTPTestExchange exchange = new HTTPTestExchange("GET", "serverversion", null, hostPort);
		HTTPRequestAdapter.service(exchange.requestMessage, exchange.responseMessage);

		// The provider added first had no filters and was never called, so a null filter list does
		// not match this path.
		assertFalse(unfiltered.called);
		String versionInfo = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();
		assertEquals(versionInfo + versionInfo, exchange.responseBody());
	}

	@Test
	public void providerErrorPassesRequestToNextProvider()
	{
		HostPort hostPort = new HostPort();

		FailingProvider failing = new FailingProvider();
		// Both providers share the filter x, so after the first one throws, the adapter falls
		// through to the second.
		failing.setRequestFilters("x");
		failing.init();
		hostPort.addHttpProvider(failing);

		HTTPServerVersion version = new HTTPServerVersion();
		version.setRequestFilters("x");
		version.init();
		hostPort.addHttpProvider(version);

		HTTPTestExchange exchange = new HTTPTestExchange("GET", "x", null, hostPort);
		HTTPRequestAdapter.service(exchange.requestMessage, exchange.responseMessage);

		String versionInfo = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();
		assertEquals(versionInfo + versionInfo, exchange.responseBody());
	}
}
