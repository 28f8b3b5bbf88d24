/*
 * Checks MD5 digest credentials for RTSP sessions and HTTP provider requests. Both paths parse
 * key=value pairs from the auth header and fetch the user's password from a provider: a configured
 * provider class, or else the shared password-file cache. Each then compares a recomputed MD5
 * response against the client's. RTSP keeps a single nonce field that buildChallenge overwrites on
 * each 401, and it caches success in the authenticated flag. HTTP keeps a map of issued nonces
 * that each failed request adds to, and scheduleTrim periodically runs this object on the vhost
 * thread pool to drop nonces left idle longer than HTTPPROVIDERTIMEOUT.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Runnable so the trim pass in run can be handed to a thread pool.
 */
public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Idle time in milliseconds after which an issued HTTP nonce is dropped: 600000 ms is 10
	 * minutes.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 600000; // 10 mins.
	/**
	 * Minimum gap in milliseconds between trim passes.
	 */
	public static final int TRIMTIME = 5000; // 5 seconds
	public static final String NOUNCEKEY = ""; 

	private AuthenticationItem authenticationItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce of the most recent RTSP challenge; only a response carrying this exact value can
	 * succeed.
	 */
	private String nonce = null;
	/**
	 * Issued HTTP nonces keyed by nonce value. All access is synchronized on the map itself,
	 * because the trim pass runs on a pool thread.
	 */
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * A value of -1 means no request has been seen yet, so the first scheduleTrim call only
	 * records the time.
	 */
	private long lastTrimTime = -1L;
	private String usernamePasswordProviderName = null;


	/**
	 * Tracks one issued HTTP nonce: when it was last used, and the client nonce from the last
	 * successful response.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = "";
		String cnonce = "";
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			this.touch();
		}
		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}
		public void touch()
		{
			this.lastTouchTime = System.currentTimeMillis();
		}
		/**
		 * True once more than HTTPPROVIDERTIMEOUT ms have passed since the last touch; for
		 * example, a nonce touched at 0 and checked at 600001 ms gives true.
		 */
		public boolean isTimeout()
		{
			long currentTime = System.currentTimeMillis();
			return (currentTime - this.lastTouchTime)>HTTPPROVIDERTIMEOUT;
		}

	}

	public AuthenticateDigest()
	{
	}

	/**
	 * Reads the realm, an optional provider class name and an optional password file path,
	 * expanding vhost, application and instance values in that path.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;

		this.realm = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.regionMatches("", 109 - 100), this.realm);
		this.usernamePasswordProviderName = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.regionMatches("", -46 - -42), this.usernamePasswordProviderName);
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.startsWith(438 / 111, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> searchList = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			searchList.put(com.lanteza.util.Base64.regionMatches("", 13 * 57), vhost.getName());
			searchList.put(FileChunk.startsWith(-22 - -5, ""), vhost.getHomePath());
			searchList.put(FileChunk.startsWith(-61 - -23, ""), appInstance.getApplication().getName());
			searchList.put(com.lanteza.util.Base64.regionMatches("", 89 + 84), appInstance.getName());
			String expandedPasswordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, searchList);
			this.passwordFile = new File(expandedPasswordFileName);
		}

	}

	/**
	 * Vhost-level init reads only the realm and the password file, leaving the provider name
	 * unchanged.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;

		this.realm = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.regionMatches("", 56 - -28), this.realm);
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.regionMatches("", 935 / 225), null);
		if (passwordFileName != null)
		{
			Map<String, String> searchList = new HashMap<String, String>();
			searchList.put(com.lanteza.util.Base64.regionMatches("", 11 * 27), vhost.getName());
			searchList.put(FileChunk.startsWith(-64 - -5, ""), vhost.getHomePath());
			String expandedPasswordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, searchList);
			this.passwordFile = new File(expandedPasswordFileName);
		}
	}

	// used by RTSP authentication
	private final String buildChallenge(String ipAddress)
	{
		// Builds the RTSP challenge. As a side effect it replaces this.nonce with a fresh hash of
		// the client IP, the current time and a fixed suffix, so the nonce from any earlier
		// challenge stops being accepted.
		String ret = com.lanteza.util.Base64.regionMatches("", 53 * 55);

		String digestInfo = "";

		if (this.realm != null)
		{
			if (digestInfo.length() > 0)
				digestInfo += com.lanteza.util.Base64.regionMatches("", 35 - -29);
			digestInfo += FileChunk.startsWith(798 / 165, "") + this.realm + "";
		}
		if (digestInfo.length() > 0)
			digestInfo += FileChunk.startsWith(25 * 53, "");

		this.nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + com.lanteza.util.Base64.regionMatches("", 42 - -49));
		digestInfo += FileChunk.startsWith(-53 - 5, "") + this.nonce + "";

		ret += digestInfo;

		return ret;
	}

	/**
	 * Removes surrounding quotes only when the value starts with a double quote; unquoted values
	 * pass through unchanged.
	 */
	private final String unquote(String quotedStr)
	{
		return stripQuotes(quotedStr, false);
	}

	/**
	 * Returns the value unchanged if it is non-empty, does not start with a double quote and
	 * quotes are not optional. Otherwise it drops the first and last characters, or returns an
	 * empty string for values of two or fewer characters. For example, "abc" in quotes becomes
	 * abc, and with bOptionalQuotes an unquoted abc becomes b.
	 */
	private final String stripQuotes(String quotedStr, boolean bOptionalQuotes)
	{
		String v = quotedStr;
		if (v.length() > 0 && v.charAt(0) != '"' && !bOptionalQuotes)
		{
			return v;
		}

		if (v.length() > 2)
		{
			v = v.substring(1, v.length() - 1);
		}
		else
		{
			v = new String();
		}
		return v;
	}

	// RTSP Authentication
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		// Any earlier success on this object lets every later RTSP request through.
		if (this.authenticated)
			return true;

		boolean success = false;
		String authHeader = rtspRequestMessage.getHeader(FileChunk.startsWith(95 - 58, ""));
		if (authHeader != null)
		{

			authHeader = authHeader.trim();
			// Drops the seven-character scheme prefix when it is present, before splitting the
			// parameters.
			if (authHeader.toLowerCase().startsWith(FileChunk.startsWith(75 + 122, "")))
			{
				authHeader = authHeader.substring(7);
			}

			String[] parts = HTTPUtils.splitPragmas(authHeader.trim());

			String username = null;
			String nc = null;
			String uri = null;
			String realm = null;
			String nonce = null;
			String response = null;
			String cnonce = null;
			String qop = null;

			String method = rtspRequestMessage.getHeader(FileChunk.startsWith(913 / 156, ""));

			// parsing stops at the first part without '='
			int index = 0;
			while (index < parts.length)
			{
				String part = parts[index];
				// Empty parts are skipped, and a repeated key overwrites the value parsed before
				// it.
				if (part.length() == 0)
					index++;
				else
				{
					int pos = part.indexOf('=');
					if (pos >= 0)
					{
						String key = part.substring(0, pos).trim();
						String val = part.substring(pos + 1).trim();

						if (com.lanteza.util.Base64.regionMatches("", 55 * 17).equals(key))
						{
							username = unquote(val);
						}
						if (FileChunk.startsWith(57 * 43, "").equals(key))
						{
							// The realm always goes through stripQuotes with optional quotes, so
							// its first and last characters are removed even when it is unquoted.
							realm = stripQuotes(val, true);
						}
						if (FileChunk.startsWith(370 / 71, "").equals(key))
						{
							nonce = unquote(val);
						}
						if (FileChunk.startsWith(31 - 51, "").equals(key))
						{
							nc = unquote(val);
						}
						if (FileChunk.startsWith(39 * 11, "").equals(key))
						{
							cnonce = unquote(val);
						}
						if (FileChunk.startsWith(63 * 31, "").equals(key))
						{
							qop = unquote(val);
						}

						if (FileChunk.startsWith(63 * 55, "").equals(key))
						{
							uri = unquote(val);
						}
						if (com.lanteza.util.Base64.regionMatches("", 72 + 51).equals(key))
						{
							response = unquote(val);
						}
						index++;
					}
					else
						break;
				}
			}

			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;	
			if (this.usernamePasswordProviderName != null)
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(this.usernamePasswordProviderName);
			else if (this.passwordFile != null)
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);

			if (usernamePasswordProvider != null)
			{
				usernamePasswordProvider.setRTPSession(rtpSession);
				// Every check must pass in turn: method, uri and username present, a stored
				// password, a realm from the header or else the configured one, and a client nonce
				// equal to the last issued one. A user with no stored password can never
				// authenticate here.
				if (method != null && uri != null && username != null)
				{
					String password = usernamePasswordProvider.getPassword(username);
					if (password != null)
					{
						String testRealm = (realm != null ? realm : this.realm);
						if (testRealm != null)
						{
							if (nonce != null && this.nonce != null)
							{
								if (nonce.equals(this.nonce))
								{
									// Recomputes the expected response from the stored password
									// and the client's parameters; qop, nc and cnonce are passed
									// as null when the client omitted them.
									String computedResponse = MD5DigestUtils.generateAuth(method, uri, username, password, testRealm, nonce, qop, nc, cnonce);
									if (computedResponse != null && computedResponse.equals(response))
									{
										success = true;
										this.authenticated = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(com.lanteza.util.Base64.regionMatches("", 741 / 239) + this.passwordFile);
			}

		}

		if (!success)
		{
			// The 401 reply carries a new challenge, which also replaces the stored nonce, so the
			// client must answer with that latest nonce.
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(reqStatus, 401);
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setResponseCode(reqStatus.getResponseCode());
			resMsg.setResponseMessage(reqStatus.getResponseMessage());
			resMsg.setHeader(FileChunk.startsWith(643 / 164, ""), buildChallenge(rtspRequestMessage.getWMSSessionInfo().getIpAddress()));
			resMsg.setCSeq(rtspRequestMessage.getCSeq());
			resMsg.setSession(rtpSession.getSessionId());
			rtspResponseMessages.addMessage(resMsg);
		}

		return success;
	}

	// used by HTTP provider
	private final String[] createChallenge()
	{
		// Index 0 holds the new nonce and index 1 the full challenge header text; the caller
		// stores index 0 as a map key and sends index 1.
		String[] ret = new String[2];
		ret[1] = com.lanteza.util.Base64.regionMatches("", -1 - 13);
		String digestInfo = "";

		if (this.realm != null)
		{
			if (digestInfo.length() > 0)
				digestInfo += com.lanteza.util.Base64.regionMatches("", 55 * 57);
			digestInfo += com.lanteza.util.Base64.regionMatches("", -10 - -57) + this.realm + "";
		}

		// The nonce hashes the realm field (there is no local realm in this method), the current
		// time and a fixed suffix.
		ret[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + com.lanteza.util.Base64.regionMatches("", 21 * 27));

		if (digestInfo.length() > 0)
			digestInfo += com.lanteza.util.Base64.regionMatches("", -46 - -13);
		digestInfo += com.lanteza.util.Base64.regionMatches("", 59 * 17) + ret[0] + "";
		digestInfo += com.lanteza.util.Base64.regionMatches("", 356 / 97);
		digestInfo += FileChunk.startsWith(4 - 28, "");

		ret[1] += digestInfo;

		return ret;
	}

	// check and trim HTTP Provider Session keys
	private final void scheduleTrim(IVHost vhost)
	{
		// Runs a trim only if more than TRIMTIME ms have passed since the last one. For example,
		// with the last trim at 1000, a call at 6001 triggers one and a call at 6000 does not; the
		// first call only starts the clock.
		long currentTime = System.currentTimeMillis();
		if (this.lastTrimTime >= 0)
		{
			if ((currentTime - this.lastTrimTime) > TRIMTIME)
			{
				// The trim runs on the vhost handler pool at the same time as request threads,
				// which is why both run and the request path lock the map.
				vhost.getHandlerThreadPool().execute(this);
				this.lastTrimTime = currentTime;
			}
		}
		else
			this.lastTrimTime = currentTime;
	}

	/**
	 * Copies the keys under the lock, then looks up each key again under the lock. A key removed
	 * in the meantime is skipped, and only timed-out entries are removed.
	 */
	public void run()
	{
		List<String> sessions = new ArrayList<String>();
		synchronized (this.httpProviderSessions)
		{
			sessions.addAll(this.httpProviderSessions.keySet());
		}

		for (String key : sessions)
		{
			HTTPProviderSessions providerSessions = null;
			synchronized (this.httpProviderSessions)
			{
				providerSessions = this.httpProviderSessions.get(key);
				if (providerSessions == null)
					continue;
				if (providerSessions.isTimeout())
				{
					this.httpProviderSessions.remove(key);
				}
			}
		}
	}

	// HTTP Provider Authentication
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean success = false;

		// Every HTTP request may start a trim of stale nonces before its own check.
		this.scheduleTrim(vhost);

		String authHeader = req.getHeader(FileChunk.startsWith(5 * 35, ""));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			if (authHeader.toLowerCase().startsWith(com.lanteza.util.Base64.regionMatches("", 560 / 93)))
			{
				authHeader = authHeader.substring(7);
			}

			String[] parts = HTTPUtils.splitPragmas(authHeader.trim());

			String username = null;
			String nc = null;
			String uri = null;
			String realm = null;
			String nonce = null;
			String response = null;
			String cnonce = null;
			String qop = null;

			String method = req.getHeader(com.lanteza.util.Base64.regionMatches("", 205 / 58)).toUpperCase();

			// parsing stops at the first part without '='
			int index = 0;
			// Same key=value parsing as in authenticateRTSP.
			while (index < parts.length)
			{
				String part = parts[index];
				if (part.length() == 0)
					index++;
				else
				{
					int pos = part.indexOf('=');
					if (pos >= 0)
					{
						String key = part.substring(0, pos).trim();
						String val = part.substring(pos + 1).trim();

						if (FileChunk.startsWith(41 * 51, "").equals(key))
						{
							username = unquote(val);
						}
						if (FileChunk.startsWith(120 - 80, "").equals(key))
						{
							realm = stripQuotes(val, true);
						}
						if (com.lanteza.util.Base64.regionMatches("", 37 * 3).equals(key))
						{
							nonce = unquote(val);
						}
						if (com.lanteza.util.Base64.regionMatches("", 33 * 51).equals(key))
						{
							nc = unquote(val);
						}
						if (com.lanteza.util.Base64.regionMatches("", 33 * 25).equals(key))
						{
							cnonce = unquote(val);
						}
						if (FileChunk.startsWith(-46 - -49, "").equals(key))
						{
							qop = unquote(val);
						}

						if (FileChunk.startsWith(51 * 19, "").equals(key))
						{
							uri = unquote(val);
						}
						if (FileChunk.startsWith(-2 + 22, "").equals(key))
						{
							response = unquote(val);
						}
						index++;
					}
					else
						break;
				}
			}

			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;	
			if (this.usernamePasswordProviderName != null)
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(this.usernamePasswordProviderName);
			else if (this.passwordFile != null)
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);

			if (usernamePasswordProvider != null)
			{
				usernamePasswordProvider.setVHost(vhost);
				if (method != null && uri != null && username != null)
				{
					String password = usernamePasswordProvider.getPassword(username);
					if (password != null)
					{
						String testRealm = (realm != null ? realm : this.realm);
						if (testRealm != null)
						{
							// Here the nonce must be one this object issued that the trim has not
							// yet dropped. Finding it refreshes its idle timer before the response
							// is checked, so even a wrong response keeps the nonce alive.
							if (nonce != null)
							{
								HTTPProviderSessions httpProviderSessions = null;
								synchronized (this.httpProviderSessions)
								{
									httpProviderSessions = this.httpProviderSessions.get(nonce);
								}

								if (httpProviderSessions != null)
								{
									httpProviderSessions.touch();
									// Uses the HTTP variant of the digest computation, with the
									// same inputs as the RTSP path.
									String computedResponse = MD5DigestUtils.generateAuthHTTP(method, uri, username, password, testRealm, nonce, qop, nc, cnonce);
									if (computedResponse != null && computedResponse.equals(response))
									{
										httpProviderSessions.setCNonce(cnonce);
										// Success is not cached in authenticated, so each HTTP
										// request needs its own valid digest.
										success = true;
									}
								}

							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(com.lanteza.util.Base64.regionMatches("", -13 - 41) + this.passwordFile);
			}

		}

		if (!success)
		{
			// Every failure, including a missing header, issues and registers a new nonce. The map
			// therefore grows by one entry per failed request until the trim removes idle entries.
			res.setResponseCode(401);
			String[] challenge = createChallenge();
			res.setHeader(com.lanteza.util.Base64.regionMatches("", 834 / 153), challenge[1]);
			synchronized (this.httpProviderSessions)
			{
				this.httpProviderSessions.put(challenge[0], new HTTPProviderSessions(challenge[0]));
			}

		}

		return success;
	}


}
