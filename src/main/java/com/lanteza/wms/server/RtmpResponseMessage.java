/*
 * Builds an HTTP-style response whose body goes into an in-memory stream of ByteBuffer blocks
 * rather than one growing array. Callers set status, protocol and headers, write the body through
 * getOutputStream, and the encoder later reads the header fields and the body list. Flags decide
 * whether header and body are sent, and registered listeners can be told when writing starts and
 * stops. The nested stream counts bytes as it writes, so length queries never walk the blocks.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	/**
	 * Smallest block for copied writes; larger writes get a larger block, capped at 1 MiB.
	 */
	public static final int BLOCK_SIZE = 8192;

	private String vHostName = null;
	private int clientId = -1;
	private ResponseOutputStream outputStream = new ResponseOutputStream();
	/**
	 * LinkedHashMap keeps insertion order, so headers go out in the order they were set.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private int responseCode = 200;
	private String protocolStr = "HTTP/1.1";
	/**
	 * -1 means no forced length, and the encoder then uses the body size.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	private boolean sendBody = true;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private List<IResponseListener> responseListeners = null;

	public RtmpResponseMessage(String vHostName)
	{
		this.vHostName = vHostName;
		// Every new response starts with these three; initHeadersMinimal removes all of them,
		// Content-Type included.
		headers.put("Content-Type", "application/x-fcs");
		headers.put("Connection", "Keep-Alive");
		headers.put("Cache-Control", "no-cache");
	}

	public void initHeadersMinimal()
	{
		headers.clear();
	}

	public IFasterByteArrayOutputStream getOutputStream()
	{
		return outputStream;
	}

	public List<ByteBuffer> getBodyList()
	{
		return outputStream.getBodyList();
	}

	/**
	 * A single block is returned as a duplicate without copying. Several blocks are copied into
	 * one new array sized from the stream's byte count. In both cases the stored blocks' positions
	 * are unchanged.
	 */
	public ByteBuffer getBody()
	{
		List<ByteBuffer> bodyList = outputStream.getBodyList();
		if (bodyList.size() == 1)
			return bodyList.get(0).duplicate();
		ByteBuffer body = ByteBuffer.wrap(new byte[outputStream.size()]);
		for (ByteBuffer buffer : bodyList)
			body.put(buffer.duplicate());
		body.flip();
		return body;
	}

	public int getBodyLength()
	{
		return outputStream.size();
	}

	public int getContentLength()
	{
		return outputStream.size();
	}

	public void clearBody()
	{
		outputStream.clear();
	}

	/**
	 * The list is created lazily and kept free of duplicates, so adding the same listener twice
	 * has no effect.
	 */
	public synchronized void addResponseListener(IResponseListener listener)
	{
		if (responseListeners == null)
			responseListeners = new ArrayList<IResponseListener>();
		if (!responseListeners.contains(listener))
			responseListeners.add(listener);
	}

	private synchronized List<IResponseListener> getResponseListeners()
	{
		// Returns a copy, so callbacks run without the lock held and a callback that adds a
		// listener does not disturb the iteration.
		if (responseListeners == null)
			return new ArrayList<IResponseListener>();
		return new ArrayList<IResponseListener>(responseListeners);
	}

	public void notifyResponseStart()
	{
		for (IResponseListener listener : getResponseListeners())
			listener.onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		for (IResponseListener listener : getResponseListeners())
			listener.onResponseWriteStop(this);
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isResponseValid()
	{
		// Valid when there is a header to send with a positive code, or a non-empty body to send.
		// For example, sendHeader false with an empty body is invalid.
		return (sendHeader && responseCode > 0) || (sendBody && getBodyLength() > 0);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public void removeHeader(String key)
	{
		headers.remove(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		// Null or empty input is ignored and the current protocol, HTTP/1.1 by default, is kept.
		if (protocolStr != null && protocolStr.length() > 0)
			this.protocolStr = protocolStr;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	/**
	 * The int overload stores the same field, widened to long.
	 */
	public void setForcedContentLength(int forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	/**
	 * Measures the header by encoding it with no target buffer, so it returns 0 when headers are
	 * off.
	 */
	public int getHeaderSize()
	{
		return RtmpResponseEncoder.outputHeader(this, null);
	}

	/**
	 * Body stream. Copied bytes fill the block in current, which flushCurrent flips and appends to
	 * bodyList when the block is full or the list is read. size counts every byte written, whether
	 * copied or referenced.
	 */
	public static class ResponseOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
	{
		private List<ByteBuffer> bodyList = new ArrayList<ByteBuffer>();
		private ByteBuffer current = null;
		private int size = 0;

		private final void flushCurrent()
		{
			if (current != null)
			{
				// Flipping limits the block to the bytes written, so a half-full block adds only
				// those bytes.
				current.flip();
				bodyList.add(current);
				current = null;
			}
		}

		/**
		 * Seals the block in progress first, so the next copied write starts a new block. The live
		 * list is returned, not a copy.
		 */
		public synchronized List<ByteBuffer> getBodyList()
		{
			flushCurrent();
			return bodyList;
		}

		public synchronized int size()
		{
			return size;
		}

		public synchronized void clear()
		{
			// A new list is made instead of clearing the old one, so a list handed out earlier
			// keeps its buffers.
			bodyList = new ArrayList<ByteBuffer>();
			current = null;
			size = 0;
		}

		@Override
		public synchronized void write(int b)
		{
			write(new byte[]{(byte)b}, 0, 1);
		}

		@Override
		public synchronized void write(byte[] buf, int offset, int len)
		{
			while (len > 0)
			{
				if (current == null || current.remaining() == 0)
				{
					flushCurrent();
					// The new block is len clamped between 8192 and 1 MiB. Writing 100 bytes
					// allocates 8192, 20000 allocates 20000, and 5 MiB allocates 1 MiB and loops
					// for the rest.
					current = ByteBuffer.wrap(new byte[Math.max(BLOCK_SIZE, Math.min(len, 1024 * 1024))]);
				}
				int count = Math.min(len, current.remaining());
				current.put(buf, offset, count);
				offset += count;
				len -= count;
				size += count;
			}
		}

		/**
		 * With copy false the caller's array is wrapped, not copied, so it must stay unchanged
		 * until the response is written. The block in progress is sealed first to keep byte order.
		 */
		public synchronized void write(byte[] buf, int offset, int len, boolean copy)
		{
			if (copy)
				write(buf, offset, len);
			else if (len > 0)
			{
				flushCurrent();
				bodyList.add(ByteBuffer.wrap(buf, offset, len));
				size += len;
			}
		}

		@Override
		public synchronized int write(byte[] buf, int offset, int len, int destOffset, int mainLen, int mainPrefixLen)
		{
			// The extra offset arguments are not used; the slice is appended as a copied write and
			// its length returned.
			write(buf, offset, len);
			return len;
		}

		@Override
		public synchronized void encrypt(IRTMPEncrypt encrypt, boolean skipLeadByte)
		{
			// Encrypts every block in order into fresh arrays and leaves the originals as they
			// were. skipLeadByte spares only the first byte of the first non-empty block, and the
			// byte count is unchanged.
			flushCurrent();
			boolean skip = skipLeadByte;
			List<ByteBuffer> newList = new ArrayList<ByteBuffer>();
			for (ByteBuffer buffer : bodyList)
			{
				int len = buffer.remaining();
				byte[] data = new byte[len];
				buffer.duplicate().get(data);
				int start = 0;
				if (skip && len > 0)
				{
					start = 1;
					skip = false;
				}
				encrypt.encrypt(data, start, len - start);
				newList.add(ByteBuffer.wrap(data));
			}
			bodyList = newList;
		}
	}
}
