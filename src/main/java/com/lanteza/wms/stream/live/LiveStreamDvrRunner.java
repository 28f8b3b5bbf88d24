/*
 * Serializes AMF packets and reset and close commands for one stream through a lock-guarded FIFO,
 * then feeds them on a thread-pool thread to each named live DVR recorder. handlePacket,
 * resetTimecodes and close append to the queue and submit this runner only when it is not already
 * running, so one run at a time consumes the queue. run drains up to maxCycleCount entries, clears
 * running, and resubmits itself through schedule if entries remain. Per recorder, a RecorderInfo
 * tracks the first audio and video codec seen and whether codec config must still be sent, so a
 * codec change triggers a reset and a stored AAC or H.264 config precedes the first frame after a
 * start or reset.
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
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues AMF packets and commands for a stream and hands them to the stream's
 * live DVR recorders on a thread pool.
 */
public class LiveStreamDvrRunner implements Runnable
{

	private static final Class<LiveStreamDvrRunner> CLASS = LiveStreamDvrRunner.class;
	/** AMFPacket Command */
	public static final int COMMAND_PACKET = 1;
	/** Reset Timecodes Command */
	public static final int COMMAND_RESETSTREAM = 2;
	/** Close Command */
	public static final int COMMAND_CLOSE = 3;

	private ThreadPool threadPool = null;
	/**
	 * Recorders this runner last started, keyed by name; run puts a new entry when the stream
	 * returns a different instance for a name. Must be set through setLiveStreamDvrs before the
	 * first run, since run reads it for every entry.
	 */
	private Map<String, ILiveStreamDvrRecorder> recorders = null;
	/**
	 * Codec and config state per recorder name, created lazily in run and touched only by the
	 * running task.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();

	/**
	 * Pending work guarded by lock: entries are appended at the tail and taken from index 0, so
	 * commands keep their order relative to packets.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	/**
	 * True from submission to the pool until run finishes a batch; guarded by lock so producers
	 * submit at most one task.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Number of loop passes one run makes before giving up the pool thread. For example, with 20
	 * and 25 entries queued, the first run handles 20, its 21st pass ends the batch, and schedule
	 * submits a new run for the remaining 5.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Copy of the map's keys taken in setLiveStreamDvrs; run visits only these names.
	 */
	private List<String> recorderNames = new ArrayList<String>();

