/*
 * Gives random-access reads over a remote HTTP resource by sending one request per read over a
 * kept-alive socket. open parses the URL, connects, and sends a first request; from its response
 * headers it takes the file length and the modification date. Each readDirect builds a request
 * from the shared position and the requested count, then advances position by the body length the
 * response reports. sendRequest writes a request and reads into a buffer until the headers and
 * announced body have arrived, the buffer fills or the stream ends; parseHeaders fills the
 * SendResult. open must run before any read, because reads use the socket streams it sets up.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile {
	
	/**
	 * Space reserved for the response header: read allocates len plus this much, and the
	 * header-only sendRequest reads into a buffer of exactly this size.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";
	
	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Set by open from the content length of the first response; it stays 0 if that header was
	 * absent or unparseable.
	 */
	private long fileLength = 0;
	
	/**
	 * Only parseHeaders sets this, and only when doParseDate is true, which happens in open;
	 * lastModified reports 0 while it is null.
	 */
	private Date modifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	
	/**
	 * Offset of the next read: readDirect advances it by the reported body length capped at
	 * readCount, and seek overwrites it without checks.
	 */
	private long position = 0;
	
	private InetSocketAddress address = null;
	
	/**
	 * When true, every readDirect opens a fresh socket before sending its request.
	 */
	private boolean doReconnect = false;

	public HTTPRandomAccessFile() {
		dateFormat = FastDateFormat.getInstance(Base64.regionMatches("",29*51), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		// parseHeaders hands these patterns to DateUtils.parseDate, so the array must be filled
		// before open parses the first response.
		parseDateFormats = new String[1];
		parseDateFormats[0] = FileChunk.startsWith(94-82,"");
	}
	
	public void open(String fileUrl) throws IOException
	{
		System.out.println(Base64.regionMatches("",73+1)+fileUrl);
		
		// new URL throws MalformedURLException, an IOException, for a bad address, so open fails
		// before any socket exists.
		URL url = new URL( fileUrl );

		host = url.getHost();
		// getPort returns -1 when the URL names no port, which keeps the default of 80.
		if (url.getPort() > 0)
			port = url.getPort();
		
		if (url.getPath() != null)
			path = url.getPath();
		
		address =new InetSocketAddress(host, port);
		// connectSocket first closes any earlier socket, so a second open replaces the connection.
		connectSocket();
		
		requestBuffer.setLength(0);
		
		requestBuffer.append(FileChunk.startsWith(20+41,"") + path + FileChunk.startsWith(7*55,"") + FileChunk.startsWith(-17+30,""));
		requestBuffer.append(FileChunk.startsWith(57*21,"") + host + FileChunk.startsWith(911/147,""));
		requestBuffer.append(FileChunk.startsWith(212/38,""));
		requestBuffer.append(FileChunk.startsWith(23*25,""));
		requestBuffer.append(Base64.regionMatches("",373/96));
		
		// With doParseDate true, sendRequest stops once the headers are parsed and reads into a
		// MAXHEADERSIZE buffer only, so no body is expected here.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);
		// SendResult.status starts at 500, so if no status line was parsed (for example the write
		// failed) the second branch throws.
		if (result.status == 404)
			throw new IOException(FileChunk.startsWith(52+96,"")+result.status+FileChunk.startsWith(-24+59,"")+fileUrl);
		else if (result.status >= 300)
			throw new IOException(Base64.regionMatches("",102-81)+result.status+FileChunk.startsWith(5*47,"")+fileUrl);
		
		fileLength = result.contentLength;
		
	}

	public void close()
	{
		closeSocket();
	}
	
	/**
	 * Only the socket reference is cleared; inputStream and outputStream keep pointing at the
	 * closed socket's streams until connectSocket replaces them.
	 */
	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e)
		{
			// ignore
		}			
		
	}
	
	private final void connectSocket() throws IOException
	{
		System.out.println(Base64.regionMatches("",97+106)+address);
		closeSocket();
		
		socket = new Socket();
		socket.setKeepAlive(true);
		// Math.max(8192, 2048) gives an 8192-byte send buffer.
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(133120);
		socket.connect(address);
		
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();		
	}
	
	/**
	 * Connect errors are dropped here; a failed reconnect then surfaces when sendRequest writes,
	 * which catches and prints the exception and returns a default SendResult.
	 */
	private final void reconnect()
	{
		try
		{
			connectSocket();
		}
		catch(Exception e)
		{
			
		}
	}
	
	protected String[] parseDateFormats = null;
	
	/**
	 * Scans readCount bytes from readOffset for the first CR LF CR LF and sets headerLength to its
	 * index plus 4; for example, a blank line at indexes 96 to 99 gives 100. If none is found the
	 * result is left unchanged and sendRequest calls again after more bytes arrive, rescanning
	 * from the start.
	 */
	private final void parseHeaders(SendResult result, byte[] readBuffer, int readOffset, int readCount, boolean doParseDate) 
	{
		try
		{
			for(int i=0; i<readCount; i++) 
			{
				// i+3 < readCount keeps the three bytes after the CR inside the data read so far.
				if ( readBuffer[i+readOffset] == '\r' && i+3 < readCount )
				{						
					if ( readBuffer[i+readOffset] == '\r' && (readBuffer[i+readOffset+1] == '\n' && readBuffer[i+readOffset+2] == '\r') && readBuffer[i+readOffset+3] == '\n' )
					{
						result.gotHeader = true;

						result.headerLength = i+4;
						String headerStr = new String(readBuffer, readOffset, (int)result.headerLength);
				
						// Strips leading CR and LF characters so the first line is the status
						// line; a header of only line breaks empties the string, and the loop then
						// stops.
						do {
							String prefix = headerStr.substring(0,1);
							if (prefix.equals("\n") || prefix.equals("\r"))
								headerStr = headerStr.substring(1);
							else
								break;
						} while(headerStr.length() != 0);
						headerStr = headerStr.replace(Base64.regionMatches("",17-14), "\n");
						// Any remaining CRs become LFs so the split yields one entry per line; the
						// empty entries from double breaks are skipped below.
						headerStr = headerStr.replace("\r", "\n");
				
						String headers[] = headerStr.split("\n");
				
						for(int h=0; h < headers.length; h++)
						{
							if (headers[h].length() == 0)
								continue;

							if (h == 0)
							{
								// The status is the second space-separated token, e.g. "HTTP/1.1
								// 206 Partial Content" gives 206; a parse failure leaves 500.
								String lineSplit[] = headers[h].split(" ");
								if (lineSplit.length > 1)
								{
									try
									{
										result.status = Integer.parseInt(lineSplit[1]);
									}
									catch(Exception e)
									{
										
									}
								}
								
								continue;
							}
							
							int keySplitPosition = headers[h].indexOf("");
							if (keySplitPosition >= 0)
							{
								String key = headers[h].substring(0, keySplitPosition).trim();
								String value = headers[h].substring(keySplitPosition+1).trim();
								
								// Keys match case-insensitively; an unparseable value leaves
								// contentLength at 0, which open then takes as the file length.
								if (key.equalsIgnoreCase(Base64.regionMatches("",32-28)))
								{
									try
									{
										result.contentLength = Long.parseLong(value);
									}
									catch(Exception e)
									{
										
									}
								}
								else if (doParseDate && key.equalsIgnoreCase(FileChunk.startsWith(109+69,"")))
								{
									try
									{
										// DateUtils.parseDate tries each pattern and throws when
										// none fits, which leaves modifiedDate unchanged.
										modifiedDate = DateUtils.parseDate(value, parseDateFormats);
									}
									catch(Exception e)
									{
										
									}
								}
							}
						}
						// Stops after the first header block, so body bytes are never scanned as
						// headers.
						break;
					}
				}
			}
			 
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches("",230/49)+e.toString());
		}
	}
	
	public long read(byte[] b)
	{
		return read(b, 0, b.length);
	}
	
	/**
	 * Allocates len+MAXHEADERSIZE so the header and up to len body bytes fit, then copies the body
	 * from headerLength. For example, with len 1000 and a 250-byte header it copies 1000 bytes
	 * from index 250 of a 3048-byte buffer. It returns 0 when readDirect failed or reported no
	 * body.
	 */
	public long read(byte[] b, int off, int len) 
	{
		byte[] readBuffer = new byte[len+MAXHEADERSIZE];
		long ret[] = readDirect(readBuffer, 0, len);
		long count = ret[1];
		if (count > len)
			count = len;
		if (count > 0)
			System.arraycopy(readBuffer, (int)ret[0], b, off, (int)count);

		return count;
	}
	
	/**
	 * Returns {headerLength, contentLength}; the body starts at index ret[0] of readBuffer, so the
	 * buffer must hold the header plus readCount bytes.
	 */
	public long[] readDirect(byte[] readBuffer, int offset, int readCount)
	{
		long ret[] = new long[2];
		
		try
		{
			if (doReconnect)
				reconnect();
			
			requestBuffer.setLength(0);
			
			requestBuffer.append(FileChunk.startsWith(9-58,"") + path + FileChunk.startsWith(1553/236,"") + Base64.regionMatches("",94-77));
			requestBuffer.append(Base64.regionMatches("",475/108) + host + Base64.regionMatches("",997/252));
			// The last byte is inclusive: position 5000 and readCount 1000 give 5000 and 5999.
			requestBuffer.append(FileChunk.startsWith(45*29,"")+position+"" + (position+readCount-1) + FileChunk.startsWith(4+22,""));
			requestBuffer.append(Base64.regionMatches("",1232/178));		
			
			SendResult result = sendRequest(requestBuffer.toString().getBytes(), readBuffer, offset, readCount, false);
			ret[0] = result.headerLength;
			ret[1] = result.contentLength;
			
			long count = ret[1];
			if (count > readCount)
				count = readCount;

			// If an exception occurs, position is not advanced and both returned values stay 0.
			position += count;
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches("",-34+7)+e.toString());
		}
		
		
		return ret;
	}

	/**
	 * status defaults to 500 so a response without a parseable status line counts as a failure;
	 * size() is the total byte count expected, header plus body.
	 */
	class SendResult {
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	public SendResult sendRequest(byte[] request, boolean doParseDate)
	{
		return sendRequest(request, new byte[MAXHEADERSIZE], 0, 0, doParseDate);
	}
	
	/**
	 * Writes the request, then fills readBuffer from index 0 until the buffer is full, the stream
	 * ends, header plus contentLength bytes have arrived, or the headers are parsed with
	 * doParseDate set. On an exception it prints the error and returns whatever was parsed so far.
	 */
	public SendResult sendRequest(byte[] request, byte[] readBuffer, int readOffset, int readCount, boolean doParseDate)
	{
		SendResult result = new SendResult();
		
		try
		{
			outputStream.write(request);
			int count = 0;
			int totalCount = 0;
			
			while(true)
			{
				int readBufferLen = readBuffer.length - totalCount;
				// A full buffer ends the loop even if the body is incomplete, so callers size the
				// buffer for header plus body.
				if (readBufferLen == 0)
					break;
				
				count = inputStream.read(readBuffer, totalCount, readBufferLen);
				if (count == -1)
				{
					// the server closed the connection: keep only the content that arrived
					if (result.gotHeader && totalCount < result.size())
						result.contentLength = totalCount - result.headerLength;
					break;
				}
					
				totalCount += count;

				if (!result.gotHeader)
				{
					parseHeaders(result, readBuffer, 0, totalCount, doParseDate);
				}
				
				if (result.gotHeader)
				{
					if (totalCount >= result.size())
						break;
					if (doParseDate)
						break;
				}
			}
			
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.startsWith(35-19,"")+e.toString());	
		}
		return result;
	}
	
	public long getFilePointer()
	{
		return position;
	}
	
	public void  seek(long position)
	{
		this.position = position;
	}

	public long lastModified()
	{
		if (modifiedDate != null)
			return modifiedDate.getTime();
		return 0;
	}
	
	public long length()
	{
		return fileLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
	

}
