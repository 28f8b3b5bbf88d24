package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean isAppend();

	public void setAppend(boolean append);

	public void write(char[] buf) throws IOException;

	public void write(char[] buf, int off, int len) throws IOException;

	public void write(String s) throws IOException;

	public void write(String s, int off, int len) throws IOException;

	public String getBasePath();

	public String getMediaName();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
