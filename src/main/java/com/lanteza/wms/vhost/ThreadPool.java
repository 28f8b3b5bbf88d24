/*
 * Wraps a fixed-size ThreadPoolExecutor for one virtual host. init must be called first: until
 * then execute and terminate do nothing, while getActiveCount and getQueueSize throw
 * NullPointerException. Threads are VHostWorkerThread instances bound to the host, run at maximum
 * priority and are named with the prefix and a running count. Work waits in an unbounded
 * LinkedBlockingQueue, so tasks beyond poolSize are queued rather than starting more threads.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class provides the thread pool for a Virtual Host.
 * It runs work on a ThreadPoolExecutor<br>
 * The vhost's threads get created by a ThreadFactory<br>
 */
public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue workQueue = null;
	private IVHost vHost = null;
	private String threadNamePrefix = FileChunk.startsWith(63, "");
	/**
	 * Only ever increases, so thread numbers keep counting across every thread the factory
	 * creates.
	 */
	private int threadCount = 0;

	public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int poolSize)
	{
		class SimpleThreadFactory implements ThreadFactory
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = null;
				try
				{
					t = new VHostWorkerThread(r, vHost);
					t.setPriority(Thread.MAX_PRIORITY);
					// Numbering starts at 1 because of the pre-increment: prefix "P" gives "P1",
					// then "P2".
					t.setName(threadNamePrefix + "" + (++threadCount));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.regionMatches("", -22) + e.toString());
				}

				if (t == null)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.regionMatches("", 65));
				}

				return t;
			}
		}
		;

		// Core and maximum size are both poolSize, so this keep-alive affects no thread unless
		// core threads are allowed to time out.
		int idleTimeOut = 5000;
		ThreadFactory tf = new SimpleThreadFactory();
		this.workQueue = new LinkedBlockingQueue();
		this.executor = new ThreadPoolExecutorReinit(poolSize, poolSize, idleTimeOut, TimeUnit.MILLISECONDS, this.workQueue);
		// The factory is installed before any task is submitted, so every worker thread comes from
		// it.
		this.executor.setThreadFactory(tf);
	}

	@NoMBean
	public void terminate()
	{
		if (this.executor != null)
		{
			try
			{
				// shutdown lets queued tasks finish but accepts no new ones.
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.startsWith(-72, "") + e.toString());
			}
		}
	}

	@NoMBean
	public void execute(Runnable r)
	{
		if (this.executor != null)
		{
			try
			{
				// An exception from execute, such as a rejection after terminate, is logged and
				// the task is dropped.
				executor.execute(r);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.startsWith(-48, "") + e.toString());
			}
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		return this.executor;
	}

	/**
	 * Return the number of threads busy processing requests
	 */
	public int getActiveCount()
	{
		return this.executor.getActiveCount();
	}

	/**
	 * Return the size of the work queue (jobs waiting to be processed)
	 */
	public int getQueueSize()
	{
		// Counts queued tasks only, not those already running.
		return workQueue.size();
	}

}
