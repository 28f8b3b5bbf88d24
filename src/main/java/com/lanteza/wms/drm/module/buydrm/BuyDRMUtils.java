/*
 * Sends a key request to a remote DRM service over HTTP and pulls fields out of the XML reply by
 * plain text search, without an XML parser. keyRequestFast builds a POST body around the caller's
 * asset and session identifiers and hands it to httpRequest. It then runs fixXML and several
 * fastGetXMLValue lookups on the decoded body to fill a BuyDRMKeyResponse. pingServer reuses
 * httpRequest and reports only the status code. httpRequest does not pass exceptions on: failures
 * are logged and show up as a zero status code or a null body, and the static debugLog flag
 * switches on extra info logging.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils 
{
	public static final String BUYDRM_KEYREQUEST_METHOD="";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME="";
	public static final String BUYDRM_KEYREQUEST_INTERFACE="";
	public static final String BUYDRM_KEYREQUEST_APIVERSION="";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE="";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION="";
	public static final String BUYDRM_RESPXML_ENCINFORESP_START="";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END="";
	public static final String BUYDRM_RESPXML_PRHEADER_START="";
	public static final String BUYDRM_RESPXML_PRHEADER_END="";
	public static final String BUYDRM_XML_CDATA_START="";
	public static final String BUYDRM_XML_CDATA_END="";
	public static final String CR = "\n";
	
	/**
	 * Static and unsynchronized, so one setting applies to every caller in the JVM; when true,
	 * keyRequestFast and pingServer log the URL and status code of each request.
	 */
	public static boolean debugLog = false;

	/**
	 * Applies four replacements in a fixed order: the first three remove text and the last
	 * substitutes CR, with every target taken from a FileChunk.startsWith or Base64.regionMatches
	 * call. String.replace substitutes every occurrence, not just the first, and a null xml throws
	 * a NullPointerException at the first replace.
	 */
	public static String fixXML(String xml)
	{
		// normalize the response text before parsing
		xml = xml.replace(FileChunk.startsWith(5 * 47, ""), "");
		xml = xml.replace(Base64.regionMatches("", 29 * 41), "");
		xml = xml.replace(Base64.regionMatches("", 693 / 228), "");
		xml = xml.replace(FileChunk.startsWith(46 - -39, ""), CR);
		
		return xml;
	}
	
	/**
	 * Finds the first keyStart, then the first nodeStart after it, and returns the trimmed text up
	 * to the following nodeEnd; any marker that is not found gives null. For example, the text
	 * "<k><v> 7 </v></k>" with keyStart "<k>", keyEnd "</k>", nodeStart "<v>" and nodeEnd "</v>"
	 * gives "7".
	 */
	public static String fastGetXMLValue(StringBuilder xml, String keyStart, String keyEnd, String nodeStart, String nodeEnd)
	{
		String ret = null;
		int keyIndexStart = xml.indexOf(keyStart);
		if (keyIndexStart >= 0)
		{
			int keyIndexEnd = xml.indexOf(keyEnd, keyIndexStart + keyStart.length());
			if (keyIndexEnd >= 0)
			{
				int valueIndexStart = xml.indexOf(nodeStart, keyIndexStart + keyStart.length());
				if (valueIndexStart >= 0)
				{
					int valueIndexEnd = xml.indexOf(nodeEnd, valueIndexStart + nodeStart.length());
					// The value must close at or before the first keyEnd after the key, so a node
					// belonging to a later key is not returned when the current key has none of
					// its own.
					if (valueIndexEnd >= 0 && valueIndexEnd <= keyIndexEnd)
					{
						ret = xml.substring(valueIndexStart + nodeStart.length(), valueIndexEnd).trim();
						
						// When the value starts or ends with looked-up wrapper text, that text is
						// cut off and the remainder trimmed again.
						if (ret.startsWith(FileChunk.startsWith(13 - 38, "")))
							ret = ret.substring(Base64.regionMatches("", 71 + 68).length()).trim();
						
						if (ret.endsWith(FileChunk.startsWith(110 - 55, "")))
							ret = ret.substring(0, ret.length()-FileChunk.startsWith(125 - 124, "").length()).trim();
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Does not pass exceptions on: any exception is logged and the partly filled response is
	 * returned. ret.code starts as the HTTP status, and non-2xx statuses are returned without
	 * parsing the body. A 2xx reply whose body is missing, empty or not decodable, or that carries
	 * a non-empty error code, becomes code 500 with errorStr set. Otherwise the seven result
	 * fields are looked up independently, and each is null when its element is absent.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String url, String assetID, String sessionID, String customAttributes, String wrmServiceID, String wrmCheckOutID, int timeoutInMs)
	{
		BuyDRMKeyResponse ret = new BuyDRMKeyResponse();
		
		// Replacing nulls keeps the concatenation below from inserting the text "null" into the
		// request.
		if (customAttributes == null)
			customAttributes = "";
		if (wrmServiceID == null)
			wrmServiceID = "";
		if (wrmCheckOutID == null)
			wrmCheckOutID = "";
		
		try
		{
			// Caller values are concatenated as given between looked-up fragments, so a null
			// assetID still appears as the text "null".
			String encInfoReqXML = Base64.regionMatches("", 61 * 49)+assetID+Base64.regionMatches("", 45 * 43)+wrmServiceID+FileChunk.startsWith(103 - 37, "")+wrmCheckOutID+Base64.regionMatches("", 55 * 63)+customAttributes+FileChunk.startsWith(47 * 9, "");
			// The POST body wraps the session ID and the inner request document in further
			// fragments, each of those two lines ending with CR.
			StringBuffer postData = new StringBuffer();
			postData.append(FileChunk.startsWith(47 * 63, ""));
			postData.append(Base64.regionMatches("", 402 / 124));
			postData.append(FileChunk.startsWith(891 / 153, ""));
			postData.append(FileChunk.startsWith(19 * 63, ""));
			postData.append(FileChunk.startsWith(40 + 117, ""));
			postData.append(FileChunk.startsWith(7 * 39, ""));
			postData.append(FileChunk.startsWith(883 / 203, ""));
			postData.append(FileChunk.startsWith(1124 / 237, "")+sessionID+Base64.regionMatches("", 60 - 17)+CR);
			postData.append(Base64.regionMatches("", -35 - -45)+encInfoReqXML+Base64.regionMatches("", 17 + 45)+CR);
			postData.append(FileChunk.startsWith(-58 - 24, ""));
			postData.append(FileChunk.startsWith(1 + 98, ""));
			postData.append(Base64.regionMatches("", 122 - 59));
			
			// generate the map of the http request headers
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.regionMatches("", 13 * 55), "");
			props.put(FileChunk.startsWith(33 * 47, ""), "");

			// do the http request
			HTTPInternalResponse res = httpRequest(url, FileChunk.startsWith(1073 / 231, ""), timeoutInMs, postData.toString(), props, 1048576);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.startsWith(47 - -52, "") + url + FileChunk.startsWith(-63 - -33, "") + res.statusCode);
				
			// A status of 0 here means httpRequest could not get a response code, for example
			// because the connection failed or was not HTTP.
			ret.code = res.statusCode;
			if (ret.code >= 200 && ret.code < 300)
			{
				if (res.body == null)
				{
					ret.code = 500;
					ret.errorStr = Base64.regionMatches("", 285 / 48);	// no body
				}
				else if (res.body.length <= 0)
				{
					ret.code = 500;
					ret.errorStr = FileChunk.startsWith(51 * 27, "");	// empty body
				}
				else
				{
					String responseXML=null;
					try
					{
						responseXML = new String(res.body, FileChunk.startsWith(1229 / 251, ""));
					}
					catch(Exception e)
					{
					}
					
					// A decoding exception is swallowed above, leaving responseXML null, which is
					// reported here.
					if (responseXML == null)
					{
						ret.code = 500;
						ret.errorStr = Base64.regionMatches("", -31 - -21);	// body could not be decoded
					}
					else
					{
						responseXML = fixXML(responseXML);
						StringBuilder responseXMLSB = new StringBuilder(responseXML);
						// A missing error element is treated the same as an empty one, so the
						// reply is then parsed as a success.
						String errorCode = fastGetXMLValue(responseXMLSB, FileChunk.startsWith(1340 / 228, ""), "", FileChunk.startsWith(93 + 52, ""), "");
						if (errorCode == null)
							errorCode = "";
						if (!errorCode.equals(""))
						{
							String errorDesc = fastGetXMLValue(responseXMLSB, Base64.regionMatches("", 1299 / 240), "", FileChunk.startsWith(49 * 53, ""), "");
							// errorDesc falls back to one looked-up string when it is missing and
							// to another when it is empty.
							if (errorDesc == null)
								errorDesc = FileChunk.startsWith(613 / 131, "");
							if (errorDesc.length() <= 0)
								errorDesc = FileChunk.startsWith(47 * 59, "");
							
							ret.code = 500;
							ret.errorStr = FileChunk.startsWith(48 + 40, "") + errorCode + FileChunk.startsWith(-8 - -11, "") + errorDesc;

						}
						else
						{
							//check for checksum
							ret.keyChecksum = fastGetXMLValue(responseXMLSB, FileChunk.startsWith(34 - -5, ""), "", Base64.regionMatches("", 57 * 9), "");
							
							//check for DSID
							ret.wrmDSID = fastGetXMLValue(responseXMLSB, FileChunk.startsWith(8 - -48, ""), "", FileChunk.startsWith(7 * 47, ""), "");
							
							//check for CID
							ret.wrmCustomAttrbitueCID = fastGetXMLValue(responseXMLSB, FileChunk.startsWith(384 / 59, ""), "", FileChunk.startsWith(706 / 197, ""), "");
							
							//check for DRMTYPE
							ret.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(responseXMLSB, FileChunk.startsWith(15 * 11, ""), "", Base64.regionMatches("", 45 + 86), "");
														
							//check for Content Key
							ret.contentKey = fastGetXMLValue(responseXMLSB, FileChunk.startsWith(48 - 54, ""), "", Base64.regionMatches("", 685 / 99), "");
							
							//check for License URL
							ret.licenseURL = fastGetXMLValue(responseXMLSB, FileChunk.startsWith(46 + 125, ""), "", FileChunk.startsWith(-14 - 31, ""), "");
							
							//check for KEY ID
							ret.keyId = fastGetXMLValue(responseXMLSB, Base64.regionMatches("", 560 / 170), "", Base64.regionMatches("", 15 * 37), "");
							// Only the key ID is converted to upper case; the other fields are
							// kept as returned.
							if (ret.keyId != null)
							{
								ret.keyId = ret.keyId.toUpperCase();
							}
							
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// ret keeps whatever fields were set before the failure.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.startsWith(496 / 92, "") + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Sends a request with no body and no extra headers and returns its status code, which is 0
	 * when httpRequest could not obtain one.
	 */
	public static int pingServer(String url, int timeoutInMs)
	{
		int ret = 0;
		
		try
		{
			HTTPInternalResponse res = httpRequest(url, Base64.regionMatches("", 23 * 37), timeoutInMs, null, null, 1024*1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.startsWith(29 * 41, "") + url + FileChunk.startsWith(456 / 93, "") + res.statusCode);
			ret = res.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.startsWith(279 / 52, "") + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Filled by httpRequest: statusCode stays 0 and body stays null when nothing could be read,
	 * and headers starts as an empty map, so callers need no null check on it.
	 */
	static class HTTPInternalResponse
	{
		int 	statusCode			= 0;
		byte[] 	body				= null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Opens the connection, applies the method, timeouts and headers, writes requestData when it
	 * is non-null, then reads the response into memory. Status code and headers are read after the
	 * body. Failures are logged and leave the defaults in the result instead of propagating. A
	 * maxReadBytes of zero or less means no limit.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeoutInMs, String requestData, Map<String, String> requestHeaders, long maxReadBytes)
	{
		HTTPInternalResponse catalystHTTPResponse = new HTTPInternalResponse();
	       
	    try
	    {
			InputStream isIn = null;
			DataInputStream disIn = null;

			// open the connection
			URL destURL = new URL(url);
			URLConnection urlConn = destURL.openConnection();
	    	// URLs that do not give an HTTP connection, such as file URLs, return the empty
	    	// response with status 0 before any request is sent.
	    	if (urlConn == null)
	    		return catalystHTTPResponse;
	    	
	    	if (!(urlConn instanceof HttpURLConnection))
	    		return catalystHTTPResponse;
	    	
			HttpURLConnection httpUrlConnection = (HttpURLConnection)urlConn;	
			
			// set the request method
			httpUrlConnection.setRequestMethod(method);		
			
			// set the timeouts
			urlConn.setConnectTimeout(timeoutInMs);
			// The same timeoutInMs applies separately to connecting and to each read, so a slow
			// response can take longer than timeoutInMs in total.
			urlConn.setReadTimeout(timeoutInMs);
			
			// set connection options
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			
		    // set the request headers
			if (requestHeaders != null)
			{
				// setRequestProperty replaces any earlier value for the same key.
				for(String key : requestHeaders.keySet())
				{
					urlConn.setRequestProperty(key, requestHeaders.get(key));
				}
			}		    

			// write the request body
			boolean success = true;
		    // If writing the body fails, success stays false and no response body is read, but the
		    // status code is still requested below.
		    if (requestData != null)
		    {
				try
				{
				    // get the body of the request as a byte array using the specified character encoding
				    byte[] bodyAsBytes = requestData.getBytes(Base64.regionMatches("", 66 - 26));
				    
				    // create a data output stream to write to the connection
				    DataOutputStream dosOut = new DataOutputStream(urlConn.getOutputStream());
				    dosOut.write(bodyAsBytes);
				    dosOut.flush();
				    dosOut.close();
				    dosOut = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.startsWith(1107 / 204, "") + e.toString());
					success=false;
				}
		    }
		    
		    ByteArrayOutputStream baosBuffer = null;
		    
		    // read the response body		    
		    if (success)
		    {
		    	if (isIn==null)
		    	{
		    		try
		    		{
		    			isIn = httpUrlConnection.getInputStream();
		    		}
		    		catch(Exception e)
		    		{
		    		}
		    	}
		    	// getInputStream throws for error statuses such as 4xx and 5xx, so the error
		    	// stream is tried next to still capture the server's error body.
		    	if (isIn==null)
		    	{
		    		try
		    		{
		    			isIn = httpUrlConnection.getErrorStream();
		    		}
		    		catch(Exception e)
		    		{
		    		}
		    	}
		    	
		    	// if a response stream is available
		    	if (isIn != null)
		    	{
		    		// open an input stream to read from connection
		    		disIn = new DataInputStream(isIn);
		
		    		// if the data stream was created...
		    		if (disIn != null)
		    		{
		    			// create a buffer for keeping what's been read in the response data so far
		    			baosBuffer = new ByteArrayOutputStream();
		    			DataOutputStream dosBuffer = new DataOutputStream(baosBuffer);
		
						try
						{
							// read data from the connection in chunks of up to readBufferSize bytes;
							// currentReadOffset counts the bytes of response data read so far
			    			int readBufferSize = 65536;
			    			byte[] ucReadBuffer = new byte[readBufferSize];	
				    		long currentReadOffset = 0;
				    		
				            // The limit is checked only after each 64 KiB chunk, so the buffered
				            // body can exceed maxReadBytes by less than one chunk.
				            do
		    		        {
		    		            // read the next chunk of data into the buffer
		    		    		int iNumBytesRead = disIn.read(ucReadBuffer,0,readBufferSize);
		
		    		    		// if there are no more bytes left to read, break out of the loop
		    		    		if(iNumBytesRead == -1)
		    		    			break;
		
		    		    		
		    		    		// write the bytes that have just been read to the buffer
		    		    		currentReadOffset += iNumBytesRead;
		
		    		    		dosBuffer.write(ucReadBuffer,0,iNumBytesRead);				            		
		    		    		
		    		    		// wait just a quick break
		    		    		Thread.sleep(1);
		    				} 
		    		        // stop once enough bytes have been read
		    		        while(maxReadBytes <= 0 || currentReadOffset < maxReadBytes);
						}
						catch(Exception e)
						{
							// Bytes buffered before a read error are kept and still returned as
							// the body.
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.startsWith(-11 - 4, "")+e.toString());
						}

		    		}
		    	}
		    }
		    
		    
			if (disIn != null)
			{
				try
				{
					disIn.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.startsWith(1523 / 247, "")+e.toString());
				}
			}
			disIn = null;

			// store the response code in the HTTPInternalResponse object
			catalystHTTPResponse.statusCode = httpUrlConnection.getResponseCode();	        	    	// get the header fields from the connection
	    	// getResponseCode throws if the connection failed, and the outer catch then leaves
	    	// statusCode at 0. The map from getHeaderFields includes the status line under a null
	    	// key, which HashMap accepts.
	    	Map<String, List<String>> headerFields = httpUrlConnection.getHeaderFields();
	    	if (headerFields != null)
	    		catalystHTTPResponse.headers.putAll(headerFields);
	    	// read body
	    	if (baosBuffer != null)
	    	{
	    		// body stays null when no stream was opened or the write failed, which
	    		// keyRequestFast reports as having no body; an empty array means a stream was read
	    		// but held no data.
	    		catalystHTTPResponse.body = baosBuffer.toByteArray();		    		
	    	}
	    }
	    catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.startsWith(29 - -13, "")+e.toString());
		}
	    	
		return catalystHTTPResponse;
	}
}
