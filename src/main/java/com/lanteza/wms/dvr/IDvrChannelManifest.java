/*
 * Per-channel manifest contract: a raw index map plus expansion of start and end timecodes.
 */
package com.lanteza.wms.dvr;

import java.util.Map;

public interface IDvrChannelManifest
{
	@SuppressWarnings("rawtypes")
	public Map getIndexMap();

	public long expandStartTime(long timecode);

	public long expandEndTime(long timecode);
}
