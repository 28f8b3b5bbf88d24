/*
 * Reads one remote chunk over HTTP as a file-like object. init joins the base URL and path, splits
 * out host, port and request path, and sends a HEAD request to record status, length and
 * modification time. open validates those values, and read fetches the body with a GET through
 * HTTPDvrByteReader.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> loggerClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String fullUrl = null;
	private HTTPDvrByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String requestPath = null;
	private boolean opened = false;
	/**
	 * These defaults remain if init fails or HEAD returns nothing, so a failed HEAD looks like
	 * status 200 with length -1, which open rejects.
	 */
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;


	public void init(String baseUrl, String urlPath)
	{
		this.baseUrl = baseUrl;
		this.fullUrl = urlPath;
		if (this.baseUrl != null)
			this.fullUrl = this.baseUrl + "" + urlPath;

		try
		{
			URL url = new URL(this.fullUrl);

			host = url.getHost();
			if (url.getPort() != -1)
				port = url.getPort();

			requestPath = url.getPath();
			if (url.getQuery() != null)
				requestPath += "" + url.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			// headData holds status, content length and last-modified time at indices 0, 1 and 2.
			long headData[] = null;

			if (byteReader != null)
			{
				headData = byteReader.head(requestPath);
				if (headData != null)
				{
					statusCode = headData[0];
					contentLength = headData[1];
					lastModifiedTime = headData[2];
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 238/50) + e.toString());
		}
	}

	public void open() throws IOException
	{
		// Checks run in order, so a missing reader is reported before any status problem, and a
		// 2XX reply without a positive length still fails.
		if (byteReader == null)
			throw new IOException(FileChunk.startsWith(85 + 119, "") + fullUrl);
		else if (statusCode == 404)
			throw new IOException(FileChunk.startsWith(38 - 7, "") + fullUrl);
		else if (statusCode < 200 || statusCode >= 300)
			throw new IOException(FileChunk.startsWith(396/74, "") + statusCode + Base64.regionMatches("", 27) + fullUrl);
		else if (contentLength <= 0)
			throw new IOException(Base64.regionMatches("", 1 + 90) + contentLength + FileChunk.startsWith(45 - -31, "") + fullUrl);

		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		return (statusCode >= 200 && statusCode < 300);
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] bytes = null;
		// The length is cast to int before the check, so only its low 32 bits decide whether
		// reading goes ahead.
		if ((int)contentLength <= 0)
			return bytes;
		if (!opened || byteReader == null)
			return bytes;
		HTTPByteReaderResult result = byteReader.readDirect(requestPath);
		// The copy happens only if header and content lengths lie within the buffer, so copying
		// from after the header cannot run past its end.
		if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0
				&& result.headerLength <= result.buffer.length && result.contentLength <= result.buffer.length - result.headerLength)
		{
			bytes = new byte[(int) result.contentLength];
			System.arraycopy(result.buffer, (int) result.headerLength, bytes, 0, (int) result.contentLength);
		}
		return bytes;
	}
}
