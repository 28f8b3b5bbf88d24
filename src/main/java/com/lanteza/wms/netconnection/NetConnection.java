/*
 * Client-side connection owned by an application instance. connect opens a MINA session through
 * the virtual host. Outgoing connect messages, calls and pings are built as ResponseFunction
 * objects queued on respFunctions. For connects and calls, doIdle then fires a session-idle event
 * through the session's filter chain right away. Replies are matched through callResults by
 * transaction ID and through pingResults by ping ID. The handshake value and leftover data are
 * guarded by the instance lock, and the registered-stream list by its own lock; other fields are
 * plain. Byte counters, the confirm threshold and idle-ping timing track traffic over the
 * connection's life.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class NetConnection implements INetConnection
{
	/**
	 * Step by which nextConfirmBytesReceived advances: 125000, 250000, 375000 and so on.
	 */
	public static final long CONFIRM_BYTESRECEIVED = 125000;
	/**
	 * Minimum milliseconds between the idle pings sent by checkLastIdlePing.
	 */
	public static final long IDLEPING_INTERVAL = 10000;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = -1;
	private int clientId = -1;
	private int handshake = 0;
	private byte[] leftOverData = null;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Indexed by ID, with null for slots that have no object yet. getResponseAMFObj grows the list
	 * on demand.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private int objectEncoding = 0;
	private String streamType = "live";
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOPerformance = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private int idleFrequency = 250;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	/**
	 * -1 means no idle ping has been sent, so the first checkLastIdlePing after the handshake
	 * sends one at once.
	 */
	private long lastIdlePingTime = -1;
	private long lastPingWriteId = -1;
	private long lastPacketTime = -1;
	/**
	 * Fallback ping IDs, used when the elapsed-time ID is unusable.
	 */
	private int nextPingId = 1;
	/**
	 * ping derives its IDs from this moment, and connect resets it.
	 */
	private long connectTime = System.currentTimeMillis();
	private IoSession session = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Slots 0 to 4 exist from the start. Objects for 3 and 4 are created now with the current
		// objectEncoding of 0, and that value is passed in as a plain int.
		for (int i = 0; i <= 4; i++)
			respAMFObjs.add(null);
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * A null handshakeResult keeps any handler set earlier. connectTime is reset so ping IDs count
	 * from this connect. The returned session is also stored for doIdle and close.
	 */
	public IoSession connect(String host, int port, int timeoutMS, INetConnectionCallResult handshakeResult)
	{
		if (handshakeResult != null)
			this.handshakeResult = handshakeResult;
		this.connectTime = System.currentTimeMillis();
		VHost vhost = (VHost)appInstance.getVHost();
		this.session = vhost.getNetConnectionConnection().connect(this, host, port, timeoutMS);
		return this.session;
	}

	public IoSession getSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public synchronized int getHandshake()
	{
		return handshake;
	}

	public synchronized void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public void doIdle()
	{
		IoSession session = this.session;
		// Reads the field once into a local, so the null test and the calls act on the same
		// session.
		if (session != null && session.isConnected())
			session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
	}

	public synchronized byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public synchronized void setLeftOverData(byte[] data, int offset, int len)
	{
		if (len <= 0)
		{
			leftOverData = null;
			return;
		}
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public synchronized void clearLeftOverData()
	{
		leftOverData = null;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer key, RequestFunction function)
	{
		partialFunctions.put(key, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public AMFObj getResponseAMFObj(int id)
	{
		// Pads the list with nulls up to id. An id of 7 on a five-slot list adds slots 5, 6 and 7,
		// then creates the object for 7 with the current objectEncoding.
		while (respAMFObjs.size() <= id)
			respAMFObjs.add(null);
		AMFObj amfObj = respAMFObjs.get(id);
		if (amfObj == null)
		{
			amfObj = new AMFObj(id, objectEncoding);
			respAMFObjs.set(id, amfObj);
		}
		return amfObj;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void handleCallback(RequestFunction function)
	{
		// Only logs the function's message at debug level; nothing else happens.
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + function.getMessage());
	}

	public void handlePingResult(int pingId, boolean success)
	{
		pingResults.handleResult(this, pingId, success);
	}

	public void ping(INetConnectionPingResult pingResult)
	{
		int pingId = 0;
		synchronized (this)
		{
			// The ID is normally the milliseconds since connect. If that value is zero or less, or
			// the int cast has wrapped negative, or the ID is already pending, the counter
			// nextPingId is used instead. The whole choice is made under the lock, so two
			// concurrent pings do not pick the same fresh counter value.
			pingId = (int)(System.currentTimeMillis() - connectTime);
			if (pingId <= 0 || pingResults.exists(pingId))
				pingId = nextPingId++;
		}
		// The ID is registered before the message is queued, so a reply never refers to an ID that
		// pingResults does not yet hold.
		pingResults.add(System.currentTimeMillis(), pingId, pingResult);
		// The last four bytes carry pingId big-endian; the bytes before them are fixed. A pingId
		// of 300 ends in 00 00 01 2C.
		byte[] ping = new byte[]{0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06,
				(byte)(0xff & (pingId >> 24)), (byte)(0xff & (pingId >> 16)), (byte)(0xff & (pingId >> 8)), (byte)(0xff & pingId)};
		ResponseFunction response = new ResponseFunction(this);
		response.addBytes(ping);
		respFunctions.add(response);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	public void checkLastIdlePing()
	{
		long currentTime = System.currentTimeMillis();
		// Sends at most one idle ping per IDLEPING_INTERVAL, and only once handshake has reached
		// 2. The low 32 bits of the current time fill the last four bytes in place of a ping ID,
		// so nothing is registered in pingResults.
		if (handshake >= 2 && (lastIdlePingTime < 0 || (currentTime - lastIdlePingTime) > IDLEPING_INTERVAL))
		{
			lastIdlePingTime = currentTime;
			byte[] ping = new byte[]{0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06,
					(byte)(0xff & (currentTime >> 24)), (byte)(0xff & (currentTime >> 16)), (byte)(0xff & (currentTime >> 8)), (byte)(0xff & currentTime)};
			ResponseFunction response = new ResponseFunction(this);
			response.addBytes(ping);
			respFunctions.add(response);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public void packetComplete()
	{
		// Stamps the time the latest packet finished.
		lastPacketTime = System.currentTimeMillis();
	}

	public long incrementTotalInBytes(int inc)
	{
		return totalIOPerformance.incrementMessagesIn(inc);
	}

	public long incrementTotalOutBytes(int inc)
	{
		return totalIOPerformance.incrementMessagesOut(inc);
	}

	public long incrementMediaInBytes(int inc)
	{
		return mediaIOPerformance.incrementMessagesIn(inc);
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	/**
	 * Passes a fresh clone of the totals and the previous clone to addio.addDifference, then keeps
	 * the fresh clone as the baseline for the next call. The first call passes a null baseline.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter addio)
	{
		IOPerformanceCounter cursum = totalIOPerformance.clone();
		addio.addDifference(cursum, this.lastTotalIOPerformance);
		this.lastTotalIOPerformance = cursum;
		return totalIOPerformance;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		// Each call raises the threshold by CONFIRM_BYTESRECEIVED and returns the new value, so
		// 125000 becomes 250000.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj)
	{
		// A connect always registers its callResult, so it always carries a real transaction ID.
		// It uses the same return number 3 as calls made without a stream.
		double txId = callResults.add(callResult);
		ResponseFunction response = new ResponseFunction(this);
		response.createConnectMessage("connect", txId);
		response.setRetAMFNumber(3);
		response.addBody(connectObj);
		respFunctions.add(response);
		// doIdle is called right after queuing, so the message does not wait for the next idle
		// event.
		doIdle();
	}

	public void call(String methodName, INetConnectionCallResult callResult, Object... params)
	{
		call(methodName, null, callResult, params);
	}

	public void call(String methodName, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		// Transaction ID 0 means no reply is tracked for this call.
		double txId = 0;
		if (callResult != null)
			txId = callResults.add(callResult);
		ResponseFunction response = new ResponseFunction(this);
		response.createDefaultMessage(methodName, txId);
		if (stream != null)
		{
			response.setRetAMFNumber(8);
			response.setSrc(stream.getSrc());
		}
		else
		{
			response.setRetAMFNumber(3);
			response.setSrc(0);
		}
		response.setTimecode(0);
		// AMFUtils converts each Java argument, and the results are appended to the body in order.
		// A null params array, which arises only when a caller passes one explicitly, adds no
		// body.
		AMFData[] amfParams = params == null ? null : AMFUtils.convertParams(params);
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
				response.addBody(amfParams[i]);
		}
		respFunctions.add(response);
		doIdle();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			// Duplicate registrations are ignored, with membership decided by equals.
			if (!registeredStreams.contains(stream))
				registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public void close()
	{
		// Reads the field once, so the null test and close act on the same session.
		IoSession session = this.session;
		if (session != null)
			session.close();
	}
}
