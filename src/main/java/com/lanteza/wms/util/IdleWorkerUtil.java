/*
 * Runs a background thread that calls onIdle on each registered client and then sleeps for the
 * rest of the poll period. Registering, unregistering and halt are synchronized on the worker.
 * Each pass of run copies the client list under the same lock, so clients can be added or removed
 * while a pass is in progress. The run thread writes the timing statistics, and the getters expose
 * them.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	
	/**
	 * Cleared only by halt. run checks it after each client call and again before and after
	 * sleeping.
	 */
	private boolean running = true;
	private List<IIdleNotify> notifyClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

	public IdleWorkerUtil(int index, int pollFreq, int outgoingPacketPeriod)
	{
		// The thread name is a prefix followed by the index, so workers with different indexes get
		// different names.
		super(FileChunk.startsWith(-64 - 63, "") + index);
		this.index = index;
		this.pollFreq = pollFreq;
	}

	public synchronized void halt()
	{
		this.running = false;
	}

	@NoMBean
	public synchronized void registerIdleClient( IIdleNotify client )
	{
		this.notifyClients.add(client);
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient( IIdleNotify client )
	{
		this.notifyClients.remove(client);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		while (true)
		{
			// Clients are called from this snapshot outside the lock. A client registered or
			// removed during a pass is therefore seen, or dropped, only on the next pass.
			List<IIdleNotify> currentClients = new ArrayList<IIdleNotify>();
			try
			{
				currentClients.clear();
				synchronized(this)
				{
					currentClients.addAll(this.notifyClients);
				}

				// Every client in a pass receives this same start timestamp.
				long processingStartTime = System.currentTimeMillis();
                for(IIdleNotify client : currentClients)
				{
					if(client != null)
					{
						try
						{
							client.onIdle(processingStartTime);
						}
						catch(Exception ex)
						{
							// a failing client is logged and does not stop the others
							WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.startsWith(52 + 17, "") + ex.toString());
						}
						// After halt, the pass stops once the client currently being called
						// returns.
						if(!running)
							break;
					}
				}
				
				//calculate the processing time, find out how long to sleep before next run
				lastProcessingTime = (int)(System.currentTimeMillis() - processingStartTime );
				if(lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
				
				// Example: with pollFreq 100 and a 30 ms pass, the thread sleeps 70 ms. With a 98
				// ms pass, 2 is below the default minimum of 5, so fellBehindCount goes up and the
				// thread sleeps 5 ms.
				int waitTime = pollFreq - lastProcessingTime ;
				int minimumWait = this.getMinimumWaitTime();
				if ( waitTime < minimumWait )
				{
					fellBehindCount++ ;
					waitTime = minimumWait;
				}
				if (!running)
					return;
				currentClients.clear();
				
				if(waitTime > 0)
					sleep(waitTime);
				
				if(!running)
					return;
			}
			catch (InterruptedException ie)
			{
				// An interrupt is logged and the loop keeps going, so only halt ends the thread.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.regionMatches("", 565 / 178) + ie.toString());
			}
		}
	}
}
