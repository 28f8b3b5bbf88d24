/*
 * Assembles live audio, video and data packets from incoming chunks, stamps them with sequence
 * numbers and timecodes, and publishes them to players in batches. Each addAudioData, addVideoData
 * or addDataData call appends bytes to a partial AMFPacket. Once that packet is complete it is
 * adjusted (delay, H.264 repairs, codec configs, metadata merging), queued in packets or the
 * packet sorter, forwarded through newPacket to the packetizer, transcoder and DVR runners, and
 * passed to checkFlush. checkFlush, under flushLock, copies the pending packets into a new
 * playPackets list at each autoFlushInterval of timecode or wall clock, trims it to a timecode
 * window, and can wake players through ThreadedNotify. Runner calls made before the stream has a
 * name are queued in delayedCalls and replayed later, and init must run first because every method
 * uses the stream it stores.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	
	/**
	 * Debug state for comparing packet timecodes with the wall clock, kept separately for audio
	 * and video. Each of the first 30 packets overwrites the baseline, so the 30th becomes the
	 * reference, and later packets log how far ahead of or behind the wall clock they arrive. init
	 * creates it only when timecode debugging is on, and resetTimecodes and close replace it with
	 * a fresh copy.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallClock = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		
		long audioWallClock = -1;
		long audioTimecode = -1;
		int audioCount = 0;
		
		/**
		 * Wall-clock time of the previous flush, used by flushPackets to log the gap between
		 * flushes; -1 until the first flush.
		 */
		long lastFlushWallClock = -1;
	}
	
	/**
	 * One runner call recorded while the stream has no name yet. The type selects the replay in
	 * processDelayedCalls: 1 metadata, 2 packet, 3 timecode reset, 4 close, 5 shutdown. The
	 * timecode and flag matter only for type 1.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean flag = false;

		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}
		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}
	
	private IMediaStream mediastream = null;
	
	/**
	 * Complete packets received since the last flush when the sorter is off; flushPackets appends
	 * them to the published list and clears this list.
	 */
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	/**
	 * Most recent video keyframe still waiting in packets; the next flush publishes it through
	 * lastFlushedKeyFrame and sets this back to null.
	 */
	private AMFPacket lastKeyframe = null;
	/**
	 * Partial packets being assembled from chunks, one per media type. Each is set back to null
	 * once complete, so a non-null value means bytes are still outstanding for that type.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	
	/**
	 * packetSeq numbers accepted packets in arrival order across all types; sortedSeq renumbers
	 * packets in the order the sorter releases them at flush time.
	 */
	private long packetSeq = 0;
	private long sortedSeq = 0;
	
	/**
	 * Width in timecode milliseconds of the window trim keeps, measured back from the newest
	 * packet; getMaximumLiveLatency reports the same value.
	 */
	private int defaultMaxPacketWindowSize = 8000;
	
	/**
	 * Together with the window it caps the published list during idle trims: 200 × 8000 / 1000
	 * allows 1600 packets.
	 */
	private int maxPps = 200;		// packets per second limit
	private int src = 0;
	/**
	 * Added to every incoming audio or video timecode before it is stored, compared or forwarded;
	 * data timecodes are not shifted.
	 */
	private int liveAudioDelayMS = 0;
	private int liveVideoDelayMS = 0;
	
	/**
	 * Three timecode triples per media type: the last received value, the last flushed value
	 * current when getPlayPackets was called, and the last received value at the latest flush. A
	 * value of -1 means none yet.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * Pool that runs ThreadedNotify; when threadedGetData is set, every flush wakes players
	 * through it.
	 */
	private ThreadPool tp = null;
	private boolean threadedGetData = false;
	
	/**
	 * When set, complete packets go to packetSorter instead of packets, and flushPackets pulls
	 * them out in sorted order, allowing up to maximumVideoIDRWaitMillis for video.
	 */
	private boolean gatherNotifyPackets = false;
	private int maximumVideoIDRWaitMillis = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	
	/**
	 * Milliseconds of timecode progress or wall-clock time between automatic flushes in
	 * checkFlush.
	 */
	private int autoFlushInterval = 50;
	/**
	 * lastVideoTimecode is the highest audio or video timecode checkFlush has seen.
	 * videoTimeCodeMSBase and flushTimerBase hold the timecode and wall clock at the last
	 * automatic flush, and fireFlushTimerBase is the wall clock of the latest check.
	 */
	private long lastVideoTimecode = -1;
	private long videoTimeCodeMSBase = -1;
	private long fireFlushTimerBase = -1;
	private long flushTimerBase = -1;
	
	private boolean isDebugLogEnabled = false;
	
	/**
	 * Wall clock and timecode at the first flush; flushPackets measures timecodeOffset from this
	 * reference.
	 */
	private long firstFlushTimecode = -1;
	private long firstFlushTime = -1;
	private long lastFlushTime = -1;
	private long lastFlushMPDEBase = -1;
	
	private boolean liveReceiverDebug = false;
	private long timecodeOffset = 0;
	
	/**
	 * Counts consecutive trims that removed nothing from the head of the list; at three, trim runs
	 * a deeper pass and resets it.
	 */
	private int trimIdleCount = 0;
	private boolean trimmedAny = false;
	
	/**
	 * Highest recent audio or video timecode and the packetSeq at which it was set; addAudioData
	 * and addVideoData keep them in step.
	 */
	private AtomicLong maxTimecodeValue = new AtomicLong(-1);
	private AtomicLong maxGetSequenceValue = new AtomicLong(-1);
	/**
	 * Published packet list read by players. flushPackets builds a new list and swaps the
	 * reference, and this class does not modify a list after publishing it.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList()); 
	private AtomicReference<List> lastTrimmed = new AtomicReference<List>(new ArrayList());
	/**
	 * lastFlushedKeyFrame is the newest keyframe in a published batch; onMetaDataPacket is the
	 * merged metadata packet handed to new players by onStreamStart.
	 */
	private AtomicReference<AMFPacket> lastFlushedKeyFrame = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> onMetaDataPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * skipVideoPackets suppresses video between two command frames; skipVideoEnded marks that the
	 * end command has arrived.
	 */
	private boolean skipVideoPackets = false;
	private boolean skipVideoEnded = false;
	
	/**
	 * Audio codec configuration packets keyed by the timecode from which they apply. A null value
	 * marks a switch to a codec without configuration. Access is guarded by synchronizing on the
	 * map itself.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached map size that trim reads without taking the lock to decide whether pruning is needed.
	 */
	private int audioCodecConfigsSize = 0;
	/**
	 * Ensure codec info for codecs that send no configuration packet is reported only once per
	 * stream; resetTimecodes sets them back to true.
	 */
	private boolean notifyAudioCodecInfo = true;
	private boolean notifyVideoCodecInfo = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);
	
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigsSize = 0;			
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Runners created by the handle methods when at least one packetizer, transcoder or DVR
	 * recorder applies; they stay null otherwise, and every forwarding call checks for null.
	 */
	private LiveStreamPacketizerRunner lspr = null;
	private LiveStreamTranscoderRunner ltr = null;
	private LiveStreamDvrRunner lsdvr = null;

	/**
	 * Each handle method runs once, on the first initPacketizers call after the stream is named;
	 * the flags record which have run.
	 */
	private boolean initPackitizers = true;
	private boolean initDvrRecorder = true;
	private boolean initTranscoders = true;
	
	/**
	 * While firstPass is set and the stream name is empty, runner calls are recorded here rather
	 * than made; firstPass clears once they are replayed or none are pending.
	 */
	private List<PacketizerDelayHolder> delayedCalls = new ArrayList<PacketizerDelayHolder>();
	private boolean firstPass = true;
	
	/**
	 * Latest codec IDs from the packet headers, -1 when unknown; getters read them while holding
	 * the matching codec config map.
	 */
	private int videoCodecID = -1;
	private int audioCodecID = -1;
	
	private boolean enableVideoKeyframeTimecodeLog = false;
	private ThreadedNotify tn = null;
	
	/**
	 * H.264 repair options read from stream properties in init; addVideoData applies them only to
	 * complete packets carrying NAL units.
	 */
	private boolean fixH264KeyFrameMarked = false;
	private boolean fixH264NALLenStartCodeMix = false;
	private int fixH264NALLenStartCodeMixLevel = 3;
	private boolean insertH264AUDAndParameterSets = false;
	
	/**
	 * License holder obtained on the first media chunk; while it reports invalid, every add method
	 * drops incoming data.
	 */
	private LicenseHolder lh = null;
	private boolean firstLicenseCheck = true;
	private Object initLicenseListlock = new Object();
	/**
	 * Serializes checkFlush so that only one thread at a time updates the flush timers and
	 * publishes a new play list.
	 */
	private Object flushLock = new Object();
	
	private PacketTimecodeDebug ptd = null;
	
	/**
	 * sendSetDataFrame keeps the wrapping command packet flowing to players;
	 * changeDataMetaToOnMetadata replaces its payload with the merged metadata.
	 */
	private boolean sendSetDataFrame = false;
	private boolean changeDataMetaToOnMetadata = false;
	
	/**
	 * Creates a transcoder for each listed name that the application's transcoder control accepts,
	 * that has a vhost definition, and for which transcoding is available. Each created transcoder
	 * with a license holder passes through the license counter check and server registration, then
	 * is stored on the stream and in the map given to a new LiveStreamTranscoderRunner.
	 * Transcoders whose factory returns null or that have no license holder are skipped, and no
	 * runner is created when none qualify.
	 */
	private void handleLiveStreamTranscoders()
	{
		int transcoderCount = 0;
		IVHost vhost = null;
		Map transcoders = new HashMap();
		
		String transcodeListStr = this.mediastream.getLiveStreamTranscoderList();
		
		if(transcodeListStr != null && transcodeListStr.length() > 0)
		{
			IApplicationInstance appInstance = this.mediastream.getStreams().getAppInstance(); 
			if (appInstance != null)
			{
				appInstance.getStreams();
				mediastream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();				
				// Names are split on a delimiter and trimmed; empty entries, such as those from
				// doubled delimiters, are ignored below.
				String[] transcoderListArray = transcodeListStr.replace("", "").replace("", "").split(FileChunk.startsWith(-9 + 66, ""));
				for(int i=0; i<transcoderListArray.length; i++)
				{
					String transcoderName = transcoderListArray[i].trim();
					if (transcoderName.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, this.mediastream))
					{
						LiveStreamTranscoderItem transcoderDef = transcoderList.getLiveStreamTranscoderDef(transcoderName);
						if (transcoderDef!=null && LiveStreamTranscoder.isTranscoderAvailable())
						{
							ILiveStreamTranscoder lst = LiveStreamTranscoderFactory.createInstance(this.mediastream, transcoderDef);
							if (lst != null)
							{
								LicenseHolder lh = lst.getLicenseHolder();
								if (lh != null)
								{
									lst.isTemplateLoaded();
									// Only transcoders with a loaded template go through the
									// license counter check; registration and storage below happen
									// either way.
									if(lst.isTemplateLoaded())
									{	
										// Two copies of the shared ModuleConnect.lc buffer are
										// made, one left as is and one combined with the bytes of
										// a stored number. They are used for validation and
										// acceptance, then compared against values recomputed from
										// the same inputs. Any exception in this block is caught
										// and ignored, and processing continues.
										try
										{
											int licenseType = 1;
											
											BigInteger d2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 87 - 82));
											BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(99 + 75, ""));
											byte[] da = d2.toByteArray();
											byte[] na = n2.toByteArray();
											
											byte[] lcpa = new byte[ModuleConnect.lc.length];
											byte[] lcpb = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lcpa, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, lcpb, 0, ModuleConnect.lc.length);
											
											for (int mask = 0; mask < lcpb.length; mask = mask +1)
											{
												lcpb[mask] = (byte)(lcpb[mask] ^ da[(mask + 11) % da.length]);
											}
											boolean allowConnect = true;
											
											LicenseCounter lcA = Server.getInstance().getLicenseCounter(licenseType);
											LicenseCounter lcB = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
											
											// Holding the server-wide counter's lock makes the
											// validation and the accept or reject step one unit
											// for other code that locks the same counter.
											synchronized (lcA) {
												allowConnect = lcB.validateNewConnection(lh, lcpa);
												if (allowConnect)
													lcB.acceptConnection(lh, lcpb);
												else
													lcB.rejectConnection(lh, 0, lcpb);
											}
											// cross-check the license buffers; exit on mismatch
											if (lcpa!=null)
											{
												byte[] lcpc = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, lcpc, 0, ModuleConnect.lc.length);
												for (int mask = 0; mask < ModuleConnect.lc.length; mask = mask +1)
												{
													lcpc[mask] = (byte)(lcpc[mask] ^ na[(mask + 3) % na.length]);
													lcpc[mask] = (byte)(lcpc[mask] ^ da[(mask + 8) % da.length]);
													lcpc[mask] = (byte)(lcpc[mask] ^ na[(mask + 2) % na.length]);
													lcpc[mask] = (byte)(lcpc[mask] ^ da[(mask + 1) % da.length]);
													if (lcpc[mask] != lcpa[mask])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.startsWith(44 - 16, "")+lcpa[mask]+""+lcpc[mask]);
														// A mismatch is logged and ends the process at once.
														System.exit(1);
													}
												}
											}
											
											if (lcpb!=null)
											{
												byte[] lcpc = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, lcpc, 0, ModuleConnect.lc.length);
												for (int mask = 0; mask < ModuleConnect.lc.length; mask = mask +1)
												{
													byte p = lcpc[mask];
													lcpc[mask] = (byte)(lcpc[mask] ^ da[(mask + 11) % da.length]);
													byte p1 = lcpc[mask];
													lcpc[mask] = (byte)(lcpc[mask] ^ na[(mask + 8) % na.length]);
													byte p2 = lcpc[mask];
													
													if (lcpb[mask] != lcpc[mask])
													{
														WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 17 - 10)+mask+FileChunk.startsWith(-26 - 24, "")+lcpb[mask]+Base64.regionMatches("", 657 / 115)+lcpc[mask]+Base64.regionMatches("", 17 * 13)+p+""+p1+""+p2+""+Base64.regionMatches("", 21 * 15)+da.length+""+na.length+FileChunk.startsWith(34 + 17, "")+lcpb.length+""+ModuleConnect.lc.length+""+lcpc.length+"");
														System.exit(1);
													}
												}
											}
											
											if (!allowConnect)
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.startsWith(99 - 92, ""),appInstance.getContextStr()+""+
														this.mediastream.getName()));
											}
										}
										catch(Exception e)
										{            				
										}
									}
									// The transcoder is registered with the server together with a
									// transformed copy of the shared buffer, and the copy is then
									// checked the same way. An exception here is caught and
									// ignored, so the transcoder is still stored below.
									try
									{
										BigInteger d2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(43 * 25, ""));
										BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 51 - 12));
										byte[] da = d2.toByteArray();
										byte[] na = n2.toByteArray();
										byte[] lcpa = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lcpa, 0, ModuleConnect.lc.length);
										for (int mask = 0; mask < lcpa.length; mask = mask +1)
										{
											lcpa[mask] = (byte)(lcpa[mask] ^ da[(mask + 11) % da.length]);
										}
										
										Server.getInstance().registerLiveStreamTranscoder(lst, lcpa);
										if (lcpa!=null)
										{
											byte[] lcpc = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lcpc, 0, ModuleConnect.lc.length);
											for (int mask = 0; mask < ModuleConnect.lc.length; mask = mask +1)
											{
												lcpc[mask] = (byte)(lcpc[mask] ^ da[(mask + 11) % da.length]);
												lcpc[mask] = (byte)(lcpc[mask] ^ na[(mask + 13) % na.length]);
												if (lcpc[mask] != lcpa[mask])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.regionMatches("", 95 + 20)+lcpa[mask]+""+lcpc[mask]);
													System.exit(1);
												}
											}
										}
									}
									catch(Exception e)
									{            			
									}
									// Stored both on the stream and in the local map;
									// transcoderCount decides whether a runner is created.
									this.mediastream.putLiveStreamTranscoder(transcoderName, lst);
									transcoders.put(transcoderName, lst);
									transcoderCount++;
								}
							}
						}
					}
				}
			}
		}
				
		if(transcoderCount > 0)
		{
			// vhost is non-null here because a transcoder can only be counted after vhost was read
			// from the application instance.
			this.ltr = new LiveStreamTranscoderRunner(this.mediastream, vhost.getHandlerThreadPool());
			this.ltr.setLiveStreamTranscoders(transcoders);
		}	
		
	}	
	
	/**
	 * Collects the listed packetizer names that the application's packetizer control accepts and
	 * that have a vhost definition, and hands them to a new LiveStreamPacketizerRunner. No runner
	 * is created when no name qualifies.
	 */
	private void handleLiveStreamPacketizers()
	{
		int packetizerCount = 0;
		IVHost vhost = null;
		Map packetizers = new HashMap();
		
		String packetizeListStr = this.mediastream.getLiveStreamPacketizerList();
		if(packetizeListStr != null && packetizeListStr.length() > 0)
		{
			IApplicationInstance appInstance = this.mediastream.getStreams().getAppInstance(); 
			if (appInstance != null)
			{
				appInstance.getStreams();
				mediastream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();				
				// Split on a delimiter and trimmed like the transcoder list; empty names are
				// skipped.
				String[] packetizerListArray = packetizeListStr.replace("", "").replace("", "").split(Base64.regionMatches("", -65 - 50));
				for(int i=0; i<packetizerListArray.length; i++)
				{
					String packetizerName = packetizerListArray[i].trim();
					if (packetizerName.length() > 0)
					{
						if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, this.mediastream))
						{
							LiveStreamPacketizerItem packetizerDef = packetizerList.getLiveStreamPacketizerDef(packetizerName);
							if (packetizerDef!=null)
							{
								// Repeater definitions and definitions whose properties set a
								// particular boolean flag are excluded. Included names are mapped
								// to null values.
								if (!packetizerDef.isRepeater() && !packetizerDef.getProperties().getPropertyBoolean(FileChunk.startsWith(36 - -53, ""), false))
								{
									packetizers.put(packetizerName, null);
									packetizerCount++;
								}
							}
						}
					}
				}
			}
		}

		if(packetizerCount > 0)
		{
			// The runner receives only names, and from here on newPacket and
			// resetTimecodePacketizer forward to it.
			lspr = new LiveStreamPacketizerRunner(mediastream, vhost.getHandlerThreadPool());
			lspr.setLiveStreamPacketizers(packetizers);
		}	
	}
	
    /**
     * Looks up a DVR recorder for each listed name that the application's DVR control accepts and
     * that has a vhost definition, runs the license counter check for those with a license holder,
     * and stores them on the stream and in a new LiveStreamDvrRunner. No DVR setup happens when a
     * required class cannot be loaded.
     */
    private void handleDVRRecorders()
    {
    	int dvrRecorderCount = 0;
		IVHost vhost = null;
    	try {
    		// A ClassNotFoundException makes the method return before reading the recorder list,
    		// so lsdvr stays null.
    		Class.forName(FileChunk.startsWith(343 / 96, ""));
		} 
    	catch (ClassNotFoundException e1) 
		{
			return;
		}
		Map dvrRecorders = new HashMap();
		
		String dvrRecorderListStr = this.mediastream.getDvrRecorderList();
		
		if ((dvrRecorderListStr!=null && dvrRecorderListStr.length()>0))
		{
			IApplicationInstance appInstance = this.mediastream.getStreams().getAppInstance();
			if (appInstance!=null)
			{
				vhost = appInstance.getVHost();				
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
				String[] dvrRecorderListArray = dvrRecorderListStr.replace("", "").replace("", "").split(Base64.regionMatches("", -13 - -3));
				for(int i=0; i<dvrRecorderListArray.length; i++)
				{
					String dvrRecorderName = dvrRecorderListArray[i].trim();
					if (dvrRecorderName.length()>0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName, this.mediastream) &&
						dvrRecorderList.getDvrRecorderDef(dvrRecorderName) != null)
					{
						// Recorders that come back null or have no license holder are skipped and
						// not counted.
						ILiveStreamDvrRecorder dvrRecorder = this.mediastream.getStreams().getDvrRecorder(this.mediastream.getName(), dvrRecorderName, true);
						if(dvrRecorder != null)
						{
							LicenseHolder lh = dvrRecorder.getLicenseHolder();
							if (lh != null)
							{
								// Same counter validation, acceptance and buffer comparison as in
								// the transcoder path, but without a surrounding try, so an
								// exception here leaves the method.
								int licenseType = 3;
								
								BigInteger d2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(63 * 7, ""));
								BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 661 / 124));
								byte[] da = d2.toByteArray();
								byte[] na = n2.toByteArray();
								
								byte[] lcpa = new byte[ModuleConnect.lc.length];
								byte[] lcpb = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lcpa, 0, ModuleConnect.lc.length);
								System.arraycopy(ModuleConnect.lc, 0, lcpb, 0, ModuleConnect.lc.length);
								
								for (int mask = 0; mask < lcpb.length; mask = mask +1)
								{
									lcpb[mask] = (byte)(lcpb[mask] ^ da[(mask + 11) % da.length]);
								}
								boolean allowConnect = true;
								
								LicenseCounter lcA = Server.getInstance().getLicenseCounter(licenseType);
								LicenseCounter lcB = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
								
								synchronized (lcA) {
									allowConnect = lcB.validateNewConnection(lh, lcpa);
									if (allowConnect)
										lcB.acceptConnection(lh, lcpb);
									else
										lcB.rejectConnection(lh, 0, lcpb);
								}
								// cross-check the license buffers; exit on mismatch
								if (lcpa!=null)
								{
									byte[] lcpc = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lcpc, 0, ModuleConnect.lc.length);
									for (int mask = 0; mask < ModuleConnect.lc.length; mask = mask +1)
									{
										lcpc[mask] = (byte)(lcpc[mask] ^ na[(mask + 3) % na.length]);
										lcpc[mask] = (byte)(lcpc[mask] ^ da[(mask + 8) % da.length]);
										lcpc[mask] = (byte)(lcpc[mask] ^ na[(mask + 2) % na.length]);
										lcpc[mask] = (byte)(lcpc[mask] ^ da[(mask + 1) % da.length]);
										if (lcpc[mask] != lcpa[mask])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.startsWith(-9 - 37, "")+lcpa[mask]+""+lcpc[mask]);
											System.exit(1);
										}
									}
								}
								
								if (lcpb!=null)
								{
									byte[] lcpc = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lcpc, 0, ModuleConnect.lc.length);
									for (int mask = 0; mask < ModuleConnect.lc.length; mask = mask +1)
									{
										byte p = lcpc[mask];
										lcpc[mask] = (byte)(lcpc[mask] ^ da[(mask + 11) % da.length]);
										byte p1 = lcpc[mask];
										lcpc[mask] = (byte)(lcpc[mask] ^ na[(mask + 8) % na.length]);
										byte p2 = lcpc[mask];
										
										if (lcpb[mask] != lcpc[mask])
										{
											WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(719 / 233, "")+mask+FileChunk.startsWith(522 / 156, "")+lcpb[mask]+FileChunk.startsWith(-62 - 48, "")+lcpc[mask]+Base64.regionMatches("", 1301 / 203)+p+""+p1+""+p2+""+Base64.regionMatches("", 219 / 44)+da.length+""+na.length+FileChunk.startsWith(3 - -5, "")+lcpb.length+""+ModuleConnect.lc.length+""+lcpc.length+"");
											System.exit(1);
										}
									}
								}
								
								if (!allowConnect)
								{
									WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.regionMatches("", 394 / 74),appInstance.getContextStr()+""+
											this.mediastream.getName()));
								}
								// Stored on the stream and in the runner's map; dvrRecorderCount
								// decides whether the runner is created.
								this.mediastream.putDvrRecorder(dvrRecorderName, dvrRecorder);
								dvrRecorders.put(dvrRecorderName, dvrRecorder);
								dvrRecorderCount++;
							}
						}
					}
				}
			}
		}
				
		if(dvrRecorderCount > 0)
		{
	    	lsdvr = new LiveStreamDvrRunner(this.mediastream, vhost.getHandlerThreadPool());
	    	lsdvr.setLiveStreamDvrs(dvrRecorders);
		}	 	
    
    }

    /**
     * Runs after each flush when threadedGetData is set. It adds a token to the notify queue and,
     * if no ThreadedNotify run is active, submits one to the thread pool. Adding the token and
     * clearing processingCompleted inside the same lock means at most one run is scheduled at a
     * time, and a token added while a run is draining is picked up by that run.
     */
    private void checkCallPacketizers()
    {
    	boolean flushList = false;
    	
		synchronized(tn.notifyQueue)
		{
			tn.notifyQueue.add(null);
			if (tn.processingCompleted)
			{
				tn.processingCompleted = false;
				flushList = true;
			}
		}
		
		if (flushList)
			tp.execute(tn);
		
    	if (isDebugLogEnabled)
    	{
    		long curTime = System.currentTimeMillis();
    		// The interval since the previous call is 0 the first time, when no earlier timestamp
    		// exists.
    		long diff = (lastFlushMPDEBase == -1) ? 0 : curTime - lastFlushMPDEBase;
    		lastFlushMPDEBase = curTime;
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(22 + 29, "")+mediastream.getContextStr()+FileChunk.startsWith(100 - 56, "")+playPackets.get().size()+Base64.regionMatches("", 21 * 51)+diff);
    	}
    }

	/**
	 * Binds the receiver to its stream, creates the notify worker and pool reference, reads all
	 * tuning properties and creates the packet sorter when sorting is on. It must run before any
	 * other method, since each of them uses the stream stored here.
	 */
	public void init(IMediaStream ms)
	{
		this.mediastream = ms;
		
		tn = new ThreadedNotify(mediastream);
		tp = this.mediastream.getStreams().getVHost().getThreadPool();
		
		isDebugLogEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		// Each setting is read with the field's current value as its default, so a missing
		// property keeps the value set in the field declaration.
		WMSProperties props = mediastream.getProperties();
		if (props != null)
		{
			threadedGetData = props.getPropertyBoolean(Base64.regionMatches("", 291 / 59), threadedGetData);
			autoFlushInterval = props.getPropertyInt(FileChunk.startsWith(7 * 47, ""), autoFlushInterval);
	        liveReceiverDebug = props.getPropertyBoolean(FileChunk.startsWith(49 - -7, ""), liveReceiverDebug);
	        gatherNotifyPackets = props.getPropertyBoolean(Base64.regionMatches("", 57 * 15), gatherNotifyPackets);
	        maximumVideoIDRWaitMillis = props.getPropertyInt(FileChunk.startsWith(705 / 220, ""), maximumVideoIDRWaitMillis);
	        liveAudioDelayMS = props.getPropertyInt(FileChunk.startsWith(584 / 157, ""), liveAudioDelayMS);
	        liveVideoDelayMS = props.getPropertyInt(FileChunk.startsWith(25 * 33, ""), liveVideoDelayMS);
	        enableVideoKeyframeTimecodeLog = props.getPropertyBoolean(Base64.regionMatches("", 891 / 170), enableVideoKeyframeTimecodeLog);
	        fixH264KeyFrameMarked = props.getPropertyBoolean(Base64.regionMatches("", 344 / 94), fixH264KeyFrameMarked);
	        fixH264NALLenStartCodeMix = props.getPropertyBoolean(FileChunk.startsWith(613 / 94, ""), fixH264NALLenStartCodeMix);
	        fixH264NALLenStartCodeMixLevel = props.getPropertyInt(Base64.regionMatches("", 17 * 41), fixH264NALLenStartCodeMixLevel);
	        insertH264AUDAndParameterSets = props.getPropertyBoolean(FileChunk.startsWith(39 * 57, ""), insertH264AUDAndParameterSets);
	        sendSetDataFrame = props.getPropertyBoolean(FileChunk.startsWith(-29 - 57, ""), sendSetDataFrame);
	        changeDataMetaToOnMetadata = props.getPropertyBoolean(Base64.regionMatches("", 763 / 231), changeDataMetaToOnMetadata);
	        // Timecode debugging is enabled by its own property, or by debug logging combined with
	        // liveReceiverDebug.
	        if (props.getPropertyBoolean(FileChunk.startsWith(41 * 21, ""), false) || isDebugLogEnabled && liveReceiverDebug)
	        {
	        	this.ptd = new PacketTimecodeDebug();
	        }
	        
	        if (liveAudioDelayMS != 0)
	        	WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.startsWith(61 * 15, "")+this.mediastream.getSrc()+Base64.regionMatches("", -62 - 11)+liveAudioDelayMS);
	        if (liveVideoDelayMS != 0)
	        	WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.regionMatches("", 769 / 211)+this.mediastream.getSrc()+FileChunk.startsWith(18 - -58, "")+liveVideoDelayMS);
	        // The sorter exists only in this mode; resetTimecodes also creates a new one
	        // regardless of the mode.
	        if (this.gatherNotifyPackets)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.regionMatches("", -110 + 122)+this.mediastream.getSrc()+FileChunk.startsWith(-63 - -1, "")+maximumVideoIDRWaitMillis);
			}
		}
		
    	if (isDebugLogEnabled)
    	{
        	WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.regionMatches("", -4 - 8)+mediastream.getContextStr()+Base64.regionMatches("", 55 - -13)+threadedGetData);
        	WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.startsWith(44 - 32, "")+mediastream.getContextStr()+Base64.regionMatches("", 27 + 126)+autoFlushInterval);
        	WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.startsWith(15 * 53, "")+mediastream.getContextStr()+FileChunk.startsWith(999 / 247, "")+liveReceiverDebug);
        }

	}
	
	/**
	 * Called for every packet, but each handler runs only once. Its flag is cleared after the
	 * handler returns, so a handler that throws is retried on the next call.
	 */
	protected void initPacketizers()
	{
		if (initPackitizers)
		{
			handleLiveStreamPacketizers();
			initPackitizers = false;
		}
		
    	if (initDvrRecorder)
    	{
    		handleDVRRecorders();
			initDvrRecorder = false;
    	}
    	
		if (initTranscoders)
		{
			handleLiveStreamTranscoders();
			initTranscoders = false;
		}
	}
	
    /**
     * These five helpers record runner calls in arrival order; processDelayedCalls replays them
     * with the matching type code.
     */
    private void delayNewOnMetadataCall(AMFPacket amfPacket, long timecode, boolean flushKeyframe)
    {
    	delayedCalls.add(new PacketizerDelayHolder(1, amfPacket, timecode, flushKeyframe));
    }
    
    private void delayNewPacketCall(AMFPacket amfPacket)
    {
    	delayedCalls.add(new PacketizerDelayHolder(2, amfPacket));
    }
    
    private void delayNewResetPacketizerCall()
    {
    	delayedCalls.add(new PacketizerDelayHolder(3));
    }
    
    private void delayNewCloseCall()
    {
    	delayedCalls.add(new PacketizerDelayHolder(4));
    }
    
    private void delayNewShutdownCall()
    {
    	delayedCalls.add(new PacketizerDelayHolder(5));
    }
    
    /**
     * Replays queued runner calls in their original order, skipping runners that are null. An
     * exception is logged for its entry and replay continues with the next. The list is cleared
     * afterwards, so each call is made only once.
     */
    private void processDelayedCalls()
    {
    	if (delayedCalls.size()>0)
    	{
	    	for (PacketizerDelayHolder pdh : this.delayedCalls)
	    	{
	    		try
	    		{
	    			switch(pdh.type)
	    			{
	    				case 1:
	    					if (ltr != null)
	    						ltr.handleOnMetadata(pdh.packet, pdh.timecode, pdh.flag);
	    					break;
	    				
	    				case 2:
	    					if (lspr != null)
	    						lspr.handlePacket(pdh.packet);
	    					
	    					if (ltr != null)
	    						ltr.handlePacket(pdh.packet);
	    					
	    					if (lsdvr != null)
	    						lsdvr.handlePacket(pdh.packet);
	    					
	    					break;
	    					
	    				case 3:
	    					if (lspr != null)
	    						lspr.resetTimecodes();
	    					
	    					if (ltr != null)
	    						ltr.resetTimecodes();
	    					
	    					if (lsdvr != null)
	    						lsdvr.resetTimecodes();
	    					
	    					break;
	    					
	    				case 4:
	    					if (ltr != null)
	    						ltr.close();
	    					break;
	    					
	    				case 5:
	    					if (ltr != null)
	    						ltr.shutdown();
	    					break;
	    			}
	    		}
	    		catch (Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 33 * 25)+this.mediastream.getContextStr()+""+pdh.type+Base64.regionMatches("", 775 / 124)+e.toString());
	    		}
	    	}
	    	
	    	this.delayedCalls.clear();
    	}
    }
    
	/**
	 * Forwards merged metadata to the transcoder runner. While the stream has no name, calls are
	 * queued: calls 1 to 101 are stored (the check allows adding when 100 are already queued).
	 * Call 102 sees 101 entries, logs a warning, creates the runners, replays all 101 and then
	 * handles itself. Once a name exists, the first call replays whatever is queued and clears
	 * firstPass.
	 */
	protected void newOnMetadata(AMFPacket amfPacket, long timecode, boolean flushKeyframe)
	{
		boolean packetsOK = true;
		
		if (firstPass)
		{
			if (this.mediastream.getName().length() <= 0 && this.delayedCalls.size() <= 100)
			{
				delayNewOnMetadataCall(amfPacket, timecode, flushKeyframe);
				packetsOK = false;
			}
			else
			{
				if (this.delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 78 + 66)+this.mediastream.getContextStr()+Base64.regionMatches("", 534 / 122));
				}
				if (this.delayedCalls.size() > 0)
				{
					initPacketizers();
					processDelayedCalls();
				}
				firstPass = false;
			}
		}
		
		if (packetsOK)
		{
			initPacketizers();
			
			if (ltr != null)
				ltr.handleOnMetadata(amfPacket, timecode, flushKeyframe);
		}
	}

	/**
	 * Same first-pass gating as newOnMetadata; afterwards each complete packet goes to every
	 * runner that exists, in the order packetizer, transcoder, DVR.
	 */
	protected void newPacket(AMFPacket amfPacket)
	{
		boolean packetsOK = true;
		
		if (firstPass)
		{
			if (this.mediastream.getName().length() <= 0 && this.delayedCalls.size() <= 100)
			{
				delayNewPacketCall(amfPacket);
				packetsOK = false;
			}
			else
			{
				if (this.delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(837 / 125, "")+this.mediastream.getContextStr()+Base64.regionMatches("", 19 * 27));
				}
				if (this.delayedCalls.size() > 0)
				{
					initPacketizers();
					processDelayedCalls();
				}
				firstPass = false;
			}
		}
		
		if (packetsOK)
		{
			initPacketizers();
			
			if (lspr != null)
				lspr.handlePacket(amfPacket);
			
			if (ltr != null)
				ltr.handlePacket(amfPacket);
			
			if (lsdvr != null)
				lsdvr.handlePacket(amfPacket);
		}
	}
	
	/**
	 * Same first-pass gating, then tells every existing runner to reset its timecodes.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean packetsOK = true;
		
		if (firstPass)
		{
			if (this.mediastream.getName().length() <= 0 && this.delayedCalls.size() <= 100)
			{
				delayNewResetPacketizerCall();
				packetsOK = false;
			}
			else
			{
				if (this.delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(22 - -55, "")+this.mediastream.getContextStr()+FileChunk.startsWith(423 / 93, ""));
				}
				if (this.delayedCalls.size() > 0)
				{
					initPacketizers();
					processDelayedCalls();
				}
				firstPass = false;
			}
		}
		
		if (packetsOK)
		{
			initPacketizers();
			
			if (lspr != null)
				lspr.resetTimecodes();
			
			if (ltr != null)
				ltr.resetTimecodes();
			
			if (lsdvr != null)
				lsdvr.resetTimecodes();
		}
	}
	
	/**
	 * Starts the stream over after a timecode discontinuity: pending packets are published, then
	 * buffers, timers, codec configs, metadata and trim state are cleared, and the runners are
	 * told to reset. packetSeq and sortedSeq keep counting, unlike in close.
	 */
	public void resetTimecodes() 
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -48 - 19)+this.mediastream.getContextStr()+Base64.regionMatches("", 440 / 76));
    	
		// The forced flush publishes pending packets before the state they depend on is cleared.
		checkFlush(0,true);
		
		packets.clear();
    	
		// A new sorter drops any packets the old one still held.
		packetSorter = new LiveReceiverPacketSorter();
		
		lastKeyframe = null;
		lastVideoTimecode = -1;
		videoTimeCodeMSBase = -1;
		fireFlushTimerBase = -1;
		flushTimerBase = -1;
		lastFlushTime = -1;
		lastFlushMPDEBase = -1;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0;
		
		maxTimecodeValue.set(-1);
		maxGetSequenceValue.set(-1);
		
		trimIdleCount = 0;
		trimmedAny = false;
		skipVideoPackets = false;
		skipVideoEnded = false;
		
		videoCodecID = -1;
		audioCodecID = -1;
		
		firstFlushTimecode = -1;
		firstFlushTime = -1;
		
		playPackets.set(new ArrayList()); 
		lastFlushedKeyFrame.set(null);
		onMetaDataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigsSize = 0;			
		lastVideoCodecConfig.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigsSize = 0;			
		lastAudioCodecConfig.set(null);	
		notifyAudioCodecInfo = true;
		notifyVideoCodecInfo = true;
		
		// Debug state is renewed only when debugging was on, so ptd stays null otherwise.
		if (ptd != null)
			ptd = new PacketTimecodeDebug();
		
		resetTimecodePacketizer();
	}

	/**
	 * Returns the bytes still missing from the partial video packet, or the given chunk size when
	 * no packet is in progress.
	 */
	public int getVideoMissing(int videoChunkSize)
	{
		int missing = videoChunkSize;
		if (videoPacket != null)
			missing = videoPacket.getMissing();
		return missing;
	}
	
    public int getDataMissing(int dataChunkSize)
    {
		int missing = dataChunkSize;
		if (dataPacket != null)
			missing = dataPacket.getMissing();
		return missing;
	}	
	
	public int getAudioMissing(int audioChunkSize)
	{
		int missing = audioChunkSize;
		if (audioPacket != null)
			missing = audioPacket.getMissing();
		return missing;
	}
	
	/**
	 * Starts a new packet only when none is in progress, so later chunks append to the same
	 * packet; 8 and 9 are the audio and video packet types also tested in isPublishStreamReady.
	 */
	private final void createAudioPacket(int length)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, src, length);
	}
	
	private final void createVideoPacket(int length)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, src, length);
	}
	
	private final void createDataPacket(int length)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(mediastream.getDataType(), src, length);
	}
	
	/**
	 * Called at the start of a new packet; a leftover partial packet is logged and discarded so
	 * its bytes do not mix with the next packet.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(432 / 75, "")+this.mediastream.getContextStr()+Base64.regionMatches("", 103 + 58));
			videoPacket = null;
		}
	}

	/**
	 * Appends a chunk to the current video packet and, when the packet is complete, applies the
	 * delay, handles command frames, records codec configs, applies the optional H.264 repairs and
	 * SEI listeners, and then sequences, queues, forwards and flushes it. Exceptions while
	 * processing are logged at debug level and the packet is dropped.
	 */
	public void addVideoData(byte[] data, int offset, int length, int totalLength, long timecode)
	{
		boolean sendVideoData = true;
		boolean setLicense = false;
		
		// Only the first media chunk of any type performs the license setup; the lock makes sure
		// just one thread claims it.
		synchronized(initLicenseListlock)
		{
			if (firstLicenseCheck)
			{
				setLicense = true;
				firstLicenseCheck = false;
			}
		}
		if (setLicense)
		{
			IApplicationInstance appInstance = mediastream.getStreams().getAppInstance();
			int flags = 0;
			// For streams produced by transcoding, a hash of the extension, name and hex form of a
			// stored number is compared with the stream's getTss value. The hash starts at
			// 0x7FFFFFFF, adds shifted copies of itself and XORs each byte, then is masked
			// non-negative; a match sets flag 8.
			if (mediastream.isTranscodeResult())
			{
				byte[] k = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String seed = mediastream.getExt()+""+mediastream.getName()+""+BufferUtils.encodeHexString(k)+FileChunk.startsWith(20 - 8, "");
				byte[] seedBytes = seed.getBytes();
				int hash = 0x7FFFFFFF;
				for(int i=0; i<seedBytes.length; i++)
				{
					hash += ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24));
					hash ^= seedBytes[i];
				}
				hash &= 0x7FFFFFFF;
				if (hash == ((MediaStream) mediastream).getTss())
					flags = 8;
			}
			lh = mediastream.getStreams().addLicense(mediastream, flags);
			if (lh != null)
			{
				if (!lh.isValid())
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.regionMatches("", 31 - 23),appInstance.getContextStr()+""+
							mediastream.getName()));
			}
		}
		// While the holder is invalid the chunk is dropped before it reaches the partial packet.
		if (lh != null && !lh.isValid())
			sendVideoData = false;
		
		if (sendVideoData)
		{
			createVideoPacket(totalLength);
			// addData returning 0 is taken as the packet being complete; until then the chunk is
			// only stored.
			if (videoPacket.addData(data, offset, length) == 0)
			{
				try
				{
					long wmsPacketTimecode = timecode + liveVideoDelayMS;

					int videoCodec = -1;
					boolean sendPacket = true;
					boolean isVideoCommand = false;
					int firstByte = 0;
					int videoPacketType = 0;
					// The low nibble of the first header byte is the codec ID, and the second byte
					// is the packet type (0 for configuration, 1 for NAL units with H.264).
					if (totalLength>=1)
					{
						firstByte = videoPacket.getFirstByte();
						videoCodec = firstByte & 0xF;
					}
					
					if (totalLength>=2)
						videoPacketType = videoPacket.getSecondByte();

					// skip video packets between a command frame with value 0 and one with value 1
					if (totalLength == 2 && (firstByte & 0x50) == 0x50 && (videoPacketType == 0 || videoPacketType == 1))
					{
						isVideoCommand = true;
						if (videoPacketType == 0)
						{
							skipVideoPackets = true;
							skipVideoEnded = false;
						}
						else if (videoPacketType == 1)
						{
							skipVideoEnded = true;
						}
					}
										
					// Trace: a start command sets skipVideoPackets, so it and every later packet
					// are withheld. The end command sets skipVideoEnded while skipVideoPackets is
					// still true, so it is withheld too, and then skipping stops for the packets
					// after it.
					if (skipVideoPackets)
						sendPacket = false;
					if (skipVideoEnded)
						skipVideoPackets = false;
					
					if (videoCodec != -1)
					{
						synchronized(videoCodecConfigs)
						{
							videoCodecID = videoCodec;
						}
					}
					
					if(totalLength >= 2 && videoCodec != -1)
					{
						if(videoCodec == FLVUtils.CODEC_VIDEO_H264)
						{
							// The NAL length field size comes from the configuration in effect at
							// this timecode, 4 when none is known.
							int nalUnitSize = getNALUnitSizeLength(wmsPacketTimecode); 
							// Detects an Annex B payload wrapped in one length field: the first
							// length covers the whole rest of the packet, and a four-byte start
							// code follows it.
							if (!isVideoCommand && videoPacketType == 1 && totalLength>13)
							{
								byte[] videoPacketData = videoPacket.getData();
								int videoOffset = 5;
								int avcLen = BufferUtils.byteArrayToInt(videoPacketData, videoOffset, nalUnitSize);
								videoOffset += nalUnitSize;
								boolean avcLenOK = avcLen == totalLength - videoOffset;
								boolean hasStartCode = videoPacketData[videoOffset + 0] == 0 && videoPacketData[videoOffset + 1] == 0 && videoPacketData[videoOffset + 2] == 0 && videoPacketData[videoOffset + 3] == 1;
								
								if (avcLenOK && hasStartCode)
								{
									// The outer length field is dropped: the 5 header bytes are
									// kept and the payload moves up by nalUnitSize bytes.
									byte[] newVideoPacketData = new byte[totalLength-nalUnitSize];
									System.arraycopy(videoPacketData, 0, newVideoPacketData, 0, 5);
									System.arraycopy(videoPacketData, 5+nalUnitSize, newVideoPacketData, 5, totalLength-(5+nalUnitSize));
									videoPacket.setDataBuffer(newVideoPacketData);
									
									// replace the start codes with NAL unit lengths
									videoOffset = 0;
									// Example: header at 0 to 4, start code at 5 to 8, a 10-byte
									// NAL at 9 to 18, a start code at 19 to 22 and a 6-byte NAL
									// ending at 28. At i = 19 the value 10 is written at 5,
									// startCodePos becomes 23, and after the loop 29 − 23 = 6 is
									// written at 19.
									int startCodePos = videoOffset + 5 + 4;
									for(int i=9; i<newVideoPacketData.length-4; i++)
									{
										if (newVideoPacketData[i + 0] == 0 && newVideoPacketData[i + 1] == 0 && newVideoPacketData[i + 2] == 0 && newVideoPacketData[i + 3] == 1)
										{
											int nalLen = i - startCodePos;
											BufferUtils.intToByteArray(nalLen, newVideoPacketData, startCodePos-4, 4);
											startCodePos = i+4;
										}
									}
									// The last NAL has no following start code, so its length runs
									// to the end of the buffer.
									BufferUtils.intToByteArray(newVideoPacketData.length-startCodePos, newVideoPacketData, startCodePos-4, 4);
								}
								
								int packetDataSize = videoPacket.getSize();
								// The mixed length and start code repair runs only with 4-byte
								// length fields; on failure the packet keeps its data and the
								// error is logged.
								if (nalUnitSize == 4 && fixH264NALLenStartCodeMix && packetDataSize > 5)
								{
									try
									{
										byte[] fixedH264NLSC = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, fixH264NALLenStartCodeMixLevel);
										videoPacket.setDataBuffer(fixedH264NLSC);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 39 + 23)+e.toString());
									}
									packetDataSize = videoPacket.getSize();
								}
								
								// Compares the frame type in the header with the one derived from
								// the NAL units and trusts the NAL units when both lie in 1 to 3.
								if (fixH264KeyFrameMarked && packetDataSize > 5)
								{
									int extractedFrameType = -1;
									try
									{
										extractedFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, nalUnitSize);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 26 - -8)+e.toString());
									}
									int frameType = FLVUtils.getFrameType(firstByte);
									if (frameType !=  extractedFrameType && (frameType >= 1 && frameType <= 3) 
											&& (extractedFrameType >= 1 && extractedFrameType <= 3))
									{
										byte[] packetData = videoPacket.getData();
										// Example: a header byte 0x27 (frame type 2, codec 7) with
										// an extracted type of 1 becomes 0x17; the codec nibble is
										// kept.
										firstByte = packetData[0] = (byte) ((packetData[0]&0xF) | (extractedFrameType<<4));
									}
								}
								
								// Rebuilds the packet with an access unit delimiter in front and,
								// for keyframes, SPS and PPS units taken from the codec
								// configuration, when they are missing.
								if (insertH264AUDAndParameterSets && packetDataSize > 5)
								{
									// Points at one length-prefixed NAL unit, either inside the
									// packet buffer or in a newly built array.
									class TmpNALPtr
									{
										byte[] buf = null;
										int pos = 0;
										int len;

										public TmpNALPtr(byte[] buf, int pos, int len)
										{
											this.buf = buf;
											this.pos = pos;
											this.len = len;
										}
									}
									
									int frameType = FLVUtils.getFrameType(firstByte);
									int audPos = -1;
									int spsPos = -1;
									int ppsPos = -1;
									List<TmpNALPtr> nalPtrs = new ArrayList<TmpNALPtr>();
									int nalPos = 5;
									videoPacketData = videoPacket.getData();
									int nalDataLimit = Math.min(packetDataSize, videoPacketData.length);
									boolean nalsValid = true;
									// Walks the length-prefixed NAL units; each step needs room
									// for the length field plus the NAL type byte.
									while (nalPos + nalUnitSize + 1 <= nalDataLimit)
									{
										int nalLen = BufferUtils.byteArrayToInt(videoPacketData, nalPos, nalUnitSize);
										// A negative length or one running past the data marks the
										// packet invalid, and the rebuild below is then skipped.
										if (nalLen < 0 || nalLen > nalDataLimit - nalPos - nalUnitSize)
										{
											nalsValid = false;
											break;
										}
										byte nalType = (byte)(videoPacketData[nalPos + nalUnitSize] & 0x1F);
										if (nalType == H264Utils.NALTYPE_AUD)
											audPos = nalPos;
										else if (nalType == H264Utils.NALTYPE_SPS)
											spsPos = nalPos;
										else if (nalType == H264Utils.NALTYPE_PPS)
											ppsPos = nalPos;
										nalPtrs.add(new TmpNALPtr(videoPacketData, nalPos, nalLen + nalUnitSize));
										nalPos += nalUnitSize + nalLen;
									}
									
									boolean modified = false;
									// prepend an access unit delimiter when missing
									if (audPos < 0)
									{
										// A two-byte delimiter NAL: the length field holds 2 in
										// its last byte, then the type byte and a second byte
										// chosen by the frame type.
										byte[] audNAL = new byte[nalUnitSize + 2];
										audNAL[nalUnitSize - 1] = 2;
										audNAL[nalUnitSize + 0] = 9;
										audNAL[nalUnitSize + 1] = 0x30;
										if (frameType == FLVUtils.FLV_KFRAME)
											audNAL[nalUnitSize + 1] = 0x10;
										else if (frameType == FLVUtils.FLV_DFRAME)
											audNAL[nalUnitSize + 1] = 0x50;
										nalPtrs.add(0, new TmpNALPtr(audNAL, 0, audNAL.length));
										modified = true;
									}
									
									// add the SPS/PPS from the codec config to key frames that lack them
									if (frameType == FLVUtils.FLV_KFRAME && (spsPos < 0 || ppsPos < 0))
									{
										// SPS and PPS come from the configuration in effect at
										// this timecode; nothing is inserted without one, or when
										// it lacks either part.
										AMFPacket videoCodecConfig = getVideoCodecConfigPacket(wmsPacketTimecode);
										if (videoCodecConfig != null)
										{
											byte[] configData = videoCodecConfig.getData();
											if (configData != null)
											{
												int configSize = videoCodecConfig.getSize();
												if (configSize > 5)
												{
													H264CodecConfigParts parts = H264Utils.breakApartAVCC(configData, 5, configSize - 5);
													if (parts.sps != null && parts.ppss != null)
													{
														if (spsPos < 0)
														{
															byte[] sps = parts.sps;
															byte[] spsNAL = new byte[sps.length + nalUnitSize];
															BufferUtils.intToByteArray(sps.length, spsNAL, 0, nalUnitSize);
															spsNAL[nalUnitSize] = 7;
															System.arraycopy(sps, 0, spsNAL, nalUnitSize, sps.length);
															// The SPS goes in at index 1 and the first PPS at
															// index 2, after the leading NAL unit, which is the
															// delimiter when one was prepended.
															nalPtrs.add(1, new TmpNALPtr(spsNAL, 0, spsNAL.length));
															modified = true;
														}
														if (ppsPos < 0)
														{
															byte[] pps = (byte[])parts.ppss.get(0);
															byte[] ppsNAL = new byte[pps.length + nalUnitSize];
															BufferUtils.intToByteArray(pps.length, ppsNAL, 0, nalUnitSize);
															ppsNAL[nalUnitSize] = 8;
															System.arraycopy(pps, 0, ppsNAL, nalUnitSize, pps.length);
															nalPtrs.add(2, new TmpNALPtr(ppsNAL, 0, ppsNAL.length));
															modified = true;
														}
													}
												}
											}
										}
									}
									
									// The new buffer is the 5-byte header followed by every NAL
									// pointer in list order; pointers into the old array stay
									// valid because the old array is only replaced, not changed.
									if (modified && nalsValid)
									{
										int newSize = 5;
										for (TmpNALPtr ptr : nalPtrs)
										{
											newSize += ptr.len;
										}
										byte[] newVideoPacketData = new byte[newSize];
										videoPacket.setDataBuffer(newVideoPacketData);
										videoPacket.getSize();
										int writePos = 0;
										System.arraycopy(videoPacketData, 0, newVideoPacketData, writePos, 5);
										writePos += 5;
										for (TmpNALPtr ptr : nalPtrs)
										{
											System.arraycopy(ptr.buf, ptr.pos, newVideoPacketData, writePos, ptr.len);
											writePos += ptr.len;
										}
									}
								}
								
								// SEI messages are extracted only when listeners exist; listeners
								// may change them, and changed messages are written back into the
								// packet.
								if (!this.mediastream.isVideoH264SEIListenerEmpty())
								{
									H264SEIMessages sei = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitSize);
									if (sei != null)
									{
										this.mediastream.notifyVideoH264Packet(videoPacket, sei);
										if (sei.isModified())
											sei.injectSEIMessages(videoPacket, nalUnitSize);
									}
								}
							}

							// Configuration packets are stored by timecode so later lookups find
							// the one that applied to each packet.
							if (!isVideoCommand && videoPacketType == 0)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(wmsPacketTimecode), videoPacket);
									lastVideoCodecConfig.set(videoPacket);
									videoCodecConfigsSize = videoCodecConfigs.size();
								}
								notifyCodecInfoVideo(videoCodec, videoPacket);
							}
						}
						else if (videoCodec == 11)
						{
							if (!isVideoCommand && videoPacketType == 0)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(wmsPacketTimecode), videoPacket);
									lastVideoCodecConfig.set(videoPacket);
									videoCodecConfigsSize = videoCodecConfigs.size();
								}
								notifyCodecInfoVideo(videoCodec, videoPacket);
							}
						}
						else if (videoCodec == 8)
						{
							if (!isVideoCommand && videoPacketType == 0)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(wmsPacketTimecode), videoPacket);
									lastVideoCodecConfig.set(videoPacket);
									videoCodecConfigsSize = videoCodecConfigs.size();
								}
								notifyCodecInfoVideo(videoCodec, videoPacket);
							}
						}
						else if (videoCodec == 10)
						{
							if (!isVideoCommand && videoPacketType == 0)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(wmsPacketTimecode), videoPacket);
									lastVideoCodecConfig.set(videoPacket);
									videoCodecConfigsSize = videoCodecConfigs.size();
								}
								notifyCodecInfoVideo(videoCodec, videoPacket);
							}
						}
						else
						{
							// A codec without a configuration packet inserts a null entry when a
							// configuration was in effect, so lookups after this timecode return
							// null; its codec info is reported once.
							if (lastVideoCodecConfig.get() != null)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(wmsPacketTimecode), null);
									lastVideoCodecConfig.set(null);
									videoCodecConfigsSize = videoCodecConfigs.size();
								}
							}
							if (notifyVideoCodecInfo)
							{
								notifyCodecInfoVideo(videoCodec, videoPacket);
								notifyVideoCodecInfo = false;
							}
						}
					}

					// The delta is 0 for the first packet and is computed even for withheld
					// packets, whose timecodes are not recorded.
					long diffTimecode = (lastReceivedVideoTC == -1) ? 0 : wmsPacketTimecode - lastReceivedVideoTC;

					if (sendPacket)
					{
						packetSeq++;
						lastReceivedVideoTC = wmsPacketTimecode;
    					// The maximum follows new high timecodes but also resets after more than
    					// 10 packets without one. Example: max 5000 set at seq 100, then timecodes
    					// drop to 0; at seq 111 the max becomes the current timecode.
    					if ((packetSeq - maxGetSequenceValue.get() > 10) || wmsPacketTimecode > maxTimecodeValue.get())
    					{
    						maxTimecodeValue.set(wmsPacketTimecode);
    						maxGetSequenceValue.set(packetSeq);
    					}
					
						videoPacket.setTimecodes(diffTimecode, wmsPacketTimecode);
					
			            if (ptd != null)
			            {
			            	long wcNow = System.currentTimeMillis();
			            	// The first 30 packets each reset the baseline; later packets only
			            	// log.
			            	if (ptd.videoCount < 30)
			            	{
			            		ptd.videoWallClock = wcNow;
			            		ptd.videoTimecode = wmsPacketTimecode;
			            		ptd.videoCount++;
				            }
				            else
				            {
				            	String fbStr = StringUtils.intToHexStr(videoPacket.getFirstByte()&0xFF, 2);
				            	String lenStr = StringUtils.intToStr(totalLength, 5);
			            		// Example: baseline wall 50000 at timecode 3000, packet 4000 at
			            		// wall 50900 gives 50000 + 1000 − 50900 = 100, so the packet
			            		// arrived 100 ms ahead; a leading space is added to positive
			            		// values.
			            		long elapsed = ptd.videoWallClock + (wmsPacketTimecode - ptd.videoTimecode) - wcNow;
			            		String elapsedStr = elapsed+"";
			            		if (elapsed > 0)
			            		{
			            			elapsedStr = " "+elapsed;
			            		}
			            		
								String msg = Base64.regionMatches("", -33 + 57)+this.mediastream.getContextStr()+FileChunk.startsWith(13 * 5, "")+fbStr+Base64.regionMatches("", -33 - -45)+lenStr+Base64.regionMatches("", 97 + 19)+wmsPacketTimecode+""+diffTimecode+FileChunk.startsWith(57 * 45, "")+wcNow+""+elapsedStr;
								
		    					if (isDebugLogEnabled)
		    						WMSLoggerFactory.getLogger(null).debug(msg);
		    					else
		    						WMSLoggerFactory.getLogger(null).info(msg);
				            }
			            }
			            
			            // The sorter assigns sequence numbers when it releases packets, so only
			            // the unsorted path stamps packetSeq here.
			            if(gatherNotifyPackets)
						{
			            	packetSorter.addVideo(videoPacket, System.currentTimeMillis());
						}
			            else
			            {
			            	videoPacket.setSeq(packetSeq);
							packets.add(videoPacket);
			            }
						
						// The keyframe is remembered for the next flush, which publishes it as the
						// last flushed keyframe.
						if (FLVUtils.isVideoKeyFrame(videoPacket))
						{
							lastKeyframe = videoPacket;
							
				            if (enableVideoKeyframeTimecodeLog)
				            {
				            	long wrappedTimecode = videoPacket.getAbsTimecode();
				            	long oldTC = wrappedTimecode;
				            	if(videoCodec == FLVUtils.CODEC_VIDEO_H264 && totalLength>=5)
				            	{
				            		// For H.264 the 3-byte composition time at offset 2 is added
				            		// to show the presentation timecode next to the decode
				            		// timecode.
				            		wrappedTimecode += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
				            	}
			            		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 32 + 123)+this.mediastream.getContextStr()+FileChunk.startsWith(164 / 35, "")+oldTC+FileChunk.startsWith(29 - 1, "")+wrappedTimecode);
				            }
						}
						
						// Forwarded to the runners and then offered to checkFlush, which flushes
						// only when the interval has passed.
						newPacket(videoPacket);
						
						checkFlush(wmsPacketTimecode, false);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(39 * 9, "")+this.mediastream.getContextStr()+Base64.regionMatches("", 47 * 29)+e.toString());
				}
				
				// Reset even after an exception so the next chunk starts a new packet.
				videoPacket = null;
			}
		}
	}

	/**
	 * Builds an audio codec description from a configuration or first packet and passes it to the
	 * stream's listeners. MP3 (2) is read from the frame header after the one-byte FLV header, AAC
	 * (10) from the configuration at offset 2, and 9 as a WebM track description. Any other codec
	 * is reported with only its ID. Parse errors are logged and nothing is reported.
	 */
	public void notifyCodecInfoAudio(int audioCodecId, AMFPacket audioCCPacket)
	{
		MediaCodecInfoAudio notifyObject = null;
		switch(audioCodecId)
		{
			case 2:
			{
				try
				{
					byte packetData[] = audioCCPacket.getData();
					// A frame header needs the one FLV header byte plus four header bytes; shorter
					// packets produce no report.
					if (packetData.length > 1+4)
					{
						byte[] bigHeader = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packetData, 1, bigHeader, 0, 4);
						int syncHeaderLevel = MP3BufferedDecoder.syncHeader((byte)0, bigHeader, mp3HeaderData);
						// A zero sync level means no valid frame header was found, and nothing is
						// reported.
						if (syncHeaderLevel != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeaderLevel, 0, mp3HeaderData);
							int channels = 2;
						    // Header mode 3 is the single-channel mode; the other modes report two
						    // channels.
						    switch (mp3HeaderData.h_mode)
						    {
						      case 0:  channels = 2; break;
						      case 1:  channels = 2; break;
						      case 2:  channels = 2; break;
						      case 3:  channels = 1; break;
						    }
							notifyObject = new MediaCodecInfoAudio();
							notifyObject.setCodecId(audioCodecId);
							notifyObject.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							notifyObject.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							notifyObject.setAudioChannels(channels);
							notifyObject.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 11 - -52)+this.mediastream.getContextStr()+Base64.regionMatches("", 126 + 27)+e.toString());
				}
			}
			break;

			case 10:
			{
				try {
					byte packetData[] = audioCCPacket.getData();
					// Offset 2 skips the FLV audio header byte and the packet type byte; the bytes
					// after it are kept as the codec configuration.
					int aacOffset = 2;
					AACFrame frame = AACUtils.decodeAACCodecConfig(packetData, aacOffset);
					if (frame != null)
					{
						byte[] codecBytes = new byte[packetData.length - aacOffset];
						System.arraycopy(packetData, aacOffset, codecBytes, 0, codecBytes.length);
						
						notifyObject = new MediaCodecInfoAudio();
						notifyObject.setCodecId(audioCodecId);
						notifyObject.setAudioObjectType(frame.getProfileObjectType());
						notifyObject.setAudioSamplesPerFrame(frame.getSampleCount());
						notifyObject.setAudioChannels(frame.getChannels());
						notifyObject.setAudioSampleFrequency(frame.getSampleRate());
						notifyObject.setCodecConfig(codecBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(394 / 76, "")+this.mediastream.getContextStr()+FileChunk.startsWith(55 + 45, "")+e.toString());
				}
			}
			break;

			case 9:
			{
				try
				{
					byte packetData[] = audioCCPacket.getData();
					int aacOffset = 2;
					notifyObject = WebMUtils.webmTrackToAudioCodecConfig(packetData, aacOffset,packetData.length-aacOffset);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 203 / 38)+this.mediastream.getContextStr()+Base64.regionMatches("", 30 - -25)+e.toString());
				}
			}
			break;
			default:
			{
				notifyObject = new MediaCodecInfoAudio();
				notifyObject.setCodecId(audioCodecId);				
			}
		}
		
		// A listener exception is logged so it cannot stop packet processing.
		if (notifyObject != null)
		{
			try
			{
				this.mediastream.notifyActionOnCodecInfoAudio(notifyObject);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 718 / 150)+this.mediastream.getContextStr()+Base64.regionMatches("", 492 / 81)+e.toString());
			}
		}
		
	}
	
	/**
	 * Builds a video codec description and passes it to the stream's listeners. Codec 7 is decoded
	 * as an AVC configuration, 10 as MPEG-4 and 11 as MPEG-2 configuration bytes, and 8 as a WebM
	 * track. All start after the 5-byte header, and the bytes after it become the codec
	 * configuration. Other codecs are reported with only their ID, and parse failures report
	 * nothing.
	 */
	public void notifyCodecInfoVideo(int videoCodecId, AMFPacket videoCCPacket)
	{
		MediaCodecInfoVideo notifyObject = null;
		switch(videoCodecId)
		{
			case 8:
			{
				try
				{
					byte packetData[] = videoCCPacket.getData();
					int vpxOffset = 5;
					notifyObject = WebMUtils.webmTrackToVideoCodecConfig(packetData, vpxOffset,packetData.length-vpxOffset);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -3 - 1)+this.mediastream.getContextStr()+Base64.regionMatches("", 10 + 96)+e.toString());
				}
			}
			break;
			
			case 7:
			{
				try
				{
					byte packetData[] = videoCCPacket.getData();
					int avcOffset = 5;
					H264CodecConfigInfo codecconfig = H264Utils.decodeAVCC(packetData, avcOffset);
					if (codecconfig != null)
					{
						notifyObject = new MediaCodecInfoVideo();
						byte[] codecBytes = new byte[packetData.length - avcOffset];
						System.arraycopy(packetData, avcOffset, codecBytes, 0, codecBytes.length);
						notifyObject.setCodecId(videoCodecId);
						notifyObject.setVideoLevel(codecconfig.levelIDC);
						notifyObject.setVideoProfile(codecconfig.profileIDC);
						notifyObject.setVideoWidth(codecconfig.width);
						notifyObject.setVideoHeight(codecconfig.height);
						notifyObject.setDisplayWidth(codecconfig.displayWidth);
						notifyObject.setDisplayHeight(codecconfig.displayHeight);
						notifyObject.setFrameRate(codecconfig.frameRate);
						notifyObject.setCodecConfig(codecBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-4 - -25, "")+this.mediastream.getContextStr()+Base64.regionMatches("", -34 - -47)+e.toString());
				}
			}
			break;

			case 10:
			{
				try
				{
					byte packetData[] = videoCCPacket.getData();
					int mp4Offset = 5;
					MPEG4CodecConfigInfo mp4CI = MPEG4Utils.decodeConfigBytes(packetData, mp4Offset, packetData.length-mp4Offset);
					if (mp4CI != null)
					{
						notifyObject = new MediaCodecInfoVideo();
						byte[] codecBytes = new byte[packetData.length - mp4Offset];
						System.arraycopy(packetData, mp4Offset, codecBytes, 0, codecBytes.length);
						
						notifyObject.setCodecId(videoCodecId);
						notifyObject.setVideoLevel(mp4CI.level);
						notifyObject.setVideoProfile(mp4CI.profile);
						notifyObject.setVideoWidth(mp4CI.frameWidth);
						notifyObject.setVideoHeight(mp4CI.frameHeight);
						notifyObject.setDisplayWidth(mp4CI.displayWidth);
						notifyObject.setDisplayHeight(mp4CI.displayHeight);
						notifyObject.setFrameRate(mp4CI.frameRate);
						notifyObject.setCodecConfig(codecBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 47 * 35)+this.mediastream.getContextStr()+Base64.regionMatches("", 563 / 121)+e.toString());
				}
			}
			break;

			case 11:
			{
				try
				{
					byte packetData[] = videoCCPacket.getData();
					int mp2Offset = 5;
					MPEG2CodecConfigInfo mp2CI = MPEG2Utils.decodeConfigBytes(packetData, mp2Offset, packetData.length-mp2Offset);
					if (mp2CI != null)
					{
						notifyObject = new MediaCodecInfoVideo();
						byte[] codecBytes = new byte[packetData.length - mp2Offset];
						System.arraycopy(packetData, mp2Offset, codecBytes, 0, codecBytes.length);
						
						notifyObject.setCodecId(videoCodecId);
						notifyObject.setVideoLevel(mp2CI.level);
						notifyObject.setVideoProfile(mp2CI.profile);
						notifyObject.setVideoWidth(mp2CI.frameWidth);
						notifyObject.setVideoHeight(mp2CI.frameHeight);
						notifyObject.setDisplayWidth(mp2CI.displayWidth);
						notifyObject.setDisplayHeight(mp2CI.displayHeight);
						notifyObject.setFrameRate(mp2CI.frameRate);
						notifyObject.setCodecConfig(codecBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 59 * 63)+this.mediastream.getContextStr()+FileChunk.startsWith(9 * 5, "")+e.toString());
				}
			}
			break;
			
			default:
			{
				notifyObject = new MediaCodecInfoVideo();
				notifyObject.setCodecId(videoCodecId);				
			}
			break;
		}
		if (notifyObject != null)
		{
			try
			{
				this.mediastream.notifyActionOnCodecInfoVideo(notifyObject);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(571 / 174, "")+this.mediastream.getContextStr()+Base64.regionMatches("", 51 - -29)+e.toString());
			}
		}
		
	}
	
	/**
	 * Same as startVideoPacket for the data packet: a leftover partial packet is logged and
	 * discarded.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 1181 / 180)+this.mediastream.getContextStr()+Base64.regionMatches("", -52 - 27));
			dataPacket = null;
		}
	}

	/**
	 * Appends a chunk to the current data packet and, when it is complete, looks for a metadata
	 * command, merges its properties with earlier metadata and publishes the result, then
	 * sequences, queues and forwards the packet with a forced flush. Metadata parsing errors are
	 * logged as warnings, and the packet is still sent unless a wrapping command withheld it.
	 */
	public void addDataData(byte[] data, int offset, int length, int totalLength, long timecode)
	{
		boolean sendDataData = true;
		boolean setLicense = false;
		
		synchronized(initLicenseListlock)
		{
			if (firstLicenseCheck)
			{
				setLicense = true;
				firstLicenseCheck = false;
			}
		}
		if (setLicense)
		{
			IApplicationInstance appInstance = mediastream.getStreams().getAppInstance();
			int flags = 0;
			if (mediastream.isTranscodeResult())
			{
				byte[] k = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String seed = mediastream.getExt()+""+mediastream.getName()+""+BufferUtils.encodeHexString(k)+Base64.regionMatches("", 5 * 19);
				byte[] seedBytes = seed.getBytes();
				int hash = 0x7FFFFFFF;
				for(int i=0; i<seedBytes.length; i++)
				{
					hash += ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24));
					hash ^= seedBytes[i];
				}
				hash &= 0x7FFFFFFF;
				if (hash == ((MediaStream) mediastream).getTss())
					flags = 8;
			}
			lh = mediastream.getStreams().addLicense(mediastream, flags);
			if (lh != null)
			{
				if (!lh.isValid())
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.startsWith(58 - 8, ""),appInstance.getContextStr()+""+
							mediastream.getName()));
			}
		}
		if (lh != null && !lh.isValid())
			sendDataData = false;
		
		if (sendDataData)
		{
			createDataPacket(totalLength);
			if (dataPacket.addData(data, offset, length) == 0)
			{
				boolean isSetDataFrame = false;
				boolean sendDataPacket = true;
				try
				{
					byte[] packetData = dataPacket.getData();
					if (packetData != null && packetData.length > 0)
			        {
			        	int dataOffset = 0;
			        	// A leading zero byte is skipped before AMF parsing.
			        	if (packetData[0] == 0) dataOffset++;
			        	AMFDataList onUserRequestDataList = new AMFDataList(packetData,dataOffset,packetData.length-dataOffset);
			        	if (onUserRequestDataList.size() > 1)
			        	{
							if(onUserRequestDataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
							{
								String cmdStr = onUserRequestDataList.getString(0);
								boolean mergeOnMetadata = mediastream.isMergeOnMetadata();
								// When the first string is a particular wrapper command, the
								// packet is withheld unless sendSetDataFrame is set, merging is
								// forced, and the wrapper name is removed so the check below sees
								// the inner name.
								if (cmdStr.equals(FileChunk.startsWith(115 + 37, "")))
								{
									if (!sendSetDataFrame)
										sendDataPacket = false;
									isSetDataFrame = true;
									mergeOnMetadata = true;
									onUserRequestDataList.remove(0);
								}

								// The metadata path runs only when the next string matches a
								// particular name, compared case-insensitively, and the second
								// item is an object or a mixed array.
								if (onUserRequestDataList.size()>1 && onUserRequestDataList.get(0).getType() == AMFData.DATA_TYPE_STRING && 
									onUserRequestDataList.getString(0).equalsIgnoreCase(FileChunk.startsWith(4 - 48, "")))
								{
									// only process an object or a mixed array
									int aType = onUserRequestDataList.get(1).getType();
									if (aType == AMFData.DATA_TYPE_OBJECT || aType == AMFData.DATA_TYPE_MIXED_ARRAY)
									{
										// Stored properties are copied first and new ones after,
										// so new values win. Example: stored width 640 and a new
										// width 1280 give 1280, while a stored key missing from
										// the update is kept.
										AMFDataObj mergedDataObj = new AMFDataObj();
										
										// merge in the previously stored metadata
										if (mergeOnMetadata)
										{
											AMFPacket previousMetaDataPacket = this.onMetaDataPacket.get();
											if (previousMetaDataPacket != null)
											{
												AMFDataList mergeDataList = null;
												try
												{
													mergeDataList = new AMFDataList(previousMetaDataPacket.getData());
												}
												catch(Exception e) {}
												
												if (mergeDataList!=null && mergeDataList.size() > 1)
												{
													int mType = mergeDataList.get(1).getType();
													// Type code 3 is handled as an AMF object and 8 as a
													// mixed array; other types add nothing.
													if (mType == 3)
													{
														AMFDataObj mergeDataObj = (AMFDataObj)mergeDataList.get(1);
														Iterator<String> metaDataKeys = mergeDataObj.getKeys().iterator();
														while(metaDataKeys.hasNext())
														{
															String metaDataKey = metaDataKeys.next();
															mergedDataObj.put(metaDataKey, mergeDataObj.get(metaDataKey));
														}
													}
													else if (mType == 8)
													{
														AMFDataMixedArray mergeDataObj = (AMFDataMixedArray)mergeDataList.get(1);
														Iterator<String> metaDataKeys = mergeDataObj.getKeys().iterator();
														while(metaDataKeys.hasNext())
														{
															String metaDataKey = metaDataKeys.next();
															mergedDataObj.put(metaDataKey, mergeDataObj.get(metaDataKey));
														}
													}
												}
											}
										}

										if (aType == 3)
										{
											AMFDataObj originalDataObj = (AMFDataObj)onUserRequestDataList.get(1);
											Iterator<String> metaDataKeys = originalDataObj.getKeys().iterator();
											while(metaDataKeys.hasNext())
											{
												String metaDataKey = metaDataKeys.next();
												mergedDataObj.put(metaDataKey, originalDataObj.get(metaDataKey));
											}
										}
										else if (aType == 8)
										{
											AMFDataMixedArray originalDataObj = (AMFDataMixedArray)onUserRequestDataList.get(1);
											Iterator<String> metaDataKeys = originalDataObj.getKeys().iterator();
											while(metaDataKeys.hasNext())
											{
												String metaDataKey = metaDataKeys.next();
												mergedDataObj.put(metaDataKey, originalDataObj.get(metaDataKey));
											}
										}
										
										// The merged properties are serialized under a name string
										// into a type 18 packet, given to the stream's listeners
										// and the transcoder runner, and kept for onStreamStart.
										AMFDataList onMetaDataList = new AMFDataList();
										onMetaDataList.add(new AMFDataItem(Base64.regionMatches("", 61 - 30)));
										onMetaDataList.add(mergedDataObj);
										
										byte[] ondata = onMetaDataList.serialize();
										AMFPacket onMetaDataPacket = new AMFPacket(18,0,ondata.length);
										onMetaDataPacket.addData(ondata, 0, ondata.length);
										mediastream.notifyActionOnMetaData(onMetaDataPacket);
								        // The flush flag passed to the transcoder is true only for
								        // wrapped metadata.
								        this.newOnMetadata(onMetaDataPacket, timecode, isSetDataFrame);
								        this.onMetaDataPacket.set(onMetaDataPacket);
								        
								        // replace the data packet payload with the merged metadata
								        if (changeDataMetaToOnMetadata)
								        {
									        // Sending is forced on so even a wrapped command
									        // reaches players, now carrying the merged metadata.
									        dataPacket.setDataBuffer(ondata);
									        sendDataPacket = true;
								        }
							        }
								}
							}
			        	}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.startsWith(-46 - -11, "")+e.toString());
				}

				try
				{
					if (sendDataPacket)
					{
						// Data timecodes are used as received, without the audio or video delay,
						// and do not affect the maximum timecode.
						long diffTimecode = (lastReceivedDataTC == -1) ? 0 : timecode - lastReceivedDataTC;
						lastReceivedDataTC = timecode;
						
						packetSeq++;

						dataPacket.setTimecodes(diffTimecode, timecode);
	
			            if(gatherNotifyPackets)
						{
			            	packetSorter.addData(dataPacket, System.currentTimeMillis());
						}
			            else
			            {
			            	dataPacket.setSeq(packetSeq);
			                packets.add(dataPacket);
			            }	
						
						newPacket(dataPacket);
						// Data packets force a flush so they reach players without waiting for the
						// interval.
						checkFlush(timecode, true);		
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 33 * 7)+this.mediastream.getContextStr()+Base64.regionMatches("", -39 - -54)+e.toString());
				}
				// Cleared even when processing failed, so the next chunk starts a new packet.
				dataPacket = null;	
			}
		}
	}
	
	/**
	 * Tests the codec nibble of an FLV audio header byte; for example 0xAF masks to 0xA0, which is
	 * 10 << 4, so it is AAC.
	 */
	public boolean isAAC(int audioCodec)
	{
		return ((audioCodec & 0xF0) == (10 << 4)); 
	}

	/**
	 * Tests the low nibble of a video header byte for 7; for example 0x17 and 0x27 both match.
	 */
	public boolean isH264(int videoCodec)
	{
		return ((videoCodec & 0xF) == 7); 
	}

	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(11 * 5, "")+this.mediastream.getContextStr()+Base64.regionMatches("", 11 * 61));
			audioPacket = null;
		}
	}
	
	/**
	 * Appends a chunk to the current audio packet and, when it is complete, applies the delay,
	 * records AAC (10) or codec 9 configuration packets, updates the maximum timecode, and then
	 * queues, forwards and flushes it. Unlike video there is no command-frame skipping, so every
	 * complete packet is sent.
	 */
	public void addAudioData(byte[] data, int offset, int length, int totalLength, long timecode)
	{
		boolean sendAudioData = true;
		boolean setLicense = false;
		
		synchronized(initLicenseListlock)
		{
			if (firstLicenseCheck)
			{
				setLicense = true;
				firstLicenseCheck = false;
			}
		}
		if (setLicense)
		{
			IApplicationInstance appInstance = mediastream.getStreams().getAppInstance();
			int flags = 0;
			if (mediastream.isTranscodeResult())
			{
				byte[] k = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String seed = mediastream.getExt()+""+mediastream.getName()+""+BufferUtils.encodeHexString(k)+Base64.regionMatches("", 53 * 35);
				byte[] seedBytes = seed.getBytes();
				int hash = 0x7FFFFFFF;
				for(int i=0; i<seedBytes.length; i++)
				{
					hash += ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24));
					hash ^= seedBytes[i];
				}
				hash &= 0x7FFFFFFF;
				if (hash == ((MediaStream) mediastream).getTss())
					flags = 8;
			}
			lh = mediastream.getStreams().addLicense(mediastream, flags);
			if (lh != null)
			{
				if (!lh.isValid())
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.startsWith(636 / 121, ""),appInstance.getContextStr()+""+
							mediastream.getName()));
			}
		}
		if (lh != null && !lh.isValid())
			sendAudioData = false;
		
		if (sendAudioData)
		{
			createAudioPacket(totalLength);
			if (audioPacket.addData(data, offset, length) == 0)
			{
				try
				{					
		            //Adjust timecode with live audio delay. 
		            long audioTimecode = timecode + liveAudioDelayMS;				  
	
					int audioCodec = -1;
					// The audio codec ID is the high nibble of the first byte, as in isAAC.
					if (totalLength>=1)
						audioCodec = audioPacket.getFirstByte() >> 4 & 0xF;

					int audioPacketType = 0;
					if (totalLength>=2)
						audioPacketType = audioPacket.getSecondByte();

					if (audioCodec != -1)
					{
						synchronized(audioCodecConfigs)
						{
							audioCodecID = audioCodec;
						}
					}
					
					if(totalLength >= 2 && audioCodec != -1)
					{
						if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
						{
							// Packet type 0 marks a configuration packet, which is stored by
							// timecode and reported immediately.
							if (audioPacketType == 0)
							{
								synchronized(audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(audioTimecode), audioPacket);
									lastAudioCodecConfig.set(audioPacket);
									audioCodecConfigsSize = audioCodecConfigs.size();
								}
								notifyCodecInfoAudio(audioCodec, audioPacket);
								notifyAudioCodecInfo = false;
							}
						}
						else if (audioCodec == 9)
						{
							if (audioPacketType == 0)
							{
								synchronized(audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(audioTimecode), audioPacket);
									lastAudioCodecConfig.set(audioPacket);
									audioCodecConfigsSize = audioCodecConfigs.size();
								}
								notifyCodecInfoAudio(audioCodec, audioPacket);
								notifyAudioCodecInfo = false;
							}
						}
						else
						{
							// As with video, a codec without configuration inserts a null entry
							// when a configuration was in effect, and its info is reported once.
							if (lastAudioCodecConfig.get() != null)
							{
								synchronized(audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(audioTimecode), null);
									lastAudioCodecConfig.set(null);
									audioCodecConfigsSize = audioCodecConfigs.size();
								}
							}
							if (notifyAudioCodecInfo)
							{
								notifyCodecInfoAudio(audioCodec, audioPacket);
								notifyAudioCodecInfo = false;
							}
						}
					}
					
					long diffTimecode = (lastReceivedAudioTC == -1) ? 0 : audioTimecode - lastReceivedAudioTC;

					packetSeq++;
					lastReceivedAudioTC = audioTimecode;
					// Same maximum rule as in addVideoData: a new high timecode, or more than 10
					// packets since the last update, moves the maximum.
					if ((packetSeq - maxGetSequenceValue.get() > 10) || audioTimecode > maxTimecodeValue.get())
					{
						maxTimecodeValue.set(audioTimecode);
						maxGetSequenceValue.set(packetSeq);
					}
					
					audioPacket.setTimecodes(diffTimecode, audioTimecode);
					
		            if (ptd != null)
		            {
		            	long wcNow = System.currentTimeMillis();
		            	if (ptd.audioCount < 30)
		            	{
		            		ptd.audioWallClock = wcNow;
		            		ptd.audioTimecode = audioTimecode;
		            		ptd.audioCount++;
			            }
			            else
			            {
			            	String fbStr = StringUtils.intToHexStr(audioPacket.getFirstByte()&0xFF, 2);
			            	String lenStr = StringUtils.intToStr(totalLength, 5);
		            		long elapsed = ptd.audioWallClock + (audioTimecode - ptd.audioTimecode) - wcNow;
		            		String elapsedStr = elapsed+"";
		            		if (elapsed > 0)
		            		{
		            			elapsedStr = " "+elapsed;
		            		}
		            		
							String msg = FileChunk.startsWith(9 + 68, "")+this.mediastream.getContextStr()+Base64.regionMatches("", 628 / 96)+fbStr+Base64.regionMatches("", -14 - 54)+lenStr+Base64.regionMatches("", 43 * 19)+audioTimecode+""+diffTimecode+FileChunk.startsWith(29 * 13, "")+wcNow+""+elapsedStr;
							
	    					if (isDebugLogEnabled)
	    						WMSLoggerFactory.getLogger(null).debug(msg);
	    					else
	    						WMSLoggerFactory.getLogger(null).info(msg);
			            }
		            }
		            
					// In sorter mode the sorter assigns sequence numbers later; otherwise the
					// packet is stamped now and joins the pending list.
					if(gatherNotifyPackets)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
		            else
		            {
		            	audioPacket.setSeq(packetSeq);
			            packets.add(audioPacket);
		            }
					
					newPacket(audioPacket);
					checkFlush(audioTimecode, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 7 - 62)+this.mediastream.getContextStr()+FileChunk.startsWith(53 * 13, "")+e.toString());
				}
				audioPacket = null;
			}
		}
	}

	/**
	 * Counts packets in the last published list, not those still pending.
	 */
	public int getPacketCount()
	{
		List list = playPackets.get();
		return list.size();
	}
	
	/**
	 * Newest published timecode, or -1 when the published list is empty.
	 */
	public long getLastPacketTC()
	{
		long lastTC = -1;
		List list = playPackets.get();
		int listSize = list.size();
		if (listSize > 0)
		{
			lastTC = ((AMFPacket)list.get(listSize-1)).getAbsTimecode();
		}
		return lastTC;
	}

	public long getFirstPacketTC()
	{
		long firstTC = -1;
		List list = playPackets.get();
		if (list.size() > 0)
		{
			firstTC = ((AMFPacket)list.get(0)).getAbsTimecode();
		}
		return firstTC;
	}

	public AMFPacket getLastPacket()
	{
		AMFPacket lastAMFP = null;
		List list = playPackets.get();
		int listSize = list.size();
		if (listSize > 0)
		{
			lastAMFP = (AMFPacket)list.get(listSize-1);
		}
		return lastAMFP;
	}
	
	/**
	 * Besides returning the published list, this records the last flushed timecodes as the last
	 * sent values, so callers that read these values depend on this call.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return playPackets.get();
	}
	
	/**
	 * Builds the next published list: a copy of the current one plus packets released since the
	 * last flush, trimmed to the window. It then records flush timecodes, swaps the reference,
	 * optionally wakes players and updates timecodeOffset. Called only from checkFlush, which
	 * holds flushLock.
	 */
	private final void flushPackets(long keyFrameCheckTimecode, boolean dataPacket, long wallClockTime) 
	{
		// Copying first means readers of the old list never see it change while the new one is
		// built.
		List newPlayPackets = new ArrayList();
		newPlayPackets.addAll(playPackets.get());
		int flushcount = 0;
		
		if (gatherNotifyPackets)
		{
			// The sorter releases the packets that are ready at this wall-clock time, holding
			// video up to maximumVideoIDRWaitMillis; they are renumbered in release order.
			List notifyPackets = packetSorter.getPackets(wallClockTime, maximumVideoIDRWaitMillis);
			AMFPacket lastKeyFrame = null;
			for(AMFPacket packet : (List<AMFPacket>)notifyPackets)
			{
				sortedSeq++;
				packet.setSeq(sortedSeq);
				if (FLVUtils.isVideoKeyFrame(packet))
				{
					lastKeyFrame = packet;
				}
				newPlayPackets.add(packet);
				flushcount++;
			}
			if (lastKeyFrame != null)
			{
				lastFlushedKeyFrame.set(lastKeyFrame);
			}
		}
		else
		{
			newPlayPackets.addAll(packets);
			flushcount = packets.size();
			packets.clear();
			if (lastKeyframe != null)
			{
				lastFlushedKeyFrame.set(lastKeyframe);
				lastKeyframe = null;
			}
		}

		// Trimming runs on the new list before publication, so the published list never exceeds
		// the window.
		trim(newPlayPackets);
		int trimcount = newPlayPackets.size();
		
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		
		playPackets.set(newPlayPackets);

		// Players are woken only after the new list is published, so they see this batch.
		if (threadedGetData)
		{
			checkCallPacketizers();
		}

		// Offset of wall-clock progress over media progress since the first flush. Example: first
		// flush at wall 10000 with timecode 0, later at wall 12000 with timecode 1900 gives 2000 −
		// 1900 = 100.
		long tcd = 0;
		
		if (firstFlushTime == -1)
		{
			firstFlushTime = wallClockTime;
			firstFlushTimecode = lastVideoTimecode;
		}
		else
		{
			tcd = wallClockTime-firstFlushTime-(lastVideoTimecode-firstFlushTimecode);
		}
		timecodeOffset = tcd;

		if (ptd != null)
		{
			long lastSeq = 0;
			int packetCount = newPlayPackets.size();
			if (newPlayPackets.size() > 0)
			{
				// Only the sequence of the newest published packet is logged, 0 when the list is
				// empty.
				lastSeq = ((AMFPacket)newPlayPackets.get(packetCount - 1)).getSeq();
			}
			
			long diff = 0;
			if (ptd.lastFlushWallClock >= 0)
				diff = wallClockTime - ptd.lastFlushWallClock;
			ptd.lastFlushWallClock = wallClockTime;
			
			String debugMsg = FileChunk.startsWith(-64 - 4, "")+this.mediastream.getContextStr()+Base64.regionMatches("", 4 - -36)+threadedGetData+Base64.regionMatches("", 41 - -25)+flushcount+FileChunk.startsWith(28 - 27, "")+trimcount+Base64.regionMatches("", -3 + 13)+tcd+FileChunk.startsWith(112 - 73, "")+wallClockTime+""+diff+Base64.regionMatches("", 127 + 89)+lastSeq;
			if (isDebugLogEnabled)
				WMSLoggerFactory.getLogger(null).debug(debugMsg);
			else
				WMSLoggerFactory.getLogger(null).info(debugMsg);
		}
	}

	/**
	 * Decides whether to publish pending packets. Forced calls (data packets, resets, close) flush
	 * at once. Otherwise a flush happens when the highest timecode or the wall clock has moved
	 * autoFlushInterval past its base. Example with 50: bases at timecode 1000 and wall 20000;
	 * timecode 1030 at wall 20040 waits, timecode 1035 at wall 20050 flushes, and both bases move
	 * to 1035 and 20050.
	 */
	private final void checkFlush(long keyFrameCheckTimecode, boolean dataPacket) 
	{
		boolean doFlush = dataPacket;
		
	    long wallClockTime = System.currentTimeMillis();
		synchronized(flushLock)
		{
			if (!doFlush)
		    {
				// Audio calls also feed this value, so it is the highest media timecode seen
				// rather than only video.
				lastVideoTimecode = (keyFrameCheckTimecode>lastVideoTimecode) ? keyFrameCheckTimecode : lastVideoTimecode;
				// The first check fixes both bases, so the first automatic flush comes one
				// interval later.
				videoTimeCodeMSBase = (videoTimeCodeMSBase == -1) ? lastVideoTimecode : videoTimeCodeMSBase;

				fireFlushTimerBase = wallClockTime;
				flushTimerBase = (flushTimerBase == -1) ? fireFlushTimerBase : flushTimerBase;
				doFlush = lastVideoTimecode >= videoTimeCodeMSBase+autoFlushInterval || fireFlushTimerBase >= flushTimerBase+autoFlushInterval;
				
				if (isDebugLogEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 59 * 25)+this.mediastream.getContextStr()+FileChunk.startsWith(1496 / 230, "")+doFlush+""+threadedGetData+""+autoFlushInterval+Base64.regionMatches("", 39 * 51)+lastVideoTimecode+""+(videoTimeCodeMSBase+autoFlushInterval)+FileChunk.startsWith(54 + 26, "")+fireFlushTimerBase+""+(flushTimerBase+autoFlushInterval));
				}
				
				if (doFlush)
				{
					videoTimeCodeMSBase = lastVideoTimecode;
					flushTimerBase = fireFlushTimerBase;
				}
		    }
			
		    if (doFlush)
		    {
		    	flushPackets(keyFrameCheckTimecode, dataPacket, wallClockTime);
		    }
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastFlushedKeyFrame.get();
	}

	/**
	 * Removes packets older than the window measured back from the newest packet in the list, and
	 * prunes the codec config maps. After three calls that removed nothing from the head, a deeper
	 * pass also drops everything up to the last out-of-window packet and enforces the packet-count
	 * cap. Empty lists are left untouched.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		int size = packetList.size();
		if (size == 0)
			return;
		
		int removedCount = 0;
		// Example: newest packet at 20000 with the default window gives an expiration of 12000, so
		// leading packets below 12000 are removed.
		long expiration = packetList.get(size - 1).getAbsTimecode() - defaultMaxPacketWindowSize;

		while (size > 0 && packetList.get(0).getAbsTimecode() < expiration)
		{
			packetList.remove(0);
			size--;
			removedCount++;
		}

		if (removedCount == 0)
			trimIdleCount++;
		else
		{
			trimIdleCount = 0;
			trimmedAny = true;
		}
			
		// Example: [12500, 13000, 4000, 14000, 20000] loses nothing at the head. On the third such
		// call the backward scan stops at 4000 (index 2), so indices 0 to 2 go, leaving [14000,
		// 20000].
		if (trimIdleCount>=3 && size > 0)
		{
			int endIndex = size-1; 
			while(endIndex>=0 && packetList.get(endIndex).getAbsTimecode()>=expiration)
			{
				endIndex--;
			}
			
			for(int i=0; i<=endIndex; i++)
			{
				packetList.remove(0);
				size--;
			}
			
			if (maxPps>0)
			{
				// The count cap is maxPps packets per second of window, for instance 1600 with the
				// defaults; the oldest packets go first.
				int maxPendingPackets = (maxPps*defaultMaxPacketWindowSize)/1000;
				if (size > maxPendingPackets)
				{
					while(size > maxPendingPackets)
					{
						packetList.remove(0);
						size--;
					}
				}
			}

			trimIdleCount = 0;
		}
		
		// Pruning starts above 10 entries and keeps two entries older than the oldest packet, so
		// that packet still finds the configuration that applied before it.
		if (videoCodecConfigsSize > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					long minTimecode = packetList.get(0).getAbsTimecode();
					int count = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator<Long> keys = videoCodecConfigs.keySet().iterator();
						while(keys.hasNext())
						{
							Long curTC = keys.next();
							if (curTC < minTimecode)
								count++;
							else
								break;
						}
						// Example: 12 entries with 7 keys below the oldest packet's timecode
						// remove 5, leaving 7; with two or fewer old keys nothing is removed.
						count-=2;
						for(int i=0; i<count; i++)
						{
							Long firstKey = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(firstKey);
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						videoCodecConfigsSize = videoCodecConfigs.size();
					}
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(51 * 15, "")+e.toString());
			}
		}
	
		if (audioCodecConfigsSize > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					long minTimecode = packetList.get(0).getAbsTimecode();
					int count = 0;
					synchronized(audioCodecConfigs)
					{
						Iterator<Long> keys = audioCodecConfigs.keySet().iterator();
						while(keys.hasNext())
						{
							Long curTC = keys.next();
							if (curTC < minTimecode)
								count++;
							else
								break;
						}
						count-=2;
						for(int i=0; i<count; i++)
						{
							Long firstKey = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(firstKey);
							if (audioCodecConfigs.size() <= 0)
								break;
						}
						audioCodecConfigsSize = audioCodecConfigs.size();
					}
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 28 - -20)+e.toString());
			}
		}
	}

	/**
	 * Does nothing; trimming happens only on each new list in flushPackets.
	 */
	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return defaultMaxPacketWindowSize;
	}

	/**
	 * A new window applies from the next trim, which also changes the count cap derived from it.
	 */
	public void setMaximumLiveLatency(int defaultMaxPacketWindowSize)
	{
		this.defaultMaxPacketWindowSize = defaultMaxPacketWindowSize; 
	}

    public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Same first-pass gating as the other runner calls; only the transcoder runner is shut down.
	 */
	public void shutdown()
	{
		boolean packetsOK = true;
		
		if (firstPass)
		{
			if (this.mediastream.getName().length() <= 0 && this.delayedCalls.size() <= 100)
			{
				delayNewShutdownCall();
				packetsOK = false;
			}
			else
			{
				if (this.delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(104 - 22, "")+this.mediastream.getContextStr()+Base64.regionMatches("", 1325 / 199));
				}
				if (this.delayedCalls.size() > 0)
				{
					initPacketizers();
					processDelayedCalls();
				}
				firstPass = false;
			}
		}
		
		if (packetsOK && ltr != null)
			ltr.shutdown();
	}

	/**
	 * Queues or forwards close to the transcoder runner, publishes pending packets, then clears
	 * all buffers, codec configs, metadata, counters and timers, including both sequence counters,
	 * which resetTimecodes keeps.
	 */
	public void close()
	{
		boolean packetsOK = true;
		
		if (firstPass)
		{
			if (this.mediastream.getName().length() <= 0 && this.delayedCalls.size() <= 100)
			{
				delayNewCloseCall();
				packetsOK = false;
			}
			else
			{
				if (this.delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(-35 - -59, "")+this.mediastream.getContextStr()+FileChunk.startsWith(377 / 106, ""));
				}
				if (this.delayedCalls.size() > 0)
				{
					initPacketizers();
					processDelayedCalls();
				}
				firstPass = false;
			}
		}
		
		if (packetsOK && ltr != null)
			ltr.close();
		
		// The forced flush runs before clearing, but the published list is then replaced with an
		// empty one.
		checkFlush(0,true);
		playPackets.set(new ArrayList());
		lastTrimmed.set(new ArrayList());
		lastFlushedKeyFrame.set(null);
		onMetaDataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigsSize = 0;			
		lastVideoCodecConfig.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigsSize = 0;			
		lastAudioCodecConfig.set(null);	
		lastKeyframe = null;
		packets.clear();
		packetSeq = 0;
		sortedSeq = 0;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		skipVideoPackets = false;
		skipVideoEnded = false;
		
		firstFlushTimecode = -1;
		firstFlushTime = -1;
		lastFlushTime = -1;
		lastFlushMPDEBase = -1;
		
		lastVideoTimecode = -1;
		videoTimeCodeMSBase = -1;
		timecodeOffset = 0;
		
		maxTimecodeValue.set(-1);
		maxGetSequenceValue.set(-1);
		
		trimIdleCount = 0;
		trimmedAny = false;
		
		if (ptd != null)
			ptd = new PacketTimecodeDebug();
	}
	
	public long getMaxTimecode()
	{
		return this.maxTimecodeValue.get();
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	/**
	 * Publishes the newest received timecode of any type, clamped to 0 when none has arrived, as a
	 * global log value, but only if that value is not set yet.
	 */
	public void updateLoggingValues()
	{
		long seqValue = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (seqValue < 0)
			seqValue = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.startsWith(1456 / 240, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 1107 / 192), new Long(seqValue));
	}

	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}
	
	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}
	
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}
	
	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}
	
	/**
	 * Returns the timecode base from the last automatic flush in checkFlush.
	 */
	public long getLastFlushTimecode()
	{
		return videoTimeCodeMSBase;
	}

	public long getLastFlushRTTimecode()
	{
		return flushTimerBase;
	}
	
	public long getLastFlushTime() 
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the audio configuration in effect at a timecode: an exact match, else the latest
	 * earlier entry, else the earliest entry. Example with keys 1000 and 5000: 5000 gives 5000,
	 * 3000 and 500 give 1000, 6000 gives 5000. Returns null when the map is empty or the chosen
	 * entry marks a codec without configuration.
	 */
	public AMFPacket getAudioCodecConfigPacket(long absTimecode)
	{
		AMFPacket audioCodecConfig = null;
		
		Long targetTimecode = new Long(absTimecode);
		
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap<Long,AMFPacket> tailMap = audioCodecConfigs.tailMap(targetTimecode);
				if (tailMap.size() > 0 && tailMap.firstKey() == absTimecode)
				{
					audioCodecConfig = tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap<Long,AMFPacket> headMap = audioCodecConfigs.headMap(targetTimecode);
					if (headMap.size() > 0)
					{
						audioCodecConfig = headMap.get(headMap.lastKey());
					}
					else
					{
						audioCodecConfig = audioCodecConfigs.get(audioCodecConfigs.firstKey());
					}
				}
			}
		}
		
		return audioCodecConfig;
	}
	
	/**
	 * Adds a configuration from outside the receiver; an existing entry at the same timecode is
	 * replaced.
	 */
	public void addAudioCodecConfigPacket(long wmsPacketTimecode, AMFPacket audioCodecConfig)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(wmsPacketTimecode), audioCodecConfig);
			lastAudioCodecConfig.set(audioCodecConfig);
			audioCodecConfigsSize = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Reads the NAL length field size from the AVC configuration in effect at the timecode,
	 * falling back to 4 when no configuration exists or it cannot be decoded.
	 */
	public int getNALUnitSizeLength(long absTimecode)
	{
		int nalUnitSizeLength = 4;
		
		AMFPacket videoCodecConfig = getVideoCodecConfigPacket(absTimecode);
		if (videoCodecConfig != null)
		{
			int avcOffset = 5;
			byte[] h264Bytes = videoCodecConfig.getData();
			int packetDataSize = videoCodecConfig.getSize();
			if (h264Bytes != null && packetDataSize > avcOffset)
			{
				H264CodecConfigInfo codecconfig = H264Utils.decodeAVCC(h264Bytes, avcOffset);
				if (codecconfig != null)
				{
					nalUnitSizeLength = codecconfig.nalUnitLen;
				}
			}
		}
		
		return nalUnitSizeLength;
	}	
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, applied to the video configuration map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long absTimecode)
	{
		AMFPacket videoCodecConfig = null;
		
		Long targetTimecode = new Long(absTimecode);
		
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap<Long,AMFPacket> tailMap = videoCodecConfigs.tailMap(targetTimecode);
				if (tailMap.size() > 0 && tailMap.firstKey() == absTimecode)
				{
					videoCodecConfig = tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap<Long,AMFPacket> headMap = videoCodecConfigs.headMap(targetTimecode);
					if (headMap.size() > 0)
					{
						videoCodecConfig = headMap.get(headMap.lastKey());
					}
					else
					{
						videoCodecConfig = videoCodecConfigs.get(videoCodecConfigs.firstKey());
					}
				}
			}
		}
		
		return videoCodecConfig;
	}
	
	public void addVideoCodecConfigPacket(long wmsPacketTimecode, AMFPacket videoCodecConfig)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(wmsPacketTimecode), videoCodecConfig);
			lastVideoCodecConfig.set(videoCodecConfig);
			videoCodecConfigsSize = videoCodecConfigs.size();
		}
	}	
	
	/**
	 * Gives a newly starting player the merged metadata, when any has been received, by appending
	 * it to the caller's list.
	 */
	public void onStreamStart(List amfpacketlist, long timecode)
	{
		AMFPacket om = this.onMetaDataPacket.get();
		if (om != null)
			amfpacketlist.add(om);					
	}
	
	/**
	 * Forces a flush only when unsorted packets are pending; in sorter mode that list stays empty,
	 * so this call does nothing.
	 */
	public void flush()
	{
		if (packets.size()>0)
		{
			this.checkFlush(0, true);
		}
	}
	
	/**
	 * The final argument is false in this lookup by stream name and packetizer path.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerPath)
	{
		return mediastream.getStreams().getLiveStreamPacketizer(mediastream.getName(), packetizerPath, false);
	}
	
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)	
		{
			return videoCodecID;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)	
		{
			return audioCodecID;
		}
	}

	public void setVideoCodecId(int codecId)
	{
		synchronized(audioCodecConfigs)	
		{
			videoCodecID = codecId;
		}
	}

	public void setAudioCodecId(int codecId)
	{
		synchronized(audioCodecConfigs)	
		{
			audioCodecID = codecId;
		}
	}

	/**
	 * Reports whether the published list can serve a player. Each required media type needs a
	 * known codec ID, at least one stored configuration for AAC or H.264, and a published
	 * non-configuration packet of at least 2 bytes. Both found packets stop the backward scan
	 * early.
	 */
	public boolean isPublishStreamReady(boolean requiresAudio, boolean requiresVideo)
	{
		boolean pubStreamOk = true;
		
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		
		// Going through getPlayPackets also updates the last sent timecodes as a side effect.
		List list = this.getPlayPackets();
		if (list != null && list.size() > 0)
		{
			int packetCount = list.size();
			AMFPacket tmpAmfPacket = null;
			for(int i=packetCount-1; i>=0; i--)
			{
				tmpAmfPacket = (AMFPacket)list.get(i);
				int packetType = tmpAmfPacket.getType();
				if (packetType == 8)
				{
					if (lastAudioPacket == null && tmpAmfPacket.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(tmpAmfPacket))
					{
						lastAudioPacket = tmpAmfPacket;
					}
				}
				else if (packetType == 9)
				{
					if (lastVideoPacket == null && tmpAmfPacket.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(tmpAmfPacket))
					{
						lastVideoPacket = tmpAmfPacket;
					}
				}
				
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}
		
		if (requiresAudio)
		{
			int audioCodecId = this.getAudioCodecId();
			if (audioCodecId != -1)
			{
				if (audioCodecId == FLVUtils.CODEC_AUDIO_AAC)
				{
					int audioCodecConfigsSz = 0;
					synchronized(audioCodecConfigs)	
					{
						audioCodecConfigsSz = audioCodecConfigs.size();
					}
					if (audioCodecConfigsSz <= 0)
					{
						pubStreamOk = false;
					}
				}
			}
			else
			{
				pubStreamOk = false;
			}
			if (lastAudioPacket == null)
			{
				pubStreamOk = false;
			}
		}

		if (requiresVideo)
		{
			int videoCodecId = this.getVideoCodecId();
			if (videoCodecId != -1)
			{
				if (videoCodecId == FLVUtils.CODEC_VIDEO_H264)
				{
					int videoCodecConfigsSz = 0;
					synchronized(videoCodecConfigs)
					{
						videoCodecConfigsSz = videoCodecConfigs.size();
					}
					if (videoCodecConfigsSz <= 0)
					{
						pubStreamOk = false;
					}
				}
			}
			else
			{
				pubStreamOk = false;
			}
			if (lastVideoPacket == null)
			{
				pubStreamOk = false;
			}
		}
		
		return pubStreamOk;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return this.maxPps;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maxPps = maximumPacketsPerSecond;
	}
	
	/**
	 * Pool task that drains notify tokens, calling doIdle once per token on every client playing
	 * this stream and every RTP session in play mode for it. checkCallPacketizers adds the tokens
	 * and schedules this task.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		/**
		 * Each loop takes one token under the queue lock and wakes players outside it. An empty
		 * queue sets processingCompleted in the same lock, so the next token schedules a new run.
		 */
		public void run()
		{
			while(true)
			{
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					notifyQueue.remove(0);
				}
				
				// Every play stream with this name belongs to a Client, whose doIdle is called.
				List clientList = appInstance.getPlayStreamsByName(stream.getName());
				if (clientList != null)
				{
					Iterator clIterator = clientList.iterator();
					while(clIterator.hasNext())
					{
						IMediaStream clStream = (IMediaStream)clIterator.next();
						Client client = (Client)clStream.getClient();
						client.doIdle();
					}
				}
				
				// RTP sessions match by RTSP stream name and must be in play mode.
				List rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String currentStreamName = stream.getName();
					Iterator<RTPSession> sessions = rtpSessions.iterator();
					while(sessions.hasNext())
					{
						RTPSession session = sessions.next();
						RTPStream rtspStream = session.getRTSPStream();
						if (rtspStream != null && rtspStream.isModePlay())
						{
							String streamName = rtspStream.getStreamName();
							if (streamName != null && streamName.equals(currentStreamName))
								session.doIdle();
						}
					}
				}
				
			}
		}
	}
}
