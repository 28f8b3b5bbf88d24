/*
 * Contract for an index over one requested stream. init supplies the session, the request, the
 * stream and the play window; the index is then opened, indexed and closed. Once indexed, it
 * answers playlist requests, per-bitrate bootstrap data and chunk lookups, and maps bitrate
 * strings to stream names.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String request, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile(IHTTPStreamerSession httpStreamerSession);
	public void close();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public long getMaxSMILFileSize();
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	public String getPlaylistStr();
	public byte[] getABSTData(String bitrateStr);
	/**
	 * Looks up a chunk by integer bitrate and fragment number, not by the bitrate string used
	 * elsewhere in this contract.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId);
}
