/*
 * Process-wide helpers: shared default locale and time zones, ${name} expansion, conversion of
 * epoch milliseconds to a 64-bit NTP timestamp, and registration of a BouncyCastle provider loaded
 * by reflection.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static Locale defaultLocale = Locale.ENGLISH;
	/**
	 * Captured once when the class loads, so later changes to the JVM default are not reflected.
	 */
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	/**
	 * Seconds between the NTP epoch and the Unix epoch.
	 */
	private static final long NTP_EPOCH_OFFSET_SECS = 2208988800L;

	public static String expandEnvironmentVariables(String value)
	{
		return expandEnvironmentVariables(value, null);
	}

	public static String expandEnvironmentVariables(String value, Map<String, String> vars)
	{
		if (value == null || value.indexOf("${") < 0)
			return value;
		StringBuffer ret = new StringBuffer();
		int pos = 0;
		while (true)
		{
			int start = value.indexOf("${", pos);
			if (start < 0)
				break;
			int end = value.indexOf('}', start + 2);
			// An unclosed ${ ends expansion, and the rest of the text is copied verbatim.
			if (end < 0)
				break;
			String name = value.substring(start + 2, end);
			String replacement = null;
			// Looks names up first in the supplied map, then in system properties, then in
			// environment variables; an unresolved ${x} is kept as written.
			if (vars != null)
				replacement = vars.get(name);
			if (replacement == null)
				replacement = System.getProperty(name);
			if (replacement == null)
				replacement = System.getenv(name);
			ret.append(value.substring(pos, start));
			if (replacement == null)
				ret.append(value.substring(start, end + 1));
			else
				ret.append(replacement);
			pos = end + 1;
		}
		ret.append(value.substring(pos));
		return ret.toString();
	}

	public static long toNTPTime(long timeMS)
	{
		long seconds = timeMS / 1000L + NTP_EPOCH_OFFSET_SECS;
		// Scales the sub-second milliseconds to a 32-bit binary fraction, so 500 ms gives (500 <<
		// 32) / 1000 = 0x80000000 in the low word.
		long fraction = ((timeMS % 1000L) << 32) / 1000L;
		return (seconds << 32) | (fraction & 0xFFFFFFFFL);
	}

	public static synchronized void addBouncyCastleSecurityProvider()
	{
		try
		{
			// Loaded by name, so a missing BouncyCastle class only logs a warning. The provider is
			// added only when none of that name is registered, and because the method is
			// synchronized, two callers cannot both pass the check.
			Class<?> providerClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Provider provider = (Provider)providerClass.getDeclaredConstructor().newInstance();
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SystemUtils.class).warn("SystemUtils.addBouncyCastleSecurityProvider: " + e.toString());
		}
	}
}
