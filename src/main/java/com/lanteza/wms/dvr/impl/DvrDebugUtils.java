/*
 * Debug logging for chunk building. logChunk writes one summary line with the per-track durations,
 * then each track's holder. logPacketHolder writes a holder and, for a group, each child on its
 * own line with a zero-based index.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String context, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		// A null logger makes both methods do nothing, while a null holder skips only that track.
		if (logger == null)
			return;

		logger.log(level, context + " chunk: video duration:" + videoDuration + " audio duration:" + audioDuration + " data duration:" + dataDuration);
		logPacketHolder(logger, level, context + " video", videoHolder);
		logPacketHolder(logger, level, context + " audio", audioHolder);
		logPacketHolder(logger, level, context + " data", dataHolder);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String context, DvrPacketHolder holder)
	{
		if (logger == null || holder == null)
			return;

		logger.log(level, context + " " + holder);
		// Children are listed only for group holders; a plain holder gets just its own line.
		if (holder.isGroup())
		{
			int index = 0;
			for (DvrPacketHolder child : holder.getHolders())
				logger.log(level, context + " [" + (index++) + "] " + child);
		}
	}
}
