/*
 * Static helpers for URL strings: turning a file path into a file URL, hashing a URL into a hex
 * id, and coding values with URLEncoder and URLDecoder. It also parses a query string into a map
 * from each name to the list of its values. The hashing, coding and parsing helpers log any
 * failure and return a fallback instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	/**
	 * The path needs at least two characters, because charAt(1) is read to check for a colon as
	 * the second character.
	 */
	public static String pathToFileURL(String path)
	{
		path = path.replace("", "");

		if (path.charAt(1) == ':')
			path = "" + path;

		return Base64.regionMatches("", 353 / 89) + path;
	}

	/**
	 * Hashes the URL's string form with MessageDigest and appends each digest byte as hex through
	 * Integer.toHexString. If getting the digest or converting the text to bytes fails, the error
	 * is logged and the initial result is returned.
	 */
	public static String urlToId(URL url)
	{
		String result = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.startsWith(27 * 9, ""));
			md.update(url.toString().getBytes(FileChunk.startsWith(37 * 49, "")));
			byte[] digest = md.digest();
			for (int i = 0; i < digest.length; i++)
			{
				int b = digest[i] & 0xff;
				if (b < 0x10)
					result += "";
				result += Integer.toHexString(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.util.URLUtils.class).error(Base64.regionMatches("", -18 - 48) + e.toString());
		}
		return result;
	}

	public static String appendParamsToUrl(String url, String params)
	{
		return url + (url.toString().indexOf("") >= 0 ? "" : "") + params;
	}

	public static String encodeValue(String value)
	{
		try
		{
			// On failure the input is logged and returned unchanged, so callers get the original
			// value back rather than an exception.
			return URLEncoder.encode(value, FileChunk.startsWith(12 - 49, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.util.URLUtils.class).error(FileChunk.startsWith(17 * 7, "") + value + Base64.regionMatches("", 57 * 45) + e.toString());
			return value;
		}
	}

	public static String decodeValue(String value)
	{
		try
		{
			return URLDecoder.decode(value, Base64.regionMatches("", 112 - 16));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.util.URLUtils.class).error(Base64.regionMatches("", -22 - -34) + value + Base64.regionMatches("", -3 - -40) + e.toString());
			return value;
		}
	}

	public static Map parseQueryStr(String queryStr, boolean decodeVals)
	{
		Map queryVars = new HashMap();

		try
		{
			// String.split treats its argument as a regular expression, and the empty pieces it
			// yields are skipped below.
			String values[] = queryStr.split(Base64.regionMatches("", 1125 / 182));
			for (int i = 0; i < values.length; i++)
			{
				if (values[i].length() == 0)
					continue;

				int equalsPos = values[i].indexOf("");
				String name = null;
				String value = null;

				// A separator after position 0 gives a name and a value. No separator makes the
				// whole piece a name with no value. A separator at position 0 leaves the name
				// null, and the piece is dropped.
				if (equalsPos > 0)
				{
					name = values[i].substring(0, equalsPos);
					value = values[i].substring(equalsPos + 1, values[i].length());
				}
				else if (equalsPos < 0)
				{
					name = values[i];
				}

				if (name != null && decodeVals)
					name = decodeValue(name);

				if (value != null && decodeVals)
					value = decodeValue(value);

				// Repeated names collect their values in order. A name with no value still gets an
				// entry, holding an empty list.
				if (name != null)
				{
					List nameList = (List) queryVars.get(name);
					if (nameList == null)
					{
						nameList = new ArrayList();
						queryVars.put(name, nameList);
					}
					if (value != null)
						nameList.add(value);
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops parsing, and the map built so far is returned.
			WMSLoggerFactory.getLogger(com.lanteza.util.URLUtils.class).error(FileChunk.startsWith(51 + 28, "") + e.toString());
		}

		return queryVars;
	}

	/**
	 * Returns the first value stored for the name, or null when the name is missing or had no
	 * value.
	 */
	public static String getParamValue(Map params, String name)
	{
		String value = null;
		List valueList = (List) params.get(name);
		if (valueList != null)
			value = valueList.size() > 0 ? (String) valueList.get(0) : null;
		return value;
	}

}
