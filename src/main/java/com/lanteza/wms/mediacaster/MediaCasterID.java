/*
 * Hands out increasing ids from an atomic counter, so concurrent callers get distinct values; the
 * first call returns start + 1.
 */
package com.lanteza.wms.mediacaster;

import java.util.concurrent.atomic.AtomicInteger;

public class MediaCasterID
{
	private AtomicInteger counter = null;

	public MediaCasterID(int start)
	{
		counter = new AtomicInteger(start);
	}

	public int incMediaCasterID()
	{
		return counter.incrementAndGet();
	}
}
