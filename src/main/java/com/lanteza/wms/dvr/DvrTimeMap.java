/*
 * Keeps the recorded time-map entries of a DVR channel manifest and converts timecodes between DVR
 * time, packet time and UTC. Each conversion first finds an anchoring TimeMapRecord for the source
 * time. For packet time and UTC this anchor is the last record not past that time. It then adds
 * the distance from the anchor in the source scale to the anchor's value in the target scale. The
 * list getters copy matching entries out of the inherited recorded maps while holding this
 * object's monitor.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{    
	private static final Class<DvrTimeMap> ownClass = DvrTimeMap.class;	
	
	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}
	
	/**
	 * Collects the TimeMapRecord of every time-map entry in the recorded index map, skipping
	 * entries of other types, and iterates while holding this object's monitor.
	 */
	public List<TimeMapRecord> getTimeMap()
	{
		Collection<DvrManifestEntry> collection;
		
		List<TimeMapRecord> list = new ArrayList<TimeMapRecord>();

		synchronized(this)
		{
			try
			{
				collection = getRecordedIndexMap().values();
				
				for(DvrManifestEntry entry : collection)
				{	
					if (!(entry instanceof DvrManifestTimeMapEntry))
						continue;	
					
					list.add(((DvrManifestTimeMapEntry)entry).getTimeMapping());
				}					
			}
			catch(Exception e)
			{
				// On failure the error is logged and printed, and the records gathered so far are
				// returned rather than the exception being propagated.
				WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.startsWith(54 + 100, ""), Base64.regionMatches("", 17 * 15), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	/**
	 * Same scan as getTimeMap, but it returns the DvrManifestTimeMapEntry objects themselves
	 * instead of their records.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries()
	{
		Collection<DvrManifestEntry> collection;
		
		List<DvrManifestTimeMapEntry> list = new ArrayList<DvrManifestTimeMapEntry>();

		synchronized(this)
		{
			try
			{
				collection = getRecordedIndexMap().values();
				
				for(DvrManifestEntry entry : collection)
				{	
					if (!(entry instanceof DvrManifestTimeMapEntry))
						continue;	
					
					list.add((DvrManifestTimeMapEntry)entry);
				}					
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.startsWith(17 * 29, ""), Base64.regionMatches("", 19 * 63), contextStr, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	/**
	 * Restricts the scan to the recorded time-map tail beginning at startTime, with the start
	 * bound flagged as included.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTime)
	{
		Collection<DvrManifestEntry> collection;
		
		List<DvrManifestTimeMapEntry> list = new ArrayList<DvrManifestTimeMapEntry>();

		synchronized(this)
		{
			try
			{
				collection = getRecordedTimeMapTail(startTime, true).values();
				
				for(DvrManifestEntry entry : collection)
				{	
					if (!(entry instanceof DvrManifestTimeMapEntry))
						continue;	
					
					list.add((DvrManifestTimeMapEntry)entry);
				}					
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.regionMatches("", 55 - 39), FileChunk.startsWith(79 + 51, ""), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	/**
	 * Scans the recorded time sub-map from startTime to endTime, flagged inclusive at the start
	 * and exclusive at the end.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTime, long endTime)
	{
		Collection<DvrManifestEntry> collection;
		
		List<DvrManifestTimeMapEntry> list = new ArrayList<DvrManifestTimeMapEntry>();

		synchronized(this)
		{
			try
			{
				collection = getRecordedTimeSubMap(startTime, true, endTime, false).values();
				
				for(DvrManifestEntry entry : collection)
				{	
					if (!(entry instanceof DvrManifestTimeMapEntry))
						continue;	
					
					list.add((DvrManifestTimeMapEntry)entry);
				}					
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.startsWith(58 - 61, ""), FileChunk.startsWith(53 - -26, ""), contextStr, type, startTime, endTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	/**
	 * Example: an anchor with utcTimecode 1000000 and dvrTime 5000 turns input 1002500 into 5000 +
	 * 2500 = 7500. Returns -1 when no record lies at or before the UTC time, so times earlier than
	 * the first mapping are not converted.
	 */
	public long utcToDvr(long utcTimecode)
	{
		long dvrTime;
		TimeMapRecord timeRec;
		
		dvrTime = -1;
		
		timeRec = getTimeMappingByUtc(utcTimecode);
		if (timeRec != null)
		{
			dvrTime = utcTimecode - timeRec.utcTimecode;		
			dvrTime = timeRec.dvrTime + dvrTime;
		}
		
		return dvrTime;
	}
	
	/**
	 * DVR_TIME, like any scale other than UTC_TIME and PACKET_TIME, is returned unchanged.
	 */
	public long toDvr(long timecode, IDvrConstants.DvrTimeScale scale)
	{
		if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(timecode);
		else if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return ptToDvr(timecode);
		else
			return timecode;			
	}
	
	/**
	 * Uses the same offset arithmetic as utcToDvr, anchored on packet timecodes, and returns -1
	 * when no anchor precedes the timecode.
	 */
	public long ptToDvr(long packetTimecode)
	{
		long dvrTime;
		TimeMapRecord timeRec;
		
		dvrTime = -1;
		
		timeRec = getTimeMappingByPacketTime(packetTimecode);
		if (timeRec != null)
		{
			dvrTime = packetTimecode - timeRec.packetTimecode;		
			dvrTime = timeRec.dvrTime + dvrTime;
		}
		
		return dvrTime;
	}

	/**
	 * Inverse of utcToDvr: with the anchor above, DVR time 7500 maps back to 1000000 + 2500 =
	 * 1002500. Returns -1 when getTimeMappingByDvrTime finds no entry.
	 */
	public long dvrToUtc(long dvrTime)
	{
		long utcTimecode;
		TimeMapRecord timeRec;
		
		utcTimecode = -1;
		
		timeRec = getTimeMappingByDvrTime(dvrTime);
		if (timeRec != null)
		{
			utcTimecode = dvrTime - timeRec.dvrTime;		
			utcTimecode = timeRec.utcTimecode + utcTimecode;		
		}
		
		return utcTimecode;			
	}
	
	/**
	 * True only when an anchor record exists for the time in that scale, so an unrecognised scale
	 * always yields false.
	 */
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		return (getTimeMapping(time, timeScale) != null);
	}
	
	/**
	 * Inverse of ptToDvr, using the same DVR-time anchor lookup as dvrToUtc.
	 */
	public long dvrToPt(long dvrTime)
	{
		long ptTime;
		TimeMapRecord timeRec;
		
		ptTime = -1;
		
		timeRec = getTimeMappingByDvrTime(dvrTime);
		if (timeRec != null)
		{
			ptTime = dvrTime - timeRec.dvrTime;		
			ptTime = timeRec.packetTimecode + ptTime;		
		}
		
		return ptTime;					
	}

	/**
	 * The entry found is cast to DvrManifestTimeMapEntry, so the recorded entry returned for that
	 * time must be of that type or the cast throws.
	 */
	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
	{
		DvrManifestTimeMapEntry entry;
		
		entry = (DvrManifestTimeMapEntry)getRecordedEntryStartingBeforeTime(dvrTime, true);
		
		return entry == null ? null : entry.getTimeMapping();
	}	

	protected TimeMapRecord getTimeMapping(long timecode, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			return getTimeMappingByDvrTime(timecode);
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			return getTimeMappingByPacketTime(timecode);
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			return getTimeMappingByUtc(timecode);
		}

		return null;
	}
	
	/**
	 * Linear scan for the last record whose packet timecode is not greater than packetTime.
	 * Because it stops at the first larger one, it relies on records appearing in ascending
	 * packet-time order. Returns null if the first record is already past packetTime or if no
	 * time-map entry exists.
	 */
	protected TimeMapRecord getTimeMappingByPacketTime(long packetTime)
	{
		Collection<DvrManifestEntry> entries = getRecordedEntries();
		
		TimeMapRecord prevRecord = null;
		for(DvrManifestEntry entry : entries)
		{
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				DvrManifestTimeMapEntry timeEntry = (DvrManifestTimeMapEntry)entry;
				TimeMapRecord record = timeEntry.getTimeMapping();
				if (record.getPacketTimecode() > packetTime)
					return prevRecord;
				prevRecord = record;
			}
		}
		
		return prevRecord;
	}

	/**
	 * Same scan keyed on UTC: with records at UTC 1000 and 5000, a query of 4999 returns the first
	 * record and a query of 5000 returns the second.
	 */
	protected TimeMapRecord getTimeMappingByUtc(long utcTime)
	{
		Collection<DvrManifestEntry> entries = getRecordedEntries();
		
		TimeMapRecord prevRecord = null;
		for(DvrManifestEntry entry : entries)
		{
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				DvrManifestTimeMapEntry timeEntry = (DvrManifestTimeMapEntry)entry;
				TimeMapRecord record = timeEntry.getTimeMapping();
				if (record.getUtcTimecode() > utcTime)
					return prevRecord;
				prevRecord = record;
			}
		}
		
		return prevRecord;
	}
}
