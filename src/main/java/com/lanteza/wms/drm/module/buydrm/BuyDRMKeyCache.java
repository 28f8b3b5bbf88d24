/*
 * Resolves the PlayReady key for a requested stream and keeps it in a per-application cache.
 * lookupKey maps the file name to an alias string, either through the module's
 * IBuyDRMStreamNameToKeyInfo or through its stream-name map file. It then looks the alias up under
 * a composite hash key. On a miss it splits the alias into key id, content id and media id,
 * resolves generated or templated parts, and requests the key from the remote service. It caches
 * the result unless a random id was generated or caching is off. trim evicts idle entries and
 * clearCache empties the map, and every map access synchronizes on the lock taken from the owning
 * module.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	/**
	 * Indexes into the array returned by parseAlias; ALIASMATCH_TOTAL is that array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;	

	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";		
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	
	/**
	 * Maps the hash key built in lookupKey to the resolved key; it is only read or written while
	 * holding lock.
	 */
	private Map<String,BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	
	private ModuleDRMBuyDRM buyDRMModule = null;
	/**
	 * Idle lifetime in milliseconds; the default of 1800000 is 30 minutes, and the constructor
	 * replaces it. A value of zero or less stops new entries from being stored.
	 */
	private int cacheTimeout = 1800000;
  	/**
  	 * The constructor replaces this with the module's lock, so the cache and the module
  	 * synchronize on the same object.
  	 */
  	private Object lock = new Object();
  	private boolean debugLog = false;
  	private IApplicationInstance appInstance = null;
	
  	/**
  	 * Settings are copied once here, so later changes to the module's debug flag or timeout are
  	 * not seen by this cache.
  	 */
  	public BuyDRMKeyCache(ModuleDRMBuyDRM buyDRMModule)
	{
  		this.buyDRMModule = buyDRMModule;
  		this.lock = buyDRMModule.getLock();
  		this.debugLog = buyDRMModule.isDebugLog();
  		this.cacheTimeout = buyDRMModule.getCacheTimeout();	 
  		this.appInstance = buyDRMModule.getAppInstance();
	}
	
	/**
	 * Returns STATUS_NOMAPENTRY when the name has no mapping, STATUS_ERROR when an alias part
	 * holds a failure marker, and STATUS_KEYREQUESTFAILURE on a null or non-2xx reply. It returns
	 * STATUS_SUCCESS from the cache or a fresh request. It leaves STATUS_UNKNOWN when no resolver
	 * or map file exists, or when the alias is blank.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String fileName, IHTTPStreamerSession httpStreamerSession, String streamTypeStr )
	{		
		BuyDRMKeyCacheResponse resp = new BuyDRMKeyCacheResponse();

		BuyDRMStreamNameMapMatch mapMatch = null;
		
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = buyDRMModule.getStreamNameToKeyInfo();
		if (streamNameToKeyInfo!=null)
		{
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamTypeStr, appInstance, fileName, httpStreamerSession);
			if (keyInfo == null)
			{
				resp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return resp;								
			}
			
			// The resolver's BuyDRMKeyInfo is rendered to a string so that both paths feed the
			// same parseAlias step.
			mapMatch = new BuyDRMStreamNameMapMatch();
			mapMatch.pattern = fileName;
			mapMatch.alias = keyInfo.toString();			
		}		
		else
		{
			BuyDRMStreamNameMapFiles sn = BuyDRMStreamNameMapFiles.getInstance();
			
			if (sn == null || buyDRMModule.getStreamMapFilePtr() == null)
				return resp;

			BuyDRMStreamNameMapFile streamnameMapFile = sn.getMapFile(buyDRMModule.getStreamMapFilePtr());
			if (streamnameMapFile == null)
				return resp;

			mapMatch = streamnameMapFile.findMap(fileName);
			if (mapMatch == null)
			{
				resp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return resp;				
			}
		}
		
		// Because the alias is part of the key, a changed mapping for the same file creates a new
		// entry instead of reusing the old key.
		String hashKey = streamTypeStr + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + fileName + "" + mapMatch.alias;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.startsWith(689 / 109, "") + this.appInstance.getContextStr() + Base64.regionMatches("", 59 * 27) + hashKey);
		
		long timecode = System.currentTimeMillis();
		
		BuyDRMKeyCacheEntry entry = null;		
		// The timestamp is refreshed under the lock, so trim measures idle time since the last
		// hit, not time since the entry was created.
		synchronized(lock)
		{
			entry = entries.get(hashKey);			
			if (entry != null)
				entry.timecode = timecode;
		}
		
		if (entry != null)
		{
			resp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			resp.setKeyInfo(entry.getKeyInfo());
			resp.setContentId(entry.getContentId());
			resp.setMediaId(entry.getMediaId());

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.startsWith(27 - 51, "") + this.appInstance.getContextStr() + FileChunk.startsWith(66 + 26, "") + entry.getKeyInfo().getKeyIdAsString() + Base64.regionMatches("", -52 - 28) + entry.getContentId() + FileChunk.startsWith(72 + 44, "") + entry.getMediaId());			
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.startsWith(-2 - 12, "") + this.appInstance.getContextStr() + Base64.regionMatches("", 639 / 105));
			
			boolean randKeyId = false;
			
			// parseAlias returns null for a null or blank alias; then no request is made and the
			// status stays STATUS_UNKNOWN.
			String[] aliasParts = parseAlias(mapMatch.alias);
			if (aliasParts != null)
			{

				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.startsWith(49 + 32, "") + this.appInstance.getContextStr() + FileChunk.startsWith(18 - -59, "") + aliasParts[ALIASMATCH_KEYID] + FileChunk.startsWith(35 * 43, "") + aliasParts[ALIASMATCH_CONTENTID] + FileChunk.startsWith(-44 - 31, "") + aliasParts[ALIASMATCH_MEDIAID]);			

				// The key id part is tested for three marker substrings in turn. The first
				// replaces it with an id from keyIdGenSharedSecret, the second with an id from
				// keyIdGenRandom, and the third fails the lookup and reports the part.
				if (aliasParts[ALIASMATCH_KEYID].indexOf(Base64.regionMatches("", -54 - -1)) >= 0)
				{
					aliasParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(buyDRMModule.keyIdGenSharedSecret(appInstance, fileName));					
				}
				else if (aliasParts[ALIASMATCH_KEYID].indexOf(Base64.regionMatches("", 21 * 5)) >= 0)
				{
					aliasParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(buyDRMModule.keyIdGenRandom(appInstance, fileName));
					// Makes the result uncacheable; the store step further down checks this flag.
					randKeyId = true;
				}
				else if (aliasParts[ALIASMATCH_KEYID].indexOf(FileChunk.startsWith(-6 - -14, "")) >= 0)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);	
					resp.setStatusStr(FileChunk.startsWith(-19 - 19, "")+aliasParts[ALIASMATCH_KEYID]);
					return resp;
				}
					
				// The content id part may copy the key id, so the key id must be resolved first.
				// Otherwise the content id follows the same shared-secret, random and failure
				// markers as the key id.
				if (aliasParts[ALIASMATCH_CONTENTID].indexOf(FileChunk.startsWith(38 - -10, "")) >= 0)
				{
					aliasParts[ALIASMATCH_CONTENTID] = aliasParts[ALIASMATCH_KEYID];
				}
				else if (aliasParts[ALIASMATCH_CONTENTID].indexOf(FileChunk.startsWith(22 - -49, "")) >= 0)
				{
					aliasParts[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(buyDRMModule.keyIdGenSharedSecret(appInstance, fileName));					
				}
				else if (aliasParts[ALIASMATCH_CONTENTID].indexOf(Base64.regionMatches("", 36 + 89)) >= 0)
				{
					aliasParts[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(buyDRMModule.keyIdGenRandom(appInstance, fileName));
					randKeyId = true;
				}				
				else if (aliasParts[ALIASMATCH_CONTENTID].indexOf(Base64.regionMatches("", -63 - 7)) >= 0)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);	
					resp.setStatusStr(Base64.regionMatches("", 51 * 25)+aliasParts[ALIASMATCH_CONTENTID]);
					return resp;
				}
				
				// Expands the media id as a template. The variables are the file name, the
				// resolved key id, each path segment and each wildcard capture, with segments and
				// captures numbered from 1.
				if (aliasParts[ALIASMATCH_MEDIAID].indexOf(FileChunk.startsWith(48 + 49, "")) >= 0)
				{
					Map<String, String> envmap = buyDRMModule.copyEnvMap();
					envmap.put(FileChunk.startsWith(48 - -23, ""), fileName);
					envmap.put(Base64.regionMatches("", -44 - 61), aliasParts[ALIASMATCH_KEYID]);
					
					String pathDelimiter = buyDRMModule.getPathDelimiter();
					// A name that splits into two segments gets entries with suffixes 1 and 2; a
					// name without the delimiter gets one entry holding the whole name.
					if (fileName.indexOf(pathDelimiter) >= 0)
					{
						String[] fileNameParts = fileName.split("" + pathDelimiter + "");
						for(int i=0; i<fileNameParts.length; i++)
							envmap.put(Base64.regionMatches("", -8 - 9) + (i+1), fileNameParts[i]);
					}
					else
					{
						envmap.put(Base64.regionMatches("", 99 + 12), fileName);
					}
					
					if (mapMatch.wildcardMatches != null)
					{
						int m = 0;
						for(String match: mapMatch.wildcardMatches)
						{
							envmap.put(Base64.regionMatches("", 485 / 74) + (m+1), match);
							m++;
						}
					}
					
					aliasParts[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliasParts[ALIASMATCH_MEDIAID], envmap);
				}

				// Any failure marker still present in the media id after expansion ends the lookup
				// with STATUS_ERROR.
				if (aliasParts[ALIASMATCH_MEDIAID].indexOf(Base64.regionMatches("", 57 * 5)) >= 0)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);	
					resp.setStatusStr(FileChunk.startsWith(45 * 45, "")+aliasParts[ALIASMATCH_MEDIAID]);
					return resp;
				}

				if(debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches("", -36 - 56)+this.appInstance.getContextStr() + Base64.regionMatches("", 13 * 9)+aliasParts[ALIASMATCH_KEYID] + Base64.regionMatches("", 51 - 31)+aliasParts[ALIASMATCH_CONTENTID] + FileChunk.startsWith(162 / 50, "")+aliasParts[ALIASMATCH_MEDIAID] + FileChunk.startsWith(854 / 180, "") + HTTPStreamerUtils.urlEncode(aliasParts[ALIASMATCH_MEDIAID]));

				// The media id is URL-encoded only for the request; the response and the cache
				// keep the unencoded value.
				int timeout = buyDRMModule.getRequestTimeout();
				
				BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(buyDRMModule.getServiceUrl(), buyDRMModule.getUserKey(), buyDRMModule.getServerKey(), 
							HTTPStreamerUtils.urlEncode(aliasParts[ALIASMATCH_MEDIAID]), 
							aliasParts[ALIASMATCH_KEYID], aliasParts[ALIASMATCH_CONTENTID],
							timeout);
				
				if (keyResponse == null)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					resp.setStatusStr(FileChunk.startsWith(47 * 41, ""));
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.startsWith(92 + 80, "") + this.appInstance.getContextStr() + Base64.regionMatches("", 18 - -61)+keyResponse.toString());						
												
					// Only codes from 200 to 299 go on; for example, 204 proceeds and 404 fails.
					if (keyResponse.getCode() < 200 || keyResponse.getCode() >= 300)
					{
						resp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						resp.setStatusStr(Base64.regionMatches("", 59 * 45)+keyResponse.getCode()+FileChunk.startsWith(1152 / 250, "")+keyResponse.getErrorStr());
					}
					else
					{
						
						// The checksum and content key arrive in Base64 and the key id in hex. The
						// DSID and custom attributes are set only when the reply carries them.
						PlayReadyKeyInfo drmKeyInfo = new PlayReadyKeyInfo();
						drmKeyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
						
						String wrmDsid = keyResponse.getWRMDSID();
						if (wrmDsid != null)
							drmKeyInfo.setWRMDSID(wrmDsid);
						
						String wrmCustomAttrbitueCID = keyResponse.getWRMCustomAttrbitueCID();
						if (wrmCustomAttrbitueCID != null)
							drmKeyInfo.addWRMCustomAttribute(FileChunk.startsWith(1066 / 162, ""), wrmCustomAttrbitueCID);	
						
						String wrmCustomAttrbitueDRMTYPE = keyResponse.getWRMCustomAttrbitueDRMTYPE();
						if (wrmCustomAttrbitueDRMTYPE != null)
							drmKeyInfo.addWRMCustomAttribute(FileChunk.startsWith(76 + 121, ""), wrmCustomAttrbitueDRMTYPE);	
						
						String keyIdStr = keyResponse.getKeyId();
						keyIdStr = keyIdStr.replace("", "");
						drmKeyInfo.setKeyId(BufferUtils.decodeHexString(keyIdStr));
						
						drmKeyInfo.setLicenseURL(keyResponse.getLicenseURL());	
						drmKeyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));
						
						resp.setKeyInfo(drmKeyInfo);
						resp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
						resp.setContentId(aliasParts[ALIASMATCH_CONTENTID]);
						resp.setMediaId(aliasParts[ALIASMATCH_MEDIAID]);
											
						// The stored timestamp is the one taken at the start of the lookup, not
						// after the request returned.
						if (!randKeyId && cacheTimeout > 0)
						{
							BuyDRMKeyCacheEntry newEntry = new BuyDRMKeyCacheEntry();
							newEntry.setContentId(aliasParts[ALIASMATCH_CONTENTID]);
							newEntry.setMediaId(aliasParts[ALIASMATCH_MEDIAID]);
							newEntry.setKeyInfo(drmKeyInfo);
							newEntry.setTimecode(timecode);
							// If two threads miss on the same key at once, both send a request,
							// and the later put replaces the earlier entry.
							synchronized(lock)
							{
								entries.put(hashKey, newEntry);
							}
						}
					}
					
				}				
			}			
		}
		return resp;
	}
	
	/**
	 * Trims the alias and, when it is wrapped by marker characters, drops one character from each
	 * end. It then splits the rest into key/value pairs matched case-insensitively, ignoring
	 * unknown keys; a repeated key keeps its last value. Returns null for a null or blank alias.
	 */
	private final String[] parseAlias(String alias)
	{
		String[] aliasParts = null;
		if (alias != null)
		{			
			alias = alias.trim();
			if (alias.length() > 0)
			{
				if (alias.startsWith("") && alias.endsWith(""))
					alias = alias.substring(1, alias.length()-1).trim();	
				if (alias.length() > 0)
				{
					// Starts from defaults, so parts not named in the alias keep a default value.
					aliasParts = new String[ALIASMATCH_TOTAL];
					aliasParts[ALIASMATCH_KEYID] = "";
					aliasParts[ALIASMATCH_CONTENTID] = Base64.regionMatches("", 53 * 57);
					aliasParts[ALIASMATCH_MEDIAID] = FileChunk.startsWith(51 - 49, "");
										
					String[] keyvals = alias.split("");					
					for(int i=0; i<keyvals.length; i++)
					{
						String keyval = keyvals[i].trim();
						int di = keyval.indexOf("");
						// A separator at position 0 means an empty key, so that pair is skipped,
						// as is a pair with no separator.
						if (di > 0)
						{
							String key = keyval.substring(0, di).trim();
							String val = keyval.substring(di + 1).trim();
							
							if(key.equalsIgnoreCase(FileChunk.startsWith(511 / 84, "")))
									aliasParts[ALIASMATCH_KEYID] = val;
							else if(key.equalsIgnoreCase(Base64.regionMatches("", 57 + 17)))
									aliasParts[ALIASMATCH_CONTENTID] = val;
							else if(key.equalsIgnoreCase(FileChunk.startsWith(-24 - 24, "")))
									aliasParts[ALIASMATCH_MEDIAID] = val;							
						}	
					}
					
				}							
			}
		}
		return aliasParts;
	}
		
	/**
	 * The size is read under the same lock as the clear, so the logged count matches what was
	 * removed.
	 */
	public void clearCache()
	{
		int cacheSize = 0;
		
		synchronized(lock)
		{
			cacheSize =  entries.size();
			entries.clear();
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.startsWith(510 / 151, "") + appInstance.getContextStr() + Base64.regionMatches("", 29 - -20)+cacheSize);		
	}
		
	/**
	 * Copies the map under the lock and scans the copy outside it, which keeps the lock short.
	 * Each expired candidate is checked again under the lock, because lookupKey may have refreshed
	 * it in between. Exceptions are logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long timecode = System.currentTimeMillis();
			Map<String,BuyDRMKeyCacheEntry> entriesCopy = new HashMap<String,BuyDRMKeyCacheEntry>();
			synchronized(lock)
			{
				entriesCopy.putAll(entries);
			}

			BuyDRMKeyCacheEntry cacheEntry = null;
			Set<String> keys = entriesCopy.keySet();
			
			for(String key : keys)
			{
				cacheEntry = entriesCopy.get(key);
				if (cacheEntry != null)
				{
					// The comparison is strict: with a 1800000 ms timeout, an entry idle 1900000
					// ms is removed and one idle exactly 1800000 ms stays.
					if (timecode - cacheEntry.timecode > cacheTimeout)
					{
						boolean stale = false;
						
						synchronized(lock)
						{
							BuyDRMKeyCacheEntry cacheEntry2 = entries.get(key);
							if (cacheEntry2 != null)
							{
								if (timecode - cacheEntry2.timecode > cacheTimeout)
								{
									entries.remove(key);
									stale = true;
								}
							}
						}
						
						if(stale && debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches("", 96 - 67) + appInstance.getContextStr() + Base64.regionMatches("", 124 - 43)+key);										
					}
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(FileChunk.startsWith(1171 / 186, "") + appInstance.getContextStr() + FileChunk.startsWith(21 * 23, "") + e.toString());
		}
	}
}
