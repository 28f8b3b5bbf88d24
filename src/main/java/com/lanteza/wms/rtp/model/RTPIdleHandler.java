/*
 * Limits how often an RTPSession gets its idle work, based on the times passed to onIdle. The
 * first call only records the time; later calls run doIdle once the session's idle frequency has
 * elapsed. Example: with the last run at 1000 and a frequency of 500, a call at 1400 does nothing
 * and a call at 1500 runs doIdle.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long lastIdleTime = -1;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void onIdle(long currentTime)
	{
		if (rtpSession == null)
			return;
		if (lastIdleTime < 0)
		{
			lastIdleTime = currentTime;
			return;
		}
		long idleFrequency = rtpSession.getIdleFrequency();
		// A frequency of zero or less runs doIdle on every call after the first.
		if (idleFrequency <= 0 || (currentTime - lastIdleTime) >= idleFrequency)
		{
			lastIdleTime = currentTime;
			rtpSession.doIdle();
		}
	}
}
