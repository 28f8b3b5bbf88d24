/*
 * Describes a playlist request as a time scale, which defaults to DVR_TIME, and a start and an end
 * position. An end of 0, which is the default, or any negative end means no end was given, so the
 * request counts as live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;

public class DvrPlaylistRequest
{
    private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
    private long playlistStart = 0;
    private long playlistEnd = 0;

    public DvrPlaylistRequest()
    {
    }

    public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
    {
        this.timeScale = timeScale;
    }

    public void setPlaylistStart(long start)
    {
        this.playlistStart = start;
    }

    public long getPlaylistStart()
    {
        return this.playlistStart;
    }

    public void setPlaylistEnd(long end)
    {
        this.playlistEnd = end;
    }

    public long getPlaylistEnd()
    {
        return this.playlistEnd;
    }

    public void setTimeScale(IDvrConstants.DvrTimeScale scale)
    {
        this.timeScale = scale;
    }

    public IDvrConstants.DvrTimeScale getTimeScale()
    {
        return this.timeScale;
    }


    /**
     * Simply the inverse of hasSpecifiedEnd. For example, an end of 5000 is not live, while 0 or
     * -1 is live.
     */
    public final boolean isLiveRequest()
    {
        return !this.hasSpecifiedEnd();
    }


    public boolean hasSpecifiedEnd()
    {
        return (this.playlistEnd > 0 ? true : false);
    }

    public String toString()
    {
    	String liveStr = (isLiveRequest()) ? FileChunk.startsWith(58 - 50, "") : FileChunk.startsWith(291 / 72, "");
    	// When no end is set, fixed text stands in for the end value rather than printing 0 or a
    	// negative number.
    	String endStr = hasSpecifiedEnd() ? "" + playlistEnd : FileChunk.startsWith(-37 - -49, "");

        return String.format(FileChunk.startsWith(374 / 70, ""), liveStr, timeScale, playlistStart, endStr);
    }

}
