/*
 * Writes text through a FileWriter to the file named by mediaName under basePath. init builds the
 * File, open creates the writer and either truncates the file or appends to it according to the
 * append flag, and the char-array and String write methods pass text to it under fileLock until
 * close. Writes while closed are dropped, and write errors are logged and printed, not thrown;
 * open and close still throw.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter 
{
	private static final Class<DirectTextFileWriter> CLASS = DirectTextFileWriter.class;

	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Only open reads this flag, so setAppend must be called before open to take effect; the
	 * default false truncates the file.
	 */
	protected boolean append = false;

	public DirectTextFileWriter()
	{
	}

	@SuppressWarnings("unused")
	public void init(IApplicationInstance appInstance,IMediaStream stream,String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.file = new File(basePath, mediaName);
		this.fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException 
	{
		synchronized(fileLock) 
		{
			if (fileWriter != null)
				close();
			
			// With append false, FileWriter empties an existing file; with true, it writes after
			// the file's current end.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException 
	{
		synchronized(fileLock) 
		{
			if (fileWriter != null)
				fileWriter.close();
			
			fileWriter = null;
		}
	}

	public boolean isOpen() 
	{
		synchronized(fileLock) 
		{
			return fileWriter != null;
		}
	}

	public String getBasePath() 
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}


	public boolean exists() 
	{
		return file.exists();
	}

	public long lastModified() 
	{
		try 
		{
			return file.lastModified();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("",1123 / 182) + e.toString());
		}
		return 0;
	}

	public long length() 
	{
		try 
		{
			return file.length();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.xorChars(93 + 98,"") + e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}


	public void write(byte[] buffer, int offset, int length) 
	{
	}

	public boolean isAppend() 
	{
		return append;
	}

	public void setAppend(boolean append) 
	{
		this.append = append;
	}

	public void write(char[] buf) throws IOException 
	{
		// buf must not be null: buf.length is evaluated here, outside any try, so a null buf
		// throws NullPointerException to the caller.
		write(buf, 0, buf.length);
	}

	public void write(char[] buf, int off, int len) throws IOException 
	{
		try 
		{
			synchronized(fileLock) 
			{
				// FileWriter may keep characters buffered; nothing here flushes, so they are only
				// sure to reach the file after close.
				if (fileWriter != null)
					fileWriter.write(buf, off, len);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("",-54 - 48) + e.toString());
			e.printStackTrace();
		}
	}

	public void write(String s) throws IOException 
	{
		// s must not be null, because s.length() is called before the guarded overload runs.
		write(s, 0, s.length());
	}

	public void write(String s, int off, int len) throws IOException 
	{
		try 
		{
			synchronized(fileLock) 
			{
				if (fileWriter != null)
					fileWriter.write(s, off, len);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("",-25) + e.toString());
			e.printStackTrace();
		}
	}
}
