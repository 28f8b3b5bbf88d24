package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.TestVHost;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The RTP caster's reconnector on a started vhost. The data provider's class name is a hidden setting, so the
 * configured class can't be loaded and the caster runs without a provider, as it does in a run from the start.
 */
public class RTPMediaCasterTest
{
	private static final String NAME = "rtpcaster";

	private static void waitFor(List<String> events, String event, int count) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 8000;
		while (Collections.frequency(events, event) < count && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	@Test
	public void reconnectorReportsFailuresAndEndsAfterAnError() throws Exception
	{
		try
		{
			IVHost vhost = TestVHost.start(NAME);
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
			IApplicationInstance appInstance = vhost.getApplication(NAME).getAppInstance("_definst_");
			final List<String> events = Collections.synchronizedList(new ArrayList<String>());
			IMediaCasterNotify2 listener = (IMediaCasterNotify2)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaCasterNotify2.class}, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("hashCode"))
						return System.identityHashCode(proxy);
					if (method.getName().equals("equals"))
						return proxy == args[0];
					events.add(method.getName());
					return null;
				}
			});
			appInstance.addMediaCasterListener(listener);

			// without a provider there is no session description: the attempt fails and the reconnector goes on
			MediaCasterItem casterDef = new MediaCasterItem("rtp", "live", RTPMediaCaster.class.getName());
			RTPMediaCaster caster = (RTPMediaCaster)appInstance.getMediaCasterStreams().acquire("cam1.sdp", casterDef).getMediaCaster();
			caster.setReconnectWaitTime(200);
			waitFor(events, "onConnectFailure", 1);
			assertTrue(events.toString(), events.contains("onConnectFailure"));

			// a provider that fails ends that reconnector; the next connect starts another
			Field dataProvider = RTPMediaCaster.class.getDeclaredField("dataProvider");
			dataProvider.setAccessible(true);
			dataProvider.set(caster, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRTPSessionDescriptionDataProvider.class}, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("getSessionDescriptionData"))
						throw new IllegalStateException("no description");
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}
			}));
			int starts = Collections.frequency(events, "onConnectStart");
			waitFor(events, "onConnectStart", starts + 1);
			Thread.sleep(300);
			starts = Collections.frequency(events, "onConnectStart");
			caster.connect();
			waitFor(events, "onConnectStart", starts + 1);
			assertEquals(starts + 1, Collections.frequency(events, "onConnectStart"));
			caster.disconnect();
		}
		finally
		{
			TestVHost.stop(NAME);
		}
	}
}
