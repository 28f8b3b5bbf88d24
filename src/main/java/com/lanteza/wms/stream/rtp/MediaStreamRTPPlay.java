/*
 * Live play stream that uses an RTPPlayer as its player and passes RTP target packet sequence
 * numbers on to it.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

public class MediaStreamRTPPlay extends MediaStreamLivePlay
{
	protected RTPPlayer rtpPlayer = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// The RTPPlayer is installed before super.init runs. If a player was already set, none is
		// made, rtpPlayer stays null and the target setters do nothing.
		if (this.player == null)
		{
			this.rtpPlayer = new RTPPlayer(this);
			this.player = this.rtpPlayer;
		}
		super.init(stream, streams);
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		if (rtpPlayer != null)
			rtpPlayer.setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		if (rtpPlayer != null)
			rtpPlayer.setRTPTargetVideoPacketSeq(seq);
	}
}
