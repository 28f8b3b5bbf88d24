/*
 * Stub live player that writes nothing: play always reports 0 or false, and name, seek, pause and
 * reset calls do nothing. It keeps only the stream and map from init, the last buffer time, a
 * playing flag and a lock object. The no-target play overloads pass the parent stream to the
 * targeted ones, so a subclass that overrides the targeted form covers both.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected int bufferTime = 0;
	/**
	 * Set by startPlay and switchPlay, cleared by close and shutdown.
	 */
	protected boolean isPlaying = false;
	/**
	 * Defaults to a private object per instance; setLock replaces it so several parties can share
	 * one monitor.
	 */
	protected Object lock = new Object();

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
	}

	public int play(IMediaStream writeStream, OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		return 0;
	}

	public int play(OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		// Uses the parent from init; before init this passes null as the write stream.
		return play(parent, outstr, amfAudioObj, amfVideoObj, amfDataObj, statsArray);
	}

	public boolean play(IMediaStream writeStream)
	{
		return false;
	}

	public boolean play()
	{
		return play(parent);
	}

	public void setName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition)
	{
	}

	public void stopName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition)
	{
	}

	public void switchName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition)
	{
	}

	public void startPlay()
	{
		isPlaying = true;
	}

	public void switchPlay()
	{
		isPlaying = true;
	}

	public void close()
	{
		isPlaying = false;
	}

	public void reset(boolean fullReset)
	{
	}

	public void resetNoLookup()
	{
	}

	public void seek(int offset)
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void shutdown()
	{
		isPlaying = false;
	}

	public void interruptPlay()
	{
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public double length()
	{
		// -1.0 and -1 report that length and size are unknown.
		return -1.0;
	}

	public long size()
	{
		return -1;
	}

	public void updateLoggingValues()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		// Replaces the lock reference; callers already holding the old lock from getLock are not
		// told.
		this.lock = lock;
	}
}
