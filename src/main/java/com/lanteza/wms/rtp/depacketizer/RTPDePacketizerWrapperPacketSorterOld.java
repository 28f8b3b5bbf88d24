/*
 * Wraps another depacketizer and delays RTP packets so they reach it in sequence order, paced by
 * their RTP timestamps. handleRTPPacket converts each packet's timestamp to milliseconds and
 * queues the packet in a sorted map keyed by extended sequence number. A background PacketSender
 * thread polls the head of that map and passes a packet on once the wall clock has moved past its
 * timecode plus bufferDelay. The first RTP packet fixes the wall-clock/timecode origin and starts
 * the thread. RTCP packets and lifecycle calls pass straight through, and shutdown asks the thread
 * to stop.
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
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Added to every raw RTP timestamp before it is converted to milliseconds; being static, it
	 * shifts timecodes in every instance at once.
	 */
	public static long debugTSOffset = 0;
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(FileChunk.startsWith(431 / 127, "") + debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}	
	
	private IRTPDePacketizer dePacketizer = null;

	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	/**
	 * Pending packets keyed by extended sequence number, so firstKey is the lowest sequence still
	 * waiting; handleRTPPacket and the sender thread share it and lock on the map itself.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * Together with timecodeStart this pins the timeline: the sender treats timecodeStart + (now -
	 * wallClockStart) as the current timecode. Both stay -1 until the first RTP packet.
	 */
	private long wallClockStart = -1;
	private long timecodeStart = -1;
	/**
	 * Defaults in milliseconds; init may replace them from config.
	 */
	private int bufferDelay = 500;
	private int sleepMillis = 10;
	private int maxLateness = 2000;
	private boolean logSequenceGaps = false;
	private WMSProperties config = new WMSProperties();
	
	private String streamLabel = "";
	private boolean needsLabel = true;
	
	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	/**
	 * Returns -1 when empty; otherwise the timecode span between the lowest and highest sequence
	 * keys, which is not necessarily the earliest and latest timecodes.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem item = packetMap.get(packetMap.firstKey());
				duration = packetMap.get(packetMap.lastKey()).adjTimecode - item.adjTimecode;
			}
		}
		
		return duration;
	}
	
	public void setDePacketizer(IRTPDePacketizer packetizer)
	{
		dePacketizer = packetizer;
	}
	
	class PacketItem {
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;		
	}

	/**
	 * Runs until quit is called; each pass drains every due packet, prunes the queue after a
	 * resync, then sleeps sleepMillis.
	 */
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					long clockNow = System.currentTimeMillis();
					// Computed once per pass, so every packet drained in this pass is compared
					// against the same instant.
					long tcNow = timecodeStart + (clockNow - wallClockStart);
					boolean needsResync = false;
					String resyncTrackId = null;
					while(true)
					{
						PacketItem item = null;
						
						synchronized(packetMap)
						{
							if (packetMap.size() != 0)
							{
								Long key = packetMap.firstKey();
								item = packetMap.get(key);
								
								// With bufferDelay 500 and maxLateness 2000, a head packet at 1000
								// ms against tcNow 4000 gives drift 2500, which is not over 2500
								// and so does not resync; tcNow 4001 would.
								long drift = Math.abs(item.adjTimecode + bufferDelay - tcNow);
								if (drift > bufferDelay + maxLateness)
								{
									// Timeline drifted too far: restart the wall clock at this packet
									WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 51 * 3) +streamLabel+""+ item.rtpTrack.getTrackId() + Base64.regionMatches("", 61 * 57) + drift);
									wallClockStart = System.currentTimeMillis();
									timecodeStart = item.adjTimecode + bufferDelay;
									needsResync = true;									
									resyncTrackId = item.rtpTrack.getTrackId();
									item = null;
								}
								else if (item.adjTimecode + bufferDelay < tcNow)
								{
									packetMap.remove(key);
								}
								else
									item = null;																
							}
						}
						
						if (item == null)
							break;
						
						item.rtpTrack.getRTPStream().touch();						
						// The stream is touched and its lock held while the wrapped depacketizer
						// runs, so delivery is serialized with other users of that lock.
						synchronized(item.rtpTrack.getRTPStream().getStreamLock())
						{
							dePacketizer.handleRTPPacket(item.socketAddr, item.rtpTrack, item.bytes, item.offset, item.len);
							if (logSequenceGaps)
							{
								// lastSeq is shared across every track fed through this wrapper,
								// so a gap is any break in the +1 run of extended sequence
								// numbers.
								if (lastSeq != -1 && item.seq != lastSeq+1)
								{
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(83 - 43, "") +streamLabel+""+item.rtpTrack.getTrackId() + FileChunk.startsWith(1086 / 188, "") + lastSeq + FileChunk.startsWith(39 - -26, "") + item.seq);
								}
								lastSeq = item.seq;
							}
						}
						
						// Checking after each packet lets quit take effect mid-drain; this break
						// leaves only the drain loop, and the check below ends the thread.
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}
					}
					// After the origin moved, queued packets whose timecodes lie too far from the
					// new timeline are dropped rather than delivered.
					if (needsResync)
					{
						int cnt = 0;
						List<Long> keys = new ArrayList<Long>();
						synchronized(packetMap)
						{
							keys.addAll(packetMap.keySet());
						}
					
						// clockNow predates the new wallClockStart, so tcNow2 lands just below
						// timecodeStart, roughly the resync packet's timecode plus bufferDelay.
						long tcNow2 = timecodeStart + (clockNow - wallClockStart);
						Iterator<Long> keyIt = keys.iterator();
						while(keyIt.hasNext())
						{
							Long key = keyIt.next();
							PacketItem item = packetMap.get(key);
							if (item != null)
							{
								long drift = Math.abs(item.adjTimecode + bufferDelay - tcNow2);
								// Uses >= where the head check used >, so a packet exactly at the
								// limit is dropped here.
								if (drift >= bufferDelay + maxLateness)
								{
									synchronized(packetMap)
									{
										packetMap.remove(key);
										cnt++;
									}
								}
							}
						}
						
						if (cnt > 0)
						{
							int remainingCnt = 0;
							synchronized(packetMap)
							{
								remainingCnt = packetMap.size();
							}							
							WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 59 * 29) +streamLabel+""+ resyncTrackId + FileChunk.startsWith(34 + 79, "") + cnt + Base64.regionMatches("", 13 - 53) + remainingCnt);
						}
					}
										
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
										
					sleep(sleepMillis);
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch(Exception e)
				{
					// Any exception is logged and the loop carries on; only quit ends the thread.
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 28 - 9) +streamLabel + FileChunk.startsWith(47 * 21, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	};
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress remoteHostAddr, RTPTrack rtpTrack, byte[] packet, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(remoteHostAddr, rtpTrack, packet, offset, len);
	}
	
	public void handleRTPPacket(SocketAddress remoteHostAddr, RTPTrack rtpTrack, byte[] packet, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, packet, offset, len);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(packet, offset+4, 4);
		// With timescale 90000, timestamp 180000 and no debug offset, ts is 180000 * 1000 / 90000
		// = 2000 ms.
		double ts = (timecode + debugTSOffset) * 1000.0 / rtpTrack.getTimescale();
		long timecodeMs = Math.round(ts);
		
		// The label is built once, as soon as the stream and its application instance are known;
		// until then log lines carry an empty label.
		if (needsLabel)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInst = rtpStream.getAppInstance();
				if (appInst != null)
				{
					streamLabel = appInst.getContextStr()+""+rtpStream.getStreamName();
					needsLabel = false;
				}
			}				
		}
		
		// The first RTP packet anchors its timecode to the current wall clock and starts the
		// sender thread as a daemon.
		if (wallClockStart == -1)
		{
			wallClockStart = System.currentTimeMillis();
			timecodeStart = timecodeMs;
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(Base64.regionMatches("", -17 - -13));
			packetSender.start();
		}

		PacketItem item = new PacketItem();
		item.socketAddr = remoteHostAddr;
		item.rtpTrack = rtpTrack;
		item.bytes = packet;
		item.offset = offset;
		item.len = len;
		item.adjTimecode = timecodeMs;
		item.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			// A packet whose sequence key is already queued replaces the earlier entry.
			packetMap.put(new Long(sequence.longValue()), item);
		}
	}

	
	public void init(RTPContext context, RTPDePacketizerItem packetizerItem)
	{
		String propTag = null;
		
		// Settings are read from config, which only setProperties fills, so properties passed
		// after init have no effect here.
		dePacketizer.init(context, packetizerItem);
		propTag = Base64.regionMatches("", 53 - -58);
		bufferDelay = config.getPropertyInt(propTag, bufferDelay);	
		propTag = Base64.regionMatches("", 13 * 3);
		sleepMillis = config.getPropertyInt(propTag, sleepMillis);	
		propTag = Base64.regionMatches("", 70 + 119);
		maxLateness = config.getPropertyInt(propTag, maxLateness);	
		propTag = Base64.regionMatches("", 55 * 47);
		logSequenceGaps = config.getPropertyBoolean(propTag, logSequenceGaps);	
		
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 22 + 81) + bufferDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 30 - 35) + sleepMillis);
		WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(51 * 53, "") + logSequenceGaps);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		config.putAll(properties);		
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		// quit only sets a flag, so the thread may finish its current packet or sleep first.
		// wallClockStart is not reset, so handleRTPPacket will not start another sender for this
		// wrapper.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
