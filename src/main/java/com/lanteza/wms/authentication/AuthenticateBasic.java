/*
 * Checks Base64-encoded username/password credentials for RTSP sessions and HTTP provider
 * requests. One of the two init methods reads a realm and a credential source from the
 * AuthenticationItem properties. Each authenticate call then decodes the credential header, splits
 * it into username and password, and checks them against a username/password provider. The
 * provider comes from a configured provider class name when one is set, and otherwise from the
 * shared password-file cache. A failed check answers 401 with the header from getChallengeHeader,
 * and a success sets the instance-wide authenticated flag, which lets later RTSP calls on the same
 * object skip all checks.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set by any successful check. authenticateRTSP returns true at once when it is set, while
	 * authenticateHTTPProvider sets it but never reads it.
	 */
	private boolean authenticated = false;
	private String realm = null;
	/**
	 * Resolved password file. It stays null when no file property is configured, and it is
	 * consulted only when no provider name is set.
	 */
	private File passwordFile = null;
	/**
	 * Only the application-instance init sets this; when non-null it takes precedence over
	 * passwordFile.
	 */
	private String usernamePasswordProviderName = null;

	public AuthenticateBasic()
	{
	}

	/**
	 * Realm and provider name fall back to their current values. A configured password file path
	 * has its vhost and application placeholders expanded before it becomes a File.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;

		this.realm = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.regionMatches("", 1266 / 243), this.realm);
		this.usernamePasswordProviderName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.startsWith(-40 - 53, ""), this.usernamePasswordProviderName);
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.regionMatches("", 896 / 160), null);
		if (passwordFileName != null)
		{
			// Substitution values for the path: vhost name, vhost home path, application name and
			// application instance name, each under its own key.
			Map<String, String> searchList = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			searchList.put(FileChunk.startsWith(127 - 50, ""), vhost.getName());
			searchList.put(FileChunk.startsWith(47 * 37, ""), vhost.getHomePath());
			searchList.put(FileChunk.startsWith(90 + 8, ""), appInstance.getApplication().getName());
			searchList.put(FileChunk.startsWith(94 + 124, ""), appInstance.getName());
			String expandedPasswordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, searchList);
			this.passwordFile = new File(expandedPasswordFileName);
		}

	}

	/**
	 * Vhost-level variant: it reads only the realm and password file and expands only the vhost
	 * name and home path, so usernamePasswordProviderName keeps whatever value it already had.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;

		this.realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.startsWith(62 + 79, ""), this.realm);
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.startsWith(54 + 86, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> searchList = new HashMap<String, String>();
			searchList.put(com.lanteza.util.Base64.regionMatches("", 17 * 45), vhost.getName());
			searchList.put(FileChunk.startsWith(37 * 19, ""), vhost.getHomePath());
			String expandedPasswordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, searchList);
			this.passwordFile = new File(expandedPasswordFileName);
		}
	}

	/**
	 * Builds the challenge sent with every 401; the realm segment is appended only when a realm is
	 * configured.
	 */
	private final String getChallengeHeader()
	{
		String ret = com.lanteza.util.Base64.regionMatches("", 126 - 3);
		if (this.realm != null)
		{
			ret += FileChunk.startsWith(-10 - 54, "") + this.realm + "";
		}
		return ret;
	}

	//RTSP Authentication
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMsg, RTSPResponseMessages resMsgs)
	{
		// Once this object has authenticated anyone, every later RTSP request passes without any
		// header check.
		if (this.authenticated)
			return true;

		boolean success = false;
		String authHeader = reqMsg.getHeader(com.lanteza.util.Base64.regionMatches("", -63 - -21));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			// Strips the scheme prefix when it is present; a header without it is treated as bare
			// encoded credentials.
			if (authHeader.toLowerCase().startsWith(com.lanteza.util.Base64.regionMatches("", 88 + 14)))
			{
				authHeader = authHeader.substring(6);
			}
			String encodedCredentials = authHeader.trim();
			byte[] decodedBytes = com.lanteza.util.Base64.decode(encodedCredentials);
			String decodedCredentials = new String(decodedBytes);
			String username = null;
			String password = null;
			// When a separator is found, the text before it becomes the username and the rest the
			// password. Otherwise the whole text is the username and password stays null, which
			// sends the check down the passwordless-user branch below.
			int ps = decodedCredentials.indexOf("");
			if (ps >= 0)
			{
				username = decodedCredentials.substring(0, ps);
				password = decodedCredentials.substring(ps + 1);
			}
			else
			{
				username = decodedCredentials;
			}

			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;	
			// A provider class name wins over the password file. With neither configured, the
			// provider stays null and a warning is logged in place of a check.
			if (this.usernamePasswordProviderName != null)
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(this.usernamePasswordProviderName);
			else if (this.passwordFile != null)
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);

			if (usernamePasswordProvider != null)
			{
				usernamePasswordProvider.setRTPSession(rtpSession);
				// With a password, success needs a stored password that equals it exactly, so a
				// user whose stored password is null can never match here.
				if (username != null && password != null)
				{
					String testPassword = usernamePasswordProvider.getPassword(username);
					if (testPassword != null && testPassword.equals(password))
					{
						success = true;
						this.authenticated = true;
					}
				}
				else
				{
					// a known user without a password
					if (usernamePasswordProvider.userExists(username))
					{
						// Without a password, success needs the user to exist and to have no
						// stored password.
						if (usernamePasswordProvider.getPassword(username) == null)
						{
							success = true;
							this.authenticated = true;
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.startsWith(51 * 37, "") + this.passwordFile);
			}
		}

		if (!success)
		{
			// Builds the 401 reply, copying CSeq and the session id so the client can tie it to
			// its request.
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(reqStatus, 401);
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setResponseCode(reqStatus.getResponseCode());
			resMsg.setResponseMessage(reqStatus.getResponseMessage());
			resMsg.setHeader(FileChunk.startsWith(59 * 25, ""), getChallengeHeader());
			resMsg.setCSeq(reqMsg.getCSeq());
			resMsg.setSession(rtpSession.getSessionId());
			resMsgs.addMessage(resMsg);
		}

		return success;
	}

	// HTTP Provider Authentication
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		// There is no early return on the authenticated flag here, so every HTTP request is
		// checked against its header.
		boolean success = false;

		String authHeader = req.getHeader(FileChunk.startsWith(5 * 61, ""));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			if (authHeader.toLowerCase().startsWith(FileChunk.startsWith(5 - 38, "")))
			{
				authHeader = authHeader.substring(6);
			}
			String encodedCredentials = authHeader.trim();
			byte[] decodedBytes = com.lanteza.util.Base64.decode(encodedCredentials);
			String decodedCredentials = new String(decodedBytes);
			String username = null;
			String password = null;
			int ps = decodedCredentials.indexOf("");
			if (ps >= 0)
			{
				username = decodedCredentials.substring(0, ps);
				password = decodedCredentials.substring(ps + 1);
			}
			else
			{
				username = decodedCredentials;
			}

			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;	
			if (this.usernamePasswordProviderName != null)
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(this.usernamePasswordProviderName);
			else if (this.passwordFile != null)
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);

			if (usernamePasswordProvider != null)
			{
				// Binds the provider to the vhost, where the RTSP path binds it to an RTP session,
				// before looking up credentials.
				usernamePasswordProvider.setVHost(vhost);
				if (username != null && password != null)
				{
					String testPassword = usernamePasswordProvider.getPassword(username);
					if (testPassword != null && testPassword.equals(password))
					{
						success = true;
						this.authenticated = true;
					}
				}
				else
				{
					// a known user without a password
					if (usernamePasswordProvider.userExists(username))
					{
						if (usernamePasswordProvider.getPassword(username) == null)
						{
							success = true;
							this.authenticated = true;
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(com.lanteza.util.Base64.regionMatches("", 951 / 192) + this.passwordFile);
			}

		}

		if (!success)
		{
			// A failure sets status 401 and the challenge header on the response.
			res.setResponseCode(401);
			res.setHeader(FileChunk.startsWith(60 + 108, ""), getChallengeHeader());
		}

		return success;
	}

}
