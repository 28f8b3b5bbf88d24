/*
 * Rewrites a playlist request given in packet or UTC time into DVR time. It passes the start, and
 * the end if one was specified, through the store's time map. A request with no scale, already in
 * DVR time, or with no map available comes back unchanged as the same object.
 */
package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrTimeMap timeMap = null;
		if (store != null && store.getManifest() != null)
			timeMap = store.getManifest().getTimeMap();
		return convertToDvrTimeScale(timeMap, request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;

		IDvrConstants.DvrTimeScale scale = request.getTimeScale();
		if (scale == null || scale == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
			return request;

		// The result is a new request, so the caller's request is not altered here.
		DvrPlaylistRequest converted = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		converted.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), scale));
		// Without a specified end, the converted request leaves its end unset.
		if (request.hasSpecifiedEnd())
			converted.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), scale));
		return converted;
	}
}
