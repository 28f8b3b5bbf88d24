/*
 * Lets a reader take separate performance counters for client-side I/O and stream-side I/O.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter counter);

	public void setStreamIOTracker(IOPerformanceCounter counter);
}
