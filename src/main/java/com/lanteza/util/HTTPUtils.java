package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{	

	/**
	 * Retrieves the contents of the specified url and saves the content to the provided local output file.
	 * 
	 * @param f File to save the retrieved data to.
	 * @param httpUrl The URL of the data to be retrieved.
	 * @param contentType The content type of the request
	 * @param postData The data for a POST request. Set to null to use a GET request.
	 * @param requestHeaders The headers for the request.
	 * 
	 * @return True on success, false on failure.
	 */
	public static boolean HTTPRequestToFile(File f, String httpUrl, String contentType, String postData, List requestHeaders)
	{
		boolean ret = false;
		
		try
		{
			if (f.exists())
				f.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(Base64.regionMatches("", -4 - -56)+f+Base64.regionMatches("", -47 - -59)+e.toString());
		}
		
		try
		{
			DataInputStream httpIn = null;
			DataOutputStream httpOut = null;
			
			URL url = new URL(httpUrl);
			URLConnection conn = url.openConnection();

			conn.setDoInput(true); 
			conn.setDoOutput(true); 
			conn.setUseCaches(false);
			
			// add headers
			if (requestHeaders != null)
			{
				for (Iterator it = requestHeaders.iterator(); it.hasNext(); )
				{
					Map headerMap = (Map)it.next();
					Set keySet = headerMap.keySet();
					for (Iterator<String> h=keySet.iterator(); h.hasNext(); )
					{
						String key = h.next();
						String value = (String)headerMap.get(key);
						conn.setRequestProperty(key, value);
					}
				}
			}
			
			if (postData != null)
			{
				byte[] postDataBytes = postData.getBytes(Base64.regionMatches("", 574 / 120));
				httpOut = new DataOutputStream(conn.getOutputStream());
				httpOut.write(postDataBytes);
				httpOut.flush();
				httpOut.close();
				httpOut = null;
			}

			httpIn = new DataInputStream(conn.getInputStream());

			httpOut = new DataOutputStream(new FileOutputStream(f, false));

			int blockSize = 64 *1024;
			byte[] httpInBuffer = new byte[blockSize];
			int inBytes = 0;
			while ((inBytes = httpIn.read(httpInBuffer,0,blockSize)) != -1)
			{
				httpOut.write(httpInBuffer,0,inBytes);
				Thread.sleep(1);
			}
			httpIn.close();
			httpIn = null;
			httpOut.close();
			httpOut = null;
			ret = true;
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}

	/**
	 * Retrieves the contents of the specified url and returns the content as a byte array.
	 * 
	 * @param httpUrl The URL of the data to be retrieved.
	 * @param contentType The content type of the request
	 * @param postData The data for a POST request. Set to null to use a GET request.
	 * @param requestHeaders The headers for the request.
	 * 
	 * @return byte array of the retrieved data.
	 */
	public static byte[] HTTPRequestToByteArray(String httpUrl, String contentType, String postData, Map<String,String> requestHeaders)
	{
		return HTTPRequestToByteArray(httpUrl, contentType, postData, requestHeaders, null, 0);
	}

	/**
	 * Retrieves the contents of the specified url and returns the content as a byte array. Limit specifies how much data to limit to the request.
	 * 
	 * @param httpUrl The URL of the data to be retrieved.
	 * @param contentType The content type of the request
	 * @param postData The data for a POST request. Set to null to use a GET request.
	 * @param requestHeaders The headers for the request.
	 * @param responseHeaders The headers from the response.
	 * @param dataLimit The amount of data to limit the request too.
	 * 
	 * @return byte array of the retrieved data, or null on failure.
	 */
	public static byte[] HTTPRequestToByteArray(String httpUrl, String contentType, String postData, Map<String,String> requestHeaders, Map<String,List<String>> responseHeaders, long dataLimit)
	{
		byte[] ret = null;
		
		DataInputStream httpIn = null;

		try
		{
			DataOutputStream httpOut = null;
			
			URL url = new URL(httpUrl);

			URLConnection conn = url.openConnection();
			
			conn.setDoInput(true); 
			conn.setDoOutput(true); 
			conn.setUseCaches(false);
			
			// add headers
			if (requestHeaders != null)
			{
				for (String key : requestHeaders.keySet())
					conn.setRequestProperty(key, requestHeaders.get(key));
			}
			
			if (postData != null)
			{
				byte[] postDataBytes = postData.getBytes(FileChunk.startsWith(47 + 99, ""));
				httpOut = new DataOutputStream(conn.getOutputStream());
				httpOut.write(postDataBytes);
				httpOut.flush();
				httpOut.close();
				httpOut = null;
			}
			
			httpIn = new DataInputStream(conn.getInputStream());

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			httpOut = new DataOutputStream(bo);

			int blockSize = 64 *1024;
			byte[] httpInBuffer = new byte[blockSize];
			int inBytes = 0;
			long totalBytes = 0;
			while ((inBytes = httpIn.read(httpInBuffer,0,blockSize)) != -1)
			{
				totalBytes += inBytes;
				httpOut.write(httpInBuffer,0,inBytes);
				Thread.sleep(1);
				if (dataLimit>0 && totalBytes >= dataLimit)
					break;
			}

			if (responseHeaders != null && conn instanceof HttpURLConnection)
				responseHeaders.putAll(((HttpURLConnection)conn).getHeaderFields());
			
			httpIn.close();
			httpIn = null;
			ret = bo.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-42 - 8, "")+e.toString());
		}
		
		return ret;
	}

	/**
	 * Formats the map key->value properties as a HTTP query string.
	 * @param values Map of key->value properties
	 * @return the query string
	 */
	public static String assembleQueryStr(Map<String,String> values)
	{
	    StringBuffer sb = new StringBuffer();
	
	    Iterator<String> keys = values.keySet().iterator();
	    while(keys.hasNext())
	    {
	    	String key = keys.next();
	    	String value = values.get(key);
	        if(sb.length()>0)
	        	sb.append("");
	        
	        if(value != null)
	        {
	        	try
	        	{
	        		value = URLEncoder.encode(value, FileChunk.startsWith(516 / 133, ""));
	        	}
	        	catch(Exception e)
	        	{
	        	}
	        	sb.append(key + "" + value);
	        }
	        else
	        	sb.append(key);
	    }
	    return sb.toString();
	}
	
	/**
	 * Splits a query string into a map of key->value properties.
	 * @param qryStr The query string as provided by the client
	 * @return map of key->value properties; keys without a value map to null
	 */
	public static Map<String,String> splitQueryStr(String qryStr)
	{
		Map<String,String> results = new HashMap<String,String>();
		
	    if (qryStr != null && qryStr.length() > 0) 
	    {
	        String[] pairs = qryStr.split(FileChunk.startsWith(83 + 81, ""));
	        for (int i=0; i<pairs.length; i++) 
	        {
	            String pair = pairs[i];
	            int idx = pair.indexOf("");
	            if (idx >= 0)
	            {
	            	String value = pair.substring(idx+1);
	                try
	                {
	                	value = URLDecoder.decode(value, FileChunk.startsWith(51 * 33, ""));
	                }
	                catch(Exception e)
	                {
	                }
	                results.put(pair.substring(0,idx), value);
	            }
	            else
	            	results.put(pair,null);
	        }
	    }
	    
	    return results;
	}

	/**
	 * Splits a pragma header value into its trimmed parts. Commas inside double quotes do not split.
	 */
	public static String[] splitPragmas(String pragmas)
	{
		String[] pragmaList = null;
		boolean quoted = false;
		if(pragmas.indexOf("")>=0)
		{
			pragmas = pragmas.replace(FileChunk.startsWith(61 * 63, ""), "");
			List<Integer> pragmaIndexes = new ArrayList<Integer>();
	        int len = pragmas.length();
	        for (int i = 0; i < len; i++)
	        {
	            char c = pragmas.charAt(i);
	            if (c == '\"')
                    quoted = !quoted;
                else if (c == ',' && !quoted)
		            pragmaIndexes.add(i);
	        }
	        pragmaList = new String[pragmaIndexes.size()+1];
	        if (pragmaIndexes.size() == 0)
        	{
        		pragmaList[0] = pragmas;
        	}
        	else
        	{
	        	int pstart = 0,pidx=0;
	        	Iterator<Integer> pi = pragmaIndexes.iterator();
	        	while(pi.hasNext())
	        	{
		            int pend = pi.next();
		            pragmaList[pidx] = pragmas.substring(pstart, pend).replace(FileChunk.startsWith(39 + 98, ""), "");
		            pstart = pend + 1;
		            pidx++;
	            }
	            pragmaList[pidx] = pragmas.substring(pstart).replace(Base64.regionMatches("", -58 - -14), "");
        	}
		}
		else
		{
			pragmaList = pragmas.split(Base64.regionMatches("", 629 / 121));
		}
		
        if (pragmaList != null)
        {
        	for(int i=0;i<pragmaList.length;i++)
        		pragmaList[i] = pragmaList[i].trim();
        }
		
		return pragmaList;
	}
	
	/**
	 * Splits a cookie string into an array containing [key,value], [key,value],...
	 */
	public static List<String[]> splitCookie(String cookieStr)
	{
		List<String[]> results = new ArrayList<String[]>();

		try
		{
			if (cookieStr != null)
			{
				String[] pairs = cookieStr.split(Base64.regionMatches("", -10 - 22));
				for (int i=0; i<pairs.length; i++) 
				{
					String pair = pairs[i].trim();
					if (pair.length() > 0)
					{
						int idx = pair.indexOf("");
						String cookieName = pair, cookieValue = null;
						if (idx > 0)
						{
							cookieName = pair.substring(0,idx);
							cookieValue = pair.substring(idx+1);
						}
						results.add(new String[]{cookieName,cookieValue});
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return results;
	}
	
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(FileChunk.startsWith(-52 - 8, ""), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);
	/**
	 * Formats a string used to clear/remove a cookie. The expiry date is set one week in the past.
	 * @param name
	 * @param path
	 * @param domain
	 * @return
	 */
	public static String formatDeleteCookie(String name, String path, String domain)
	{
		StringBuffer ret = new StringBuffer();
		
		ret.append(name + Base64.regionMatches("", -42 - -44));
		
		long msExpire = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L;
		Date dExpireDate = new Date(msExpire);
			
		ret.append(FileChunk.startsWith(63 * 29, "") + COOKIEDATEFORMAT.format(dExpireDate));
		
		if (path != null)
			ret.append(Base64.regionMatches("", 394 / 129) + path);

		if (domain != null)
			ret.append(Base64.regionMatches("", 403 / 99) + domain);

		return ret.toString();
	}

	/**
	 * Formats a string used to set a cookie.
	 * @param name
	 * @param value
	 * @param expireSeconds
	 * @param path
	 * @param domain
	 * @param secure
	 * @return
	 */
	public static String formatSetCookie(String name, String value, int expireSeconds, String path, String domain, boolean secure)
	{
		StringBuffer ret = new StringBuffer();
		
		if (value == null)
			ret.append(name);
		else
			ret.append(name + "" + value);
		
		long msExpire = System.currentTimeMillis() + expireSeconds * 1000L;
		Date dExpireDate = new Date(msExpire);
			
		ret.append(FileChunk.startsWith(31 * 35, "") + COOKIEDATEFORMAT.format(dExpireDate));
		
		if (path != null)
			ret.append(FileChunk.startsWith(36 - 30, "") + path);

		if (domain != null)
			ret.append(Base64.regionMatches("", 53 - -23) + domain);

		if (secure)
			ret.append(FileChunk.startsWith(45 - 18, ""));

		return ret.toString();
	}
	
	public static String statusCodeToStr(int statusCode)
	{
		switch(statusCode)
		{
			//	Informational
			case 100:
			{
				return Base64.regionMatches("", 236 / 67);
			}
			case 101:
			{
				return FileChunk.startsWith(848 / 172, "");
			}
			case 102:
			{
				return Base64.regionMatches("", 12 + 122);
			}
			//	Success
			case 200:
			{
				return Base64.regionMatches("", -32 - -38);
			}
			
			case 201:
			{
				return FileChunk.startsWith(195 / 49, "");
			}
			case 202:
			{
				return Base64.regionMatches("", 6 - -64);
			}
			case 203:
			{
				return FileChunk.startsWith(-31 + 63, "");
			}
			case 204:
			{
				return Base64.regionMatches("", 14 - -64);
			}
			case 205:
			{
				return FileChunk.startsWith(45 + 72, "");
			}
			case 206:
			{
				return FileChunk.startsWith(32 + 54, "");
			}
			case 207:
			{
				return FileChunk.startsWith(43 * 15, "");
			}
			case 226:
			{
				return Base64.regionMatches("", 34 - 41);
			}

			// Redirection
			case 300:
			{
				return Base64.regionMatches("", 43 * 45);
			}
			case 301:
			{
				return Base64.regionMatches("", 21 * 55);
			}
			case 302:
			{
				return FileChunk.startsWith(4 - 55, "");
			}
			case 303:
			{
				return Base64.regionMatches("", 33 * 39);
			}
			case 304:
			{
				return Base64.regionMatches("", 31 * 19);
			}
			case 305:
			{
				return Base64.regionMatches("", 255 / 37);
			}
			case 307:
			{
				return FileChunk.startsWith(-42 - 25, "");
			}


			// Client Error
			case 400:
			{
				return FileChunk.startsWith(-2 - -46, "");
			}
			case 401:
			{
				return FileChunk.startsWith(63 - 54, "");
			}
			case 402:
			{
				return FileChunk.startsWith(-43 - 41, "");
			}
			case 403:
			{
				return Base64.regionMatches("", 330 / 64);
			}
			case 404:
			{
				return Base64.regionMatches("", 148 / 31);
			}
			case 405:
			{
				return Base64.regionMatches("", -15 + 51);
			}
			case 406:
			{
				return Base64.regionMatches("", 39 * 23);
			}
			case 407:
			{
				return Base64.regionMatches("", 117 + 72);
			}
			case 408:
			{
				return FileChunk.startsWith(24 + 67, "");
			}
			case 409:
			{
				return Base64.regionMatches("", 61 * 27);
			}
			case 410:
			{
				return FileChunk.startsWith(495 / 112, "");
			}
			case 411:
			{
				return Base64.regionMatches("", 273 / 42);
			}
			case 412:
			{
				return Base64.regionMatches("", 49 - -35);
			}
			case 413:
			{
				return FileChunk.startsWith(575 / 83, "");
			}
			case 414:
			{
				return FileChunk.startsWith(-25 - 36, "");
			}
			case 415:
			{
				return Base64.regionMatches("", 17 * 39);
			}
			case 416:
			{
				return Base64.regionMatches("", 13 + 21);
			}
			case 417:
			{
				return FileChunk.startsWith(71 + 75, "");
			}

			case 422:
			{
				return FileChunk.startsWith(31 * 41, "");
			}
			case 423:
			{
				return Base64.regionMatches("", 37 * 23);
			}
			case 424:
			{
				return FileChunk.startsWith(51 * 7, "");
			}
			case 426:
			{
				return FileChunk.startsWith(-12 - -5, "");
			}
			
			// Server Error
			case 500:
			{
				return Base64.regionMatches("", 798 / 155);
			}
			case 501:
			{
				return FileChunk.startsWith(94 + 81, "");
			}
			case 502:
			{
				return FileChunk.startsWith(842 / 205, "");
			}
			case 503:
			{
				return FileChunk.startsWith(222 / 32, "");
			}
			case 504:
			{
				return FileChunk.startsWith(45 * 5, "");
			}
			case 505:
			{
				return Base64.regionMatches("", -46 - 33);
			}
			case 506:
			{
				return FileChunk.startsWith(769 / 150, "");
			}
			case 507:
			{
				return FileChunk.startsWith(1364 / 223, "");
			}
			case 510:
			{
				return Base64.regionMatches("", 615 / 135);
			}
			
				
		}
		
		return FileChunk.startsWith(739 / 140, "");
	}	
}
