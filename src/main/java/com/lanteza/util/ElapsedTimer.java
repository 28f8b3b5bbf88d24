/*
 * Records the moment it is created, as a Date and in milliseconds. It reports the time elapsed
 * since then as milliseconds, fractional seconds or text, and gives the start as a date string
 * using SystemUtils' default time zone and locale.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
    private Date startDate = null;
    private long startTime = 0;
	
    public ElapsedTimer()
    {
    	startDate = new Date();
    	startTime = System.currentTimeMillis();
    }


    public Date getDate()
    {
        return startDate;
    }


    public String getDateString()
    {
        return formatDate(startDate);
    }


    public long getTime()
    {
        return System.currentTimeMillis() - startTime;
    }


    public double getTimeSeconds()
    {
    	// Divides by 1000.0 so fractions are kept: 1500 ms gives 1.5.
    	return getTime() / 1000.0;
    }


    public String getTimeString()
    {
        return formatElapsed(startTime);
    }


    private final String formatDate(final Date date)
    {
        if (date == null)
        {
            return Base64.regionMatches("", -27 - -54);
        }
        return FastDateFormat.getInstance(FileChunk.startsWith(-61 - 18, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
    }


    private final String formatElapsed(final long startTime)
    {
        // A zero start time gives fixed text; the constructor always stores the current time, so
        // this only guards the parameter.
        if (startTime == 0)
        {
            return Base64.regionMatches("", -19 - 20);
        }
        return StringUtils.stampToString(System.currentTimeMillis() - startTime);
    }

}
