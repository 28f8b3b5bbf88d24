package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ModuleClientCallsTest
{
	private static final String NAME = "modulecalls";

	private static IClient client(final Object... answers)
	{
		return (IClient)Proxy.newProxyInstance(ModuleClientCallsTest.class.getClassLoader(), new Class<?>[]{IClient.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				for (int i = 0; i < answers.length; i += 2)
				{
					if (method.getName().equals(answers[i]))
						return answers[i + 1];
				}
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return Integer.valueOf(0);
				if (type == long.class)
					return Long.valueOf(0);
				return null;
			}
		});
	}

	// a call's parameters: name, result id 0 (no result is sent back), the command object, then the arguments
	private static AMFDataList call(String name, AMFDataItem... args)
	{
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem(name));
		params.add(new AMFDataItem(0.0));
		params.add(new AMFDataObj());
		for (AMFDataItem arg : args)
			params.add(arg);
		return params;
	}

	@Test
	public void aFalseFourthConnectParameterAsksNoBandwidthCheck()
	{
		WMSProperties properties = new WMSProperties();
		new ModuleFLVPlayback().onConnect(client("getProperties", properties), null, call("connect", new AMFDataItem(false)));
		assertEquals(Boolean.FALSE, properties.get(""));
	}

	@Test
	public void streamLengthsLookUpEachNameOfTheArray() throws Exception
	{
		File home = Files.createTempDirectory("lanteza-home").toFile();
		new File(home, "conf").mkdirs();
		System.setProperty(Bootstrap.HOME_PROPERTY, home.getPath());
		Server.clearInstance();
		Server server = Server.getInstance();
		VHostSingleton.setServer(server);
		VHostItem item = new VHostItem();
		item.setName(NAME);
		item.setConfigDir(home.getPath());
		server.getVHostList().getVHostMap().put(NAME, item);
		try
		{
			server.startVHost(NAME);
			IVHost vhost = VHostSingleton.getInstance(NAME);
			new File(vhost.getHomePath() + NAME).mkdirs();
			IApplicationInstance appInstance = vhost.getApplication(NAME).getAppInstance("_definst_");
			final List<String> names = new ArrayList<String>();
			((ApplicationInstance)appInstance).setStreamNameAliasProvider(new IMediaStreamNameAliasProvider()
			{
				public String resolvePlayAlias(IApplicationInstance instance, String name)
				{
					names.add(name);
					return null;
				}

				public String resolveStreamAlias(IApplicationInstance instance, String name)
				{
					return name;
				}
			});

			AMFDataMixedArray streams = new AMFDataMixedArray();
			streams.put("0", new AMFDataItem("first.mp3"));
			streams.put("1", new AMFDataItem("second.mp3"));
			AMFDataList params = call("getStreamLength");
			params.add(streams);
			ModuleCore.getStreamLength(client("getAppInstance", appInstance, "getVHost", vhost), null, params);

			assertEquals(Arrays.asList("first.mp3", "second.mp3"), names);
		}
		finally
		{
			if (VHostSingleton.getInstance(NAME) != null)
				server.stopVHost(NAME);
			Server.clearInstance();
			System.clearProperty(Bootstrap.HOME_PROPERTY);
		}
	}
}
