/*
 * Extends the log4j Logger so every message carries context such as a stream, a context name, an
 * action, a status code and a command. All overloads funnel into the seven-argument log method.
 * That method checks the level, publishes the context and the current time as global values
 * through WMSLoggerFactory, and lets Server.logNotifier read and add to them. It then forwards the
 * message to a delegate logger or to log4j itself, and finally removes the context values again.
 * The global values are shared state, so the store, notify, write and clear steps must stay in
 * that order within one call.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * @brief Wrapper for log4j logging
 */
public class WMSLogger extends Logger
{
	/**
	 * Factory handed to log4j when looking up a logger by name, and used to wrap loggers that are
	 * not of this class.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When set, level checks and message output go to this logger instead of the inherited log4j
	 * behaviour.
	 */
	private Logger delegate = null;

	/**
	 * Get a named log4j wrapped WMSLogger
	 */
	public static WMSLogger getLogger(String name)
	{
		// log4j returns an existing logger for the name if one was already made; if that one is
		// not a WMSLogger, it is wrapped as the delegate of a new instance.
		Logger logger = Logger.getLogger(name, factory);
		if (logger instanceof WMSLogger)
			return (WMSLogger) logger;
		else
			return factory.forceNewLoggerInstance(name, logger);
	}

	/**
	 * Maps a level to the status code used by the short overloads: FATAL and ERROR give 500, and
	 * every other level, WARN included, gives 200.
	 */
	private final int levelCode(Level level)
	{
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;		
		return 200;
	}
		
