/*
 * Audio-specific session state: codec info plus decoder channel count and sample rate, each read
 * or written under the inherited lock. It also supplies the hooks that tie the base class's frame
 * release to the decoder counters.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudio extends TranscoderSessionBase<TranscoderSessionAudioEncode>
{
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	protected TranscoderSessionAudioEncode createEncodeSession(String name)
	{
		return new TranscoderSessionAudioEncode(name);
	}

	/**
	 * Releasing advances decoderCurrentFrame itself, so each released frame reopens a slot in the
	 * window that getDecoderNextFrame checks.
	 */
	protected long getReleaseCurrentFrame()
	{
		return decoderCurrentFrame;
	}

	protected long getReleaseSentFrames()
	{
		return decoderSentFrames;
	}

	protected void incReleaseCurrentFrame()
	{
		decoderCurrentFrame++;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}
}
