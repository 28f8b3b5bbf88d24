/*
 * Contract for the index of a media file served as segmented HTTP playback. init takes the
 * application context, session, stream name, extension, query, play start and duration. open,
 * indexFile and close bracket its use. Items are added through addIndexItem, which returns an int,
 * and segments are fetched by file name with getChunk, either audio-only or in full. It also
 * exposes the stream names and bitrates, codec info, and the codec and resolution strings and
 * encryption info used for playlists.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamNameQuery, long playStart, long playDuration);
	public void open();
	public void close();
	public void indexFile(IHTTPStreamerSession httpStreamerSession);
	/**
	 * The audioOnly flag selects between the full playlist and its audio-only form.
	 */
	public String getPlaylistStr(boolean audioOnly);
	public LiveStreamPacketizerCupertinoChunk getChunk(String fileName, boolean audioOnly);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public WMSProperties getProperties();
	public String getStreamName();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	public String getStreamNameByBitrate(long bitrate);
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	public CupertinoEncInfo getEncInfo();
	public void setStreamMode(int streamMode);
	public int getAudioBitrate();
	public void setAudioBitrate(int audioBitrate);
	public int getVideoBitrate();
	public void setVideoBitrate(int videoBitrate);
	public void setAudioCodec(int audioCodec);
	public int getID3Bitrate(boolean audioOnly);
	public ID3Frames getID3FramesHeader();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	public String getCodecsStr();
	public String getCodecsAudioStr();
	public String getResolutionStr();
	public void setDuration(double duration);
	public long getPlayStart();
	public long getPlayDuration();
}
