/*
 * Pulls a live stream into the application over RTP, using a data provider loaded by class name to
 * supply session description data. init reads its settings, builds the provider and calls connect,
 * which hands a Reconnector to the virtual host's thread pool. The Reconnector keeps asking the
 * provider for description data and passing it to openRTPSession until a session exists or
 * connecting is no longer requested. openRTPSession decodes that data into an RTPStream, checks
 * and reserves ports, registers the session and starts its tracks. doWatchdog treats a last
 * play-packet sequence that stops advancing as a stall and calls forceReset once the stall
 * outlasts streamTimeout. The inherited lock guards session and provider state, while stateLock
 * guards only the two flags through which the watchdog and reconnector exclude each other.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Transport mode values; transportMode starts as UDP and init replaces it with the application
	 * instance's setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * True from the moment startReconnector schedules a Reconnector until that Reconnector ends,
	 * so at most one is queued or running.
	 */
	private boolean reconnectPending = false;
	/**
	 * True while doWatchdog runs; the Reconnector postpones its attempt while this is set.
	 */
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();

	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; while false the Reconnector stops and onDisconnect
	 * does nothing.
	 */
	private boolean connectRequested = false;
	private RTPSession session = null;

	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	private String dataProviderClassName = Base64.regionMatches("",55*53);
	/**
	 * Cleared when a port check fails so the port warnings are logged only on the first failed
	 * attempt; set again after a successful connect.
	 */
	private boolean portsValid = true;
	/**
	 * Counts Reconnector runs for logging, updated under lock.
	 */
	private int reconnectAttempts = 0;
	private int transportMode = RTSPTRANSPORTMODE_UDP;
	
	public RTPMediaCaster()
	{
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(        Base64.regionMatches("",43*27)+hashCode()+      "");
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef,IApplicationInstance appInstance,String streamName,String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(        Base64.regionMatches("",21-(-20))+hashCode()+      "");
		// Properties are read before createDataProvider so the configured class name is used, and
		// streamName is stored before connect because the Reconnector reads it.
		this.transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		this.streamTimeout = getProperties().getPropertyInt(        Base64.regionMatches("",499/88),this.streamTimeout);
		this.dataProviderClassName = getProperties().getPropertyStr(        Base64.regionMatches("",-22+45),this.dataProviderClassName);
		createDataProvider();
		this.streamName = streamName;
		connect();
	}
	
	/**
	 * Loads the provider class by name and builds it with its no-arg constructor. A missing class,
	 * a wrong type or a failing init is only logged and leaves dataProvider null. getStreamInfo
	 * then returns null, so the Reconnector keeps failing and retrying.
	 */
	private final void createDataProvider()
	{
        try
       {
            Class<?> authPlugin = Class.forName(dataProviderClassName);
            
            if(authPlugin != null)
            {
                synchronized(lock)
                {
                    dataProvider = (IRTPSessionDescriptionDataProvider)authPlugin.newInstance();
                    dataProvider.init(this);
                }
            }
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(        Base64.regionMatches("",59*15)+ dataProviderClassName+				FileChunk.startsWith(-20-61,"")+e.toString());
        }
	}
	
	/**
	 * Returns null when there is no provider. requestCount starts at 0 for each Reconnector run
	 * and goes up by one per attempt. The session handler is passed along so the provider can
	 * report a dropped connection.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int requestCount)
	{
		if (this.dataProvider != null)
			return this.dataProvider.getSessionDescriptionData(getAppInstance(), streamName, requestCount, sessionHandler, this);
		return null;
	}
	
	public void onSessionStart(RTPSession session)
	{
		if(dataProvider != null)
			dataProvider.sessionStart(session);
	}

	/**
	 * Any existing session is closed first, so this.session is null until the stream is confirmed
	 * below. The method returns with no session when a port check fails or the stream cannot be
	 * created.
	 */
	public void openRTPSession(RTPSessionDescriptionData rtpData)
	{
		synchronized(lock)
		{
			if (this.session != null)
				closeRTPSession();
	
			String sdpRequestBody = rtpData.getSessionDescriptionData();
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions sessions = rtpContext.getSessions();
			String rtpSessionId = sessions.getNextSessionId();
			// The session name joins application name, instance name and stream name with no
			// separator.
			String sessionName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream stream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, sessionName, sdpRequestBody);
			
			stream.setRTSPPull(rtpData.isPortsNegotiated());

			// When ports were not negotiated, the incoming ports from the description must be
			// allowed by the application. A port of 0 or less is not checked. Every track is
			// checked before any port is reserved, so one bad track leaves nothing acquired.
			if(!rtpData.isPortsNegotiated())
			{
				boolean assignSessionPortsOK = true;
				List<String> trackNames = stream.getTrackNames();
				int i=0, nLen=trackNames.size();
				for(i=0; i<nLen; i++)
				{
					String trackName = trackNames.get(i);
					RTPTrack rtpTrack = stream.getTrack(trackName);
					if(rtpTrack == null)
						continue;
					int rtpPort = rtpTrack.getRTPInPortNum();
					int rtcpPort = rtpTrack.getRTCPInPortNum();
					
					boolean rtpPortValid = true;
					boolean rtcpPortValid = true;
					
					if(rtpPort > 0)
						rtpPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
					if(rtpTrack.isRTCP() && rtcpPort > 0)
						rtcpPortValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);
					
					if(!rtpPortValid)
					{
						// Warnings are logged only while portsValid is still true, so repeated
						// retries with the same bad port do not flood the log.
						if(portsValid)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.startsWith(61+51,"")+sessionName+							Base64.regionMatches("",1029/221) + rtpPort);
						assignSessionPortsOK = false;
					}
					if(!rtcpPortValid)
					{
						if(portsValid)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.startsWith(347/50,"")+sessionName+							Base64.regionMatches("",25*29) + rtcpPort);
						assignSessionPortsOK = false;
					}
						
				}
				if(!assignSessionPortsOK)
				{
					portsValid = false;
					// The session id is handed back because no session was added under it.
					sessions.removeSession(rtpSessionId);
					return;
				}
				else
				{
					// reserve the ports
					for(i=0; i<nLen; i++)
					{
						String trackName = trackNames.get(i);
						RTPTrack rtpTrack = stream.getTrack(trackName);
						if(rtpTrack == null)
							continue;
						int rtpPort = rtpTrack.getRTPInPortNum();
						if(rtpPort > 0)
							rtpContext.acquireUDPPortPair(rtpPort);
					}
				}
			}

			RTPSession rtpSession = new RTPSession(rtpSessionId);
			sessions.addSession(rtpSession);
			// associate with this session
			stream.setMode(2);
			rtpSession.addRTSPStream(stream);
			rtpSession.setAppInstance(appInstance);

			stream.setAppName(appInstance.getApplication().getName());
			stream.setAppInstanceName(appInstance.getName());
            
			// Splits streamName into name and extension, with the stream item's extension as the
			// default.
			String aStreamName[] = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			String streamNameAttrs = aStreamName[0];
			String streamExtAttrs = aStreamName[1];
			
			stream.setStreamName(streamNameAttrs);
			stream.setStreamNameLogging(streamNameAttrs);
			stream.setStreamExt(streamExtAttrs);
			stream.setStreamType(mediaCasterDef.getStreamType());
			// Packets are not filtered by SSRC, but they are filtered by source IP address.
			stream.setCheckSSRC(false);
			stream.setCheckIpAddr(true);

			sessions.notifySessionCreate(appInstance, rtpSession);
			
			// The stream is announced and created if missing. If it still does not exist,
			// this.session stays null and the block below removes the registered session.
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			stream.announce(reqStatus);
			if (!stream.streamExists())
				stream.createStream(reqStatus);
			if (stream.streamExists())
			{
				setStream(stream.getStream());
				List<String> trackNames = stream.getTrackNames();
				int i=0, nLen=trackNames.size();
				for(i=0; i<nLen; i++)
				{
					String trackName = trackNames.get(i);
					RTPTrack rtpTrack = stream.getTrack(trackName);
					if(rtpTrack == null)
						continue;
					// Every track is set up and played before the stream starts recording.
					rtpTrack.setup(reqStatus, null);
					rtpTrack.play(reqStatus, false);
				}
				stream.record(reqStatus);
				
				stream.getMetadataPacket();
				this.session = rtpSession;
				onSessionStart(rtpSession);
			}
			// This relies on this.session being null whenever the stream branch did not set it,
			// which the closeRTPSession call at the top ensures.
			if (this.session == null)
				sessions.removeSession(rtpSessionId);
		}
	}


	/**
	 * The provider is told of the stop even when the session is null. Resetting streamMissingTime
	 * and streamLastSeq to -1 makes the watchdog start its stall detection over for the next
	 * session.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(        FileChunk.startsWith(-43-(-21),"")+this.hashCode()+"" +				this.appInstance.getContextStr()+"" +				streamName+				"");
		
		synchronized(lock)
		{
			if(dataProvider != null)
				dataProvider.sessionStop(this.session);
			RTPSession rtpSession = this.session;
			if(rtpSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				appInstance.getVHost().getRTPContext().shutdownRTPSession(rtpSession);
				IMediaStream stream = getStream();
				if(stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				setStream(null);
			}
			this.session = null;
			this.streamMissingTime = -1;
			this.streamLastSeq = -1;
		}
	}
	
	/**
	 * Always returns true because it only schedules a Reconnector; the outcome arrives later
	 * through the connect notifications.
	 */
	public boolean connect()
	{
		boolean result = false;
		synchronized(lock)
		{
			this.connectRequested = true;
			result = true;
			startReconnector();
		}
		return result;		
	}
	
	/**
	 * Tests and sets reconnectPending under stateLock, so concurrent calls from connect,
	 * forceReset or onDisconnect schedule at most one Reconnector. The pool is called outside that
	 * lock.
	 */
	private final void startReconnector()
	{
		boolean startReconnector = true;
		synchronized(stateLock)
		{
			if(reconnectPending)
			{
				startReconnector = false;
			}
			else
				reconnectPending = true;
		}
		if(startReconnector)
			this.getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));		
	}

	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches("",409/60));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches("",-4-(-15)));
	}

	/**
	 * connectRequested is cleared before closing so a running Reconnector exits at its next check
	 * and a later onDisconnect does not reset.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(			Base64.regionMatches("",1227/247)+hashCode()+"" +					appInstance.getContextStr()+"" +					streamName+					"");
			connectRequested = false;
			closeRTPSession();
		}
	}

	/**
	 * Leaves connectRequested untouched, so the scheduled Reconnector reconnects as long as
	 * connect is still requested.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(			Base64.regionMatches("",30-(-33))+hashCode()+"" +					appInstance.getContextStr()+"" +					streamName+					FileChunk.startsWith(28-(-2),"")
					);
			closeRTPSession();
			startReconnector();
		}
	}

	public void resetStreamTimecodes()
	{
		IMediaStream currentStream = getStream();
		if (currentStream != null)
		{
			if (currentStream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(	            Base64.regionMatches("",323/51));
				((IMediaStreamTimecodeControl) currentStream).resetTimecodes();
			}else{
			    WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.regionMatches("",817/252));
			}
		}
	}
	
	public void shutdown(boolean flushMediaCasters)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(			Base64.regionMatches("",19*21)+hashCode()+
					"" +					appInstance.getContextStr()+"" +					streamName+
					Base64.regionMatches("",50-(-50))+streamName);		
		disconnect();
	}

	/**
	 * Returns false at once while a reconnect is pending so stall checks never run during
	 * reconnection. An exception is logged and false is returned, and watchdogRunning is always
	 * cleared afterwards.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean ret = false;

		synchronized(stateLock)
		{
			if(reconnectPending)
				return false;
			watchdogRunning = true;
		}
		
		try{
			ret = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(					    Base64.regionMatches("",849/154)+e.toString());
		}
		
		synchronized(stateLock)
		{
			watchdogRunning = false;
		}
		
		return ret;
	}
	
	/**
	 * Always returns false. When the provider's doIdle reports idle, the stall check is skipped
	 * and the reason code stays 0. For example, with streamTimeout 12000, a first stalled pass at
	 * t=0 sets streamMissingTime to 0, and a stalled pass at t=13000 gives timeMissing 13000 >
	 * 12000, so the caster is reset if resetMediaCaster allows it.
	 */
	public boolean doWatchdogInternal()
	{
		boolean idleItem = false;
		synchronized(lock)
		{
			if(dataProvider != null)
				idleItem = dataProvider.doIdle(this);
		}
		
		if (validateMediaCaster())
		{
			int timeoutReason = 0;
			boolean timedOut = false;
			long timeMissing = 0;

			long now = System.currentTimeMillis();
			if (!idleItem)
			{
				// A streamTimeout of zero or less turns off stall detection.
				if (streamTimeout <= 0)
				{
					timeoutReason = 1;
				}
				else
				{
					synchronized(lock)
					{
						if (this.session == null)
						{
							timeoutReason = 6;
						}
						else
						{
							IMediaStream currentStream = getStream();
							if (currentStream == null)
							{
								timeoutReason = 4;
							}
							else
							{
								timeoutReason = 100;

								boolean fail = false;

								List<AMFPacket> playPackets = currentStream.getPlayPackets();
								// An empty packet list, or a last sequence equal to the one seen
								// on the previous pass, counts as a stall.
								if (playPackets.size() == 0)
								{
									fail = true;
								}
								else
								{
									AMFPacket playPacket = playPackets.get(playPackets.size() - 1);
									long packetSeq = playPacket.getSeq();
									if (packetSeq != this.streamLastSeq)
									{
										this.streamLastSeq = packetSeq;
									}
									else
										fail = true;
								}

								if (fail)
								{
									timeoutReason = 101;;

									if (this.streamMissingTime == -1)
									{
										this.streamMissingTime = now;
									}
									else
									{
										timeMissing = now - this.streamMissingTime;
										if (timeMissing > this.streamTimeout)
										{
											timedOut = true;
										}
									}
								}
								else
								{
									this.streamMissingTime = -1;
								}

								if (timedOut)
								{
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(												Base64.regionMatches("",83-77) +												hashCode() + "" +												appInstance.getContextStr() + 												"" + streamName +												FileChunk.startsWith(780/190,"") + streamTimeout +												FileChunk.startsWith(59*19,"") + timeMissing +												Base64.regionMatches("",37*53) + timeoutReason);
										setStreamRunning(false);

										setStreamTimeoutLastReset(now);
										// This runs while lock is held, which is allowed because
										// Java monitors are reentrant. The new Reconnector waits
										// out watchdogRunning before it tries to connect.
										forceReset();
									}
								}
								else
								{
									// The stream is marked running only on a pass where a new
									// packet sequence appeared.
									if (!fail)
										setStreamRunning(true);
								}
							}
						}
					}
				}
			}
			
			// The reason code and time are recorded on every pass that passes validateMediaCaster,
			// idle passes included.
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(now);
		}
		
		return false;
	}
	
	public int getRTPRequestTransportMode()
	{
		return this.transportMode;
	}
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
	
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;

		public Reconnector(RTPMediaCaster mediaCaster)
		{
			super();
			this.mediaCaster = mediaCaster;
		}

		/**
		 * Loops until it connects, connect is no longer requested, the stream item is invalid or
		 * an exception occurs. Every way out clears reconnectPending so a later startReconnector
		 * can schedule again.
		 */
		public void run()
		{
			int attemptCount = 0;
			synchronized(lock)
			{
				reconnectAttempts++;
				attemptCount = reconnectAttempts;
			}
			
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(			FileChunk.startsWith(1257/204,"")+
					mediaCaster.hashCode()+
					"" +
					appInstance.getContextStr() + 
					"" +
					streamName + 
					Base64.regionMatches("",54-(-8))+attemptCount);
			try
			{
				int requestCount = 0;
				
				resetStreamTimecodes();
				
				setStreamRunning(false);
				while (true)
				{
					long now = System.currentTimeMillis();
					int delta = getReconnectDelay(now);
					// Enforces a minimum of 100 ms, so a reconnect delay of 0 still sleeps 100 ms
					// and the sleep always happens.
					delta = Math.max(delta,100);

					WMSLoggerFactory.getLogger(null).debug(							FileChunk.startsWith(38-(-36),"") + delta);
					if (delta > 0)
						Thread.sleep(delta);

					boolean startNewReconnector = true;
					synchronized(stateLock)
					{
						if(watchdogRunning)
							startNewReconnector = false;
					}
					// continue goes back to the sleep, so the attempt is postponed rather than
					// dropped.
					if(!startNewReconnector)
						continue;

					boolean resolved = getMediaCasterStreamItem().isValid();

					long attemptTime = System.currentTimeMillis();
					setConnectLastAttempt(attemptTime);

					resetStreamTimeout();

					synchronized(lock)
					{
						// An invalid stream item ends the run instead of retrying.
						if (mediaCaster != null && connectRequested && resolved)
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);
							
							RTPSessionDescriptionData rtpData = getStreamInfo(streamName, requestCount++);
							if(rtpData != null && rtpData.isValid())
								openRTPSession(rtpData);
							
							if (session != null)
							{
								setConnectLastSuccess(attemptTime);
								
								synchronized(stateLock)
								{
									reconnectPending = false;
								}

								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
								
								// Re-arms the port warnings for any later failure.
								portsValid = true;
								break;
							}
							else
							{
								((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
								
							}
						}
						else
						{
							synchronized(stateLock)
							{
								reconnectPending = false;
							}
							
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(						    Base64.regionMatches("",7*49)+
						e.toString());
				e.printStackTrace();
				synchronized(stateLock)
				{
					reconnectPending = false;
				}
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(			Base64.regionMatches("",44+20)+mediaCaster.hashCode()+
					"" +
					appInstance.getContextStr() + 
					"" +
					streamName + 
					Base64.regionMatches("",737/211)+
					attemptCount);


		}
	}
	
	/**
	 * Given to the data provider through getStreamInfo. A reported disconnect forces a reset only
	 * while connect is still requested.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public RTPSessionDescriptionSessionHandler()
		{
		}
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if(connectRequested)
					forceReset();
			}
		}
		
	}
	
}
