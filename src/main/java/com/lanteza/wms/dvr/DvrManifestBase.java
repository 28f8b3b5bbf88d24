/*
 * Keeps one channel manifest per entry type in a sorted map and forwards most queries to the
 * channel of the requested type. When that type has no channel, queries give -1, null, 0, the
 * input time or an empty list. Added entries go to their channel and move a per-type next-index
 * counter forward. Purges compute index ranges per type and then remove them. The channels map is
 * guarded by locking on the map itself, while adds, purges and the counters are guarded by the
 * instance lock; the subclass hooks entriesAdded and entriesPurged run after that lock is
 * released.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Manifest of a DVR store: one channel manifest per entry type (0 onMetadata, 8 audio,
 * 9 video, 18 data, 998 time map, 999 codec).
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> loggerClass = DvrManifestBase.class;

	/**
	 * The constructor creates a channel for each of these types; deserialize may add channels of
	 * other types.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};

	/**
	 * Written as the first byte of serialize, and skipped unchecked by deserialize.
	 */
	protected static final int SERIALIZE_VERSION = 1;

	/**
	 * The TreeMap keeps channels in ascending type order, which is also the order serialize writes
	 * them.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Holds the highest index added per type plus one. Because it lives apart from the channel, a
	 * channel emptied by purging still yields an index past the last one added.
	 */
	protected final Map<Integer, Integer> nextIndexes = new TreeMap<Integer, Integer>();
	/**
	 * While true, refreshManifest does nothing.
	 */
	protected boolean manifestRefreshDisabled = false;
	protected String contextStr = "";

	public DvrManifestBase()
	{
		// createChannels calls the overridable createChannel during construction, so a subclass
		// override runs before the subclass's own fields are set.
		createChannels();
	}

	protected void createChannels()
	{
		synchronized (channels)
		{
			channels.clear();
			for (int type : CHANNEL_TYPES)
			{
				DvrChannelManifest channel = createChannel(type);
				channel.setContextStr(contextStr);
				channels.put(Integer.valueOf(type), channel);
			}
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		// Type 998 gets a time map channel, which getTimeMap casts to IDvrTimeMap. Every other
		// type gets a channel built with the same arguments.
		if (type == 998)
			return new DvrTimeMap();
		return new DvrChannelManifest(type, false, 10, 2);
	}

	public void initialize()
	{
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr == null ? "" : contextStr;
		synchronized (channels)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(this.contextStr);
		}
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
		// Enabling refresh again triggers one refresh at once; disabling it does not.
		if (!disable)
			refreshManifest();
	}

	public boolean isManifestRefreshDisabled()
	{
		return manifestRefreshDisabled;
	}

	public void refreshManifest()
	{
		if (manifestRefreshDisabled)
			return;
		doRefreshManifest();
	}

	protected void doRefreshManifest()
	{
	}

	protected void entriesAdded(List<DvrManifestEntry> entries, boolean persist)
	{
	}

	protected void entriesPurged(List<DvrManifestEntry> entries)
	{
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (channels)
		{
			return channels.get(Integer.valueOf(type));
		}
	}

	private boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// Always persists; importManifest lets the caller choose.
		addEntries(entries, true);
	}

	protected void addEntries(List<DvrManifestEntry> entries, boolean persist)
	{
		if (entries == null || entries.isEmpty())
			return;

		List<DvrManifestEntry> added = new ArrayList<DvrManifestEntry>();
		// Adds share the instance lock with purges, so channel contents and counters change
		// together.
		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry == null)
					continue;
				DvrChannelManifest channel = getManifestChannel(entry.getType());
				if (channel == null)
				{
					// Entries of a type without a channel are logged and skipped, so they are
					// neither added nor counted.
					WMSLoggerFactory.getLogger(loggerClass).warn("DvrManifestBase.addToManifest[" + contextStr + "]: unknown entry type: " + entry);
					continue;
				}
				channel.addToManifest(entry);
				added.add(entry);
				Integer next = nextIndexes.get(Integer.valueOf(entry.getType()));
				// The counter only moves forward: with next at 5, adding index 3 leaves it at 5,
				// and adding index 7 raises it to 8.
				if (next == null || next.intValue() <= entry.getIndex())
					nextIndexes.put(Integer.valueOf(entry.getType()), Integer.valueOf(entry.getIndex() + 1));
			}
		}
		// The hook runs outside the lock and receives only the entries actually added, which may
		// be an empty list.
		entriesAdded(added, persist);
	}

	public void importManifest(IDvrManifest sourceManifest, boolean persist)
	{
		if (sourceManifest == null)
			return;

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Only the CHANNEL_TYPES are copied, in that order, and then added as one batch.
		for (int type : CHANNEL_TYPES)
		{
			List<DvrManifestEntry> typeEntries = sourceManifest.getRecordedEntries(type);
			if (typeEntries != null)
				entries.addAll(typeEntries);
		}
		addEntries(entries, persist);
	}

	public byte[] serialize(boolean manifestOnly)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			// Layout: a version byte, a 4 byte channel count, then for each channel its type (4),
			// its length (4) and its bytes.
			dos.writeByte(SERIALIZE_VERSION);
			List<DvrChannelManifest> list;
			synchronized (channels)
			{
				// The list is copied under the map lock, and the channels serialize outside it.
				list = new ArrayList<DvrChannelManifest>(channels.values());
			}
			dos.writeInt(list.size());
			for (DvrChannelManifest channel : list)
			{
				byte[] bytes = channel.serialize(manifestOnly);
				dos.writeInt(channel.getType());
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrManifestBase.serialize[" + contextStr + "]: " + e.toString());
		}
		// After an error the partly written bytes are still returned, not null.
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		if (data == null || data.length == 0)
			return;

		try
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			// The version byte is skipped without any check.
			bb.get();
			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				int type = bb.getInt();
				int len = bb.getInt();
				byte[] bytes = new byte[len];
				bb.get(bytes, 0, len);
				DvrChannelManifest channel = getManifestChannel(type);
				if (channel == null)
				{
					// A channel is created for an unknown type, so its data is kept rather than
					// dropped.
					channel = createChannel(type);
					channel.setContextStr(contextStr);
					synchronized (channels)
					{
						channels.put(Integer.valueOf(type), channel);
					}
				}
				channel.deserialize(bytes);
			}
		}
		catch (Exception e)
		{
			// A failure stops the reading; channels read before it keep their data.
			WMSLoggerFactory.getLogger(loggerClass).error("DvrManifestBase.deserialize[" + contextStr + "]: " + e.toString());
		}
	}

	public IDvrTimeMap getTimeMap()
	{
		// The cast relies on channel 998 being the time map that createChannel makes; an override
		// returning another class there makes this cast fail.
		return (IDvrTimeMap)getManifestChannel(998);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	private int getNextIndex(int type)
	{
		// Takes the larger of the remembered counter and the channel's last recorded index + 1.
		// For example, counter 12 with last index 14 gives 15, and an empty channel with no
		// counter gives 0.
		int next = 0;
		synchronized (this)
		{
			Integer added = nextIndexes.get(Integer.valueOf(type));
			if (added != null)
				next = added.intValue();
		}
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel != null && !channel.isEmpty())
			next = Math.max(next, channel.getLastRecordedIndex() + 1);
		return next;
	}

	/**
	 * Audio, video and data share one chunk index sequence, so the next index lies past the
	 * highest of the three.
	 */
	public int getNextChunkIndex()
	{
		int next = 0;
		next = Math.max(next, getNextIndex(8));
		next = Math.max(next, getNextIndex(9));
		next = Math.max(next, getNextIndex(18));
		return next;
	}

	public int getNextCodecIndex()
	{
		return getNextIndex(999);
	}

	public int getNextMetadataIndex()
	{
		return getNextIndex(0);
	}

	public int getNextTimeMapIndex()
	{
		return getNextIndex(998);
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(999);
		if (channel == null)
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		// If the entry found is not a codec entry, or nothing is found, the result is null.
		return (entry instanceof DvrManifestCodecEntry) ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(0);
		if (channel == null)
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return (entry instanceof DvrManifestOnMetadataEntry) ? (DvrManifestOnMetadataEntry)entry : null;
	}

	public long expandStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? timecode : channel.expandStartTime(timecode);
	}

	public long expandEndTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? timecode : channel.expandEndTime(timecode);
	}

	public long getClosestStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? timecode : channel.getClosestStartTime(timecode);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(timecode);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int maxCount)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(timecode, maxCount);
	}

	public int getNumberLiveEntries(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(timecode);
	}

	public int getNumberRecordedEntries(int type, long startTimecode, long endTimecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTimecode, endTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(timecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long endTimecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTimecode, endTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		// A null or empty range returns an empty list without looking up any channel.
		if (range == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		DvrChannelManifest channel = getManifestChannel(range.getType());
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int maxCount)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(timecode, maxCount);
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timecode);
	}

	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime)
	{
		// For each type, collects one index range covering the leading run of entries that stop by
		// dvrTime. The first entry stopping later ends the run, so entries after it that have
		// already stopped are not included. For example, stops at 100, 200 and 300 with dvrTime
		// 250 purge only the first two.
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			int firstIndex = -1;
			int lastIndex = -1;
			List<DvrManifestEntry> entries = channel.getRecordedEntries();
			for (int i = 0; i < entries.size(); i++)
			{
				DvrManifestEntry entry = entries.get(i);
				if (entry.getStopTimecode() > dvrTime)
					break;
				// a codec, time map or onMetadata entry holds until the next one starts: keep the last that starts by dvrTime
				if ((type == 0 || type == 998 || type == 999) && (i + 1 == entries.size() || entries.get(i + 1).getStartTimecode() > dvrTime))
					break;
				if (firstIndex < 0)
					firstIndex = entry.getIndex();
				lastIndex = entry.getIndex();
			}
			// Types with nothing to purge add no range to the group.
			if (firstIndex >= 0)
				group.addRange(new DvrManifestEntryRange(type, firstIndex, lastIndex));
		}
		return group;
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null || rangeGroup.isEmpty())
			return purged;

		// Removal takes the same instance lock as adds. The hook then receives a read-only view,
		// while the caller gets the modifiable list.
		synchronized (this)
		{
			for (DvrManifestEntryRange range : rangeGroup.ranges)
			{
				DvrChannelManifest channel = getManifestChannel(range.getType());
				if (channel != null)
					purged.addAll(channel.remove(range));
			}
		}
		entriesPurged(Collections.unmodifiableList(purged));
		return purged;
	}

	@Override
	public String toString()
	{
		// Example output: "{SomeManifest: 0:1 8:12 9:12 18:0 998:3 999:1}", listing each type with
		// its count of recorded entries.
		StringBuffer sb = new StringBuffer();
		sb.append("{" + getClass().getSimpleName() + ":");
		synchronized (channels)
		{
			for (DvrChannelManifest channel : channels.values())
				sb.append(" " + channel.getType() + ":" + channel.getRecordedEntries().size());
		}
		sb.append("}");
		return sb.toString();
	}
}
