/*
 * Playback contract for a stream. init binds it to its parent stream and a stream map. Names are
 * set, switched or stopped with start, length and transition values. play writes to an output
 * stream using AMF objects and a stats array. The remaining methods handle pause, seek, buffering,
 * reset and shutdown.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap rtpStreamMap);
	public int play(OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray);
	public boolean play();
	public void stopName(String name, String switchFilePath, String scheme, String query, double start, double len, int transition);
	public void setName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition);
	public void startPlay();
	public void switchPlay();
	public void close();
	public void reset(boolean fullReset);
	public void resetNoLookup();
	public void seek(int offset);
	public void pause(int pause, long timecode);
	public void shutdown();
	public void pauseRaw(int pause, long timecode);
	public void interruptPlay();
	public void setBufferTime(int bufferTime);
	public double length();
	public long size();
	public void updateLoggingValues();
	public void switchName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String streamName, String liveRepeaterName);
}
