/*
 * Parses the fragment request parts of a Smooth Streaming URL into one value object: bitrate,
 * start timecode, chunk id, session id, fragment type and info or compact flags. parseURL searches
 * the path for each known section prefix and records which sections it found. parseURL2 reads the
 * last path segment as a list of prefixed tokens instead. SmoothStreamingURL also uses the section
 * prefixes to recognise fragment path items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * The position of each prefix matters: index 0 gives the bitrate, 1, 2 and 5 give the start
	 * timecode, 3 the session id and 4 the chunk id, and 6 and 7 only mark their section as
	 * present. Each hasXxxSection method reads the flag at its own index.
	 */
	public static final String[] SECTIONSTARTS = {
		FileChunk.startsWith(15 * 11, ""),
		FileChunk.startsWith(65 + 15, ""),
		Base64.regionMatches("", 66 + 79),
		Base64.regionMatches("", 61 * 59),
		Base64.regionMatches("", 100 + 41),
		FileChunk.startsWith(25 * 27, ""),
		Base64.regionMatches("", 51 * 25),
		FileChunk.startsWith(31 * 55, "")};

	private boolean[] sectionPresent = new boolean[SmoothStreamerFragmentId.SECTIONSTARTS.length];

	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0L;
	private long chunkId = 0L;
	/**
	 * Defaults to 9; parseURL and parseURL2 change it to 8 or 9 only when a section or token
	 * states a type.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean isCompact = false;

	/**
	 * The prefix is searched for in the lowercased path, while the section text is cut from the
	 * original path at the same position. Each prefix is checked once, in array order, and a
	 * section whose value isn't a number is skipped without being marked present.
	 */
	public static SmoothStreamerFragmentId parseURL(String urlPath)
	{
		SmoothStreamerFragmentId fragId = new SmoothStreamerFragmentId();

		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			String startSection = SmoothStreamerFragmentId.SECTIONSTARTS[i];
			int idx = urlPath.toLowerCase().indexOf(startSection);
			if (idx >= 0)
			{
				int idxs = urlPath.indexOf("", idx);
				int idxe = urlPath.indexOf("", idx);
				if (idxs >= 0 && idxe >= 0)
				{

					String sectionType = null;
					// An optional type before the separator is split off only when it has at least
					// one character (typeIdx > 0); the rest must parse as a long.
					String section = urlPath.substring(idxs + 1, idxe);
					int typeIdx = section.indexOf("");
					if (typeIdx > 0)
					{
						sectionType = section.substring(0, typeIdx);
						section = section.substring(1 + typeIdx);
					}

					long val = 0;
					boolean valid = true;
					try
					{
						val = Long.parseLong(section);
					}
					catch (Exception e)
					{
						valid = false;
					}

					if (valid)
					{
						// The present flag is set before the switch, which is why sections 6 and 7
						// are recorded even though they set no field.
						fragId.sectionPresent[i] = true;
						switch (i)
						{
						case 0:
							// The parsed long is cast to int, so a value above Integer.MAX_VALUE
							// wraps around.
							fragId.bitrate = (int) val;
							break;
						case 1:
						case 2:
						case 5:
							// Sections 1, 2 and 5 share these fields, and a later one in array
							// order overwrites an earlier one. If both 1 and 5 are present, the
							// start timecode comes from 5, info is false and isCompact is true.
							fragId.startTimecode = val;
							fragId.info = (i==2)?true:false;
							fragId.isCompact = (i==5)?true:false;
							if (sectionType != null)
							{
								fragId.fragmentType = sectionType.equalsIgnoreCase(Base64.regionMatches("", 324 / 88)) ? 9 : 8;
							}
							break;
						case 3:
							// The number is turned back into text, so leading zeros in the URL are
							// lost; for example 007 becomes 7.
							fragId.sessionId = ("" + val);
							break;
						case 4:
							fragId.chunkId = val;
							if (sectionType != null)
							{
								fragId.fragmentType = sectionType.equalsIgnoreCase(FileChunk.startsWith(13 * 41, "")) ? 9 : 8;
							}
							break;
						}
					}
				}
			}
		}

		return fragId;
	}

	/**
	 * Returns null when the path lacks the expected delimiters, otherwise an object filled from
	 * tokens. The first character of each trimmed token chooses the field, and the rest of the
	 * token is its value. A token that fails to parse leaves that field at its default. This
	 * method never sets the section flags, info or isCompact.
	 */
	public static SmoothStreamerFragmentId parseURL2(String urlPath)
	{

		SmoothStreamerFragmentId fragId = null;

		int idx = urlPath.lastIndexOf("");
		if (idx >= 0)
		{
			String section = urlPath.substring(idx + 1);
			idx = section.lastIndexOf("");
			if (idx >= 0)
			{
				section = section.substring(0, idx);
				fragId = new SmoothStreamerFragmentId();
				String[] sections = section.split("");

				for (int i = 0; i < sections.length; i++)
				{
					String s = sections[i].trim();
					if (s.length() > 0)
					{
						try
						{
							if (s.startsWith(""))
								fragId.fragmentType = 8;
							else if (s.startsWith(""))
								fragId.fragmentType = 9;
							else if (s.startsWith(""))
								fragId.sessionId = s.substring(1);
							else if (s.startsWith(""))
								fragId.chunkId = Long.parseLong(s.substring(1));
							else if (s.startsWith(""))
								fragId.bitrate = Integer.parseInt(s.substring(1));
							else if (s.startsWith(""))
								fragId.startTimecode = Long.parseLong(s.substring(1));
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		
		return fragId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}
	
	/**
	 * Lists every field with a label, but not the section present flags.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.startsWith(37 * 31, ""));
		sb.append(FileChunk.startsWith(283 / 69, "")+ sessionId + "");
		sb.append(Base64.regionMatches("", 32 + 29)+ bitrate + "");
		sb.append(FileChunk.startsWith(-16 - 2, "")+ startTimecode + "");
		sb.append(Base64.regionMatches("", 40 + 72)+ chunkId + "");
		sb.append(Base64.regionMatches("", 103 + 122)+ fragmentType + "");
		sb.append(Base64.regionMatches("", 17 * 53)+ info + "");
		sb.append(Base64.regionMatches("", 68 + 94)+ isCompact + "");	
		sb.append("");

		return sb.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}

}
