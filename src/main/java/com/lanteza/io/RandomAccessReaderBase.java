/*
 * Holds the state that random-access readers share. init records the media identity and resets the
 * position to zero, seek and getFilePointer keep that position, and the direction starts as
 * forward. Subclasses supply open, close, read, exists, length and lastModified.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	protected int direction = DIRECTION_FORWARD;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.pos = 0;
	}

	public long getFilePointer()
	{
		return this.pos;
	}

	public void seek(long pos)
	{
		// Negative targets clamp to zero, so seek(-5) leaves pos at 0; no upper bound against
		// length is applied here.
		this.pos = pos < 0 ? 0 : pos;
	}

	public int getDirecton()
	{
		return this.direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return this.basePath;
	}

	public String getMediaName()
	{
		return this.mediaName;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public String getPath()
	{
		return this.mediaName;
	}
}
