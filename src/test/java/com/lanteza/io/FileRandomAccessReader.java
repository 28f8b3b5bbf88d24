/*
 * Implements the RandomAccessReaderBase contract over a local RandomAccessFile. The path comes
 * either from the constructor or from init, which joins the base path and media name. open must
 * come before read, and each read goes through the position kept in the base class.
 */
package com.lanteza.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A plain file reader for tests that hand a file to the media readers directly.
 */
public class FileRandomAccessReader extends RandomAccessReaderBase
{
	private RandomAccessFile file = null;
	private String path = null;

	public FileRandomAccessReader()
	{
	}

	public FileRandomAccessReader(String path)
	{
		this.path = path;
	}

	// as made by RandomAccessReaderFactory: the file is mediaName in the folder basePath
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		this.path = new File(basePath, mediaName).getPath();
	}

	public void open() throws IOException
	{
		file = new RandomAccessFile(path, "r");
	}

	public void close() throws IOException
	{
		file.close();
		file = null;
	}

	public boolean isOpen()
	{
		// True only between a successful open and close.
		return file != null;
	}

	public int read(byte[] buf, int offset, int len)
	{
		try
		{
			// Every read seeks to the inherited position first, so reads follow pos even if other
			// code moved it; pos grows only by the bytes actually read, and at end of file -1
			// comes back with pos unchanged.
			file.seek(pos);
			int n = file.read(buf, offset, len);
			if (n > 0)
				pos += n;
			return n;
		}
		catch (IOException e)
		{
			// An I/O error is reported as -1, the same as end of file.
			return -1;
		}
	}

	public String getPath()
	{
		return path;
	}

	public boolean exists()
	{
		// exists, lastModified and length look at the path afresh on every call and work without
		// open.
		return new File(path).exists();
	}

	public long lastModified()
	{
		return new File(path).lastModified();
	}

	public long length()
	{
		return new File(path).length();
	}
}