	/**
	 * Queue entry holding either a packet with COMMAND_PACKET or a bare command whose packet stays
	 * null.
	 */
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

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Sets the recorders, keyed by name, that queued packets are handed to.
	 * @param recorders recorders keyed by name
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> recorders)
	{
		// The name list is rebuilt from the new map's key set, so recorders must not be null.
		this.recorders = recorders;
		recorderNames.clear();
		recorderNames.addAll(recorders.keySet());
	}

	/**
	 * Queues a command that resets the stream on all recorders.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packets.add(new PacketHolder(COMMAND_RESETSTREAM));
			// Submitting only when idle keeps a single consumer; a run already in progress takes
			// this entry, or schedule resubmits for it.
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Queues the given AMFPacket for the recorders.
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
	 * Called at the end of run after running is cleared, so entries queued during the last batch,
	 * or left over after the cycle limit, get a new run. Callers already hold lock; Java monitors
	 * are reentrant.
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

	/**
	 * The run loop inherited from Java Runnable Interface.
	 */
	public void run()
	{
		// cycleCount is not reset when the outer loop retries after an exception, so the batch
		// limit also bounds the work done after an error.
		int cycleCount = 0;
		boolean done = false;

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
							// The entry is taken under the lock but handled outside it, so
							// producers are not blocked while recorders process data.
							packetHolder = packets.remove(0);
						}
						else
						{
							done = true;
						}
					}

					if (packetHolder != null)
					{
						for (String recorderName : recorderNames)
						{
							// The instance this runner last started, compared below with the
							// stream's current recorder to detect a replacement.
							ILiveStreamDvrRecorder containerRecorder = recorders.get(recorderName);

							ILiveStreamDvrRecorder recorder = stream.getDvrRecorder(recorderName);
							if (recorder == null)
								continue;

							RecorderInfo recorderInfo = recorderInfos.get(recorderName);
							if (recorderInfo == null)
							{
								recorderInfo = new RecorderInfo();
								recorderInfos.put(recorderName, recorderInfo);
							}

							// A replaced recorder is started on this stream and remembered, and
							// both config flags are raised so config precedes the next audio and
							// video frames. The stored codecs are kept.
							if (recorder != containerRecorder)
							{
								recorder.startStream(stream);
								recorders.put(recorderName, recorder);
								
								recorderInfo.needAudioConfig = true;
								recorderInfo.needVideoConfig = true;
							}
							else if (recorder.getStream() != stream)
							{
								// Same instance but bound to another stream: the recorder and its
								// codec state are reset so it resynchronises with this stream.
								resetRecorder(recorder, recorderInfo);
							}

							if (packetHolder.command == COMMAND_PACKET)
							{
								boolean needReset = false;
								
								// packet type 8 is audio, 9 is video
								int pktType = packetHolder.packet.getType();
								// If AAC was recorded earlier and this audio packet reports
								// another codec, needReset makes the recorder and its info reset
								// before the packet is delivered. The reset clears the codec to
								// -1, so the new codec is stored from the next audio packet.
								if (pktType == 8)
								{
									// Zero-size packets carry no codec byte and leave the codec
									// state unchanged.
									if (packetHolder.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										if (recorderInfo.audioCodec < 0)
										{
											recorderInfo.audioCodec = audioCodec;
										}
										else if (recorderInfo.audioCodec != audioCodec)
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
										if (recorderInfo.videoCodec < 0)
										{
											recorderInfo.videoCodec = videoCodec;
										}
										else if (recorderInfo.videoCodec != videoCodec)
										{
											needReset = true;
										}								
									}
								}
								
								if (needReset)
									resetRecorder(recorder, recorderInfo);
								
								AMFPacket saveCodecConfigPacket = null;
								
								// At most one config packet is produced per entry: an audio packet
								// can clear only the audio flag, and a video packet only the video
								// flag.
								if (recorderInfo.needAudioConfig || recorderInfo.needVideoConfig)
								{
									if (recorderInfo.needAudioConfig && pktType == 8)
									{
										// The flag is cleared and then raised again when nothing
										// usable was seen. It therefore stays set until a
										// non-empty packet of that type arrives that is not AAC,
										// is itself a config packet, or has a stored config
										// available from the stream.
										recorderInfo.needAudioConfig = false;
										if (packetHolder.packet.getSize() <= 0)
										{
											recorderInfo.needAudioConfig = true;
										}
										else
										{
											int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);

											if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
											{
												if (!FLVUtils.isAudioCodecConfig(packetHolder.packet))
												{
													// For an AAC frame that is not itself config, the
													// stream's config packet for this timecode is
													// fetched so it can be sent ahead of the frame.
													saveCodecConfigPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
													if (saveCodecConfigPacket == null)
														recorderInfo.needAudioConfig = true;
		
												}
											}
										}
									}
									else if (recorderInfo.needVideoConfig && pktType == 9)
									{
										recorderInfo.needVideoConfig = false;
										if (packetHolder.packet.getSize() <= 0)
										{
											recorderInfo.needVideoConfig = true;
										}
										else
										{
											int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);

											if (videoCodec == FLVUtils.CODEC_VIDEO_H264)
											{
												if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
												{
													// Same as the audio branch for H.264 frames that are
													// not themselves config.
													saveCodecConfigPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
													if (saveCodecConfigPacket == null)
														recorderInfo.needVideoConfig = true;
		
												}
											}
										}
									}
								}

								// Only record the stream if a valid license is applied
								LicenseHolder lh = recorder.getLicenseHolder();
								
	                            if (saveCodecConfigPacket != null) 
	                            {
	                            	// The stored config is copied into a new packet with the
	                            	// current frame's timecode, so the config and the frame reach
	                            	// the recorder with the same timestamp, and the stored
	                            	// packet's timecode is left as it was.
	                            	AMFPacket saveC = new AMFPacket(saveCodecConfigPacket.getType(),saveCodecConfigPacket.getSrc(),saveCodecConfigPacket.getSize());
	                            	saveC.setAbsTimecode(packetHolder.packet.getAbsTimecode());
	                            	saveC.addData(saveCodecConfigPacket.getData(),0,saveCodecConfigPacket.getSize());
	                            	
	                				// Both the config copy and the frame are delivered only when
	                				// the recorder has a license holder that reports valid; a null
	                				// holder means nothing is recorded.
	                				if (lh != null && (lh.isValid()))
	                					recorder.handlePacket(stream, saveC);
	                            }							
								
								if (lh != null && (lh.isValid()))
									recorder.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.command == COMMAND_RESETSTREAM)
							{
								// A reset entry clears the codec state and resets every recorder
								// found for this stream.
								resetRecorder(recorder, recorderInfo);
							}
							else if (packetHolder.command == COMMAND_CLOSE)
							{ 
								try
								{
									// The DVR recorder registered under this stream's name is
									// removed from the stream map. A failure is logged, and the
									// license release below still runs.
									stream.getStreams().removeDvrRecorder(stream.getName());
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(13 * 53, "]{eqFbe}xw_joLj./'1j73)\u0013*&$?(\u0013up")+e.toString());
								}
								
								LicenseHolder lh = recorder.getLicenseHolder();

								if (lh != null)
								{
									// Close with a license holder releases that holder from the
									// application instance's license counter.
									IApplicationInstance appInstance = stream.getStreams().getAppInstance();
									// license counter type
									int keyId = 3;

									BigInteger encryptKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("4v", -27 - -1));
									byte[] encryptKeyBytes = encryptKey.toByteArray();

									BigInteger encryptKey2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(800 / 129, "t5"));
									byte[] encryptKeyBytes2 = encryptKey2.toByteArray();

									byte[] lckey;
									lckey = null;

									// The license bytes are copied before they are combined with
									// the key bytes, so ModuleConnect.lc itself stays unchanged.
									lckey = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lckey, 0, ModuleConnect.lc.length);

									for (int c1 = 0; c1 < lckey.length; c1++)
									{
										int c2 = (c1 + 11) % encryptKeyBytes.length;
										lckey[c1] = (byte) (lckey[c1] ^ encryptKeyBytes[c2]);
									}

									// The disconnect runs while holding the server's counter for
									// the same keyId, which serializes it with other code that
									// locks that object.
									synchronized(Server.getInstance().getLicenseCounter(keyId))
									{
										((ApplicationInstance) appInstance).getLicenseCounter(keyId).disconnect(lh, lckey);
									}
									
									// just checking the original value of the lic packet
									byte[] origData = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, origData, 0, ModuleConnect.lc.length);

									for (int c1 = 0; c1 < ModuleConnect.lc.length; c1++)
									{
										byte start = origData[c1];
										int c2 = (c1 + 11) % encryptKeyBytes.length;
										origData[c1] = (byte) (origData[c1] ^ encryptKeyBytes[c2]);
										byte mid = origData[c1];
										int c3 = (c1 + 8) % encryptKeyBytes2.length;
										origData[c1] = (byte) (origData[c1] ^ encryptKeyBytes2[c3]);
										// On any byte mismatch the values are logged and the JVM
										// exits with status 1.
										if(lckey[c1]!=origData[c1])
										{
											WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("fdokD[Q", 187 / 43)+c1+Base64.regionMatches("^>", 78 - 75)+lckey[c1]+Base64.regionMatches("po", 55 * 55)+origData[c1]+Base64.regionMatches("#,", 881 / 230)+start+":"+mid+":" + origData[c1] + ")"+Base64.regionMatches("+$", -30 - 55)+encryptKeyBytes.length+":"+encryptKeyBytes2.length+Base64.regionMatches("/' ", 1108 / 164)+lckey.length+":"+ModuleConnect.lc.length+":"+origData.length+")");
											System.exit(1);
										}
									}
								}
							}
						}
					}
				}
				while (!done);

				synchronized (lock)
				{
					// Clearing running and calling schedule under one lock means an entry queued
					// after the loop ended is either picked up by schedule or submitted by its
					// producer.
					running = false;
					schedule();
				}
				return;
			}
			catch (Exception e)
			{
				// After logging, the outer loop resumes. The failing entry was already removed
				// from the queue, so it is not retried.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(64 + 72, "D`|n_y|jq|VefGcyv|h5nhp% ")+e.toString());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Codec state is cleared along with the recorder, so later packets learn the codecs again and
	 * config is sent again.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder recorder, RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		recorder.resetStream(stream);
	}

	public void close()
	{
		synchronized (lock)
		{
			// Queued like a packet, so the close runs after every entry already queued.
			packets.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	
	/**
	 * A codec of -1 means none seen yet; both flags start true, so a recorder first seen by this
	 * runner gets config before its first AAC or H.264 frame.
	 */
	class RecorderInfo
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
	
}
