/*
 * Links encrypted Cupertino chunk delivery, for both VOD and live streams, to a Verimatrix key
 * server. Each VOD index or live packetizer gets a VerimatrixSession stored in its properties. Its
 * stream name is mapped to a resource by a pluggable mapper, and keys are requested by resource
 * id, position index and session id. Key lookups go through a pre-fetch runner, which can also
 * fetch the next rotation position early. A daemon pinger checks server availability and trims
 * that cache. onAppStart must run before any key callback, because loadProperties builds the
 * random source, the mapper and the runner settings these callbacks use.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class ModuleDRMVerimatrix extends ModuleBase
{

	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";

	/**
	 * Length of every key byte array this module hands to CupertinoEncInfo, whether the bytes are
	 * later filled from the server or made randomly.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;

	protected boolean debugLog = false;
	
	protected boolean useBackdoorURL = false;
	protected boolean serverSecure = false;
	protected boolean ifFailFakeKey = false;
	/**
	 * When true, VOD keys are picked per playback session instead of rotating by chunk window.
	 */
	protected boolean vodPerSessionKeys = false;
	protected boolean callCreate = false;

	protected String serverIpAddress = null;
	protected String streamToResourceMapperPath = FileChunk.startsWith(399 / 85, "");
	protected String cupertinoLiveStreamPacketizer = FileChunk.startsWith(8-36, "");
	protected String failLicenseURL = com.lanteza.util.Base64.regionMatches("", 61-19);
	
	protected int serverPort = 12684;
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * Default rotation interval for resources whose own interval is negative; 0 means a static
	 * key, and it also sets the pre-fetch trim timeout.
	 */
	protected int keyRotateInterval = 0;
	protected int defaultPositionCount = 1;
	
	protected IApplicationInstance appInstance = null;
	
	protected VerimatrixPinger pinger = null;
	/**
	 * Every getKey and preFetchKey call goes through this runner; loadProperties initialises it
	 * and onAppStop deactivates it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	protected boolean serverAvailable = true;
	/**
	 * Guards serverIpAddress, serverAvailable and the delivered flag of pending VOD keys, which
	 * the pinger thread and request threads reach at the same time.
	 */
	protected Object lock = new Object();
	
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	
	/**
	 * Chunk duration targets share the unit of keyRotationInterval, since fillInResource divides
	 * one by the other to get chunks per key.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	
	/**
	 * Stays null until loadProperties runs, so the fake-key paths that synchronize on it depend on
	 * onAppStart having been called.
	 */
	protected java.util.Random rnd = null;

	/**
	 * Construction succeeds only if the string decoded from the shared server info contains both
	 * expected fragments; any exception in the check falls through to the LicensingException.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String seed = (String)(MediaStreamBase.sinfo.get(""));
			BigInteger key0 = (BigInteger)(MediaStreamBase.sinfo.get(""));
			String key0Str = RTMPRequestAdapter.fS(key0.toByteArray(),seed);
			if (key0Str.indexOf(""+(String)(MediaStreamBase.sinfo.get(FileChunk.startsWith(17*57,""))) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) >= 0)
				if (key0Str.indexOf(""+(String)(MediaStreamBase.sinfo.get(com.lanteza.util.Base64.regionMatches("",1080/180))) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) >= 0)
					return;
		}
		catch (Exception e)
		{
		}
		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(com.lanteza.util.Base64.regionMatches("",46+105) + appInstance.getContextStr() + "");
	    this.appInstance = appInstance;

		// Properties must load before the pinger starts, because the pinger reads pingInterval and
		// ping uses the server settings.
		loadProperties();
		startPinger();
	}
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.startsWith(-52-27, "") + appInstance.getContextStr() + "");
		// The pre-fetch runner is deactivated before the pinger stops, so a last ping may still
		// call trim on it.
		preFetchCache.deactivate();
	    stopPinger();
	}

	/**
	 * type: 1 = prepare the keys of the resource and fetch its key name
	 * type: 2 = assign the key URL for a chunk
	 * type: 3 = supply the key bytes for a key assigned by type 2
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkIndex, int type)
	{
		// One VerimatrixSession is kept per VOD index in its properties, and it carries keyName
		// and the needsNewKey/keySent flags across the type 1, 2 and 3 calls.
		VerimatrixSession vSession = (VerimatrixSession)index.getProperties().get(com.lanteza.util.Base64.regionMatches("", 31*41));
		if (vSession == null)
		{
			vSession = new VerimatrixSession();
			vSession.sessionId = com.lanteza.util.Base64.regionMatches("", 14+126);
			index.getProperties().put(com.lanteza.util.Base64.regionMatches("",-24-53), vSession);
			
			IMediaStream stream = httpSession.getStream();
			// The license is registered only once, when the session is first created for this
			// index.
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);

		}

		// The resource is looked up again on every call, so positionCount, the rotation interval
		// and chunks-per-key are refilled by fillInResource each time.
		VerimatrixResourceToStream vResource = streamToResource(index.getStreamName(), httpSession);
		
		String httpSessionStr = httpSession.getStreamName();

		switch (type)
		{
			case 1:
			{
				// create keys for this resource for the currently selected session id
				if (vResource != null)
				{
					// The server is asked to create the key file only if the create option is set;
					// otherwise the keys are expected to exist already.
					if (this.callCreate)
					{
						if (debugLog)
							getLogger().info(FileChunk.startsWith(479 / 110,"")
								+ appInstance.getContextStr()
								+ "" + httpSessionStr
								+ "" + chunkIndex
								+ com.lanteza.util.Base64.regionMatches("",56+78) + vResource.resourceId
								+ FileChunk.startsWith(47-34,"") + vResource.positionCount
								+ com.lanteza.util.Base64.regionMatches("",13*63) + vSession.sessionId);
						
						createKey(vResource.resourceId, vResource.positionCount, vSession.sessionId);
					}
	
					// Type 1 reads position 0 only to learn the key name, and type 2 then builds
					// every chunk's key URL from it.
					long positionIndex = 0;
					VerimatrixResource vkResponse = getKey(vResource.resourceId, positionIndex, vSession.sessionId);
					if (vkResponse != null)
					{
						vSession.keyName = vkResponse.keyName;
						getLogger().info(FileChunk.startsWith(34+116,"")
							+ appInstance.getContextStr()
							+ "" + httpSessionStr
							+ FileChunk.startsWith(18 - -35,"") + vkResponse.keyName);
						
						break;
					}
					
					getLogger().warn(FileChunk.startsWith(678/211,"")
						+ appInstance.getContextStr()
						+ ""+httpSessionStr
						+ com.lanteza.util.Base64.regionMatches("",82-60) + positionIndex
						+ com.lanteza.util.Base64.regionMatches("",26+14));
					break;
				}
	
				getLogger().warn(com.lanteza.util.Base64.regionMatches("",1097/159) + appInstance.getContextStr()+ ""+httpSessionStr + com.lanteza.util.Base64.regionMatches("",39*15));
				
				break;
			}
			case 2:
			{
				// Without a resource or a key name from type 1, no real key URL can be built, so
				// the chunk either gets a random fake key or is left unchanged.
				if (vResource == null || vSession.keyName == null)
				{
					getLogger().warn(com.lanteza.util.Base64.regionMatches("",533/133)
							+ appInstance.getContextStr()
							+ "" + httpSessionStr
							+ com.lanteza.util.Base64.regionMatches("",61-7));
					
					if (ifFailFakeKey)
					{
						byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];

						synchronized (rnd)
						{
							rnd.nextBytes(encKeyBytes);
						}
						encInfo.setEncUrl(failLicenseURL);
						encInfo.setEncKeyBytes(encKeyBytes);

						getLogger().warn(com.lanteza.util.Base64.regionMatches("",53+50)
								+ appInstance.getContextStr()
								+ "" + httpSessionStr
								+ "" + chunkIndex
								+ FileChunk.startsWith(53*55,"")
								+ failLicenseURL);
					}
					
					break;
				}
				
				// needsNewKey stays false when the current key still covers this chunk; encInfo is
				// then left untouched and type 3 finds no pending key.
				boolean needsNewKey = false;
				long positionIndex = 0;

				if (vodPerSessionKeys) // key assigned per session
				{
					if (vSession.needsNewKey)
					{
						// the numeric session id picks the key position
						int sessionNumber = 0;
						try
						{
							// A non-numeric session id leaves sessionNumber at 0, so position 0 is
							// used.
							sessionNumber = Integer.parseInt(httpSession.getSessionId());
						}
						catch (Exception e)
						{
						}
						// For example, session id 12345 with positionCount 4 picks position 1;
						// positionCount must be positive here or the modulo throws.
						positionIndex = sessionNumber % vResource.positionCount;
						needsNewKey = true;
					}
				}
				else // key rotated by chunk window
				{
					if (vResource.keyRotationInterval > 0) // key rotation
					{
						// Chunk indexes are taken as starting at 1, so with vodChunksPerKey 3
						// chunks 1, 4, 7 and so on start a new window; needsNewKey also forces a
						// key on the session's first chunk mid-window.
						if ((((chunkIndex-1) % vResource.vodChunksPerKey) == 0) // at start of next segment use a new key
							|| vSession.needsNewKey)
						{
							// With vodChunksPerKey 3 and positionCount 2, chunk 7 gives (6 / 3) %
							// 2 = 0, so positions cycle through the key file.
							positionIndex = (((chunkIndex-1) / vResource.vodChunksPerKey) % vResource.positionCount);
							needsNewKey = true;
						}
					}
					else // static key
					{
						if (vSession.needsNewKey)
						{
							positionIndex = 0;
							needsNewKey = true;
						}
					}
				}

				if (needsNewKey)
				{
					byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
					// The key URL carries the key name, resource id, session id and position
					// index, so the player's later key request identifies the exact key.
					String encURL = vSession.keyName + FileChunk.startsWith(73+46,"") + vResource.resourceId
						+ com.lanteza.util.Base64.regionMatches("",558/93) + vSession.sessionId
						+ com.lanteza.util.Base64.regionMatches("",13*59) + positionIndex;
					
					// This pending key records which key type 3 must fetch; delivered stops it
					// being fetched and set more than once.
					VerimatrixKey preKey = new VerimatrixKey();
					preKey.delivered = false;
					preKey.resourceId = vResource.resourceId;
					preKey.sessionId = vSession.sessionId;
					preKey.positionIndex = positionIndex;

					encInfo.setEncUrl(encURL);
					// A fresh empty array is set here; type 3 replaces it with the bytes from
					// getKey or with random bytes.
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.getProperties().setProperty(com.lanteza.util.Base64.regionMatches("",13*19),preKey);  // save key info for getKey callback
					
					// Clearing needsNewKey means that, with rotation off, only the session's first
					// chunk gets a key entry.
					vSession.needsNewKey = false;
					vSession.keySent = true;

					if (debugLog)
						getLogger().info(FileChunk.startsWith(1237/254,"")
								+ appInstance.getContextStr()
								+ "" + httpSessionStr
								+ "" + chunkIndex
								+ FileChunk.startsWith(17*43,"") + vResource.resourceId
								+ com.lanteza.util.Base64.regionMatches("",43*5) + positionIndex
								+ FileChunk.startsWith(9*23,"") + encURL);
				}

				break;
			}
			case 3:
			{
				if (vResource != null)
				{
					// A null pending key means type 2 gave this chunk no new key, so there is
					// nothing to supply.
					VerimatrixKey preKey = (VerimatrixKey)encInfo.getProperties().getProperty(com.lanteza.util.Base64.regionMatches("",755/219)); // only non-null if new key was needed
					if (preKey != null)
					{
						boolean newKeySet = false;
						
						boolean delivered = false;
						// The delivered flag is read under the lock because type 3 calls for the
						// same encInfo may run on different threads.
						synchronized (lock)
						{
							delivered = preKey.delivered;
						}
						if (!delivered)
						{
							VerimatrixResource vkResponse = getKey(preKey.resourceId, preKey.positionIndex, preKey.sessionId);
							if (vkResponse == null)
							{
								getLogger().warn(FileChunk.startsWith(3*5,"")
										+ appInstance.getContextStr()
										+ "" + httpSessionStr
										+ "" + chunkIndex
										+ FileChunk.startsWith(-4-6,"") + preKey.positionIndex
										+ FileChunk.startsWith(-3 - -13,""));
							}
							else if (vkResponse.keyBytes == null)
							{
								getLogger().warn(com.lanteza.util.Base64.regionMatches("",57*21)
										+ appInstance.getContextStr()
										+ "" + httpSessionStr
										+ "" + chunkIndex
										+ com.lanteza.util.Base64.regionMatches("",800/129) + preKey.positionIndex
										+ com.lanteza.util.Base64.regionMatches("",1002/188));
								
							}
							else
							{
								synchronized (lock)
								{
									encInfo.setEncKeyBytes(vkResponse.keyBytes);
									preKey.delivered = true;
								}
								newKeySet = true;
								
								if (debugLog)
									getLogger().info(FileChunk.startsWith(736/226,"")
											+ appInstance.getContextStr()
											+ "" + httpSessionStr
											+ "" + chunkIndex
											+ FileChunk.startsWith(1450/222,"") + preKey.resourceId
											+ com.lanteza.util.Base64.regionMatches("",-47 - -39) + preKey.positionIndex);
								
								// pre-fetch key for next cycle
								if (vResource.keyRotationInterval > 0)
								{
									// Position wraps around, e.g. positionCount 3 and current
									// index 2 pre-fetch position 0.
									long nextPositionIndex = (preKey.positionIndex + 1) % vResource.positionCount;
									preFetchKey(vResource.resourceId, nextPositionIndex, vSession.sessionId);
								}
								
							}

							// Both failure branches above end here; with the fake-key option on,
							// the chunk is still marked delivered, with random bytes and the fail
							// license URL.
							if (!newKeySet)
							{
								if (ifFailFakeKey)
								{
									byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
									synchronized (rnd)
									{
										rnd.nextBytes(encKeyBytes);
									}

									synchronized (lock)
									{
										encInfo.setEncUrl(failLicenseURL);
										encInfo.setEncKeyBytes(encKeyBytes);
										preKey.delivered = true;
									}

									getLogger().warn(com.lanteza.util.Base64.regionMatches("",13*39)
										+ appInstance.getContextStr()
										+ "" + httpSessionStr
										+ "" + chunkIndex
										+ FileChunk.startsWith(378/84,"")
										+ failLicenseURL);
								}
							}
						}
					}
					
				}
				break;
			}
		}
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo encInfo,long chunkIndex, int type)
	{
		// The live session is stored on the packetizer, so every chunk of one live stream shares
		// it.
		VerimatrixSession vSession = (VerimatrixSession)livePacketizer.getProperties().get(FileChunk.startsWith(51*61,""));
		if (vSession == null)
		{
			vSession = new VerimatrixSession();
			vSession.sessionId = FileChunk.startsWith(-12+61,"");
			livePacketizer.getProperties().put(FileChunk.startsWith(97-95,""), vSession);
			
			appInstance.getStreams().addLicense(livePacketizer, 6);
		}
		
		VerimatrixResourceToStream vResource = streamToResource(streamName, livePacketizer);
		// Only types 1 and 3 are handled for live streams; any other type falls through without
		// action.
		switch (type)
		{
			case 1:
				{
					// For live streams type 1 only creates the key file when enabled; no key name
					// is fetched, because type 3 uses the license URL the server returns.
					if (vResource != null)
					{
						if (this.callCreate)
						{
							if (debugLog)
								getLogger().info(com.lanteza.util.Base64.regionMatches("",13*49)
									+ appInstance.getContextStr()
									+ "" + streamName
									+ "" + chunkIndex
									+ com.lanteza.util.Base64.regionMatches("",53*23) + vResource.resourceId
									+ FileChunk.startsWith(53+28,"") + vResource.positionCount
									+ FileChunk.startsWith(114-35,"") + vSession.sessionId);
		
							createKey(vResource.resourceId, vResource.positionCount, vSession.sessionId);
						}
					}
					else
					{
						getLogger().warn(com.lanteza.util.Base64.regionMatches("",447/70) + appInstance.getContextStr()+ "" + streamName + com.lanteza.util.Base64.regionMatches("",392/100));
					}
				}
				break;
			case 3:
				{
					boolean needsNewKey = false;
					if (vResource != null)
					{
						if (vResource.keyRotationInterval > 0) // key rotation
						{
							// For example, with liveChunksPerKey 6, chunks 1, 7, 13 and so on
							// start a window; needsNewKey covers the first chunk and retries after
							// a failure.
							if (((chunkIndex-1) % vResource.liveChunksPerKey) == 0) // new key at the start of each rotation window
								needsNewKey = true;
							else if (vSession.needsNewKey)
								needsNewKey = true;
						}
						else // static key
						{
							if (vSession.needsNewKey)
								needsNewKey = true;
						}
	
						if (needsNewKey)
						{
							long positionIndex = 0;
							if (vResource.keyRotationInterval > 0)
								positionIndex = (((chunkIndex-1) / vResource.liveChunksPerKey) % vResource.positionCount);

							VerimatrixResource vkResponse = getKey(vResource.resourceId, positionIndex, vSession.sessionId);
							if (vkResponse == null)
							{
								getLogger().warn(com.lanteza.util.Base64.regionMatches("",57*45)
										+ appInstance.getContextStr()
										+ "" + streamName
										+ "" + chunkIndex
										+ FileChunk.startsWith(114+102,"") + positionIndex
										+ com.lanteza.util.Base64.regionMatches("",10 - -62));
								// Failure marks the session so the next chunk tries again even if
								// it is not at a window start.
								vSession.needsNewKey = true;
							}
							else if (vkResponse.keyBytes == null || vkResponse.licenseUrl == null)
							{
								getLogger().warn(FileChunk.startsWith(59-27,"")
										+ appInstance.getContextStr()
										+ "" + streamName
										+ "" + chunkIndex
										+ FileChunk.startsWith(-54-11,"") + positionIndex
										+ com.lanteza.util.Base64.regionMatches("",8+29) + vkResponse.licenseUrl
										+ "" + vkResponse.keyBytes);
								// Both key bytes and license URL are needed, because the live path
								// sets the URL straight from the server response.
								vSession.needsNewKey = true;
							}
							else
							{
								encInfo.setEncUrl(vkResponse.licenseUrl);
								encInfo.setEncKeyBytes(vkResponse.keyBytes);
								
								vSession.needsNewKey = false;
								// keySent is never cleared, so after one good key the fake-key
								// fallback below no longer runs for this packetizer.
								vSession.keySent = true;

								// pre-fetch key for next cycle
								if (vResource.keyRotationInterval > 0)
								{
									long nextPositionIndex = (positionIndex + 1) % vResource.positionCount;
									preFetchKey(vResource.resourceId, nextPositionIndex, vSession.sessionId);
								}

								if (debugLog)
									getLogger().info(com.lanteza.util.Base64.regionMatches("",1727/289)
											+ appInstance.getContextStr()
											+ "" + streamName
											+ "" + chunkIndex
											+ com.lanteza.util.Base64.regionMatches("",45*35) + vResource.resourceId
											+ FileChunk.startsWith(347/62,"") + positionIndex
											+ FileChunk.startsWith(6-43,"") + vkResponse.licenseUrl);
							}
							
						}
					}
					
					if (!vSession.keySent)
					{
						if (ifFailFakeKey)
						{
							byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
							synchronized (rnd)
							{
								rnd.nextBytes(encKeyBytes);
							}

							encInfo.setEncUrl(failLicenseURL);
							encInfo.setEncKeyBytes(encKeyBytes);
								
							getLogger().warn(FileChunk.startsWith(29*25,"")
								+ appInstance.getContextStr()
								+ "" + streamName
								+ "" + chunkIndex
								+ com.lanteza.util.Base64.regionMatches("",4+101)
								+ failLicenseURL);
						}
					}
				}
				break;
		}
	}
	
	private final boolean hasServerAddress()
	{
		boolean result;
		synchronized (lock)
		{
			result = serverIpAddress != null;
		}
		return result;
	}

	/**
	 * Unlike hasServerAddress, this also needs the last ping to have reported a 2xx status.
	 */
	public boolean isServerAvailable()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = serverIpAddress != null && serverAvailable;
		}
		return result;
	}

	private final void loadProperties()
	{
		// Each application start replaces the random source used for fake keys.
		rnd = new java.security.SecureRandom();
		WMSProperties props = appInstance.getProperties();

		// Every property read falls back to the field's current value, so the field initialisers
		// act as defaults.
		serverIpAddress = props.getPropertyStr(FileChunk.startsWith(-30 - -5,""), serverIpAddress);
		serverPort = props.getPropertyInt(FileChunk.startsWith(825/161,""), serverPort);
		serverSecure = props.getPropertyBoolean(FileChunk.startsWith(705/133,""), serverSecure);
		if (serverIpAddress == null)
			getLogger().warn(FileChunk.startsWith(79+67,"") + appInstance.getContextStr() + com.lanteza.util.Base64.regionMatches("",-32-53));
		requestTimeout = props.getPropertyInt(FileChunk.startsWith(5+75,""), requestTimeout);
		pingTimeout = props.getPropertyInt(com.lanteza.util.Base64.regionMatches("",283/52), pingTimeout);
		pingInterval = props.getPropertyInt(FileChunk.startsWith(27+61,""), pingInterval);
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.startsWith(41*59,""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.startsWith(64+17,""), failLicenseURL);
		callCreate = props.getPropertyBoolean(com.lanteza.util.Base64.regionMatches("",9*31), callCreate);
		keyRotateInterval = props.getPropertyInt(FileChunk.startsWith(961/167,""), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(com.lanteza.util.Base64.regionMatches("",17*3), defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(FileChunk.startsWith(33*63,""), vodPerSessionKeys);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(FileChunk.startsWith(124+32,""),cupertinoLiveStreamPacketizer);
		// Chunk duration targets come from the packetizer and streamer settings so rotation
		// intervals can be turned into chunk counts.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance,cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		debugLog = props.getPropertyBoolean(FileChunk.startsWith(55*35,""), debugLog);
		useBackdoorURL = props.getPropertyBoolean(com.lanteza.util.Base64.regionMatches("",51*7),useBackdoorURL);
		// These static flags are only ever switched on here, so once one application enables them
		// they stay on for all users of VerimatrixUtils.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// A mapper class named in the properties is loaded by reflection and must have a
		// no-argument constructor and implement IVerimatrixStreamToResourceMapper; on failure only
		// an error is logged.
		String mapperClassStr = props.getPropertyStr(FileChunk.startsWith(35*61,""),null);
		if (mapperClassStr != null)
		{
			try
			{
				Class mapperClass = Class.forName(mapperClassStr);
				if (mapperClass != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)mapperClass.newInstance();
				else
					getLogger().warn(FileChunk.startsWith(10-16,"")
							+ appInstance.getContextStr()
							+ com.lanteza.util.Base64.regionMatches("",892/228) + mapperClassStr);
			}
			catch (Exception e)
			{
				getLogger().error(FileChunk.startsWith(37*63,"") + appInstance.getContextStr() + FileChunk.startsWith(77-58,"") + e.toString());
			}
		}
		
		
		// Without a custom mapper, the file-based default is used, and its map path may hold
		// variables for vhost name, vhost home, application name and instance name.
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper verimatrixStreamToResourceMapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(com.lanteza.util.Base64.regionMatches("",1049/157),streamToResourceMapperPath);
			Map<String,String> pvMap = new HashMap<String,String>();
			pvMap.put(com.lanteza.util.Base64.regionMatches("",83+65), appInstance.getVHost().getName());
			pvMap.put(com.lanteza.util.Base64.regionMatches("",25*11), appInstance.getVHost().getHomePath());
			pvMap.put(FileChunk.startsWith(10-2,""), appInstance.getApplication().getName());
			pvMap.put(FileChunk.startsWith(88+2,""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, pvMap);
			verimatrixStreamToResourceMapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = verimatrixStreamToResourceMapper;
		}

		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// The trim timeout is one and a half rotation intervals, e.g. 60000 gives 90000; integer
		// division rounds down.
		preFetchCache.setTrimTimeout((this.keyRotateInterval * 3) / 2);
		
		if (streamToResourceMapper != null)
		{
			streamToResourceMapper.init(appInstance);
		}
	}

	public void startPinger()
	{
		// A non-positive pingInterval disables the pinger, so serverAvailable keeps its last
		// value, true at first.
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(com.lanteza.util.Base64.regionMatches("",268/42));
			// As a daemon thread, the pinger does not keep the process alive on shutdown.
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	/**
	 * Safe to call more than once, since pinger is cleared after doStop.
	 */
	public void stopPinger()
	{
		if (pinger != null)
		{
			pinger.doStop();
		}
		pinger = null;
	}

	/**
	 * Called periodically by the pinger thread; exceptions are swallowed so one failed ping or
	 * trim does not end the loop.
	 */
	public void ping()
	{
		if (hasServerAddress())
		{
			try {
				VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout,serverSecure);
				synchronized(lock)
				{
					// Only a 2xx response marks the server available; a thrown exception leaves
					// the previous value in place.
					serverAvailable = (response.code >= 200 && response.code < 300); 
				}
			} 
			catch (Exception e) { }
		}
		// The cache is trimmed even when no server address is set.
		try {
			preFetchCache.trim();
		} catch (Exception e) { }
	}
	
	/**
	 * Returns null when the request throws, and callers on the type 1 paths ignore the result.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId)
	{
		VerimatrixKeyResponse vKeyResponse = null;
		try {
			vKeyResponse = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout,serverSecure, resourceId, sessionId, positionCount);
		} 
		catch (Exception e) { }
		return vKeyResponse;
	}

	public void preFetchKey(long resourceId, long positionIndex, String sessionId)
	{
		preFetchCache.preFetchKey(resourceId, positionIndex, sessionId);
	}

	/**
	 * Keys come through the pre-fetch runner, so a key fetched earlier by preFetchKey can be
	 * served without a new server request.
	 */
	public VerimatrixResource getKey(long resourceId, long positionIndex, String sessionId)
	{
		return preFetchCache.getKey(resourceId, positionIndex, sessionId);
	}

	/**
	 * Both overloads hand the lookup to the mapper and complete any result with defaults; a null
	 * means the stream has no resource and callers log a warning.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream vResourceToStream = null;
		vResourceToStream = streamToResourceMapper.streamToResource(streamName, httpSession);
		if (vResourceToStream != null)
			fillInResource(vResourceToStream);
		return vResourceToStream;
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer livePacketizer)
	{
		VerimatrixResourceToStream vResourceToStream = null;
		vResourceToStream = streamToResourceMapper.streamToResource(streamName, livePacketizer);
		if (vResourceToStream != null)
			fillInResource(vResourceToStream);
		return vResourceToStream;
	}
	
	public void fillInResource(VerimatrixResourceToStream vResourceToStream)
	{
		// Negative values mean unset and take the module defaults; zero is kept as it is.
		if (vResourceToStream.positionCount < 0)
			vResourceToStream.positionCount = defaultPositionCount;

		if (vResourceToStream.keyRotationInterval < 0)
			vResourceToStream.keyRotationInterval = keyRotateInterval;

		// turn rotation time to chunk count
		vResourceToStream.liveChunksPerKey = 0;
		vResourceToStream.vodChunksPerKey = 0;
		// Chunks per key are rounded down and kept at least 1, e.g. a 5000 interval with 10000
		// chunks gives 0, raised to 1, while 60000 gives 6.
		if (vResourceToStream.keyRotationInterval > 0)
		{
			vResourceToStream.liveChunksPerKey = vResourceToStream.keyRotationInterval / liveChunkDurationTarget;
			if (vResourceToStream.liveChunksPerKey <= 0)
				vResourceToStream.liveChunksPerKey = 1;
			
			vResourceToStream.vodChunksPerKey = vResourceToStream.keyRotationInterval / vodChunkDurationTarget;
			if (vResourceToStream.vodChunksPerKey <= 0)
				vResourceToStream.vodChunksPerKey = 1;	
		}
		
	}
	
	/**
	 * Per-stream key state: needsNewKey starts true so the first chunk always asks for a key, and
	 * keySent records that a real key was delivered.
	 */
	class VerimatrixSession
	{
		String keyName = null;
		String sessionId = null;
		boolean needsNewKey = true;
		boolean keySent = false;
	}
	
	/**
	 * A key chosen in VOD type 2 and kept in encInfo properties until type 3 fetches its bytes;
	 * delivered is read and set under the module lock.
	 */
	class VerimatrixKey
	{
		boolean			delivered 		= false;
		long			resourceId		= -1;
		long			positionIndex	= 0;
		String			sessionId		= null;
	}
	
}
