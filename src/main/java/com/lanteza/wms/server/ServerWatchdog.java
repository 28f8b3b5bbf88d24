/*
 * Background thread that calls doWatchdog on the server, sleeps for the given interval in
 * milliseconds and repeats until halt is called. halt and the loop's check of running both
 * synchronize on this object, so the loop sees the flag change. Logging runs only when debug is
 * true.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;
	
	public ServerWatchdog(IServer server, int wait)
	{
		super(Base64.regionMatches("", 29 * 33));
		this.server = server;
		this.interval = wait;
	}
	
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("",  84 + 7));
		
		running = false;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(202, ""));
			
		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(481 / 95, "") + server);
				if (server != null)
				{
					((Server)server).doWatchdog();
				}

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(221, "") + interval);	
				
				Thread.currentThread();
				Thread.sleep(interval);
				
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 833) + running);	
				
				// running is checked only after the sleep, so halt takes effect up to one interval
				// later, without an extra doWatchdog call.
				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (InterruptedException e)
			{		
				// An interruption only ends the current sleep; the loop skips the running check
				// and calls doWatchdog again.
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.startsWith(554 / 168, "") + e.toString());
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 42 - 44));

		return;
	}
}
