/*
 * Runs the information and utility providers once each against HTTPTestExchange responses. The
 * body is then compared with values read afterwards from the same sources: the server connection
 * counters, a vhost registered for the test, the release info, and a stream manager that must
 * redirect. Because Server.getInstance() is shared, the counters must not change between the
 * request and the assertion.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.junit.Test;

public class HTTPProvidersTest
{
	@Test
	public void connectionInfoReportsServerConnectionCount()
	{
		HTTPTestExchange exchange = new HTTPTestExchange("GET", "connectioninfo", null, null);
		new HTTPConnectionInfo().onHTTPRequest(null, new FakeHTTPRequest(), exchange.response());

		// The body must be only the current count in decimal, with nothing around it.
		assertEquals("" + Server.getInstance().getConnectionCounter().getCurrent(), exchange.responseBody());
	}

	@Test
	public void connectionCountsStartWithServerCounters()
	{
		HTTPTestExchange exchange = new HTTPTestExchange("GET", "connectioncounts", null, null);
		new HTTPConnectionCountsXML().onHTTPRequest(null, exchange.request(), exchange.response());

		Server server = Server.getInstance();
		ConnectionCounter counter = server.getConnectionCounter();
		IOPerformanceCounter io = server.getIoPerformanceCounter();
		// The six values are joined with no separators, so the assertion requires the body to
		// begin with them written back to back in this order.
		String expected = "" + counter.getCurrent() + counter.getTotal() + counter.getTotalAccepted() + counter.getTotalRejected() + io.getMessagesInBytesRate() + io.getMessagesOutBytesRate();
		assertTrue(exchange.responseBody(), exchange.responseBody().startsWith(expected));
	}

	@Test
	public void serverInfoListsRunningVHost()
	{
		// The vhost is created under this name and removed in finally, so a failed assertion does
		// not leave it registered for later tests.
		IVHost vhost = VHostSingleton.getInstance("httpinfovhost", true);
		try
		{
			HTTPTestExchange exchange = new HTTPTestExchange("GET", "serverinfo", null, null);
			new HTTPServerInfoXML().onHTTPRequest(vhost, exchange.request(), exchange.response());

			assertTrue(exchange.responseBody(), exchange.responseBody().contains("httpinfovhost"));
		}
		finally
		{
			VHostSingleton.remove("httpinfovhost");
		}
	}

	@Test
	public void requestDebuggerEchoesEscapedHeadersAndParameters()
	{
		HTTPTestExchange exchange = new HTTPTestExchange("POST", "debug", "a=1", null);
		FakeHTTPRequest req = new FakeHTTPRequest().header("x-test", "<b>").parameter("a", "1").parameter("a", "\"2\"");
		new HTTPRequestDebugger().onHTTPRequest(null, req, exchange.response());

		String reason = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();
		// The prefix is expected twice. Each header name is followed by its value and each
		// parameter name by its values in order, with markup characters escaped: "<b>" becomes
		// "&lt;b&gt;" and "2" in double quotes becomes "&quot;2&quot;".
		assertEquals(reason + reason + "x-test&lt;b&gt;a1&quot;2&quot;", exchange.responseBody());
	}

	@Test
	public void streamManagerRedirectsWithoutSubPath()
	{
		HTTPStreamManager streamManager = new HTTPStreamManager();
		streamManager.setRequestFilters("streammanager");
		// setRequestFilters comes before init. A request for the bare filter path, with no
		// sub-path, must get a 302 and no body.
		streamManager.init();

		HTTPTestExchange exchange = new HTTPTestExchange("GET", "streammanager", null, null);
		streamManager.onHTTPRequest(null, exchange.request(), exchange.response());

		assertEquals(302, exchange.responseMessage.getResponseCode());
		assertEquals("", exchange.responseBody());
	}
}
