/*
 * Runs a background thread that calls the host's doWatchdog once per interval and counts each
 * pass, until halt is called.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int intervalMillis = 1000;
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int intervalMillis)
	{
		super(vhost);
		this.vhost = vhost;
		this.intervalMillis = intervalMillis;
	}
 
	/**
	 * Only clears the flag. The loop checks it after its current sleep, so stopping can lag by up
	 * to one interval plus one watchdog pass, for example about 1000 ms plus the doWatchdog time
	 * at the default interval.
	 */
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(37 * 45, ""));
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(22 - 27, ""));

		while (true)
		{
			// Any exception, including an interrupt during sleep, is caught and the loop carries
			// on; only halt ends it.
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(18 + 40, "") + vhost);

				// Counted before the null check, so passes made with no host still increase
				// runCount.
				runCount++;
				if(vhost != null)
					vhost.doWatchdog();
				
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(9 * 51, "") + intervalMillis);
				Thread.currentThread().sleep(intervalMillis);
				
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(41 - -56, "") + running);

				synchronized (this)
				{
					if (!running)
					{
						if (debug)
							WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", -74 + 90));
						break;
					}
				}
			}
			catch (Exception e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.regionMatches("", 737 / 169) + e.toString());
			}
		}
	}
}
