/*
 * Fetches a PlayReady key from a remote key service when the application starts, caches it, and
 * copies it into the key info that Smooth Streaming asks for when it creates a VOD or live
 * presentation. The constructor first checks the server's licence data and refuses to build the
 * module if the check fails. init reads the settings, and getPlayReadyLicense makes the request,
 * validates the response and swaps the cached key under lock. Both streaming callbacks retry the
 * request while no key is cached. If that still fails and ifFailFakeKey is set, they fill in a
 * random key that points at failLicenseURL.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	
	public static final String EZDRM_SERVICEURL = "";
	
	/**
	 * Defaults only; init replaces each field with the matching application property when that
	 * property is present.
	 */
	protected String serviceUrl = Base64.regionMatches("", 255);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a session that cannot get a real key receives a random one instead of an unfilled
	 * key info.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.regionMatches("", 405 / 62);
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between two key requests, because it is compared with
	 * differences of System.currentTimeMillis().
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Guards playReadyKeyInfo and the throttle check, so readers always see a whole key object.
	 */
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 means no request has been made yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	public ModuleDRMEZDRM() throws LicensingException
	{
		try
		{
			// The licence data is read from MediaStreamBase.sinfo, and a derived string must
			// contain two required entries, each followed by its suffix. A failed cast or a
			// missing value ends up in the catch below as well.
			final String licenseKey = (String) MediaStreamBase.sinfo.get("");
			final String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			final String firstEntry = "" + (String) MediaStreamBase.sinfo.get(FileChunk.startsWith(467 / 106, "")) + "";
			if (licenseInfo.indexOf(firstEntry + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			final String secondEntry = "" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches("", 4 + 79)) + "";
			if (licenseInfo.indexOf(secondEntry + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches("", 63 - 10)+appInstance.getContextStr()+"");
		// Stored before the other calls because getPlayReadyLicense and the callbacks log
		// this.appInstance's context string.
		this.appInstance = appInstance;
		this.init(appInstance);
		this.getPlayReadyLicense();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		// Each property falls back to the field's current value, so unset properties keep the
		// defaults above.
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(FileChunk.startsWith(35 - -54, ""), serviceUrl);

		username = props.getPropertyStr(Base64.regionMatches("", 7 + 83), username);
		password = props.getPropertyStr(Base64.regionMatches("", 40 + 13), password);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.regionMatches("", 591 / 109), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.startsWith(6 - -8, ""), failLicenseURL);
		
		requestTimeout = props.getPropertyInt(Base64.regionMatches("", 947 / 158), requestTimeout);
		retryTimeout = props.getPropertyInt(Base64.regionMatches("", 71 - 66), retryTimeout);
		
		debugLog = props.getPropertyBoolean(Base64.regionMatches("", 25 * 55), debugLog);

		// Missing settings only log a warning; getPlayReadyLicense then skips the request instead
		// of failing.
		if (username == null || password == null)
		{
			getLogger().warn(Base64.regionMatches("", 755 / 161)+appInstance.getContextStr()+FileChunk.startsWith(81 + 91, ""));
		}
		if (serviceUrl == null)
		{
			getLogger().warn(FileChunk.startsWith(1294 / 185, "")+appInstance.getContextStr()+FileChunk.startsWith(763 / 161, ""));
		}
	}
	
	public void getPlayReadyLicense()
	{
		// Each check below logs and returns without touching the cache, so a good key obtained
		// earlier survives a later bad response.
		try
		{
			long currentTimecode = System.currentTimeMillis();
			synchronized(lock)
			{
				// Example with retryTimeout 5000: after a request at t=10000, a call at 12000
				// gives 2000 < 5000 and returns, while a call at 15000 gives 5000 and proceeds.
				if (lastKeyRequestTimecode >= 0 && (currentTimecode - lastKeyRequestTimecode) < retryTimeout)
					return;
			}
			
			// Set before the request, so failed attempts and attempts skipped for missing settings
			// also start the throttle window.
			lastKeyRequestTimecode = currentTimecode;
	
			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				
				if (keyResponse == null)
				{
					if (debugLog)
						getLogger().warn(Base64.regionMatches("", 642 / 116)+appInstance.getContextStr()+FileChunk.startsWith(-52 - 49, ""));
				}			
				else if (keyResponse.contentKey == null)
				{
					getLogger().warn(FileChunk.startsWith(804 / 172, "")+appInstance.getContextStr()+FileChunk.startsWith(70 + 101, ""));
				}
				else
				{
					// The content key arrives as Base64 text; a null decode result counts as a bad
					// response.
					byte[] cKey = Base64.decode(keyResponse.contentKey);	
					if (cKey == null)
					{
						getLogger().warn(Base64.regionMatches("", 35 + 10)+appInstance.getContextStr()+Base64.regionMatches("", 21 - 10));
					}
					else if (keyResponse.keyId == null)
					{
						getLogger().warn(Base64.regionMatches("", 115 - 110)+appInstance.getContextStr()+Base64.regionMatches("", 35 + 106));
					}
					else 
					{
						// The key id arrives as a hex string and is turned into raw bytes.
						byte[] kId = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
						if (kId == null)
						{
							getLogger().warn(Base64.regionMatches("", 61 * 55)+appInstance.getContextStr()+FileChunk.startsWith(97 - 68, ""));
						}
						else if (keyResponse.keyChecksum == null)
						{
							getLogger().warn(FileChunk.startsWith(23 * 15, "")+appInstance.getContextStr()+FileChunk.startsWith(338 / 80, ""));
						}				
						else
						{
							// The checksum is also Base64 text.
							byte[] cSum = Base64.decode(keyResponse.keyChecksum);
							if (cSum == null)
							{
								getLogger().warn(FileChunk.startsWith(46 - 44, "")+appInstance.getContextStr()+Base64.regionMatches("", 59 * 5));
							}
							else if (keyResponse.licenseURL == null)
							{
								getLogger().warn(FileChunk.startsWith(11 - 7, "")+appInstance.getContextStr()+Base64.regionMatches("", 60 + 103));
							}
							else
							{
								// Built only after the key id, content key, checksum and licence
								// URL have all been checked, so the cache never holds a partial
								// key.
								PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
								keyInfo.setKeyId(kId);
								keyInfo.setContentKey(cKey);
								keyInfo.setChecksum(cSum);
								keyInfo.setLicenseURL(keyResponse.licenseURL);
								synchronized(lock)
								{
									// The reference is swapped under lock, so callbacks see either
									// the old key or the new one.
									playReadyKeyInfo = keyInfo;
								}
								
								if (debugLog)
									getLogger().info(FileChunk.startsWith(115 + 5, "")+appInstance.getContextStr()+Base64.regionMatches("", 64 - 46)+username+Base64.regionMatches("", 43 * 37)+keyInfo.getKeyIdAsString());
								
								System.out.println(keyInfo.toString());
							}
						}
					}
				}
			}
			else
			{
				if (debugLog)
					getLogger().warn(Base64.regionMatches("", 29 * 25)+appInstance.getContextStr()+FileChunk.startsWith(-56 - -32, ""));
			}
		}
		catch(Exception e)
		{
			getLogger().warn(FileChunk.startsWith(-1 - 33, "")+appInstance.getContextStr()+FileChunk.startsWith(57 * 47, "")+e.toString());
		}

	}
	
	/**
	 * Creates a fresh random 16-byte key id, 16-byte content key and 8-byte checksum on each call,
	 * and sets the licence URL to failLicenseURL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		SecureRandom random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Fills the caller's object field by field instead of returning a new one, because the
	 * callbacks receive the object they must fill.
	 */
	protected void transferKey(PlayReadyKeyInfo sourceKeyInfo, PlayReadyKeyInfo destKeyInfo)
	{
		destKeyInfo.setKeyId(sourceKeyInfo.getKeyId());
		destKeyInfo.setContentKey(sourceKeyInfo.getContentKey());
		destKeyInfo.setChecksum(sourceKeyInfo.getChecksum());
		destKeyInfo.setLicenseURL(sourceKeyInfo.getLicenseURL());
	}
	
	/**
	 * Fills the given PlayReadyKeyInfo for a VOD Smooth Streaming session with the cached EZDRM key,
	 * requesting it again if none is cached; falls back to a random key if configured to.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothResponse, PlayReadyKeyInfo keyInfo)
	{
		String streamName = smoothResponse.getStreamName();
		IMediaStream stream = smoothResponse.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			boolean ifTransferKey = false;

			PlayReadyKeyInfo currentKey = null;
			// Works from a local snapshot, so a concurrent refresh cannot change the key between
			// the null check and the transfer.
			synchronized(lock)
			{
				currentKey = playReadyKeyInfo;
			}
			
			if (currentKey == null)
			{
				// if program start fail then try to get key again
				getPlayReadyLicense();
				
				synchronized(lock)
				{
					currentKey = playReadyKeyInfo;
				}
			}
			
			if (currentKey != null)
			{
				if (debugLog)
					getLogger().info(FileChunk.startsWith(101 + 100, "")+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(760 / 109, "")+currentKey.getKeyIdAsString());
				
				transferKey(currentKey, keyInfo);

				ifTransferKey = true;
			}

			// Without a key and without ifFailFakeKey, keyInfo is left as the caller passed it.
			if (!ifTransferKey)
			{
				if (debugLog)
					getLogger().warn(Base64.regionMatches("", -50 - 38)+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(-12 - 19, "")+ifFailFakeKey);

				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and not rethrown, so the streaming side continues with
			// whatever keyInfo holds.
			getLogger().warn(Base64.regionMatches("", 221 / 48)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 111 + 112)+e.toString());
		}
		
	}
	
	/**
	 * Fills the given PlayReadyKeyInfo for a live Smooth Streaming stream with the cached EZDRM key,
	 * requesting it again if none is cached; falls back to a random key if configured to.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		// If no stream has that name, no licence entry is added, but the key is still supplied.
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);

		try
		{
			boolean ifTransferKey = false;

			PlayReadyKeyInfo currentKey = null;
			// Snapshot under lock, for the same reason as in the VOD callback.
			synchronized(lock)
			{
				currentKey = playReadyKeyInfo;
			}
			
			if (currentKey == null)
			{
				// if program start fail then try to get key again
				getPlayReadyLicense();
				
				synchronized(lock)
				{
					currentKey = playReadyKeyInfo;
				}
			}
			
			if (currentKey != null)
			{
				if (debugLog)
					getLogger().info(Base64.regionMatches("", 648 / 203)+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(95 + 45, "")+currentKey.getKeyIdAsString());
				
				transferKey(currentKey, keyInfo);

				ifTransferKey = true;
			}
			
			// Same fallback rule as for VOD: a random key only when ifFailFakeKey is true.
			if (!ifTransferKey)
			{
				if (debugLog)
					getLogger().warn(FileChunk.startsWith(971 / 165, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 737 / 143)+ifFailFakeKey);

				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.regionMatches("", 9 - -61)+appInstance.getContextStr()+""+streamName+Base64.regionMatches("", 15 * 49)+e.toString());
		}
	}


	
}
