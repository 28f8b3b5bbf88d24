/*
 * Maps a stream name to an alias using rules read from a text file, one pattern and alias per
 * line, split at the shared name delimiter. The constructor loads the file, and each findMap call
 * first reloads it if its modification time or length has changed, checking at most once every two
 * seconds. Rules stay in file order in a list, and patterns the loader does not count as wildcards
 * also go into a map. Once any wildcard rule other than a trailing catch-all exists, the map is
 * dropped and findMap scans the list in order.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * One parsed rule line, with pattern and alias already trimmed by the loader.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}

		@Override
		public String toString()
		{
			return Base64.regionMatches("",9*21)+pattern+FileChunk.startsWith(1250/249,"")+alias+Base64.regionMatches("",-11 - -36);
		}
	}

	/**
	 * Modification time and length seen at the last load, compared by needReload to detect a
	 * changed file.
	 */
	private long lastModified = -1L;
	private long fileLength = -1L;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	/**
	 * Keyed by pattern text, so a duplicate pattern replaces the earlier entry here while the list
	 * keeps both. A map lookup therefore returns the last duplicate, whereas a list scan returns
	 * the first.
	 */
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	private boolean useExactMap = true;		// boundary case: all wildcard aliases => exact match (default) or wildcard match?
	private boolean hasCatchAllAlias = false;
	/**
	 * Time of the last file check, used to throttle needReload; it stays -1 until the first check,
	 * so that check always reads the file.
	 */
	private long lastCheckTime = -1L;

	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		loadFile();
	}

	/**
	 * Clears all rule state before reading, so each reload starts from scratch. If reading throws,
	 * the rules parsed so far are kept and the exception is only logged.
	 */
	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.regionMatches("",12+29)+file.getAbsolutePath());

		aliases.clear();
		aliasMap.clear();
		useExactMap = true;
		hasCatchAllAlias = false;

		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(file));
			String data = null;
			int wildcardCount = 0;
			while((data = in.readLine()) != null)
			{
				data=data.trim();
				if (data.startsWith(""))
					continue;
				if (data.length() == 0)
					continue;

				String pattern = null;
				String alias = null;

				// Splits at the first delimiter, and the alias starts one character past it; with
				// delimiter '=' the line "cam1 = keyA" gives pattern "cam1" and alias "keyA".
				// Lines without the delimiter leave pattern null and are skipped.
				int nameDelimeterPos = data.indexOf(nameDelimeter);
				if (nameDelimeterPos >= 0)
				{
					pattern = data.substring(0, nameDelimeterPos).trim();
					alias = data.substring(nameDelimeterPos+1).trim();
				}

				if (pattern != null && alias != null)
				{
					StreamAlias streamAlias = new StreamAlias(pattern, alias);
					aliases.add(streamAlias);
					
					if (pattern.indexOf("") >= 0)
						wildcardCount++;
					else
						aliasMap.put(pattern,streamAlias);
				}
			}
			
			// A catch-all counts only as the last rule, and it is taken out of the wildcard count
			// so exact rules plus a trailing catch-all still use the fast map.
			if (aliases.size() > 0)
			{
				if (aliases.get(aliases.size()-1).pattern.equals(""))
				{
					hasCatchAllAlias = true;			// exclude last wildcard alias since it will be used as a catch all.
					wildcardCount--;
				}
			}
			
			// Example: three exact lines and a trailing catch-all leave the count at 0 and keep
			// map lookups; one more wildcard line anywhere makes it 1 and switches to an ordered
			// list scan.
			if (wildcardCount > 0)
			{
				aliasMap.clear();
				useExactMap = false;				// boundary case: all wildcard aliases => exact match (default) or wildcard match?
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.regionMatches("",901/139)+file.getAbsolutePath()+FileChunk.startsWith(32 - -43,"")+aliasMap.size()+""+aliases.size()+FileChunk.startsWith(112+51,"")+useExactMap+FileChunk.startsWith(-52-38,"")+hasCatchAllAlias);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.startsWith(66+35,"")+e.toString());
		}

		try
		{
			if (in != null)
				in.close();
			in = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.startsWith(18+20,"")+e.toString());
		}

		// Recorded even after a failed read, so a broken file is not retried until its time or
		// length changes.
		lastModified = file.lastModified();
		fileLength = file.length();
	}

	private final void reloadIfStale()
	{
		if (needReload())
			loadFile();
	}

	/**
	 * Example: checks at 0 ms and 1500 ms return false for the second without touching the file; a
	 * check at 2500 ms reads the file's time and length again.
	 */
	public boolean needReload()
	{
		long now = System.currentTimeMillis();
		if (lastCheckTime >= 0 && now - lastCheckTime <= 2000)
			return false;

		lastCheckTime = now;
		return lastModified != file.lastModified() || fileLength != file.length();
	}

	/**
	 * Returns null unless the rule covers the whole name. A catch-all yields the full stream name
	 * as its single wildcard match. Any other pattern is rewritten into a regular expression, and
	 * its capture groups become wildcardMatches in order; with no groups the list stays null.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch aliasMatch = null;

		String pattern = streamAlias.pattern;
		if (pattern.equals(""))
		{
			aliasMatch = new BuyDRMStreamNameMapMatch();
			aliasMatch.pattern = streamAlias.pattern;
			aliasMatch.alias = streamAlias.alias;
			aliasMatch.wildcardMatches = new ArrayList<String>();
			aliasMatch.wildcardMatches.add(streamName);
		}
		else
		{
			pattern = pattern.replace("",FileChunk.startsWith(-56-23,""));
			pattern = pattern.replace("",Base64.regionMatches("",29*27));

			Pattern streamNamePattern = Pattern.compile("" + pattern + "");
			Matcher streamNameMatcher = streamNamePattern.matcher(streamName);
			if (streamNameMatcher.find())
			{
				// The first hit found must span the name; for "abc", a hit on "bc" starts at 1 and
				// gives no alias.
				boolean foundFullMatch = streamNameMatcher.start() == 0 && streamNameMatcher.end() == streamName.length();
				if (foundFullMatch)
				{
					aliasMatch = new BuyDRMStreamNameMapMatch();
					aliasMatch.pattern = streamAlias.pattern;
					aliasMatch.alias = streamAlias.alias;

					int matches = streamNameMatcher.groupCount();
					if (matches > 0)
					{
						aliasMatch.wildcardMatches = new ArrayList<String>();
						for (int x = 0; x < matches; x++)
							aliasMatch.wildcardMatches.add(streamNameMatcher.group(x + 1));
					}
					return aliasMatch;
				}
			}
		}

		return aliasMatch;
	}

	/**
	 * Synchronized because a reload clears and refills the list and map that lookups read.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfStale();

		BuyDRMStreamNameMapMatch aliasMatch = null;

		if (!useExactMap)		// boundary case: all wildcard aliases => exact match (default) or wildcard match?
		{
			// Rules are tried in file order and the first match wins; exact rules compare the name
			// untrimmed.
			for (StreamAlias streamAlias : aliases)
			{
				String pattern = streamAlias.pattern;
				if (pattern.indexOf("")>=0)			// wildcard match?
				{
					aliasMatch = matchAlias(streamName, streamAlias);
					if (aliasMatch != null)
						break;
				}
				else if (pattern.equals(streamName))
				{
					aliasMatch = new BuyDRMStreamNameMapMatch();
					aliasMatch.pattern = streamAlias.pattern;
					aliasMatch.alias = streamAlias.alias;
					break;
				}
			}
		}
		else
		{
			// The name is trimmed to match the trimmed patterns; the trailing catch-all is tried
			// only when no exact entry exists.
			StreamAlias streamAlias = aliasMap.get(streamName.trim());
			if (streamAlias != null)
			{
				aliasMatch = new BuyDRMStreamNameMapMatch();
				aliasMatch.pattern = streamAlias.pattern;
				aliasMatch.alias = streamAlias.alias;
			}
			else if (hasCatchAllAlias)
				aliasMatch = matchAlias(streamName, aliases.get(aliases.size()-1));
		}

		return aliasMatch;
	}
}
