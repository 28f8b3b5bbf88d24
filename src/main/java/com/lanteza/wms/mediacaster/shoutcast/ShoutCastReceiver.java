/*
 * Pulls an audio stream over a network session, decodes it, and republishes it as a live server
 * stream with timecodes and metadata. init creates and publishes a clientless stream, then
 * resolves the stream alias to a URL and submits a Reconnector to the host thread pool, which
 * connects through the session handler. Received bytes arrive in onData and go to a decoder, which
 * calls back into the inner FrameReceiver; that receiver writes AAC or MP3 audio packets (MP3
 * optionally batched through PacketBuffer) and metadata packets into the stream. The shared lock
 * guards session, URL, decoder and stream state, while stateLock guards only the reconnecting and
 * watchdog flags and is never held while lock is acquired. A watchdog detects a stalled packet
 * sequence and forces a reconnect, and MetaDataProvider gives each new player the header packet
 * and the latest metadata packet.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener 
{
	/**
	 * Created lazily by onData on the first bytes after each connect, because connectSession sets
	 * it to null; it hands decoded frames to frameReceiver.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Holds per-connection timecode and format state; resetStream drops it so the next decoder
	 * gets a fresh receiver that starts again at its first frame.
	 */
	private FrameReceiver frameReceiver = null;

	/**
	 * Parsed from the resolved alias; while it is null connectSession returns null and the
	 * Reconnector stops trying.
	 */
	private ShoutCastURL primaryUrl = null;
	/**
	 * Set by doRedirect and preferred over primaryUrl by connectSession whenever it is non-null.
	 */
	private ShoutCastURL redirectUrl = null;

	private ShoutCastSessionHandler sessionHandler = null;

	/**
	 * Cleared by stopStreaming and when the resolved URL does not parse; sessionClosed,
	 * resetConnection and the Reconnector all check it before connecting.
	 */
	private boolean reconnectEnabled = false;
	/**
	 * Set while a Reconnector task is pending or running, so startReconnect submits at most one at
	 * a time; doWatchdog skips its check while it is set.
	 */
	private boolean reconnecting = false;
	/**
	 * True while doWatchdog runs; the Reconnector sleeps another round instead of connecting while
	 * it is set.
	 */
	private boolean watchdogActive = false;
	private Object stateLock = new Object();

	/**
	 * Header metadata packet handed first to each new player; MetaDataProvider reads it without
	 * taking lock, hence the atomic reference.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Metadata packets in append order with absolute timecodes, guarded by lock; MetaDataProvider
	 * picks the latest one due for a new player and prunes old ones.
	 */
	private LinkedList metaDataPackets = new LinkedList();

	private String characterEncoding = FileChunk.startsWith(29 * 39, "");
	/**
	 * Number of MP3 frames merged into one audio packet; any value of 1 or less sends each frame
	 * as its own packet.
	 */
	private int packetBatchSize = 4;
	private int packetQueueSize = 1;

	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, metadata and header data still reach the listeners but no packets are written to
	 * the stream or kept for new players.
	 */
	private boolean sendOnMetaDataEvents = true;
	/**
	 * When true, the first frame's timecode is the wall clock in milliseconds masked to 32 bits
	 * instead of 0.
	 */
	private boolean setTimecodesBasedOnSystemClock = false;
 
	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		// The same object fills both handler arguments, in its data receiver role and its metadata
		// listener role.
		this.sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches("", -54 - 19));
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterItem, MediaCasterItem mediaCasterInfo, IApplicationInstance appInstance, String streamName, String param)
	{
		super.init(mediaCasterItem, mediaCasterInfo, appInstance, streamName, param);

		// Each setting is read from the caster properties, with the field's current value as the
		// default when the property is absent.
		streamTimeout = getProperties().getPropertyInt(Base64.regionMatches("", 710 / 134), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(Base64.regionMatches("", 7 - -27), characterEncoding);
		packetBatchSize = getProperties().getPropertyInt(FileChunk.startsWith(11 * 39, ""), packetBatchSize);
		packetQueueSize = getProperties().getPropertyInt(FileChunk.startsWith(-28 - -2, ""), packetQueueSize);
		setTimecodesBasedOnSystemClock = getProperties().getPropertyBoolean(Base64.regionMatches("", 88 - 38), setTimecodesBasedOnSystemClock);

		MediaStreamMap streams = appInstance.getStreams();
		// A new slot is taken in the application's stream map; stopStreaming later releases it by
		// the stream's source id.
		int indx = streams.getNextStreamIndex();

		IMediaStream stream = streams.getStreamClientless(indx, mediaCasterInfo.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.regionMatches("", 49 * 13), "", 200, null);

		String privateStreamName = mediaCasterInfo.idStringToName(streamName);

		// The append flag is read before the open, play and record flags are set and written back
		// afterwards, so it survives the reconfiguration.
		boolean append = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(false);
		stream.setAppend(append);

		stream.setName(streamName);
		stream.setExt(param);
		stream.setQueryStr("");

		// Lets each joining player receive the header packet and the current metadata packet at
		// once.
		stream.setMetaDataProvider(new MetaDataProvider());

		streams.notifyPlayPublish(stream);
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 95 + 15), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(45 - -10, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-40 - -26, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(19 * 31, ""), "", 200, streamName);

		stream.notifyActionPublish(streamName, false, append);

		// Must precede resolveUrl: connectSession reaches the virtual host through getStream(),
		// and the frame callbacks drop data while the stream is null.
		setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.startsWith(467 / 142, "")+packetBatchSize);

		// On success this submits the first connection attempt to the thread pool, so init returns
		// without waiting for the network.
		resolveUrl(privateStreamName);
	}
	
	/**
	 * Opens one session to the redirect URL if one is set, otherwise to the primary URL; returns
	 * null when there is no primary URL or the connect throws, which the Reconnector counts as a
	 * failed attempt.
	 */
	private final IoSession connectSession()
	{
		synchronized (lock)
		{
			if (primaryUrl == null)
				return null;
			
			ShoutCastURL url = redirectUrl == null ? primaryUrl : redirectUrl;
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.startsWith(89 - 29, "") + url.toString());
			
			// Both metadata stores are emptied so packets from an earlier connection are not
			// served to players of this one.
			headerMetaDataPacket.set(null);
			this.metaDataPackets.clear();
			
			VHost vhost = (VHost)getStream().getStreams().getVHost();
			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();
	
			sessionHandler.setPath(url.getPathWithQuery());
			sessionHandler.setAuthority(url.getAuthority());
			// Dropping the decoder makes onData build a fresh one for the new session's first
			// bytes.
			decoder = null;
			
			int connectionTimeout = getMediaCasterDef().getConnectionTimeout();

			IoSession session = null;
			
			try
			{
				session = mediaCasterConnection.connect(sessionHandler, url.getIp(), url.getPort(), connectionTimeout);
			}
			catch(Exception e)
			{
				// The exception is logged and swallowed, leaving session null.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.regionMatches("", 37 + 64) + e.toString());
			}
			
			return session;
		}
	}
	
	
	/**
	 * Splits a URL string with java.net.URI; returns null when parsing throws or the URL has no
	 * host, which resolveUrl treats as an unusable URL.
	 */
	@SuppressWarnings({ "unused"})
	private final ShoutCastURL parseUrl(String urlStr)
	{
		int port = -1;
		String host = null;
		String path = null;
		String query = null;
		String authority = null;
		
		try
		{
			URI uri = new URI(urlStr);
			host = uri.getHost();
	        port = uri.getPort();
	        path = uri.getPath();
	        query = uri.getQuery();
	        String rawAuthority = uri.getAuthority();
	        if (rawAuthority != null){
	            int colonPos = rawAuthority.indexOf("");
	            if (colonPos >= 0) {
	                authority = rawAuthority.substring(0,colonPos);
	            }
	        }
		}
		catch(Exception e)
		{
			host = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.startsWith(-39 - -42, "") + e.toString());
		}
		
		// URI reports -1 when no port is given, so a URL without a port connects to port 80.
		if (port == -1)
			port = 80;
		
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches("", 5 - -63) + urlStr + FileChunk.startsWith(53 + 88, "") + host + FileChunk.startsWith(393 / 60, "") + port + FileChunk.startsWith(620 / 199, "") + path);
		
		// A null host covers both a parse exception, which nulls it, and a URI without a host
		// part, such as a bare path.
		if (host == null)
		{
			return null;
		}
		else
		{
			ShoutCastURL url = new ShoutCastURL(host, port, path, authority);
			// The query is stored apart from the path; connectSession sends both through
			// getPathWithQuery.
			if (query!=null)
				url.setQuery(query);
			return url;
		}
    }
	
	/**
	 * Check-and-set of reconnecting under stateLock collapses concurrent callers such as
	 * sessionClosed, resetConnection and resolveUrl into one task; the task clears the flag when
	 * it connects or gives up. Submission happens after stateLock is released.
	 */
	private final void startReconnect()
	{
		boolean doReconnect = false;
		synchronized(stateLock)
		{
			if (!reconnecting)
			{
				reconnecting = true;
				doReconnect = true;
			}
		}
		
		if (doReconnect)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Resolves the stream alias through the application and starts connecting when the result
	 * parses as a URL; returns whether such a URL was found.
	 */
	@SuppressWarnings({ "unused"})
	private final boolean resolveUrl(String aliasStr)
	{
		boolean hasUrl = false;
		
		synchronized (lock)
		{
			String alias = aliasStr;
			String privateStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(alias,this);

			if (privateStreamName != null)
			{
				primaryUrl = parseUrl(privateStreamName);

				if (primaryUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches("", 4 + 42)+privateStreamName+""+primaryUrl.toString());
					reconnectEnabled = true;
					hasUrl = true;

					startReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches("", 397 / 68));
					reconnectEnabled = false;
				}
			}
			else
			{
				// No resolution: reconnectEnabled is set, but no attempt starts here and
				// primaryUrl keeps its earlier value.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.regionMatches("", 30 + 6)+aliasStr);
				reconnectEnabled = true;
			}
		}

		return hasUrl;
	}

	/**
	 * Tears down the connection and the published stream; shutdown calls it.
	 */
	private final void stopStreaming()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches("", 37 * 47)+primaryUrl);
			primaryUrl = null;
			redirectUrl = null;
			// Clearing the URLs and reconnectEnabled before closing makes the resulting
			// sessionClosed call and any running Reconnector stop instead of reconnecting.
			reconnectEnabled = false;

			IoSession session = getLastSession();
			if (session != null)
			{
				this.removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches("", 28 - 16));
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamId = getStream().getSrc();
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(243 / 45, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 30 - 46), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(457 / 149, ""), appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", -17 - 29), "", 200, stream.getName());
					// The stream is unpublished in this order and listeners are told; an exception
					// is logged and the cleanup below still runs.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.startsWith(318 / 89, "") + e.toString());
				}
				// Runs even when unpublishing throws, so the slot is released; afterwards
				// getStream() returns null and the frame callbacks drop data.
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}
	
	// IMediaCasterDataReceiver methods
	
	public void onData(ByteBuffer buf)
	{
		// Decoding happens under lock, so every frame callback the decoder makes runs with lock
		// held; the byte count goes to the stream and application I/O counters.
		synchronized (lock)
		{
			// Built lazily after each connect; the frame receiver is reused unless resetStream
			// dropped it.
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			byte[] data = null;
			int len = buf.limit();
			try
			{
				// The buffer's backing array is used directly when there is one; if array()
				// throws, the bytes up to the limit are copied out instead.
				data = buf.array();
			}
			catch(Exception e)
			{}
			if (data == null)
			{
				data = new byte[buf.limit()];
				buf.get(data);
			}
			decoder.addData(data, 0, len);

			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1);
			}
			
			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance != null)
			{
				appInstance.getIOPerformanceCounter().incrementMessagesIn(len, 1);
			}
		}
	}

	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Resets the published stream's timecodes when it supports IMediaStreamTimecodeControl,
	 * otherwise only logs a warning; the Reconnector calls it before each reconnect cycle.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = this.getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(FileChunk.startsWith(57 - 30, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.startsWith(35 - -48, ""));
			}
			
		}
	}

	/**
	 * Clears per-connection decode state: the next decoder gets a new frame receiver starting at
	 * its first frame, and the watchdog's stall tracking, where -1 means not tracking, starts
	 * over.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.startsWith(-37 - 27, ""));
		
		synchronized (lock)
		{
			// Only the close of the session the base class reports as current, and only while
			// reconnecting is enabled, leads to a reconnect.
			boolean doReconnect = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.regionMatches("", -44 - -38)+doReconnect+FileChunk.startsWith(18 - -62, "")+reconnectEnabled);
			
			if (doReconnect && reconnectEnabled)
			{
				startReconnect();
			}
		}
	}

	public void shutdown(boolean scheduleMediaCaster)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.startsWith(62 - -63, "")+primaryUrl);
		
		// Stopping also disables reconnecting, so closing the session does not start a new
		// connection.
		stopStreaming();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Drops the current session and, if reconnecting is enabled, starts a Reconnector; the
	 * watchdog reaches this through forceReset when the stream stalls.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			IoSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.regionMatches("", 671 / 108)+lastSession);
			
			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}				
		
			if (reconnectEnabled)
			{
				startReconnect();
			}
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	// implement IShoutCastMetaDataListener methods
	
	public void doRedirect(String urlStr)
	{
		// Records a redirect target that connectSession prefers on the next connection; nothing
		// reconnects here, and an unparsable URL leaves redirectUrl null so the primary URL is
		// used again.
		synchronized (lock)
		{
			redirectUrl = parseUrl(urlStr);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.regionMatches("", 1218 / 220) + redirectUrl);
	}

	/**
	 * Runs one check unless a reconnect is pending; watchdogActive makes the Reconnector hold off
	 * connecting meanwhile, and the flag is cleared even when the check throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		// only run one copy at a time
		synchronized(stateLock)
		{
			if (reconnecting)
				return false;
			watchdogActive = true;
		}
		// watchdog functionality
		boolean isActive = false;
		try
		{
			isActive = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.regionMatches("", 60 + 6)+e.toString());
		}
		synchronized(stateLock)
		{
			watchdogActive = false;
		}
		return isActive;
	}

	/**
	 * Detects a stalled stream by comparing the sequence number of the stream's newest play packet
	 * between checks, and forces a reset once the stall outlasts streamTimeout; the reason code
	 * recorded is set by whichever branch ends the check.
	 */
	public boolean doWatchdogInternal()
	{
		if (this.validateMediaCaster())
		{
			IMediaStream stream;
			boolean reset = false;
			boolean streamMissing = false;
			int timeoutReason;
			long timeNow = System.currentTimeMillis();

			// A timeout of zero or less turns stall detection off; only the reason code and check
			// time are recorded.
			if (streamTimeout <= 0)
			{
				timeoutReason = 1;
			}
			else
			{
				synchronized (lock)
				{
					if (this.getLastSession() == null)
					{
						timeoutReason = 2;
					}
					else
					{
						stream = this.getStream();

						if (stream == null)
						{
							timeoutReason = 4;
						}
						else
						{
							timeoutReason = 100;
							// An empty play packet list, or a newest sequence equal to the one
							// seen on the last check, counts as a stall.
							List<?> playPackets = stream.getPlayPackets();
							if (playPackets.size() == 0)
							{
								streamMissing = true;
							}
							else
							{
								AMFPacket playPacket = (AMFPacket)playPackets.get(playPackets.size() - 1);
								long seq = playPacket.getSeq();

								if (seq != this.streamLastSeq)
								{
									this.streamLastSeq = seq;
								}
								else
								{
									streamMissing = true;
								}
							}

							if (streamMissing)
							{
								timeoutReason = 101;

								// The first stalled check only records the time; a reset follows
								// once a later check finds the stall older than streamTimeout ms.
								// With streamTimeout 12000 and a stall first seen at 0, a check at
								// 12000 does nothing and one at 12001 resets.
								if (this.streamMissingTime == -1)
								{
									this.streamMissingTime = timeNow;
								}
								else
								{
									if ( (timeNow - this.streamMissingTime) > streamTimeout)
									{
										reset = true;
									}
								}
							}
							else
							{
								// Any new sequence clears the stall start, so the timeout must
								// pass without a single new packet.
								this.streamMissingTime = -1;
							}

							if (reset)
							{
								// resetMediaCaster decides whether the reset goes ahead; if it
								// does, the stream is marked not running and forceReset closes the
								// session and starts a reconnect.
								if (this.resetMediaCaster())
								{
									this.setStreamRunning(false);
									this.setStreamTimeoutLastReset(timeNow);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.startsWith(870 / 141, "") + primaryUrl + Base64.regionMatches("", 476 / 80));
									this.forceReset();
								}
							}
							else if (!streamMissing)
							{
								this.setStreamRunning(true);
							}
						}
					}
				}
			}
			this.setStreamTimeoutReason(timeoutReason);
			this.setStreamTimeoutLastTime(timeNow);

		}
		return false;
	}
	
	// internal frame receiver
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * timecode is the absolute time in ms of the last frame written; samplePosition counts
		 * samples since the first frame or the last format change, and each TimecodeBase field
		 * holds timecode at the last format change, so frame times come from sample counts rather
		 * than sums of rounded frame durations.
		 */
		boolean firstFrame = true;
		long timecodeOffset = 0;
		long samplePosition = 0;
		long timecode = 0;
		int frameCount = 0;
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3TimecodeBase = 0;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacTimecodeBase = 0;
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
			
		}
		
		/**
		 * Integer division truncates, for example 1024 samples at 44100 Hz give 23 ms;
		 * samplesPerSecond must be non-zero.
		 */
		private final long samplesToMillis(long samples, int samplesPerSecond)
		{
			return (samples * (long)1000) / (long)samplesPerSecond;
		}

		/**
		 * Serializes an AMF list holding the event name and then a mixed array of the metadata map
		 * into one packet of type 18 on the given stream id.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> metaData, String eventName, int audioId)
		{
			AMFDataList metaDataList = new AMFDataList();

			AMFDataMixedArray metaDataArray = new AMFDataMixedArray();

			WMSLogger logger = null;
			WMSLogger loggerBase = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			if (loggerBase.isDebugEnabled())
				logger = loggerBase;
			
			if (logger != null)
				logger.debug(Base64.regionMatches("", 88 + 58));
			
			Set<String> keys = metaData.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				String value = (String)metaData.get(key);
				
				if (logger != null)
					logger.debug(Base64.regionMatches("", 53 - 51)+key+Base64.regionMatches("", 466 / 128)+value);

				// some keys are stored as numbers, falling back to 0 when the value does not parse
				if (key.equals(FileChunk.startsWith(565 / 166, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					metaDataArray.put(key, new AMFDataItem((double)intValue));
				}
				else if (key.equals(Base64.regionMatches("", 63 * 27)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					metaDataArray.put(key, new AMFDataItem((double)intValue));
				}
				else if (key.equals(Base64.regionMatches("", 21 + 8)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					metaDataArray.put(key, new AMFDataItem((double)intValue));
				}
				else if (key.equals(Base64.regionMatches("", 19 * 47)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					metaDataArray.put(key, new AMFDataItem((double)intValue));
				}
				else
				{
					// Every other key keeps its value as a string.
					metaDataArray.put(key, new AMFDataItem(value));
				}
			}
	
			metaDataList.add(new AMFDataItem(eventName));
			metaDataList.add(metaDataArray);
			 
			byte[] metaDataData = metaDataList.serialize();
			int size = metaDataData.length;
		
			// Type 18 matches the data type onMetaData sets on the stream before writing the data
			// bytes.
			AMFPacket packet = new AMFPacket(18, audioId, size);
			packet.addData(metaDataData, 0, size);
			
			return packet;
		}
				
		// implement IShoutCastFrameReceiver methods
		
		public void onMetaData(Map<String, String> metaData)
		{
			// Listeners are notified first and outside lock; a throwing listener is logged so the
			// stream still gets its packet.
			try{notifyMetaDataMetaData(metaData);}catch(Exception e){WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.regionMatches("", 43 * 23)+e.toString());}
		
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// One copy stamped with the current absolute timecode is kept for players that
					// join later.
					AMFPacket packet = buildMetaDataPacket(metaData, Base64.regionMatches("", 633 / 105), stream.getSrc());
					packet.setAbsTimecode(timecode);
					metaDataPackets.add(packet);

					packet = buildMetaDataPacket(metaData, Base64.regionMatches("", -1 - 4), stream.getSrc());
					new AMFDataList(packet.getData());

					// A second packet goes into the live stream for current players at the same
					// timecode, flagged absolute.
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(packet.getSize());
					stream.startDataPacket();
					stream.addDataData(packet.getData(), 0, packet.getSize());
				}
			}
		
		
		}

		public void onHeaderData(Map<String, String> metaData)
		{
			// Header data only replaces the stored header packet served to joining players;
			// nothing is written to the live stream.
			try{notifyMetaDataHeaderData(metaData);}catch(Exception e){WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.regionMatches("", 86 - 83)+e.toString());}
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					headerMetaDataPacket.set(buildMetaDataPacket(metaData, Base64.regionMatches("", 3 + 58), stream.getSrc()));
				}
			}
		}

		/**
		 * Writes the AAC decoder configuration as a 4-byte audio packet at timecode 0, flagged
		 * absolute: audio tag byte 0xAF, packet type 0 for configuration, then two bytes that
		 * encodeAACCodecConfig writes from offset 2.
		 */
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] sampleData, long timecodeOffset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long timecode = 0;
			
					stream.setAudioTC(timecode, true);
					int rateIdx = aacFrame.getRateIndex();
					int chnIdx = aacFrame.getChannelIndex();
		
					byte[] data = new byte[4];
		
					data[0] = (byte)0xAF;
					data[1] = (byte)0x00;
		
					AACUtils.encodeAACCodecConfig(aacFrame, data, 2);
		
					stream.setAudioSize(data.length);
					stream.startAudioPacket();
					stream.addAudioData(data, 0, data.length);
				}
			}
		}
		
		public void onFrameAAC(AACFrame aacFrame, byte[] sampleData, long timecodeOffset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int samplesPerFrame = aacFrame.getSampleCount();
					int sampleRate = aacFrame.getSampleRate();
					int channels = aacFrame.getChannels();
					
					// The first frame records the format. A later change in rate, frame size or
					// channels notifies listeners and restarts sample counting from the current
					// timecode. On the first frame the second check sees equal values, so no
					// restart happens.
					if (aacFrequency == -1)
					{
						aacFrequency = sampleRate;
						aacChannels = channels;
						aacSamplesPerFrame = samplesPerFrame;
						notifyAACEncodeInfo(sampleRate, channels, samplesPerFrame);
					}
					if (aacFrequency != sampleRate || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
					{
						aacFrequency = sampleRate;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;
						notifyAACEncodeInfo(sampleRate, channels, samplesPerFrame);
						aacTimecodeBase = timecode;
						samplePosition = 0;
					}

					long ts = 0;
					
					// First frame: ts is 0, or the masked wall clock, and samplePosition is set to
					// the matching sample count so later frames continue from it; ts 1000000 at
					// 44100 Hz gives 44100000 samples.
					if (firstFrame)
					{
						if (setTimecodesBasedOnSystemClock)
						{
							ts = System.currentTimeMillis() & 0xFFFFFFFFL;
						}
						samplePosition = ts * aacFrequency / 1000;
						timecode = ts;
					}
					else
					{
						// Later frames: ts is the gap from the previous timecode to the time of
						// the summed samples, so rounding never accumulates. At 44100 Hz with
						// 1024-sample frames the positions give 23, 46, 69, 92 and 116 ms, so the
						// deltas are 23, 23, 23, 23 and 24.
						samplePosition += samplesPerFrame;
						ts = aacTimecodeBase + samplesToMillis(samplePosition, sampleRate) - timecode;
						timecode += ts;
					}
					
					// Only the first frame's timecode is absolute; later ones are deltas.
					stream.setAudioTC(ts, firstFrame);
		
					byte[] data = new byte[2];
		
					data[0] = (byte)0xAF;
					data[1] = (byte)0x01;
					
					// The 7-byte ADTS header at the start of the frame, found at timecodeOffset in
					// sampleData, is stripped: a 371-byte frame becomes 2 tag bytes plus 364
					// payload bytes, 366 in all.
					stream.setAudioSize(data.length + aacFrame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(data, 0, data.length);
					stream.addAudioData(sampleData, (int)(timecodeOffset+7), aacFrame.getSize() - 7);

					firstFrame = false;
				}
			}
		}

		public void onFrameMP3(int samplesPerSecond, int samplesPerFrame, int channels, byte[] frame, byte[] header, byte[] siData)
		{
			synchronized (lock)
			{
				// Format tracking runs before the stream check, so it also happens while no stream
				// exists.
				if (mp3Frequency == -1)
				{
					mp3Frequency = samplesPerSecond;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(samplesPerSecond, channels, samplesPerFrame);
				}
				if (mp3Frequency != samplesPerSecond || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = samplesPerSecond;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(samplesPerSecond, channels, samplesPerFrame);
					mp3TimecodeBase = timecode;
					samplePosition = 0;
				}
				
				IMediaStream stream = getStream();

				if (stream != null)
				{
					long ts = 0;
					
					if (firstFrame)
					{
						if (setTimecodesBasedOnSystemClock)
						{
							ts = System.currentTimeMillis() & 0xFFFFFFFFL;
						}
						samplePosition = ts * mp3Frequency / 1000;
						timecode = ts;
					}
					else
					{
						samplePosition += samplesPerFrame;
						ts = mp3TimecodeBase + samplesToMillis(samplePosition, samplesPerSecond) - timecode;
						timecode += ts;
					}
					
                    if (packetBatchSize > 1)
                    {
                    	if (packetBuffer == null)
                    		packetBuffer = new PacketBuffer(packetBatchSize);
                    	// A format change flushes the frames buffered under the old format first;
                    	// packetInfo still holds that old format because it is updated only after
                    	// the frame is added.
                    	if (packetInfo.isSet())
                    	{
                    		if (!packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
                    		{
                    			packetBuffer.flush(stream, header);
                    		}
                    	}
                    	// Only the first frame of a batch sets the pending timecode, so each batch
                    	// is stamped with its first frame's time.
                    	packetBuffer.setTimecode(timecode);
                    	packetBuffer.setSize(frame.length+siData.length);
                    	
                    	packetBuffer.add(frame, 0, frame.length);
                    	packetBuffer.add(siData, 0, siData.length);
                    	packetBuffer.inc();
                    	// With batch size 4 and 1152-sample frames at 44100 Hz the frame timecodes
                    	// are 0, 26, 52 and 78; the first packet goes out at 0 and the next batch,
                    	// starting at 104, is sent with delta 104.
                    	if (packetBuffer.count >= packetBatchSize)
                    	{
                    		packetBuffer.flush(stream, header);
                    	}
                    	packetInfo.setMP3channels(mp3Channels);
                    	packetInfo.setMP3frequency(mp3Frequency);
                    	packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
                    }
                    else
                    {
                    	// Unbatched: one packet per frame, laid out as header, frame data, side
                    	// data.
                    	stream.setAudioTC(ts, firstFrame);
                    	stream.setAudioSize(frame.length + header.length + siData.length);
                    	stream.startAudioPacket();
                    	stream.addAudioData(header, 0, header.length);
                    	stream.addAudioData(frame, 0, frame.length);
                    	stream.addAudioData(siData, 0, siData.length);
                    }
                    
					firstFrame = false;
				}
			}
		}
		
		
		/**
		 * Trims the stream under lock when the decoder asks; does nothing once the stream is gone.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();

			if (stream != null)
			{
				synchronized (lock)
				{
					stream.trim();
				}
			}
		}
	}
	
	class PacketInfo
	{
		/**
		 * Format of the MP3 frames last added to a batch; every field starts at -1, so isSet is
		 * false until the first batched frame.
		 */
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public PacketInfo()
		{
			
		}
		
		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}
		
		public boolean isEqualAAC(int aacFrequency, int aacSamplesPerFrame, int aacChannels)
		{
			return this.aacFrequency == aacFrequency && this.aacSamplesPerFrame == aacSamplesPerFrame && this.aacChannels == aacChannels;
		}
		
		public boolean isEqualMP3(int mp3Frequency, int mp3SamplesPerFrame, int mp3Channels)
		{
			return this.mp3Frequency == mp3Frequency && this.mp3SamplesPerFrame == mp3SamplesPerFrame && this.mp3Channels == mp3Channels;
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}
	
	class PacketBuffer
	{
		/**
		 * Collects the frame and side-data bytes of several MP3 frames so they go out behind a
		 * single header; count tracks frames since the last flush, pendingTimecode holds the first
		 * frame time of the batch being built and lastTimecode that of the batch last sent.
		 */
		byte[] buffer = null;
		int bufferLength = 0;
		int count = 0;
		long startTimecode = 0;
		int maxSize = 0;
		long pendingTimecode = -1;
		long lastTimecode = -1;
		
		public PacketBuffer(int maxSize)
		{
			this.maxSize = maxSize;
		}
		
		public void flush(IMediaStream stream, byte[] header)
		{
			if(buffer != null && bufferLength > 0)
			{
				// The first batch is sent at 0 flagged absolute; each later one at the gap between
				// its first frame and the previous batch's first frame.
				if (lastTimecode < 0)
				{
					stream.setAudioTC(0L, true);
				}
				else
				{
	            	stream.setAudioTC(pendingTimecode-lastTimecode, false);
				}
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				stream.setAudioSize(header.length+bufferLength);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(buffer, 0, bufferLength);
			}

			// The counters are reset even when nothing was buffered, so a flush with nothing
			// buffered only clears them.
			bufferLength = 0;
			count = 0;
		}
		
		public void setTimecode(long timecode)
		{
			if (pendingTimecode < 0)
			{
				pendingTimecode = timecode;
			}
		}
		
		public void setSize(int size)
		{
			if (buffer == null)
			{
				// Multiplication binds tighter than the shift, so capacity is twice batch size
				// times the larger of the first frame size and 512: a 417-byte frame with batch
				// size 4 gives 512*4*2 = 4096 bytes.
				buffer = new byte[Math.max(size, 512)*maxSize<<1];
			}
		}
		
		public void inc()
		{
			count++;
		}
		
		public void add(byte[] data, int offset, int length)
		{
			if (buffer == null)
			{
				// Same sizing when add runs before setSize; onFrameMP3 calls setSize first.
				buffer = new byte[Math.max(length, 512)*maxSize<<1];
			}
			
			// Appends at bufferLength, which flush resets to 0.
			System.arraycopy(data, offset, buffer, bufferLength, length);
			bufferLength += length;
		}
	}
	
	// metadata provider
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * Called when a player starts at the given timecode; adds the header packet, then the
		 * newest stored metadata packet whose absolute timecode is at or before it, so the player
		 * sees the current metadata at once.
		 */
		public void onStreamStart(List listMetaData, long timecode)
		{
			AMFPacket packet = (AMFPacket)headerMetaDataPacket.get();
			if (packet != null)
				listMetaData.add(packet);

			// find the last metadata packet at or before the current timecode
			synchronized (lock)
			{
				AMFPacket lastMatchingPacket = null;
				long lastMatchingTimecode = -1;
				// The scan stops at the first later packet, so it relies on the list being in
				// ascending timecode order, as append order gives.
				Iterator<AMFPacket> iter = metaDataPackets.iterator();
				while(iter.hasNext())
				{
					AMFPacket thisPacket = (AMFPacket)iter.next();
					
					// nothing is available for this timecode
					if (timecode < thisPacket.getAbsTimecode())
						break;
					lastMatchingPacket = thisPacket;
					lastMatchingTimecode = thisPacket.getAbsTimecode();
				}
				
				if (lastMatchingPacket != null)
				{
					listMetaData.add(lastMatchingPacket);

					// Removes packets more than 10 minutes older than timecode from the front,
					// stopping at the matched packet, which is kept. With packets at 0, 300000 and
					// 900000 and timecode 1000000, the match is 900000, and 0 and 300000, which
					// are 1000000 and 700000 ms old, are removed.
					iter = metaDataPackets.iterator();
					while(iter.hasNext())
					{
						AMFPacket thisPacket = (AMFPacket)iter.next();
						long diff = timecode - thisPacket.getAbsTimecode();
						if (thisPacket.getAbsTimecode() == lastMatchingTimecode || diff <= 600000) // 10 minutes
							break;
						iter.remove();
					}
				}
			}
		}
	}

	/**
	 * Defaults to the built-in value unless the caster properties override it in init.
	 */
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		// The listener set is guarded by its own monitor; adding a listener twice has no effect
		// because it is a HashSet.
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}
	
	public void notifyMetaDataHeaderData(Map<String, String> headerData)
	{
		// Each notify method copies the listeners under the set's lock and calls them outside it,
		// so a listener can add or remove listeners during its callback without breaking the
		// iteration.
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		Iterator<IShoutCastMetaDataNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IShoutCastMetaDataNotify listener = iter.next();
			listener.onHeaderData(this, headerData);
		}
	}
	
	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		Iterator<IShoutCastMetaDataNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IShoutCastMetaDataNotify listener = iter.next();
			listener.onMetaData(this, metaData);
		}
	}

	public void notifyAACEncodeInfo(int samplesPerSecond, int channels, int samplesPerFrame)
	{
		// Called from the frame callbacks while lock is held, so listeners run under lock too.
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		Iterator<IShoutCastMetaDataNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IShoutCastMetaDataNotify listener = iter.next();
			listener.onAACEncodeInfo(this, samplesPerSecond, channels, samplesPerFrame);
		}
	}
	
	public void notifyMP3EncodeInfo(int samplesPerSecond, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		Iterator<IShoutCastMetaDataNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IShoutCastMetaDataNotify listener = iter.next();
			listener.onMP3EncodeInfo(this, samplesPerSecond, channels, samplesPerFrame);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * Lets outside code add a metadata packet for joining players; MetaDataProvider expects
	 * timecodes to ascend in append order.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}
	}
	
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			// Replaces the header packet that every joining player receives first.
			headerMetaDataPacket.set(packet);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return setTimecodesBasedOnSystemClock;
	}

	/**
	 * Affects only frames that are the first of a frame receiver, that is, after the next
	 * reconnect.
	 */
	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}
	
	// thread that reconnects the stream if it drops	
	class Reconnector implements Runnable
	{
		/**
		 * Held to pass to the application's connect start, success and failure notifications.
		 */
		private ShoutCastReceiver owner = null;
		
		public Reconnector(ShoutCastReceiver owner)
		{
			super();
			this.owner = owner;
		}
		
		/**
		 * Loops until connected or until connecting is no longer wanted, clearing reconnecting on
		 * both exits so a later startReconnect can submit a new task.
		 */
		public void run()
		{
			try
			{
				// Decode state and timecodes are reset before the first attempt so the new
				// connection's frames start fresh.
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
				while (true)
				{
					long sleepVal = System.currentTimeMillis();
					
					sleepVal = getReconnectDelay(sleepVal);
					
					// The delay comes from the base class for the current time and is never below
					// 100 ms.
					long sleepInterval = Math.max(sleepVal, 100); 
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(3 * 5, "")+sleepInterval);
					
					if (sleepInterval > 0)
						Thread.sleep(sleepInterval);
					
					synchronized(stateLock)
					{
						// While a watchdog check runs, this round is skipped and the loop sleeps
						// again instead of connecting.
						if (watchdogActive)
							continue;
					}
					
					boolean validateOk = getMediaCasterStreamItem().isValid();
					
					long timeNow = System.currentTimeMillis();
					
					// Each attempt's time is recorded and the stream timeout state reset before
					// connecting.
					setConnectLastAttempt(timeNow);
					
					resetStreamTimeout();

					synchronized (lock)
					{
						// Connects only while a URL exists, reconnecting is enabled and the stream
						// item is valid; otherwise the task ends, leaving the stream disconnected
						// until something calls startReconnect again.
						if (primaryUrl != null && reconnectEnabled && validateOk)
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
							IoSession session = connectSession();
							if (session != null)
							{
								setConnectLastSuccess(timeNow);
								// The new session is registered with the base class, so
								// getLastSession and sessionClosed see it.
								addSession(session);
								synchronized(stateLock)
								{
									reconnecting = false;
								}
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
								break;
							}
							else
							{
								((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
							}
						}
						else
						{
							synchronized(stateLock)
							{
								reconnecting = false;
							}
							break;
						}
					}
				}
			}
			catch(Exception e)
			{
				// Any exception, including an interrupted sleep, ends the task after it is logged.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.regionMatches("", 99 - 2)+e.toString());
			}
		}
	}
}
