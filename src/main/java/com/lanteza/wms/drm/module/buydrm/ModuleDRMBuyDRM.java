/*
 * Attaches PlayReady key data to HTTP streaming output, both Cupertino chunks and Smooth
 * Streaming, for VOD and live streams. onAppStart reads the configuration from application
 * properties, loads action listeners and either a pluggable stream-name-to-key provider or a map
 * file, then builds the key cache and starts a daemon worker. Each of the four encryption
 * callbacks checks its protocol flag and isSetupGood, then asks keyCache for a key. On success it
 * notifies the listeners, copies the key into the outgoing encryption info and registers a license
 * on the stream; on failure it can put in a random fake key instead. onAppStart must run before
 * any callback, because keyCache and appInstance are only set there.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Holds one module instance per application instance; all configuration fields are plain,
 * unsynchronized state, written in onAppStart or through the setters.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{

	public  static final String BUYDRM_SERVICEURL = "";	
	public  static final String CR = "\n";
	
	/**
	 * Each default set here is only a fallback: onAppStart passes the current field value as the
	 * default to every property read, so a property that is not set keeps it.
	 */
	private String serviceUrl = Base64.regionMatches("", 75-25);
	private String userKey = null;
	private String serverKey = FileChunk.startsWith(45*23, "");
	/**
	 * Used as the leading part of the seed in keyIdGenSharedSecret; if it is never configured it
	 * stays null, and string concatenation then puts the text "null" into the seed.
	 */
	private String keyIdGenSharedSecret = null;
	
	private IApplicationInstance appInstance = null;
	/**
	 * Filled in onAppStart with the vhost, application and instance names; copyEnvMap returns
	 * copies and getEnvMap returns this live map.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	
	/**
	 * Set only when no provider class is configured and a map-file property exists; isSetupGood
	 * needs either this or streamNameToKeyInfo.
	 */
	private File streamMapFilePtr = null;
	
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	/**
	 * Handed out through getLock so other classes can synchronize on the same monitor as this
	 * module.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;	
	
	/**
	 * Passed to the worker's setInterval once, in onAppStart, so later changes through
	 * setWorkInterval do not reach a worker that is already running.
	 */
	private int workInterval = 250; 
	/**
	 * 30*60*1000 = 1,800,000, which is 30 minutes if read as milliseconds; other classes can read
	 * it through getCacheTimeout.
	 */
	private int cacheTimeout = 30*60*1000;	
	private BuyDRMKeyCache keyCache = null;
	
	/**
	 * When true, the KEYREQUESTFAILURE and ERROR lookup results get a random key through
	 * setFakeKey instead of leaving the encryption info untouched.
	 */
	private boolean ifFailFakeKey = false;
	/**
	 * License URL written into every fake key built by either setFakeKey overload.
	 */
	private String failLicenseURL = Base64.regionMatches("", -4-(-26));
	
	private int requestTimeout = 5000; 
	private int lookupTimeout = 5000; 
	
	/**
	 * When a provider class is configured, onAppStart uses it and does not look for a map file.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Created in the constructor only after the license checks pass; keyIdGenRandom draws from it.
	 */
	private Random random = null;
	
	/**
	 * Guarded by its own monitor in add, remove and every notify method; HashSet means adding an
	 * equal listener twice keeps one entry.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();

	private boolean logKeyInfo = true;
	private boolean smoothStreamingEnabled = true;
	private boolean cupertinoEnabled = true;
	
	/**
	 * Any exception thrown while reading the license values is caught and rethrown as the same
	 * LicensingException, so callers see one kind of failure whatever the cause.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		try
		{
			// Two values are read from the shared static table in MediaStreamBase and passed to a
			// helper; both containment checks below must find their expected pieces in the string
			// it returns.
			String SignatureB64 = (String)MediaStreamBase.sinfo.get("");
			byte[] SignatureBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String licInfo = RTMPRequestAdapter.fS(SignatureBytes, SignatureB64);
			if (licInfo.indexOf("" + 
							(String)MediaStreamBase.sinfo.get(Base64.regionMatches("", 9*37)) + "" +
							RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licInfo.indexOf("" + 
					(String)MediaStreamBase.sinfo.get(FileChunk.startsWith(13-(-13), "")) + "" +
					RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		// Reached only when both checks pass, so a module built without a valid license never gets
		// a random source.
		random = new SecureRandom();
	}
	
	/**
	 * Must run before any streaming callback: it sets appInstance, keyCache and the key source,
	 * and starts the worker.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{			
		this.appInstance = appInstance;
		getLogger().info(FileChunk.startsWith(1070/234, "")+appInstance.getContextStr()+""); 
		
		WMSProperties props = appInstance.getProperties();
		
		// Every read passes the field's current value as the default, so a property that is
		// missing leaves the initializer value in place.
		this.serviceUrl = props.getPropertyStr(Base64.regionMatches("", 121+92), this.serviceUrl);
		this.userKey = props.getPropertyStr(FileChunk.startsWith(692/213, ""), this.userKey); 
		this.serverKey = props.getPropertyStr(Base64.regionMatches("", 45-9), this.serverKey);
		this.debugLog = props.getPropertyBoolean(FileChunk.startsWith(12-(-49), ""), this.debugLog);
		this.logKeyInfo = props.getPropertyBoolean(Base64.regionMatches("", 42-(-3)), this.logKeyInfo);
		this.pathDelimiter = props.getPropertyStr(Base64.regionMatches("", 114-15), this.pathDelimiter);
		this.nameDelimiter = props.getPropertyStr(Base64.regionMatches("", 57*23), this.nameDelimiter);
		this.workInterval = props.getPropertyInt(FileChunk.startsWith(63-30, ""), this.workInterval);
		this.cacheTimeout = props.getPropertyInt(Base64.regionMatches("", 55*33), this.cacheTimeout);		
		this.ifFailFakeKey = props.getPropertyBoolean(FileChunk.startsWith(654/189, ""), this.ifFailFakeKey);
		this.failLicenseURL = props.getPropertyStr(Base64.regionMatches("", -18-(22)), this.failLicenseURL);
		this.requestTimeout = props.getPropertyInt(Base64.regionMatches("", 24-(-19)), this.requestTimeout);
		this.lookupTimeout = props.getPropertyInt(Base64.regionMatches("", -57-(19)), this.lookupTimeout);	
		this.keyIdGenSharedSecret = props.getPropertyStr(Base64.regionMatches("", 18+114), this.keyIdGenSharedSecret);	
	
		this.smoothStreamingEnabled = props.getPropertyBoolean(Base64.regionMatches("", 254/58), this.smoothStreamingEnabled);
		this.cupertinoEnabled = props.getPropertyBoolean(Base64.regionMatches("", 7+16), this.cupertinoEnabled);
		
		// The listener property is split into class names; each one is trimmed, empty ones are
		// skipped, and the rest are loaded by reflection through addActionListener(String).
		String actionListeners = props.getPropertyStr(FileChunk.startsWith(1152/241, ""), null);
		if (actionListeners != null)
		{
			String classNames[] = actionListeners.split("");
			for(int i=0;i<classNames.length;i++)
			{
				String className = classNames[i].trim();
				if (className.length()>0)
					addActionListener(className);
			}
		}
		
		// Pushes the name delimiter to the shared map-files helper before any map file is loaded
		// further down.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is only logged and startup goes on, but isSetupGood then stays false,
		// so every callback logs a warning and returns early.
		if (this.userKey == null)
			getLogger().error(FileChunk.startsWith(61*5, "")); 

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
	      // These values fill the variables in the map-file path during expandEnvironmentVariables
	      // further down.
	      Map<String, String> tokenMap = new HashMap<String, String>();
	      tokenMap.put(Base64.regionMatches("", -55-(36)), appInstance.getVHost().getName());
	      tokenMap.put(Base64.regionMatches("", -57-(-10)), appInstance.getVHost().getHomePath());
	      tokenMap.put(FileChunk.startsWith(1-(28), ""), appInstance.getApplication().getName());
	      tokenMap.put(Base64.regionMatches("", 895/225), appInstance.getName());
	      
	      // The provider class takes precedence over the map file; only one of the two branches
	      // runs.
	      String streamNameToKeyProviderProperty = props.getPropertyStr(FileChunk.startsWith(57*27, ""));
	      if (streamNameToKeyProviderProperty != null)
	      {
	    	  try
	    	  {
	    		  // The class is loaded by name and built with its no-arg constructor. If it is
	    		  // missing or has the wrong type, the exception is logged and the field stays
	    		  // null; if init throws, the field has already been assigned.
	    		  Class<?> cls = Class.forName(streamNameToKeyProviderProperty);
	    		  if (cls != null)
	    		  {
	    			  streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)cls.newInstance();
	    			  if (streamNameToKeyInfo != null)
	    				  streamNameToKeyInfo.init(appInstance);
	    		  }
	    		  else
	    			  getLogger().warn(FileChunk.startsWith(-30-(-32), "")+streamNameToKeyProviderProperty); 
	    	  }
		      catch(Exception e)
		      {
		    	  getLogger().error(Base64.regionMatches("", 222/45)+e.toString());
		      }
	      }
	      else
	      {
		      // The configured path may contain variables from tokenMap, which are expanded before
		      // the File is created.
		      String mapFile = props.getPropertyStr(Base64.regionMatches("", 45*27));
		      if (mapFile == null)
		      {
		    	  getLogger().warn(Base64.regionMatches("", -34-(30))); 
		      }
		      else
		      {
		    	  String realPath = SystemUtils.expandEnvironmentVariables(mapFile, tokenMap);
		    	  streamMapFilePtr = new File(realPath);
		    	  
		    	  if (debugLog)
		    		  getLogger().info(Base64.regionMatches("", 27*39)+streamMapFilePtr.getAbsolutePath());
		      	}
	      }
	      
	      // Only true on the map-file branch; the return value of getMapFile is not kept here.
	      if (streamMapFilePtr != null)
	      {
	    	  BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
	      }
	      
	      // The instance name is stored under two different keys, so lookups under either key find
	      // it.
	      this.envMap.put(Base64.regionMatches("", -14-(36)), appInstance.getVHost().getName());
	      this.envMap.put(FileChunk.startsWith(41*45, ""), appInstance.getApplication().getName());
	      this.envMap.put(FileChunk.startsWith(7*15, ""), appInstance.getName());
	      this.envMap.put(Base64.regionMatches("", 39-47), appInstance.getName());
		
	      // The cache gets a reference to this module and is rebuilt on every onAppStart, which
	      // drops any keys cached before.
	      keyCache = new BuyDRMKeyCache(this);
	      
		// A daemon thread does not keep the JVM alive; onAppStop stops it through stopWorker.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.regionMatches("", -47-(-29)));
		worker.start();		
	}
	
	/**
	 * Builds a deterministic 16-byte key id from the MD5 hash of the shared secret, vhost name,
	 * context string and stream name. The same inputs always give the same id, and an MD5 digest
	 * is 16 bytes, so the whole digest is copied.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		String seedStr = getKeyIdGenSharedSecret()+""+
				appInstance.getVHost().getName()+""+
				appInstance.getContextStr()+""+
				streamName;
		
		byte[] seedBytes = MD5DigestUtils.generateHashBytes(seedStr);
		byte[] keyId = new byte[16];
		System.arraycopy(seedBytes, 0, keyId, 0, keyId.length);
		
		return keyId;
	}
	
	/**
	 * Ignores both parameters and returns 16 fresh random bytes, so every call gives a different
	 * key id for the same stream.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = new byte[16];
		random.nextBytes(keyId);
		return keyId;
	}
	
	/**
	 * True only when the service URL, user key and server key are all non-null and there is a key
	 * source, either a map file or a provider.
	 */
	public boolean isSetupGood()
	{
		return (serviceUrl != null && userKey != null && serverKey != null && (streamMapFilePtr != null || streamNameToKeyInfo != null));
	}	
	
	/**
	 * Shallow copy: a caller can add or change entries without touching the module's own map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> newMap = new HashMap<String, String>();
		newMap.putAll(envMap);
		return newMap;
	}
	
	/**
	 * Makes sure encInfo holds a PlayReadyKeyInfo, switches the chunk method to PlayReady and
	 * copies the checksum, key id, content key, license URL, WRMDSID and custom attributes from
	 * the cached response.
	 */
	private final void applyCupertinoKeyInfo(CupertinoEncInfo encInfo, BuyDRMKeyCacheResponse keyInfo)
	{
		PlayReadyKeyInfo prki = encInfo.getPlayReadyKeyInfo();
		if (prki == null)
		{
			prki = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(prki);
		}
		
		encInfo.setEncMethod(CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
		
		prki.setChecksum(keyInfo.getKeyInfo().getChecksum());
		prki.setKeyId(keyInfo.getKeyInfo().getKeyId());
		prki.setContentKey(keyInfo.getKeyInfo().getContentKey());
		prki.setLicenseURL(keyInfo.getKeyInfo().getLicenseURL());
		prki.setWRMDSID(keyInfo.getKeyInfo().getWRMDSID());
		prki.addWRMCustomAttributes(keyInfo.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Same copy as applyCupertinoKeyInfo, but into a caller-supplied object, so prki must not be
	 * null.
	 */
	private final void applyPlayReadyKeyInfo(PlayReadyKeyInfo prki, BuyDRMKeyCacheResponse keyInfo)
	{		
		prki.setChecksum(keyInfo.getKeyInfo().getChecksum());
		prki.setKeyId(keyInfo.getKeyInfo().getKeyId());
		prki.setContentKey(keyInfo.getKeyInfo().getContentKey());
		prki.setLicenseURL(keyInfo.getKeyInfo().getLicenseURL());
		prki.setWRMDSID(keyInfo.getKeyInfo().getWRMDSID());
		prki.addWRMCustomAttributes(keyInfo.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Builds a random 16-byte key id, a 16-byte content key and an 8-byte checksum with the fail
	 * license URL. WRMDSID and custom attributes are not set, so values already on an existing
	 * PlayReadyKeyInfo stay.
	 */
	protected void setFakeKey(CupertinoEncInfo encInfo)
	{
		Random rand = new SecureRandom();
		
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checkSum = new byte[8];
		
		rand.nextBytes(keyId);
		rand.nextBytes(contentKey);
		rand.nextBytes(checkSum);
		
		PlayReadyKeyInfo prki = encInfo.getPlayReadyKeyInfo();
	
		if (prki == null)
		{
			prki = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(prki);
		}
		
		encInfo.setEncMethod(CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
		
		prki.setKeyId(keyId);
		prki.setContentKey(contentKey);
		prki.setChecksum(checkSum);
		prki.setLicenseURL(this.failLicenseURL);
	}	
	
	/**
	 * Same random key as the Cupertino overload, written straight into prki; prki must not be
	 * null.
	 */
	protected void setFakeKey(PlayReadyKeyInfo prki)
	{
		Random rand = new SecureRandom();
		
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checkSum = new byte[8];
		
		rand.nextBytes(keyId);
		rand.nextBytes(contentKey);
		rand.nextBytes(checkSum);
		
		prki.setKeyId(keyId);
		prki.setContentKey(contentKey);
		prki.setChecksum(checkSum);
		prki.setLicenseURL(this.failLicenseURL);
	}	
	
	/**
	 * Called per VOD chunk; the session's stream name is the cache key, and a null name makes the
	 * call do nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long segmentNum, int segmentDuration) 
	{		
		if (!cupertinoEnabled)
			return;		
		
		String streamName = httpCupertinoSession.getStreamName();
	
		if (streamName != null)
		{
			if (!isSetupGood())
			{
				getLogger().warn(Base64.regionMatches("", 777/206)+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(474/78, "")); 
				return;
			}
				
			// The session is passed to the lookup here, while the live handlers pass null.
			BuyDRMKeyCacheResponse keyInfo = this.keyCache.lookupKey(appInstance, streamName, httpCupertinoSession, Base64.regionMatches("", 43*41));
			if (keyInfo == null)
			{
				getLogger().warn(FileChunk.startsWith(206/32, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 293/72)); 
				return;
			}
			
			boolean doNotify = false;
			
			switch(keyInfo.getStatus())
			{
				case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
					getLogger().warn(Base64.regionMatches("", 33*39)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 27-(-2)));
					break;
				case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
					if (this.debugLog)
						getLogger().info(Base64.regionMatches("", 315/64)+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(-30-(15), "")); 
					
					// One BuyDRMKeyInfo carries the key id string, content id and media id to both
					// the log line and the listeners.
					BuyDRMKeyInfo keyInfoNotify = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(), keyInfo.getContentId(), keyInfo.getMediaId());	
					
					if (logKeyInfo)
					{
						StringBuffer logText = new StringBuffer();
						logText.append(FileChunk.startsWith(1345/253, ""));
						logText.append(FileChunk.startsWith(-10-(57), "")+appInstance.getVHost().getName()+Base64.regionMatches("", 25-(13))); 
						logText.append(Base64.regionMatches("", 671/213)+appInstance.getContextStr()+Base64.regionMatches("", 563/99)); 
						logText.append(FileChunk.startsWith(25-(-34), "")+streamName+Base64.regionMatches("", 47-(-54))); 
						logText.append(Base64.regionMatches("", 43*15)+httpCupertinoSession.getSessionId()+FileChunk.startsWith(335/97, "")); 
						logText.append(Base64.regionMatches("", 63*47)+keyInfoNotify.getKeyId()+FileChunk.startsWith(22-(21), "")); 
						logText.append(Base64.regionMatches("", 13*5)+keyInfoNotify.getContentId()+FileChunk.startsWith(30-(27), "")); 
						logText.append(FileChunk.startsWith(121+(37), "")+keyInfoNotify.getMediaId()+""); 
						logText.append("");
						getLogger().info(logText.toString());
					}
					
					// Listeners hear of the key before it is applied to encInfo; their exceptions
					// are swallowed, so a failing listener cannot stop the key from being applied.
					notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpCupertinoSession, keyInfoNotify);
					
					applyCupertinoKeyInfo(encInfo, keyInfo);
					doNotify = true;
					break;
				// No map entry leaves encInfo as it was; only the debug log records it.
				case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
					if (this.debugLog)
						getLogger().info(Base64.regionMatches("", 53*7)+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(920/145, "")); 
					break;
				case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
					getLogger().warn(Base64.regionMatches("", 61-(-27))+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", -62-(-4))+keyInfo.getStatusStr());
					
					// The fake key changes encInfo in place, but doNotify stays false, so no
					// license is registered for it.
					if (this.ifFailFakeKey)
						setFakeKey(encInfo);
					break;
				case BuyDRMKeyCacheResponse.STATUS_ERROR:
					getLogger().warn(FileChunk.startsWith(55*27, "")+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(500/153, "")+keyInfo.getStatusStr()); 
					
					if (this.ifFailFakeKey)
						setFakeKey(encInfo);
					break;
				default:
					break;
			}
			
			// A license is registered only after a successful real key, on the session's own
			// stream when it has one.
			if (doNotify)
			{			
				IMediaStream stream = httpCupertinoSession.getStream();
				if (stream != null)
					stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	/**
	 * Same flow as the Cupertino VOD handler, but the key is written into the supplied
	 * PlayReadyKeyInfo and listeners get the Smooth Streaming VOD notification.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamer, PlayReadyKeyInfo prki) 
	{		
		if (!smoothStreamingEnabled)
			return;		
		
		String streamName = httpStreamer.getStreamName();
	
		if (streamName != null)
		{
			if (!isSetupGood())
			{
				getLogger().warn(Base64.regionMatches("", 88-(44))+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(31*11, "")); 
				return;
			}
				
			BuyDRMKeyCacheResponse keyInfo = this.keyCache.lookupKey(appInstance, streamName, httpStreamer, Base64.regionMatches("", 310/89));
			if (keyInfo == null)
			{
				getLogger().warn(FileChunk.startsWith(-37-(-31), "")+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(87+(107), "")); 
				return;
			}
			
			boolean doNotify = false;
			
			switch(keyInfo.getStatus())
			{
				case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
					getLogger().warn(Base64.regionMatches("", 47*55)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 49*53));
					break;
				case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
					if (this.debugLog)
						getLogger().info(FileChunk.startsWith(1068/153, "")+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(49-(-34), "")); 
					
					BuyDRMKeyInfo keyInfoNotify = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(), keyInfo.getContentId(), keyInfo.getMediaId());	
					
					if (logKeyInfo)
					{
						StringBuffer logText = new StringBuffer();
						logText.append(FileChunk.startsWith(25+(18), ""));
						logText.append(FileChunk.startsWith(74+(7), "")+appInstance.getVHost().getName()+Base64.regionMatches("", 15*35)); 
						logText.append(Base64.regionMatches("", 25*39)+appInstance.getContextStr()+Base64.regionMatches("", 61*17)); 
						logText.append(Base64.regionMatches("", 31*29)+streamName+Base64.regionMatches("", 115-(100))); 
						logText.append(Base64.regionMatches("", -41-(-14))+httpStreamer.getSessionId()+FileChunk.startsWith(3*29, "")); 
						logText.append(FileChunk.startsWith(52+(27), "")+keyInfoNotify.getKeyId()+Base64.regionMatches("", 39+(32))); 
						logText.append(Base64.regionMatches("", 11*37)+keyInfoNotify.getContentId()+FileChunk.startsWith(113-(93), "")); 
						logText.append(FileChunk.startsWith(683/210, "")+keyInfoNotify.getMediaId()+""); 
						logText.append("");
						getLogger().info(logText.toString());
					}
					
					notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamer, keyInfoNotify);
					
					applyPlayReadyKeyInfo(prki, keyInfo);
					doNotify = true;
					break;
				case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
					if (this.debugLog)
						getLogger().info(Base64.regionMatches("", 393/66)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 20-(11))); 
					break;
				case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
					getLogger().warn(Base64.regionMatches("", 114-(72))+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", -25-(-60))+keyInfo.getStatusStr());
					
					// Fake keys replace the contents of prki in place, and no license is added.
					if (this.ifFailFakeKey)
						setFakeKey(prki);
					
					break;
				case BuyDRMKeyCacheResponse.STATUS_ERROR:
					getLogger().warn(FileChunk.startsWith(1-(-51), "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 378/102)+keyInfo.getStatusStr()); 
					
					if (this.ifFailFakeKey)
						setFakeKey(prki);
					break;
				default:
					break;
			}
			
			if (doNotify)
			{			
				IMediaStream stream = httpStreamer.getStream();
				if (stream != null)
					stream.getStreams().addLicense(stream, 10);
			}
		}
	}
	
	/**
	 * Unlike the VOD handlers there is no null check on streamName, and no session is passed to
	 * the lookup.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long segmentNum, int segmentDuration)
	{
		if (!cupertinoEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.regionMatches("", 196/39)+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(11*57, "")); 
			return;
		}
			
		BuyDRMKeyCacheResponse keyInfo = this.keyCache.lookupKey(appInstance, streamName, null, Base64.regionMatches("", 1103/215));
		if (keyInfo == null)
		{
			getLogger().warn(FileChunk.startsWith(17-(23), "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", -34-(24))); 
			return;
		}
		
		boolean doNotify = false;
		
		switch(keyInfo.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(Base64.regionMatches("", -54-(-15))+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(-39-(42), ""));
				break;
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
				if (this.debugLog)
					getLogger().info(FileChunk.startsWith(44-(49), "")+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(-27-(3), "")); 
				
				BuyDRMKeyInfo keyInfoNotify = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(), keyInfo.getContentId(), keyInfo.getMediaId());	
				
				if (logKeyInfo)
				{
					StringBuffer logText = new StringBuffer();
					logText.append(FileChunk.startsWith(53+(58), ""));
					logText.append(Base64.regionMatches("", 14+(55))+appInstance.getVHost().getName()+FileChunk.startsWith(59*23, "")); 
					logText.append(FileChunk.startsWith(88+(72), "")+appInstance.getContextStr()+FileChunk.startsWith(899/226, "")); 
					logText.append(Base64.regionMatches("", 106-(36))+streamName+FileChunk.startsWith(63*47, ""));
					logText.append(FileChunk.startsWith(1266/191, "")+keyInfoNotify.getKeyId()+FileChunk.startsWith(-25-(-52), ""));
					logText.append(FileChunk.startsWith(46-(-55), "")+keyInfoNotify.getContentId()+FileChunk.startsWith(35-(54), ""));
					logText.append(FileChunk.startsWith(29*11, "")+keyInfoNotify.getMediaId()+"");
					logText.append("");
					getLogger().info(logText.toString());
				}
				
				// Live listeners get the stream name instead of a session.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfoNotify);
				
				applyCupertinoKeyInfo(encInfo, keyInfo);
				doNotify = true;
				break;
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (this.debugLog)
					getLogger().info(Base64.regionMatches("", 9+(85))+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 515/119)); 
				break;
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(Base64.regionMatches("", 15-(29))+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(803/117, "")+keyInfo.getStatusStr());
				
				if (this.ifFailFakeKey)
					setFakeKey(encInfo);
				break;
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(FileChunk.startsWith(84+(107), "")+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(384/120, "")+keyInfo.getStatusStr()); 
				
				if (this.ifFailFakeKey)
					setFakeKey(encInfo);
				break;
			default:
				break;
		}
		
		if (doNotify)
		{
			// The stream is looked up by name in the application instance; if it is not found, no
			// license is added even though the key was applied.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}	
	}
	
	/**
	 * The appInstance parameter shadows the field, so the lookup, the logging and the stream
	 * search all use the instance passed in.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo prki)
	{
		if (!smoothStreamingEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.startsWith(116-(11), "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 25*41)); 
			return;
		}
			
		BuyDRMKeyCacheResponse keyInfo = this.keyCache.lookupKey(appInstance, streamName, null, Base64.regionMatches("", -44-(57)));
		if (keyInfo == null)
		{
			getLogger().warn(FileChunk.startsWith(51*21, "")+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(-36-(34), "")); 
			return;
		}
		
		boolean doNotify = false;
		
		switch(keyInfo.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(Base64.regionMatches("", 43+(86))+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 27*59));
				break;
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
				if (this.debugLog)
					getLogger().info(Base64.regionMatches("", 105-(88))+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 76-(31))); 
				
				BuyDRMKeyInfo keyInfoNotify = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(), keyInfo.getContentId(), keyInfo.getMediaId());	
				
				if (logKeyInfo)
				{
					StringBuffer logText = new StringBuffer();
					logText.append(FileChunk.startsWith(34+(98), ""));
					logText.append(Base64.regionMatches("", 649/152)+appInstance.getVHost().getName()+FileChunk.startsWith(46-(-1), "")); 
					logText.append(Base64.regionMatches("", 125+(96))+appInstance.getContextStr()+FileChunk.startsWith(614/153, "")); 
					logText.append(FileChunk.startsWith(23*15, "")+streamName+FileChunk.startsWith(51*61, "")); 
					logText.append(Base64.regionMatches("", 817/152)+keyInfoNotify.getKeyId()+Base64.regionMatches("", 39*5)); 
					logText.append(Base64.regionMatches("", 133/43)+keyInfoNotify.getContentId()+FileChunk.startsWith(31*37, "")); 
					logText.append(Base64.regionMatches("", 1365/204)+keyInfoNotify.getMediaId()+""); 
					logText.append("");
					getLogger().info(logText.toString());
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfoNotify);

				applyPlayReadyKeyInfo(prki, keyInfo);
				doNotify = true;
				break;
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (this.debugLog)
					getLogger().info(Base64.regionMatches("", -51-(50))+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(7*9, "")); 
				break;
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(Base64.regionMatches("", 210/34)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 809/214)+keyInfo.getStatusStr());
				
				if (this.ifFailFakeKey)
					setFakeKey(prki);
				
				break;
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(FileChunk.startsWith(61-(-9), "")+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(1480/250, "")+keyInfo.getStatusStr()); 
				
				if (this.ifFailFakeKey)
					setFakeKey(prki);
				
				break;
			default:
				break;
		}
		
		if (doNotify)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}	
	}	
	
	/**
	 * Only delegates to keyCache.trim(); keyCache exists only after onAppStart, so calling this
	 * earlier throws NullPointerException.
	 */
	public void doWork()
	{
		keyCache.trim();
	}	
	
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Stops and forgets the worker, so a second call does nothing; the key cache and listeners are
	 * left as they are.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}				
	}
	
	public boolean isServerAvailable()
	{
		boolean rc = true;
	
		synchronized (lock)
		{
			
		}
		
		return rc;
	}
	
	/**
	 * Shared monitor that other classes can synchronize on together with this module.
	 */
	public Object getLock()
	{
		return this.lock;
	}
	
	public String getServiceUrl()
	{
		return serviceUrl;
	}

	/**
	 * Setters change only fields; they affect the next isSetupGood check but do not reread
	 * properties or restart anything.
	 */
	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}
	
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	/**
	 * Only updates this field; the delimiter already pushed to BuyDRMStreamNameMapFiles in
	 * onAppStart stays as it was.
	 */
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, not a copy, with no locking; use copyEnvMap for a private copy.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}


	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	/**
	 * Setting a provider here does not call its init, and it can make isSetupGood true without a
	 * map file.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Loads a listener class by name and builds it with its no-arg constructor; any failure is
	 * logged with the context string, and nothing is added.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class<?> cls = Class.forName(className);
			if (cls != null)
			{
				IBuyDRMStreamActionNotify t = (IBuyDRMStreamActionNotify)cls.newInstance();
				
				if (t != null)
					addActionListener(t);
			}
			else
				getLogger().warn(Base64.regionMatches("", 589/106)+appInstance.getContextStr()+Base64.regionMatches("", -27-(44))+className);
		}
		catch(Exception e)
		{
			getLogger().error(Base64.regionMatches("", 104+(1))+appInstance.getContextStr()+FileChunk.startsWith(834/140, "")+className+Base64.regionMatches("", 47*5)+e.toString());
		}
	}

	/**
	 * Because of the HashSet, two different instances of the same class both stay unless that
	 * class defines equality.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}		
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}		
	}
	
	/**
	 * Copies the listeners under the lock, then calls them outside it, so a listener can add or
	 * remove listeners without a ConcurrentModificationException. Each listener's exception is
	 * ignored, so the others are still called.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify t : listeners)
		{
			try
			{
				t.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, keyInfo);
			}
			catch(Exception e) 
			{
				
			}
		}		
	}

	/**
	 * Same snapshot-then-call pattern, for the Cupertino VOD notification.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify t : listeners)
		{
			try
			{
				t.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, keyInfo);
			}
			catch(Exception e) 
			{
				
			}
		}		
	}
	
	/**
	 * Same pattern, for the Smooth Streaming live notification, which passes the stream name
	 * instead of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify t : listeners)
		{
			try
			{
				t.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e) 
			{
				
			}
		}		
	}
	
	/**
	 * Same pattern, for the Cupertino live notification, which passes the stream name instead of a
	 * session.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify t : listeners)
		{
			try
			{
				t.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e) 
			{
				
			}
		}		
	}	
}
