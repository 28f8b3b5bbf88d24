/*
 * Tracks the health of one media stream by being polled: each monitor() call reads the stream's
 * buffered play packets and processes only those newer than the last sequence number seen. For
 * each new packet it updates that track's last timecode, its arrival time and its jump and sync
 * counters. From these it derives one integer health state. Startup and inactivity timeouts are
 * checked first, then timecode-jump and sync tolerances. Counters, timeouts and tolerances share
 * one lock with the synchronized accessors, so a setting changed between polls applies on the next
 * poll.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Turns on the per-poll summary line in monitor(); init() sets it when the class logger has
	 * debug enabled, and init() never clears it.
	 */
	public boolean debugLog=false;

	/**
	 * Health state codes; healthStateToName maps each to a label, and only HEALTHY and NOTSTARTED
	 * are reached without a timeout or tolerance check firing.
	 */
	static final public int MONITORSTATE_HEALTHY = 0;
	static final public int MONITORSTATE_NOTSTARTED = 1;
	static final public int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	static final public int MONITORSTATE_STREAMTIMEOUT = 3;

	/**
	 * NEG states mean a timecode stepped back by more than the negative tolerance, POS states that
	 * it jumped ahead by more than the positive one; each is reported only when its track's check
	 * is enabled.
	 */
	static final public int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	static final public int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	static final public int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	static final public int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	static final public int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	static final public int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	static final public int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;

	/**
	 * Per-track timeouts; each fires only when its configured value is above zero, which by
	 * default none is.
	 */
	static final public int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	static final public int MONITORSTATE_VIDEOTIMEOUT = 12;
	static final public int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	static final public int MONITORSTATE_AUDIOTIMEOUT = 14;

	/**
	 * Guards every field below; monitor() does its main work under this lock, so accessor calls
	 * never see a half-updated poll.
	 */
	protected Object lock = new Object();

	protected IMediaStream stream = null;
	
	/**
	 * Sticky: once a problem state is set it stays until another problem state replaces it or
	 * reset() is called.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;
	
	/**
	 * Sequence number of the last processed packet, -1 before any; monitor() uses it to find where
	 * unseen packets start in the play buffer.
	 */
	protected long lastSeq = -1L;
	/**
	 * Last absolute timecode per track, -1 until that track's first packet; the next packet's
	 * delta is taken against it.
	 */
	protected long lastVideoTC = -1L;
	protected long lastAudioTC = -1L;
	protected long lastDataTC = -1L;
	/**
	 * Wall-clock time (ms) of the poll that last saw a packet of each track, or any new packet;
	 * inactivity timeouts are measured from these.
	 */
	protected long lastVideoRT = -1L;
	protected long lastAudioRT = -1L;
	protected long lastDataRT = -1L;
	protected long lastNewPacketsRT = -1L;
	/**
	 * Wall-clock times of the first and latest poll; the first is the base for every startup
	 * timeout.
	 */
	protected long firstMonitorTC = -1L;
	protected long lastMonitorTC = -1L;
	protected boolean isStreamStarted = false;
	/**
	 * Cumulative counts of out-of-tolerance packets; only reset() zeroes them, whether or not the
	 * matching check is enabled.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * Timeouts in milliseconds; a value of 0 or less disables that check.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * Tolerances on the timecode step between two packets of one track, in milliseconds; with the
	 * defaults, a step from 1000 to 4500 (+3500) exceeds +3000, and a step from 1000 to 400 (-600)
	 * falls below -500.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	/**
	 * Largest allowed gap, in ms, between the last video and last audio timecodes.
	 */
	protected int streamMonitorAVSyncTolerance = 1500;


	public MediaStreamMonitor()
	{
	}
	
	/**
	 * Attaches the stream without taking the lock and without clearing tracking state.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;

		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
		{
			debugLog=true;
		}
	}

	/**
	 * Returns the object that all synchronized blocks here use, so a caller holding it excludes
	 * monitor()'s main section and every accessor.
	 */
	public Object getLock() 
	{
		return lock;
	}

	/**
	 * After this, monitor() sees no stream, so no new packets arrive and the inactivity timeouts
	 * can fire.
	 */
	public void close()
	{
		this.stream = null;
	}

	/**
	 * Forgets the buffer position and the per-track timecodes and arrival times, but keeps
	 * counters, health state and the started flag.
	 */
	private final void resetTrackingState()
	{
		lastSeq = -1L;
		lastVideoTC = -1L;
		lastAudioTC = -1L;
		lastDataTC = -1L;
		lastVideoRT = -1L;
		lastAudioRT = -1L;
		lastDataRT = -1L;
		lastNewPacketsRT = -1L;
	}
	
	/**
	 * Returns the monitor to NOTSTARTED with zeroed counters, so startup timeouts count again from
	 * the next poll.
	 */
	public void reset()
	{
		// Logged before taking the lock, so the message never waits on a running poll.
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.startsWith(2 - 63, "")+getStreamContext()+"");

		synchronized (lock) 
		{
			this.healthState = MONITORSTATE_NOTSTARTED;
			resetTrackingState();
			this.firstMonitorTC = -1L;
			this.lastMonitorTC = -1L;
			this.isStreamStarted = false;
			this.audioOutOfToleranceCount = 0;
			this.videoOutOfToleranceCount = 0;
			this.dataOutOfToleranceCount = 0;
			this.avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Returns the stream's context string, or a fixed text when no stream is attached, for use in
	 * log lines.
	 */
	private final String getStreamContext()
	{
		return stream == null ? FileChunk.startsWith(5 - 34, ""):stream.getContextStr();
	}
	/**
	 * Runs one poll; callers are expected to call it periodically, since every timeout is judged
	 * only at poll time.
	 */
	public void monitor()
	{
		long timeNow = System.currentTimeMillis();
		
		// Milliseconds since the previous poll, 0 on the first; used only in the debug line.
		long monitorInterval = 0;
		if (this.lastMonitorTC > 0)
			monitorInterval = timeNow - this.lastMonitorTC;
		this.lastMonitorTC = timeNow;
		
		// Set once, on the first poll after construction or reset().
		if (this.firstMonitorTC < 0)
			this.firstMonitorTC = timeNow;
		
		// Range of sequence numbers handled in this poll, for the debug line; the local lastSeq
		// shadows the field, which is why the field is written as this.lastSeq.
		long firstSeq = -1L;
		long lastSeq = -1L;
		
		try
		{
			boolean hasPlayData = false;
			boolean hasNewPackets = false;
			boolean isVideoTCOutOfPosTolerance = false;
			boolean isAudioTCOutOfPosTolerance = false;
			boolean isDataTCOutOfPosTolerance = false;
			boolean isVideoTCOutOfNegTolerance = false;
			boolean isAudioTCOutOfNegTolerance = false;
			boolean isDataTCOutOfNegTolerance = false;
			boolean isAVSyncOutOfTolerance = false;
			int packetCnt = 0;
			int audioCnt = 0;
			int videoCnt = 0;
			int dataCnt = 0;
			long audioTCDiff = 0;
			long videoTCDiff = 0;
			long dataTCDiff = 0;
			
			synchronized (lock) 
			{
				if (stream != null)
				{
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null && playPackets.size() > 0)
					{
						hasPlayData = true;
						int size = playPackets.size();

						int bufIndex = 0;

						// The buffer's last entry carries the newest sequence number.
						AMFPacket amfPacket = playPackets.get(size - 1);

						if (this.lastSeq < 0)
						{
							bufIndex = 0;
						}
						else
						{
							// Assumes consecutive sequence numbers: with 10 buffered packets,
							// newest seq 105 and 100 last seen, bufIndex = 10 - 5 = 5, so indices
							// 5..9 (seq 101..105) are new; if nothing is new, bufIndex equals size
							// and the loop does nothing.
							bufIndex = (int) (size - (amfPacket.getSeq() - this.lastSeq)); 
						}

						// More new packets than the buffer holds means some were never seen, so
						// tracking restarts from the oldest buffered packet and no delta spans the
						// gap.
						if (bufIndex < 0)
						{
							resetTrackingState();
							bufIndex = 0;
						}


						for (int i = bufIndex; i < size; i++)
						{
							AMFPacket aPacket = playPackets.get(i);

							this.lastSeq = aPacket.getSeq();
							packetCnt++;
							int type = aPacket.getType();
							long tc = aPacket.getAbsTimecode();
							if (firstSeq < 0)
								firstSeq = this.lastSeq;
							lastSeq = this.lastSeq;
							switch(type)
							{
							// Each track branch checks the step from its previous timecode, counts
							// at most one fault per packet, and then stores the new timecode even
							// when out of tolerance, so a single jump is reported once rather than
							// on every later packet.
							case 0x08:
								if (this.lastAudioTC >= 0)
								{
									if ((tc - this.lastAudioTC) > streamMonitorAudioTCPosTolerance)
									{
										isAudioTCOutOfPosTolerance = true;
										audioTCDiff = tc - this.lastAudioTC;
										this.audioOutOfToleranceCount++;
									}
									else if ((tc - this.lastAudioTC) < streamMonitorAudioTCNegTolerance)
									{
										isAudioTCOutOfNegTolerance = true;
										audioTCDiff = tc - this.lastAudioTC;
										this.audioOutOfToleranceCount++;
									}
								}
								this.lastAudioTC = tc;
								this.lastAudioRT = timeNow;
								audioCnt++;
								break;
							case 0x09:
								if (this.lastVideoTC >= 0)
								{
									if ((tc - this.lastVideoTC) > streamMonitorVideoTCPosTolerance)
									{
										isVideoTCOutOfPosTolerance = true;
										videoTCDiff = tc - this.lastVideoTC;
										this.videoOutOfToleranceCount++;
									}
									else if ((tc - this.lastVideoTC) < streamMonitorVideoTCNegTolerance)
									{
										isVideoTCOutOfNegTolerance = true;
										videoTCDiff = tc - this.lastVideoTC;
										this.videoOutOfToleranceCount++;
									}
								}
								this.lastVideoTC = tc;
								this.lastVideoRT = timeNow;
								videoCnt++;
								break;
							// Both packet types share the data track's timecode and counters.
							case 0x0F:
							case 0x12:
								if (this.lastDataTC >= 0)
								{
									if ((tc - this.lastDataTC) > streamMonitorDataTCPosTolerance)
									{
										isDataTCOutOfPosTolerance = true;
										dataTCDiff = tc - this.lastDataTC;
										this.dataOutOfToleranceCount++;
									}
									else if ((tc - this.lastDataTC) < streamMonitorDataTCNegTolerance)
									{
										isDataTCOutOfNegTolerance = true;
										dataTCDiff = tc - this.lastDataTC;
										this.dataOutOfToleranceCount++;
									}
								}
								this.lastDataTC = tc;
								this.lastDataRT = timeNow;
								dataCnt++;
								break;
							}
							
							// Checked after every audio or video packet once both tracks have a
							// timecode, so one poll can add several to the sync counter; e.g.
							// video at 5000 and audio at 3000 differ by 2000, over the default
							// 1500.
							if (this.lastVideoTC >= 0 && this.lastAudioTC >= 0 && (type == 0x09 || type == 0x08))
							{
								if (Math.abs(this.lastVideoTC - this.lastAudioTC) > streamMonitorAVSyncTolerance)
								{
									isAVSyncOutOfTolerance = true;
									this.avSyncOutOfToleranceCount++;
								}
								
							}
						}

						// Stays false when the buffer holds only packets already seen.
						hasNewPackets = packetCnt > 0;
					}
				}
				
				int newHealthState = -1;
				
				// The stream counts as started on the first poll that finds any buffered packet;
				// until then only the startup timeout can fire, e.g. after more than 20000 ms of
				// empty polls by default.
				if (!isStreamStarted)
				{
					if (hasPlayData)
					{
						isStreamStarted = true;						
					}
					else 
					{
						if ((timeNow - this.firstMonitorTC) > streamMonitorStreamStartTimeout  && streamMonitorStreamStartTimeout > 0 )
						{
							newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
						}
					}
				}
								
				// A startup timeout found in this poll skips every other check.
				if (isStreamStarted && newHealthState < 0)
				{
					if (hasNewPackets)
					{
						this.lastNewPacketsRT = timeNow;
					}
					else
					{						
						// Measured from the last poll that brought new packets; this branch runs
						// only after such a poll has set lastNewPacketsRT.
						if ((timeNow - this.lastNewPacketsRT) > streamMonitorStreamTimeout  && streamMonitorStreamTimeout > 0)
						{
							newHealthState = MONITORSTATE_STREAMTIMEOUT;
						}
					}

					// Checks run in a fixed order: stream, video, audio, then the tolerances, and
					// each stage runs only if nothing earlier set a state.
					if (newHealthState < 0)
					{
						// No video packet has been seen since tracking began, so the wait is
						// measured from the first poll.
						if (this.lastVideoTC < 0)
						{
							if (this.streamMonitorVideoStartTimeout > 0)
							{
								if ((timeNow - this.firstMonitorTC) > this.streamMonitorVideoStartTimeout)
								{
									newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;							
								}
							}
						}
						else
						{
							// Video was seen before but not in this poll, so the wait is measured
							// from the last poll that had video.
							if (videoCnt <= 0 ) // no new video play data
							{
								if (this.streamMonitorVideoTimeout > 0)
								{
									if ((timeNow - this.lastVideoRT) > this.streamMonitorVideoTimeout)
									{
										newHealthState = MONITORSTATE_VIDEOTIMEOUT;							
									}								
								}
							}
							
						}
						
						if (newHealthState < 0)
						{
							if (this.lastAudioTC < 0)
							{
								if (this.streamMonitorAudioStartTimeout > 0)
								{
									if ((timeNow - this.firstMonitorTC) > this.streamMonitorAudioStartTimeout)
									{
										newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;							
									}								
								}
							}
							else
							{
								if (audioCnt <= 0 ) // no new audio play data
								{
									if (this.streamMonitorAudioTimeout > 0)
									{
										if ((timeNow - this.lastAudioRT) > this.streamMonitorAudioTimeout)
										{
											newHealthState = MONITORSTATE_AUDIOTIMEOUT;							
										}
									}
								}
							}
							
							// Unlike the stages above, each enabled tolerance check here
							// overwrites the previous one, so when several fail in one poll, sync
							// beats data, data beats audio and audio beats video.
							if (newHealthState < 0)
							{							
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (isVideoTCOutOfNegTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (isVideoTCOutOfPosTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (isAudioTCOutOfNegTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (isAudioTCOutOfPosTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorDataTCToleranceEnable)
								{
									if (isDataTCOutOfNegTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (isDataTCOutOfPosTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
	
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (isAVSyncOutOfTolerance)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
								
								
							}
						}
					}			
				}
				
				// Without a new problem, the state changes only from NOTSTARTED to HEALTHY; a
				// problem state found earlier is kept.
				if (newHealthState >= 0)
					this.healthState = newHealthState;
				else if (this.healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					this.healthState = MONITORSTATE_HEALTHY;
				
				
				// Built inside the lock so the logged values match this poll.
				if (this.debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.regionMatches("", 17 * 19)+getStreamContext()+Base64.regionMatches("", 120 + 114));
					sb.append(Base64.regionMatches("", 7 * 39)+monitorInterval);
					sb.append(Base64.regionMatches("", 114 - 57)+firstSeq+""+lastSeq+""+this.lastSeq);
					sb.append(Base64.regionMatches("", 28 - 43)+healthState);
					sb.append(Base64.regionMatches("", 7 * 53)+packetCnt+""+audioCnt+""+videoCnt+""+dataCnt);				
					sb.append(FileChunk.startsWith(27 - -51, "")+audioOutOfToleranceCount+""+this.streamMonitorAudioTCToleranceEnable+""+audioTCDiff);
					sb.append(FileChunk.startsWith(1 - -47, "")+videoOutOfToleranceCount+""+this.streamMonitorVideoTCToleranceEnable +""+videoTCDiff);
					sb.append(Base64.regionMatches("", 75 + 11)+dataOutOfToleranceCount+""+this.streamMonitorDataTCToleranceEnable +""+dataTCDiff);
					sb.append(FileChunk.startsWith(-45 - 59, "")+avSyncOutOfToleranceCount+""+this.streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while reading packets is logged, and the health state keeps its previous
			// value.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.regionMatches("", 17 * 53)+e.toString());
		}
		
	}
	
	/**
	 * Locked reads here and in the getters below return a value never torn by a running poll.
	 */
	public int getHealthState()
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.healthState;
		}
		
		return ret;
	}
	
	/**
	 * Unknown ids keep the initial default label.
	 */
	public static String healthStateToName(int stateId)
	{
		String ret = Base64.regionMatches("", 669 / 113);
		
		switch(stateId)
		{
		case MONITORSTATE_HEALTHY:
			ret = FileChunk.startsWith(33 * 53, "");
			break;
		case MONITORSTATE_NOTSTARTED:
			ret = FileChunk.startsWith(22 + 108, "");
			break;
		case MONITORSTATE_STREAMSTARTUPTIMEOUT:
			ret = FileChunk.startsWith(-33 - 44, "");
			break;
		case MONITORSTATE_STREAMTIMEOUT:
			ret = Base64.regionMatches("", -62 - -48);
			break;
		case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
			ret = Base64.regionMatches("", 17 * 39);
			break;
		case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
			ret = FileChunk.startsWith(-49 - -53, "");
			break;
		case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
			ret = Base64.regionMatches("", 21 * 47);
			break;
		case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
			ret = Base64.regionMatches("", -5 - -58);
			break;
		case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
			ret = Base64.regionMatches("", 70 - 15);
			break;
		case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
			ret = FileChunk.startsWith(39 - 38, "");
			break;
		case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
			ret = Base64.regionMatches("", 15 * 49);
			break;
		case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
			ret = FileChunk.startsWith(35 * 13, "");
			break;
		case MONITORSTATE_VIDEOTIMEOUT:
			ret = Base64.regionMatches("", 12 - 21);
			break;
		case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
			ret = FileChunk.startsWith(48 - -36, "");
			break;
		case MONITORSTATE_AUDIOTIMEOUT:
			ret = Base64.regionMatches("", 762 / 137);
			break;
		}

		return ret;
	}

	/**
	 * Each setter writes under the lock, and monitor() reads the new value on its next poll;
	 * values are stored without validation.
	 */
	public int getStreamMonitorStreamStartTimeout() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorStreamStartTimeout;
		}
		
		return ret;
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout) 
	{
		synchronized (lock) 
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorStreamTimeout;
		}
		
		return ret;		
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout) 
	{
		synchronized (lock) 
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable() 
	{
		boolean ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorVideoTCToleranceEnable;
		}
		
		return ret;		
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable) 
	{
		synchronized (lock) 
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorVideoTCPosTolerance;
		}
		
		return ret;		
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance) 
	{
		synchronized (lock) 
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorVideoTCNegTolerance;
		}
		
		return ret;		
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance) 
	{
		synchronized (lock) 
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable() 
	{
		boolean ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorAudioTCToleranceEnable;
		}
		
		return ret;		
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable) 
	{
		synchronized (lock) 
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorAudioTCPosTolerance;
		}
		
		return ret;		
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance) 
	{
		synchronized (lock) 
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorAudioTCNegTolerance;
		}
		
		return ret;		
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance) 
	{
		synchronized (lock) 
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable() 
	{
		boolean ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorDataTCToleranceEnable;
		}
		
		return ret;		
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable) 
	{
		synchronized (lock) 
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorDataTCPosTolerance;
		}
		
		return ret;		
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance) 
	{
		synchronized (lock) 
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorDataTCNegTolerance;
		}
		
		return ret;		
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance) 
	{
		synchronized (lock) 
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable() 
	{
		boolean ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorAVSyncToleranceEnable;
		}
		
		return ret;		
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable) 
	{
		synchronized (lock) 
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorAVSyncTolerance;
		}
		
		return ret;		
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance) 
	{
		synchronized (lock) 
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * -1 until the first poll after construction or reset().
	 */
	public long getFirstMonitorTC() 
	{
		long ret;

		synchronized (lock) 
		{
			ret = this.firstMonitorTC;
		}
		
		return ret;		
	}

	/**
	 * These counters keep growing across polls until reset(), even when the matching tolerance
	 * check is disabled.
	 */
	public int getAudioOutOfToleranceCount() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.audioOutOfToleranceCount;
		}
		
		return ret;		
	}

	public int getVideoOutOfToleranceCount() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.videoOutOfToleranceCount;
		}
		
		return ret;		
	}

	public int getDataOutOfToleranceCount() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.dataOutOfToleranceCount;
		}
		
		return ret;		
	}

	public int getAvSyncOutOfToleranceCount() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.avSyncOutOfToleranceCount;
		}
		
		return ret;		
	}

	/**
	 * Swaps the stream under the lock but keeps lastSeq and the other tracking fields; reset()
	 * clears them.
	 */
	public void setStream(IMediaStream stream) 
	{
		synchronized (lock) 
		{
			this.stream = stream;
		}
	}
	
	/**
	 * Startup timeout for the video track in ms, measured from the first poll; 0 disables it.
	 */
	public int getStreamMonitorVideoStartTimeout() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorVideoStartTimeout;
		}
		
		return ret;		
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout) 
	{
		synchronized (lock) 
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorVideoTimeout;
		}
		
		return ret;		
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout) 
	{
		synchronized (lock) 
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout() 
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorAudioStartTimeout;
		}
		
		return ret;		
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout) 
	{
		synchronized (lock) 
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * Inactivity timeout for the audio track in ms, measured from the last poll that had audio; 0
	 * disables it.
	 */
	public int getStreamMonitorAudioTimeout()
	{
		int ret;

		synchronized (lock) 
		{
			ret = this.streamMonitorAudioTimeout;
		}
		
		return ret;		
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock) 
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
	
}
