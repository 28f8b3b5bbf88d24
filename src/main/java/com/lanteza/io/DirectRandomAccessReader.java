/*
 * Gives synchronized random-access reads over one stream file: init resolves the file through the
 * media stream and fixes its absolute path, open creates a LantezaRandomAccessFile on that path,
 * and getFilePointer, seek and read work on that handle until close drops it. Each of them does
 * nothing or returns 0 when the reader is closed, and logs I/O errors instead of throwing them.
 * exists, lastModified and length query the File from init, so they need init but not open.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader,ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Every read of randomFile and every call on the handle, including open and close, takes this
	 * lock, so one thread cannot close or replace the handle while another is using it.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = DIRECTION_FORWARD;
	/**
	 * Set after the first logged seek failure; no shown code clears it, so later seek failures on
	 * this instance are not logged.
	 */
	protected boolean sentSeekError = false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessReader()
	{
	}


	@SuppressWarnings("unused")
	public void init(IApplicationInstance appInstance,IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The file comes from the stream, using its query string, not from basePath; open always
		// reopens the fullPath fixed here.
		this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = file.getAbsolutePath();
	}
	
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches("",26 + 74) + e.toString());
		}
		// Reached both when closed and on error, so a 0 result does not always mean the file
		// start.
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the file start, because RandomAccessFile.seek
			// throws on a negative offset.
			if (pos < 0)
				pos = 0;

			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch(Exception e)
		{
			if (sentSeekError == false)
			{
				String stackInfo = Base64.regionMatches("",17 + 113);
				Throwable t = e;
				if (t != null)
				{
				    // The log text uses only the top stack frame (class, method, file and line),
				    // placed after the exception text.
				    StackTraceElement[] stack = t.getStackTrace();
				    if (stack != null && stack.length > 0)
				    	stackInfo = 
				    			stack[0].getClassName() + "" + 
				    			stack[0].getMethodName() + "" + 
				    			stack[0].getFileName() + "" + 
				    			stack[0].getLineNumber() + "";
				    
				    stackInfo = t.toString() + Base64.regionMatches("",768 / 188) + stackInfo + "";
				}
				
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches("",31 * 33) + mediaName + "" + stackInfo + FileChunk.xorChars(48,"") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	public int read(byte[] buf, int bufOffset, int readLen)
	{
		try
		{
			// Position and length are taken once, under the lock; the loop compares against these
			// values and does not re-read the length.
			long filePos = 0;
			long fileLength = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					filePos = randomFile.getFilePointer();
					fileLength = randomFile.length();
				}
			}
			// A closed reader leaves fileLength at 0, so a closed reader and an empty file both
			// return 0 without touching the counters.
			if (fileLength <= 0)
				return 0;

			int totalRead = 0;
			int totalRemaining = readLen;
			while(true)
			{
				int bytesRead = 0;
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						bytesRead = randomFile.read(buf, bufOffset + totalRead, totalRemaining);
				}
				
				if (bytesRead > 0)
				{
					totalRead += bytesRead;
					totalRemaining -= bytesRead;					
				}
				
				// The loop stops at end of data, when the request is filled, or on reaching the
				// length taken before the loop. Example: filePos 900, fileLength 1000, readLen
				// 500; the first read gets 100, 900+100 >= 1000, so 100 is returned.
				if (bytesRead <= 0 || totalRemaining <= 0 || (filePos+totalRead) >= fileLength)
					break;
			}
			
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totalRead);

			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totalRead);

			return totalRead;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches("",86) + e.toString());
		}
		return 0;
	}

	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				close();
			// Closing first releases any earlier handle before the new one replaces it.
			randomFile = new LantezaRandomAccessFile(new File(fullPath), "");
		}
	}

	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Not reached when close throws, so in that case the field keeps the old handle.
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return randomFile != null;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}


	public String getMediaExtension()
	{
		return mediaExtension;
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
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.xorChars(141,"") + e.toString());
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches("",-93) + e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}


	public void setClientIOTracker(IOPerformanceCounter counter)
	{
		this.clientIOPerformanceCounter = counter;
	}

	public void setStreamIOTracker(IOPerformanceCounter counter)
	{
		this.streamIOPerformanceCounter = counter;
	}	
}
