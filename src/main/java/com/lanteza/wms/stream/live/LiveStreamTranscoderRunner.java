/*
 * Fans out packets, metadata and lifecycle commands from one media stream to each live transcoder
 * attached to it, on a thread pool instead of the caller's thread. Callers enqueue a PacketHolder
 * under lock and submit this Runnable if no run is active; run then drains the queue in arrival
 * order and hands each item to every transcoder named in transcoderNames. A TranscoderInfo per
 * transcoder tracks the audio and video codec seen so far and whether a stored codec config packet
 * must go first, and a codec change resets that transcoder. A run stops after maxCycleCount items
 * or on an empty queue and resubmits itself if work remains.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * run compares PacketHolder.command against these codes; each code selects one branch of the
	 * per-transcoder dispatch.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;
	
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Keyed by transcoder name and filled lazily in run; only run touches it, and run never
	 * executes twice at once because running is set under lock before each submit and cleared only
	 * when run exits.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO queue guarded by lock; producers append at the end and run removes from index 0.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a run is submitted until it is about to return; guarded by lock so the
	 * enqueue methods never submit a second concurrent run.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Limit on iterations per run; with the default 20, iterations 1 to 20 each take one item and
	 * iteration 21 ends the run, after which scheduleIfPending resubmits if items remain.
	 */
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	private List<String> transcoderNames = new ArrayList<String>();

	/**
	 * A codec of -1 means none seen yet; a true need flag means a stored config packet should be
	 * sent before the next packet of that type.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		/**
		 * Makes the next audio and video packets count as the first ones again, so codecs are
		 * re-learned and config packets re-sent.
		 */
		final void reset()
		{
			needVideoConfig = true;
			needAudioConfig = true;
			videoCodec = -1;
			audioCodec = -1;
		}
	}

	/**
	 * Which fields matter depends on command: packet for COMMAND_PACKET, packet plus timecode and
	 * inBandMetadata for COMMAND_ONMETADATA, none for the other commands.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean inBandMetadata = false;
		int command = COMMAND_PACKET;

		public PacketHolder(int command)
		{
			this.command = command;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			command = COMMAND_PACKET;
		}

		public PacketHolder(AMFPacket packet, long timecode, boolean inBandMetadata)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.inBandMetadata = inBandMetadata;
			command = COMMAND_ONMETADATA;
		}
	}

	public LiveStreamTranscoderRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}
	
	/**
	 * Only the names are used by run, which looks each transcoder up from mediaStream per item;
	 * the keys are copied, so later changes to the map need another call here.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		
		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}

	/**
	 * Each enqueue method follows this pattern: append under lock, then submit only when no run is
	 * active, so items are processed in the order they were added.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean inBandMetaData)
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(packet, timecode, inBandMetaData));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(packet));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Resubmits only when items remain, which is the case when a run ended on the maxCycleCount
	 * limit instead of on an empty queue.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (!running && packetHolders.size() > 0)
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

	/**
	 * The queue is read and cycleCount advanced under lock, but each item is processed outside it
	 * so producers are not blocked while transcoders work.
	 */
	public void run()
	{
		int cycleCount = 0;
		boolean done = false;

		mediaStream.getName();
		mediaStream.getStreams();

		while (true)
		{
			try
			{

				PacketHolder packetHolder = null;
				synchronized (lock)
				{
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						done = true;
					}
					else
					{
						if (packetHolders.size() > 0)
						{
							packetHolder = packetHolders.remove(0);
						}
						else
						{
							done = true;
						}
					}
				}

				if (packetHolder != null)
				{
					for(String name : transcoderNames)
					{
						// Looked up fresh for every item, so a transcoder no longer present on the
						// stream is skipped.
						ILiveStreamTranscoder liveStreamTranscoder = mediaStream.getLiveStreamTranscoder(name);
						if (liveStreamTranscoder == null)
							continue;
						
						TranscoderInfo transcoderInfo = transcoderInfos.get(name);
						if(transcoderInfo == null)
						{
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(name, transcoderInfo);
						}
						
						if (packetHolder.command == COMMAND_PACKET)
						{
							// The first non-empty audio or video packet records its codec; a later
							// non-empty one with a different codec forces a reset, e.g. audio
							// recorded as 10, then a packet reports 2, so audioCodec returns to -1
							// and the next audio packet records 2.
							boolean codecChanged = false;
							int amftype = packetHolder.packet.getType();

							// packet type 8 is audio, 9 is video
							if (amftype == 8)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
									if (transcoderInfo.audioCodec < 0)
									{
										transcoderInfo.audioCodec = audioCodec;
									}
									else if (transcoderInfo.audioCodec != audioCodec)
									{
										codecChanged = true;
									}
								}
							}
							else if (amftype == 9)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
									if (transcoderInfo.videoCodec < 0)
									{
										transcoderInfo.videoCodec = videoCodec;
									}
									else if (transcoderInfo.videoCodec != videoCodec)
									{
										codecChanged = true;
									}
								}
							}

							// After the reset the need flags are true again, so this same packet
							// passes through the config step below.
							if (codecChanged)
							{
								resetTranscoder(liveStreamTranscoder, transcoderInfo);
							}
						
							// send the stored codec config ahead of the first AAC (10) or H.264 (7) packet
							AMFPacket configPacket = null;
							if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
							{
								if (transcoderInfo.needAudioConfig && amftype == 8)
								{
									// The flag is cleared up front and set back only for an empty
									// packet or when no stored config exists; non-AAC codecs and
									// packets that are themselves config packets clear it for
									// good.
									transcoderInfo.needAudioConfig = false;
									
									if (packetHolder.packet.getSize() <= 0)
									{
										transcoderInfo.needAudioConfig = true;
									}
									else
									{
										if (FLVUtils.getAudioCodec(packetHolder.packet) == FLVUtils.CODEC_AUDIO_AAC)
										{
											if (!FLVUtils.isAudioCodecConfig(packetHolder.packet))
											{
												configPacket = mediaStream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (configPacket == null)
												{
													transcoderInfo.needAudioConfig = true;
												}
											}
										}
									}
								}
								else if (transcoderInfo.needVideoConfig && amftype == 9)
								{
									// Same rule for video, keyed on H.264.
									transcoderInfo.needVideoConfig = false;
									if (packetHolder.packet.getSize() <= 0)
									{
										transcoderInfo.needVideoConfig = true;
									}
									else
									{
										if (FLVUtils.getVideoCodec(packetHolder.packet) == FLVUtils.CODEC_VIDEO_H264)
										{
											if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
											{
												configPacket = mediaStream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (configPacket == null)
												{
													transcoderInfo.needVideoConfig = true;
												}
											}
										}
									}
								}
							}
							
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();

							if (configPacket != null)
							{
								// The config is copied into a new packet stamped with the current
								// packet's absolute timecode, so it reaches the transcoder right
								// before the media packet without changing the stored packet's
								// timecode.
								AMFPacket newPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
								newPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								newPacket.addData(configPacket.getData(), 0, configPacket.getSize());

								if (licenseHolder != null && licenseHolder.isValid())
								{
									liveStreamTranscoder.handlePacket(mediaStream, newPacket);
								}
							}

							// Both packets are dropped unless the license holder exists and is
							// valid, though codec tracking above has already been updated.
							if (licenseHolder != null && licenseHolder.isValid())
							{
								liveStreamTranscoder.handlePacket(mediaStream, packetHolder.packet);
							}
						}
						else if (packetHolder.command == COMMAND_ONMETADATA)
						{
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							if (licenseHolder != null && licenseHolder.isValid())
							{
								liveStreamTranscoder.handleOnMetadata(mediaStream, packetHolder.packet, packetHolder.timecode, packetHolder.inBandMetadata);
							}
						}
						else if (packetHolder.command == COMMAND_RESETSTREAM)
						{
							resetTranscoder(liveStreamTranscoder, transcoderInfo);
						}
						else if (packetHolder.command == COMMAND_CLOSE)
						{
							try
							{
								// Tracking is reset even with an invalid license, so the next
								// packets re-learn codecs.
								transcoderInfo.reset();

								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
								{
									liveStreamTranscoder.close(mediaStream);
								}
							}
							catch (Exception e)
							{
								// Failures are logged per transcoder so the remaining transcoders
								// are still closed.
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.startsWith(-45 - -4, "") + e.toString());
							}
						}
						else if (packetHolder.command == COMMAND_SHUTDOWN)
						{
							try
							{
								transcoderInfo.reset();

								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
								{
									liveStreamTranscoder.shutdown(mediaStream);
									
									// Reached only when shutdown did not throw.
									mediaStream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, mediaStream);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.regionMatches("", -48 - -6) + e.toString());
							}

							// release the license held by this transcoder and verify the license key
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							if (licenseHolder != null)
							{
								// Exceptions in this block are swallowed, so the unregister step
								// below still runs.
								try
								{
									IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

									{
										int index = 1;
										BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", -66 - -20));
										BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 448 / 67));
										byte[] b1 = bi1.toByteArray();
										byte[] b2 = bi2.toByteArray();
										byte[] c = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, c, 0, ModuleConnect.lc.length);

										for (int i = 0; i < c.length; i++)
										{
											c[i] = (byte) (c[i] ^ b1[(i + 11) % b1.length]);
										}
										synchronized (Server.getInstance().getLicenseCounter(index))
										{
											((ApplicationInstance) appInstance).getLicenseCounter(index).disconnect(licenseHolder, c);
										}

										byte[] c2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, c2, 0, ModuleConnect.lc.length);
										for (int i = 0; i < ModuleConnect.lc.length; i++)
										{
											byte c2x = c2[i];
											c2[i] = (byte) (c2[i] ^ b1[(i + 11) % b1.length]);
											byte c2y = c2[i];
											c2[i] = (byte) (c2[i] ^ b2[(i + 8) % b2.length]);
											byte c2z = c2[i];
											if (c[i] != c2[i])
											{
												WMSLoggerFactory.getLogger(null).error(
														Base64.regionMatches("", -6 - -28) + i + Base64.regionMatches("", 39 * 49) + c[i]
																+ FileChunk.startsWith(4 - 6, "") + c2[i] + FileChunk.startsWith(19 * 59, "")
																+ c2x + "" + c2y + "" + c2z + "" + FileChunk.startsWith(-20 - 23, "")
																+ b1.length + "" + b2.length + FileChunk.startsWith(73 - 45, "")
																+ c.length + "" + ModuleConnect.lc.length + "" + c2.length + "");
												System.exit(1);
											}
										}
									}
								}
								catch (Exception e)
								{
								}
							}

							// Also swallows exceptions, so shutdown continues with the remaining
							// transcoders.
							try
							{
								BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(-2 - 31, ""));
								BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(-33 + 101, ""));
								byte[] b1 = bi1.toByteArray();
								byte[] b2 = bi2.toByteArray();
								byte[] c = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, c, 0, ModuleConnect.lc.length);
								for (int i = 0; i < c.length; i++)
								{
									c[i] = (byte) (c[i] ^ b1[(i + 11) % b1.length]);
								}
								Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, c);
								if (c != null)
								{
									byte[] c2 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, c2, 0, ModuleConnect.lc.length);
									for (int i = 0; i < ModuleConnect.lc.length; i++)
									{
										c2[i] = (byte) (c2[i] ^ b1[(i + 11) % b1.length]);
										c2[i] = (byte) (c2[i] ^ b2[(i + 13) % b2.length]);
										if (c2[i] != c[i])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.startsWith(705 / 139, "") + c[i] + "" + c2[i]);
											System.exit(1);
										}
									}
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				}

				// Clearing running and the pending check share one lock hold, so an item added
				// concurrently either finds running false and starts its own run or is picked up
				// by scheduleIfPending.
				if (done)
				{
					synchronized (lock)
					{
						running = false;
						scheduleIfPending();
					}
					return;
				}
			}
			catch (Exception e)
			{
				// A failing item is logged and the loop moves on; cycleCount has already advanced,
				// so the run still ends within maxCycleCount iterations.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.regionMatches("", 631 / 187) + e.toString());
			}
		}
	}

	/**
	 * Serves both the explicit reset command and a codec change mid-stream; tracking is cleared
	 * even when the license is invalid.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();

		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
		{
			liveStreamTranscoder.resetStream(mediaStream);
		}
	}

}
