/*
 * Video session state on top of the shared decoder window. It adds a second window for encoder
 * frames, a FIFO of decoded frames waiting for the scaler, and a list of distinct output frame
 * sizes. Decoded frames flow from the decoder into the scaler queue, and scaling proceeds only
 * while the encoder window has room. Encoder frames are released through the base class's
 * per-frame counters. Key-frame flags and decoder parameters are stored under the same lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TranscoderSessionVideo extends TranscoderSessionBase<TranscoderSessionVideoEncode>
{
	/**
	 * Encoder window size, defaulting to 2 frames in flight; setEncoderTotalFrames clamps it to at
	 * least 1.
	 */
	private int encoderTotalFrames = 2;
	/**
	 * encoderCurrentFrame is advanced only by the release hooks and encoderSentFrames only by
	 * incEncoderSentFrames; their difference is the number of frames in flight.
	 */
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;

	/**
	 * FIFO of decoded frames waiting to be scaled, filled by addScalerDecodedFrame and drained by
	 * popScalerDecodedFrame.
	 */
	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();
	/**
	 * Holds one holder per distinct frame size, as judged by isSameFrameSize, in the order first
	 * added.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();

	/**
	 * Starts true, so a new session begins in the waiting state.
	 */
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = false;

	private MediaCodecInfoVideo codecInfo = null;
	/**
	 * Holds whichever of the three codec config types was set last; each overload replaces the
	 * previous value.
	 */
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	protected TranscoderSessionVideoEncode createEncodeSession(String name)
	{
		return new TranscoderSessionVideoEncode(name);
	}

	/**
	 * Video releases encoder frames, so markEncoderFrameDone frees encoder window slots. The
	 * decoder window moves separately through incDecoderCurrentFrame.
	 */
	protected long getReleaseCurrentFrame()
	{
		return encoderCurrentFrame;
	}

	protected long getReleaseSentFrames()
	{
		return encoderSentFrames;
	}

	protected void incReleaseCurrentFrame()
	{
		encoderCurrentFrame++;
	}

	public int getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		synchronized(lock)
		{
			this.encoderTotalFrames = encoderTotalFrames < 1 ? 1 : encoderTotalFrames;
		}
	}

	/**
	 * Returns -1 when the encoder window is full. Example: total 2, sent 7, current 5 gives 7-5=2
	 * >= 2, so -1; after one release current is 6 and it returns 7.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(frame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerDecodedFrames.size() > 0 ? scalerDecodedFrames.removeFirst() : null;
		}
	}

	/**
	 * Scaler work is waiting only when a decoded frame is queued and the encoder window has a free
	 * slot.
	 */
	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	/**
	 * The check and the add share one lock hold, so concurrent calls cannot add the same size
	 * twice.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Linear scan that returns the first holder whose size matches on every compared
			// field, or null.
			for(TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				if (isSameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// Returns a copy of the list; the holders inside are the same objects the session
			// keeps.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	/**
	 * Equal when both are the same reference or both null. Otherwise every scalar field must
	 * match, and crop and srcRect must match element by element, with two null arrays counted as
	 * equal.
	 */
	private static boolean isSameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		return a.width == b.width && a.height == b.height && a.fitMode == b.fitMode && a.fourcc == b.fourcc && a.round == b.round
			&& java.util.Arrays.equals(a.crop, b.crop) && java.util.Arrays.equals(a.srcRect, b.srcRect);
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(H264CodecConfigInfo decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