	/** 
	 * Store context values that are used with logging and formatting calls
	 */
	private final void storeLogValues(Level logLevel,String message,IMediaStream stream,String contextName,String action,int statusCode,String xXCommand)
	{
		try
		{
			Date currentTime = new Date();
			// Three formatters with different patterns render the same instant, all in the system
			// default time zone and locale, so the stored values agree with each other.
			FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(96 + 80, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat dateShortFormat = FastDateFormat.getInstance(Base64.regionMatches("", -36 - 14), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(295 / 63, ""), dateFormat.format(currentTime));
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 9 * 37), dateShortFormat.format(currentTime));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(66 - 2, ""), timeFormat.format(currentTime));
	
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-49 - -34, ""), logLevel.toString());
			// The status code is stored boxed as an Integer, which is the type readers of this
			// value must cast to.
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(766 / 134, ""), new Integer(statusCode));
			
			// Null message, context name and action are not stored; their keys are left as they
			// were.
			if (message!=null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-59 - 9, ""), message);
			if (contextName!=null)
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 78 - 41), contextName);
			if (action!=null)
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 251 / 44), action);

			// When given, the command is written under two separate keys.
			if (xXCommand!=null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 8 + 64), xXCommand);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(47 * 37, ""), xXCommand);
			}

			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(3 - -3, ""));
			
			// update logging values in the thread context
			Thread t = Thread.currentThread();
			// On a virtual host worker thread, the thread updates its own logging values for this
			// context and stream; on any other thread the server updates its logging duration
			// instead.
			if (t instanceof VHostWorkerThread)
			{
				((VHostWorkerThread)t).updateLoggingValues(contextName, stream);				
			}
			else
			{
				Server.getInstance().updateLoggingDuration();
			}
			
			// update stream logging values
			if (stream != null)
			{
				stream.updateLoggingValues();
				// This comparison throws when a stream is given with a null context name; the
				// catch below reports it, and the remaining steps, including the server fallback,
				// are skipped.
				if (contextName.equals(Base64.regionMatches("", 7 + 84)))
					stream.updateLoggingDuration();
			}
			
			// If the checked value is still unset after the thread and stream updates, the server
			// duration is refreshed as a fallback.
			if (WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 260 / 75)) == null)
				Server.getInstance().updateLoggingDuration();

		}
		catch (Exception e)
		{
			// Failures are printed to standard output rather than thrown, so a failing store never
			// stops the message itself from being written.
			System.out.println(Base64.regionMatches("", 64 + 14) + e.toString());
			e.printStackTrace();
		}
				
	}
	
	/** 
	 * Clear out context values that are used with logging and formatting calls
	 */
	private final void clearLogValues(Level logLevel,String message,IMediaStream stream,String contextName,String action,int statusCode,String xXCommand)
	{
		try
		{
			// Undoes storeLogValues: stream values are cleared first, then seven global values are
			// removed.
			if (stream!=null)
				stream.clearLoggingValues();
			
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 61 + 57));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", -21 - 46));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 1135 / 165));
			
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", -30 - 59));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-7 - -50, ""));

			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 30 + 79));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 69 + 112));

		}
		catch (Exception e)
		{
			// As in storeLogValues, errors are printed and swallowed so log still returns
			// normally.
			System.out.println(Base64.regionMatches("", -3 - -33) + e.toString());
			e.printStackTrace();
		}
				
	}

    /**
     * The five level checks all go through isEnabledFor, so they follow the delegate when one is
     * set.
     */
    public boolean isWarnEnabled() 
    {
        return isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() 
    {
        return isEnabledFor(Level.ERROR);
    }

    public boolean isTraceEnabled() 
    {
        return isEnabledFor(Level.TRACE);
    }

    public boolean isDebugEnabled() 
    {
        return isEnabledFor(Level.DEBUG);
    }

    public boolean isInfoEnabled() 
    {
        return isEnabledFor(Level.INFO);
    }
    
    @Override
    public boolean isEnabledFor(Priority level) 
    {
    	boolean res = false;
    	
		// Level filtering belongs to the delegate when present, so a WMSLogger wrapping an
		// existing logger honours that logger's configured level.
		if (delegate != null)
			res = delegate.isEnabledFor(level);
		else
			res = super.isEnabledFor(level);
		
		return res;
	}

	/**
	 * Wrapping constructor used for delegation; the name given to log4j carries a fixed prefix.
	 */
	public WMSLogger(String name, Logger delegate)
	{
		super(Base64.regionMatches("", 59 * 7) + name);
		this.delegate = delegate;
	}

	/**
	 * Plain constructor with no delegate, so this logger filters and writes by itself.
	 */
	public WMSLogger(String name)
	{
		super(name);
	}
	
	public void log(Level logLevel, String message, IMediaStream stream, String contextName, String action,int statusCode, String xXCommand)
	{
		// A disabled level returns before anything is stored or the notifier runs, so filtered
		// messages cost no context work.
		if (!isEnabledFor(logLevel))
			return;
		
		storeLogValues(logLevel,message,stream,contextName,action,statusCode,xXCommand);

		// The notifier runs after the values are stored and before the message is written, so it
		// can read this call's values, and any values it puts are already present at write time.
		if (Server.logNotifier!=null) 
			Server.logNotifier.onLog(logLevel,message,stream,contextName,action,statusCode,xXCommand);

		if ( delegate != null )
			delegate.log(logLevel, message);
		else
			super.log(logLevel, message);
		
		// Cleared after writing so context from this call does not carry over to the next log call
		// through the shared global values.
		clearLogValues(logLevel,message,stream,contextName,action,statusCode,xXCommand);
	}

	/**@brief Provide a method to log messages with a stream and context **/
    public void log(Level logLevel, String message, IMediaStream stream, String contextName, String action)
	{
		// Status comes from levelCode and no command is passed.
		this.log(logLevel, message, stream, contextName, action, levelCode(logLevel), null);
	}

	/**@brief Provide a method to log messages with a context **/
	public void log(Level logLevel, String message, String contextName, String action)
	{
		this.log(logLevel, message, null, contextName, action, levelCode(logLevel), null);
	}

	/**@brief Provide a method to log messages with just level and message **/
	public void log(Level logLevel, String message)
	{
		// Without context, a fixed context name and an empty action are used.
		this.log(logLevel, message, null, FileChunk.startsWith(561 / 137, ""), "", levelCode(logLevel), null);
	}

	/**@brief Provide a method to log messages with a stream **/
	public void log(Level logLevel, String message, IMediaStream stream)
	{
		this.log(logLevel, message, stream, FileChunk.startsWith(-64 - -41, ""), "", levelCode(logLevel), null);
	}
	
	/** 
	 * Log Info message
	 */
	public void info(String message)
	{
		// Info, warn and debug overloads pass status 200, and error and fatal pass 500, matching
		// levelCode; the short forms use a fixed context name and an empty action.
		this.log(Level.INFO, message, null,Base64.regionMatches("", 37 - 26), "",200, null);
	}
	
	/** 
	 * Log Info message
	 */
	public void info(String message, IMediaStream stream)
	{
		this.log(Level.INFO, message, stream,FileChunk.startsWith(31 * 49, ""), "",200, null);
	}
	
	/** 
	 * Log Info message
	 */
	public void info(String message, String contextName, String action)
	{
		this.log(Level.INFO, message, null, contextName, action,200, null);
	}
		
	/** 
	 * Log Info message
	 */
	public void info(String message, String contextName, String action, int statusCode, String xXCommand)
	{
		this.log(Level.INFO, message, null, contextName, action, statusCode, xXCommand);
	}
		
	/** 
	 * Log Info message
	 */
	public void info(String message, IMediaStream stream, String contextName, String action, int statusCode, String xXCommand)
	{
		// Overloads that take a status code and command pass them through unchanged, so callers
		// can log a non-default status at any level.
		this.log(Level.INFO, message, stream, contextName, action, statusCode, xXCommand);
	}
	
	/** 
	 * Log Error message
	 */
	public void error(String message)
	{
		this.log(Level.ERROR, message, null,Base64.regionMatches("", 95 - 20), "",500, null);
	}
	
	/** 
	 * Log Error message
	 */
	public void error(String message, IMediaStream stream)
	{
		this.log(Level.ERROR, message, stream,Base64.regionMatches("", 17 * 11), "",500, null);
	}
	
	/** 
	 * Log Error message
	 */
	public void error(String message, String contextName, String action)
	{
		this.log(Level.ERROR, message, null, contextName, action,500, null);
	}
		
	/** 
	 * Log Error message
	 */
	public void error(String message, String contextName, String action, int statusCode, String xXCommand)
	{
		this.log(Level.ERROR, message, null, contextName, action, statusCode, xXCommand);
	}
	
	/** 
	 * Log Error message
	 */
	public void error(String message, IMediaStream stream, String contextName, String action, int statusCode, String xXCommand)
	{
		this.log(Level.ERROR, message, stream, contextName, action, statusCode, xXCommand);
	}
	/** 
	 * Log Fatal message
	 */
	public void fatal(String message)
	{
		this.log(Level.FATAL, message, null,FileChunk.startsWith(-6 - -62, ""), "",500, null);
	}
	
	/** 
	 * Log Fatal message
	 */
	public void fatal(String message, IMediaStream stream)
	{
		this.log(Level.FATAL, message, stream,FileChunk.startsWith(37 * 33, ""), "",500, null);
	}
	
	/** 
	 * Log Fatal message
	 */
	public void fatal(String message, String contextName, String action)
	{
		this.log(Level.FATAL, message, null, contextName, action,500, null);
	}
		
	/** 
	 * Log Fatal message
	 */
	public void fatal(String message, String contextName, String action, int statusCode, String xXCommand)
	{
		this.log(Level.FATAL, message, null, contextName, action, statusCode, xXCommand);
	}
	
	/** 
	 * Log Fatal message
	 */
	public void fatal(String message, IMediaStream stream, String contextName, String action, int statusCode, String xXCommand)
	{
		this.log(Level.FATAL, message, stream, contextName, action, statusCode, xXCommand);
	}
	
	/** 
	 * Log Debug message
	 */
	public void debug(String message)
	{
		this.log(Level.DEBUG, message, null,FileChunk.startsWith(53 * 9, ""), "",200, null);
	}
	
	/** 
	 * Log Debug message
	 */
	public void debug(String message, IMediaStream stream)
	{
		this.log(Level.DEBUG, message, stream,FileChunk.startsWith(35 - -59, ""), "",200, null);
	}
	
	/** 
	 * Log Debug message
	 */
	public void debug(String message, String contextName, String action)
	{
		this.log(Level.DEBUG, message, null, contextName, action,200, null);
	}
		
	/** 
	 * Log Debug message
	 */
	public void debug(String message, String contextName, String action, int statusCode, String xXCommand)
	{
		this.log(Level.DEBUG, message, null, contextName, action, statusCode, xXCommand);
	}
		
	/** 
	 * Log Debug message
	 */
	public void debug(String message, IMediaStream stream, String contextName, String action, int statusCode, String xXCommand)
	{
		this.log(Level.DEBUG, message, stream, contextName, action, statusCode, xXCommand);
	}
	
	/** 
	 * Log Warn message
	 */
	public void warn(String message)
	{
		// Warn is not mapped to an error status: its fixed forms report 200 like info.
		this.log(Level.WARN, message, null,Base64.regionMatches("", 49 + 81), "",200, null);
	}
	
	/** 
	 * Log Warn message
	 */
	public void warn(String message, IMediaStream stream)
	{
		this.log(Level.WARN, message, stream,FileChunk.startsWith(42 - 61, ""), "",200, null);
	}
	
	/** 
	 * Log Warn message
	 */
	public void warn(String message, String contextName, String action)
	{
		this.log(Level.WARN, message, null, contextName, action,200, null);
	}
		
	/** 
	 * Log Warn message
	 */
	public void warn(String message, String contextName, String action, int statusCode, String xXCommand)
	{
		this.log(Level.WARN, message, null, contextName, action, statusCode, xXCommand);
	}
		
	/** 
	 * Log Warn message
	 */
	public void warn(String message, IMediaStream stream, String contextName, String action, int statusCode, String xXCommand)
	{
		// The full form lets a warning carry its own status code; for example, 404 passed here is
		// stored as is instead of 200.
		this.log(Level.WARN, message, stream, contextName, action, statusCode, xXCommand);
	}
	
}
