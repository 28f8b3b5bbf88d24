/*
 * Collects RTSP response messages in order and writes them to the output stream of a wrapped base
 * response. The list is guarded by the instance lock, so adding, counting, serializing and
 * printing never interleave. Serializing empties the list after writing, so each queued message
 * goes out once.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTSPResponseMessages
{
	private RtmpResponseMessage baseResponse = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage baseResponse)
	{
		this.baseResponse = baseResponse;
	}

	public synchronized void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public synchronized int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean isDidClose)
	{
		if (baseResponse != null)
			baseResponse.setDidClose(isDidClose);
	}

	public void serialize()
	{
		// Without a base response there is no stream, so the overload below returns at once and
		// leaves the queue untouched.
		serialize(baseResponse == null ? null : baseResponse.getOutputStream());
	}

	public synchronized void serialize(OutputStream os)
	{
		if (os == null)
			return;
		for (RTSPResponseMessage message : messages)
			message.serialize(os);
		messages.clear();
	}

	public synchronized String toString()
	{
		StringBuffer ret = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
