/*
 * Runs IO work on a fixed-size ThreadPoolExecutor backed by an unbounded LinkedBlockingQueue. init
 * must be called first. execute marks an IIORequest with state 1 and queues it, or drops it
 * silently when the pool is null (before init or after terminate); executeRaw uses the pool
 * directly and so throws NullPointerException in that case. The getters report 0 when not
 * initialized.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IOScheduler {
	
	public static final int DEFAULT_POOLSIZE = 20;
	
	private ThreadPoolExecutor pool = null;
	private LinkedBlockingQueue queue = null;
	
	private int threadCounter = 0;

	@NoMBean
	public void init(int poolSize)
	{		
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread t = null;
				try
				{
					t = new Thread(r);
					t.setPriority(Thread.NORM_PRIORITY);
					// threadCounter gives each new thread a numeric suffix in creation order: 1,
					// 2, 3 and so on.
					t.setName(Base64.regionMatches("",1-(-63))+(++threadCounter));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.startsWith(-27-16,"")+e.toString());
				}
				if (t == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.startsWith(47-61,""));
				
				return t;
			}
		}  

		SimpleThreadFactory threadFactory = new SimpleThreadFactory(); 
		
		queue = new LinkedBlockingQueue();
		
		// Core and maximum size are equal, so the 5000 ms keep-alive does not retire core threads,
		// and the unbounded queue makes extra tasks wait rather than be rejected.
		pool = new ThreadPoolExecutor(poolSize, poolSize, 5000, TimeUnit.MILLISECONDS, queue);
		
		pool.setThreadFactory(threadFactory);

	}
	
	@NoMBean
	public void terminate()
	{
		if (pool != null)
			pool.shutdown();
		// shutdown lets queued tasks finish; clearing pool turns later execute calls into no-ops,
		// while queue is kept so getQueueSize still reports.
		pool = null;
	}
	
	@NoMBean
	public void execute(IIORequest request)
	{
		if (pool != null)
		{
			// The request must implement Runnable, or the cast throws ClassCastException after its
			// state is already set.
			request.setState(1);
			pool.execute((Runnable)request);
		}
	}
	
	@NoMBean
	public void executeRaw(Runnable runnable)
	{
		pool.execute(runnable);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return pool;
	}

	public int getActiveCount()
	{
		if (pool != null)
			return pool.getActiveCount();
		return 0;
	}
	
	public int getPoolSize()
	{
		// Returns the configured maximum, which equals poolSize, not the number of live threads.
		if (pool != null)
			return pool.getMaximumPoolSize();
		return 0;
	}

	public int getQueueSize()
	{
		if (queue != null)
			return queue.size();
		return 0;
	}
	
	
}
