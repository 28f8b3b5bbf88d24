/*
 * Base for transcoder workers that run on one shared background thread pool. init copies the
 * session and native handles from the transcoder, and runIfNeeded submits this worker when the
 * subclass reports work. isRunning, active and frameCount share one lock. runIfNeeded never
 * submits again while isRunning stays true, so at most one run per worker is queued at a time.
 */
package com.lanteza.wms.transcoder.model;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	/**
	 * One static pool shared by every worker; a cached pool creates threads on demand and reuses
	 * idle ones. The threads are daemons, so they do not keep the JVM alive.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, TranscoderWorkerBase.class.getSimpleName());
			thread.setDaemon(true);
			return thread;
		}
	});

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 20;
	protected long frameCount = 0;

	/**
	 * Must run before runIfNeeded or doNativeLogging, which rely on the handles copied here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	public void runIfNeeded()
	{
		synchronized(lock)
		{
			// The check and the flag update share one lock hold, so two concurrent calls submit
			// the worker only once.
			if (!isRunning && isWorkWaiting())
			{
				isRunning = true;
				executor.execute(this);
			}
		}
	}

	/**
	 * Returns whether a run is still in progress, so the caller knows whether it must wait for it
	 * to finish.
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// True only while the worker is active and has counted at least one frame.
			return active && frameCount > 0;
		}
	}

	public long incFrameCount()
	{
		synchronized(lock)
		{
			// Returns the value before the increment, so the first call yields 0.
			return frameCount++;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public void doNativeLogging()
	{
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}
}
