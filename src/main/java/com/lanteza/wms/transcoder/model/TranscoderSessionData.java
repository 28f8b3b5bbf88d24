/*
 * Keeps data encode sessions by name under its own lock, creating each one the first time its name
 * is added.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	/**
	 * A repeated name returns the same instance; unlike the audio and video sessions, no order of
	 * names is kept.
	 */
	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionDataEncode encode = encodes.get(name);
			if (encode == null)
			{
				encode = new TranscoderSessionDataEncode(name);
				encodes.put(name, encode);
			}
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
}
