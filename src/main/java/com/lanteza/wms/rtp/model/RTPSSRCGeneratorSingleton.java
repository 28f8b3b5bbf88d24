/*
 * Lazily created process-wide source of random 32-bit SSRC values drawn from SecureRandom.
 * getNextSSRC never returns zero and skips values already in its issued set. Once that set holds
 * more than 100000 entries it is cleared, which bounds memory but lets earlier values be issued
 * again.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = null;

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static synchronized RTPSSRCGeneratorSingleton getInstance()
	{
		if (instance == null)
			instance = new RTPSSRCGeneratorSingleton();
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		while (true)
		{
			// Masking makes the signed int an unsigned 32-bit value in a long.
			long ssrc = random.nextInt() & 0xFFFFFFFFL;
			if (ssrc == 0 || used.contains(ssrc))
				continue;
			if (used.size() > 100000)
				used.clear();
			used.add(ssrc);
			return ssrc;
		}
	}
}
