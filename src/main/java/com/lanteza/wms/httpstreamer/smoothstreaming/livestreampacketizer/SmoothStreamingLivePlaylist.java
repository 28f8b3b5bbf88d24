/*
 * Keeps playlist entries in insertion order, keyed by bitrate string, together with the name and
 * bitrate of a separate audio stream. The list operations are synchronized on the playlist and
 * getBitrates returns a copy. The audio and entry-level setters are not synchronized.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmoothStreamingLivePlaylist
{
	/**
	 * Runs parallel to entries: the bitrate at each position keys the entry at that position, and
	 * the entry's index is that position.
	 */
	private List<String> bitrates = new ArrayList<String>();
	private List<SmoothStreamingLivePlaylistEntry> entries = new ArrayList<SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;

	/**
	 * An existing bitrate keeps its slot and index, so replacing an entry never reorders the list;
	 * a new bitrate is appended at the end.
	 */
	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		int pos = bitrates.indexOf(bitrate);
		if (pos >= 0)
		{
			entry.setIndex(pos);
			entries.set(pos, entry);
		}
		else
		{
			entry.setIndex(entries.size());
			bitrates.add(bitrate);
			entries.add(entry);
		}
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		int pos = bitrates.indexOf(bitrate);
		return pos < 0 ? null : entries.get(pos);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		return entries.get(index);
	}

	public synchronized boolean contains(String bitrate)
	{
		return bitrates.contains(bitrate);
	}

	public synchronized int size()
	{
		return entries.size();
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(bitrates);
	}

	/**
	 * Puts the audio stream name first, then each entry's stream name in order, skipping nulls and
	 * repeats.
	 */
	public synchronized List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		if (audioStreamName != null)
			ret.add(audioStreamName);
		for (SmoothStreamingLivePlaylistEntry entry : entries)
		{
			String streamName = entry.getStreamName();
			if (streamName != null && !ret.contains(streamName))
				ret.add(streamName);
		}
		return ret;
	}

	/**
	 * Renames bitrates in place. Unmapped bitrates keep their value, and each entry's bitrate is
	 * updated to match, so positions and indexes stay unchanged. If two bitrates map to the same
	 * value, lookups by bitrate then find only the first.
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		List<String> newBitrates = new ArrayList<String>();
		for (String bitrate : bitrates)
		{
			String newBitrate = bitrateMap.get(bitrate);
			newBitrates.add(newBitrate == null ? bitrate : newBitrate);
		}
		for (int i = 0; i < entries.size(); i++)
			entries.get(i).setBitrate(newBitrates.get(i));
		bitrates = newBitrates;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
