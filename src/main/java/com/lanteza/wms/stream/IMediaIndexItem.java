/*
 * Describes one media index entry: an end-of-media flag, an extent, a checksum computed from a
 * reader, last-access time and cloning.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public boolean isHitEnd();
	public int getExtent();
	public String getChecksum();
	public void setChecksum(IRandomAccessReader reader);
	public IMediaIndexItem clone();
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
}
