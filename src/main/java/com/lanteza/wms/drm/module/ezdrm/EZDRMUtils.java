package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the key service: asks it for the PlayReady key of an account.
 *
 * Request: HTTP GET of the service URL with the query parameters username and password.
 * Answer (HTTP 200, UTF-8 text): one name=value pair a line, with the names keyId (hex),
 * contentKey (Base64), keyChecksum (Base64) and licenseURL; other lines are ignored.
 */
public class EZDRMUtils
{
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String FIELD_KEYID = "keyId";
	public static final String FIELD_CONTENTKEY = "contentKey";
	public static final String FIELD_KEYCHECKSUM = "keyChecksum";
	public static final String FIELD_LICENSEURL = "licenseURL";

	public static final int MAX_RESPONSE_SIZE = 65536;

	public static String buildRequestUrl(String serviceUrl, String username, String password) throws Exception
	{
		StringBuilder sb = new StringBuilder(serviceUrl);
		sb.append(serviceUrl.indexOf('?') >= 0 ? '&' : '?');
		sb.append(PARAM_USERNAME).append('=').append(URLEncoder.encode(username, "UTF-8"));
		sb.append('&');
		sb.append(PARAM_PASSWORD).append('=').append(URLEncoder.encode(password, "UTF-8"));
		return sb.toString();
	}

	public static EZDRMKeyResponse parseKeyResponse(String body)
	{
		EZDRMKeyResponse response = new EZDRMKeyResponse();
		if (body == null)
			return response;

		for (String line : body.split("\r?\n"))
		{
			int p = line.indexOf('=');
			if (p <= 0)
				continue;
			String name = line.substring(0, p).trim();
			String value = line.substring(p + 1).trim();
			if (value.length() == 0)
				continue;

			if (name.equals(FIELD_KEYID))
				response.keyId = value;
			else if (name.equals(FIELD_CONTENTKEY))
				response.contentKey = value;
			else if (name.equals(FIELD_KEYCHECKSUM))
				response.keyChecksum = value;
			else if (name.equals(FIELD_LICENSEURL))
				response.licenseURL = value;
		}
		return response;
	}

	/**
	 * Requests the key; returns null when the service can't be reached or answers with an error.
	 */
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(buildRequestUrl(serviceUrl, username, password));
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setUseCaches(false);

			int code = conn.getResponseCode();
			if (code < 200 || code >= 300)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).warn("EZDRMUtils.keyRequest: HTTP " + code);
				return null;
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try
			{
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					body.write(buf, 0, len);
					if (body.size() > MAX_RESPONSE_SIZE)
						throw new Exception("response too large");
				}
			}
			finally
			{
				in.close();
			}

			EZDRMKeyResponse response = parseKeyResponse(body.toString("UTF-8"));
			response.code = code;
			return response;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).warn("EZDRMUtils.keyRequest: " + e.toString());
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}
}
