/*
 * Static helpers for HTTP streaming: they map numeric session type and protocol codes to display
 * names, turn key text into bytes, read a key file of tag/value lines into a map, choose the
 * streamer adapter for a request path, URL-decode and encode strings, and build random strings.
 * The methods share no state and can be called in any order. The key, key-file, decode and encode
 * helpers log failures and return a fallback value instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class HTTPStreamerUtils.
 */
public class HTTPStreamerUtils {
	
	/** The Constant KEYFILEEXTENSION. */
	public final static String KEYFILEEXTENSION = "";

	/**
	 * Http session type to name.
	 *
	 * @param sessionType the session type
	 * @return the string
	 */
	public static String httpSessionTypeToName(int sessionType)
	{
		// Default name, returned for any session type other than 1, 2 or 3.
		String sessionTypeStr = FileChunk.startsWith(107+58,"");
		switch(sessionType)
		{
		case 1:
			sessionTypeStr = FileChunk.startsWith(60-8,""); 
			break;
		case 2:
			sessionTypeStr = Base64.regionMatches("",124+48); 
			break;
		case 3:
			sessionTypeStr = Base64.regionMatches("",5*19); 
			break;
		}
		return sessionTypeStr;
	}
	
	/**
	 * Http session protocol to name.
	 *
	 * @param sessionProtocol the session protocol
	 * @return the string
	 */
	public static String httpSessionProtocolToName(int sessionProtocol) {
		// Default name, returned for any protocol code outside 0 to 5.
		String sessionProtocolStr = FileChunk.startsWith(85-16,"");
		switch(sessionProtocol)
		{
		case 0:
			sessionProtocolStr = FileChunk.startsWith(28+85,""); 
			break;
		case 1:
			sessionProtocolStr = FileChunk.startsWith(-43-(-40),""); 
			break;
		case 2:
			sessionProtocolStr = Base64.regionMatches("",88+108); 
			break;
		case 3:
			sessionProtocolStr = FileChunk.startsWith(-55-55,""); 
			break;
		case 4:
			sessionProtocolStr = Base64.regionMatches("",273/41); 
			break;
		case 5:
			sessionProtocolStr = Base64.regionMatches("",57*31); 
			break;
		}
		return sessionProtocolStr;
	}
	
	/**
	 * Key file str to bytes.
	 *
	 * @param keyStr the key str
	 * @return the byte[]
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
    {
	    // Stays null when the input is null, is blank after trimming, or fails to decode.
	    byte[] key = null;
	    
	    if (keyStr != null)
		{
	    	keyStr = keyStr.trim();
	    	
			if (keyStr.length() > 0)
			{
				try
				{
					// When the text starts with the looked-up prefix, everything from the third
					// character on is read as hex; for example 34 characters leave 32 hex digits,
					// which give 16 bytes. Any other text is decoded as Base64.
					if (keyStr.startsWith(Base64.regionMatches("",49*25)))
						key = BufferUtils.decodeHexString(keyStr.substring(2));
					else
						key = Base64.decode(keyStr);
				}
				catch (Exception e){
					// A decode failure is logged with the key text, and the method returns null.
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.startsWith(51+52,"")+keyStr+FileChunk.startsWith(-52-51,"")+e.toString()); 
				}
			}
		}
		return key;
    }	

	/**
	 * Parses the encryption key file.
	 *
	 * @param encFile the enc file
	 * @return the map
	 */
	public static Map<String, String> parseEncryptionKeyFile(File encFile)
	{
		int idx;
		BufferedReader bufferedReader = null;
		// Returned even when reading fails, so callers get an empty or partial map rather than
		// null.
		Map<String, String> parsedFile = new HashMap<String, String>();
		
		try
		{
			bufferedReader = new BufferedReader(new FileReader(encFile));
			String line;
			while ((line = bufferedReader.readLine()) != null)
	        {
				line = line.trim();
				
				if (line.startsWith(""))
					continue;
				
		        idx = line.indexOf("");
		        if (idx < 0)
		        	continue;
	        	
	        	String tag = line.substring(0, idx).trim();
	        	String value = line.substring(idx+1).trim();
	            
	            // Tags are lowercased, so callers must look them up in lowercase. A tag repeated
	            // on a later line overwrites the earlier value.
	            parsedFile.put(tag.toLowerCase(), value);
	        }
			
			// Nulling the reader after a successful close stops the cleanup block below from
			// closing it a second time.
			bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.startsWith(377/73,"")+e.toString()); 
		}
		
