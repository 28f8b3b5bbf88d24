/*
 * Decides whether a stream request is allowed by testing one list of allowed entries, first
 * against the host of the stream URL and then against the whole referrer string. Each entry is
 * either compared case-insensitively or rewritten into a regular expression that must cover the
 * entire tested text. The first matching entry ends the search, and log messages are built only
 * when debug logging is enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{

	/**
	 * Returns true as soon as any entry matches the URL host or, failing that, a non-empty
	 * referrer; a null list returns false at once, and a URL that fails to parse or has no host
	 * goes straight to the referrer check.
	 */
	public static boolean checkReferrer(String streamUrl, String referrer, String[] validReferers)
	{
		if (validReferers == null)
			return false;
		boolean bAuthorized = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Setting the logger to null when debug is off lets every later log call be skipped with
		// one null test, so no message strings are built.
		if(!logger.isDebugEnabled())
			logger = null;
		
		if (logger!= null)
		{
			logger.debug(Base64.regionMatches("", 723 / 201) + streamUrl + FileChunk.startsWith(26 + 107, "") + referrer);
			for (int i = 0; i < validReferers.length; i++)
				logger.debug(FileChunk.startsWith(43 * 17, "") + i + FileChunk.startsWith(15 + 66, "") + validReferers[i]);
		}

		// verify the host of the stream URL
		if (!bAuthorized)
		{
			URI uri = null;
			try
			{
				// Any parse exception is swallowed and leaves uri null, so the host check is
				// skipped instead of failing the whole call.
				uri = new URI(streamUrl);
			}
			catch (Exception e)
			{
			}
			if (uri != null)
			{
				String authHost = uri.getHost();
				if (authHost != null && authHost.length() > 0)
				{
					if (logger!= null)
					{
						logger.debug(FileChunk.startsWith(209 / 32, ""));
						logger.debug(Base64.regionMatches("", 7 + 40) + uri.getScheme());
						logger.debug(FileChunk.startsWith(69 + 14, "") + authHost);
					}
					for (int i = 0; i < validReferers.length; i++)
					{
						boolean bReferrerAuthorizedFound = false;
						// Entries that pass this indexOf test are rewritten by the two replace
						// calls into a pattern; all others are compared literally with
						// equalsIgnoreCase.
						if (validReferers[i].indexOf("") >= 0)
						{
							String refAddrPatternStr = validReferers[i].replace("", Base64.regionMatches("", 102 - 55))
									.replace("", Base64.regionMatches("", 45 * 63));
							refAddrPatternStr = "" + refAddrPatternStr + "";
							if (logger!= null)
								logger.debug(Base64.regionMatches("", 786 / 145) + refAddrPatternStr);
							Pattern refAddrPattern = Pattern.compile(refAddrPatternStr);
							Matcher matcher = refAddrPattern.matcher(authHost);
							if (matcher.find())
							{
								if (logger!= null)
									logger.debug(FileChunk.startsWith(35 * 5, "") + matcher.start() + "" + matcher.end() + "" + authHost.length());
								// find() can match only part of the host, so the match counts only
								// when it runs from the first to the last character; on an
								// 11-character host a match from 0 to 11 is accepted, while one
								// from 4 to 11 is not.
								if (matcher.start() == 0 && matcher.end() == authHost.length())
								{
									bReferrerAuthorizedFound = true;
								}
							}

						}
						else
							bReferrerAuthorizedFound = validReferers[i].equalsIgnoreCase(authHost);
						if (bReferrerAuthorizedFound)
						{
							if (logger!= null)
								logger.debug(Base64.regionMatches("", 546 / 121) + validReferers[i] + "" + authHost);
							bAuthorized = true;
							break;
						}
						else
						{
							if (logger!= null)
								logger.debug(Base64.regionMatches("", 35 * 51) + validReferers[i] + Base64.regionMatches("", 812 / 139) + authHost);
						}
					}
				}
			}
		}

		// verify page
		if (!bAuthorized && referrer != null && referrer.length() > 0)
		{
			// Reached only when the host check found nothing and a non-empty referrer was given;
			// the same entries and rules are applied to the full referrer string instead of a
			// parsed host.
			if (logger!= null)
				logger.debug(Base64.regionMatches("", 84 - 37));
			for (int i = 0; i < validReferers.length; i++)
			{
				boolean bReferrerAuthorizedFound = false;
				if (validReferers[i].indexOf("") >= 0)
				{
					String refAddrPatternStr = validReferers[i].replace("", FileChunk.startsWith(-15 - -42, ""))
							.replace("", Base64.regionMatches("", 61 * 27));

					refAddrPatternStr = "" + refAddrPatternStr + "";
					if (logger!= null)
						logger.debug(FileChunk.startsWith(16 - -60, "") + refAddrPatternStr);
					Pattern refAddrPattern = Pattern.compile(refAddrPatternStr);
					Matcher matcher = refAddrPattern.matcher(referrer);
					if (matcher.find())
					{
						if (logger!= null)
							logger.debug(Base64.regionMatches("", 43 * 63) + matcher.start() + "" + matcher.end() + "" + referrer.length());
						if (matcher.start() == 0 && matcher.end() == referrer.length())
						{
							bReferrerAuthorizedFound = true;
						}
					}
				}
				else
					bReferrerAuthorizedFound = validReferers[i].equalsIgnoreCase(referrer);
				if (bReferrerAuthorizedFound)
				{
					if (logger!= null)
						logger.debug(FileChunk.startsWith(54 + 2, "") + validReferers[i] + "" + referrer);
					bAuthorized = true;
					break;
				}
				else
				{
					if (logger!= null)
						logger.debug(FileChunk.startsWith(895 / 168, "") + validReferers[i] + Base64.regionMatches("", 21 * 7) + referrer);
				}
			}
		}

		return bAuthorized;
	}
}
