/*
 * Holds the state of one media stream and builds the status messages it sends to its client.
 * Sizes, byte counters, timecodes, the name and the play, record and append flags are guarded by
 * `lock`, and play operations are forwarded to an attached player. Each send* method builds
 * ResponseFunction objects: with no output stream they are queued on the client's response list,
 * otherwise they are written at the client's chunk size and the byte count is returned. send
 * broadcasts a serialized call and runs local callbacks at once, while sendDirect queues it for
 * processSendDirectMessages. Listener sets, DVR map and transcoder map each have their own lock,
 * and init must run before anything that uses `parent`.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply publish and trim and may override the empty hooks (reset, idle, the
 * start*Packet methods and the codec-config accessors). The methods here keep the shared state and
 * build the outgoing messages.
 */
public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";

	/**
	 * Type codes accepted by sendControlBytes. Any other value, including 2, matches no case, so
	 * nothing is sent and 0 is returned.
	 */
	public static final int SEND_CONTROL0=0;
	public static final int SEND_CONTROL1=1;
	public static final int SEND_CONTROL3=3;
	public static final int SEND_CONTROL4=4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Numeric id of this stream on its connection. Every outgoing message is stamped with it
	 * through setSrc, and it is also embedded in seek description text and used by
	 * getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * Declared size of the packet currently arriving on each channel. add*Data compares the
	 * running byte counters against these to detect when a packet is complete.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Latest timecodes per channel. The larger of the audio and video values stamps messages
	 * injected by send and processSendDirectMessages.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type for the current data packet. processSendDirectMessages rewrites it to 15 for
	 * AMF3-encoded messages and to 18 otherwise.
	 */
	protected int dataType = 18;

	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;

	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;

	/**
	 * Play window set by setName. playLen starts at -1.0, and the short setName overloads pass
	 * playStart -2.0 with playLen -1.0.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected String ext = Base64.regionMatches("", 397 / 118);
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;

	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = FileChunk.startsWith(657 / 156, "");
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * Raw map from a function name to an IMediaStreamCallback. It is not synchronized, and
	 * handleCallback casts whatever is stored for the name.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * Both listener sets are guarded by their own monitor. The notify methods copy them before
	 * calling out, so a listener may add or remove listeners while being notified.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far for the current packet on each channel. A counter goes back to 0 only
	 * when it exactly equals the declared size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;

	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * Queue filled by sendDirectInternal and drained by processSendDirectMessages, guarded by
	 * sendDirectLock. It is null whenever nothing is pending.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();

	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;

	/**
	 * The transcoder and DVR maps are created lazily inside their locks and stay null until the
	 * first put.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected long tss = 0;

	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Guards the per-channel sizes, counters and timecodes, the name fields and the record, play
	 * and append flags. The receive* flags use the object monitor instead.
	 */
	protected Object lock = new Object();

	/**
	 * Hook run by close after the player is closed; it does nothing here.
	 */
	protected void reset()
	{

	}

	/**
	 * Precondition: streams must not be null, because its app instance is read at once. The given
	 * properties are cloned into this stream's own set first, and then the app instance's stream
	 * properties are cloned into the same set.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		parent = streams;
		this.src = src;

		WMSProperties.cloneProperties(properties, this.properties);

		IApplicationInstance appInstance = parent.getAppInstance();

		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);

		// The append flag is read from the merged properties, with the current field value as the
		// default when the key is absent.
		isAppend = this.properties.getPropertyBoolean(Base64.regionMatches("", 37 * 31), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * The new value is also pushed to the player when one is attached, so later playback uses it.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;

		if (player != null)
			player.setBufferTime(bufferTime);

	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * Reads go through the same lock as the setters so that another thread sees the latest size.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}

	/**
	 * Empty packet-start hooks. processSendDirectMessages calls startDataPacket after setting the
	 * data size and before feeding the bytes.
	 */
	@Override
	public void startAudioPacket()
	{
	}

	@Override
	public void startVideoPacket()
	{
	}

	@Override
	public void startDataPacket()
	{
	}


	public void setAudioSize(int audioSize)
	{
		synchronized(lock)
		{
			this.audioSize = audioSize;
		}
	}

	public void setVideoSize(int videoSize)
	{
		synchronized(lock)
		{
			this.videoSize = videoSize;
		}
	}

	public void setDataSize(int dataSize)
	{
		synchronized(lock)
		{
			this.dataSize = dataSize;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Delegates to the full setName with no original name, a fixed extension, an empty query
	 * string, playStart -2.0, playLen -1.0 and transition 1.
	 */
	public void setName(String name)
	{
		setName(name, null, Base64.regionMatches("", 57 * 7), "", -2.0, -1.0, 1);

	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, "", -2.0, -1.0, 1);
	}

	/**
	 * Changes only the stored name. Unlike setName it neither registers the name with the stream
	 * map nor informs the player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}

	}

	/**
	 * Forwards to the player only. The stored name, extension and play window stay unchanged, and
	 * the call does nothing without a player.
	 */
	public void switchName(String streamName, String origStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(streamName, origStreamName, ext, queryStr, playStart, playLen, playTransition);

	}
	
	public void stopName(String streamName, String origStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(streamName, origStreamName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * For a non-play stream the name is first registered with the stream map. The six fields are
	 * then updated together under the lock so readers never see a mixed set. Finally the change is
	 * forwarded to the player outside the lock.
	 */
	public void setName(String streamName, String origStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, streamName);

		synchronized(lock)
		{
			this.name = streamName;
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr=queryStr;
		}

		if (player != null)
			player.setName(streamName, origStreamName, ext, queryStr, playStart, playLen, playTransition);

	}

	/**
	 * Steps in order: remove this stream from the app instance's play streams, shut down and drop
	 * the player, then release the name in the stream map for non-play streams. That last step
	 * calls parent directly, so a non-play stream must have been initialised.
	 */
	@SuppressWarnings("unchecked")
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();
		player = null;

		if (!isPlay)
			parent.clearStreamName(name, this);

	}


	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}

	}

	public void setAudioTC(long audioTC)
	{
		synchronized(lock)
		{
			this.audioTC = audioTC;
		}
	}

	/**
	 * With absolute set, the timecode replaces the stored one; otherwise it is added as a delta.
	 * For example, audioTC 1000 with setAudioTC(40, false) gives 1040.
	 */
	public void setAudioTC(long timecode, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
				audioTC = timecode;
			else
				audioTC += timecode;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}

	}

	/**
	 * Same absolute-or-delta rule as setAudioTC(long, boolean), applied to the data timecode.
	 */
	public void setDataTC(long timecode, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
				dataTC = timecode;
			else
				dataTC += timecode;
		}
	}

	public void setDataTC(long timecode)
	{
		synchronized(lock)
		{
			dataTC = timecode;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}

	}

	/**
	 * Same absolute-or-delta rule, applied to the video timecode. For example, 2000 with a delta
	 * of 33 gives 2033.
	 */
	public void setVideoTC(long timecode, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
				videoTC = timecode;
			else
				videoTC += timecode;
		}
	}

	public void setVideoTC(long videoTC)
	{
		synchronized(lock)
		{
			this.videoTC = videoTC;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}

	}

	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}

	}

	public void setPlay(boolean isPlay)
	{
		synchronized(lock)
		{
			this.isPlay = isPlay;
		}
	}

	/**
	 * Base streams always report idle; subclasses can override this.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return (client == null) ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{

	}

	/**
	 * Passes a null stream, so the message is queued on the client and 0 is returned.
	 */
	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Requires a client, because its response list and id are read before anything else. The body
	 * holds fixed status fields, a description containing the stream name and the client id. When
	 * written directly, the client is cast to Client to get its chunk size.
	 */
	public int sendPlayReset(java.io.OutputStream s, String streamName)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(FileChunk.startsWith(34 + 86, ""), 0.0);
		response.setSrc(src);

		AMFDataObj responseObj = new AMFDataObj();
		responseObj.put(Base64.regionMatches("", 97 - 25), new AMFDataItem(Base64.regionMatches("", 31 * 57)));
		responseObj.put(FileChunk.startsWith(3 * 43, ""), new AMFDataItem(Base64.regionMatches("", 29 * 59)));
		responseObj.put(Base64.regionMatches("", 7 + 86), new AMFDataItem(Base64.regionMatches("", 882 / 145)+streamName+""));
		responseObj.put(FileChunk.startsWith(18 - 35, ""), new AMFDataItem(clientId));

		response.addBody(responseObj);

		if (s == null)
		{
			respFuncs.add(response);
		}
		else
		{
			bytes += response.write(s, true, ((Client)this.client).getSendChunkSize());
		}

		return bytes;
	}

	public byte[] getBurstStartStop(boolean start)
	{
		int burstType = start ? 32 : 31;
		return new byte[]{};
	}


	/**
	 * Picks the byte sequence for the type code. An unknown code leaves bytes null, so nothing is
	 * queued or written. With no output stream the message is queued only if a client exists, and
	 * 0 is returned in that case.
	 */
	public int sendControlBytes(int type, OutputStream s)
	{
		byte bytes[] = null;
		int sentBytes = 0;

		switch(type)
		{
			case SEND_CONTROL0:
				bytes = new byte[]{};
			break;
			case SEND_CONTROL1:
				bytes = new byte[]{};
			break;
			case SEND_CONTROL3:
				bytes = new byte[]{};
			break;
			case SEND_CONTROL4:
				bytes = new byte[]{};
			break;
		}

		if (bytes != null)
		{
			ResponseFunction callbackControl = new ResponseFunction(getClient());
			callbackControl.addBytes(bytes);

			if (s == null)
			{
				IClient t = getClient();
				if (t != null)
				{
					t.getRespFunctions().add(callbackControl);
				}
			}
			else
			{
				sentBytes += callbackControl.write(s, ((Client)this.client).getSendChunkSize());
			}
		}

		return sentBytes;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Same queue-or-write pattern as sendPlayReset. This body also carries the stream name as its
	 * own field besides the description that embeds it.
	 */
	public int sendStreamNotFound(java.io.OutputStream s, String streamName)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(Base64.regionMatches("", 55 * 37), 0.0);
		response.setSrc(src);
		AMFDataObj responseObj = new AMFDataObj();
		responseObj.put(FileChunk.startsWith(63 * 55, ""), new AMFDataItem(Base64.regionMatches("", 17 - -46)));
		responseObj.put(FileChunk.startsWith(317 / 94, ""), new AMFDataItem(FileChunk.startsWith(289 / 74, "")));
		responseObj.put(FileChunk.startsWith(-36 - 14, ""), new AMFDataItem(Base64.regionMatches("", 611 / 95)+streamName+FileChunk.startsWith(51 + 61, "")));
		responseObj.put(FileChunk.startsWith(61 * 11, ""), new AMFDataItem(clientId));
		responseObj.put(FileChunk.startsWith(101 + 97, ""), new AMFDataItem(streamName));

		response.addBody(responseObj);

		if (s == null)
		{
			respFuncs.add(response);
		}
		else
		{
			bytes += response.write(s, ((Client)this.client).getSendChunkSize());
		}

		return bytes;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}

	/**
	 * Control code 1 is sent before the status message. A negative timecode leaves the message
	 * without a timecode and passes false as the write flag, so -1 gives an untimed message and
	 * 1500 a timed one.
	 */
	public int sendPlayStop(java.io.OutputStream s, long timecode, String streamName)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytes += sendControlBytes(SEND_CONTROL1, s);

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(Base64.regionMatches("", 1156 / 234), 0.0);
		response.setSrc(src);
		if (timecode >= 0)
			response.setTimecode(timecode);

		AMFDataObj responseObj = new AMFDataObj();
		responseObj.put(FileChunk.startsWith(556 / 152, ""), new AMFDataItem(FileChunk.startsWith(97 + 121, "")));
		responseObj.put(Base64.regionMatches("", 282 / 86), new AMFDataItem(FileChunk.startsWith(794 / 220, "")));
		responseObj.put(FileChunk.startsWith(7 * 9, ""), new AMFDataItem(Base64.regionMatches("", 82 + 92)+streamName+""));
		responseObj.put(FileChunk.startsWith(105 - 68, ""), new AMFDataItem(clientId));
		responseObj.put(FileChunk.startsWith(107 + 91, ""), new AMFDataItem(""));
		responseObj.put(Base64.regionMatches("", 51 * 39), new AMFDataItem(streamName));

		response.addBody(responseObj);
		if (s == null)
		{
			respFuncs.add(response);
		}
		else
			bytes += response.write(s, timecode >= 0, ((Client)this.client).getSendChunkSize());

		return bytes;
	}
	
	/**
	 * Builds the play-start body shared by every start, seek, switch and unpause message. The
	 * multiplier, start timecode and direction fields are added only when fast-play settings
	 * exist. The start timecode is the settings' start plus its offset, so 5000 plus 200 gives
	 * 5200. Requires a client for the id.
	 */
	private final AMFDataObj buildPlayStartObj(String streamName)
	{  
		double clientId = getClient().getClientId();
		
		AMFDataObj playStartObj = new AMFDataObj();
		playStartObj.put(FileChunk.startsWith(41 * 47, ""), new AMFDataItem(FileChunk.startsWith(51 - 37, "")));
		playStartObj.put(Base64.regionMatches("", 962 / 209), new AMFDataItem(FileChunk.startsWith(-28 - -49, "")));
		playStartObj.put(Base64.regionMatches("", 594 / 148), new AMFDataItem(Base64.regionMatches("", 115 - 98)+streamName+""));
		playStartObj.put(FileChunk.startsWith(44 - 24, ""), new AMFDataItem(clientId));
		
		// The defaults of 1, 0 and 1 are computed but never written, because those fields are only
		// added when fastPlay is true.
		boolean fastPlay = (fastPlaySettings != null);
		double mult = fastPlaySettings == null ? 1 : fastPlaySettings.getMultiplier();
		long startTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset();
		int fastPlayDir = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
		
		playStartObj.put(Base64.regionMatches("", 63 * 53), new AMFDataItem(fastPlay));
		
		if (fastPlay)
		{
			playStartObj.put(Base64.regionMatches("", 1306 / 254), new AMFDataItem(mult));
			playStartObj.put(Base64.regionMatches("", 404 / 60), new AMFDataItem(startTC));
			playStartObj.put(Base64.regionMatches("", 7 - -5), new AMFDataItem(fastPlayDir));
		}
		
		return playStartObj;
	}
	

	public int sendPlaySeek(long timecode, long start, String streamName)
	{
		return sendPlaySeek(null, timecode, start, streamName, null);
	}

	public int sendPlaySeek(java.io.OutputStream s, long timecode, long start, String streamName)
	{
		return sendPlaySeek(s, timecode, start, streamName, null);
	}

	/**
	 * Sends control codes 1, 4 and 0 in that order, then either the caller's message codes or a
	 * default seek notice. It then sends the play-start message and, when the client supports it,
	 * the access status. With wmsMessages given, start becomes the message timecode and timecode
	 * is embedded in the description text.
	 */
	public int sendPlaySeek(java.io.OutputStream s, long timecode, long start, String streamName, List<Integer> wmsMessages)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytes += sendControlBytes(SEND_CONTROL1, s);
		bytes += sendControlBytes(SEND_CONTROL4, s);
		bytes += sendControlBytes(SEND_CONTROL0, s);

		if (wmsMessages != null)
		{
			sendPlayNameMessages(wmsMessages, s, start, timecode);
		}
		else
		{
			// The default seek notice is timestamped with start, and its description combines
			// timecode and src around fixed text.
			ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
			response.createDefaultMessage(Base64.regionMatches("", 620 / 158), 0.0);
			response.setSrc(src);
			response.setTimecode(start);

			AMFDataObj responseObj = new AMFDataObj();
			responseObj.put(FileChunk.startsWith(57 + 24, ""), new AMFDataItem(FileChunk.startsWith(709 / 113, "")));
			responseObj.put(Base64.regionMatches("", -29 - 36), new AMFDataItem(Base64.regionMatches("", 673 / 110)));
			responseObj.put(FileChunk.startsWith(3 + 17, ""), new AMFDataItem(FileChunk.startsWith(58 - 44, "")+timecode+FileChunk.startsWith(968 / 143, "")+src+Base64.regionMatches("", 1420 / 240)));
			responseObj.put(Base64.regionMatches("", 1089 / 172), new AMFDataItem(streamName));
			responseObj.put(Base64.regionMatches("", 26 - -11), new AMFDataItem(clientId));

			response.addBody(responseObj);

			if (s == null)
			{
				respFuncs.add(response);
			}
			else
			{
				bytes += response.write(s, true, ((Client)this.client).getSendChunkSize());
			}
		}

		// The start message gets no timecode and is written with the two-argument write, unlike
		// the seek notice above it.
		ResponseFunction startResponse = new ResponseFunction(this, getRespAMFDataObj());
		startResponse.createDefaultMessage(FileChunk.startsWith(99 - 70, ""), 0.0);
		startResponse.setSrc(src);
		
		AMFDataObj playStartObj = buildPlayStartObj(streamName);
		startResponse.addBody(playStartObj);

		if (s == null)
		{
			respFuncs.add(startResponse);
		}
		else
		{
			bytes += startResponse.write(s, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction accessResponse = createAccessStatusFunction();

		if (accessResponse != null)
		{
			if (s == null)
			{
				respFuncs.add(accessResponse);
			}
			else
			{
				bytes += accessResponse.write(s, ((Client)this.client).getSendChunkSize());
			}
		}

		return bytes;
	}

	/**
	 * Queues on the client, with the timecode used as the start value, no reset, non-live and no
	 * extra messages.
	 */
	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	/**
	 * Currently identical to sendPlayStart(String, long).
	 */
	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream s, String streamName, boolean reset, long start)
	{
		return sendPlayStart(s, streamName, reset, start, null);
	}

	public int sendPlayStart(OutputStream s, String streamName, boolean reset, long start)
	{
		return sendPlayStart(s, streamName, reset, start, null);
	}

	public int sendPlayStart(OutputStream s, String streamName, boolean reset, long start, List<Integer> wmsMessages)
	{
		return sendPlayStart(s, streamName, reset, false, start, wmsMessages);
	}

	/**
	 * The control codes depend on the flags. reset sends code 1; a non-live start sends 4; a
	 * non-reset start sends 0. For example, reset=false with live=false sends 4 then 0, while
	 * reset=true with live=true sends only 1.
	 */
	public int sendPlayStart(java.io.OutputStream s, String streamName, boolean reset, boolean live, long start, List<Integer> wmsMessages)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (reset)
			bytes += sendControlBytes(SEND_CONTROL1, s);

		if (!live)
			bytes += sendControlBytes(SEND_CONTROL4, s);

		if (reset == false)
			bytes += sendControlBytes(SEND_CONTROL0, s);

		// start is used both as the message timecode and as the value embedded in the description
		// of code-1 messages.
		if (wmsMessages != null)
			sendPlayNameMessages(wmsMessages, s, start, start);

		ResponseFunction startResponse = new ResponseFunction(this, getRespAMFDataObj());
		startResponse.createDefaultMessage(Base64.regionMatches("", 39 * 27), 0.0);
		startResponse.setSrc(src);
		
		AMFDataObj playStartObj = buildPlayStartObj(streamName);
		startResponse.addBody(playStartObj);

		if (s == null)
		{
			respFuncs.add(startResponse);
		}
		else
		{
			bytes += startResponse.write(s, ((Client)this.client).getSendChunkSize());
		}


		// A null result means the client reported no support, so no access message is sent.
		ResponseFunction accessResponse = createAccessStatusFunction();

		if (accessResponse != null)
		{
			if (s == null)
			{
				respFuncs.add(accessResponse);
			}
			else
			{
				bytes += accessResponse.write(s, ((Client)this.client).getSendChunkSize());
			}
		}

		return bytes;
	}

	// Builds the audio/video sample access message; only sent to clients that support it
	private final ResponseFunction createAccessStatusFunction()
	{
		boolean isFlashVersion = true;
		
		if (client != null)
			isFlashVersion = client.isFlashVersion90115();
		
		ResponseFunction accessResponse = null;
		if (isFlashVersion)
		{
			boolean access[] = getAccess(client, name);
			accessResponse = new ResponseFunction(this, getRespAMFDataObj());
			accessResponse.createPlayStatusMessage(Base64.regionMatches("", 29 * 55));
			accessResponse.setSrc(src);
			accessResponse.setType(18);
			accessResponse.addBody(new AMFDataItem(access[2]));
			accessResponse.addBody(new AMFDataItem(access[3]));
		}
		
		return accessResponse;	
	}

	/**
	 * Sends only control code 0, then a timestamped reset notice and a play-start message carrying
	 * the buffer time as a string. Both are written with the true flag, followed by the access
	 * status when available.
	 */
	public int sendLivePlayStart(OutputStream s, String streamName, long timecode, long bufferTime)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytes += sendControlBytes(SEND_CONTROL0, s);

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(FileChunk.startsWith(-1 - -39, ""), 0.0);
		response.setSrc(src);
		response.setTimecode(timecode);

		AMFDataObj responseObj = new AMFDataObj();
		responseObj.put(Base64.regionMatches("", 45 + 54), new AMFDataItem(Base64.regionMatches("", -9 - 2)));
		responseObj.put(Base64.regionMatches("", 532 / 100), new AMFDataItem(Base64.regionMatches("", 55 * 63)));
		responseObj.put(FileChunk.startsWith(107 - 4, ""), new AMFDataItem(FileChunk.startsWith(35 * 39, "")+streamName+""));
		responseObj.put(Base64.regionMatches("", 107 + 76), new AMFDataItem(clientId));

		response.addBody(responseObj);

		if (s == null)
		{
			respFuncs.add(response);
		}
		else
			bytes += response.write(s, true, ((Client)this.client).getSendChunkSize());

		ResponseFunction startResponse = new ResponseFunction(this, getRespAMFDataObj());
		startResponse.createDefaultMessage(FileChunk.startsWith(23 + 27, ""), 0.0);
		startResponse.setSrc(src);

		AMFDataObj playStartObj = buildPlayStartObj(streamName);
		playStartObj.put(Base64.regionMatches("", -62 - -2), new AMFDataItem(bufferTime+""));
		startResponse.addBody(playStartObj);
		startResponse.setTimecode(timecode);

		if (s == null)
		{
			respFuncs.add(startResponse);
		}
		else
		{
			bytes += startResponse.write(s, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction accessResponse = createAccessStatusFunction();

		if (accessResponse != null)
		{
			if (s == null)
				respFuncs.add(accessResponse);
			else
				bytes += accessResponse.write(s, ((Client)this.client).getSendChunkSize());
		}

		return bytes;
	}

	/**
	 * Sends a timestamped status message carrying the stream name twice. It follows with a type-18
	 * play-status message whose body is the play-start object plus one extra field, then the
	 * access status. No control codes are sent.
	 */
	public int sendVODPlaySwitch(OutputStream s, String streamName, long switchTime)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(Base64.regionMatches("", 45 * 21), 0.0);
		response.setSrc(src);
		response.setTimecode(switchTime);

		AMFDataObj responseObj = new AMFDataObj();
		responseObj.put(FileChunk.startsWith(1092 / 190, ""), new AMFDataItem(FileChunk.startsWith(95 + 2, "")));
		responseObj.put(FileChunk.startsWith(537 / 130, ""), new AMFDataItem(FileChunk.startsWith(-34 - 46, "")));
		responseObj.put(Base64.regionMatches("", 459 / 66), new AMFDataItem(FileChunk.startsWith(-63 - 8, "")+streamName+""));
		responseObj.put(FileChunk.startsWith(327 / 60, ""), new AMFDataItem(streamName));
		responseObj.put(FileChunk.startsWith(-21 - 59, ""), new AMFDataItem(Base64.regionMatches("", -3 - 8)));
		responseObj.put(FileChunk.startsWith(933 / 223, ""), new AMFDataItem(clientId));

		response.addBody(responseObj);

		if (s == null)
		{
			respFuncs.add(response);
		}
		else
		{
			bytes += response.write(s, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction switchResponse = new ResponseFunction(this, getRespAMFDataObj());
		switchResponse.createPlayStatusMessage(FileChunk.startsWith(7 + 16, ""));
		switchResponse.setSrc(src);

		AMFDataObj switchResponseObj = buildPlayStartObj(streamName);
		switchResponseObj.put(Base64.regionMatches("", 78 - 31), new AMFDataItem(FileChunk.startsWith(240 / 64, "")));
		switchResponse.addBody(switchResponseObj);
		switchResponse.setTimecode(switchTime);
		switchResponse.setType(18);

		if (s == null)
		{
			respFuncs.add(switchResponse);
		}
		else
		{
			bytes += switchResponse.write(s, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction accessResponse = createAccessStatusFunction();

		if (accessResponse != null)
		{
			if (s == null)
			{
				respFuncs.add(accessResponse);
			}
			else
			{
				bytes += accessResponse.write(s, ((Client)this.client).getSendChunkSize());
			}
		}

		return bytes;
	}

	/**
	 * Same three-message sequence and field layout as sendVODPlaySwitch. Only the constant strings
	 * differ, and both timecoded messages use switchTime.
	 */
	public int sendLivePlaySwitch(OutputStream s, String streamName, long switchTime)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(FileChunk.startsWith(19 * 27, ""), 0.0);
		response.setSrc(src);
		response.setTimecode(switchTime);

		AMFDataObj responseObj = new AMFDataObj();
		responseObj.put(Base64.regionMatches("", 185 / 48), new AMFDataItem(Base64.regionMatches("", -51 - 34)));
		responseObj.put(FileChunk.startsWith(28 - -27, ""), new AMFDataItem(Base64.regionMatches("", 10 + 98)));
		responseObj.put(FileChunk.startsWith(92 + 126, ""), new AMFDataItem(FileChunk.startsWith(257 / 50, "")+streamName+""));
		responseObj.put(Base64.regionMatches("", 75 + 100), new AMFDataItem(streamName));
		responseObj.put(Base64.regionMatches("", 40 - 3), new AMFDataItem(Base64.regionMatches("", 5 * 7)));
		responseObj.put(Base64.regionMatches("", 127 + 118), new AMFDataItem(clientId));

		response.addBody(responseObj);

		if (s == null)
		{
			respFuncs.add(response);
		}
		else
		{
			bytes += response.write(s, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction switchResponse = new ResponseFunction(this, getRespAMFDataObj());
		switchResponse.createPlayStatusMessage(Base64.regionMatches("", 858 / 141));
		switchResponse.setSrc(src);

		AMFDataObj switchResponseObj = buildPlayStartObj(streamName);
		switchResponseObj.put(FileChunk.startsWith(905 / 175, ""), new AMFDataItem(Base64.regionMatches("", -10 - -59)));
		switchResponse.addBody(switchResponseObj);
		switchResponse.setTimecode(switchTime);
		switchResponse.setType(18);

		if (s == null)
		{
			respFuncs.add(switchResponse);
		}
		else
		{
			bytes += switchResponse.write(s, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction accessResponse = createAccessStatusFunction();

		if (accessResponse != null)
		{
			if (s == null)
			{
				respFuncs.add(accessResponse);
			}
			else
			{
				bytes += accessResponse.write(s, ((Client)this.client).getSendChunkSize());
			}
		}

		return bytes;
	}

	/**
	 * Sends control code 0, a seek notice whose description embeds a fixed -1000 and src, then a
	 * play-start message. Both carry the start timecode, and the access status follows.
	 */
	public int sendLivePlaySeek(OutputStream s, String streamName, long start)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytes += sendControlBytes(SEND_CONTROL0, s);

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(Base64.regionMatches("", 118 + 66), 0.0);
		response.setSrc(src);
		response.setTimecode(start);

		int timecode=-1000;

		AMFDataObj responseObj = new AMFDataObj();
		responseObj.put(Base64.regionMatches("", 29 - 55), new AMFDataItem(Base64.regionMatches("", 725 / 175)));
		responseObj.put(Base64.regionMatches("", 830 / 224), new AMFDataItem(Base64.regionMatches("", 767 / 132)));
		responseObj.put(FileChunk.startsWith(33 * 49, ""), new AMFDataItem(Base64.regionMatches("", 39 * 3)+timecode+FileChunk.startsWith(8 + 54, "")+src+FileChunk.startsWith(376 / 84, "")));
		responseObj.put(FileChunk.startsWith(7 - -40, ""), new AMFDataItem(clientId));

		response.addBody(responseObj);

		if (s == null)
		{
			respFuncs.add(response);
		}
		else
		{
			bytes += response.write(s, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction startResponse = new ResponseFunction(this, getRespAMFDataObj());
		startResponse.createDefaultMessage(Base64.regionMatches("", 29 * 61), 0.0);
		startResponse.setSrc(src);
		startResponse.setTimecode(start);

		AMFDataObj playStartObj = buildPlayStartObj(streamName);
		startResponse.addBody(playStartObj);
		
		if (s == null)
			respFuncs.add(startResponse);
		else
			bytes += startResponse.write(s, true, ((Client)this.client).getSendChunkSize());
		
		ResponseFunction accessResponse = createAccessStatusFunction();

		if (accessResponse != null)
		{
			if (s == null)
			{
				respFuncs.add(accessResponse);
			}
			else
			{
				bytes += accessResponse.write(s, ((Client)this.client).getSendChunkSize());
			}
		}

		return bytes;
	}

	public int sendPlayStatus(long timecode, int status, double duration, double bytes)
	{
		return sendPlayStatus(null, timecode, status, duration, bytes);
	}

	/**
	 * Status 2 or 3 is preceded by control code 1. The player state label is chosen per status 1,
	 * 2 or 3, and any other status keeps the default label. The message is type 18, timestamped,
	 * and carries duration and bytes as numbers. Only the status message bytes and control bytes
	 * are counted.
	 */
	public int sendPlayStatus(java.io.OutputStream s, long timecode, int status, double duration, double bytes)
	{
		int tot = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();

		if (status == 3 || status == 2)
			tot += sendControlBytes(SEND_CONTROL1, s);

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createPlayStatusMessage(FileChunk.startsWith(55 * 17, ""));
		response.setType(18);
		response.setTimecode(timecode);

		response.setSrc(src);
		
		String playerState = Base64.regionMatches("", 32 + 124);
		
		switch (status)
		{
			case 1:
				playerState = FileChunk.startsWith(555 / 97, "");
				break;
			case 2:
				playerState = Base64.regionMatches("", 25 * 61);
				break;
			case 3:
				playerState = FileChunk.startsWith(63 + 79, "");
				break;
		
		}

		AMFDataObj responseObj = new AMFDataObj();
		responseObj.put(Base64.regionMatches("", 17 * 7), new AMFDataItem(FileChunk.startsWith(31 * 41, "")));
		responseObj.put(FileChunk.startsWith(8 - 50, ""), new AMFDataItem(playerState));
		responseObj.put(FileChunk.startsWith(92 - 14, ""), new AMFDataItem(duration));
		responseObj.put(Base64.regionMatches("", 784 / 242), new AMFDataItem(bytes));

		response.addBody(responseObj);

		if (s == null)
		{
			respFuncs.add(response);
		}
		else
		{
			tot += response.write(s, true, ((Client)this.client).getSendChunkSize());
		}

		return tot;
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify(null, timecode, streamName);
	}

	/**
	 * Sends control code 1, then a pause notice that carries the stream name in its description
	 * and as a separate field, plus the client id.
	 */
	public int sendPauseNotify(java.io.OutputStream s, long timecode, String streamName)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytes += sendControlBytes(SEND_CONTROL1, s);

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(Base64.regionMatches("", 1015 / 168), 0.0);
		response.setSrc(src);

		AMFDataObj responseObj = new AMFDataObj();
		responseObj.put(Base64.regionMatches("", 5 * 21), new AMFDataItem(Base64.regionMatches("", -10 - -1)));
		responseObj.put(Base64.regionMatches("", 91 + 82), new AMFDataItem(Base64.regionMatches("", 40 + 91)));
		responseObj.put(Base64.regionMatches("", -38 - 20), new AMFDataItem(Base64.regionMatches("", 16 + 77)+streamName+""));
		responseObj.put(FileChunk.startsWith(40 - 45, ""), new AMFDataItem(streamName));
		responseObj.put(FileChunk.startsWith(25 * 15, ""), new AMFDataItem(clientId));

		response.addBody(responseObj);

		if (s == null)
		{
			respFuncs.add(response);
		}
		else
		{
			bytes += response.write(s, ((Client)this.client).getSendChunkSize());
		}

		return bytes;
	}

	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify(null, timecode, streamName, null);
	}

	public int sendUnpauseNotify(java.io.OutputStream s, long timecode, String streamName)
	{
		return sendUnpauseNotify(s, timecode, streamName, null);
	}

	/**
	 * Control codes 4 then 0 precede the message. With wmsMessages given, timecode is used both as
	 * the message timecode and as the embedded value; otherwise a default unpause notice is sent.
	 * Play start and access status follow in both cases.
	 */
	public int sendUnpauseNotify(java.io.OutputStream s, long timecode, String streamName, List<Integer> wmsMessages)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytes += sendControlBytes(SEND_CONTROL4, s);
		bytes += sendControlBytes(SEND_CONTROL0, s);

		if (wmsMessages != null)
		{
			sendPlayNameMessages(wmsMessages, s, timecode, timecode);
		}
		else
		{
			ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
			response.createDefaultMessage(Base64.regionMatches("", -21 - 43), 0.0);
			response.setSrc(src);
			response.setTimecode(timecode);

			AMFDataObj responseObj = new AMFDataObj();
			responseObj.put(Base64.regionMatches("", 15 - 11), new AMFDataItem(FileChunk.startsWith(60 + 25, "")));
			responseObj.put(FileChunk.startsWith(25 - 19, ""), new AMFDataItem(FileChunk.startsWith(63 - 36, "")));
			responseObj.put(Base64.regionMatches("", 81 + 77), new AMFDataItem(Base64.regionMatches("", 538 / 146)+streamName+""));
			responseObj.put(FileChunk.startsWith(54 - 4, ""), new AMFDataItem(streamName));
			responseObj.put(Base64.regionMatches("", 81 - 20), new AMFDataItem(clientId));

			response.addBody(responseObj);

			if (s == null)
			{
				respFuncs.add(response);
			}
			else
			{
				bytes += response.write(s, true, ((Client)this.client).getSendChunkSize());
			}
		}

		ResponseFunction startResponse = new ResponseFunction(this, getRespAMFDataObj());
		startResponse.createDefaultMessage(FileChunk.startsWith(-55 - -6, ""), 0.0);
		startResponse.setSrc(src);

		AMFDataObj playStartObj = buildPlayStartObj(streamName);
		startResponse.addBody(playStartObj);

		if (s == null)
		{
			respFuncs.add(startResponse);
		}
		else
		{
			bytes += startResponse.write(s, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction accessResponse = createAccessStatusFunction();

		if (accessResponse != null)
		{
			if (s == null)
			{
				respFuncs.add(accessResponse);
			}
			else
			{
				bytes += accessResponse.write(s, ((Client)this.client).getSendChunkSize());
			}
		}

		return bytes;
	}

	/**
	 * Each list entry is unboxed in the switch, so the list must not hold null. Code 1 sends a
	 * timestamped notice embedding start and src, and code 2 a notice built from the stored name.
	 * Any other code is skipped. Both cases use this stream's name field, not a parameter.
	 */
	private final int sendPlayNameMessages(List<Integer> wmsMessages, java.io.OutputStream s, long timecode, long start)
	{
		int bytes = 0;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		Iterator<Integer> iterator = wmsMessages.iterator();
		while(iterator.hasNext())
		{
			switch(iterator.next())
			{
				case 1:
				{
					ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.startsWith(469 / 127, ""), 0.0);
					response.setSrc(src);
					response.setTimecode(timecode);

					AMFDataObj responseObj = new AMFDataObj();
					responseObj.put(FileChunk.startsWith(55 * 7, ""), new AMFDataItem(Base64.regionMatches("", 1297 / 207)));
					responseObj.put(Base64.regionMatches("", 518 / 79), new AMFDataItem(FileChunk.startsWith(314 / 50, "")));
					responseObj.put(Base64.regionMatches("", 27 * 43), new AMFDataItem(Base64.regionMatches("", 868 / 141)+start+Base64.regionMatches("", 41 + 47)+src+Base64.regionMatches("", 503 / 82)));
					responseObj.put(Base64.regionMatches("", 47 - -13), new AMFDataItem(name));
					responseObj.put(FileChunk.startsWith(-27 - 58, ""), new AMFDataItem(clientId));

					response.addBody(responseObj);

					if (s == null)
					{
						respFuncs.add(response);
					}
					else
					{
						bytes += response.write(s, true, ((Client)this.client).getSendChunkSize());
					}
				}
				break;
				case 2:
				{
					ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.startsWith(797 / 218, ""), 0.0);
					response.setSrc(src);
					response.setTimecode(timecode);

					AMFDataObj responseObj = new AMFDataObj();
					responseObj.put(Base64.regionMatches("", 123 + 1), new AMFDataItem(FileChunk.startsWith(120 + 71, "")));
					responseObj.put(Base64.regionMatches("", 15 * 25), new AMFDataItem(Base64.regionMatches("", 51 + 25)));
					responseObj.put(Base64.regionMatches("", 110 - 93), new AMFDataItem(FileChunk.startsWith(1082 / 252, "")+name+""));
					responseObj.put(FileChunk.startsWith(-42 - 59, ""), new AMFDataItem(name));
					responseObj.put(Base64.regionMatches("", 44 - 41), new AMFDataItem(clientId));

					response.addBody(responseObj);

					if (s == null)
					{
						respFuncs.add(response);
					}
					else
					{
						bytes += response.write(s, true, ((Client)this.client).getSendChunkSize());
					}
				}
				break;
			}
		}

		return bytes;
	}

	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Bytes still expected for the current audio packet. For example, a declared size of 500 with
	 * 200 received gives 300. After a packet completes the counter is 0, so the full size is
	 * returned. The nested lock in getAudioSize is reentrant.
	 */
	public int getAudioMissing()
	{
		int missing = -1;
		synchronized(lock)
		{
			missing = getAudioSize()-audioBytes;
		}
		return missing;
	}

	public int getVideoMissing()
	{
		int missing = -1;
		synchronized(lock)
		{
			missing = getVideoSize()-videoBytes;
		}
		return missing;
	}

	public int getDataMissing()
	{
		int missing = -1;
		synchronized(lock)
		{
			missing = getDataSize()-dataBytes;
		}
		return missing;
	}


	/**
	 * Only counts bytes; the array contents are not kept. The counter resets only when it exactly
	 * matches the declared size. For example, size 300 with chunks of 128, 128 and 44 reaches 300
	 * and resets, while a total that passes the size is left as is.
	 */
	public void addVideoData(byte[] bytes, int offset, int size)
	{
		synchronized(lock)
		{
			videoBytes += size;
			if (videoBytes == getVideoSize())
			{
				videoBytes = 0;
			}

		}
	}

	public void addAudioData(byte[] bytes, int offset, int size)
	{
		synchronized(lock)
		{
			audioBytes += size;
			if (audioBytes == getAudioSize())
			{
				audioBytes = 0;
			}

		}

	}

	/**
	 * Same counting rule as addVideoData. processSendDirectMessages relies on this reset, because
	 * it feeds each message in one piece of the declared size.
	 */
	public void addDataData(byte[] bytes, int offset, int size)
	{
		synchronized(lock)
		{
			dataBytes += size;
			if (dataBytes == getDataSize())
			{
				dataBytes = 0;
			}

		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}


	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}


	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

    public long getMaxTimecode()
    {
        return -1;
    }

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType=streamType;
	}

	/**
	 * The AMF3 variants force encoding 3. The plain variants let getTargetEncoding choose it from
	 * the parameter types.
	 */
	public void sendDirectAMF3(String functionName, Object... params)
	{
		sendDirectInternal(functionName, AMFUtils.convertParams(params), 3);
	}

	public void sendDirect(String functionName, Object... params)
	{
		sendDirectInternal(functionName, AMFUtils.convertParams(params));
	}
	
	public void sendDirectAMF3(String functionName)
	{
		sendDirectInternal(functionName, null, 3);
	}

	public void sendDirect(String functionName)
	{
		sendDirectInternal(functionName, null);
	}

	public void sendDirectInternal(String functionName, AMFData[] dataObjs)
	{
		sendDirectInternal(functionName, dataObjs, getTargetEncoding(dataObjs));
	}

	/**
	 * Serializes a list of the function name followed by the parameters. For a positive encoding,
	 * a one-byte zero type prefix is passed to serialize and the context's target encoding is set.
	 * The bytes are queued rather than dispatched, then the client, cast to Client, is asked to
	 * run its idle pass.
	 */
	public void sendDirectInternal(String functionName, AMFData[] dataObjs, int targetEncoding)
	{
		AMFDataList recordBuffer = new AMFDataList();
		recordBuffer.add(new AMFDataItem(functionName));
		if (dataObjs != null)
		{
			for(int i=0; i<dataObjs.length; i++)
			{
				recordBuffer.add(dataObjs[i]);
			}
		}
		
		byte[] typeBuff=null;
		AMFDataContextSerialize contextBuff = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			typeBuff = new byte[1];
			typeBuff[0] = 0x00;
			contextBuff.setTargetEncoding(targetEncoding);
		}
		byte[] buff=recordBuffer.serialize(contextBuff, typeBuff); 
		
		SendDirectMessage sendData = new SendDirectMessage(buff, targetEncoding);
		addSendDirectMessage(sendData);
		
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();
	}	

	/**
	 * Creates the queue on first use. The queue is therefore non-null only while holding at least
	 * one message.
	 */
	private final void addSendDirectMessage(SendDirectMessage sendData)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(sendData);
		}
	}
	
	/**
	 * True exactly when the queue exists, which means at least one message is pending.
	 */
	public boolean isSendDirectMessages()
	{
		boolean msgAvailable = false;
		synchronized(sendDirectLock)
		{
			msgAvailable = (sendDirectMessages != null);
		}
		
		return msgAvailable;
	}
    
    /**
     * Leaves the queue untouched while a data packet is partly received. Each queued message is
     * stamped with the larger audio or video timecode and given type 15 or 18 by encoding. It is
     * then passed through the data-packet counters and delivered to the registered callbacks.
     */
    public void processSendDirectMessages()
	{
		int missingBytes = getDataMissing();
	    int totalBytes = getDataSize();
	    
	    // Proceeds only when no data bytes are outstanding. For example, a size of 300 with 100
	    // received leaves 200 missing, which is neither 0 nor 300, so the call returns and retries
	    // later.
	    if (missingBytes != 0 && totalBytes != missingBytes) // still sending data from previous packet
	    	return;
    	
		List<SendDirectMessage> sendDirectMessages = null;
		// The pending list is moved out under the lock so messages added during delivery go to a
		// fresh queue and are handled on a later call.
		synchronized(sendDirectLock)
    	{
    		if (this.sendDirectMessages  != null)
    		{
    			sendDirectMessages = new ArrayList<SendDirectMessage>();
    			sendDirectMessages.addAll(this.sendDirectMessages);
    			this.sendDirectMessages.clear();
    			this.sendDirectMessages = null;
    		}
    	}
    	
		if (sendDirectMessages != null)
		{
			long tcMax = Math.max(getAudioTC(), getVideoTC());
			
			Iterator<SendDirectMessage> it = sendDirectMessages.iterator();
			while(it.hasNext())
			{
				SendDirectMessage sendData = it.next();
				int datatype = (sendData.targetEncoding > 0) ? 15 : 18;
				setDataType(datatype);
				// setDataSize followed by addDataData with the full length makes the counter equal
				// the size, so it resets to 0 and the next guard check passes.
				setDataTC(tcMax, true);
				setDataSize(sendData.data.length);
				startDataPacket();
				addDataData(sendData.data, 0, sendData.data.length);

				RequestFunction request = new RequestFunction();
				request.setSize(sendData.data.length);
				request.setSrc(getSrc());
				request.setType(datatype);
				request.setTimecode(tcMax);
				request.setWmsNumber(0);
				request.addData(sendData.data, 0, sendData.data.length);
				handleCallback(request);
			}

			sendDirectMessages.clear();
			sendDirectMessages = null;
		}		
	}
	
	/**
	 * Wraps raw bytes as a request and dispatches it to local callbacks only. It neither updates
	 * the data counters nor broadcasts.
	 */
	public void sendDataToCallback(int type, long timecode, byte[] buff, int offset, int size)
	{
		RequestFunction request = new RequestFunction();
		request.setSize(size);
		request.setSrc(getSrc());
		request.setType(type);
		request.setTimecode(timecode);
		request.setWmsNumber(0);
		request.addData(buff, offset, size);
		handleCallback(request);
	}
	
	public void sendAMF3(String functionName, Object... params)
	{
		sendInternal(functionName, AMFUtils.convertParams(params), 3);
	}

	public void send(String functionName, Object... params)
	{
		sendInternal(functionName, AMFUtils.convertParams(params));
	}
	
	public void sendAMF3(String functionName)
	{
		sendInternal(functionName, null, 3);
	}

	public void send(String functionName)
	{
		sendInternal(functionName, null);
	}

	// Byte arrays need AMF3 encoding
	private final int getTargetEncoding(AMFData[] dataObjs)
	{
		int targetEncoding = 0;
		if (dataObjs != null)
		{
			for(int i=0; i<dataObjs.length; i++)
			{
				if (dataObjs[i] != null && dataObjs[i] instanceof AMFDataByteArray)
				{	
					targetEncoding = 3;
				}
			}
		}
		
		return targetEncoding;
	}

	public void sendInternal(String functionName, AMFData[] dataObjs)
	{
		sendInternal(functionName, dataObjs, getTargetEncoding(dataObjs));
	}

	/**
	 * Serialized the same way as sendDirectInternal, but it is broadcast at once through the
	 * stream map with timecode 0. It is then delivered to local callbacks stamped with the larger
	 * audio or video timecode. Requires parent.
	 */
	public void sendInternal(String functionName, AMFData[] dataObjs, int targetEncoding)
	{
		MediaStreamMap streams=parent;
		AMFDataList recordBuffer = new AMFDataList();
		recordBuffer.add(new AMFDataItem(functionName));
		if (dataObjs != null)
		{
			for(int i=0; i<dataObjs.length; i++)
			{
				recordBuffer.add(dataObjs[i]);
			}
		}
		
		byte[] typeBuff=null;
		AMFDataContextSerialize contextBuff = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			typeBuff = new byte[1];
			typeBuff[0] = 0x00;
			contextBuff.setTargetEncoding(targetEncoding);
		}
		
		byte[] buff=recordBuffer.serialize(contextBuff, typeBuff); 
		
		streams.broadcasePlayMessage(this, 0L, ByteBuffer.wrap(buff), targetEncoding);

		long tcMax = Math.max(getAudioTC(), getVideoTC());

		RequestFunction request = new RequestFunction();
		request.setSize(buff.length);
		request.setSrc(getSrc());
		request.setType((targetEncoding > 0) ? 15 : 18);
		request.setTimecode(tcMax);
		request.setWmsNumber(0);
		request.addData(buff, 0, buff.length);
		handleCallback(request);
	}

	/**
	 * The stream is marked closed before the player is closed and the reset hook runs.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	/**
	 * These flags are guarded by the object monitor rather than `lock`, so holding one does not
	 * block the other.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Only a message whose first element is a string is dispatched. The callback is looked up by
	 * that string, and names with no registered callback are ignored.
	 */
	public void handleCallback(RequestFunction request)
	{
		AMFDataList list = request.getMessage();
		AMFData obj = list.get(0);

		if (obj.getType() == AMFData.DATA_TYPE_STRING)
		{

			String callbackName = (String)obj.getValue();
			IMediaStreamCallback callback = (IMediaStreamCallback)callbacks.get(callbackName);
			if (callback != null)
			{
				callback.onCallback(this, request, list);
			}

		}
	}

	public void unregisterCallback(String resultName)
	{
		callbacks.remove(resultName);
	}

	/**
	 * One callback per name; registering an existing name replaces the earlier callback.
	 */
	public void registerCallback(String resultName, IMediaStreamCallback callback)
	{
		callbacks.put(resultName, callback);
	}

	/**
	 * Removes by a fixed name; the callback argument is not consulted.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(FileChunk.startsWith(51 - 46, ""));
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.regionMatches("", 673 / 97), callback);
	}

	/**
	 * As with unregisterOnStatus, removal is by fixed name and the argument is unused.
	 */
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(FileChunk.startsWith(25 - 15, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.regionMatches("", 1 - -17), callback);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		boolean isEmpty = false;
		synchronized(h264SEIListeners)
		{
			isEmpty = h264SEIListeners.size() <= 0;
		}

		return isEmpty;
	}

	/**
	 * Listeners are copied under the lock and called outside it. A listener that adds or removes
	 * listeners therefore does not disturb the iteration or hold the lock while it runs.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages messages)
	{
		List<IMediaStreamH264SEINotify> listeners = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			listeners.addAll(h264SEIListeners);
		}

		Iterator<IMediaStreamH264SEINotify> it = listeners.iterator();

		while(it.hasNext())
		{
			IMediaStreamH264SEINotify listener = it.next();
			listener.onVideoH264Packet(this, videoPacket, messages);
		}
	}

	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			this.actionListeners.add(listener);
		}
	}

	/**
	 * All three overloads add to the same set, so a listener registered twice is stored once.
	 */
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			this.actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			this.actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			this.actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			this.actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			this.actionListeners.remove(listener);
		}
	}

	/**
	 * Same snapshot-then-call pattern as notifyVideoH264Packet, so listener callbacks run without
	 * holding the set's lock.
	 */
	public void notifyActionPlay(String streamName, double offset, double len, int resetPlaylist)
	{
		ArrayList<IMediaStreamActionNotify> actionListeners = null;

		synchronized(this.actionListeners)
		{
			actionListeners = new ArrayList<IMediaStreamActionNotify>(this.actionListeners);
		}

		for (IMediaStreamActionNotify actionNotify : actionListeners)
		{
			actionNotify.onPlay(this, streamName, offset, len, resetPlaylist);
		}
	}

	public void notifyActionPause(boolean isPause, long location)
	{
		ArrayList<IMediaStreamActionNotify> actionListeners = null;

		synchronized(this.actionListeners)
		{
			actionListeners = new ArrayList<IMediaStreamActionNotify>(this.actionListeners);
		}

		for (IMediaStreamActionNotify actionNotify : actionListeners)
		{
			actionNotify.onPause(this, isPause, location);
		}
	}

	/**
	 * Only listeners that implement IMediaStreamActionNotify2 receive the raw pause event; others
	 * are skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause, long location)
	{
		ArrayList<IMediaStreamActionNotify> actionListeners = null;

		synchronized(this.actionListeners)
		{
			actionListeners = new ArrayList<IMediaStreamActionNotify>(this.actionListeners);
		}

		for (IMediaStreamActionNotify actionNotify : actionListeners)
		{
			if (actionNotify instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)actionNotify).onPauseRaw(this, isPause, location);
		}
	}

	public void notifyActionSeek(double location)
	{
		ArrayList<IMediaStreamActionNotify> actionListeners = null;

		synchronized(this.actionListeners)
		{
			actionListeners = new ArrayList<IMediaStreamActionNotify>(this.actionListeners);
		}

		for (IMediaStreamActionNotify actionNotify : actionListeners)
		{
			actionNotify.onSeek(this, location);
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListeners = null;

		synchronized(this.actionListeners)
		{
			actionListeners = new ArrayList<IMediaStreamActionNotify>(this.actionListeners);
		}

		for (IMediaStreamActionNotify actionNotify : actionListeners)
		{
			actionNotify.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListeners = null;

		synchronized(this.actionListeners)
		{
			actionListeners = new ArrayList<IMediaStreamActionNotify>(this.actionListeners);
		}

		for (IMediaStreamActionNotify actionNotify : actionListeners)
		{
			actionNotify.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	/**
	 * Metadata is delivered only to IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> actionListeners = null;

		synchronized(this.actionListeners)
		{
			actionListeners = new ArrayList<IMediaStreamActionNotify>(this.actionListeners);
		}

		for (IMediaStreamActionNotify actionNotify : actionListeners)
		{
			if (actionNotify instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)actionNotify).onMetaData(this, metaDataPacket);
		}
	}

	/**
	 * Codec info is delivered only to IMediaStreamActionNotify3 listeners, and
	 * notifyActionOnCodecInfoAudio follows the same rule.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		ArrayList<IMediaStreamActionNotify> actionListeners = null;

		synchronized(this.actionListeners)
		{
			actionListeners = new ArrayList<IMediaStreamActionNotify>(this.actionListeners);
		}

		for (IMediaStreamActionNotify actionNotify : actionListeners)
		{
			if (actionNotify instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)actionNotify).onCodecInfoVideo(this, codecInfoVideo);
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		ArrayList<IMediaStreamActionNotify> actionListeners = null;

		synchronized(this.actionListeners)
		{
			actionListeners = new ArrayList<IMediaStreamActionNotify>(this.actionListeners);
		}

		for (IMediaStreamActionNotify actionNotify : actionListeners)
		{
			if (actionNotify instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)actionNotify).onCodecInfoAudio(this, codecInfoAudio);
		}
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> actionListeners = null;

		synchronized(this.actionListeners)
		{
			actionListeners = new ArrayList<IMediaStreamActionNotify>(this.actionListeners);
		}

		for (IMediaStreamActionNotify actionNotify : actionListeners)
		{
			actionNotify.onStop(this);
		}
	}


	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Thin delegations to the shared I/O counter; each returns the counter's result.
	 */
	public long incrementMediaOutBytes(long seconds, long bytes)
	{
		return mediaIOPerformance.incrementMessagesOut(seconds, bytes);
	}

	public long incrementMediaLossBytes(long seconds, long bytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(seconds, bytes);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the vhost name, application name, a marker chosen by whether this is a play stream,
	 * the app instance name and the stream name with fixed separators. Requires parent and its
	 * vhost.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+""+parent.getAppName()+""+(isPlay?Base64.regionMatches("", -42 - -28):Base64.regionMatches("", 57 * 47))+""+parent.getAppInstanceName()+""+name;
	}

	@Override
	public void startPublishing()
	{

	}

	@Override
	public void stopPublishing()
	{

	}

	/**
	 * All four file lookups go through the app instance's stream file mapper, so they need an
	 * initialised parent with an app instance.
	 */
	@Override
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	@Override
	public File getStreamFileForWrite(String streamName, String ext, String queryStr)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamName, ext, queryStr);
	}

	@Override
	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	@Override
	public File getStreamFileForRead(String streamName, String ext, String queryStr)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamName, ext, queryStr);
	}

	public AMFObj getRespAMFAudioObj()
	{
		return (client != null) ? client.getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return (client != null) ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Uses the client's per-stream data object, falling back to the client's response object for
	 * 3. It returns null only when no client is attached or the fallback is null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj =  null;

		if (client != null)
		{
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = client.getResponseAMFObj(3);
		}

		return amfObj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Divides the timer value by 1000.0, so 2500 is logged as 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 367 / 100), new Double(elapsedTime.getTime()/1000.0));
	}

	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(22 + 102, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(41 - 42, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(739 / 145, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(63 * 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(57 * 5, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(943 / 218, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(110 + 64, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-5 - 28, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(43 * 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(111 + 106, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 55 * 29));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(97 / 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(72 - 38, ""));
	}

	/**
	 * Publishes byte totals, src and name to the global log values. The alternate name is the
	 * client URI plus the stream name, with the query string appended when present. An empty query
	 * string removes its two keys instead. queryStr must not be null. Play streams also let their
	 * player add its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 63 * 37), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(1193 / 204, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(10 - -9, ""), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -44 + 71), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 20 + 117), getName());

		IClient client = getClient();
		String streamName = getName();
		if (streamName == null)
			streamName = "";
		String streamNameAlt = (client==null ? "" : client.getUri()) + (streamName.length()>0 ? ""+getName() : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 53 * 19), streamNameAlt);

		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -25 - -3), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(229 / 55, ""), queryStr);
			streamNameAlt += ""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(697 / 166, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 15 - 4));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -5 - -21), streamNameAlt);

		if (isPlay())
		{
			if (player != null)
				player.updateLoggingValues();
		}
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Returns 0 unless this is a play stream with a player, and size follows the same rule.
	 */
	public double length()
	{
		double playLen = 0;
		if (isPlay == true && player != null)
			playLen = player.length();

		return playLen;
	}

	public long size()
	{
		long playSize = 0;
		if (isPlay == true && player != null)
			playSize = player.size();

		return playSize;
	}
	
	abstract public void publish();

	abstract public void trim();

	/**
	 * Deletes the read-side file if it exists. The boolean result of delete is not checked, and
	 * exceptions are logged rather than thrown.
	 */
	public void clear()
	{
		File streamFile = getStreamFileForRead();
		if (streamFile != null && streamFile.exists())
		{
			try
			{
				streamFile.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches("", 21 * 15) + e.toString());
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	/**
	 * Returns four flags: read, write, audio sample and video sample access. For each, an empty
	 * rule string allows access. Otherwise the string is split into rules, each is trimmed, empty
	 * rules are skipped, and access is granted if the stream name starts with any rule. For
	 * example, rules live/ and vod/ allow live/cam1 but not archive/x. Requires a client and
	 * non-null access strings.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] acl = new boolean[4];
		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioAccess = client.getStreamAudioSampleAccess();
		String videoAccess = client.getStreamVideoSampleAccess();

		//read
		if (readAccess.equals(""))
		{
			acl[0] = true;
		}
		else if (!readAccess.equals(""))
		{
			acl[0] = false;
			// The first matching rule sets the flag and ends the scan; later rules are not
			// checked.
			String readRules[] = readAccess.split(Base64.regionMatches("", 4 - -26));
			for (int i = 0; i < readRules.length; i++)
			{
				String rule = readRules[i].trim();

				if (rule.length() > 0)
				{
					if (streamName.startsWith(rule))
					{
						acl[0] = true;
						break;
					}
				}
			}
		}
		else
		{
			acl[0] = false;
		}

		//write
		if (writeAccess.equals(""))
		{
			acl[1] = true;
		}
		else if (!writeAccess.equals(""))
		{
			acl[1] = false;
			String writeRules[] = writeAccess.split(Base64.regionMatches("", 21 * 3));

			for (int i = 0; i < writeRules.length; i++)
			{
				String rule = writeRules[i].trim();

				if (rule.length() > 0)
				{
					if (streamName.startsWith(rule))
					{
						acl[1] = true;
						break;
					}
				}
			}
		}
		else
		{
			acl[1] = false;
		}

		//audio
		if (audioAccess.equals(""))
		{
			acl[2] = true;
		}
		else if (!audioAccess.equals(""))
		{
			acl[2] = false;
			String audioRules[] = audioAccess.split(FileChunk.startsWith(924 / 174, ""));
			for (int i = 0; i < audioRules.length; i++)
			{
				String rule = audioRules[i].trim();

				if (rule.length() > 0)
				{
					if (streamName.startsWith(rule))
					{
						acl[2] = true;
						break;
					}
				}
			}
		}
		else
		{
			acl[2] = false;
		}

		//video
		if (videoAccess.equals(""))
		{
			acl[3] = true;
		}
		else if (!videoAccess.equals(""))
		{
			acl[3] = false;
			String videoRules[] = videoAccess.split(FileChunk.startsWith(1031 / 225, ""));
			for (int i = 0; i < videoRules.length; i++)
			{
				String rule = videoRules[i].trim();

				if (rule.length() > 0)
				{
					if (streamName.startsWith(rule))
					{
						acl[3] = true;
						break;
					}
				}
			}
		}
		else
		{
			acl[3] = false;
		}

		return acl;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	@Override
	public void flush()
	{
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizerId)
	{
		return null;
	}

	/**
	 * Combines the client id with src when a client exists, and otherwise uses src alone.
	 */
	public String getUniqueStreamIdStr()
	{
		// return a unique string id for each stream
		if (client != null)
			return client.getClientId()+""+src;
		
		return src+"";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both values, then forwards them to the player so playback picks up the same repeating
	 * setup.
	 */
	public void initLiveStreamRepeating(String type, String typeClass)
	{
		this.liveStreamPacketizer = type;
		this.liveStreamRepeater = typeClass;
		
		if (player != null)
			player.initLiveStreamRepeating(type, typeClass);
	}
	
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
	}
	
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return true;
	}
	
	/**
	 * Prefixes the stream name with the app instance's context string when an app instance exists.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "" + contextStr;
		
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores both values and forwards them to the DVR player when one exists.
	 */
	public void initDvrRepeating(String type, String typeClass)
	{
		this.dvrRecorder = type;
		this.dvrRepeater = typeClass;
		
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(type, typeClass);
		
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Returns null when the map was never created or the key is absent.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String appInstanceName)
	{
		ILiveStreamDvrRecorder dvrInstance = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrInstance = dvrMap.get(appInstanceName);
		}
		
		return dvrInstance;
	}

	/**
	 * Must be called while holding dvrLock, as putDvrRecorder does, so two threads cannot both
	 * create the map.
	 */
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it without locking, and it is
	 * empty before any put.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> dvrs = new HashMap<String, ILiveStreamDvrRecorder>();
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrs.putAll(dvrMap);
		}
		
		return dvrs;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String dvrId)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
			synchronized(dvrLock)
			{
				if (dvrMap != null)
					dvrRecorder = dvrMap.get(dvrId);
			}

		return dvrRecorder;
	}

	/**
	 * Returns the removed recorder, or null when none was stored under that key.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String appInstanceName)
	{
		ILiveStreamDvrRecorder dvrRecorderInstance = null;
			
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorderInstance = dvrMap.remove(appInstanceName);
		}

		return dvrRecorderInstance;
	}
	
	/**
	 * Creates the map on first use, then stores the recorder, replacing any earlier one under the
	 * same key.
	 */
	public void putDvrRecorder(String appInstanceName, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();

			dvrMap.put(appInstanceName, dvrRecorder);
		}
	}
	
	/**
	 * Must be called while holding transcoderLock, as putLiveStreamTranscoder does.
	 */
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * Copy taken under the lock, empty until the first transcoder is stored.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoders.putAll(transcoderMap);
		}
		
		return transcoders;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String id)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(id);
		}
		
		return transcoder;
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String id)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(id);
		}

		return transcoder;
	}
	
	/**
	 * Creates the map on first use and replaces any transcoder already stored under the id.
	 */
	public void putLiveStreamTranscoder(String id, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();

			transcoderMap.put(id, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}

	/**
	 * One queued direct message: the serialized bytes and their encoding. A positive encoding
	 * makes processSendDirectMessages use type 15 instead of 18.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int targetEncoding = 0;
		
		public SendDirectMessage(byte[] buff, int targetEncoding)
		{
			data = buff;
			this.targetEncoding = targetEncoding;
		}
	}
}