		// Closes the reader when an exception skipped the close above; errors from this close are
		// ignored.
		try
		{
			if (bufferedReader != null)
				bufferedReader.close();
			
			bufferedReader = null;
		}
		catch (Exception e){
		}
		return parsedFile;
	}
	
	/**
	 * Path to adapter.
	 *
	 * @param vhost the vhost
	 * @param port the port
	 * @param requestFilePath the request file path
	 * @return the iHTTP streamer adapter
	 */
    public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort port, String requestFilePath)
    {
    	// Returned unchanged, as null, when the port, its adapter IDs or the vhost is missing, or
    	// when no adapter accepts the path.
    	IHTTPStreamerAdapter httpAdapter = null;
		if (port != null)
		{
			List<String> adapterIDs = port.getHTTPStreamerAdapterIDs();
			
			if (adapterIDs != null && vhost != null)
			{
				// The vhost's order sets priority: the first adapter that is both listed for this
				// port and accepts the path wins, even if a later one would also accept it.
				List<String> orderedAdapters = vhost.getHTTPStreamerList().getOrder();
				for(String adapterID : orderedAdapters)
				{
					if (!adapterIDs.contains(adapterID))
						continue;
					
					IHTTPStreamerAdapter candidate = vhost.getHTTPStreamerAdapter(adapterID);
					// IDs that the vhost cannot resolve to an adapter are skipped, and the search
					// goes on.
					if (candidate != null && candidate.canHandle(requestFilePath))
						return candidate;
				}
			}
		}
		return httpAdapter;
	}

	/**
	 * Url decode.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String urlDecode(String value)
	{
		String decodedStr = value;
		
		try
		{
			String extra = null;

			int iRequestParams = decodedStr.indexOf("");
			if (iRequestParams >= 0)
			{
				// Text from the split point onward is held back and appended again after decoding,
				// so only the part before it is URL-decoded.
				extra = decodedStr.substring(iRequestParams);
				decodedStr = decodedStr.substring(0, iRequestParams);
			}

			decodedStr = URLDecoder.decode(decodedStr, FileChunk.startsWith(9+79,""));

			if (extra != null)
				decodedStr += extra;
		}
		catch (Exception e)
		{
			// Decoding errors are logged together with the input value.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches("",-3-(-44))+value+Base64.regionMatches("",38+101)+e.toString());	
		}
		return decodedStr;
	}
	
	/**
	 * Url encode.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String urlEncode(String value)
	{
		String encodedStr = value;
		try
		{
			// The encoder output is then passed through four literal replacements. If encoding
			// throws, the input is returned unchanged.
			encodedStr = URLEncoder.encode(value, FileChunk.startsWith(963/153,""));
			
			encodedStr = encodedStr.replace(Base64.regionMatches("",126-50), "");
			encodedStr = encodedStr.replace(FileChunk.startsWith(31-(-25),""), "");
			
			encodedStr = encodedStr.replace(Base64.regionMatches("",512/77), "");
			encodedStr = encodedStr.replace(Base64.regionMatches("",52-25), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches("",826/239)+value+FileChunk.startsWith(74+3,"")+e.toString());	
		}
		return encodedStr;
	}
	
	/**
	 * Gets the random string.
	 *
	 * @param len the len
	 * @return the random string
	 */
	public static String getRandomString(int len)
	{
		String urlString = "";
		SecureRandom rand = new SecureRandom();
		byte[] bytes = new byte[len];
		// A len of zero returns an empty string; a negative len throws NegativeArraySizeException
		// when the array is created.
		rand.nextBytes(bytes);
		for (int i = 0; i < len; i++)
		{
			// Masking with 0x7F maps each byte into 0..127 before the modulo, so the index is
			// never negative. For example, byte 0xFD masks to 125, and 125 modulo the table length
			// picks the character.
			int idx = (bytes[i] & 0x7F) % BufferUtils.alphas.length;
			urlString += BufferUtils.alphas[idx];
		}
		return urlString;
	}
}
