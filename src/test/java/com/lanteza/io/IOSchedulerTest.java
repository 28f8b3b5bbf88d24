package com.lanteza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IOSchedulerTest
{
	/** More requests than threads: the pool size given to init bounds the threads, the rest wait in the queue and run later. */
	@Test(timeout = 10000)
	public void runsNoMoreRequestsAtOnceThanThePoolSize() throws Exception
	{
		IOScheduler ioScheduler = new IOScheduler();
		ioScheduler.init(2);
		final AtomicInteger running = new AtomicInteger();
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(3);
		try
		{
			for (int i = 0; i < 3; i++)
			{
				ioScheduler.executeRaw(new Runnable()
				{
					public void run()
					{
						running.incrementAndGet();
						try
						{
							release.await();
						}
						catch (InterruptedException e)
						{
						}
						done.countDown();
					}
				});
			}
			while (running.get() < 2)
				Thread.sleep(10);
			Thread.sleep(200);
			assertEquals(2, running.get());
			assertEquals(1, ioScheduler.getQueueSize());

			release.countDown();
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			release.countDown();
			ioScheduler.terminate();
		}
	}
}
