/*
 * Base for live play handlers that implement IMediaStreamPlay by passing each call to an
 * ILivePlayer held in player. init stores the stream and map and then initializes the player with
 * them, so a subclass must set player before calling super.init for it to be initialized. Every
 * forwarded call checks for a missing player first: void calls are then skipped, play returns 0 or
 * false, and length and size return -1. initLiveStreamRepeating does nothing here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Set by subclasses; null leaves every call a no-op with default results.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
		// The player is only initialized if it already exists when init runs.
		if (player != null)
			player.init(stream, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void initLiveStreamRepeating(String streamName, String liveRepeaterName)
	{
	}

	public int play(IMediaStream writeStream, OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		// 0 when there is no player; otherwise the player's own result.
		return player == null ? 0 : player.play(writeStream, outstr, amfAudioObj, amfVideoObj, amfDataObj, statsArray);
	}

	public int play(OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		return player == null ? 0 : player.play(outstr, amfAudioObj, amfVideoObj, amfDataObj, statsArray);
	}

	public boolean play(IMediaStream writeStream)
	{
		// false when there is no player.
		return player == null ? false : player.play(writeStream);
	}

	public boolean play()
	{
		return player == null ? false : player.play();
	}

	public void setName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition)
	{
		if (player != null)
			player.setName(streamName, switchFilePath, scheme, query, start, len, transition);
	}

	public void stopName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition)
	{
		if (player != null)
			player.stopName(streamName, switchFilePath, scheme, query, start, len, transition);
	}

	public void switchName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition)
	{
		if (player != null)
			player.switchName(streamName, switchFilePath, scheme, query, start, len, transition);
	}

	public void startPlay()
	{
		if (player != null)
			player.startPlay();
	}

	public void switchPlay()
	{
		if (player != null)
			player.switchPlay();
	}

	public void close()
	{
		if (player != null)
			player.close();
	}

	public void reset(boolean fullReset)
	{
		if (player != null)
			player.reset(fullReset);
	}

	public void resetNoLookup()
	{
		if (player != null)
			player.resetNoLookup();
	}

	public void seek(int offset)
	{
		if (player != null)
			player.seek(offset);
	}

	public void pause(int pause, long timecode)
	{
		if (player != null)
			player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		if (player != null)
			player.pauseRaw(pause, timecode);
	}

	public void shutdown()
	{
		if (player != null)
			player.shutdown();
	}

	public void interruptPlay()
	{
		if (player != null)
			player.interruptPlay();
	}

	public void setBufferTime(int bufferTime)
	{
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public double length()
	{
		// -1.0 and -1 stand in as the no-player results for length and size.
		return player == null ? -1.0 : player.length();
	}

	public long size()
	{
		return player == null ? -1 : player.size();
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}
}
