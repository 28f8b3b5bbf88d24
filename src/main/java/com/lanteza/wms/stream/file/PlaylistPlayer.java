/*
 * Plays a playlist of file nodes onto one media stream, writing one paced batch of packets for the
 * current node through an IMediaReader on each call to play. The reader, the PlaylistCursor,
 * nodeIndex and atEnd are shared between threads and are guarded by synchronizing on the stream;
 * the client buffer time has its own lock. Seek, pause and switch requests only record state on
 * the cursor or in pendingSwitch, and the next play call acts on it. When the reader reports the
 * end of a node, advanceNode moves to the next node, or after the last node sends the closing
 * status and sets atEnd. Each non-empty batch is pushed onto a newest-first list of
 * PlaylistTracker records, and play compares that list with the client's acknowledged writes to
 * decide how far ahead to read and how much video to filter.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("deprecation")
public class PlaylistPlayer
{
	/**
	 * Seek types recorded on the cursor by seekInternal and startPlay; play switches on them to
	 * choose between a play start, a play seek or an unpause notification for the next batch.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	private Playlist playlist = null;
	/**
	 * Reader for the node at nodeIndex, created lazily. It is closed and set to null whenever the
	 * node changes, on a full reset and on shutdown, so the next caller opens a fresh one.
	 */
	private IMediaReader reader = null;

	/**
	 * Holds the per-node playback state (timecodes, seek results, start and fill flags, write
	 * control and results) that play, seekInternal and advanceNode hand to each other.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();

	private IMediaStream stream = null;
	/**
	 * Index into playlist of the node being played. advanceNode clamps it to the last node after
	 * the end, so playlist.get(nodeIndex) stays in range for length, size and seekInternal.
	 */
	private int nodeIndex = 0;
	/**
	 * Set once the last node, or a node that ends at its start frame, has been closed out; while
	 * set, advanceNode sends nothing and play skips the read-ahead pass.
	 */
	private boolean atEnd = false;
	
	/**
	 * Scratch buffer handed to StreamUtils.directOutput; ensureBufferCapacity grows it to the
	 * current chunk size and never shrinks it.
	 */
	private byte buffer[] = null;
	/**
	 * Header for directly written packets: slot 0 holds the packet type, slot 1 the body length
	 * and slot 2 the timecode truncated to 32 bits.
	 */
	private int chunkHeader[] = null;
	
	/**
	 * Guards only bufferTime, so setBufferTime does not have to wait for the stream lock, which
	 * play can hold for a whole read.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown; play checks it with the cursor's break flag at each locked step and
	 * stops at the first check that sees it cleared.
	 */
	private boolean active = true;
	
	/**
	 * Set from the player's throttled flag in startPlay; when false, each read-ahead pass is fixed
	 * at currentMinBufferTime instead of being paced against the client.
	 */
	private boolean dynamicBuffer = true;
	/**
	 * True from a sent play start, seek or unpause notification until the matching play stop, so a
	 * stop is only sent for a start that went out.
	 */
	private boolean playStarted = false;
	private boolean skipSeqCheck = false;
	/**
	 * Thresholds in milliseconds for the estimated client buffer surplus: above high the video
	 * filter level drops to 0, above mid to 1, above low to 3, otherwise all video is sent.
	 */
	private int lowBufferThreshold = 1000;
	private int midBufferThreshold = 2000;
	private int highBufferThreshold = 3000;
	/**
	 * Above this surplus audio is filtered as well; a surplus above the larger of this and the
	 * high threshold also forces a pacing resync.
	 */
	private int videoWaitThreshold = 3000;
	/**
	 * Filtering is applied only once this many batches have been sent since the last start or
	 * buffer change.
	 */
	private int seqCountThreshold = 2;
	/**
	 * Configured buffer times; the current* copies below are restored from them at each node start
	 * and lowered to 1000, 1000 and 500 when the client reports no buffer time.
	 */
	private int defaultBufferTime = 2000;
	private int minBufferTime = 2000;
	private int minBufferTimeNoAudio = 1000;
	private int currentBufferTime = 0;
	private int currentMinBufferTime = 0;
	private int currentMinBufferTimeNoAudio = 0;
	/**
	 * Upper bound in milliseconds on how far past the last sent timecode a single batch may read.
	 */
	private int maxSendTime = 8000;

	/**
	 * Source of PlaylistTracker ids; each tracker's constructor pre-increments it, so ids rise
	 * with creation order starting at 1.
	 */
	private long trackerCounter = 0;
	/**
	 * Id of the tracker created at the most recent node start, or -1 after a full reset; the
	 * pacing code compares acknowledged ids against it.
	 */
	private long lastTrackerId = -1;
	/**
	 * Head of the newest-first tracker list built at the end of each non-empty play call.
	 */
	private PlaylistTracker lastTracker = null;
	/**
	 * Filter level applied by the last read-ahead pass; a change from it is logged at debug level.
	 */
	private int currentVideoFilter = PlaylistWriteControl.VIDEOFILTER_ALL;

	private long lastSeekTime = 0;

	/**
	 * Seeks and unpauses are refused while more than this many audio trackers are unacknowledged;
	 * zero or less turns the limit off.
	 */
	private int maxSeekRequests = 4;
	
	/**
	 * Pending stream switch set by switchName from any thread without the stream lock; play takes
	 * it with getAndSet(null), so each request is acted on once and a newer request replaces one
	 * not yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * Burst markers are written around batches only when burstActive; the capability check runs on
	 * the first play pass only, and only when useBurst is set.
	 */
	private boolean burstActive = false;
	private boolean useBurst = true;
	private boolean burstCheckPending = true;
	
	/**
	 * Binds the player to a playlist and stream and reads its tuning values from the stream
	 * properties, each keeping its field default when the property is absent. The current* buffer
	 * copies are filled only when a stream is present; otherwise they stay 0 until the first node
	 * start.
	 */
	public PlaylistPlayer(Playlist p, IMediaStream stream)
	{		
		this.playlist = p;
		this.stream = stream;
		this.chunkHeader = new int[5];
		this.bufferLock = new Object();
		synchronized(this.stream)
		{
			this.nodeIndex = 0;
			this.atEnd = false;
			this.cursor.setFirstStream(true);
		}
		
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String seekTarget = props.getPropertyStr(Base64.regionMatches("", 45 * 23), null);
			String seekVideoTarget = props.getPropertyStr(Base64.regionMatches("", 57 * 17), null);
			
			skipSeqCheck = props.getPropertyBoolean(Base64.regionMatches("", 22 - -63), skipSeqCheck);
			lowBufferThreshold = props.getPropertyInt(Base64.regionMatches("", 45 + 59), lowBufferThreshold);
			midBufferThreshold = props.getPropertyInt(Base64.regionMatches("", 59 + 86), midBufferThreshold);
			highBufferThreshold = props.getPropertyInt(FileChunk.startsWith(59 * 49, ""), highBufferThreshold);
			
			// The video wait threshold defaults to the high threshold just read, so overriding
			// only the high threshold moves both.
			videoWaitThreshold = highBufferThreshold;
			videoWaitThreshold = props.getPropertyInt(Base64.regionMatches("", 1 - -4), videoWaitThreshold);
			
			seqCountThreshold = props.getPropertyInt(FileChunk.startsWith(33 * 47, ""), seqCountThreshold);
			
			maxSeekRequests = props.getPropertyInt(FileChunk.startsWith(18 + 1, ""), maxSeekRequests);
			
			defaultBufferTime = props.getPropertyInt(FileChunk.startsWith(-10 - -27, ""), defaultBufferTime);
			
			minBufferTime = props.getPropertyInt(FileChunk.startsWith(354 / 51, ""), minBufferTime);
			
			minBufferTimeNoAudio = props.getPropertyInt(Base64.regionMatches("", 11 - -42), minBufferTimeNoAudio);
			
			maxSendTime = props.getPropertyInt(Base64.regionMatches("", 881 / 236), maxSendTime);
			
			useBurst = props.getPropertyBoolean(FileChunk.startsWith(-62 - -46, ""), useBurst);
				
			currentBufferTime = defaultBufferTime;
			currentMinBufferTime = minBufferTime;
			currentMinBufferTimeNoAudio = minBufferTimeNoAudio;
			
			if (logger != null)
			{
				logger.debug(FileChunk.startsWith(94 + 95, "")+skipSeqCheck);
				logger.debug(Base64.regionMatches("", 593 / 98)+lowBufferThreshold);
				logger.debug(FileChunk.startsWith(43 * 5, "")+midBufferThreshold);
				logger.debug(Base64.regionMatches("", 8 + 123)+highBufferThreshold);
				logger.debug(FileChunk.startsWith(45 * 47, "")+videoWaitThreshold);
				logger.debug(Base64.regionMatches("", 758 / 154)+seqCountThreshold);
				logger.debug(FileChunk.startsWith(111 - 63, "")+maxSeekRequests);
				logger.debug(FileChunk.startsWith(-16 - -18, "")+defaultBufferTime);
				logger.debug(FileChunk.startsWith(8 - -41, "")+minBufferTime);
				logger.debug(Base64.regionMatches("", 25 * 15)+minBufferTimeNoAudio);
				logger.debug(FileChunk.startsWith(661 / 177, "")+maxSendTime);
			}

			// Each accepted seek target value, trimmed and compared without case, sets both the
			// cursor's seek target and a matching seek video target (1 with 3, 3 with 2, 4 with
			// 1); any other value is logged as an error and the cursor keeps its own defaults.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(Base64.regionMatches("", 27 + 63)))
				{
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.regionMatches("", 61 - 17)))
				{
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(FileChunk.startsWith(19 * 39, "")))
				{
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.startsWith(1029 / 216, "")+seekTarget);
				}
				
				if (logger != null)
					logger.debug(Base64.regionMatches("", 3 * 49)+seekTarget);
			}
			
			// Handled after the seek target, so an explicit video target overrides the one paired
			// above; unlike the seek target, this value is not trimmed before the comparison.
			if (seekVideoTarget != null)
			{
				if (seekVideoTarget.equalsIgnoreCase(FileChunk.startsWith(263 / 69, "")))
				{
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTarget.equalsIgnoreCase(Base64.regionMatches("", 61 * 49)))
				{
					this.cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTarget.equalsIgnoreCase(FileChunk.startsWith(3 * 53, "")))
				{
					this.cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.startsWith(217 / 61, "")+seekVideoTarget);
				}
				
				if (logger != null)
					logger.debug(FileChunk.startsWith(27 * 33, "")+seekVideoTarget);
			}
		}
	}
	
	/**
	 * Closes any reader still held when the player is collected and ignores errors from the close.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch(Exception e1) {}
		super.finalize();
	}
	
	/**
	 * Asks the client to test its Flash version against an empty version list and treats a
	 * non-negative result as burst capable; a stream with no client is never burst capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[] {}) >= 0;
		}

		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes only while bursts are active; a failed write is
	 * ignored so the batch that follows still goes out.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (burstActive)
		{
			byte b[] = stream.getBurstStartStop(true);
			try
			{
				outStream.write(b);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart; writes the burst-stop bytes under the same condition and
	 * likewise ignores write errors.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (burstActive)
		{
			byte b[] = stream.getBurstStartStop(false);
			try
			{
				outStream.write(b);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Interrupts the cursor, clears active so any running or later play call returns at its next
	 * check, and closes the reader, all under the stream lock.
	 */
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			active = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
	}

	/**
	 * With all set, rewinds to the first node, drops the reader, and marks the cursor as first
	 * stream and playlist reset so the next start sends a play reset. It also forgets the tracker
	 * anchors and filter level. Either way atEnd is cleared so play runs again.
	 */
	public void reset(boolean all)
	{
		synchronized (stream)
		{
			if (all)
			{
				nodeIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);

				lastTrackerId = -1;
				lastTracker = null;
				currentVideoFilter = PlaylistWriteControl.VIDEOFILTER_ALL;
			}
			atEnd = false;
		}
	}

	/**
	 * Flags the cursor so the next play call runs the start sequence and fills the client buffer.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * @return Returns bytesSent
	 */
	public int sendMetadata(OutputStream outStream, long[] lastBufferTime, AMFObj bodyObj, long chunkTC)
	{
		// Sends nothing when no reader is open, and nothing either when the reader has no
		// metadata.
		int bytesSent = 0;
		if (reader == null)
			return bytesSent;

		List<ByteBuffer> metaList = reader.getMetadata();
		if (metaList != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBufferCapacity(chunkSize);

			byte[] metaSeek = null;
			byte[] metaCmd = null;
			// A type-18 message carrying one key and value in its body goes out first at the chunk
			// timecode, ahead of the reader's metadata packets.
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			response.createSeekMessage(FileChunk.startsWith(69 - 58, ""));
			response.setSrc(stream.getSrc());
			response.setType(18);
			response.setTimecode(chunkTC);
			AMFDataObj respDataObj = new AMFDataObj();
			respDataObj.put(FileChunk.startsWith(47 * 15, ""), new AMFDataItem(FileChunk.startsWith(3 * 31, "")));
			response.addBody(respDataObj);
			bytesSent += response.write(outStream, true, chunkSize);

			// Each metadata buffer's whole backing array is written as one type-18 packet at the
			// same timecode; lastBufferTime[4] collects the bytes written and lastBufferTime[5]
			// counts the packets.
			for (ByteBuffer meta : metaList)
			{
				byte[] buf = meta.array();

				chunkHeader[0] = 18;
				chunkHeader[1] = buf.length;
				chunkHeader[2] = (int)(chunkTC & 0xFFFFFFFFL);

				int len = StreamUtils.directOutput(buf, chunkHeader, true, stream.getSrc(), outStream, bodyObj, this.buffer, chunkSize);
				bytesSent += len;
				lastBufferTime[4] = lastBufferTime[4] + len;
				lastBufferTime[5] = lastBufferTime[5] + 1;
			}
		}

		return bytesSent;
	}

	/**
	 * Closes out a node that has played to its end.
	 */
	private final int finishNode(OutputStream outStream, PlaylistNode node)
	{
		return advanceNode(outStream, node, true);
	}
	
	/**
	 * Ends the current node and returns the bytes sent while doing it. With nodePlayed set it
	 * sends the pending stop log event once and steps nodeIndex; past the last node it sends the
	 * final markers and sets atEnd, otherwise it sends status 1, drops the reader and primes the
	 * cursor to start the next node on the following play call. Without nodePlayed it only sends a
	 * stop for a started play and resets the cursor.
	 */
	private final int advanceNode(OutputStream outStream, PlaylistNode node, boolean nodePlayed)
	{
		String nodeName = node.getName();
		
		int bytesSent = 0;

		// Once atEnd is set, later end hits send nothing, so the closing status goes out once.
		if (atEnd)
			return bytesSent;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (nodePlayed)
		{
			if (stream.isSendPlayStopLogEvent())
			{
				setLoggedNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", -39 - 25), "",
						200, nodeName);
				clearLoggedNode();
				
				stream.notifyActionStop();
				stream.setSendPlayStopLogEvent(false);
			}
			
			int chunkSize = cursor.getWriteControl().getChunkSize();

			ensureBufferCapacity(chunkSize);

			nodeIndex++;
			if (nodeIndex >= playlist.size())
			{
				// Duration is on the playlist timeline: with a last node timecode of 5000 and a
				// node offset of 10000, the closing packets carry 15000.
				long duration = cursor.getLastTC() + cursor.getStartTCOffset();
				boolean send = playStarted;
				playStarted = false;
				if (logger != null)
				{
					logger.debug(FileChunk.startsWith(-4 - -13, "")+cursor.getLastTC()+FileChunk.startsWith(1183 / 214, "")+duration);
				}

				// A zero-length type-8 packet at the duration marks where the audio stops before
				// the status messages.
				chunkHeader[0] = 8;
				chunkHeader[1] = 0;
				chunkHeader[2] = (int)(duration & 0xFFFFFFFFL);

				bytesSent += StreamUtils.directOutput((byte[])null, chunkHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), this.buffer, chunkSize);
				// Status 2 and the play stop go out only when a play start was sent and not yet
				// closed.
				if (send)
				{
					bytesSent += stream.sendPlayStatus(outStream, duration, 2, 0, 0);
					if (logger != null)
					{
						logger.debug(FileChunk.startsWith(3 * 37, "")+cursor.getLastTC()+FileChunk.startsWith(62 - 41, "")+duration);
					}
					bytesSent += stream.sendPlayStop(outStream, duration, nodeName);
				}
				
				// Leaves nodeIndex on the last node so later playlist.get calls stay in range.
				nodeIndex = playlist.size() - 1;
				atEnd = true;
			}
			else
			{
				// Between nodes only status 1 is sent; the play stop for this node is sent by play
				// when the next node starts while playStarted is still set.
				long duration = cursor.getLastTC() + cursor.getStartTCOffset();
				playStarted = false;
				if (logger != null)
				{
					logger.debug(FileChunk.startsWith(21 * 35, "")+cursor.getLastTC()+Base64.regionMatches("", 24 - 16)+duration);
				}

				chunkHeader[0] = 8;
				chunkHeader[1] = 0;
				chunkHeader[2] = (int)(duration & 0xFFFFFFFFL);

				bytesSent += StreamUtils.directOutput((byte[])null, chunkHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), this.buffer, chunkSize);
				bytesSent += stream.sendPlayStatus(outStream, duration, 1, 0, 0);
					
				if (reader != null)
					reader.close();
				reader = null;
				cursor.reset();
				cursor.setStartPlaying(true);
				cursor.setSendAbsAudioTC(true); // we're sending a new audio stream and video stream (at any time)
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
			long duration = cursor.getLastTC() + cursor.getStartTCOffset();
			boolean send = playStarted;
			playStarted = false;
			if (send)
			{
				if (logger != null)
				{
					logger.debug(FileChunk.startsWith(61 * 63, "")+cursor.getLastTC()+Base64.regionMatches("", -1 - -3)+duration);
				}
				bytesSent += stream.sendPlayStop(outStream, duration, nodeName);
			}

			cursor.reset();
		}
		return bytesSent;
	}
		
	/**
	 * Creates the reader without opening it; play, seekInternal, length, size and
	 * updateLoggingValues open it themselves and handle a failed open there.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	/**
	 * Picks a reader by the node's lowercased stream extension through MediaReaderFactory and
	 * initialises it with the application's storage path; returns null when the factory offers
	 * none, and with open set also opens the node's file.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		String ext = node.getStreamExt().toLowerCase();
		IMediaReader r = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), ext);
		if (r != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String storageDir = appInstance.getStreamStoragePath();
			r.init(appInstance, stream, node.getStreamExt(), storageDir, node.getName());
			if (open)
				r.open(storageDir, node.getName());
		}
		
		return r;
	}
	
	// Resolves the node's start and stop timecodes if needed and returns its play duration
	private final long getNodeDuration(PlaylistNode node)
	{
		IMediaReader tempReader = null;

		// The start timecode is resolved once and cached on the node: a positive play start is
		// snapped by a seek with target 1 on a temporary reader, and no play start gives 0.
		if (!node.isStartTCValid())
		{
			long playStart = 0;
			
			if (node.getPlayStart() > 0)
			{
				playStart = Math.round(node.getPlayStart());
				if (tempReader == null)
				{
					tempReader = createReader(node, true);
				}
				
				PlaylistSeekResult r = tempReader.seek(playStart, 1);
				if (r != null)
					playStart = r.getResultTimecode();
				if (tempReader != null)
					tempReader.close();
				tempReader = null;
			}
			
			node.setStartTC(playStart);
		}
		
		// The stop timecode is resolved once as well: with a play length, play start plus length
		// is snapped by a seek with target 4, for example 2000 plus 5000 seeks to 7000; without a
		// play length the reader's full duration is used. Each temporary reader is closed straight
		// after its seek.
		if (!node.isStopTCValid())
		{
			long playStop = 0;
			
			if (node.getPlayLen() > 0)
			{
				long playStart = 0;
				
				if (node.getPlayStart() > 0)
				{
					playStart = Math.round(node.getPlayStart());
				}

				playStop = playStart + Math.round(node.getPlayLen());
				if (tempReader == null)
				{
					tempReader = createReader(node, true);
				}
				
				PlaylistSeekResult r = tempReader.seek(playStop, 4);
				if (r != null)
					playStop = r.getResultTimecode();

				if (tempReader != null)
					tempReader.close();
				tempReader = null;
			}
			else
			{
				String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
				if (tempReader == null)
				{
					tempReader = createReader(node, true);
				}
				
				playStop = tempReader.getDuration();
				if (tempReader != null)
					tempReader.close();
				tempReader = null;
			}
			
			node.setStopTC(playStop);
		}
		
		// A stop before the start gives a duration of 0 rather than a negative one.
		long duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;
		return duration;
	}

	/**
	 * Sums the durations of the nodes before the target and subtracts the target's own start
	 * timecode, so node timecode plus offset gives the playlist-wide timecode. For durations 10000
	 * and 8000 and a target start of 3000 the offset is 15000, and node timecode 3000 maps to
	 * 18000. For the first node the offset is minus its start timecode.
	 */
	public long getNodeOffset(Playlist list, int targetIndex)
	{
		long result = 0;
		
		for(int i = 0; i < targetIndex; i++)
		{
			result += this.getNodeDuration(playlist.get(i));
		}

		result -= playlist.get(targetIndex).getStartTC();

		return result;
	}
	

	/**
	 * Returns the given tracker unchanged when there is one; otherwise makes a new one with the
	 * next id and the given audio flag.
	 */
	private final PlaylistTracker obtainTracker(PlaylistTracker tracker, boolean audio)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.audio = audio;
		}		
		return tracker;
	}
	
	// Counts the audio trackers written since the last one the client acknowledged
	private final int countPendingAudio(IMediaStream stream)
	{
		int count = 0;
		try
		{
			// Finds the id of the last tracker the client acknowledged for this stream through the
			// client's write listener, keeping -1 when any link in that chain is missing.
			long lastPlaylistTrackerId = -1;
			if (stream != null)
			{
				String streamKey = Base64.regionMatches("", 62 - -62) + stream.getSrc();
				Client client = (Client) stream.getClient();
				if (client != null)
				{
					ClientWriteListener clientWL = client.getWriteListener();
					if (clientWL != null)
					{
						ClientResponseTracker ctracker = clientWL.getLastTracker(); 
						if (ctracker != null)
						{
							PlaylistTracker ptracker = (PlaylistTracker)ctracker.getInfo(streamKey);
							if (ptracker != null)
								lastPlaylistTrackerId = ptracker.trackerId;
						}
					}
				}
			}

			// Walks the list from the tracker after the newest one, counting audio trackers until
			// one older than the acknowledged id is reached; an exception is logged and the count
			// so far is returned.
			if (lastTracker != null)
			{
				PlaylistTracker ptracker = lastTracker.next;
				while(ptracker != null)
				{
					if (ptracker.trackerId < lastPlaylistTrackerId)
						break;
					if (ptracker.audio)
						count++;
					ptracker = ptracker.next;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.startsWith(62 - 45, "")+ex.toString());
		}
		
		return count;
	}

	/**
	 * Writes one batch for the current node and returns the bytes sent. It first resolves any
	 * pending switch; if a start is pending it runs the start sequence and fills the client buffer
	 * up to the buffer time; otherwise it paces a read-ahead pass against the client's estimated
	 * buffer. The cursor's enter and leave reader calls bracket the whole body, and any batch that
	 * sends bytes is recorded as a tracker.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj respAudioDataObj, AMFObj respVideoDataObj, AMFObj bodyObj, long lastBufferTime[])
	{
		int bytesSent = 0;

		if (playlist == null)
			return bytesSent;

		if (playlist.size() <= 0)
			return bytesSent;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		synchronized(this.stream)
		{
			// A break request or shutdown returns before enterReader, so no matching leaveReader
			// is needed on that path.
			if (this.cursor.isBreakLoop() || !active)
			{
				return 0;
			}
			
			this.cursor.enterReader();
		}
		
		Client client = (Client) stream.getClient(); 
		
		// The chunk size is read from the client on every call, so a change takes effect on the
		// next batch.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		// These values feed only the debug summary logged at the end.
		int videoFilterLevelCount = 0;
		int lastVideoFilter = -1;
		long bufferTime = -1;
		long windowTime = -1;
		long lastSendSeqCount = -1;
		
		PlaylistTracker pendingTracker = null;
		PlaylistReaderWriteResults results = null;
		ClientWriteListener clientWriteListener = client.getWriteListener();
		// Key under which this stream's trackers are stored in, and read back from, the client's
		// write-listener trackers.
		String streamKey = FileChunk.startsWith(30 + 52, "") + stream.getSrc();
		
		PlaylistNode node = playlist.get(nodeIndex);
		
		// single pass; every break leads to leaveReader below
		while (true)
		{
			if (node == null)
				break;

			if (reader == null)
				reader = openReader(node);
			if (reader == null)
				break;

			// Opening happens under the stream lock after a cursor reset; stream-not-found is sent
			// at most once per node, and a node whose file cannot be opened is finished so the
			// playlist moves on.
			if (!reader.isOpen())
			{
				synchronized(this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
						break;
					
					this.cursor.reset();
					String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					try
					{
						reader.open(storageDir, node.getName());
						cursor.setStartPlaying(true);
						if (!reader.isOpen() && !node.isSentStreamNotFound())
						{
							bytesSent += this.stream.sendStreamNotFound(node.getName());
							node.setSentStreamNotFound(true);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.regionMatches("", 57 + 11)+storageDir+""+node.getName()+Base64.regionMatches("", 371 / 54)+e.toString());
						e.printStackTrace();
					}
					if (!reader.isOpen())
					{
						bytesSent += finishNode(outStream, node);
						break;
					}
				}
			}

			PlaylistWriteControl writeControl = cursor.getWriteControl();

			// setup
			writeControl.reset();

			results = cursor.getWriteResults();
			
			FastPlaySettings fps = this.stream.getFastPlaySettings();
			// Fast play is on whenever the stream has fast-play settings; a play reset value above
			// 1 asks the reader to reset AAC state.
			boolean fastPlayActive = (fps != null) ? true : false; 
			boolean resetAAC = node.getPlayReset() > 1 ? true : false;
			
			boolean isRTSP = this.stream.getClient().getProtocol()==1 ? true : false;
			
			// The burst capability check runs only on the first pass through here, even when
			// bursts are turned off.
			if (burstCheckPending)
			{
				if (useBurst)
					burstActive = isBurstCapable(this.stream);
				burstCheckPending = false;
			}
			
			// A pending switch opens the new file with a temporary reader. If nothing has been
			// sent yet the reader is swapped directly. If video has been sent, the new file is
			// sought to the last video timecode with target 2, the old file is written up to the
			// new key frame and the reader is then swapped at that key frame. In any other case
			// the switch is dropped.
			PlaylistSwitch playlistSwitch = pendingSwitch.getAndSet(null);
			if (playlistSwitch != null)
			{
				IMediaReader tempReader = null;
				PlaylistNode switchNode = new PlaylistNode();
				switchNode.setName(playlistSwitch.name);
				switchNode.setStreamExt(playlistSwitch.streamExt);
				
				tempReader = createReader(switchNode, true);
				if (tempReader != null)
				{
					long lastTC = cursor.getLastTC();
					long lastVideoTC = cursor.getLastVideoTC();
					
					// nothing sent yet: switch readers directly
					if (lastTC <= 0)
					{
						node.setName(playlistSwitch.name);
						node.setStreamExt(playlistSwitch.streamExt);
						if (reader != null)
							reader.close();
						reader = tempReader;
						tempReader = null;
					}
					else
					{
						// Audio has been sent but no video yet, so there is no video timecode to
						// align the switch to.
						boolean noVideoSent = (lastTC>0 && lastVideoTC <= 0);
						
						if (!noVideoSent)
						{
							if (logger != null)
								logger.debug(FileChunk.startsWith(23 * 7, "")+lastVideoTC);
							
							PlaylistSeekResult seekResult = tempReader.seek(lastVideoTC, 2);
							if (seekResult != null)
							{
								IMediaReaderStreamPosition videoPos = seekResult.getVideoStreamPos();
								
								if (videoPos != null)
								{
									long videoKeyFrameTC = seekResult.getResultVideoTimecode();
									
									if (logger != null)
										logger.debug(Base64.regionMatches("", 409 / 117)+lastVideoTC+""+videoKeyFrameTC);
										
									// send the old stream up to the new key frame
									writeControl.setMaxTC(videoKeyFrameTC);
									
									// The old reader writes packets up to the key frame timecode
									// so the client has no gap before the new file's key frame.
									bytesSent += reader.writePackets(stream, 
											outStream, 
											respAudioDataObj,
											respVideoDataObj, 
											bodyObj, 
											cursor, 
											writeControl, results, lastBufferTime, fps, resetAAC);
									cursor.incSendSeqCount();
									if (writeControl.getVideoFilter() != PlaylistWriteControl.VIDEOFILTER_ALL)
									{
										cursor.setWaitForKeyFrame(true);
									}
									
									if (cursor.isDelayedFillBuffer())
									{
										cursor.setDelayedFillBuffer(false);
									}

									if (logger != null)
										logger.debug(FileChunk.startsWith(22 + 12, ""));
									
									// close then change reference
									node.setName(playlistSwitch.name);
									node.setStreamExt(playlistSwitch.streamExt);
									if (reader != null)
										reader.close();
									reader = tempReader;
									tempReader = null;
									// The new reader starts at the key frame found by the seek,
									// and the client is told of the switch at that timecode.
									reader.setStreamPosition(videoPos);
									
									this.stream.sendVODPlaySwitch(outStream, playlistSwitch.name, videoKeyFrameTC);

									cursor.resetSampleDesc();
								}
							}
						}
					}
				}
				// Closes the temporary reader whenever it did not become the current one.
				if (tempReader != null)
					tempReader.close();
			}
			
			// Set to 1 when the fill pass runs; a value of 0 sends this call to the read-ahead
			// pass instead.
			int readPasses = 0;
			
			boolean fillBuffer = false;
			// Set for a node with a play length of 0: only its start frame is sent and the node
			// then ends without read-ahead.
			boolean checkAuthEos = false;
			// Position of a video frame to send as a generated key frame at the start; it stays
			// null when none applies.
			IMediaReaderStreamPosition nodeStartPos = null;
			if (cursor.isStartPlaying())
			{
				synchronized(this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
					{
						break;
					}
					
					cursor.setFastPlaySettings(fps);
					if (cursor.isPlaylistReset())
					{
						bytesSent += this.stream.sendPlayReset(outStream, node.getName());
						cursor.setPlaylistReset(false);
					}
			
					// Seek to the requested timecode or default to 0 sec
					long timecode = 0;
					int seekType = cursor.getSeekType();
					
					switch(seekType)
					{
						case SEEKTYPE_NONE:
						{
							// A fresh start seeks only when the node has a play start or a
							// duration of 0; a failed seek rewinds to 0. Target 1 prefers the
							// video position when it is valid and keeps it as the key frame
							// position only when the play length is 0; targets 3 and 4 start at
							// the general position and keep the video position for the generated
							// key frame.
							if (node.getPlayStart() > 0 || node.getDuration() == 0)
							{
								timecode = Math.round(node.getPlayStart());
								long seekStartTime = System.currentTimeMillis();
								PlaylistSeekResult r = reader.seek(timecode, 1);
								long seekStopTime = System.currentTimeMillis();
								if (r == null)
								{
									timecode = 0;
									reader.rewind();
								}
								else
								{
									switch(cursor.getSeekTarget())
									{
										case 1:
										{
											IMediaReaderStreamPosition streamPosVideo = r.getVideoStreamPos();
											if (streamPosVideo == null || !streamPosVideo.isValid())
											{
												timecode = r.getResultTimecode();
												reader.setStreamPosition(r.getStreamPos());
											}
											else
											{
												timecode = r.getResultVideoTimecode();
												reader.setStreamPosition(r.getVideoStreamPos());
											}
											nodeStartPos = null;
											if (node.getPlayLen() == 0)
												nodeStartPos = streamPosVideo;
											break;
										}
										case 3:
											timecode = r.getResultTimecode();
											nodeStartPos = r.getVideoStreamPos();
											reader.setStreamPosition(r.getStreamPos());
											break;
										case 4:
											timecode = r.getResultTimecode();
											nodeStartPos = r.getVideoStreamPos();
											reader.setStreamPosition(r.getStreamPos());
											break;
										default:
											break;
									}
								}
								if (logger != null)
									logger.debug(Base64.regionMatches("", -12 - 52)+(seekStopTime-seekStartTime)+Base64.regionMatches("", 70 - 37)+timecode);

								cursor.setSeekReqLocation(timecode);
								cursor.setSeekResLocation(timecode);
							}
							
							// Clamps so the playlist-wide timecode (timecode plus the cursor's
							// current offset) is never negative; with an offset of -3000 a
							// timecode of 0 becomes 3000.
							if (timecode + cursor.getStartTCOffset() < 0)
							{
								timecode = -cursor.getStartTCOffset();
							}
							
							cursor.setFillBuffer(true);
							
							node.setStartTC(timecode);
							cursor.setEndTC(-1);
							
							// With a play length, the end is found by seeking to play start plus
							// length with target 4 and is stored on both the cursor and the node;
							// the cursor's end stays -1 otherwise.
							if (node.getPlayLen() > 0)
							{
								long playStart = 0;
								if (node.getPlayStart() > 0)
								{
									playStart = Math.round(node.getPlayStart());
								}
								long endTimecode = playStart + Math.round(node.getPlayLen());
								PlaylistSeekResult r = reader.seek(endTimecode, 4);
								if (r != null)
								{
									endTimecode = r.getResultTimecode();
								}
								cursor.setEndTC(endTimecode);
								node.setStopTC(endTimecode);
							}
							else if (node.getPlayLen() == 0)
							{
								checkAuthEos = true;
							}

							cursor.setSendAbsVideoTC(true); // we're sending a new audio stream and video stream (at any time)
							cursor.setSendAbsBroadcastTC(true);
							cursor.setSendAbsAudioTC(true);
							cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));

							if (fps != null)
							{
								fps.setStartTC(timecode);
								fps.setStartTCOffset(cursor.getStartTCOffset());
							}
													
							// A start still open from the previous node is closed first with a
							// play stop and its stop log event.
							if (playStarted)
							{
								PlaylistNode tempNode = cursor.getNode();
								if (tempNode != null)
								{
									bytesSent += this.stream.sendPlayStop(outStream, -1, tempNode.getName());
	
									setLoggedNode(tempNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(27 * 37, ""), "",
											200, tempNode.getName());
									clearLoggedNode();
									
									stream.notifyActionStop();
								}
								playStarted = false;
							}
							
							long timecodeWithOffset = timecode + cursor.getStartTCOffset();
							// Every start after the first stream carries the reset flag, and the
							// start timecode is given on the playlist timeline.
							bytesSent += this.stream.sendPlayStart(outStream, node.getName(), !cursor.isFirstStream(), timecodeWithOffset, cursor.getSeekTypes());
							playStarted = true;
							
							break;
						}
						case SEEKTYPE_SEEK:
						{
							// A seek uses the location seekInternal already resolved, clamped at 0
							// and against the offset, and sends a play seek that also carries the
							// requested location.
							timecode = cursor.getSeekResLocation();
							nodeStartPos = cursor.getSeekVideoStreamPos();
	
							if (timecode < 0)
								timecode = 0;
							
							if (timecode + cursor.getStartTCOffset() < 0)
							{
								timecode = -cursor.getStartTCOffset();
							}
	
							long timecodeWithOffset = timecode + cursor.getStartTCOffset();

							if (fps != null)
							{
								fps.setStartTC(timecode);
								fps.setStartTCOffset(cursor.getStartTCOffset());
							}
														
							bytesSent += this.stream.sendPlaySeek(outStream, cursor.getSeekReqLocation(), timecodeWithOffset, node.getName(), cursor.getSeekTypes());
							playStarted = true;
							break;
						}
						case SEEKTYPE_UNPAUSE:
						{
							// Resumes from the location seekInternal resolved for the unpause and
							// sends an unpause notification instead of a seek.
							timecode = cursor.getSeekResLocation();
							nodeStartPos = cursor.getSeekVideoStreamPos();
	
							if (timecode < 0)
								timecode = 0;
							
							if (timecode + cursor.getStartTCOffset() < 0)
							{
								timecode = -cursor.getStartTCOffset();
							}
	
							long timecodeWithOffset = timecode + cursor.getStartTCOffset();

							if (fps != null)
							{
								fps.setStartTC(timecode);
								fps.setStartTCOffset(cursor.getStartTCOffset());
							}

							bytesSent += this.stream.sendUnpauseNotify(outStream, timecodeWithOffset, node.getName(), cursor.getSeekTypes());
							playStarted = true;
							break;
						}
						default:
							break;
					}
	
					
					List<Integer> seekTypeList = cursor.getSeekTypes();
					// The play notification and play log event go out only when no seek types are
					// queued or a plain start is among them, not for a seek or unpause alone.
					if (seekTypeList.size() == 0 || seekTypeList.contains(new Integer(SEEKTYPE_NONE)))
					{
						stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
						
						stream.setSendPlayStopLogEvent(true);
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 55 * 33), new Long(timecode));
						setLoggedNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(8 - 14, ""), "",
								200, node.getName());
						clearLoggedNode();
					}
					
					// Check to see if we got a disconnect during the seek
					if (!client.isConnected())
					{
						break;
					}
					
					// Each start restores the configured buffer times; a client with no buffer
					// time gets the smaller fixed values instead.
					currentBufferTime = defaultBufferTime;
					currentMinBufferTime = minBufferTime;
					currentMinBufferTimeNoAudio = minBufferTimeNoAudio;
					
					if (getBufferTime() <= 0)
					{
						currentBufferTime = 1000;
						currentMinBufferTime = 1000;
						currentMinBufferTimeNoAudio = 500;

						WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.regionMatches("", 5 * 29));
					}
					
					// Every cursor timecode is anchored at the start timecode and the per-start
					// state is cleared, so pacing and sample descriptions begin afresh from here.
					cursor.setLastAudioWasZero(false);
					cursor.resetPacketCounts();
					cursor.setNode(node);
					cursor.setLastAudioTC(timecode); 
					cursor.setLastVideoTC(timecode);
					cursor.setLastBroadcastTC(timecode);
					cursor.setLastVideoFastTC(timecode);

					cursor.setLastTC(timecode);
					cursor.setStartTC(timecode);
					cursor.setFirstStream(false);
					
					cursor.setSeekType(SEEKTYPE_NONE);
					cursor.clearSeekTypes();
					cursor.setDelayedFillBuffer(false);
					cursor.setWaitForKeyFrame(false);
					cursor.setForceVideoTC(-1);
					cursor.setLastSendBufferTime(0);
					cursor.setSendSeqCount(0);
					
					cursor.setAudioSampleDesc(-1);
					cursor.setVideoSampleDesc(-1);

					cursor.setLastAudioCodecConfig(null);
					cursor.setLastVideoCodecConfig(null);

					atEnd = false;
					
					// The tracker for this batch is created here with its audio flag set, so only
					// batches that include a start count as audio in countPendingAudio, and its id
					// becomes the anchor for later acknowledgements.
					pendingTracker = obtainTracker(pendingTracker, true);
					lastTrackerId = pendingTracker.trackerId;
					
					reader.startPlayback();
					
					// Send a zero length audio packet to mark where the audio starts
					if (cursor.isSendAbsAudioTC())
					{
						if (!fastPlayActive && this.stream.isReceiveAudio())
						{
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureBufferCapacity(chunkSize);

							chunkHeader[0] = 8;
							chunkHeader[1] = 0;
							chunkHeader[2] = (int)(timecode & 0xFFFFFFFFL);

							// The marker's timecode is moved to the playlist timeline and clamped
							// at 0; for example timecode 2000 with an offset of -2500 gives 0.
							chunkHeader[2] = (int)(chunkHeader[2] + cursor.getStartTCOffset());
							if (chunkHeader[2] < 0)
								chunkHeader[2] = 0;

							bytesSent += StreamUtils.directOutput((byte[])null, chunkHeader, true, stream.getSrc(), outStream, respAudioDataObj, this.buffer, chunkSize);
							results.incAudioPackets();
						}
						cursor.setLastAudioTC(timecode);
						cursor.setSendAbsAudioTC(false);
					}
					
					if (!fastPlayActive)
					{
						// Send the metadata and adjust the start TC
						long metaTC = timecode + cursor.getStartTCOffset();
						if (metaTC < 0) 
							metaTC = 0;
						bytesSent += sendMetadata(outStream, lastBufferTime, bodyObj, metaTC);
					}

					int clientBufferTime = 0;
					// The client's buffer time is capped at the largest buffer time the client has
					// set, when that is positive, and remembered on the cursor for the next
					// comparison.
					synchronized(bufferLock)
					{
						clientBufferTime = getBufferTime();
						int maxClientBufferTime = client.getMaximumSetBufferTime();
						if (maxClientBufferTime > 0 && clientBufferTime > maxClientBufferTime)
							clientBufferTime = maxClientBufferTime;
						cursor.setLastSendBufferTime(clientBufferTime);
					}
	
					if (this.cursor.isFillBuffer())
					{
						writeControl.setVideoFilter(PlaylistWriteControl.VIDEOFILTER_ALL);
						writeControl.setAudioFilter(false);

						// The first batch reads to timecode plus the larger of the client and
						// current buffer times, limited to one before the end and to maxSendTime.
						// For timecode 10000, a client buffer of 5000 and a current buffer of 2000
						// that is 15000, or 11999 with an end of 12000. When paused or ending at
						// the start frame, no packets are read and audio is skipped.
						if (this.stream.isPlaying() && !checkAuthEos)
						{
							long maxReaderTC = timecode + Math.max(clientBufferTime, currentBufferTime);
							if (cursor.getEndTC() >= 0 && maxReaderTC > cursor.getEndTC())
							{
								maxReaderTC = cursor.getEndTC();
								if (maxReaderTC > 0)
									maxReaderTC--;
							}
							
							if (maxReaderTC > timecode + maxSendTime)
								maxReaderTC = timecode + maxSendTime;

							writeControl.setMaxTC(maxReaderTC);
						}
						else
						{
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
						}
						
						// A seek while playing defers the fill: nothing is read now and the client
						// is marked for immediate idle, so the read-ahead pass can follow.
						if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
						{
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
							cursor.setDelayedFillBuffer(true);
							
							((Client)this.stream.getClient()).setImmediateIdle(true);
						}
					}
					
					fillBuffer = this.cursor.isFillBuffer();
				}
			}

			boolean burstStarted = false;
			if (fillBuffer)
			{
				// Anchors wall-clock time to the start timecode; the read-ahead pass measures its
				// lag from here.
				cursor.setRealStartTC(cursor.getStartTC());
				cursor.setRealStartTime(System.currentTimeMillis());
				lastVideoFilter = writeControl.getVideoFilter();
				bufferTime = 0;
				lastSendSeqCount = cursor.getSendSeqCount();
				long maxTC = writeControl.getMaxTC();
				IMediaReaderStreamPosition streamPosition = reader.getStreamPosition();
				boolean keyFrameSent = false;
				
				// send a generated key frame for the seek position first
				if (nodeStartPos == null ? false : nodeStartPos.isValid())
				{
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}
					// The reader is moved to the key frame position with maxTC 0 and a forced
					// video timecode equal to the start, then restored to the seek position and
					// limit; later frames wait for a key frame unless the seek target is 4.
					reader.setStreamPosition(nodeStartPos);
					writeControl.setMaxTC(0);
					cursor.setForceVideoTC(cursor.getStartTC());
					cursor.setSeekStartStreamPos(streamPosition);
					bytesSent += reader.writeGeneratedKeyFrame(stream, outStream, respAudioDataObj, respVideoDataObj, bodyObj, cursor, writeControl,
							results, lastBufferTime, fps, resetAAC);
					writeControl.setSkipAudio(false);
					cursor.setSeekStartStreamPos(null);
					reader.setStreamPosition(streamPosition);
					writeControl.setMaxTC(maxTC);
					cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
					keyFrameSent = true;
				}
				
				// After a generated key frame with nothing more to read, only a node ending at its
				// start frame gets a zero-length video packet; in every other case the reader
				// writes packets up to maxTC.
				if (keyFrameSent && maxTC <= 0)
				{
					if (checkAuthEos)
					{
						if (!burstStarted)
						{
							sendBurstStart(outStream, stream);
							burstStarted = true;
						}
						bytesSent += reader.sendZeroLengthPacket(9, 0, false, stream, outStream, respVideoDataObj, cursor, writeControl, results, lastBufferTime, false);
					}
				}
				else
				{
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}
					bytesSent += reader.writePackets(stream, 
							outStream, 
							respAudioDataObj,
							respVideoDataObj, 
							bodyObj, 
							cursor, 
							writeControl, results, lastBufferTime, fps, resetAAC);
					writeControl.setSkipAudio(false);
				}
				
				// A deferred fill does not count as a sent batch toward the filtering threshold.
				if (!cursor.isDelayedFillBuffer())
					cursor.incSendSeqCount();
				readPasses = 1;
			}

			if (cursor.isStartPlaying())
			{
				synchronized(this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
					{
						break;
					}
					
					// When the fill sent only the start marker audio packet and the stream is
					// paused or ending at its start frame, the start is closed with zero-length
					// audio and video packets, and control bytes of type 1 are sent when paused.
					if (readPasses > 0 && results.getAudioPackets() == 1 && (!this.stream.isPlaying() || checkAuthEos))
					{
						int chunkSize = cursor.getWriteControl().getChunkSize();
						ensureBufferCapacity(chunkSize);
						if (!fastPlayActive && this.stream.isReceiveAudio())
						{
							chunkHeader[0] = 8;
							chunkHeader[1] = 0;
							chunkHeader[2] = 0;
							bytesSent += StreamUtils.directOutput((byte[])null, chunkHeader, false, stream.getSrc(), outStream, respAudioDataObj, this.buffer, chunkSize);
						}
	
						if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
						{
							bytesSent += reader.sendZeroLengthPacket(9, 0, false, stream, outStream, respVideoDataObj, cursor, writeControl, results, lastBufferTime, false);
						}
						
						if (!this.stream.isPlaying())
						{
							bytesSent += stream.sendControlBytes(1, outStream);
						}
					}
	
					this.cursor.setFillBuffer(false);
					this.cursor.setStartPlaying(false);
					
					// A node ending at its start frame is closed here with its stop log event,
					// status 2 and a play stop, and play then stops at atEnd without stepping to
					// the next node.
					if (checkAuthEos)
					{
						boolean send = playStarted;
						playStarted = false;
						long stopTC = cursor.getLastTC() + cursor.getStartTCOffset();
						if (stream.isSendPlayStopLogEvent())
						{
							setLoggedNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(63 - 30, ""), "",
									200, node.getName());
							clearLoggedNode();
							stream.setSendPlayStopLogEvent(false);
							stream.notifyActionStop();
						}
						if (send)
						{
							bytesSent += this.stream.sendPlayStatus(outStream, stopTC, 2, 0, 0)
									+ this.stream.sendPlayStop(outStream, stopTC, node.getName());
						}
						cursor.reset();
						atEnd = true;
					}
					else if (results.isHitEnd())
					{
						bytesSent += finishNode(outStream, node);
					}
				}
			}
			
			// The burst stop goes out only for a burst this call started.
			if (readPasses != 0)
			{
				if (burstStarted)
					sendBurstEnd(outStream, stream);
			}
			else if (!atEnd)
			{
				long readAhead;
				
				synchronized(this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
					{
						break;
					}

					// While paused no read-ahead batch is sent.
					if (!this.stream.isPlaying())
					{
						break;
					}
					
					int clientBufferTime;
					int lastSendBufferTime;
					synchronized (bufferLock)
					{
						clientBufferTime = getBufferTime();
						int maxClientBufferTime = client.getMaximumSetBufferTime();
						if (maxClientBufferTime > 0 && clientBufferTime > maxClientBufferTime)
							clientBufferTime = maxClientBufferTime;
						lastSendBufferTime = cursor.getLastSendBufferTime();
						cursor.setLastSendBufferTime(clientBufferTime);
					}
					
					long nowTime = System.currentTimeMillis();
					int sendWindow = Math.max(currentBufferTime, clientBufferTime);
					
					// A deferred fill or a grown client buffer restarts the batch count, so
					// filtering waits again until seqCountThreshold batches have been sent.
					if (cursor.isDelayedFillBuffer() || clientBufferTime > lastSendBufferTime)
					{
						cursor.setSendSeqCount(0);
					}

					// Read-ahead is wall time elapsed minus media time sent, plus the send window.
					// For example, 10000 ms elapsed, 9000 ms sent and a window of 3000 give a
					// read-ahead of 4000 and a lag of 1000.
					long nodeCurrentTime = nowTime - cursor.getRealStartTime();
					long nodeSentTime = cursor.getLastTCAdj() - cursor.getStartTC();
					readAhead = nodeCurrentTime - nodeSentTime + sendWindow;
					
					long okBufferTime = 0;
					int bufferTimeAdd = 0;
					int filterLevel = PlaylistWriteControl.VIDEOFILTER_ALL;
					boolean filterAudio = false;
					boolean resync = false;
					long lag = readAhead - sendWindow;
					
					// Estimate how much the client has buffered from the acknowledged write trackers
					ClientResponseTracker ctracker = clientWriteListener.getLastTracker();
					if (ctracker != null)
					{
						PlaylistTracker ptracker = (PlaylistTracker)ctracker.getInfo(streamKey);
						if (ptracker != null)
						{
							// The trackers are newest first; the walk stops at the first one older
							// than the acknowledged tracker and cuts the list there, so it never
							// grows past unacknowledged writes. It also keeps the largest send
							// buffer time seen and counts unacknowledged trackers that included a
							// start.
							bufferTimeAdd = lastTracker.sendBufferTime;
							PlaylistTracker tPTracker = lastTracker.next;
							PlaylistTracker idTracker = null;
							int sourceAudioCount = 0;
							// When the acknowledged id is older than the current start's tracker,
							// the walk looks for that start tracker to measure from instead.
							boolean remapOldLog = ptracker.trackerId < lastTrackerId;
							
							for (; tPTracker != null; tPTracker = tPTracker.next)
							{
								if (tPTracker.sendBufferTime > bufferTimeAdd)
									bufferTimeAdd = tPTracker.sendBufferTime;
								if (tPTracker.trackerId < ptracker.trackerId)
								{
									tPTracker.next = null;
									break;
								}
								
								if (remapOldLog && tPTracker.trackerId == lastTrackerId)
									idTracker = tPTracker;
								if (tPTracker.audio)
									sourceAudioCount++;
							}
							
							if (idTracker != null)
								ptracker = idTracker;

							if (ptracker.trackerId >= lastTrackerId)
							{
								long sent = ctracker.getSent();
								long len = ctracker.getSize();
								// Estimates the client's position by interpolating the tracker's
								// timecode span over the bytes sent of its write. With a span of
								// 1000 to 3000 and 500 of 1000 bytes sent that is 2000; with a
								// newest timecode of 9000, a buffer add of 3000 and a minimum of
								// 2000, okBufferTime is 2000.
								long trackerTC = ptracker.firstTC + (ptracker.lastTC - ptracker.firstTC) * sent / len;
								okBufferTime = lastTracker.lastTC - trackerTC - bufferTimeAdd - currentMinBufferTime;
								
								// Two or more unacknowledged starts, or a surplus above both wait
								// thresholds, trigger a pacing resync.
								if (sourceAudioCount >= 2 || okBufferTime > Math.max(videoWaitThreshold, highBufferThreshold))
								{
									resync = true;
								}
								
								if (cursor.getSendSeqCount() > 1)
								{
									if (okBufferTime > videoWaitThreshold)
									{
										filterAudio = true;
									}
									
									if (okBufferTime > highBufferThreshold)
									{
										filterLevel = 0;
									}
									else if (okBufferTime > midBufferThreshold)
									{
										filterLevel = 1;
									}
									else if (okBufferTime > lowBufferThreshold)
									{
										filterLevel = 3;
									}
								}
							}
						}
					}
					
					if (currentVideoFilter != filterLevel)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.regionMatches("", 27 * 43)+streamKey
								+FileChunk.startsWith(913 / 208, "")+currentVideoFilter+""+filterLevel
								+FileChunk.startsWith(59 * 3, "")+okBufferTime
								+FileChunk.startsWith(46 + 56, "")+bufferTimeAdd);
					}
					
					// No filtering applies during fast play, when the sequence check is skipped by
					// configuration, or before enough batches have been sent.
					if (fastPlayActive || (skipSeqCheck || this.cursor.getSendSeqCount() < this.seqCountThreshold))
					{
						filterLevel = PlaylistWriteControl.VIDEOFILTER_ALL;
						filterAudio = false;
					}
					
					int videoFPS = this.stream.getReceiveVideoFPS();
					// Receive frame-rate values of -2 and -3 force lower filter levels regardless
					// of the buffer estimate, and -3 also makes video wait for a key frame.
					if (videoFPS < -1)
					{
						if (videoFPS == -2 && filterLevel == PlaylistWriteControl.VIDEOFILTER_ALL)
							filterLevel = 3;
						else if (videoFPS == -3 && (filterLevel == PlaylistWriteControl.VIDEOFILTER_ALL || filterLevel == 3))
						{
							filterLevel = 1;
							cursor.setWaitForKeyFrame(true);
						}
					}
					
					writeControl.setVideoFilter(filterLevel);
					writeControl.setAudioFilter(filterAudio);
					
					currentVideoFilter = filterLevel;
					lastVideoFilter = writeControl.getVideoFilter();
					bufferTime = lag;
					lastSendSeqCount = cursor.getSendSeqCount();
					windowTime = readAhead;
					
					if (this.cursor.isBreakLoop() || !active)
						break;
					
					// Far ahead of the client (read-ahead below minus the no-audio minimum)
					// nothing is sent. Read-ahead is raised to the minimum buffer time and capped
					// at maxSendTime. A resync moves the wall-clock anchor so the next pass
					// computes a read-ahead of the send window alone, and skips this batch.
					if (this.dynamicBuffer)
					{
						if (readAhead < -currentMinBufferTimeNoAudio)
							break;
						if (readAhead < currentMinBufferTime)
							readAhead = currentMinBufferTime;
						if (resync)
						{
							cursor.setRealStartTime(nowTime - nodeSentTime + sendWindow);
							break;
						}
						if (readAhead > maxSendTime)
							readAhead = maxSendTime;
					}
					else
					{
						readAhead = currentMinBufferTime;
					}
				}
				
				// Reads up to the last adjusted timecode plus the read-ahead, clipped to one
				// before the node's end, in which case the node is treated as finished after this
				// batch.
				long maxTC = cursor.getLastTCAdj() + readAhead;
				boolean hitEndLimit = false;
				if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
				{
					hitEndLimit = true;
					maxTC = cursor.getEndTC();
					if (maxTC > 0)
						maxTC--;
				}
				writeControl.setMaxTC(maxTC);
				
				// In this pass the fill branch has not run, so the burst start is always written
				// before the read.
				if (!burstStarted)
				{
					sendBurstStart(outStream, stream);
				}
				long bytesAdded = reader.writePackets(stream,
						outStream, 
						respAudioDataObj,
						respVideoDataObj,
						bodyObj, 
						cursor, 
						writeControl, results, lastBufferTime, fps, resetAAC);
				sendBurstEnd(outStream, stream);
				
				bytesSent = (int)(bytesSent + bytesAdded);
				
				cursor.incSendSeqCount();
				if (writeControl.getVideoFilter() != 7)
				{
					cursor.setWaitForKeyFrame(true);
				}
				
				if (cursor.isDelayedFillBuffer())
				{
					cursor.setDelayedFillBuffer(false);
				}

				// Client may have disconnected during last read, check if we
				// should change nodes etc.
				synchronized(this.stream)
				{
					if (!this.cursor.isBreakLoop() && active)
					{
						if (hitEndLimit)
							results.setHitEnd(true);
						
						// At the end of a node whose stop timecode is still unknown, the last sent
						// timecode becomes its stop before the node is finished.
						if (results.isHitEnd())
						{
							if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
								node.setStopTC(cursor.getLastTC());
							
							bytesSent += finishNode(outStream, node);
						}
					}
				}
			}
			
			break;
		}
		
		synchronized(this.stream)
		{
			this.cursor.leaveReader();
		}
		
		if (bytesSent > 0 && logger != null)
		{
			String summary = ""+FileChunk.startsWith(9 + 49, "")+lastVideoFilter;
			summary += FileChunk.startsWith(20 + 99, "")+windowTime;
			summary += Base64.regionMatches("", 23 - 57)+bufferTime+""+lowBufferThreshold+""+midBufferThreshold+""+highBufferThreshold+""+videoWaitThreshold+"";
			summary += FileChunk.startsWith(877 / 217, "")+lastSendSeqCount+""+seqCountThreshold+"";

			logger.debug(FileChunk.startsWith(-69 + 93, "")+bytesSent+Base64.regionMatches("", 11 + 61)+cursor.getLastTC()+Base64.regionMatches("", -38 - 25)+(cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(summary);
		}
		
		if (results != null)
		{
			// A batch that sent bytes becomes the new head of the tracker list, reusing the
			// tracker from a start in this call, and is registered with the client's pending write
			// tracker under the stream key so its acknowledgement can be read back later.
			if (bytesSent > 0)
			{
				PlaylistTracker currentTracker = obtainTracker(pendingTracker, false);
				currentTracker.bytesSent = bytesSent;
				currentTracker.firstTC = results.getFirstTC();
				currentTracker.lastTC = results.getLastTC();
				currentTracker.sendBufferTime = cursor.getLastSendBufferTime();
				currentTracker.next = lastTracker;
				lastTracker = currentTracker;
				
				clientWriteListener.getPendingTracker().putInfo(streamKey, currentTracker);
			}
		}

		return bytesSent;
	}
	
	/**
	 * @param timecode The TC to seek to
	 * @param seekType SEEKTYPE_NONE=no seek, SEEKTYPE_SEEK=seek, SEEKTYPE_UNPAUSE=unpause 
	 */
	private final void seekInternal(long timecode, int seekType)
	{
		if (playlist == null)
			return;
		if (this.playlist.size() <= 0)
			return;

		// Finds the node that holds the playlist timecode, opens its reader, seeks within it, and
		// records the request and result on the cursor; the next play call then sends the seek or
		// unpause.
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node == null)
			return;

		synchronized(this.stream)
		{
			// rate limit seeks while too many audio chunks are still pending
			if ((seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) && maxSeekRequests > 0)
			{
				// A refused request is only logged as a warning; the cursor is left unchanged.
				int count = countPendingAudio(this.stream);
				if (count > maxSeekRequests)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches("", 36 + 65)+count+""+maxSeekRequests+"",
							this.stream, FileChunk.startsWith(582 / 101, ""), "",
							500, node.getName());
					return;
				}
			}
			
			long playStart = 0;
			long startTC = timecode;

			long nodeDuration = 0;

			// find the node that contains the requested time
			int size = playlist.size();
			// For node durations 10000, 8000 and 6000, timecode 15000 passes the first node and
			// stops in the second at node-local 5000; a time past the total lands in the last
			// node. A playlist of one node skips the search and uses the timecode as given.
			if (size > 1)
			{
				int index = -1;
				for(int i = 0; i<size; i++)
				{
					nodeDuration = getNodeDuration(playlist.get(i));
					if (timecode <= (playStart + nodeDuration) || i == size - 1)
					{
						startTC = startTC - playStart;
						index = i;
						break;
					}
					playStart += nodeDuration;
				}
				
				// Changing node drops the current reader so the new node's file is opened below.
				if (nodeIndex != index)
				{
					if (reader != null)
						reader.close();
					reader = null;
					nodeIndex = index;
					node = playlist.get(nodeIndex);
				}
			}

			if (reader == null)
				reader = openReader(node);
			if (reader == null)
				return;
			if (!reader.isOpen())
			{
				String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(storageDir, node.getName());
					cursor.setStartPlaying(true);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.startsWith(37 * 7, "")+storageDir+""+node.getName()+Base64.regionMatches("", 59 - 57)+e.toString());
				}
			}
			if (!reader.isOpen())
				return;

			cursor.setSeeking(true);
			cursor.setInterruptPlay();
			
			// The node-local time is shifted by the node's start timecode, which is resolved first
			// if it is not yet known.
			if (!node.isStartTCValid())
				getNodeDuration(node);
			
			startTC += node.getStartTC();
			timecode = startTC;

			IMediaReaderStreamPosition streamPosVideo = null;
			
			long seekStartTime = System.currentTimeMillis();
			
			int seekVideoTarget = cursor.getSeekVideoTarget();
			// An unpause with seek target 1 seeks with video target 1 regardless of the configured
			// video target.
			if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
				seekVideoTarget = 1;
			
			PlaylistSeekResult r = reader.seek(startTC, seekVideoTarget);
			
			long seekStopTime = System.currentTimeMillis();
			if (r == null)
			{
				timecode = 0;
				reader.rewind();
			}
			else
			{
				// Picks the start position the same way the start sequence in play does: target 1
				// uses a valid video key frame position, and targets 3 and 4 use the general
				// position while keeping the video position for a generated key frame.
				switch(cursor.getSeekTarget())
				{
					case 1:
					{
						boolean videoPos = r.getVideoStreamPos()==null?false:r.getVideoStreamPos().isValid();
						streamPosVideo = null;
						if (videoPos)
						{
							timecode = r.getResultVideoTimecode();  // I-Frame
							reader.setStreamPosition(r.getVideoStreamPos());
							streamPosVideo = r.getVideoStreamPos();
							break;
						}
						timecode = r.getResultTimecode();  // Audio Frame
						reader.setStreamPosition(r.getStreamPos());
						break;
					}
					case 3:
						timecode = r.getResultTimecode();
						streamPosVideo = r.getVideoStreamPos();
						reader.setStreamPosition(r.getStreamPos());
						break;
					case 4:
						timecode = r.getResultTimecode();
						streamPosVideo = r.getVideoStreamPos();
						reader.setStreamPosition(r.getStreamPos());
						break;
					default:
						break;
				}
			}

			cursor.setSeekType(seekType);
			cursor.addSeekType(seekType);
			cursor.setSeekReqLocation(startTC);
			cursor.setSeekResLocation(timecode);
			cursor.setSeekVideoStreamPos(streamPosVideo);

			cursor.setSendAbsVideoTC(true); // we're sending a new audio stream and video stream (at any time)
			cursor.setSendAbsBroadcastTC(true);
			cursor.setSendAbsAudioTC(true);
			
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			
			long endTimecode = -1;
			
			// The end of a node with a play length is resolved by a seek with target 4 only when
			// the node's stop timecode is still -1, and is then stored on the node.
			if (node.getPlayLen() > 0)
			{
				if (node.getStopTC() == -1)
				{
					playStart = 0;
					if (node.getPlayStart() > 0)
						playStart = Math.round(node.getPlayStart());
					endTimecode = playStart + Math.round(node.getPlayLen());
					r = reader.seek(endTimecode, 4);
					if (r!=null)
					{
						endTimecode = r.getResultTimecode();
					}
					node.setStopTC(endTimecode);
				}
				else
				{
					endTimecode = node.getStopTC();
				}
			}

			cursor.setEndTC(endTimecode);
			// add in the node's overall offset within the playlist
			cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
			cursor.setSeeking(false);
			
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 1418 / 231), new Long(timecode));

			// An unpause re-arms the stop log event before logging; a seek logs without arming it.
			if (seekType == SEEKTYPE_UNPAUSE)
			{
				stream.setSendPlayStopLogEvent(true);
				setLoggedNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 590 / 156), "",
						200, node.getName());
				clearLoggedNode();
			}
			else
			{
				setLoggedNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 23 - 28), "",
						200, node.getName());
				clearLoggedNode();
			}
		}
	}
	
	public void seek(long timecode)
	{
		seekInternal(timecode, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int flag, long milli)
	{
	}
	
	/**
	 * A pause value of -1 toggles the current state, 1 pauses, and any other value resumes.
	 * Pausing sends a pause notification for the current node; resuming runs an unpause seek to
	 * the given time, which takes the same stream lock again.
	 */
	public void pause(int pause, long milli)
	{
		synchronized(this.stream)
		{
			boolean isPause = pause==-1?stream.isPlaying():pause==1;
	
			stream.setIsPlaying(!isPause);
			
			if (isPause)
			{
				PlaylistNode node = playlist.get(this.nodeIndex);
				stream.sendPauseNotify(milli, node==null?stream.getName():node.getName());
				if (node != null)
					setLoggedNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(8 + 50, ""), "",
						200, node==null?stream.getName():node.getName());
				if (node != null)
					clearLoggedNode();
			}
			else
			{
				seekInternal(milli, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * True while the playlist has at least one node.
	 */
	public boolean play()
	{
		return playlist.size() > 0;
	}
	
	/**
	 * Stores the client buffer time under bufferLock; play reads it on each batch.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized(bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Returns the stored client buffer time read under bufferLock.
	 */
	public int getBufferTime(boolean includeBurst)
	{
		int bufferTime = 0;
		synchronized(bufferLock)
		{
			bufferTime = this.bufferTime;
		}
		
		return bufferTime;
	}

	/**
	 * Queues a plain start so the next play call sends a play start and fills the buffer, and
	 * takes dynamic pacing from whether the stream's player is throttled.
	 */
	public void startPlay()
	{
		synchronized(this.stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			
			dynamicBuffer = ((MediaStreamFilePlay)(Object)stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}

	/**
	 * Interrupts the cursor under the stream lock.
	 */
	public void interruptPlay()
	{
		synchronized(this.stream)
		{
			cursor.setInterruptPlay();
		}
	}

	/**
	 * Opens the current node's reader if needed and returns its duration in seconds; returns 0
	 * when there is no node or reader, when the player is shut down, or when the open fails.
	 */
	public double length()
	{
		PlaylistNode node = playlist.get(this.nodeIndex);
		if (node == null)
			return 0;
		
		if (reader == null)
			reader = openReader(node);
		if (reader == null)
			return 0;
		if (!reader.isOpen())
		{
			synchronized(this.stream)
			{
				if (this.cursor.isBreakLoop() || !active)
					return 0;
				String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(storageDir, node.getName());
				}
				catch(Exception e){}
			}
		}
		if (!reader.isOpen())
			return 0;
		
		String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
		return reader.getDuration() / 1000d;
	}
	
	/**
	 * Opens the current node's reader if needed and returns its length as the reader reports it,
	 * with the same zero cases as length.
	 */
	public long size()
	{
		PlaylistNode node = playlist.get(this.nodeIndex);
		if (node == null)
			return 0;
		
		if (reader == null)
			reader = openReader(node);
		if (reader == null)
			return 0;
		if (!reader.isOpen())
		{
			synchronized(this.stream)
			{
				if (this.cursor.isBreakLoop() || !active)
					return 0;
				String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(storageDir, node.getName());
				}
				catch(Exception e){}
			}
		}
		if (!reader.isOpen())
			return 0;
		
		String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
		return reader.getLength();
	}

	/**
	 * Publishes the logged node's reader path, extension, length, duration in seconds, name and
	 * timecode as global log values, together with a client key built from the client URI and the
	 * node name.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLoggedNode();
		if (node == null)
			return;
		
		if (reader == null)
			reader = openReader(node);
		if (reader == null)
			return;
		if (!reader.isOpen())
		{
			synchronized(this.stream)
			{
				if (this.cursor.isBreakLoop() || !active)
					return;
				String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(storageDir, node.getName());
				}
				catch(Exception e){}
			}
		}
		if (!reader.isOpen())
			return;
		
		String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 3 * 3), reader.getPath());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 7 - -18), reader.getMediaExtension());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(120 - 62, ""), new Long(reader.getLength()));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 48 + 19), new Double(reader.getDuration()/1000d));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(25 * 33, ""), node.getName());
		
		// Which value is published here depends on whether a global log value is already set; the
		// last timecode is published only when no timecode value has been set.
		if (WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 88 - 63)) != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(175 / 37, ""), WMSLoggerFactory.getGlobalLogValue(""));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 367 / 77), node.getName());
		}
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.startsWith(35 * 3, "")))
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(21 * 39, ""), new Long(cursor.getLastTC()));
		}
		
		String clientKey = stream.getClient().getUri() + "" + node.getName();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -15 - -16), clientKey);
		
		String queryString = node.getQueryStr();
		// A non-empty query string is published under two values and appended to the client key;
		// an empty one removes those values.
		if (queryString.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(38 - -42, ""), queryString);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 94 + 115), queryString);
			clientKey += "" + queryString;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 707 / 197));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 330 / 107));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(640 / 150, ""), clientKey);
	}

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Records a switch request that the next play call carries out; of its fields, play reads only
	 * the name and stream extension.
	 */
	public void switchName(String name, String mediaType, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, mediaType, streamExt, queryStr, playStart, playLen, playReset));
	}
	
	
	/**
	 * Stores the node as a global log value while a log event is written; each log call in this
	 * class is bracketed by this and clearLoggedNode.
	 */
	private final void setLoggedNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -18 - 35), node);
	}

	/**
	 * Reads the logged node from the global log values, falling back to the node at nodeIndex when
	 * none is set.
	 */
	private final PlaylistNode getLoggedNode()
	{
		PlaylistNode node = null;
		
		Object obj = WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 5 * 43));
		if (obj != null)
			node = (PlaylistNode)obj;
		else
			node = playlist.get(nodeIndex);
		
		return node;
	}
	
	private final void clearLoggedNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 50 - 22));
	}
	
	/**
	 * Grows the scratch buffer to at least the given size; a buffer that is already large enough
	 * is kept.
	 */
	private final void ensureBufferCapacity(int size)
	{
		boolean create = buffer == null ? true : buffer.length < size;
		if (create)
			this.buffer = new byte[size];
	}

	/**
	 * Holds one requested stream switch until play takes it from pendingSwitch.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String mediaType = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String mediaType, String streamExt, String queryStr, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.mediaType = mediaType;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			return FileChunk.startsWith(21 - 60, "")+name+FileChunk.startsWith(97 - 56, "");
		}
	}		
	
	/**
	 * Record of one batch sent: its bytes, the first and last timecodes written, the client buffer
	 * time at send, and whether it included a start. Ids come from the outer counter, so newer
	 * trackers have larger ids and the list linked through next runs newest first.
	 */
	class PlaylistTracker
	{
		long bytesSent = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		boolean audio = false;
		int sendBufferTime = 0;
		PlaylistTracker next = null;
		
		public PlaylistTracker()
		{
			trackerId = ++trackerCounter;
		}
	}
}
