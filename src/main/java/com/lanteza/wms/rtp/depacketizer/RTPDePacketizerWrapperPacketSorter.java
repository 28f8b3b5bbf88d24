/*
 * Reorders RTP packets by sequence number before handing them to a wrapped depacketizer.
 * handleRTPPacket stamps each packet with its arrival time and stores it, under stateLock, in an
 * arrival-order list and a sequence-keyed map. A daemon PacketSender, started with the first
 * packet, releases packets every senderIntervalMs once the oldest pending one is older than
 * bufferDelayMs. Released packets are taken in sequence order from the next expected number.
 * Skipped numbers are recorded as lost so that late arrivals are discarded, and these records
 * expire after maxLagMs. setDePacketizer must precede every other call, and setProperties must
 * come before init.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper {

	private IRTPDePacketizer dePacketizer = null;

	private WMSProperties properties = new WMSProperties();
	/**
	 * How long the oldest pending packet waits before release starts.
	 */
	private int bufferDelayMs = 500;
	private int senderIntervalMs = 10;
	/**
	 * Stays -1 until init derives it from bufferDelayMs.
	 */
	private int maxLagMs = -1;
	/**
	 * Caps the lost-sequence entries recorded per gap.
	 */
	private int maxLostPerGap = 30;
	private boolean logLosses = false;
	private String streamName = "";
	private boolean needsStreamInfo =  true;
	private PacketSender packetSender = null;

	private Object stateLock = new Object();
	/**
	 * Arrival order, used for the release timing.
	 */
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>(); 
	/**
	 * Sequence order, used to pick which packet to release.
	 */
	private SortedMap<Integer,SortedRTPPacket> sortedPackets = new TreeMap<Integer,SortedRTPPacket>(); 
	/**
	 * Lost entries in loss-time order, so expiry can stop at the first entry that is still young.
	 */
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	/**
	 * Lookup of lost numbers for arriving packets. All four collections are guarded by stateLock.
	 */
	private SortedMap<Integer,LostPacket> lostPacketMap = new TreeMap<Integer,LostPacket>(); 

	private boolean warnInterleaved = true;
	
	class SortedRTPPacket 
	{
		int sequence = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	class LostPacket
	{
		public LostPacket(int sequence, long lostTime)
		{
			this.sequence = sequence;
			this.lostTime = lostTime;
		}
		
		int sequence = 0;
		long lostTime = 0;
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer) 
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack) 
	{
		return dePacketizer.canHandle(rtpTrack);
	}
	
	/**
	 * Properties are copied here because init reads them, so this call must come before init.
	 */
	public void setProperties(WMSProperties properties) 
	{
		this.dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties() 
	{
		return this.properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) 
	{
		this.dePacketizer.init(rtpContext, dePacketizerItem);
		
		this.bufferDelayMs = this.properties.getPropertyInt(FileChunk.startsWith(41 * 13, ""), this.bufferDelayMs);
		this.senderIntervalMs = this.properties.getPropertyInt(Base64.regionMatches("", 61 * 7), this.senderIntervalMs);
		this.logLosses = this.properties.getPropertyBoolean(FileChunk.startsWith(11 * 39, ""), this.logLosses);
		// The default lag is three times the buffer delay, for example 500 becomes 1500 ms, unless
		// a property overrides it.
		this.maxLagMs = this.bufferDelayMs * 3;
		this.maxLagMs = this.properties.getPropertyInt(Base64.regionMatches("", 379 / 67), this.maxLagMs);
		this.maxLostPerGap = this.properties.getPropertyInt(FileChunk.startsWith(19 * 53, ""), this.maxLostPerGap);
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(-29 - -47, "")+this.bufferDelayMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(895 / 210, "")+this.senderIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", -60 - -30)+this.logLosses);
	}

	public void startup(RTPTrack rtpTrack) 
	{
		this.dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler() 
	{
		return this.dePacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack rtpTrack) 
	{
		this.dePacketizer.shutdown(rtpTrack);
		if(packetSender!=null)
			packetSender.quit();
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length) 
	{
		this.dePacketizer.handleRTCPPacket(socketAddress, rtpTrack, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length) 
	{
		long arrivalTime = System.currentTimeMillis();
		
		// Packets whose first byte is 'G' bypass sorting entirely, and the warning is logged only
		// once.
		if(data[offset] == (byte)'G') 
		{
			this.dePacketizer.handleRTPPacket(socketAddress, rtpTrack, data, offset, length);
			
			if(this.warnInterleaved)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(17 * 13, "")+this.streamName+""+rtpTrack.getTrackId()+Base64.regionMatches("", 78 + 28));
				this.warnInterleaved = false;
			}
			return;
		}

		// Retried on every packet until an application instance is available. The null check keeps
		// the sender to a single start.
		if(needsStreamInfo)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if(rtpStream!=null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if(appInstance!=null)
				{
					this.streamName  = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needsStreamInfo = false;
				}
			}
			
			if(packetSender==null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(FileChunk.startsWith(7 * 49, ""));
				packetSender.start();
			}
		}
		
		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		
		// Bytes 2 to 3 of the header, which gives a range of 0 to 65535.
		int sequence = BufferUtils.byteArrayToInt(data,offset+2,2);
		
		sortedPacket.sequence = sequence;
		sortedPacket.address = socketAddress;
		sortedPacket.track = rtpTrack;
		sortedPacket.buffer = data;
		sortedPacket.offset = offset;
		sortedPacket.length = length;
		sortedPacket.arrivalTime = arrivalTime;
		
		Integer sequenceObj = new Integer(sequence);
		
		synchronized (stateLock)
		{
			// A packet already given up as lost is dropped, and its lost entry is consumed.
			if(lostPacketMap.remove(sequenceObj)==null) // not already given up as lost
			{
				pendingPackets.add(sortedPacket);
				sortedPackets.put(sequenceObj,sortedPacket);
			}
		}
	}
	
	/**
	 * lastSequence holds the next expected sequence number, or -1 before the first release.
	 */
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private int lastSequence = -1;

		/**
		 * Only sets the flag. The loop checks it before and after sleeping, so the thread ends
		 * within one interval.
		 */
		synchronized public void quit()
		{
			quitRequested = true;
		}
		
		@Override
		public void run()
		{
			List<SortedRTPPacket> packetCache = new ArrayList<SortedRTPPacket>(); 
			List<String> logCache = new ArrayList<String>(); 
			
			while(true)
			{
				try
				{
					// move all safe to send packets into the packet cache

					long currentTime = System.currentTimeMillis();
					long sendCutoffTime = currentTime - bufferDelayMs;
					long lostCutoffTime = currentTime - maxLagMs;
					
					synchronized (stateLock)
					{
						SortedMap<Integer,SortedRTPPacket> tailMap = null;

						// When no key is at or above the expected number, the whole map is used.
						// Example: with 65535 expected and keys {2,3}, packet 2 is released next.
						if(this.lastSequence < 0)
							tailMap = sortedPackets;
						else
						{
							tailMap = sortedPackets.tailMap(this.lastSequence);							
							if(tailMap.size()<=0)
								tailMap = sortedPackets;
						}
						
						// clear lost packets that are too old
						
						if(lostPackets.size()>0)
						{
							// Once a lost entry expires, a late packet with that number is
							// accepted again.
							while(lostPackets.size()>0 && lostPackets.peek().lostTime<=lostCutoffTime)
							{
								LostPacket lostPacket = lostPackets.remove();
								lostPacketMap.remove(new Integer(lostPacket.sequence));
							}
						}
						
						// Each pass removes the lowest sequence rather than the oldest packet.
						// Release continues until the oldest-arrived packet has itself gone out or
						// no longer passes the cutoff.
						while(pendingPackets.size()>0 && pendingPackets.peek().arrivalTime<=sendCutoffTime && tailMap.size()>0)
						{
							SortedRTPPacket sortedPacket = tailMap.remove(tailMap.firstKey());
							pendingPackets.remove(sortedPacket);
							
							packetCache.add(sortedPacket);
							
							if(this.lastSequence < 0)
								this.lastSequence = sortedPacket.sequence;
							else if(this.lastSequence != sortedPacket.sequence)
							{
								if(logLosses)
									logCache.add(FileChunk.startsWith(1160 / 191, "")+streamName+""+sortedPacket.track.getTrackId()+FileChunk.startsWith(-18 - -47, "")+this.lastSequence+FileChunk.startsWith(25 * 53, "")+sortedPacket.sequence);

								// track the lost packets
								
								int ls = this.lastSequence;
								int i = 0;

								do { 
									LostPacket lp = new LostPacket(ls,currentTime);
									lostPacketMap.put(new Integer(ls), lp);
									lostPackets.add(lp);
									ls++;
									ls = ls % 0x10000;
									i++;
								} while(ls != sortedPacket.sequence && i <= maxLostPerGap); 
								
							}									
							// The next expected number wraps at 65536. After the wrap the view is
							// rebuilt from 0, because the old view starts at a higher key.
							this.lastSequence = (sortedPacket.sequence + 1) % 0x10000;
							
							if(this.lastSequence == 0)
								tailMap = sortedPackets.tailMap(this.lastSequence);
						}
					}
					
					// Forwarding and logging run outside stateLock, so incoming packets are not
					// blocked while the wrapped depacketizer works.
					if(packetCache.size()>0)
					{
						for(SortedRTPPacket sortedPacket : packetCache)
							dePacketizer.handleRTPPacket(sortedPacket.address, sortedPacket.track, sortedPacket.buffer, sortedPacket.offset, sortedPacket.length);
						packetCache.clear();
					}
					
					if(logCache.size()>0)
					{
						for(String logItem : logCache)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logItem);
						logCache.clear();						
					}
					
					synchronized ( this )
					{
						if ( quitRequested )
						{
							running = false;
							break;
						}
					}
					
					sleep(senderIntervalMs);

					synchronized ( this )
					{
						if ( quitRequested )
						{
							running = false;
							break;
						}
					}
					
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(275 / 42, "")+streamName+FileChunk.startsWith(31 * 37, "")+ex.toString());
					ex.printStackTrace();
				}
			}
		}
		
	}

}
