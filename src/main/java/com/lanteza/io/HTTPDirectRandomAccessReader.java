/*
 * Gives random-access reads over a file served by HTTP by requesting byte ranges. init() builds
 * the full URL from the stream name, an optional suffix and an optional configured prefix, splits
 * it into host, port and path, creates an HTTPByteReader and issues a HEAD request to learn
 * status, length and last-modified time. open() validates those results, read() fetches ranges
 * from the current position and advances it, and close() shuts the byte reader. Callers must call
 * init() and then open() before read() returns data.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String remoteHost = null;
	private String urlPath = null;
	private boolean opened = false;
	private long statusCode = 200L;
	private long contentLength = -1L;
	private long lastModifiedTime = -1L;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamType, String urlStr, String urlSuffix)
	{
		super.init(appInstance, stream, streamType, urlStr, urlSuffix);

		WMSProperties mediaReaderProps = appInstance.getMediaReaderProperties();
		if (mediaReaderProps != null)
		{
			// An empty configured prefix is treated as none.
			urlPrefix = mediaReaderProps.getPropertyStr(FileChunk.startsWith(41 * 19, ""), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}

		boolean append = false;

		int qi = urlStr.lastIndexOf("");
		int si = urlStr.lastIndexOf("");
		// The suffix is appended when the search at si finds no match, or when its match lies
		// before the one at qi.
		if (si < 0)
			append = true;
		else if (qi >= 0 && si < qi)
			append = true;

		if (append)
			urlStr += "" + urlSuffix;

		url = urlStr;
		if (urlPrefix != null)
			url = urlPrefix + "" + url;

		try
		{
			// A malformed URL or failed HEAD is caught below and only logged; open() then fails,
			// because byteReader stays null or status and length keep their defaults.
			URL urlObj = new URL(url);
			if (urlObj != null)
			{
				remoteHost = urlObj.getHost();

				// Port stays 80 unless the URL names one explicitly.
				if (urlObj.getPort() != -1)
					port = urlObj.getPort();

				urlPath = urlObj.getPath();

				if (urlObj.getQuery() != null)
					urlPath += "" + urlObj.getQuery();

				byteReader = new HTTPByteReader(remoteHost, port);
				if (byteReader != null)
				{
					long headStates[] = byteReader.head(urlPath);

					// status code, content length, last modified
					if (headStates != null)
					{
						statusCode = headStates[HTTPByteReader.HEADINDEX_STATUS];
						contentLength = headStates[HTTPByteReader.HEADINDEX_CONTENTLENGTH];
						lastModifiedTime = headStates[HTTPByteReader.HEADINDEX_LASTMODIFIED];
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.regionMatches("", 16 - -50) + e.toString());
		}
	}

	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.regionMatches("", 57 * 49) + url);
		// Checks run in order: not found, any other status outside 200 to 299, then a non-positive
		// length.
		if (statusCode == 404L)
			throw new IOException(FileChunk.startsWith(10 + 38, "") + url);
		else if (statusCode < 200L || statusCode >= 300)
			throw new IOException(FileChunk.startsWith(290 / 44, "") + statusCode + FileChunk.startsWith(1069 / 169, "") + url);
		else if (contentLength <= 0)
			throw new IOException(Base64.regionMatches("", 5 * 41) + contentLength + Base64.regionMatches("", 16 - -64) + url);

		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		// Only the open flag is reset; the HEAD results are kept, so exists(), length() and
		// lastModified() still answer after close.
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		// Depends only on the HEAD status from init(), not on whether open() was called.
		return (statusCode >= 200L && statusCode < 300);
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	/**
	 * Returns the number of bytes copied, which is 0 when not open, at the end of the resource, or
	 * when the response carries no body; it never returns -1.
	 */
	public int read(byte[] buffer, int offset, int length)
	{
		int result = 0;

		if (opened && byteReader != null)
		{
			// Clamps the request to the bytes left: with a length of 1000, pos 990 and a request
			// of 32, only 10 are asked for.
			if (pos + length > contentLength)
				length = (int) (contentLength - pos);

			if (length > 0)
			{
				HTTPByteReaderResult brr = byteReader.read(urlPath, pos, length);

				if (brr != null)
				{
					if (brr.buffer != null && brr.contentLength > 0 && brr.headerLength >= 0 && brr.headerLength <= brr.buffer.length)
					{
						// The body starts at headerLength in brr.buffer, and copying is limited
						// both by the reported content length and by the bytes actually present
						// after the header.
						long available = Math.min(brr.contentLength, brr.buffer.length - brr.headerLength);
						length = (int) Math.min((long) length, available);
						if (length > 0)
						{
							System.arraycopy(brr.buffer, (int) brr.headerLength, buffer, offset, length);
							pos += length;
							result += length;
						}
					}
				}
			}

		}

		return result;
	}

}
