/*
 * Sends a play stream's packets out as RTP. play() walks the packet list of either the live
 * published stream or the VOD play stream, skips what was already sent by sequence number, and
 * hands audio and video packets to the packetizer of the matching RTP track. The target setters
 * move the inherited lastSeq back so output can start at a chosen packet. VOD output is throttled
 * so packet timecodes advance no faster than wall-clock time. The inherited lock guards lastSeq,
 * the targets and the throttle state.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.LivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayer extends LivePlayer
{
	private IMediaStreamPlay streamPlay = null;
	/**
	 * -1 means no target, so no packet with a non-negative sequence is skipped for it.
	 */
	private long targetVideoPacketSeq = -1;
	private long targetAudioPacketSeq = -1;
	/**
	 * Timecode and wall-clock time at which VOD throttling started; -1 until the first VOD packet
	 * or a reset.
	 */
	private long vodThrottleStartTC = -1;
	private long vodThrottleStartTime = -1;

	public RTPPlayer(IMediaStreamPlay streamPlay)
	{
		super(streamPlay);
		this.streamPlay = streamPlay;
	}

	// the track that carries the packet type: its own track, else the MPEG-TS stream track
	private RTPTrack getTrack(RTPStream rtpStream, boolean video)
	{
		RTPTrack track = video ? rtpStream.getVideoTrack() : rtpStream.getAudioTrack();
		return track == null ? rtpStream.getStreamTrack() : track;
	}

	// the RTP sequence number of the next packet that the track's packetizer sends
	private int getNextSequence(boolean video)
	{
		RTPStream rtpStream = streamPlay.getParent().getRTPStream();
		RTPTrack track = rtpStream == null ? null : getTrack(rtpStream, video);
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		// Reports 1 while there is no RTP stream, track or packetizer yet.
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(true);
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(false);
	}

	// the stream packet whose time RTP-Info gives: output starts there, packets of its type before it are skipped
	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized(lock)
		{
			this.targetVideoPacketSeq = seq;
			// Rewinding lastSeq to seq-1 lets play() reach the target packet even if it was
			// already passed. For example, lastSeq 120 with target 100 gives 99. A target ahead of
			// lastSeq leaves it alone.
			if (seq >= 0 && seq <= lastSeq)
				lastSeq = seq - 1;
		}
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized(lock)
		{
			this.targetAudioPacketSeq = seq;
			if (seq >= 0 && seq <= lastSeq)
				lastSeq = seq - 1;
		}
	}

	/**
	 * Returns the parent's play packets within windowMillis of the first one, without marking
	 * anything sent. With the first at 5000 and a window of 1000, packets up to 6000 are kept, and
	 * the scan stops at the first later one. The list is empty when there is no parent or packet
	 * list.
	 */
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

	/**
	 * Restarts the VOD clock: later packets are measured from startTC against the time elapsed
	 * since this call.
	 */
	public void resetVODThrottling(long startTC)
	{
		synchronized(lock)
		{
			this.vodThrottleStartTC = startTC;
			this.vodThrottleStartTime = System.currentTimeMillis();
		}
	}

	// sends the packets not yet sent through the packetizers of the RTP tracks; VOD packets go out in real time
	public int play(OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		IMediaStream parent = streamPlay.getParent();
		RTPStream rtpStream = parent.getRTPStream();
		// Nothing is sent until the parent is open and has an RTP stream.
		if (!parent.isOpen() || rtpStream == null)
			return 0;

		// live: the published stream of that name; VOD: the packets read into the play stream
		boolean live = rtpStream.isLive();
		IMediaStream writeStream = live ? parent.getStreams().getStream(parent.getName()) : parent;
		List packets = writeStream == null ? null : writeStream.getPlayPackets();
		if (packets == null)
			return 0;

		int written = 0;
		synchronized(lock)
		{
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket packet = (AMFPacket)packets.get(i);
				long seq = packet.getSeq();
				// Skips packets already handled, or ones before a rewound lastSeq.
				if (seq <= lastSeq)
					continue;
				if (!live)
				{
					// The first VOD packet fixes the throttle origin.
					if (vodThrottleStartTC < 0)
						resetVODThrottling(packet.getAbsTimecode());
					// A VOD packet waits while it is further from the start timecode than the time
					// elapsed. For example, with start 10000 and 2000 ms elapsed, a packet at
					// 12500 ends this pass. It is retried on the next call because lastSeq was not
					// moved.
					if (packet.getAbsTimecode() - vodThrottleStartTC > System.currentTimeMillis() - vodThrottleStartTime)
						break;
				}
				// lastSeq moves for every packet reached, including data packets and packets
				// before a target, so none is looked at twice.
				lastSeq = seq;

				int type = packet.getType();
				// Only types 8 and 9 go out: the code routes 9 to the video track and target, and
				// 8 to audio. Packets before their type's target are dropped.
				if ((type != 8 && type != 9) || seq < (type == 9 ? targetVideoPacketSeq : targetAudioPacketSeq))
					continue;
				RTPTrack track = getTrack(rtpStream, type == 9);
				IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
				// written sums the counts that the packetizers return.
				if (packetizer != null)
					written += packetizer.handleAMFPacket(outstr, writeStream, track, packet, packet.getAbsTimecode());
			}
		}
		return written;
	}
}
