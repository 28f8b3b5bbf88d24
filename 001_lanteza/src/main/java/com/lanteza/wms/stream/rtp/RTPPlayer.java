package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.LivePlayer;

import java.util.ArrayList;
import java.util.List;

public class RTPPlayer extends LivePlayer
{
	private IMediaStreamPlay streamPlay = null;
	private int nextVideoSequence = 1;
	private int nextAudioSequence = 1;
	private long targetVideoPacketSeq = -1;
	private long targetAudioPacketSeq = -1;
	private long vodThrottleStartTC = -1;
	private long vodThrottleStartTime = -1;

	public RTPPlayer(IMediaStreamPlay streamPlay)
	{
		super(streamPlay);
		this.streamPlay = streamPlay;
	}

	public synchronized int getNextVideoSequence()
	{
		return nextVideoSequence;
	}

	public synchronized int getNextAudioSequence()
	{
		return nextAudioSequence;
	}

	public synchronized void setRTPTargetVideoPacketSeq(long seq)
	{
		this.targetVideoPacketSeq = seq;
		if (seq >= 0)
			this.nextVideoSequence = (int)(seq & 0xffff);
	}

	public synchronized void setRTPTargetAudioPacketSeq(long seq)
	{
		this.targetAudioPacketSeq = seq;
		if (seq >= 0)
			this.nextAudioSequence = (int)(seq & 0xffff);
	}

	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int windowMillis)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		IMediaStream parent = streamPlay == null ? null : streamPlay.getParent();
		if (parent == null)
			return ret;
		List packets = parent.getPlayPackets();
		if (packets == null)
			return ret;
		long firstTC = -1;
		for (Object obj : packets)
		{
			AMFPacket packet = (AMFPacket)obj;
			if (firstTC < 0)
				firstTC = packet.getAbsTimecode();
			if (packet.getAbsTimecode() - firstTC > windowMillis)
				break;
			ret.add(packet);
		}
		return ret;
	}

	public synchronized void resetVODThrottling(long startTC)
	{
		this.vodThrottleStartTC = startTC;
		this.vodThrottleStartTime = System.currentTimeMillis();
	}
}
