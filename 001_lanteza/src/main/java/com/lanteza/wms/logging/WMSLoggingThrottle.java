package com.lanteza.wms.logging;

public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 10000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLogTime = -1;
	private long suppressedCount = 0;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (this.lastLogTime < 0 || (now - this.lastLogTime) >= this.interval)
		{
			this.lastLogTime = now;
			this.suppressedCount = 0;
			return true;
		}
		this.suppressedCount++;
		return false;
	}

	public synchronized long getSuppressedCount()
	{
		return this.suppressedCount;
	}
}
