/*
 * Counts bytes and packets of a response in flight, under synchronized methods for use across
 * threads. incTotalSize adds to both the running total and the remaining amount, and
 * decRemaingSize takes from remaining only, so total minus remaining is the amount already
 * handled.
 */
package com.lanteza.wms.rtp.model;

public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	public synchronized long incTotalSize(int len)
	{
		totalSize += len;
		remaining += len;
		return totalSize;
	}

	public synchronized void decRemaingSize(long len)
	{
		// Remaining is floored at zero when more is subtracted than was added.
		remaining -= len;
		if (remaining < 0)
			remaining = 0;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
