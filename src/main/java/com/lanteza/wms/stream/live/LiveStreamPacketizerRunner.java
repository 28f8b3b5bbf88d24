/*
 * Serializes AMF packets and timecode-reset commands for one stream through a lock-guarded FIFO,
 * then feeds them on a thread-pool thread to each named live packetizer that the stream map
 * returns for the stream's name. Producers append and submit the runner only when it is idle. run
 * drains up to maxCycleCount entries, then resubmits itself through schedule if work remains. Per
 * packetizer, a TranscoderInfo tracks the first codecs seen and any pending codec-config need, so
 * a codec change resets the packetizer and a stored AAC or H.264 config is sent ahead of the first
 * frame after a start or reset.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues AMF packets and commands for a stream and hands them to the stream's
 * live stream packetizers on a thread pool.
 */
public class LiveStreamPacketizerRunner implements Runnable
{

	/** AMFPacket Command */
	public static final int COMMAND_PACKET = 1;
	/** Timecode Reset Command */
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	/**
	 * Packetizers last started by this runner, keyed by name; it must be set through
	 * setLiveStreamPacketizers before the first run reads it.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Codec and config state per packetizer name, created lazily and touched only by the running
	 * task.
	 */
	private Map<String, TranscoderInfo> packetizerInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * Pending entries guarded by lock, appended at the tail and taken from index 0.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	/**
	 * Set when the runner is submitted and cleared at the end of a batch, under lock, so at most
	 * one task is queued or running.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Loop passes per run; for example, 20 entries are handled before schedule hands leftovers to
	 * a new run.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> packetizerNames = new ArrayList<String>();

	class PacketHolder
	{
		AMFPacket packet = null;
		int command = COMMAND_PACKET;

		public PacketHolder(int command)
		{
			this.command = command;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}

	/**
	 * @param stream live stream instance
	 * @param threadPool Wowza ThreadPool for task handling and distribution
	 */
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		packetizerNames.clear();
		// The names iterated in run are copied here, so packetizers must not be null.
		packetizerNames.addAll(packetizers.keySet());
	}

	/**
	 * Queues a command that resets the stream on all packetizers.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packets.add(new PacketHolder(COMMAND_RESETSTREAM));
			// A run already in progress, or the schedule call at its end, will handle this entry.
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Queues the given AMFPacket for the packetizers.
	 * @param packet packet to pass on
	 */
	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packets.add(new PacketHolder(packet));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called with lock already held at the end of run. It resubmits only if entries arrived during
	 * or after the last batch.
	 */
	private final void schedule()
	{
		synchronized (lock)
		{
			if (!running && packets.size() > 0)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		// Not reset on exception retries, so the limit covers the whole submission.
		int cycleCount = 0;
		boolean done = false;

		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		// The stream registered under this name is looked up once per run, so a replacement made
		// during a run affects the next run.
		IMediaStream currentStream = streams.getStream(streamName);

		// keep processing after an error until the queue is drained or the cycle limit is hit
		while (true)
		{
			try
			{
				do
				{
					PacketHolder packetHolder = null;

					synchronized (lock)
					{
						cycleCount++;
						if (cycleCount > maxCycleCount)
						{
							done = true;
						}
						else if (packets.size() > 0)
						{
							packetHolder = packets.remove(0);
						}
						else
						{
							done = true;
						}
					}

					// packets of a stream that is no longer the current one are dropped
					if (stream == currentStream)
					{
						if (packetHolder != null)
						{
							for (String packetizerName : packetizerNames)
							{

								ILiveStreamPacketizer containerPacketizer = packetizers.get(packetizerName);

								boolean createOnGet = true;
								// createOnGet lets the stream map create the packetizer when none
								// exists; a null result skips this name for the entry.
								ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, createOnGet);
								if (livePacketizer == null)
									continue;

								TranscoderInfo packetizerInfo = packetizerInfos.get(packetizerName);
								if (packetizerInfo == null)
								{
									packetizerInfo = new TranscoderInfo();
									packetizerInfos.put(packetizerName, packetizerInfo);
								}

								// Binds the packetizer to this stream and returns its previous
								// stream. If the previous stream was a different one, the
								// packetizer is reset. Otherwise, an instance that differs from
								// the one this runner last started is started, remembered, and
								// gets both config flags raised.
								IMediaStream oldStream = livePacketizer.getAndSetStartStream(stream);
								if( oldStream != null && oldStream !=stream)
									resetPacketizer(livePacketizer, packetizerInfo);

								else if (livePacketizer != containerPacketizer)
								{
									livePacketizer.startStream(stream);
									packetizers.put(packetizerName, livePacketizer);

									packetizerInfo.needAudioConfig = true;
									packetizerInfo.needVideoConfig = true;
								}

								if (packetHolder.command == COMMAND_PACKET)
								{
									boolean needReset = false;
									
									// packet type 8 is audio, 9 is video
									int pktType = packetHolder.packet.getType();
									// If H.264 video was seen and a later video packet reports
									// another codec, the packetizer and its info are reset before
									// delivery. The new codec is stored from the next video
									// packet.
									if (pktType == 8)
									{
										// Empty packets carry no codec byte and leave the stored
										// codec alone.
										if (packetHolder.packet.getSize() > 0)
										{
											int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
											if (packetizerInfo.audioCodec < 0)
											{
												packetizerInfo.audioCodec = audioCodec;
											}
											else if (packetizerInfo.audioCodec != audioCodec)
											{
												needReset = true;
											}
										}
									}
									else if (pktType == 9)
									{
										if (packetHolder.packet.getSize() > 0)
										{
											int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
											if (packetizerInfo.videoCodec < 0)
											{
												packetizerInfo.videoCodec = videoCodec;
											}
											else if (packetizerInfo.videoCodec != videoCodec)
											{
												needReset = true;
											}								
										}
									}
								
									if (needReset)
										resetPacketizer(livePacketizer, packetizerInfo);
									
									AMFPacket saveCodecConfigPacket = null;
									
									// At most one config packet per entry: audio packets clear the
									// audio flag and video packets the video flag.
									if (packetizerInfo.needAudioConfig || packetizerInfo.needVideoConfig)
									{
										if (packetizerInfo.needAudioConfig && pktType == 8)
										{
											// Cleared, then raised again for an empty packet or
											// when the stream has no stored config. The flag stays
											// set until a usable packet of this type is handled.
											packetizerInfo.needAudioConfig = false;
											if (packetHolder.packet.getSize() <= 0)
											{
												packetizerInfo.needAudioConfig = true;
											}
											else
											{
												int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);

												if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
												{
													if (!FLVUtils.isAudioCodecConfig(packetHolder.packet))
													{
														// An AAC frame that is not config gets the stream's
														// stored config for its timecode sent ahead of it.
														saveCodecConfigPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
														if (saveCodecConfigPacket == null)
															packetizerInfo.needAudioConfig = true;
													}
												}
											}
										}
										else if (packetizerInfo.needVideoConfig && pktType == 9)
										{
											packetizerInfo.needVideoConfig = false;
											if (packetHolder.packet.getSize() <= 0)
											{
												packetizerInfo.needVideoConfig = true;
											}
											else
											{
												int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);

												if (videoCodec == FLVUtils.CODEC_VIDEO_H264)
												{
													if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
													{
														// Same lookup for H.264 frames that are not
														// themselves config.
														saveCodecConfigPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
														if (saveCodecConfigPacket == null)
															packetizerInfo.needVideoConfig = true;
													}
												}
											}
										}
									}	

									if (saveCodecConfigPacket != null)
									{
										// The copy carries the current frame's timecode, so the
										// config and the frame arrive together, and the stored
										// packet keeps its own timecode.
										AMFPacket saveC = new AMFPacket(saveCodecConfigPacket.getType(),saveCodecConfigPacket.getSrc(),saveCodecConfigPacket.getSize());
		                            	saveC.setAbsTimecode(packetHolder.packet.getAbsTimecode());
		                            	saveC.addData(saveCodecConfigPacket.getData(),0,saveCodecConfigPacket.getSize());
		                            	
		                				// Config and frame are both delivered with no license
		                				// check on this path.
		                				livePacketizer.handlePacket(stream, saveC);
									}

									livePacketizer.handlePacket(stream, packetHolder.packet);
								}
								else if (packetHolder.command == COMMAND_RESETSTREAM)
								{
									// A reset entry clears the codec state and resets each
									// packetizer found.
									resetPacketizer(livePacketizer, packetizerInfo);
								}
							}
						}
					}
				}
				while (!done);

				synchronized (lock)
				{
					// Clearing running and rescheduling under one lock ensures no queued entry is
					// left without a run.
					running = false;
					schedule();
				}
				return;
			}
			catch (Exception e)
			{
				// The error is logged and the outer loop resumes; the failing entry is already off
				// the queue.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.regionMatches("Cygw@`gsvuI{xwxjv:$0\u00111+(\":g8>\"wn", 61 + 114)+e.toString());
			}
		}

	}

	/**
	 * A codec of -1 means none seen yet; both flags start true so config precedes the first AAC or
	 * H.264 frame.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	/**
	 * Clearing the info first makes later packets learn the codecs again and trigger a fresh
	 * config lookup.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer livePacketizer, TranscoderInfo packetizerInfo)
	{
		packetizerInfo.reset();
		livePacketizer.resetStream(stream);
	}

}
