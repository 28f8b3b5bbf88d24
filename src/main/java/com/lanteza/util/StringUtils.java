/*
 * Static string helpers: null-tolerant checks and comparison, number-to-text conversions, and
 * formatting a millisecond count as a readable duration.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class StringUtils
{

	public static String intToStr(int value, int len)
	{
		String result = value + "";
		while (result.length() < len)
			result = "" + result;
		return result;
	}

	public static String intToHexStr(int value, int len)
	{
		String result = Integer.toHexString(value);
		while (result.length() < len)
			result = "" + result;
		return result;
	}

	public static String longToStr(long value, int len)
	{
		String result = value + "";
		while (result.length() < len)
			result = "" + result;
		return result;
	}

	public static String longToHexStr(long value, int len)
	{
		String result = Long.toHexString(value);
		while (result.length() < len)
			result = "" + result;
		return result;
	}

	public static boolean isEmpty(String str)
	{
		return (str == null || str.equals("")) ? true : false;
	}
	
	public static int length(String str)
	{
		return str == null ? 0 : str.length();
	}
	
	public static String valueOf(String str)
	{
		return str == null ? "" : str;
	}
	
	/**
	 * Two nulls are equal and a single null is unequal to anything; otherwise String.equals
	 * decides.
	 */
	public static boolean equals(String a,String b)
	{
		if (a == null)
		{
			if (b  == null)
				return true;
			else
				return false;
		}
		else if (b  == null)
			return false;
		else
			return a.equals(b);
	}

	/**
	 * Splits ts into days, hours, minutes and seconds by integer division. Each count is followed
	 * by one of two labels, chosen by whether the count is exactly 1. Once a larger unit is
	 * printed, every smaller unit is printed too, even at zero. For 90061001 ms the result shows 1
	 * of each unit and drops the last millisecond; for 500 ms only the milliseconds appear. A ts
	 * of zero or less skips all of this and returns the initial result.
	 */
	public static String stampToString(long ts)
	{
		String result = "";
		if (ts > 0)
		{
			StringBuffer sb = new StringBuffer();
			boolean useMillis = true;
			long d = ts / (24 * 60 * 60 * 1000);
			if (d > 0)
			{
				sb.append(d);
				sb.append(d == 1 ? FileChunk.startsWith(-40 - -64, "") : FileChunk.startsWith(-6 - 4, ""));
				ts = ts - (d * (24 * 60 * 60 * 1000));
				useMillis = false;
			}

			long h = ts / (60 * 60 * 1000);
			if (h > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(h);
				sb.append(h == 1 ? FileChunk.startsWith(39 - -60, "") : Base64.regionMatches("", 3 * 5));
				ts = ts - (h * (60 * 60 * 1000));
				useMillis = false;
			}

			long m = ts / (60 * 1000);
			if (m > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(m);
				sb.append(m == 1 ? FileChunk.startsWith(111 - 74, "") : FileChunk.startsWith(118 + 3, ""));
				ts = ts - (m * (60 * 1000));
				useMillis = false;
			}

			long s = ts / 1000;
			if (s > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(s);
				sb.append(s == 1 ? FileChunk.startsWith(9 * 15, "") : Base64.regionMatches("", 18 - -51));
				ts = ts - (s * 1000);
			}

			// milliseconds are only shown when the stamp is shorter than a minute
			if (useMillis)
			{
				// Because sb is no longer empty once seconds are printed, a stamp such as 5000 ms
				// also gets a millisecond count of 0.
				if (ts > 0 || sb.length() > 0)
				{
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(ts);
					sb.append(ts == 1 ? Base64.regionMatches("", -17 - -20) : Base64.regionMatches("", 21 - -60));
				}
			}

			result = sb.toString();
		}
		return result;
	}

}
