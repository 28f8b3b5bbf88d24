/*
 * Holds one encode session's name and setup flag. The flag is guarded by a lock that setLock can
 * replace, letting several objects share one monitor.
 */
package com.lanteza.wms.transcoder.model;

// what the audio, video and data encode sessions share: the destination name, the lock and the setup flag
public class TranscoderSessionEncodeBase
{
	private String name = null;
	protected Object lock = new Object();
	private boolean setup = false;

	public TranscoderSessionEncodeBase(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * A thread already inside synchronized(lock) keeps holding the old monitor, so replace the
	 * lock before other threads use this object.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
}
