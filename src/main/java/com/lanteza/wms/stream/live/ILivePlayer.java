/*
 * Declares the player behind a live stream: it is bound to a stream and its stream map by init,
 * writes packets through the play overloads, and is driven by name, switch, pause, seek, reset and
 * shutdown calls. MediaStreamLivePlayAbstract forwards to an instance of it, and NullLivePlayer is
 * a stub implementation.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	/**
	 * The int overloads write to an output stream and fill the given stats array; the boolean
	 * overloads take only a target stream or none.
	 */
	public int play(IMediaStream writeStream, OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray);
	public int play(OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray);
	public boolean play(IMediaStream writeStream);
	public boolean play();
	/**
	 * setName, stopName and switchName share one argument list: stream name, switch file path,
	 * scheme, query, start, length and transition.
	 */
	public void setName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition);
	public void stopName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition);
	public void switchName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition);
	public void startPlay();
	public void switchPlay();
	public void close();
	public void reset(boolean fullReset);
	public void resetNoLookup();
	public void seek(int offset);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void shutdown();
	public void interruptPlay();
	public void setBufferTime(int bufferTime);
	public double length();
	public long size();
	public void updateLoggingValues();
	/**
	 * getLock and setLock expose the monitor object the player uses, so a caller can supply a
	 * shared one.
	 */
	public Object getLock();
	public void setLock(Object lock);
}
