package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	@Test
	public void messageArrivingWhileAnotherIsHandledIsQueuedInOrder() throws Exception
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return null;
			}
		});
		final RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance);
		Field transportMode = RTPSessionDescriptionDataProviderBasicRTSPWorker.class.getDeclaredField("transportMode");
		transportMode.setAccessible(true);
		transportMode.set(worker, RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE);

		// the track on channel 0 holds the first packet until the second has arrived
		final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());
		final CountDownLatch first = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		IRTPMessageHandler handler = new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress address, byte[] message, int offset, int length)
			{
				received.add(message[offset] & 0xff);
				first.countDown();
				try
				{
					release.await(5, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		Field holders = RTPSessionDescriptionDataProviderBasicRTSPWorker.class.getDeclaredField("trackHoldersByPort");
		holders.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<Integer, Object> trackHolders = (Map<Integer, Object>)holders.get(worker);
		trackHolders.put(0, worker.new TrackHolder(handler));

		Thread reader = new Thread()
		{
			public void run()
			{
				worker.onMessage(null, ByteBuffer.wrap(new byte[] {0x24, 0, 0, 1, 1}));
			}
		};
		reader.start();
		assertEquals(true, first.await(5, TimeUnit.SECONDS));
		worker.onMessage(null, ByteBuffer.wrap(new byte[] {0x24, 0, 0, 1, 2}));
		release.countDown();
		reader.join(5000);
		assertEquals("[1, 2]", received.toString());
	}
}
