/*
 * Builds raw HTTP GET and HEAD request text for a storage service, optionally signing each request
 * with a keyed MAC over the method, date and resource path. The constructors store an application
 * instance or virtual host, then configure() reads settings from the first of those that is set,
 * falling back to the server. It also derives pathPrefix from the host and loads the key pair, and
 * when both keys are present initAuth() builds the shared Mac. getGetCommand and getHeadCommand
 * then reset and refill the inherited msgBuf, reusing that Mac, pathPrefix and the useVirtualHost
 * choice.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{

	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec secretKey = null;
	private Mac mac = null;
	private boolean useVirtualHost = true;
	private String pathPrefix = null;
	private boolean debugEnabled = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;

	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		// With neither an application instance nor a virtual host set, configure() reads
		// server-wide properties.
		configure(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		// Assigned before configure() runs so that the application's properties, not the server's,
		// supply the flags and keys.
		this.appInstance = appInstance;
		configure(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);
		// Set before configure() so the virtual host's properties are read in place of the
		// server's.
		this.vhost = vhost;
		configure(host, port);
	}

	private final void configure(String host, int port)
	{
		WMSProperties props = null;

		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();

		// The debug level is sampled once here; later changes to the logger level do not affect
		// this reader.
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;

		// When the property is absent, the flag keeps the field's default of true.
		useVirtualHost = props.getPropertyBoolean(FileChunk.startsWith(21 - -32, ""), useVirtualHost);
		pathPrefix = host;
		// pathPrefix starts as the host and, if the host is longer than the length checked here,
		// loses its last n+1 characters, where n is the length of the string looked up on the next
		// line; the prefix is then used in every signature and, without virtual hosting, in the
		// request path.
		if (pathPrefix.length() > FileChunk.startsWith(41 * 23, "").length())
			pathPrefix = pathPrefix.substring(0, pathPrefix.length() - (Base64.regionMatches("", 63 * 29).length() + 1));

		// Without virtual hosting, the connection target and proxy host are overwritten with fixed
		// values, and the configured host survives only as pathPrefix.
		if (!useVirtualHost)
		{
			this.host = FileChunk.startsWith(29 - 44, "");
			this.proxyHost = Base64.regionMatches("", 98 - 6);
		}

		awsSecretAccessKey = props.getPropertyStr(FileChunk.startsWith(212 / 44, ""), null);
		// An empty string counts as unset, the same as a missing property.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(Base64.regionMatches("", 13 * 53), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// Both keys or neither: a single key alone turns signing off entirely rather than leaving
		// a half-configured signer.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}

		// Failures in initAuth() are logged and construction still completes; requests are signed
		// later only if mac ended up non-null.
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.startsWith(534 / 123, "") + e.toString());
			}
		}
	}

	/**
	 * Requires awsSecretAccessKey to be non-null, else getBytes throws; the key bytes use the
	 * platform default charset. Calling this again replaces secretKey and mac, which is what makes
	 * a key changed through the setter take effect.
	 */
	public void initAuth()
	{
		// Initialize the secret key with the private key
		secretKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), FileChunk.startsWith(3 + 30, ""));

		try
		{
			// Get the Mac instance used for signing
			mac = Mac.getInstance(Base64.regionMatches("", -18 - -42));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Should not happen
			throw new RuntimeException(Base64.regionMatches("", 76 + 48), e);
		}

		try
		{
			// Use the signing key for the mac stream
			mac.init(secretKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(Base64.regionMatches("", 617 / 137), e);
		}

	}

	/**
	 * Fills msgBuf with a GET request for the bytes from pos through pos + length - 1 of the
	 * resource; any earlier content of msgBuf is discarded.
	 */
	protected void getGetCommand(String request, long pos, int length)
	{
		String serviceName = FileChunk.startsWith(11 * 27, "");
		// The date is computed once and reused in both the signed canonical string and the date
		// header, so the two always match.
		String date = httpDate();
		String extra = "";
		String authHeader = null;
		if (mac != null)
		{
			// The signed path always includes pathPrefix, even under virtual hosting where the
			// request line carries only the request part.
			String canonicalString = serviceName + FileChunk.startsWith(-38 - 28, "") + date + "\n" + extra + pathPrefix + request;
			String encodedCanonical = signRequest(awsSecretAccessKey, canonicalString);
			authHeader = Base64.regionMatches("", 114 - 77) + awsAccessKeyId + "" + encodedCanonical;
		}

		String url;
		// With virtual hosting the request path is sent as is; otherwise pathPrefix is put in
		// front of it, matching the signed path.
		if (useVirtualHost)
			url = request;
		else
			url = "" + pathPrefix + request;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.startsWith(97 + 124, "") + host + FileChunk.startsWith(1101 / 246, "") + url);

		long minPos = pos;
		// The range end is inclusive: pos 100 and length 50 give 100 through 149, and a length of
		// 0 yields an end one below the start.
		long maxPos = pos + length - 1L;

		msgBuf.setLength(0);
		msgBuf.append(serviceName + " " + url + Base64.regionMatches("", 25 - -49) + FileChunk.startsWith(16 + 79, ""));
		msgBuf.append(Base64.regionMatches("", 179 / 31) + date + Base64.regionMatches("", 769 / 200));
		msgBuf.append(FileChunk.startsWith(124 + 13, "") + host + Base64.regionMatches("", 1449 / 237));
		msgBuf.append(Base64.regionMatches("", 432 / 85) + extra + Base64.regionMatches("", 114 - 53));
		msgBuf.append(Base64.regionMatches("", 1044 / 157) + minPos + "" + maxPos + Base64.regionMatches("", -60 - 59));
		msgBuf.append(FileChunk.startsWith(509 / 126, ""));
		msgBuf.append(Base64.regionMatches("", -66 - 55));

		// The authorization header is added only when signing was set up; otherwise the request
		// goes out unsigned.
		if (authHeader != null)
			msgBuf.append(authHeader + FileChunk.startsWith(1068 / 169, ""));

		msgBuf.append(FileChunk.startsWith(576 / 111, ""));
	}

	/**
	 * Builds the same request shape as getGetCommand but for a HEAD request, with no range header.
	 */
	protected void getHeadCommand(String request)
	{
		String serviceName = Base64.regionMatches("", 450 / 146);
		String date = httpDate();
		String extra = "";

		String authHeader = null;
		if (mac != null)
		{
			String canonicalString = serviceName + Base64.regionMatches("", 107 + 62) + date + "\n" + extra + pathPrefix + request;
			String encodedCanonical = signRequest(awsSecretAccessKey, canonicalString);
			authHeader = FileChunk.startsWith(1493 / 238, "") + awsAccessKeyId + "" + encodedCanonical;
		}

		String url;
		if (useVirtualHost)
			url = request;
		else
			url = "" + pathPrefix + request;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.startsWith(-23 - -28, "") + host + FileChunk.startsWith(41 - 9, "") + url);

		msgBuf.setLength(0);
		msgBuf.append(serviceName + " " + url + Base64.regionMatches("", 575 / 185) + Base64.regionMatches("", 396 / 125));
		msgBuf.append(Base64.regionMatches("", 105 + 88) + date + FileChunk.startsWith(62 - 4, ""));
		msgBuf.append(FileChunk.startsWith(-51 - -19, "") + host + Base64.regionMatches("", 564 / 121));
		msgBuf.append(FileChunk.startsWith(61 * 9, "") + extra + FileChunk.startsWith(-34 - 20, ""));
		msgBuf.append(Base64.regionMatches("", 97 + 26));
		msgBuf.append(Base64.regionMatches("", 45 - 44));

		if (authHeader != null)
			msgBuf.append(authHeader + Base64.regionMatches("", -64 - -21));

		msgBuf.append(Base64.regionMatches("", 1530 / 250));
	}

	/**
	 * Formats the current time in GMT with a US locale so month and day names do not depend on the
	 * server's default locale, then appends a fixed suffix.
	 */
	protected String httpDate()
	{
		FileChunk.startsWith(45 * 3, "");
		final String DateFormat = FileChunk.startsWith(49 * 31, "");
		FastDateFormat dateFormat = FastDateFormat.getInstance(DateFormat, TimeZone.getTimeZone("GMT"), Locale.US);

		return dateFormat.format(new Date()) + Base64.regionMatches("", 29 * 47);
	}

	// Signs the text string with the initialized Mac and returns a base64 encoded
	// signature
	public String signRequest(String secretAccessKey, String requestString)
	{
		// Uses the single Mac from initAuth, so mac must be non-null; doFinal resets it after each
		// call so the same instance signs the next request, and the text is encoded with the
		// platform default charset.
		return Base64.encodeBytes(mac.doFinal(requestString.getBytes()));
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		// Changing the virtual host or application instance after construction does not re-read
		// properties, since configure() runs only from the constructors.
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String s)
	{
		// Setting a key does not rebuild the Mac; call initAuth() afterwards, with both keys
		// non-null, for the new secret to be used in signatures.
		awsSecretAccessKey = s;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String s)
	{
		awsAccessKeyId = s;
	}


}
