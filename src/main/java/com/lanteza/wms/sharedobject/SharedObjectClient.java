/*
 * Buffers encoded events for one client of a shared object until takeEvents hands them over. Each
 * event is one type byte, a four-byte length and the payload; for example, addEvent(8, null) adds
 * five bytes.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SharedObjectClient
{
	private IClient client = null;
	private ByteArrayOutputStream events = new ByteArrayOutputStream();
	private int eventCount = 0;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public synchronized void addEvent(int eventType, byte[] data)
	{
		try
		{
			DataOutputStream out = new DataOutputStream(events);
			out.writeByte(eventType);
			out.writeInt(data == null ? 0 : data.length);
			if (data != null)
				out.write(data);
			eventCount++;
		}
		catch (IOException e)
		{
		}
	}

	public synchronized boolean hasEvents()
	{
		return eventCount > 0;
	}

	/**
	 * Returns the queued bytes, then empties the buffer and resets the count, all in one
	 * synchronized step.
	 */
	public synchronized byte[] takeEvents()
	{
		byte[] ret = events.toByteArray();
		events.reset();
		eventCount = 0;
		return ret;
	}
}
