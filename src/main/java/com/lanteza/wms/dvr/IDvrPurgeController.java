/*
 * Reports current and last-purge times; callers feed it the current DVR time.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public long getCurrentTime();

	public long getLastPurgeTime();

	public void setCurrentDvrTime(long dvrTime);
}
