/*
 * Player-side hooks for DVR playback. They choose a stream version, build a playlist request from
 * HTTP parameters, decide whether that playlist can be served yet, estimate a track bitrate from a
 * start time, and pick per-session playlist alignment. Request building and readiness each come in
 * a single-store form and a multi-store form, for stores played together.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName);

	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest);

	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest dvrPlaylistRequest);

	/**
	 * The type argument selects the channel whose bitrate is estimated.
	 */
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int type, long startTimeMs);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, Map<String, String> paramsMap);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> paramsMap);

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
}
