/*
 * Describes one pending switch of a live player to another stream. The name, switch file path and
 * transition are fixed at construction, while the public fields carry progress that the player
 * updates directly.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	private String name = null;
	private String switchFilePath = null;
	private int playerTransition = 0;

	/**
	 * Public and mutable on purpose of access: start values are -1 for mode and positions, 0 for
	 * offset and false for the found flag.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String switchFilePath, int playerTransition)
	{
		this.name = name;
		this.switchFilePath = switchFilePath;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
