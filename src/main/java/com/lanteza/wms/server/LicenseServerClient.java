/*
 * Checks a licence key against a remote HTTP licence server and returns whether it was accepted.
 * verify reads the server URL and timeout from the given properties and posts the key and the
 * server GUID as a form. Only status 200 with the body accepted counts as success. Every failure,
 * from a missing URL to a network error, is logged and returns false instead of throwing.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

public class LicenseServerClient
{
	public static final String URL_SETTING = "server.license.url";
	public static final String TIMEOUT_SETTING = "server.license.timeout";

	public static boolean verify(Properties settings, String licenseKey)
	{
		String url = settings.getProperty(URL_SETTING);
		if (url == null || url.trim().length() == 0)
		{
			WMSLoggerFactory.getLogger(LicenseServerClient.class).warn("No licence server set (" + URL_SETTING + "): licence key not verified");
			return false;
		}
		// The 5000 ms default also covers a timeout setting that does not parse: abc leaves the
		// timeout at 5000.
		int timeout = 5000;
		try
		{
			timeout = Integer.parseInt(settings.getProperty(TIMEOUT_SETTING, "5000").trim());
		}
		catch (Exception e)
		{
		}
		HttpURLConnection con = null;
		try
		{
			con = (HttpURLConnection) new URL(url.trim()).openConnection();
			// The same value bounds connecting and each read, so a slow server can take longer in
			// total than this one value.
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] data = ("key=" + URLEncoder.encode(licenseKey, "UTF-8") + "&server=" + URLEncoder.encode(Server.getInstance().getServerGUID(), "UTF-8")).getBytes("UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(data);
			out.close();
			int code = con.getResponseCode();
			String body = "";
			// Status 400 and above put their body on the error stream, which may be null, hence
			// the check below.
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			if (in != null)
			{
				// Trimming lets a trailing newline after accepted still match.
				body = new String(in.readAllBytes(), "UTF-8").trim();
				in.close();
			}
			boolean accepted = (code == 200 && body.equals("accepted"));
			if (!accepted)
				WMSLoggerFactory.getLogger(LicenseServerClient.class).warn("Licence server refused the licence key: " + code + " " + body);
			return accepted;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LicenseServerClient.class).error("Licence server not reached: " + url + ": " + e.toString());
			return false;
		}
		finally
		{
			if (con != null)
				con.disconnect();
		}
	}
}
