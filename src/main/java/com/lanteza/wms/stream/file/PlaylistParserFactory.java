/*
 * Creates a PlaylistParser by loading a class from its fully qualified name and calling its
 * no-argument constructor by reflection. It logs each failure and returns null instead of
 * throwing.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String className)
	{
		PlaylistParser playlistParser = null;
		try
		{
			Class<?> sClass = Class.forName(className);
			if (sClass == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.regionMatches("",49+104)+className);
			}
			else
			{
				// A class that is not a PlaylistParser fails this cast, and one without an
				// accessible no-argument constructor fails here; both are caught below.
				playlistParser = (PlaylistParser) sClass.newInstance();
				if (playlistParser == null)
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.startsWith(50 - -20,"")+className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.startsWith(-47 - -20,"")+className+FileChunk.startsWith(898/212,"")+e.toString());
			e.printStackTrace();
		}
		return playlistParser;
	}
}
