/*
 * Represents one connected session on a virtual host: it holds the session's connection state,
 * buffers inbound request data for a pooled worker, tracks the per-stream AMF channels used to
 * send responses, and performs the teardown when the session ends. Inbound buffers enter through
 * addRequestData, which appends under the worker's monitor and submits the worker to the vhost
 * thread pool if it is not already running; the worker drains them in arrival order through
 * getNextRequestData. Outgoing work is queued on respFunctions and respStreams, while each play
 * stream owns three consecutive slots in respAMFObjs (data, audio, video) starting at index 5.
 * shutdownClientInternal stops the worker first, then releases mediacaster subscriptions, the RTP
 * stream, open streams and shared objects before detaching from the application instance and the
 * I/O session. Several limits are taken from the application instance if one is set, else from the
 * vhost, else from the constants declared here.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class Client implements IClient
{
	// Step by which nextConfirmBytesReceived advances: it starts at 625500 and one call to
	// incrementNextConfirmBytesReceived moves it to 1251000.
	public static final int 			CONFIRM_BYTESRECEIVED 			= 625500;
	// Returned by getValidationFrequency only when neither an application instance nor a vhost is
	// available; the next three constants are the same kind of last-resort default for their
	// getters.
	public static final int				VALIDATIONFREQUENCY 			= 8000;
	public static final int				MAXIMUMPENDINGWRITEBYTES 		= 0;
	public static final int				MAXIMUMPENDINGREADBYTES 		= 512*1024;
	public static final int				MAXIMUMSETBUFFERTIME 			= 0;
	// Initial value of sendChunkSize; setSendChunkSize replaces it.
	public static final int				SMALLCHUNKSIZE 					= 512;
	public static final int				LARGECHUNKSIZE 					= 4096;

	// Version string reported by the peer; testFlashVersion and isFlashMediaLiveEncoder parse it,
	// and the capability caches below are computed from it on first use.
	private String						flashVer 						= Base64.regionMatches("", 94 + 94);
	// Counter handed out by incResponseIndex, which returns the current value and then advances it
	// (post-increment), so the first call returns 0.
	private int							responseIndex					= 0;
	private int							lastRequestType					= 0;
    
	
	// Guarded by its own monitor in addPlayStreams, removePlayStreams and getPlayResponse;
	// getPlayStreams returns this same list, so code iterating it from outside has to take that
	// monitor as well.
	private List<IMediaStream>			playStreams						= new ArrayList<IMediaStream>();	// List of play streams registered with this client
	// Iterated under its own monitor in getStreamSendDirectMessages, so the set of streams cannot
	// change during one pass of that loop.
	private List<IMediaStream>			publishStreams					= new ArrayList<IMediaStream>();	// List of published streams for this client
	
	// sendLock guards sendingData, a single-owner flag: canSendData claims it and doneSendData
	// gives it back.
	private Object						sendLock						= new Object();
	private boolean 					sendingData						= false;
	private IVHost						vHost							= null;
	private int		    				handshake;											        // Handshake result
	private int		   					debugDumpData					= 0;
 
	private byte[]						leftOverData					= null;						// Left over buffer, client will set it when it holds incomplete data
	private int							leftOverMissing					= 0;						// Left over missing number of bytes
	// The constructor fills indices 0 to 4 with null so the list has the same reserved prefix as
	// respAMFObjs.
	private List						reqAMFObjs						= new ArrayList();			// List of Request AFM Objects, maybe null
	// Starting inbound chunk size; setReceiveChunkSize replaces it once the peer announces another
	// size.
	private int		   					receiveChunkSize				= 128;
	private int		   					sendChunkSize					= SMALLCHUNKSIZE;

	private Map							partialFunctions				= new HashMap();			// Partial functions

	private ResponseFunctions			respFunctions					= new ResponseFunctions();	// List of response functions that have to be sent out
	private ResponseStreams				respStreams						= new ResponseStreams();	// List of response streams that have to be sent out
	
	// Indices 0 to 4 are reserved, with 3 and 4 holding shared objects created in the constructor;
	// streams take triples from index 5 upward, so a slot's index is also its channel id.
	private List<AMFObj>				respAMFObjs						= new ArrayList<AMFObj>();	// Response AMF Objects, per stream: data, audio, video

	// Maps a play stream to the first index of its triple in respAMFObjs; a missing entry means
	// the stream owns no slots.
	private Map<IMediaStream, Integer>	streamRespIndexMap				= new HashMap<IMediaStream, Integer>();
	// Control channel object built with id 5 and encoding 0; setObjectEncoding keeps its encoding
	// in step with the other response objects.
	private AMFObj						controlAMFObj					= new AMFObj(5, 0);
 	
	private byte	   					lastHandshakeByte				= 0;

	// Running totals for the whole session; the two snapshots below are separate baselines so
	// addIOPerformance and addIOPerformance2 can each add only what changed since their own
	// previous call.
	private IOPerformanceCounter 		totalIOPerformance				= new IOPerformanceCounter();
	private IOPerformanceCounter 		lastTotalIOPerformance			= null;
	private IOPerformanceCounter 		lastTotalIOPerformance2			= null;
	private IOPerformanceCounter 		mediaIOPerformance				= new IOPerformanceCounter();
	
  	// Byte threshold at which the next receipt confirmation is due, moved forward in steps of
  	// CONFIRM_BYTESRECEIVED.
  	private long						nextConfirmBytesReceived		= CONFIRM_BYTESRECEIVED;

  	private IApplicationInstance		appInstance						= null;       
  	
  	// Time of the last touch in milliseconds, read and written only under touchLock.
  	private long 						lastTouchTime 					= 0;
  	private Object				      	touchLock 						= new Object();
	private boolean						connected						= false;

	// FIFO of inbound buffers, created in the constructor and guarded by the clientWorker monitor
	// in every method that touches it.
	private List<RequestData>			requestDataList					= null;
	// Runnable that drains requestDataList on a pool thread; its monitor is also the lock for the
	// request queue and the running flag.
	private ClientWorker				clientWorker					= new ClientWorker(this);
	private int							clientId						= -1;
	private WMSProperties				properties						= new WMSProperties();
	private int							lastStreamId					= 0;

	private ClientCallResults			callResults 					= new ClientCallResults();
	private ClientPingResults			pingResults						= new ClientPingResults();	
	private List<ISharedObject>			sharedObjects					= new ArrayList<ISharedObject>();
	// Streams closed by removeOpenStreams during shutdown, independent of the play and publish
	// lists.
	private List<IMediaStream>			registeredStreams				= new ArrayList<IMediaStream>();

	// configurable properties
	private String						streamType						= FileChunk.startsWith(572 / 113, "");

	private String						ip								= FileChunk.startsWith(959 / 146, "");
	private long						connectTime						= 0;
	private long						pingRoundTripTime				= 0;

	// Flag to indicate if the client can connect or not
	private boolean 					acceptConnection 				= true;
	
	// AcceptConnecton object
	private AMFData 					acceptConnectionObj				= null;
	
	// AcceptConnecton object for redirect
	private AMFDataObj 					acceptConnectionExObj			= null;

	// Set only by redirectConnection, which distinguishes a redirect from a plain rejection when
	// acceptConnection is false.
	private boolean 					acceptConnectionExRedirect 		= false;
	
	// AcceptConnecton description
	private String 						acceptConnectionDescription 	= null;

	// AcceptConnection attributes for object
	private Map<String, AMFData>		acceptConnectionAttributes		= new HashMap<String, AMFData>();

	// Null means no fast-play settings are active; clearFastPlaySettings restores that state.
	private FastPlaySettings			fastPlaySettings				= null;
	
	// Flag to indicate that the connection is being idle validated 
	private boolean 					validatingConnection 			= false;

	// Time of the last validation, stored and returned as given.
	private long 						lastValidateTime 				= 0;
	
	// Setting this to true through setShutdownClient also runs doIdle at once.
	private boolean 					shutdownClient 					= false;
	
	// The constructor sets its connection type to 0 before anything else uses it.
	private ConnectionHolder 			connectionHolder 				= new ConnectionHolder(this);
	
	private ElapsedTimer 				elapsedTime						= new ElapsedTimer();
	
	private int 						bufferTime 						= 0;
	
	private String 						queryStr						= "";
	private String						referrer						= "";
	private String 						pageUrl 						= "";
    
	private String 						uri 							= "";

	// Defaults to 1; updateLoggingValues chooses a different set of security labels when the value
	// is 3.
	private int		 					protocol 						= 1;

	private boolean 					ssl 							= false;

	private boolean						encrypted						= false;

	private HostPort 					serverHostPort					= null;
	  	
	// Read and changed only under immediateIdleLock; clearImmediateIdle reads and resets it in one
	// step.
	private boolean						immediateIdle					= false;
	private Object						immediateIdleLock				= new Object();
	
	private IoSession					ioSession						= null;
	
	// Placeholder until the constructor copies the vhost's idle frequency; reparentClient copies
	// it again.
	private int 						idleFrequency 					= 500;
 
	private String 						streamVideoSampleAccess 		= "";
	private String 						streamAudioSampleAccess 		= "";
	private String 						streamReadAccess 				= "";
	private String 						streamWriteAccess 				= "";
	private String 						sharedObjectReadAccess 			= "";
	private String						sharedObjectWriteAccess 		= "";
	
	private ClientWriteListener			writeListener					= new ClientWriteListener(this); 
	
	private long						timebase						= 0;
	
	// Count of outstanding I/O waits plus the time the current wait was first observed; -1 means
	// no wait is being timed, and every increment or decrement restarts the timing.
	private int							waitingForIOCount				= 0;
	private Object						ioWaitLock						= new Object();
	private long						ioWaitStartTime					= -1L;

	private String						repeaterOriginUrl				= null;
	private int							objectEncoding					= 0;
	
	// Held in an AtomicReference so getRTPStream and setRTPStream exchange the reference without a
	// lock.
	private AtomicReference<RTPStream>	rtpStream						= new AtomicReference<RTPStream>(null);

	private IRTMPEncrypt				rtmpEncryptHandlerIn			= null;
	private IRTMPEncrypt				rtmpEncryptHandlerOut			= null;

	// -1 until setLastPingWriteId stores an id.
	private long						lastPingWriteId					= -1L;

	private String 						liveStreamPacketizerList 		= null;	
	private String 						liveStreamTranscoderList 		= null;	
	private int							liveRepeaterCapabilities		= 0;

	// Tri-state caches: 0 means not yet computed, a positive value means true and a negative value
	// means false.
	private int							flashVersionH264Cache			= 0;
	private int							flashVersion90115Cache			= 0;
	private int							flashVersion10Cache				= 0;
	private int							flashMediaLiveEncoderCache		= 0;
	private int							liveRepeaterCache				= 0;
	
	
	private Object fcSubscribeLock = new Object();
	// Created lazily in fcSubscribe and read or changed only while holding fcSubscribeLock.
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	
	private Map<Long, IMediaStream> 	streamCache = new HashMap<Long, IMediaStream>();
	
	private boolean						validateFMLEConnections			= false;

	private long 						lastReqChunkCounter				= 0;

	private Object						requestLock 					= new Object();

	// Created on first call to getRequestPending; the sequence number beside it starts at 1.
	private Map<Long, RequestRTMPTHolder>			requestPending			= null;
	private long 								requestRTMPTSequence	= 1;

	
	// Takes the client id and vhost as given and records the connect time used later as the base
	// for ping ids.
	public Client(IVHost vhost, int clientId)
	{
		super();
		
		this.vHost = vhost;
		this.clientId = clientId;
		requestDataList = new ArrayList<RequestData>();
				
		this.connectTime = System.currentTimeMillis();

		this.idleFrequency = vhost.getClientIdleFrequency();
		this.connectionHolder.setConnectionType(0);

		// Fills indices 0 to 4 in both lists; addRespAMFObjs searches from index 5, so these five
		// slots are never handed to a stream.
		for(int i=0; i<=4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		// Only slots 3 and 4 get objects here, each created with a channel id equal to its index
		// and the current encoding.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}
	
	// Moves the client to another vhost and refreshes only the idle frequency from it; other
	// values already copied from the old vhost are left as they are.
	public void reparentClient(IVHost vhost)	
	{
		this.vHost = vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}
	
	@NoMBean
	@Override
	public void init(IApplicationInstance appinstance)
	{
		// appInstance is stored before initClient runs, so code inside initClient can already read
		// it from this client.
		this.appInstance = appinstance;
		
        ((ApplicationInstance)appinstance).initClient(this);
		
	}

	
	@Override
	public int getClientId()
	{
		return clientId;
	}

	// Waits for the worker to finish. A worker flagged running but with no thread has been
	// submitted but not started, so the flag is just cleared. Otherwise it polls every 100 ms;
	// after 101 polls, about ten seconds, it logs the worker thread's stack, interrupts it and
	// stops waiting whether or not the worker has ended.
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;
		
		synchronized (clientWorker)
		{
			// Flag and thread are read together under the worker's monitor so they describe the
			// same moment.
			boolean locIsRunning = clientWorker.isRunning();
			Thread locWorkerThread = clientWorker.getThread();

			if (locIsRunning && locWorkerThread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.startsWith(47 - -40, "") + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		int loopCount = 0;

		while (clientWorker.isRunning())
		{
			try
			{
				// An interrupt of the waiting thread is logged and polling simply continues.
				Thread.currentThread().sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(1483 / 212, "") + e.toString());
			}

			loopCount++;
			// Bounds the wait: loopCount passes 100 after roughly 101 sleeps of 100 ms each.
			if (loopCount > 100)
			{
				Thread locWorkerThread = clientWorker.getThread();
				if(locWorkerThread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.regionMatches("", 59 - 40) + getClientId());
					
					// The stack is logged before the interrupt so it shows where the worker was
					// blocked.
					StackTraceElement[] ste = locWorkerThread.getStackTrace();

					if (ste != null)
					{
						for (int i = 0; i < ste.length; i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.startsWith(55 * 15, "") + ste[i].getClassName() + "" + ste[i].getMethodName() + Base64.regionMatches("", 53 * 9) + ste[i].getLineNumber());
						}
					}
					
					try
					{
						locWorkerThread.interrupt();
						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", -44 - -6) + e.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.regionMatches("", 753 / 251) + getClientId());
				}
					
				// Leaves the loop after one interrupt attempt without checking whether the worker
				// actually stopped.
				break;
			}
		}
	}

	
	@NoMBean
	@Override
	public int getRequestDataSize()
	{             
		int size = 0;			
		// Uses the same monitor as the producer and the consumer, so the size matches a consistent
		// state of the queue.
		synchronized(clientWorker) 
		{
			size = requestDataList.size();
		}
		return size;
	}

	@NoMBean
	@Override
	public void addRequestData(ByteBuffer buf, int pos, int len, List requestChunks)
	{
		synchronized(clientWorker) 
		{
			// Request chunks are wrapped with their buffer position and length so the worker can
			// process them later.
			requestDataList.add(new RequestData(buf, pos, len, requestChunks));
			
			// Check and start happen inside the same monitor as getNextRequestData, so at most one
			// submission is made while the worker is flagged running.
			if(!clientWorker.isRunning())
			{
				ThreadPool threadpool = vHost.getThreadPool();
				clientWorker.setRunning(true);
				threadpool.execute(clientWorker);
			}
		}
	}
	
	@NoMBean
	@Override
	public RequestData getNextRequestData()
	{
		RequestData requestData = null;
		
		synchronized(clientWorker) 
		{
			if(requestDataList.size() > 0)
			{
				// Takes the oldest entry, keeping arrival order; returns null when the queue is
				// empty.
				requestData = requestDataList.remove(0);
			}
		}
		return requestData;	
	}
	
	@NoMBean
	@Override
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}
	
	@NoMBean
	@Override
	public int getRespAFMIndex(IMediaStream stream)
	{
		// Returns -1 for a stream that has no triple; callers treat any negative index as no
		// slots.
		int idx = -1;
		try
		{
			Integer i = streamRespIndexMap.get(stream);
			if (i != null)
				idx = i;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", 62 + 103) + e.toString());
		}
		return idx;
	}
	
	@NoMBean
	@Override
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try {
			int idx = getRespAFMIndex(stream);
			if (idx >= 0)
				amfObj = respAMFObjs.get(idx+1);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", 25 - 12) + e.toString());				
		}
		return amfObj;
	}
	
	@NoMBean
	@Override
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try
		{
			int idx = getRespAFMIndex(stream);
			if (idx >= 0)
				amfObj = respAMFObjs.get(idx+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", 18 + 41) + e.toString());
		}	
		return amfObj;
	}

	@NoMBean
	@Override
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{	
		AMFObj amfObj = null;
		try
		{
			int idx = getRespAFMIndex(stream);
			if (idx >= 0)
				amfObj = respAMFObjs.get(idx+0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", 47 * 39) + e.toString());
		}
		return amfObj;
	}

	@Override
	public String getFlashVer()
	{
		return flashVer;
	}

	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	@Override
	public int getHandshake()
	{
		return handshake;
	}
	
	@NoMBean
	@Override
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	@Override
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	@Override
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	@Override
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	@Override
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	@Override
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}
	
	@NoMBean
	@Override
	public void setLastHandshakeByte(byte setLastHandshakeByte)
	{
		this.lastHandshakeByte = setLastHandshakeByte;
	}
	
	@NoMBean
	@Override
	public int getResponseIndex()
	{
		return responseIndex;
	}
	
	@NoMBean
	@Override
	public int incResponseIndex()
	{
		int index = responseIndex;
		responseIndex++;
		return index;
	}
	
	@NoMBean
	@Override
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}
	
	@NoMBean
	@Override
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}
	
	@Override
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@Override
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}
	
	// Clones the current totals, lets addio add the difference from the previous snapshot, then
	// keeps the clone as the next baseline; the live counter, not the clone, is returned.
	@NoMBean
	@Override
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter addio)
	{
		IOPerformanceCounter cursum = totalIOPerformance.clone();
		addio.addDifference(cursum, this.lastTotalIOPerformance);
		this.lastTotalIOPerformance = cursum;
		return totalIOPerformance;
	}

	@NoMBean
	@Override
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter addio)
	{
		// Same as addIOPerformance but with its own baseline, so the two aggregators do not
		// consume each other's differences.
		IOPerformanceCounter cursum = totalIOPerformance.clone();
		addio.addDifference(cursum, this.lastTotalIOPerformance2);
		this.lastTotalIOPerformance2 = cursum;
		return totalIOPerformance;
	}
	
	@Override
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	@Override
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	@Override
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	@NoMBean
	@Override
	public long incrementTotalInBytes(long inc)
	{
		return totalIOPerformance.incrementMessagesIn(inc);
	}

	@NoMBean
	@Override
	public long incrementTotalOutBytes(long inc)
	{
		return totalIOPerformance.incrementMessagesOut(inc);
	}

	@NoMBean
	@Override
	public long incrementMediaOutBytes(long inc, long incDropped)
	{
		return mediaIOPerformance.incrementMessagesOut(inc, incDropped);
	}

	@NoMBean
	@Override
	public long incrementMediaLossBytes(long inc, long incDropped)
	{
		return mediaIOPerformance.incrementMessagesLoss(inc, incDropped);
	}

	@NoMBean
	@Override
	public long incrementTotalLossBytes(long inc, long incDropped)
	{
		return totalIOPerformance.incrementMessagesLoss(inc, incDropped);
	}

	@NoMBean
	@Override
	public long incrementMediaInBytes(long inc)
	{
		return mediaIOPerformance.incrementMessagesIn(inc);
	}
		
	@NoMBean
	@Override
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	@Override
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}	
	
	@NoMBean
	@Override
	public long incrementNextConfirmBytesReceived()
	{
		// Advances by a fixed step rather than to the current byte count, so several calls may be
		// needed after a large burst of input.
		this.nextConfirmBytesReceived = this.nextConfirmBytesReceived + CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}	
	
	@NoMBean
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@NoMBean
	@Override
	public IApplication getApplication()
	{
		// Precondition: an application instance has been set through init or setAppInstance.
		return appInstance.getApplication();
	}

	@NoMBean
	@Override
	public void setAppInstance(IApplicationInstance applicationInstance)
	{
		this.appInstance = applicationInstance;
	}

	// Allocates a data, audio and video triple for a stream. It scans triples from index 5 in
	// steps of 3 for a free base slot so released triples are reused, and appends three slots when
	// none is free. Example: with a stream at 5 to 7 the list has 8 entries, the loop stops with
	// idx 8, three slots are appended and the new stream gets 8 to 10; if the stream at 5 had been
	// released, idx 5 is reused instead.
	private final void addRespAMFObjs(IMediaStream stream)
	{
		// A stream that is already registered keeps its existing triple, so adding it twice
		// allocates nothing.
		if(streamRespIndexMap.containsKey(stream)) 
			return;
		
		boolean found = false;
		int idx;
		// With only the five reserved slots the bound is 2, the loop body never runs, idx stays 5
		// and three slots are appended.
		for(idx=5; idx<=respAMFObjs.size()-3; idx+=3)
		{
			AMFObj obj = respAMFObjs.get(idx);
			if(obj == null) { found=true; break; };
		}
		if(found == false)
		{
			respAMFObjs.add(null);			
			respAMFObjs.add(null);			
			respAMFObjs.add(null);			
		}		
		streamRespIndexMap.put(stream, new Integer(idx));
		// Each object's channel id equals its index, and the current objectEncoding is applied to
		// all three.
		respAMFObjs.set(idx, new AMFObj(idx, objectEncoding));
		respAMFObjs.set(idx+1, new AMFObj(idx+1, objectEncoding));
		respAMFObjs.set(idx+2, new AMFObj(idx+2, objectEncoding));
	}
	
	// Nulls the stream's triple without shrinking the list, leaving a free base slot that
	// addRespAMFObjs can reuse.
	private final void releaseRespAMFObjs(IMediaStream stream)
	{
		try
		{
			int idx = getRespAFMIndex(stream);
			if (idx >= 0)
			{
				respAMFObjs.set(idx, null);
				respAMFObjs.set(idx+1, null);
				respAMFObjs.set(idx+2, null);
			}
			// The mapping is removed even when no triple was found, so a stale entry cannot
			// survive.
			streamRespIndexMap.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", 697 / 178) + e.toString());
		}
	}
	
	@NoMBean
	@Override
	public void addPlayStreams(IMediaStream stream)
	{
		// Slot allocation happens under the playStreams monitor, which serializes it with
		// removePlayStreams.
		synchronized (playStreams)
		{
			playStreams.add(stream);
			addRespAMFObjs(stream);
		}		
	}

	@NoMBean
	@Override
	public void getStreamSendDirectMessages()
	{
		synchronized (publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator<IMediaStream> it = publishStreams.iterator();
				while (it.hasNext())
				{
					// Each publish stream is treated as a MediaStream so its queued direct
					// messages can be processed.
					IMediaStream mediaStream = it.next();
					((MediaStream)mediaStream).processSendDirectMessages();
				}
			}
		}
	}

	@NoMBean
	@Override
	public int getPlayResponse()
	{
		int receivedFirstPacket = 0;
		synchronized (playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator<IMediaStream> it = playStreams.iterator();
				while (it.hasNext())
				{
					IMediaStream mediaStream = it.next();
					IMediaStreamPlay player = mediaStream.getPlayer();
					if(player != null)
					{
						// A stream is queued for a response only when its player's play call
						// returns true; streams without a player are skipped.
						boolean done = player.play();
						if(done)
						{
							respStreams.addStreamResponse(mediaStream);
						}
					}
				}

			}
		}
		
		return receivedFirstPacket;
	}
	

	@NoMBean
	@Override
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized (playStreams)
			{
				// Removes only the first occurrence of the stream, and the slots are released
				// whether or not the stream was in the list.
				int idx = playStreams.indexOf(stream);
				if (idx >= 0)
					playStreams.remove(idx);
				
				releaseRespAMFObjs(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(805 / 198, "") + e.toString());
		}
	}
	
	@NoMBean
	@Override
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	@Override
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}

	@NoMBean
	@Override
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(436 / 115, "") + e.toString());
		}
	}

	@NoMBean
	@Override
	public List getPublishStreams()
	{
		return publishStreams;
	}
    
	@NoMBean
	@Override
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	@Override
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}
	
	@NoMBean
	@Override
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}
	
	@NoMBean
	@Override
	public void setPartialFunctions(Map functions)
	{
		// Merges the given map into the existing one: new keys are added and equal keys
		// overwritten, nothing else is removed.
		partialFunctions.putAll(functions);
	}
	
	@NoMBean
	@Override
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}
	
	@NoMBean
	@Override
	public void addPartialFunction(Integer key, RequestFunction requestFunction)
	{
		partialFunctions.put(key, requestFunction);
	}
	
	// Shuts the RTP stream down while holding the stream's own lock, then clears the reference so
	// later calls find nothing to shut down.
	private final void shutdownRTPStream()
	{
	    RTPStream lrtpStream = getRTPStream();
	    
	    if (lrtpStream != null)
	    {
	    	synchronized(lrtpStream.getStreamLock())
	    	{
	    		lrtpStream.shutdown(new RTPRequestStatus());
	    	}
	    	setRTPStream(null);
	    }
	}
	
	// Order matters: the worker is stopped first so no request processing runs during teardown,
	// mediacaster subscriptions and the RTP stream are released before open streams are closed,
	// and the application instance is told after streams and shared objects are gone.
	@Override
	public void shutdownClientInternal()
	{
		// stop and shutdown the client worker
		stopClientWorker();
		
    // unsubscribe from streams if subscribed
    fcUnSubscribeAll();

		shutdownRTPStream();

		removeOpenStreams();
		// Logs the disconnect with status 200 and this client's id.
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.startsWith(119 + 50, ""), "", 200, getClientId()+"");

		removeFromSharedObjects();

		if(appInstance != null)
			appInstance.shutdownClient(this);
		
		// Marked disconnected only after all teardown steps above have run.
		connected = false;

		// clear response queue
		respFunctions.clear();
		
		// Write listeners are detached before the session reference is dropped.
		if(ioSession != null)
			ioSession.clearWriteListeners();
		ioSession = null;
	}

	// Only queues an empty response function; nothing in this client is torn down by this call
	// itself.
	@Override
	public void shutdownClient()
	{
		// queue an empty response function
		byte[] b = {};
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(b);
		getRespFunctions().add(resp);
	}

	@NoMBean
	@Override
	public void touch()
	{
		// Timestamps are written and read under touchLock so getTouch sees a complete value.
		synchronized (touchLock)
		{
			lastTouchTime = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	@Override
	public long getTouch()
	{
		long touchTime = 0;
		
		synchronized (touchLock)
		{
			touchTime = lastTouchTime;
		}
		
		return touchTime;
	}
	
	@NoMBean
	@Override
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	@Override
	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendingData = false;
		}
	}
	
	// Test and set under sendLock: exactly one caller gets true until doneSendData clears the
	// flag.
	@Override
	public boolean canSendData()
	{
		boolean flag = false;
		synchronized (sendLock)
		{
			if (!sendingData)
			{
				sendingData = true;
				flag = true;
			}
		}
		return flag;
	}

	@NoMBean
	@Override
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}
	
	@NoMBean
	@Override
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	@Override
	public void setLeftOverData(byte[] leftOverData, int offSet, int length)
	{
		// Same as the four-argument form with a missing count of 0.
		this.setLeftOverData(leftOverData, offSet, length, 0);
	}
	
	@NoMBean
	@Override
	public void setLeftOverData(byte[] leftOverData, int offSet, int length, int missing)
	{
		// Copies the slice, so the caller may reuse its buffer; offset 10 with length 6 copies
		// bytes 10 to 15, and a range outside the array makes arraycopy throw.
		this.leftOverData = new byte[length];
		this.leftOverMissing = missing;
		System.arraycopy(leftOverData, offSet, this.leftOverData, 0, length);
	}

	@NoMBean
	@Override
	public void clearLeftOverData()
	{
		this.leftOverData = null;
		this.leftOverMissing = 0;
	}

	@NoMBean
	@Override
	public boolean isLeftOverData()
	{
		// Null means nothing is pending; clearLeftOverData also resets the missing count to 0.
		return this.leftOverData != null;
	}
	
	@NoMBean
	@Override
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	@Override
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	@Override
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	@Override
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	@Override
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
	
	@NoMBean
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public String getStreamType()
	{
		return streamType;
	}	

	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}	
	
	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	

	@NoMBean
	@Override
	public void setAcceptConnection( boolean acceptConnection )
	{
		this.acceptConnection = acceptConnection;
	}
	
	@NoMBean
	@Override
	public void acceptConnection()
	{
		// Accepts with no result object, clearing any object set before.
		acceptConnection((AMFData)null);
	}
	
	@NoMBean
	@Override
	public void acceptConnection(String s)
	{
		acceptConnection(new AMFDataItem(s));
	}
	
	@NoMBean
	@Override
	public void acceptConnection(AMFData dataObj)
	{
		// Both the flag and the object are replaced, including with null.
		acceptConnection = true;
		acceptConnectionObj = dataObj;
	}
	
	@NoMBean
	@Override
	public void rejectConnection()
	{
		rejectConnection( (String)null, (AMFData)null);
	}
	
	@NoMBean
	@Override
	public void rejectConnection(String s)
	{
		rejectConnection( null, new AMFDataItem(s));
	}
	
	@NoMBean
	@Override
	public void rejectConnection(AMFData dataObj)
	{
		rejectConnection( null, dataObj);
	}
	
	@NoMBean
	@Override
	public void rejectConnection(String description, String s)
	{
		rejectConnection( description, new AMFDataItem(s));
	}
	
	@NoMBean
	@Override
	public void rejectConnection(String description, AMFData dataObj)
	{
		// The object and the description are replaced only when non-null, so values set by an
		// earlier call remain otherwise.
		acceptConnection = false;
		
		if ( dataObj != null )
			acceptConnectionObj = dataObj;
		
		if ( description != null )
			acceptConnectionDescription = description;
	}
	
	
	@NoMBean
	@Override
	public void redirectConnection(String redirectUrl)
	{
		redirectConnection(redirectUrl, null, (AMFData)null);
	}
	
	@NoMBean
	@Override
	public void redirectConnection(String redirectUrl, String description)
	{
		redirectConnection(redirectUrl, description, (AMFData)null);
	}

	@NoMBean
	@Override
	public void redirectConnection(String redirectUrl, String description, String s)
	{
		redirectConnection(redirectUrl, description, new AMFDataItem(s));
	}
	
	// Rejects the connection and records a redirect: the optional object and description follow
	// the rejectConnection rules, the extra object is created once and reused, and its two entries
	// hold the target URL and the number 302; a later call overwrites the same two keys.
	@NoMBean
	@Override
	public void redirectConnection(String redirectUrl, String description, AMFData dataObj)
	{
		acceptConnection = false;
		
		if ( dataObj != null )
			acceptConnectionObj = dataObj;
		
		if ( description != null )
			acceptConnectionDescription = description;
					
		if(acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();

		acceptConnectionExObj.put(Base64.regionMatches("", 509 / 126), new AMFDataItem(redirectUrl));
		acceptConnectionExObj.put(FileChunk.startsWith(200 / 38, ""), new AMFDataItem(302));
		
		acceptConnectionExRedirect = true;
	}
	
	@NoMBean
	@Override
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExRedirect;
	}

	@NoMBean
	@Override
	public IVHost getVHost()
	{		
		return this.vHost;
	}

	@Override
	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	@Override
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	@NoMBean
	@Override
	public void call(String methodName, IModuleCallResult callResult, Object... parameters )
	{
		// Plain Java arguments are converted to AMF values before queuing.
		AMFData[] params = AMFUtils.convertParams(parameters);
		callInternal(methodName, callResult, params);
	}
	
	@Override
	public void call(String methodName)
	{
		callInternal(methodName, (IModuleCallResult)null, (AMFData[])null);
	}
	
	@NoMBean
	@Override
	public void callInternal(String methodName, IModuleCallResult callResult, AMFData[] parameters)
	{
		// A transaction id of 0 is used when no callback is given; otherwise callResults issues
		// the id so the reply can be matched to the callback.
		double txId = 0;

		if(callResult != null)
			txId = callResults.add(callResult);

		ResponseFunction response = new ResponseFunction(this);
		response.createDefaultMessage(methodName, txId);
		response.setRetAMFNumber(4);
		response.setSrc(0);
		response.setTimecode(0);
		// Null parameters mean an empty body; otherwise values are appended in the given order.
		if(parameters != null)
		{
			for(int i=0; i<parameters.length; i++)
				response.addBody(parameters[i]);
		}

		getRespFunctions().add(response);
	}
	
	@NoMBean
	@Override
	public ClientCallResults getCallResults()
	{
		return callResults;
	}
	
	@NoMBean
	@Override
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	@Override
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
		
	}
	
	// Closes one stream if it is still open, holding the stream's monitor throughout. For a
	// publishing stream it queues record-stop and unpublish notices, each at most once, and then
	// stops publishing; for a play stream it removes the stream from the application instance by
	// name. It then logs and notifies the play-stop or unpublish actions. Streams without a stream
	// map are left untouched.
	public void closeOpenStream(IMediaStream stream)
	{
		if(stream == null)
			return;

		MediaStreamMap streams = stream.getStreams();
		if(streams == null)
			return;

		synchronized(stream)
		{
			if(stream.isOpen())
			{
				stream.close();
			
				if(!stream.isPlay())
				{
					AMFObj amfDataObj = null;
					double clientID = this.getClientId();
					ResponseFunctions respFunctions = this.getRespFunctions();

					// send record stop event
					if(stream.isSendRecordStopLogEvent() == true)
					{
						// The notice is built on the stream's own data AMF object and source id,
						// so it goes out on that stream's channel rather than the control channel.
						ResponseFunction response2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						response2.createDefaultMessage(FileChunk.startsWith(55 + 109, ""), 0);
						response2.setSrc(stream.getSrc());

						AMFDataObj fcdata = new AMFDataObj();
						fcdata.put(FileChunk.startsWith(98 + 87, ""), new AMFDataItem(FileChunk.startsWith(64 + 32, "")));
						fcdata.put(Base64.regionMatches("", -20 - -55), new AMFDataItem(Base64.regionMatches("", -33 - -63)));
						fcdata.put(Base64.regionMatches("", 84 + 31), new AMFDataItem(FileChunk.startsWith(18 - 21, "")+stream.getName()+""));
						fcdata.put(Base64.regionMatches("", 208 / 44), new AMFDataItem(clientID));

						response2.addBody(fcdata);
						respFunctions.add(response2);						
						
						// Clearing the flag keeps a second close from queuing the notice again.
						stream.setSendRecordStopLogEvent(false);
					}

					// send unpublish event
					if(stream.isSendPublishStopLogEvent() == true)
					{
						ResponseFunction response2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						response2.createDefaultMessage(Base64.regionMatches("", 22 + 53), 0);
						response2.setSrc(stream.getSrc());

						AMFDataObj fcdata = new AMFDataObj();
						fcdata.put(FileChunk.startsWith(-46 - -6, ""), new AMFDataItem(Base64.regionMatches("", 9 - -26)));
						fcdata.put(Base64.regionMatches("", 993 / 142), new AMFDataItem(Base64.regionMatches("", 478 / 91)));
						fcdata.put(FileChunk.startsWith(8 + 7, ""), new AMFDataItem(stream.getName()+FileChunk.startsWith(937 / 248, "")));
						fcdata.put(FileChunk.startsWith(-29 - 25, ""), new AMFDataItem(clientID));

						response2.addBody(fcdata);
						respFunctions.add(response2);
						
						// Play-side listeners hear of the unpublish before the flag is cleared.
						streams.notifyPlayUnpublish(stream);
						stream.setSendPublishStopLogEvent(false);
					}

					stream.publish();
					stream.stopPublishing();
				}
				else
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if(appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}

				
				if(stream.isPlay())
				{
					// Play-stop logging and notifications happen only once, guarded by the flag
					// that is cleared right away.
					if(stream.isSendPlayStopLogEvent() == true)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 366 / 54), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
					// The name is cleared from the stream map so the name can be published again.
					streams.clearStreamName(stream.getName(), stream);

					if(stream.isRecord())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(898 / 173, ""), "", 200, stream.getName());
					}

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(117 + 59, ""), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}

	@NoMBean
	@Override
	public void removeOpenStreams()
	{
    	// Works on a snapshot taken under the registeredStreams monitor, so streams are closed
    	// without holding that monitor and changes to the list meanwhile do not disturb the loop.
    	List<IMediaStream> registeredStreamsClone = new ArrayList<IMediaStream>();
    	synchronized(registeredStreams)
    	{
    	    registeredStreamsClone.addAll(registeredStreams);
    	}
    
    	Iterator<IMediaStream> it = registeredStreamsClone.iterator();
    	while (it.hasNext()) 
    	{
    		IMediaStream stream = it.next();
    		if(stream == null) 
    			continue;
        
    		closeOpenStream(stream);
    		
    		// Each stream is also removed from the application instance's stream map by its source
    		// id.
    		if (appInstance != null)
    		appInstance.getStreams().removeStream(this, stream.getSrc());
		}
  	}


	@NoMBean
	@Override
	public void registerSharedObject(ISharedObject so)
	{
		synchronized (sharedObjects)
		{
			// Duplicates are ignored, so each shared object appears at most once.
			if(!sharedObjects.contains(so))
				sharedObjects.add(so);
		}
	}
	
	@NoMBean
	@Override
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized (sharedObjects)
		{
			if(sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}
	
	private final void removeFromSharedObjects()
	{
		// Same snapshot pattern as removeOpenStreams: removeClient runs on a copy outside the
		// sharedObjects monitor.
		List<ISharedObject> sharedObjectsClone = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			sharedObjectsClone.addAll(sharedObjects);
		}
		
		Iterator<ISharedObject> it = sharedObjectsClone.iterator();
		while (it.hasNext()) 
		{
			it.next().removeClient(this);
		}		
	}
	
	@NoMBean
	@Override
	public void getSharedObjectUpdates()
	{
		// Unlike removal, updates are collected while holding the monitor, so registrations wait
		// until the pass finishes.
		synchronized (sharedObjects)
		{
			Iterator<ISharedObject> it = sharedObjects.iterator();
			while (it.hasNext()) 
			{
				((SharedObject)it.next()).getClientUpdates(this);
			}
		}
	}

	@Override
	public String getIp()
	{
		return ip;
	}
	
	@Override
	public void setIp(String clientIP)
	{
		this.ip = clientIP;
	}

	@NoMBean
	@Override
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	@NoMBean
	@Override
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	@NoMBean
	@Override
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	@NoMBean
	@Override
	public void updateLoggingDuration()
	{
		// Stores the elapsed time divided by 1000.0, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 47 - 39), new Double(elapsedTime.getTime()/1000.0));
	}

	@NoMBean
	@Override
	public void clearLoggingValues()
	{
		// Removes the twelve global log values in one pass; the values set in updateLoggingValues
		// are removed here.
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(23 - -38, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 101 + 67));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(41 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 665 / 148));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(27 * 27, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 15 * 7));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(63 - 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 874 / 132));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(23 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 11 * 17));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(53 * 59, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 697 / 159));
	}
	
	// Copies this client's identity into the global log context: application names only when an
	// instance is set, then vhost, address, security label, URI pieces, version, id, server
	// address and byte totals. Protocol 3 picks from one set of three labels and any other value
	// from another, with ssl checked before encrypted.
	@NoMBean
	@Override
	public void updateLoggingValues()
	{
		if(appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(29 - -3, ""),appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(803 / 131, ""),appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(45 * 5, ""),getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(102 + 7, ""),getIp());
		if(this.protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(1255 / 222, ""),this.ssl?FileChunk.startsWith(1152 / 252, ""):this.encrypted?FileChunk.startsWith(-50 - -38, ""):FileChunk.startsWith(3 * 47, ""));
		else 
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(417 / 113, ""),this.ssl?Base64.regionMatches("", 102 - 44):this.encrypted?Base64.regionMatches("", 6 - 25):Base64.regionMatches("", 133 / 44));

		String uri = this.getUri();
		String qr = this.getQueryStr();
		// The query string is appended to the logged URI only when it is non-empty; the bare URI
		// is logged separately as well.
		if(qr.length() > 0) uri+=""+qr;
		String ur = this.getReferrer();if(ur == null) ur="";ur.replace("",FileChunk.startsWith(374 / 81, ""));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(60 + 59, ""),uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 1215 / 227),this.getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(51 - -8, ""),qr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(607 / 176, ""),ur);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 65 + 116),this.getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -25 - -35),new Integer(this.getClientId()));
		// Server address and port are logged as null when no host and port are known.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(360 / 78, ""),this.getServerHostPort()==null?null:this.getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(47 - -19, ""),this.getServerHostPort()==null?null:new Integer(this.getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(23 * 35, ""),new Long(this.totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -2 + 64),new Long(this.totalIOPerformance.getMessagesInBytes()));
	}
	
	@Override
	@NoMBean
	public void setThreadContext()
	{
		Thread locThread = Thread.currentThread();
		// Attaches the client only when the current thread is a vhost worker thread; other threads
		// are left unchanged.
		if(locThread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)locThread).setClient(this);
		}		

	}
	
	
	@Override
	@NoMBean
	public int ping(IModulePingResult pingResult)
	{
		// The ping id is the time since connect taken modulo 2^32 and cast to int, so 1500 ms
		// gives id 1500 and 4294967301 ms wraps to id 5; values at or above 2^31 become negative.
		long t = System.currentTimeMillis() - connectTime;
		int id = (int)(t%4294967296L & 0xffffffffL);
		
		// On a clash with a pending ping, the time is moved forward one millisecond at a time
		// until the id is free.
		while(pingResults.exists(id))
		{
			t++;
			id = (int)(t%4294967296L & 0xffffffffL);
		}
		
		byte[] b = {};
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(b);
		// An empty response is queued, then the time, id and callback are recorded for matching
		// and timeout checks.
		getRespFunctions().add(resp);
		
		pingResults.add(t, id, pingResult);
		
		return id;
	}
	
	@NoMBean
	@Override
	public void handlePingResult(int id, boolean result)
	{
		pingResults.handleResult(this, id, result);
	}

	@NoMBean
	@Override
	public void checkPingTimeout()
	{
		// Timeouts are checked only when the session has no unsent bytes; without a session the
		// count is taken as 0.
		long bytesWaiting = (ioSession == null?0:ioSession.getMessageBytesWaiting());
		
		if(bytesWaiting == 0)
		{
			long t = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, t);
		}
	}

	@Override
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	
	@Override
	public void setLastValidateTime(long ms)
	{
		this.lastValidateTime = ms;
	}
	
	@Override
	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}
	
	@Override
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return this.shutdownClient;
	}
	
	@Override
	public void setShutdownClient(boolean shutdownClient)
	{
		// Setting true runs an idle pass at once; setting false just clears the flag.
		this.shutdownClient = shutdownClient;
		if(shutdownClient)
			doIdle();
	}
	
	@Override
	public long getConnectTime()
	{
		return this.connectTime;
	}

	@Override
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	@Override
	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@Override
	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		callResults.setResultIndex(startIndex);
	}

	@Override
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}
	
	
	@Override
	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}
	
	@Override
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	@Override
	public File getStreamFile(String entryName)
	{
		return getStreamFile(entryName, Base64.regionMatches("", 53 * 61), false);
	}

	@Override
	public File getStreamFile(String entryName, String extension)
	{
		return getStreamFile(entryName, extension, false);
	}

	// Builds the file for a stream entry under the application's storage path and returns null if
	// the result would resolve outside that directory. With makeDirectory, every component but the
	// last is created in turn and each is checked against the storage directory before use; a
	// failed mkdir is ignored. Requires an application instance to be set.
	public File getStreamFile(String entryName, String extension, boolean makeDirectory)
	{
		entryName = entryName.replace("", "");

		String[] eps = entryName.split(Base64.regionMatches("", 655 / 109));
		
		String storagePath = this.getAppInstance().getStreamStoragePath();
		File storageDir = new File(storagePath + File.separatorChar);
		
		File file = new File(storagePath + File.separatorChar + entryName + "" + extension);
		if(!isWithinDirectory(storageDir, file))
			return null;
		
		// make necessary directories
		if(makeDirectory && eps.length > 1)
		{
			String basePath = storagePath;
			for(int i=0; i<eps.length-1; i++)
			{
				basePath+=File.separatorChar+eps[i];
				File path = new File(basePath);
				if(!isWithinDirectory(storageDir, path))
					return null;
				if(!path.exists()) 
				{
					try
					{
						path.mkdir();
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		
		return file;
	}
	
	// Compares canonical paths with a trailing separator on the base, so base /data/st rejects
	// /data/stx/f even though the text prefix matches; any IOException counts as outside.
	private static boolean isWithinDirectory(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			if(!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	@Override
	public int getBufferTime()
	{
		return this.bufferTime;
	}
	
	@Override
	public void setBufferTime(int ms)
	{
		this.bufferTime = ms;
	}
	
	@NoMBean
	public AMFObj getResponseAMFObj(int audioVideo)
	{
		// Indexes the list directly, so an index past its end throws IndexOutOfBoundsException.
		return respAMFObjs.get(audioVideo);
	}


	@Override
	public String getQueryStr()
	{
		return queryStr;
	}

	@Override
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	@Override
	public String getReferrer()
	{
		return referrer;
	}
	
	@Override
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	@Override
	public String getPageUrl()
	{
		return pageUrl;
	}

	@Override
	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}
	
	@Override
	public String getUri()
	{
		return uri;
	}

	@Override
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	public int getProtocol()
	{
		return this.protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	  
	@Override
	public boolean isSecure()
	{
		// True when either TLS or protocol-level encryption is in use.
		return ssl || encrypted;
	}

	@Override
	public boolean isSSL()
	{
		return ssl;
	}
	
	@Override
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
		
	@Override
	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}
	
	@NoMBean
	@Override
	public boolean clearImmediateIdle()
	{
		// Reads and resets in one locked step, so only one caller sees a given true value.
		boolean hasImmediateIdle = false;
		
		synchronized(immediateIdleLock)
		{
			hasImmediateIdle = this.immediateIdle;
			this.immediateIdle = false;
		}
		
		return hasImmediateIdle;
	}
	
	
	@NoMBean
	@Override
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	@Override
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
    

	/*
	 * client idle handling
	 */
	@NoMBean
	@Override
	public void doIdle()
	{			
		// The field is read once into a local, so later steps use the same session even if
		// setIoSession changes it meanwhile.
		IoSession session = this.ioSession;
		if(session != null)
		{
			touch();

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(31 * 29, ""));
			
			boolean fireIdle = false; 
			
			if(sessionInfo != null)
			{
				// Decided under the session's monitor: while a handler is active (count above 0) a
				// null entry is queued on the session info instead of firing idle directly.
				synchronized(session)
				{
					if(sessionInfo.getInHandler() > 0)
					{
						sessionInfo.addMessageQueue(null);
					}
					else
						fireIdle = true;
				}
				
					
			}
			else
			{
				// Without session info there is no handler count to consult, so idle is fired
				// directly.
				fireIdle = true;
			}
		    
			// The idle count is increased and the client touched whether or not the event was
			// fired here.
			if(fireIdle) 
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);

			((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();	
		}

	}
	
	
	@Override
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	@Override
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	@Override
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	@Override
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@NoMBean
	@Override
	public void addAcceptConnectionAttribute(String name, AMFDataObj amfDataObj)
	{
		acceptConnectionAttributes.put(name, amfDataObj);
	}

	@NoMBean
	@Override
	public void addAcceptConnectionAttribute(String name, String value)
	{
		acceptConnectionAttributes.put(name, new AMFDataItem(value));
	}

	@Override
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	@Override
	public long getTimebase()
	{
		return timebase;
	}

	@Override
	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	@Override
	public void incWaitingForIOCount()
	{
		// Every change to the count restarts the timing, so the timeout measures time since the
		// last change.
		synchronized(ioWaitLock)
		{
			waitingForIOCount++;
			ioWaitStartTime = -1;
		}
	}

	@Override
	public void decWaitingForIOCount()
	{
		synchronized(ioWaitLock)
		{
			waitingForIOCount--;			
			ioWaitStartTime = -1;
		}
	}

	// Returns whether any I/O wait is outstanding. The first call with a nonzero count starts the
	// timer; a later call more than 60000 ms after that logs a warning with the elapsed time.
	// Example: timer started at 0, called at 61000, warns with 61000. The timer is not reset after
	// warning, so every later call warns again until the count changes. A negative count also
	// counts as waiting.
	@Override
	public boolean isWaitingForIO()
	{
		long ioWaitTime = -1;
		boolean ioWaitTimeout = false;
		int waitTimeoutValue = 60000;
		boolean waiting;
		synchronized(ioWaitLock)
		{
			if(waitingForIOCount > 0)
			{
				long tstamp = System.currentTimeMillis();
				
				if(ioWaitStartTime < 0)
					ioWaitStartTime = tstamp;
				else
				{
					if((tstamp-ioWaitStartTime) > waitTimeoutValue) 
					{
						ioWaitTimeout = true;
						ioWaitTime = tstamp - ioWaitStartTime;
					}
					
				}
			}
			
			waiting = waitingForIOCount != 0;
		}
		
		// The warning is logged after leaving ioWaitLock so logging does not hold the lock.
		if(ioWaitTimeout)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches("", 338 / 59)+clientId+FileChunk.startsWith(32 - -53, "")+ioWaitTime);

		return waiting;
	}
	
	@Override
	public String getRepeaterOriginUrl()
	{
		// A URL set on the client wins; otherwise the application instance's value is used if an
		// instance exists.
		String rouri = repeaterOriginUrl;
		if(rouri == null && this.appInstance != null)
			rouri = this.appInstance.getRepeaterOriginUrl();
		return rouri;
	}

	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	@Override
	public int getPingTimeout()
	{
		// Falls back from application instance to vhost to 12000 when neither exists; the next
		// four getters follow the same order with their own constants.
		if(appInstance != null)
			return appInstance.getPingTimeout();
		else if(vHost != null)
			return vHost.getPingTimeout();
		else
			return 12000;
	}

	@Override
	public int getValidationFrequency()
	{
		if(appInstance != null)
			return appInstance.getValidationFrequency();
		else if(vHost != null)
			return vHost.getValidationFrequency();
		else
			return VALIDATIONFREQUENCY;
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		if(appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if(vHost != null)
			return vHost.getMaximumPendingWriteBytes();
		else
			return MAXIMUMPENDINGWRITEBYTES;
	}

	@Override
	public int getMaximumPendingReadBytes()
	{
		if(appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if(vHost != null)
			return vHost.getMaximumPendingReadBytes();
		else
			return MAXIMUMPENDINGREADBYTES;
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		if(appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if(vHost != null)
			return vHost.getMaximumSetBufferTime();
		else
			return MAXIMUMSETBUFFERTIME;
	}

	
	@Override
	public boolean isLiveRepeater()
	{
		// Compared against a fixed string only on first use; the result is cached as 1 or -1 and
		// never recomputed.
		if(liveRepeaterCache == 0)
			liveRepeaterCache = referrer.equals(Base64.regionMatches("", 1137 / 246)) ? 1 : -1;
		return liveRepeaterCache > 0;
	}

	@Override
	public boolean isFlashVersionH264Capable()
	{
		if(flashVersionH264Cache == 0)
		{
			// A result of 0 is stored as 1 so the cache counts as computed and reads as true; -1
			// is kept as false.
			flashVersionH264Cache = testFlashVersion(new int[]{});
			if(flashVersionH264Cache == 0)
				flashVersionH264Cache = 1;
		}
		return flashVersionH264Cache > 0;
	}
	
	@Override
	public boolean isFlashVersion90115()
	{
		if(flashVersion90115Cache == 0)
		{
			flashVersion90115Cache = testFlashVersion(new int[]{});
			if(flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		return flashVersion90115Cache > 0;
	}

	@Override
	public boolean isFlashVersion10()
	{
		if(flashVersion10Cache == 0)
		{
			flashVersion10Cache = testFlashVersion(new int[]{});
			if(flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		return flashVersion10Cache > 0;
	}
	
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		if(flashMediaLiveEncoderCache == 0)
		{
			String cflashVer = getFlashVer();
			if(cflashVer != null)
			{
				// A match with this value returns false without filling the cache, so later calls
				// test the version again; a null version also leaves the cache at 0.
				if(cflashVer.equals(FileChunk.startsWith(59 * 33, "")))
					return false;
					
				flashMediaLiveEncoderCache = cflashVer.startsWith(FileChunk.startsWith(1247 / 250, ""))||cflashVer.startsWith(Base64.regionMatches("", -9 - -17)) ? 1 : -1;
			}
		}
		
		return flashMediaLiveEncoderCache > 0;
	}

	// Returns -1 when there is no second space-separated token; otherwise splits that token into
	// parts and compares them pairwise with check, returning 1 or -1 at the first numeric
	// difference and 0 when no difference is found. Non-numeric parts are skipped. Example: parts
	// 10, 0, 32 against check 10, 1 gives -1 at the second part.
	@Override
	public int testFlashVersion(int[] check)
	{
		int rc = -1;
		
		String fv = getFlashVer();
		
		if(fv != null)
		{  
			fv = fv.trim();
			if(fv.length() > 0)
			{
				String[] versions = fv.split(" ");
				if(versions.length >= 2)
				{
					fv = versions[1].trim();
					if(fv.length() > 0)
					{
						versions = fv.split(Base64.regionMatches("", 501 / 95));
						
						rc = 0;
						
						// Only as many parts as both arrays hold are compared, so an empty check
						// returns 0 once a version token is present.
						for(int idx=0; idx<Math.min(check.length, versions.length); idx++)
						{
							try
							{
								int v = Integer.parseInt(versions[idx]);
								if(v < check[idx])
								{
									return -1;
								}
								else if(v > check[idx])
								{
									return 1;
								}
							}
							catch( Exception e ) {
								continue;
							}
						}
					}
				}
			}
		}

		return rc;
	}

	
	@Override
	public boolean isObjectEncodingAMF3()
	{
		// Any value other than 0 counts as AMF3.
		return objectEncoding != 0;
	}

	@Override
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	@Override
	public void setObjectEncoding(int objectEncoding)
	{
		// The new encoding goes to the control object and every response object that exists now;
		// triples allocated later take it from this field.
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj obj: respAMFObjs)
		{
			if(obj == null) continue;
			obj.setObjectEncoding(objectEncoding);
		}
	}

	@Override
	public int getObjectEncoding()
	{
		return objectEncoding;
	}
	
	@Override
	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}
	
	@Override
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}
	
	@Override
	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return this.rtmpEncryptHandlerIn;
	}

	@Override
	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	@Override
	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return this.rtmpEncryptHandlerOut;
	}

	@Override
	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	@Override
	public boolean isEncrypted()
	{
		return encrypted;
	}

	@Override
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	@Override
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	@Override
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@Override
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@Override
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return this.acceptConnectionExObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	@Override
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}
	
	@Override
	public void setAcceptConnectionDescription( String acceptConnectionDescription )
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public int getLiveRepeaterCapabilities()
	{
		return this.liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
		
	// One entry per subscribed stream name: a reference count and the acquired mediacaster stream
	// items, one item added per successful subscribe.
	class FCSubscribeHolder
	{
		String key = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	@Override
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	
	@Override
	public void fcSubscribe(String streamName, String mediaCasterName)
    {
		boolean mapMediaCasterName = false;
		// The stream type name starts from a fixed default and is replaced by the client's stream
		// type when one is set.
		String streamTypeName = FileChunk.startsWith(13 * 59, "");
			
		String streamType = this.getStreamType();
		if(streamType != null)
			streamTypeName = streamType;
		
		// Requires an application instance; an unknown stream type leaves the mediacaster name as
		// passed and name mapping off.
		StreamItem streamItem = this.appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamItem != null)
		{
			// With no name given, the stream type's property is used as the default and the
			// application instance's stream property, if present, overrides it.
			if(mediaCasterName == null) 
			{
				// first check stream type
				String streamItemMC = streamItem.getProperties().getPropertyStr(Base64.regionMatches("", 61 * 33), mediaCasterName);
				// use stream type to lookup mediacaster from applicationinstance 
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.regionMatches("", 628 / 160), streamItemMC);
			}
					
			// set flag for mapping mediacaster names
			mapMediaCasterName = streamItem.getProperties().getPropertyBoolean(Base64.regionMatches("", 682 / 100), mapMediaCasterName);
		}

		fcSubscribe(streamName, mediaCasterName, mapMediaCasterName);
    }
		
		// Acquires a mediacaster stream for the name and records it for later release. Acquisition
		// runs under the mediacaster map's write lock, and an unknown mediacaster name acquires
		// nothing; only a successful acquire is recorded in a holder, under fcSubscribeLock.
		@Override
		public void fcSubscribe(String streamName, String mediaCasterName, boolean mapMediaCasterName)
    {
			// map the stream name if it has translation properties
			if(mapMediaCasterName)
				streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
					
			MediaCasterStreamItem  mediaCasterStream = null;
			if(mediaCasterName != null)
			{
				// acquire lock to add mediacaster stream
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				WMSReadWriteLock lock = mediaCasterStreams.getLock();
				lock.writeLock().lock();
				try
				{
					MediaCasterItem mediaCaster = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
					if(mediaCaster != null)
					{
						mediaCasterStream =  mediaCasterStreams.acquire(streamName, mediaCaster);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", 11 * 63)+e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}

			// Bookkeeping happens after the write lock is released, so the two locks are not held
			// together here.
			if(mediaCasterStream != null)
			{
				synchronized(fcSubscribeLock)
				{
					if(fcSubscribeHolders == null)
						fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();

					FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
					if(fcSubscribeHolder == null)
					{
						fcSubscribeHolder = new FCSubscribeHolder();
						fcSubscribeHolder.key = streamName;
						fcSubscribeHolder.mediaCasterName = mediaCasterName;
						fcSubscribeHolders.put(fcSubscribeHolder.key, fcSubscribeHolder);
					}
					
					// increment the reference count
					fcSubscribeHolder.refCount++;
					// add stream to list
					fcSubscribeHolder.items.add(mediaCasterStream);
				}
			}
    }

	@Override
  public void fcUnSubscribeAll()
  {
    // Items are collected and the holders emptied under fcSubscribeLock, then released outside it
    // under the mediacaster write lock, so the two locks are never held at once.
    List<MediaCasterStreamItem> itemsToRelease = new ArrayList<MediaCasterStreamItem>();
		
		synchronized(fcSubscribeLock)
		{
			if(fcSubscribeHolders != null)
			{
				for(FCSubscribeHolder fcSubscribeHolder : fcSubscribeHolders.values())
				{
			    itemsToRelease.addAll(fcSubscribeHolder.items);
			    fcSubscribeHolder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}
		
		if(itemsToRelease.size() > 0)
    {
      // acquire lock to release mediacaster streams
      MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
      WMSReadWriteLock lock = mediaCasterStreams.getLock();
      lock.writeLock().lock();
      try
      {
        for(MediaCasterStreamItem mci : itemsToRelease)
          mci.release();
      }
      catch(Exception e)
      {
        WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(267 / 39, "")+e.toString());
        e.printStackTrace();
      }
      finally
      {
        lock.writeLock().unlock();
      }
    }
  }

  @Override
	public void fcUnSubscribe(String streamName)
    {
		boolean mapNames = false;
		// Resolves the stream type the same way as fcSubscribe, but only to read the name-mapping
		// flag.
		String streamTypeName = FileChunk.startsWith(13 - 26, "");
		
		String streamType = this.getStreamType();
		if(streamType != null)
			streamTypeName = streamType;
		
		StreamItem streamItem = this.appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if(streamItem != null)
			mapNames = streamItem.getProperties().getPropertyBoolean(FileChunk.startsWith(29 - -17, ""), mapNames);
		
		fcUnSubscribe(streamName, mapNames);
    }

	// Decrements the holder's count and releases its oldest recorded item, so repeated subscribes
	// are undone one per call. The holder stays in the map even when its count reaches zero, and a
	// name never subscribed releases nothing.
	@Override
	public void fcUnSubscribe(String streamName, boolean mapMediaCasterName)
  {
		// map the stream name if it has translation properties
		if(mapMediaCasterName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem  mediaCasterStream = null;
		
		synchronized(fcSubscribeLock)
		{
			if(fcSubscribeHolders != null)
			{
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if(fcSubscribeHolder != null)
				{
					// decrement reference count
					fcSubscribeHolder.refCount--;
					if(fcSubscribeHolder.items.size() > 0)
						mediaCasterStream = fcSubscribeHolder.items.remove(0);
				}
			}
		}
		
		if(mediaCasterStream != null)
		{
			// acquire lock to release mediacaster stream
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				// Release happens outside fcSubscribeLock under the mediacaster write lock,
				// matching the lock order used in fcSubscribe.
				mediaCasterStream.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches("", 55 * 23)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	@Override
	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	@Override
	public boolean isValidateFMLEConnections()
	{
		return this.validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	@Override
	public long incAndGetLastReqChunkCounter()
	{
		// Pre-increment: starting from 0 the first call returns 1.
		lastReqChunkCounter++;
		
		return lastReqChunkCounter;
	}
	
	@Override
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	@Override
	public void setLastReqChunkCounter(long count)
	{
		lastReqChunkCounter = count;		
	}
	
	@Override
	public Object getRequestLock()
	{
		return requestLock;
	}
	
	@Override
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		// Created on first request, so the map exists for every caller after that.
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		
		return requestPending;
	}
	
	@Override
	public long getRequestRTMPTSequence()
	{
		return this.requestRTMPTSequence;
	}

	@Override
	public void setRequestRTMPTSequence(long seq)
	{
		this.requestRTMPTSequence = seq;
	}

}
