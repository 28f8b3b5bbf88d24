/*
 * Contract for a live stream packetizer. It is set up once through init with a stream name, a
 * packetizer name, an application instance and its item. It is then fed packets through
 * handlePacket and ended with shutdown. It also exposes its id, its timeouts, an activity touch,
 * and repeater data for edge servers.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public WMSProperties getProperties();
	public IApplicationInstance getApplicationInstance();
	public boolean isActive();
	public void shutdown();
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public void touch(long systemTime);
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public int getStreamStartupTimeout();
	public void setStreamStartupTimeout(int streamStartupTimeout);
	/**
	 * Results go into the list that the caller passes in, with items chosen by seqFrom. The
	 * SanJose variant does the same with its own holder type.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long seqFrom);
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long seqFrom);
}
