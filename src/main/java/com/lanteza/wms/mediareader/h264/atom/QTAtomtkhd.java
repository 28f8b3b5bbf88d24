/*
 * Holds the values of a track header atom and keeps a Date copy of the creation and modification
 * times, recomputed each time those setters run. The flag getters each test one bit of the stored
 * flags integer. No value is checked or limited on the way in.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId is called.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;

	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;	
	private long trackWidth = 0;
	private long trackHeight = 0;
	
	private int flags = 0;

	/**
	 * Both dates start as the construction time, so the Date getters return that moment until the
	 * matching setter runs.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();

	public QTAtomtkhd(String atom, long timestamp, long dataOffset, long size)
	{
		super(atom, timestamp, dataOffset, size);
	}

	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * Joins type, offset, size, track id, duration, both dates, width and height.
	 */
	public String toString()
	{
		return FileChunk.startsWith(19-18, "") + this.type + Base64.regionMatches("", 1282/210) + this.offset + Base64.regionMatches("", 101+115)
				+ this.size + Base64.regionMatches("", 63-57) + this.trackId + FileChunk.startsWith(243/36, "") + this.duration
				+ FileChunk.startsWith(58-12, "") + creationDate + FileChunk.startsWith(1-(-55), "") + modificationDate + Base64.regionMatches("", 98+83)
				+ this.trackWidth + Base64.regionMatches("", 27+87) + this.trackHeight + ""; 
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationDate;
	}

	/**
	 * Subtracts 2082844800 seconds and multiplies by 1000 to get Java milliseconds. Example:
	 * 2082844800 gives Date(0), and 2082844860 gives 60000 ms. Smaller values give dates before
	 * Java's epoch.
	 */
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		creationDate = new Date((creationTime - 2082844800) * 1000);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	
	/**
	 * Same conversion as setCreationTime, applied to the modification time.
	 */
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		modificationDate = new Date((modificationTime - 2082844800) * 1000);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Each of the four flag getters tests one bit: 0x1, 0x2, 0x4 or 0x8. Example: flags 0x3 makes
	 * enabled and in-movie true and in-preview and in-poster false.
	 */
	public boolean isTrackEnabled()
	{
		return (flags & 0x1) == 0x1;
	}

	public boolean isTrackInMovie()
	{
		return (flags & 0x2) == 0x2;
	}

	public boolean isTrackInPreview()
	{
		return (flags & 0x4) == 0x4;
	}

	public boolean isTrackInPoster()
	{
		return (flags & 0x8) == 0x8;
	}
}
