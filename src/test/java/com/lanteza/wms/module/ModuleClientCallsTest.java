package com.lanteza.wms.module;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.TestVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ModuleClientCallsTest
{
	private static final String NAME = "modulecalls";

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
		new ModuleFLVPlayback().onConnect(stub(IClient.class, answers("getProperties", properties)), null, call("connect", new AMFDataItem(false)));
		assertEquals(Boolean.FALSE, properties.get(""));
	}

	@Test
	public void streamLengthsLookUpEachNameOfTheArray() throws Exception
	{
		try
		{
			IVHost vhost = TestVHost.start(NAME);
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
			ModuleCore.getStreamLength(stub(IClient.class, answers("getAppInstance", appInstance, "getVHost", vhost)), null, params);

			assertEquals(Arrays.asList("first.mp3", "second.mp3"), names);
		}
		finally
		{
			TestVHost.stop(NAME);
		}
	}
}
