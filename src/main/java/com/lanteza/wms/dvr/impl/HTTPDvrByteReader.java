/*
 * An HTTP byte reader that builds its own GET request text and reads whole replies into memory.
 * readDirect builds the request once and tries up to maxRetries times, reconnecting a closed
 * socket and keeping only 2XX replies. It closes the connection before returning. sendRequest
 * writes the bytes and parses the header as data arrives. It then resizes the buffer to the bytes
 * read so far plus the content length and reads until the reply size is reached.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> loggerClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}

	protected void getGetCommand(String httpPath)
	{
		// msgBuf is shared reader state, so it is cleared before the request text is rebuilt for
		// this path.
		msgBuf.setLength(0);
		msgBuf.append(Base64.regionMatches("", 6 - 52) + getRequestPath(httpPath, host, port) + FileChunk.startsWith(37*11, "") + FileChunk.startsWith(-61 - -12, ""));

		msgBuf.append(Base64.regionMatches("", 201/45) + host + "" + port + FileChunk.startsWith(33*33, ""));
		if (userAgent != null)
			msgBuf.append(FileChunk.startsWith(4 - -19, "") + userAgent + FileChunk.startsWith(-41 - 9, ""));
		msgBuf.append(Base64.regionMatches("", 789/123));
		msgBuf.append(FileChunk.startsWith(72 + 65, ""));
		msgBuf.append(FileChunk.startsWith(13 * 45, ""));
	}

	/**
	 * Retrieve a path and return all bytes of the reply.
	 *
	 * @param httpPath path of the document to read.
	 * @return an instance of the HTTPByteReaderResult is returned if server reply is a 2XX
	 * null is returned otherwise.
	 */
	public HTTPByteReaderResult readDirect(String httpPath)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = httpPath;
		getGetCommand(httpPath);
		// The request is encoded once with the platform default charset and reused on every retry.
		byte reqBytes[] = msgBuf.toString().getBytes();
		for (int retry = 0; retry < maxRetries; retry++)
		{
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sr = sendRequest(reqBytes, 0, false);
				if (sr != null && sr.buffer != null)
				{
					if (sr.status >= 200 && sr.status < 300)
					{
						// return result only if we got a 2XX response
						result = new HTTPByteReaderResult();
						result.buffer = sr.buffer;
						result.contentLength = sr.contentLength;
						result.headerLength = sr.headerLength;
					}
				}

				// A non-2XX reply counts as a failed attempt and the loop tries again. If
				// maxRetries is zero or below, nothing is sent and null is returned.
				if (result != null)
					break;
			}
		}

		close();

		return result;
	}

	public SendResult sendRequest(byte[] reqBytes, int outBufferPad, boolean forceHead)
	{
		if (socket == null)
			return null;
		SendResult result = null;

		OutputStream os = null;
		InputStream is = null;
		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (os == null || is == null)
			return null;

		result = new SendResult();

		byte[] buffer = new byte[4096 + outBufferPad];
		result.buffer = buffer;

		try
		{
			os.write(reqBytes);

			int totalBytesRead = 0;
			while (true)
			{
				int bytesRemaining = buffer.length - totalBytesRead;
				int bytesToRead = bytesRemaining;
				// Before the header is found, a full buffer grows by 1024 bytes per pass, so a
				// long header is read in steps.
				if (bytesRemaining <= 0)
				{
					// expand the buffer
					byte[] expandedBuffer = new byte[buffer.length + 1024];
					System.arraycopy(result.buffer, 0, expandedBuffer, 0, result.buffer.length);
					result.buffer = expandedBuffer;
					buffer = result.buffer;
					bytesRemaining = buffer.length - totalBytesRead;
					bytesToRead = bytesRemaining;
				}

				int bytesRead = is.read(buffer, totalBytesRead, bytesToRead);
				// End of stream before completion discards the partial reply.
				if (bytesRead == -1)
				{
					result = null;
					break;
				}

				totalBytesRead += bytesRead;

				if (!result.gotHeader)
				{
					parseHeader(result, buffer, 0, totalBytesRead, forceHead);
					if (result.gotHeader)
					{
						// A negative length, or one that would overflow an int array size, rejects
						// the reply. For example, with 300 bytes read, the content length may be
						// at most Integer.MAX_VALUE minus 300.
						if (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - totalBytesRead)
						{
							result = null;
							break;
						}
						byte[] newbuffer = new byte[totalBytesRead + (int) result.contentLength];
						System.arraycopy(result.buffer, 0, newbuffer, 0, totalBytesRead);
						result.buffer = newbuffer;
						buffer = result.buffer;
						bytesRemaining = buffer.length - totalBytesRead;

					}
				}

				if (result.gotHeader)
				{
					// With forceHead the loop stops as soon as the header is parsed; otherwise it
					// waits for result.size() bytes.
					if (totalBytesRead >= result.size() || forceHead)
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 104 + 124) + getConextPath() + FileChunk.startsWith(61 + 80, "") + e.toString());
			result = null;
		}

		// Closing on failure or without keep-alive means the next readDirect attempt reconnects.
		if (result == null)
			close();
		else if (!result.keepAlive)
			close();

		return result;
	}
}
