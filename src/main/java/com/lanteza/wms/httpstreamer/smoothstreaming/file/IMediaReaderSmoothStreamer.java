/*
 * Media reader contract for Smooth Streaming. Setters choose which tracks and which manifest
 * version to serve and attach the session. indexEntry fills an index entry's fragment tables, and
 * the get methods build one audio or video fragment identified by its start timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void setSmoothVideo(boolean smoothVideo);

	public void setSmoothAudio(boolean smoothAudio);

	public void setSmoothStreamingMediaMajorVersion(int majorVersion);

	public void setSmoothStreamingMediaMinorVersion(int minorVersion);

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode);

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode);
}
