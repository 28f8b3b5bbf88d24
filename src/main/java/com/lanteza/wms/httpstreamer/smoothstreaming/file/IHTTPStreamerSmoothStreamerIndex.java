/*
 * Declares the contract for a per-stream Smooth Streaming index. The session creates an index and
 * calls init, open and indexFile in that order, and calls close when it shuts down or when any of
 * those steps fails. A built index then serves fragments, the playlist text, stream names and
 * PlayReady key and encryptor objects, and holds the video start timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * Receives the session, application context, stream extension, stream name and play window;
	 * the session passes its map key as streamName.
	 */
	public abstract void init(IHTTPStreamerSession httpSession,IHTTPStreamerApplicationContext appContext,String streamExt,String streamName,long playStart,long playDuration);
	public abstract void open();
	public abstract void close();
	public abstract void indexFile();
	
	/**
	 * Returns the fragment chosen by track type, bitrate and timecode; the session calls it only
	 * after indexFile has finished.
	 */
	public abstract PacketFragmentList getFragment(int type, int bitrate, long timecode,boolean isTransion);
	public abstract String getPlaylistStr();

	public abstract List<String> getStreamNames();

	public abstract IHTTPStreamerApplicationContext getAppContext();
	public abstract IHTTPStreamerSession getHttpStreamerSession();
	public abstract String getStreamName();
	public abstract String getTitleStr();
	public abstract void setTitleStr(String titleStr);

	public abstract PlayReadyKeyInfo getPlayReadyKeyInfo();

	public abstract PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public abstract PlayReadyEncryptor getPlayReadyEncryptorVideo();
	
	public abstract long getIndexVideoStartTimecode();
	/**
	 * Setter paired with getIndexVideoStartTimecode, so the start timecode can be changed after
	 * indexing.
	 */
	public abstract void setIndexVideoStartTimecode(long timecode);
}
