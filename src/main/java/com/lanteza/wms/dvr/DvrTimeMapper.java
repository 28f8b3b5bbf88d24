/*
 * Keeps one anchor pairing a DVR time with a packet timecode, and maps later packet timecodes onto
 * the DVR timeline by their offset from it. A value of -1 in either field means unmapped.
 * Resetting clears the anchor and stores a new nextDvrTime.
 */
package com.lanteza.wms.dvr;

public class DvrTimeMapper
{
	private long nextDvrTime = 0;
	private long dvrTime = -1;
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
		this.dvrTime = -1;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	public synchronized boolean isMapped()
	{
		return dvrTime >= 0 && packetTime >= 0;
	}

	public synchronized long getDvrTime(long packetTimecode)
	{
		if (!isMapped())
			return -1;
		// Shifts by the offset from the anchor. For example, dvrTime 5000, packetTime 2000 and
		// timecode 2500 give 5500.
		return dvrTime + (packetTimecode - packetTime);
	}

	@Override
	public String toString()
	{
		return "{dvrTime:" + dvrTime + " packetTime:" + packetTime + " nextDvrTime:" + nextDvrTime + "}";
	}
}
