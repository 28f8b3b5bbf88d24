/*
 * Chooses the time scale for aligning bitrate renditions. Packet time is used when every store's
 * time map has strictly rising packet timecodes, and UTC time otherwise.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A missing store, manifest or time map counts as increasing.
		if (store == null)
			return true;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (timeMap == null)
			return true;

		List<TimeMapRecord> records = timeMap.getTimeMap();
		TimeMapRecord last = null;
		for (TimeMapRecord record : records)
		{
			// Equal consecutive timecodes also count as not increasing.
			if (last != null && record.packetTimecode <= last.packetTimecode)
				return false;
			last = record;
		}
		return true;
	}

	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				if (!arePacketTimesIncreasing(store))
					return IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		// A null or empty list, or one where every store rises, yields packet time.
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
