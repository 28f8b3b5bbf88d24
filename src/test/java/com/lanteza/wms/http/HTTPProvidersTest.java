package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HTTPProvidersTest
{
	@Test
	public void connectionInfoReportsServerConnectionCount()
	{
		HTTPTestExchange exchange = new HTTPTestExchange("GET", "connectioninfo", null, null);
		new HTTPConnectionInfo().onHTTPRequest(null, new FakeHTTPRequest(), exchange.response());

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
		String expected = "" + counter.getCurrent() + counter.getTotal() + counter.getTotalAccepted() + counter.getTotalRejected() + io.getMessagesInBytesRate() + io.getMessagesOutBytesRate();
		assertTrue(exchange.responseBody(), exchange.responseBody().startsWith(expected));
	}

	@Test
	public void serverInfoListsRunningVHost()
	{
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
		assertEquals(reason + reason + "x-test&lt;b&gt;a1&quot;2&quot;", exchange.responseBody());
	}

	@Test
	public void streamManagerRedirectsWithoutSubPath()
	{
		HTTPStreamManager streamManager = new HTTPStreamManager();
		streamManager.setRequestFilters("streammanager");
		streamManager.init();

		HTTPTestExchange exchange = new HTTPTestExchange("GET", "streammanager", null, null);
		streamManager.onHTTPRequest(null, exchange.request(), exchange.response());

		assertEquals(302, exchange.responseMessage.getResponseCode());
		assertEquals("", exchange.responseBody());
	}

	private static Object fake(Class<?> type, final Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (answers.containsKey(method.getName()))
				return answers.get(method.getName());
			if (method.getReturnType() == List.class)
				return Collections.emptyList();
			if (method.getReturnType() == boolean.class)
				return false;
			return method.getReturnType().isPrimitive() ? 0 : null;
		});
	}

	@Test
	public void streamManagerListEscapesMediaCasterStreamNames() throws Exception
	{
		final Map<String, Object> instanceAnswers = new HashMap<String, Object>();
		IApplicationInstance appInstance = (IApplicationInstance)fake(IApplicationInstance.class, instanceAnswers);
		instanceAnswers.put("getStreams", new MediaStreamMap(appInstance));
		instanceAnswers.put("getMediaCasterStreams", new MediaCasterStreamMap(appInstance)
		{
			public MediaCasterStreamManager getStreamManager()
			{
				return new MediaCasterStreamManager(this)
				{
					public List<String> getStreamList()
					{
						return Arrays.asList("<b>cam");
					}
				};
			}
		});
		IApplication app = (IApplication)fake(IApplication.class, Map.of("getAppInstanceNames", Arrays.asList("inst"), "getAppInstance", appInstance));
		IVHost vhost = (IVHost)fake(IVHost.class, Map.of("getName", "vh", "getApplicationFolderNames", Arrays.asList("app"), "getApplication", app));

		HTTPStreamManager streamManager = new HTTPStreamManager();
		streamManager.setRequestFilters("streammanager");
		streamManager.init();
		Field template = HTTPStreamManager.class.getDeclaredField("template");
		template.setAccessible(true);
		template.set(streamManager, "page");
		HTTPTestExchange exchange = new HTTPTestExchange("GET", "streammanager", null, null);
		streamManager.onHTTPRequest(vhost, new FakeHTTPRequest().header("", "streammanager/"), exchange.response());

		String page = exchange.responseBody();
		assertTrue(page, page.contains("&lt;b&gt;cam"));
		assertFalse(page, page.contains("<b>"));
	}
}
