/*
 * Passes one grabbed native frame to the grabResult callback held by a TranscoderFrameGrabHolder.
 * It does nothing when the frame or the callback is null. Exceptions thrown by the callback are
 * logged rather than propagated, so the thread running it carries on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame nativeFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder, TranscoderNativeVideoFrame nativeFrame)
	{
		this.grabHolder = grabHolder;
		this.nativeFrame = nativeFrame;
	}

	public void run()
	{
		if (nativeFrame == null)
			return;
		// grabResult is read when run executes, not when the runner is built, so clearing it on
		// the holder beforehand skips delivery.
		if (grabHolder.grabResult == null)
			return;

		try
		{
			grabHolder.grabResult.onGrabFrame(nativeFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 532 / 81) + e.toString());
		}
	}

}
