/*
 * Holds fast-play parameters. Multiplier 1.0, direction 1 and fps 4.0 stay at these defaults,
 * since only the two start timecodes have setters.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private double fps = 4.0;
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	/**
	 * Renders all five fields as one brace-enclosed list.
	 */
	public String toString()
	{
		return "{multiplier:" + multiplier + ", direction:" + direction + ", fps:" + fps + ", startTC:" + startTC + ", startTCOffset:" + startTCOffset + "}";
	}
}
