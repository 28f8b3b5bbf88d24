/*
 * Collects SIP response messages for one RTMP response and writes them, in insertion order, to
 * that response's output stream.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SIPResponseMessages
{
	private RtmpResponseMessage baseResponse = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage baseResponse)
	{
		this.baseResponse = baseResponse;
	}

	public synchronized void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public synchronized int getMessageCount()
	{
		return messages.size();
	}

	public synchronized List<SIPResponseMessage> getMessages()
	{
		// Returns a copy, so the caller's list is unaffected by later adds or by serialize
		// clearing the queue.
		return new ArrayList<SIPResponseMessage>(messages);
	}

	public void setIsDidClose(boolean isDidClose)
	{
		if (baseResponse != null)
			baseResponse.setDidClose(isDidClose);
	}

	/**
	 * Uses the base response's stream; with no base response nothing is written and the messages
	 * stay queued.
	 */
	public void serialize()
	{
		serialize(baseResponse == null ? null : baseResponse.getOutputStream());
	}

	/**
	 * A null stream is a no-op; otherwise every message is written and the queue is then cleared.
	 */
	public synchronized void serialize(OutputStream os)
	{
		if (os == null)
			return;
		for (SIPResponseMessage message : messages)
			message.serialize(os);
		messages.clear();
	}

	public synchronized String toString()
	{
		StringBuffer ret = new StringBuffer();
		for (SIPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
