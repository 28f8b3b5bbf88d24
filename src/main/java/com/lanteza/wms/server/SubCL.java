/*
 * Validates this server's serial number with a list of remote hosts over HTTP and reports system
 * and usage data to them, ending the process on some outcomes. cs is the entry point: it compares
 * the caller's payload with bytes derived from ModuleConnect.lc and MediaStreamBase.sinfo, gathers
 * version, hardware addresses and serial into fields, and then calls runLicenseCheck.
 * runLicenseCheck tries each host through checkHost, which runs handshake, exchangeKey,
 * validateSerial and sendReport in that order over one SubSes, each step sending through
 * sendRequest. Reports that cannot be sent are stored encrypted in a state file and replayed after
 * a later successful validation. After one successful cs, pg starts a CheckThread at most once per
 * interval to repeat the check in the background.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The instance holds the values gathered by collectSystemInfo and the scheduling state read by pg,
 * cs and CheckThread. The scheduling fields change only inside synchronized(this) blocks.
 */
public class SubCL
{
	/**
	 * Connect timeout in milliseconds for every request made by sendRequest. It is read through
	 * gct and can be changed with sct.
	 */
	private int timeout = 8000;
	
	/**
	 * Filled by collectSystemInfo and copied into each SubSes by runLicenseCheck and checkHost.
	 * Background checks reuse these values from the last cs call because CheckThread does not
	 * collect them again.
	 */
	private String wowzaVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;
	
	/**
	 * A value of -1 means no cs call has finished successfully yet, and while it stays -1 pg never
	 * starts a background check.
	 */
	private long lastCheckTime = -1L;
	/**
	 * True while a CheckThread is running. pg sets it and CheckThread clears it, so background
	 * checks never overlap.
	 */
	private boolean checking = false;
	/**
	 * Counts the system-info blocks built so far. Each one is sent in the report, and the count
	 * rises only when buildSystemInfo reaches its end without an exception.
	 */
	private int checkCount = 0;
	/**
	 * Default is one hour (3,600,000 ms). cs may replace it with a whole number of hours read from
	 * the parsed sinfo string.
	 */
	private int checkIntervalMs = 1000 * 60 * 60;

	/**
	 * Stays null unless the server properties name a proxy address, and sendRequest then connects
	 * directly.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;

	/**
	 * Reference to the running background check. CheckThread clears it when runLicenseCheck
	 * returns.
	 */
	private CheckThread checkThread = null;
	
	/**
	 * Reads optional proxy settings from the server properties. Any exception, including a missing
	 * server instance, is swallowed, and the object is then left to connect directly without
	 * credentials.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				// A null address means no proxy, so the port lookup and Proxy creation are
				// skipped.
				String proxyAddress = server.getProperties().getPropertyStr(FileChunk.startsWith(825/121, ""),null);
				if (proxyAddress != null)
				{
					// The port defaults to 8080 when the property is absent.
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.startsWith(443/112, ""),8080);
					proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyAddress, proxyPort));
				}
				// The current field value, null at this point, is passed as the default, so a
				// missing property leaves the credentials null.
				proxyUser = server.getProperties().getPropertyStr(Base64.regionMatches("",17 * 59),proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.regionMatches("",57 * 9),proxyPassword);				
			}		
		}
		catch(Exception e){}
	}
	
	/**
	 * Returns the connect timeout that sendRequest applies to each connection.
	 */
	public int gct()
	{
		return timeout;
	}

	/**
	 * Sets the connect timeout for later requests. No range check is applied.
	 */
	public void sct(int timeout)
	{
		this.timeout = timeout;
	}
	
	/**
	 * Joins each key and value with one separator and each pair with another. Pair order follows
	 * HashMap iteration, not insertion order. An empty map gives an empty string. Values are
	 * appended as they are.
	 */
	private final String buildQueryString(Map<String,String> params)
	{
		Iterator<String> keys = params.keySet().iterator();
		StringBuffer queryString = new StringBuffer();

		while(keys.hasNext())
		{
			String key = (String)keys.next();
			String value = (String)params.get(key);
			
			// The pair separator goes in only before the second and later pairs, so the result
			// never starts with it.
			if (queryString.length() > 0)
				queryString.append(FileChunk.startsWith(80+33, ""));

			queryString.append(key+Base64.regionMatches("",108 + 115)+value+"");
		}
		
		return queryString.toString();
	}
	
	/**
	 * Performs one HTTP exchange and returns the whole response body. When responseProperties is
	 * given it also fills that map with the response headers. Callers in this class ignore the
	 * body and read only the headers. Connection and I/O failures are thrown to the caller, which
	 * turns them into error code 4.
	 */
	private final byte[] sendRequest(String url, String method, byte[] data, Map<String,String> requestProperties, Map<String,List<String>> responseProperties) throws Exception
	{
		DataInputStream dis = null;
		DataOutputStream dos = null;
		
		URL uurl = new URL(url);
		HttpURLConnection con = null;
		
		// With a proxy configured the connection goes through it, and the credential header is
		// added only when both user and password were read.
		if (proxy != null)
		{
			con = (HttpURLConnection)uurl.openConnection(proxy);
			
			if (proxyUser != null & proxyPassword != null)
				con.setRequestProperty(FileChunk.startsWith(47*57, ""), Base64.regionMatches("",68 + 61)+Base64.encodeBytes(new String(proxyUser+""+proxyPassword).getBytes()));
		}
		else
		{
			con = (HttpURLConnection)uurl.openConnection();
		}

		// Only the connect timeout is set here. Reading the response uses the connection's default
		// read behaviour.
		con.setConnectTimeout(gct());

		// A null method leaves the connection's default request method in place.
		if (method != null)
			con.setRequestMethod(method);
		
		con.setDoInput(true);
		con.setDoOutput(true);

		con.setUseCaches(false);
		
		// This fixed header is set before the caller's properties, so a caller key with the same
		// name replaces it.
		con.setRequestProperty(FileChunk.startsWith(90+43, ""),"");
		
		// The length header is sent only when there is a body. It holds the byte count of data,
		// not a character count.
		if (data != null)
			con.setRequestProperty(FileChunk.startsWith(-40 - 33, ""), ""+data.length);

		// Caller properties are applied last, so they override the headers set above. The
		// handshake and report steps pass their encoded parameters this way.
		if (requestProperties != null)
		{
			for(String key : requestProperties.keySet())
				con.setRequestProperty(key,requestProperties.get(key));
		}
		
		// The body is written and flushed before getInputStream, because reading the response ends
		// the request phase of HttpURLConnection.
		if (data != null)
		{
			OutputStream os = null;
			os = con.getOutputStream();
			os.write(data);
			os.flush();
		}
		
		dis = new DataInputStream(con.getInputStream());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		dos = new DataOutputStream(baos);

		int read = 0;
		int bufflen = 1024 * 64;
		byte[] buffer = new byte[bufflen];
		
		// Copies the body in 64 KiB reads, with a 1 ms sleep after each read.
		while ((read = dis.read(buffer, 0, bufflen)) != -1)
		{
			dos.write(buffer, 0, read);
			Thread.sleep(1L);
		}
		
		// Headers are copied only after the body has been read in full, so a failure while reading
		// leaves the caller's map untouched.
		if (responseProperties != null)
			responseProperties.putAll(con.getHeaderFields());
		
		dis.close();
		dis = null;

		// The returned array is a fresh copy of everything that was read. An empty body gives a
		// zero-length array.
		return baos.toByteArray();
	}
	
	/**
	 * Step 1 of checkHost. It sends a client nonce and fixed fields, then checks the reply's
	 * status header and authorization value and stores the server nonce and realm in subs for
	 * exchangeKey. It returns 0 on success, 4 if the request fails, 5 on a status mismatch, 2 when
	 * an authorization field is missing or rejected, and 1 on any other exception, such as an
	 * absent status header.
	 */
	private final int handshake(String url, SubSes subs)
	{
		int error = 1;

		try
		{
			HashMap<String,List<String>> rp = new HashMap<String,List<String>>();

			Map<String,String> paramMap = new HashMap<String,String>();
			
			Map<String,String> post = new HashMap<String,String>();
			// The first entry is the same fixed pair used by every step in this class. The second
			// entry is the one that differs from step to step.
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// The nonce comes from subs, so the same SubSes must be used for the later steps that
			// depend on it.
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subs.generateNonce());
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			paramMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(post));
			
			// Cookies that subs has collected so far go with every request, which ties the steps
			// of one checkHost run together.
			paramMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subs.getCookieValues());
			
			try
			{
				// The response body is not used. Only the headers copied into rp matter here.
				sendRequest(url, null,null, paramMap, rp);
			}
			catch(Exception e)
			{
				return 4;
			}

			// processHeaders turns the raw header lists into single values. Its result replaces
			// paramMap, which held the request headers until now.
			paramMap = subs.processHeaders(rp);
			
			// If the status header is absent, get returns null and equals throws. The outer catch
			// then leaves the result at 1 rather than 5.
			if (!paramMap.get(Base64.regionMatches("",-35 - -22)).equals(FileChunk.startsWith(34-26, "")))
			{
				return 5;
			}

			// The value is checked by subs.authorize against a fixed name. A missing value or a
			// failed check both give 2.
			String headerString = paramMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (headerString == null)
			{
				return 2;
			}
			
			if (!subs.authorize(headerString, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
			{
				return 2;
			}
			
			// The nonce is stored before the null test, so on failure subs still ends up holding
			// null.
			headerString = paramMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			subs.setServerNonce(headerString);
			
			if (headerString == null)
			{
				return 2;
			}

			// Both the nonce and the realm must be present, because exchangeKey only builds its
			// authorization answer when both are non-null.
			headerString = paramMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			subs.setServerRealm(headerString);

			if (headerString == null)
			{
				return 2;
			}
			
			// Reaching this line means all checks passed. Every early return above skips it.
			error = 0;
		}
		catch(Exception e)
		{
		}

		return error;
	}

	/**
	 * Step 2 of checkHost. It sends this side's key and, when the handshake stored a nonce and
	 * realm, an authorization answer. It then derives the encryption key in subs from the server's
	 * reply. It returns 0 on success, 4 if the request fails, 5 on a status mismatch, 6 when the
	 * server key is missing or no key could be derived, and 1 on any other exception.
	 */
	private final int exchangeKey(String url, SubSes subs)
	{
		int error = 1;

		try
		{
			HashMap<String,List<String>> rp = new HashMap<String,List<String>>();

			Map<String,String> paramMap = new HashMap<String,String>();
			
			Map<String,String> post = new HashMap<String,String>();
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			
			// The answer is added only when both handshake values exist. checkHost calls this step
			// only after the handshake returned 0, and that result requires both.
			String serverNonce = subs.getServerNonce();
			if (serverNonce != null)
			{
				String serverRealm = subs.getServerRealm();
				if (serverRealm != null)
				{
					post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subs.getAuhtorizeResponse(serverNonce, serverRealm));
				}
			}
			
			// The value from subs.getDHKey is sent so that the server's key from the reply can be
			// combined with it by calculateEncryptionKey.
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subs.getDHKey());
			paramMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(post));
			
			paramMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subs.getCookieValues());
			
			try
			{
				sendRequest(url, null,null, paramMap, rp);
			}
			catch(Exception e)
			{
				return 4;
			}

			paramMap = subs.processHeaders(rp);
			
			if (!paramMap.get(FileChunk.startsWith(53*25, "")).equals(FileChunk.startsWith(-34 - -63, "")))
			{
				return 5;
			}

			// The server's key material is read from the processed headers. Without it no
			// encryption key can be derived, so the step reports 6.
			String headerString = paramMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (headerString == null)
			{
				return 6;
			}
			
			// The derived key stays inside subs. validateSerial and sendReport then encode their
			// data with it through encodeToStr.
			subs.calculateEncryptionKey(headerString);
			
			if (subs.getEncKey() == null)
			{
				return 6;
			}

			error = 0;
		}
		catch(Exception e)
		{
		}

		return error;
	}

	/**
	 * Step 3 of checkHost. It sends the serial number encoded by subs and compares the server's
	 * answer with the value subs computes for the same serial. It returns 0 on success, 4 if the
	 * request fails, 5 on a status mismatch, 3 when the answer is missing or wrong, 7 when the
	 * optional second answer is wrong, and 1 on any other exception. Results 3 and 7 stop
	 * runLicenseCheck from trying further hosts.
	 */
	private final int validateSerial(String url, SubSes subs)
	{
		int error = 1;

		try
		{

			HashMap<String,List<String>> rp = new HashMap<String,List<String>>();

			Map<String,String> paramMap = new HashMap<String,String>();
			
			Map<String,String> post = new HashMap<String,String>();
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			
			// getSerialNumber must not be null here. Otherwise the call throws, the outer catch
			// leaves the result at 1, and nothing is sent.
			byte[] bytes = subs.getSerialNumber().getBytes();
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subs.encodeToStr(bytes, 0, bytes.length));
			// A default value is set first. The block below may replace it when the parsed sinfo
			// string contains a given marker. If parsing fails, the default stays.
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				// Pattern used across this class: fS combines two sinfo entries into a string,
				// which is then searched for markers with indexOf.
				String product = (String)MediaStreamBase.sinfo.get("");
				String str2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), product);
				if (str2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
				{
					post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			}
			catch (Exception e)
			{
			}
			paramMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(post));
			
			paramMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subs.getCookieValues());
			
			try
			{
				sendRequest(url, null,null, paramMap, rp);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			paramMap = subs.processHeaders(rp);
			
			// A missing status header throws here and gives 1, the same as in the other steps.
			if (!paramMap.get(Base64.regionMatches("",3 - 19)).equals(FileChunk.startsWith(23*19, "")))
			{
				return 5;
			}

			// The server must send this answer. Without it the serial counts as not validated.
			String headerString = paramMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (headerString == null)
			{
				return 3;
			}
			
			if (!headerString.equals(subs.getValidateResponse(subs.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
			{
				return 3;
			}

			// This second answer is optional. It is checked only when present, against the same
			// expected value, and a mismatch gives the separate code 7.
			headerString = paramMap.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (headerString != null)
			{
				if (!headerString.equals(subs.getValidateResponse(subs.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				{
					return 7;
				}
			}

			error = 0;
		}
		catch(Exception e)
		{
		}

		return error;
	}
	
	/**
	 * Builds the newline-separated report text, one label and value per line: version, hardware
	 * addresses, serial, check counter, the two server GUIDs, seven system properties, CPU count,
	 * entries from sinfo and, when available, the license block. An exception at any point returns
	 * the text built so far and leaves checkCount unchanged.
	 */
	private final StringBuffer buildSystemInfo(SubSes subs)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			// Each line is a label from fN followed by its value and a newline, which gives the
			// report a simple line-oriented form.
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(35))+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28))+""+subs.getWowzaProVersion()+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29))+""+subs.getMacAddress()+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30))+""+subs.getSerialNumber()+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70))+""+checkCount+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87))+""+serverGuid+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94))+""+sessionGuid+"\n");

			// Each system property lookup has its own try, so a refused or failed lookup puts a
			// fixed fallback text on that line and the report continues.
			String firstProperty = null;
			try
			{
				firstProperty = System.getProperty(FileChunk.startsWith(17*53, ""));
			}
			catch(Exception e)
			{
				firstProperty = Base64.regionMatches("",108 + 40);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79))+""+firstProperty+"\n");
			
			String secondProperty = null;
			try
			{
				secondProperty = System.getProperty(Base64.regionMatches("",95 + 10));
			}
			catch(Exception e)
			{
				secondProperty = FileChunk.startsWith(55*41, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80))+""+secondProperty+"\n");
			
			String thirdProperty = null;
			try
			{
				thirdProperty = System.getProperty(FileChunk.startsWith(104 + 3, ""));
			}
			catch(Exception e)
			{
				thirdProperty = FileChunk.startsWith(39*29, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81))+""+thirdProperty+"\n");		
	
			// availableProcessors is taken at report time, so the count reflects the processors
			// visible to the JVM at that moment.
			String cpuCount = null;
			try
			{
				cpuCount = Runtime.getRuntime().availableProcessors() + "";
			}
			catch(Exception e)
			{
				cpuCount = FileChunk.startsWith(203/43, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82))+""+cpuCount+"\n");
	
			String fourthProperty = null;
			try
			{
				fourthProperty = System.getProperty(FileChunk.startsWith(-61 - -29, ""));
			}
			catch(Exception e)
			{
				fourthProperty = FileChunk.startsWith(-14 - -57, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83))+""+fourthProperty+"\n");

			String fifthProperty = null;
			try
			{
				fifthProperty = System.getProperty(Base64.regionMatches("",63 * 33));
			}
			catch(Exception e)
			{
				fifthProperty = Base64.regionMatches("",-3 - 39);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84))+""+fifthProperty+"\n");
			
			String sixthProperty = null;
			try
			{
				sixthProperty = System.getProperty(Base64.regionMatches("",-10 - -19));
			}
			catch(Exception e)
			{
				sixthProperty = Base64.regionMatches("",49 * 21);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85))+""+sixthProperty+"\n");

			String seventhProperty = null;
			try
			{
				seventhProperty = System.getProperty(Base64.regionMatches("",697/169));
			}
			catch(Exception e)
			{
				seventhProperty = FileChunk.startsWith(118 - 79, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86))+""+seventhProperty+"\n");
			
			// A null list makes the loop throw. The outer catch then returns the partial text
			// without the entry line.
			List<String> infoEntries = (List<String>)MediaStreamBase.sinfo.get(FileChunk.startsWith(118 + 56, ""));

			String entryList = "";
			for(String entry : infoEntries)
			{
				// Only the first field of each split entry is kept, and entries are joined in list
				// order.
				String[] parts = entry.split(FileChunk.startsWith(1222/229, ""));
				
				if (parts.length >= 1)
				{
					if (entryList.length() > 0)
						entryList += "";
					entryList += parts[0];
				}
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157))+""+entryList+"\n");

			// The license block is appended only when buildLicenseInfo returns something
			// non-empty. It returns an empty string when the marker is absent or anything fails.
			String licenseInfo = buildLicenseInfo();
			if (licenseInfo.length() > 0)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158))+""+licenseInfo+"\n");

			// The counter rises only after every line was appended, so the next report carries the
			// next number.
			checkCount++;
		}
		catch(Exception e)
		{
		}
		
		return sb;
	}
	
	/**
	 * Builds the license and usage block, but only when the parsed sinfo string contains a marker.
	 * It counts flag markers, reads a number from a key and value part, and collects counters from
	 * the protocol tracker and from license trackers 1 to 7 and 9 to 19. Each tracker call is
	 * checked against expected bytes, and the process exits on a mismatch. The four resulting
	 * blocks are joined into one string. Any exception before the last assignment returns the
	 * empty string.
	 */
	private final String buildLicenseInfo()
	{
		String licenseInfo = "";
		
		try
		{		
			String product = (String)MediaStreamBase.sinfo.get("");			
			String params = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), product);
			// Without this marker, none of the trackers are queried and the method returns an
			// empty string.
			if (params.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int firstFlagCount = 0;
				int secondFlagCount = 0;
				int thirdFlagCount = 0;
				int fourthFlagCount = 0;
				int parsedNumber = 0;
				// The test is greater than zero, not at least zero, so a marker found at index 0
				// is not counted. Each count is later compared with a threshold of two, or with
				// zero for the fourth.
				if (params.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					firstFlagCount++;
				if (params.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					firstFlagCount++;
				if (params.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					secondFlagCount++;
				if (params.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					secondFlagCount++;
				if (params.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					thirdFlagCount++;
				if (params.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					thirdFlagCount++;
				if (params.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					fourthFlagCount++;
				
				// Each part that splits into exactly two pieces and matches the key sets
				// parsedNumber. When several parts match, the last one wins. A non-numeric value
				// throws, and the whole block becomes empty.
				String[] parts = params.split(FileChunk.startsWith(955/183, ""));
				for(int i=0;i<parts.length;i++)
				{
					String[] lparts = parts[i].split(Base64.regionMatches("",42 + 15));
					if (lparts.length == 2)
					{
						if (lparts[0].equals(""))
						{
							parsedNumber = Integer.parseInt(lparts[1]);
						}
					}
				}

				Server server = Server.getInstance();				

				// Both values are taken as the bytes of a BigInteger. toByteArray can add a
				// leading sign byte, which shifts the rotated positions used below.
				byte[] sinfoV = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("",41 * 37))).toByteArray(); 
				byte[] sinfoVV = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(5 + 95, ""))).toByteArray(); 

				// expected bytes: every tracker must leave its key copy equal to these
				byte[] plv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, plv, 0, ModuleConnect.lc.length);
				// Index example for the expected bytes: with lc of length 4 and sinfoV of length
				// 3, position 0 uses sinfoV[2] (11 mod 3), position 1 uses sinfoV[0], and position
				// 3 uses sinfoV[2] again. sinfoVV is applied the same way with an offset of 6.
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					plv[v] = (byte)((int)plv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
					plv[v] = (byte)((int)plv[v] ^ (int)sinfoVV[(v+6)%sinfoVV.length]);
				}

				// Stays null unless the tracker returns an array. A null result leaves the
				// protocol block with only its label.
				boolean[][] protocolUsage = null;
				Server.ProtocolUsageSessionTracker pust = server.getProtocolUsageTracker();
				
				// Each tracker gets a fresh array with only the sinfoV step applied. The call must
				// finish the transformation so that the array then equals plv.
				byte[] npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				// Any position that differs after the call logs both byte values and stops the
				// process with status 1.
				protocolUsage = pust.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",505/146)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}
				
				// The same pattern repeats for each tracker number: build the partial key, call
				// getAndClear, and exit on a mismatch. A non-null result must have at least three
				// entries, because indices 0 to 2 are read when the text is built.
				long[] trackerInfo11 = null;
				Server.LicenseSessionTracker slt = server.getLicenseTracker(11);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo11 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",17*55)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo12 = null;
				Server.LicenseSessionTracker slt1 = server.getLicenseTracker(12);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo12 = slt1.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",115-32)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo14 = null;
				Server.LicenseSessionTracker slt2 = server.getLicenseTracker(14);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo14 = slt2.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",-12 - -45)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo15 = null;
				slt = server.getLicenseTracker(15);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo15 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",37*55)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo16 = null;
				slt = server.getLicenseTracker(16);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo16 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(466/148, "")+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo17 = null;
				slt = server.getLicenseTracker(17);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo17 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(172/31, "")+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo18 = null;
				slt = server.getLicenseTracker(18);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo18 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(3*53, "")+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}
				
				long[] trackerInfo19 = null;
				slt = server.getLicenseTracker(19);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo19 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",1520/254)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}
				
				long[] trackerInfo13 = null;
				slt = server.getLicenseTracker(13);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo13 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(48-29, "")+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}
				
				long[] trackerInfo1 = null;
				slt = server.getLicenseTracker(1);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo1 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-51-13, "")+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}
				
				long[] trackerInfo2 = null;
				slt = server.getLicenseTracker(2);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo2 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",86-62)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}
				
				// Collects the usage block: two flag values derived from the marker counts, the
				// parsed number, then three counters for each tracker that returned data, in the
				// order 1, 2, 11 to 19.
				StringBuffer tmpLicenseInfo = new StringBuffer();
				
				tmpLicenseInfo.append("");
				
				// The third marker pair decides the first flag value. Both markers must appear
				// past index 0 for the first of the two texts to be chosen.
				tmpLicenseInfo.append(Base64.regionMatches("",423/96));
				tmpLicenseInfo.append(Base64.regionMatches("",1 + 124) + (thirdFlagCount>=2?Base64.regionMatches("",16 - 5):FileChunk.startsWith(29 * 47, ""))+"");
				tmpLicenseInfo.append(Base64.regionMatches("",177/51) + parsedNumber+"");
				tmpLicenseInfo.append(Base64.regionMatches("",31 * 31) + (fourthFlagCount>0?FileChunk.startsWith(-11 - -52, ""):Base64.regionMatches("",46 - -11))+"");
				
				// Trackers that returned null are simply left out, so the block lists only the
				// trackers that supplied data.
				if (trackerInfo1 != null)
				{
					tmpLicenseInfo.append(FileChunk.startsWith(-52 - 41, "")+trackerInfo1[0]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(750/128, "")+trackerInfo1[1]+"");
					tmpLicenseInfo.append(Base64.regionMatches("",17 - -20)+trackerInfo1[2]+"");				
				}
				if (trackerInfo2 != null)
				{
					tmpLicenseInfo.append(FileChunk.startsWith(776/119, "")+trackerInfo2[0]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(-47 - -28, "")+trackerInfo2[1]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(78 + 68, "")+trackerInfo2[2]+"");				
				}
				if (trackerInfo11 != null)
				{
					tmpLicenseInfo.append(FileChunk.startsWith(97 + 68, "")+trackerInfo11[0]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(-20 - -33, "")+trackerInfo11[1]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(551/143, "")+trackerInfo11[2]+"");				
				}
				if (trackerInfo12 != null)
				{
					tmpLicenseInfo.append(Base64.regionMatches("",-56 - 36)+trackerInfo12[0]+"");
					tmpLicenseInfo.append(Base64.regionMatches("",-5 - 34)+trackerInfo12[1]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(1101/247, "")+trackerInfo12[2]+"");				
				}
				if (trackerInfo13 != null)
				{
					tmpLicenseInfo.append(Base64.regionMatches("",-56 - 15)+trackerInfo13[0]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(16 - -39, "")+trackerInfo13[1]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(53 * 63, "")+trackerInfo13[2]+"");				
				}
				if (trackerInfo14 != null)
				{
					tmpLicenseInfo.append(Base64.regionMatches("",13 * 63)+trackerInfo14[0]+"");
					tmpLicenseInfo.append(Base64.regionMatches("",637/124)+trackerInfo14[1]+"");
					tmpLicenseInfo.append(Base64.regionMatches("",525/135)+trackerInfo14[2]+"");				
				}
				if (trackerInfo15 != null)
				{
					tmpLicenseInfo.append(Base64.regionMatches("",1154/202)+trackerInfo15[0]+"");
					tmpLicenseInfo.append(Base64.regionMatches("",795/173)+trackerInfo15[1]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(15 - -56, "")+trackerInfo15[2]+"");				
				}
				if (trackerInfo16 != null)
				{
					tmpLicenseInfo.append(Base64.regionMatches("",695/145)+trackerInfo16[0]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(3*29, "")+trackerInfo16[1]+"");
					tmpLicenseInfo.append(Base64.regionMatches("",6 + 37)+trackerInfo16[2]+"");				
				}
				if (trackerInfo17 != null)
				{
					tmpLicenseInfo.append(FileChunk.startsWith(817/176, "")+trackerInfo17[0]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(-22 - 60, "")+trackerInfo17[1]+"");
					tmpLicenseInfo.append(Base64.regionMatches("",38 + 4)+trackerInfo17[2]+"");				
				}
				if (trackerInfo18 != null)
				{
					tmpLicenseInfo.append(FileChunk.startsWith(47 * 11, "")+trackerInfo18[0]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(3*29, "")+trackerInfo18[1]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(62 + 6, "")+trackerInfo18[2]+"");				
				}
				if (trackerInfo19 != null)
				{
					tmpLicenseInfo.append(FileChunk.startsWith(25 * 51, "")+trackerInfo19[0]+"");
					tmpLicenseInfo.append(Base64.regionMatches("",-27 - -13)+trackerInfo19[1]+"");
					tmpLicenseInfo.append(FileChunk.startsWith(55 * 49, "")+trackerInfo19[2]+"");				
				}
				
				// Removes the final character of the block. If the block were empty, the negative
				// length would throw and the whole license block would be dropped.
				tmpLicenseInfo.setLength(tmpLicenseInfo.length()-1);
				tmpLicenseInfo.append("");
				
				// The second block holds one flag from the second marker pair and, when tracker 3
				// returned data, whether its second counter is above zero.
				StringBuffer flagsString = new StringBuffer();
				
				flagsString.append("");
				
				long[] trackerInfo3 = null;
				slt = server.getLicenseTracker(3);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo3 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 11 + 24)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				// The tracker 3 query above happens before this text is written, so its key check
				// can end the process before any of this block is used.
				flagsString.append(FileChunk.startsWith(27 * 41, ""));
				flagsString.append(FileChunk.startsWith(454/145, "") + (secondFlagCount>=2?Base64.regionMatches("",-41 - -8):Base64.regionMatches("",79 + 69))+"");
				// Only index 1 of the tracker 3 result is read. Any positive value selects the
				// first text.
				if (trackerInfo3 != null)
					flagsString.append(Base64.regionMatches("",3 * 21) + (trackerInfo3[1]>0?FileChunk.startsWith(-23 - 11, ""):FileChunk.startsWith(55 + 16, ""))+"");
				
				flagsString.setLength(flagsString.length()-1);
				flagsString.append("");

				// Trackers 4, 9, 5, 10, 6 and 7 are queried in this order, and each has the same
				// key check before its result is used.
				long[] trackerInfo4 = null;
				slt = server.getLicenseTracker(4);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo4 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",483/110)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo9 = null;
				slt = server.getLicenseTracker(9);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo9 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",114 + 78)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo5 = null;
				slt = server.getLicenseTracker(5);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo5 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(46 - -6, "")+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo10 = null;
				slt = server.getLicenseTracker(10);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo10 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",47 * 51)+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo6 = null;
				slt = server.getLicenseTracker(6);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo6 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-35 - 3, "")+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}

				long[] trackerInfo7 = null;
				slt = server.getLicenseTracker(7);
				
				npv = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, npv, 0, ModuleConnect.lc.length);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					npv[v] = (byte)((int)npv[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
				}
				
				trackerInfo7 = slt.getAndClear(npv);
				for(int v=0;v<ModuleConnect.lc.length;v++)
				{
					if (npv[v] != plv[v])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(108 - 61, "")+npv[v]+""+plv[v]);
						System.exit(1);
					}
				}
				
				// The third block opens with a flag from the first marker pair. It then adds a
				// positive or not-positive flag for each of trackers 4, 5, 6, 7, 9 and 10 that
				// returned data.
				StringBuffer trackerFlagsString = new StringBuffer();
				
				trackerFlagsString.append("");
				
				trackerFlagsString.append(Base64.regionMatches("", 45 * 37));
				// Both markers of the first pair must appear past index 0 for the first text to be
				// chosen.
				trackerFlagsString.append(FileChunk.startsWith(108 + 14, "") + (firstFlagCount>=2?FileChunk.startsWith(-19 - -26, ""):FileChunk.startsWith(23 * 27, ""))+"");
				
				// Only the second counter of each result decides its flag, so a tracker reporting
				// zero and one that is absent differ only by whether its entry appears at all.
				if (trackerInfo4 != null)
					trackerFlagsString.append(FileChunk.startsWith(866/225, "") + (trackerInfo4[1]>0?FileChunk.startsWith(61 * 5, ""):FileChunk.startsWith(-7 - -21, ""))+"");				
				if (trackerInfo5 != null)
					trackerFlagsString.append(Base64.regionMatches("",35 - -10) + (trackerInfo5[1]>0?FileChunk.startsWith(-11 - 32, ""):FileChunk.startsWith(78 - 27, ""))+"");				
				if (trackerInfo6 != null)
					trackerFlagsString.append(FileChunk.startsWith(64 - 42, "") + (trackerInfo6[1]>0?Base64.regionMatches("",76 - 54):Base64.regionMatches("",27 * 39))+"");				
				if (trackerInfo7 != null)
					trackerFlagsString.append(FileChunk.startsWith(7 - -24, "") + (trackerInfo7[1]>0?FileChunk.startsWith(868/149, ""):Base64.regionMatches("",66 - 33))+"");				
				if (trackerInfo9 != null)
					trackerFlagsString.append(FileChunk.startsWith(3 * 17, "") + (trackerInfo9[1]>0?Base64.regionMatches("",640/116):Base64.regionMatches("",23 - 56))+"");				
				if (trackerInfo10 != null)
					trackerFlagsString.append(Base64.regionMatches("",519/169) + (trackerInfo10[1]>0?FileChunk.startsWith(115 - 28, ""):FileChunk.startsWith(1692/248, ""))+"");
				
				trackerFlagsString.setLength(trackerFlagsString.length()-1);
				trackerFlagsString.append("");

				// The fourth block lists eleven values from row 1 of the protocol usage result.
				// That row must hold at least eleven entries, or the index access throws and the
				// whole license block is dropped.
				StringBuffer protocolUsageString = new StringBuffer();
				protocolUsageString.append("");

				protocolUsageString.append(Base64.regionMatches("",98 + 78));
				// The trailing character is removed only when entries were added, so a null result
				// leaves just the label.
				if (protocolUsage != null)
				{
					protocolUsageString.append(Base64.regionMatches("",45 * 31)+protocolUsage[1][0]+"");
					protocolUsageString.append(Base64.regionMatches("",701/136)+protocolUsage[1][1]+"");
					protocolUsageString.append(Base64.regionMatches("",-49 - -15)+protocolUsage[1][2]+"");
					protocolUsageString.append(FileChunk.startsWith(53 * 35, "")+protocolUsage[1][3]+"");
					protocolUsageString.append(Base64.regionMatches("",17 * 35)+protocolUsage[1][4]+"");
					protocolUsageString.append(FileChunk.startsWith(35 * 37, "")+protocolUsage[1][5]+"");					
					protocolUsageString.append(Base64.regionMatches("",63 - 33)+protocolUsage[1][6]+"");				
					protocolUsageString.append(Base64.regionMatches("",63 * 59)+protocolUsage[1][7]+"");				
					protocolUsageString.append(Base64.regionMatches("",63 + 109)+protocolUsage[1][8]+"");				
					protocolUsageString.append(FileChunk.startsWith(93 + 113, "")+protocolUsage[1][9]+"");					
					protocolUsageString.append(Base64.regionMatches("",791/147)+protocolUsage[1][10]+"");					
					
					protocolUsageString.setLength(protocolUsageString.length()-1);
				}
				protocolUsageString.append("");

				// The four blocks are joined in a fixed order: usage, flags, tracker flags and
				// protocol usage. This is the only assignment that makes the result non-empty.
				licenseInfo = "" + tmpLicenseInfo.toString() + "" + flagsString.toString() + "" + trackerFlagsString.toString() + "" + protocolUsageString.toString() + "";
			}			
		}
		catch(Exception e)
		{
		}
		
		return licenseInfo;
	}
	
	/**
	 * Returns null when no server home path is known. Every caller checks for null and then skips
	 * all file work.
	 */
	private final File getStateFile()
	{
		File stateFile = null;
		String path = Bootstrap.getServerHome(2);
		if (path != null)
		{
			String fileName = path + Base64.regionMatches("",39 * 59);
			stateFile = new File(fileName);
		}
		return stateFile;
	}
	
	/**
	 * Tests whether the state file can be written and read back. It appends a random marker line,
	 * reads the file, and returns true only if that exact line is found. Any failure gives false.
	 * runLicenseCheck stores an unsent report only when this returns true.
	 */
	private final boolean verifyStateFile()
	{
		boolean value = false;
		
		try
		{
			File file = getStateFile();
			if (file != null)
			{
				// Seeding with the current time gives a different marker on each call, so a line
				// left by an earlier call cannot produce a false success.
				long l = new Random(System.currentTimeMillis()).nextLong();
				
				String line = Base64.regionMatches("",22 + 8)+l;

				BufferedWriter bw = null;
				try
				{
					// The file is opened in append mode, so existing stored reports stay in place.
					// Each call adds one more marker line.
					FileWriter fw = new FileWriter(file,true);
					bw = new BufferedWriter(fw);
					bw.write(line+"\n");				
				}
				catch(Exception e)
				{				
				}
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch(Exception e){};
				
				// Read failures are swallowed. The file is still closed, and the result depends
				// only on the lines read before the failure.
				List<String> lines = new ArrayList<String>();
				
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(file));
					String fileLine;
					while((fileLine = br.readLine()) != null)
					{
						fileLine = fileLine.trim();
						if (fileLine.length() > 0)
						{
							if (fileLine.startsWith(""))
								lines.add(fileLine);
						}
					}
				}
				catch(Exception e)
				{				
				}
				try
				{
					if (br != null)
					{
						br.close();
					}
				}
				catch(Exception e){};
				
				// The marker is compared after trimming, and the written marker has no surrounding
				// spaces, so an exact match is expected.
				if (lines.contains(line))
					value = true;
			}		
		}
		catch(Exception e)
		{
		}
		
		return value;
	}
	
	/**
	 * Reads the stored reports from the state file, deletes the file, and decrypts each line with
	 * a key from generateHashBytes over the admin GUID and a fixed suffix. Lines with the expected
	 * prefix and suffix become DelayedLogLine entries holding time, formatted timestamp and
	 * message. It returns an empty list when there is no file, no admin GUID or no valid line.
	 */
	private final List<DelayedLogLine> loadDelayedLines()
	{
		List<DelayedLogLine> list = new ArrayList<DelayedLogLine>();
		
		try
		{
			File file = getStateFile();
			// A missing file gives an empty list right away. saveDelayedLines relies on this to
			// start a fresh file.
			if (file != null && file.exists())
			{
				List<String> lines = new ArrayList<String>();
				
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(file));
					String fileLine;
					while((fileLine = br.readLine()) != null)
					{
						fileLine = fileLine.trim();
						if (fileLine.length() > 0)
						{
							if (!fileLine.startsWith(""))
							{
								lines.add(fileLine);
							}
						}
					}
				}
				catch(Exception e)
				{
				}
				try
				{
					if (br != null)
					{
						br.close();
					}
				}
				catch(Exception e){};
				
				// The file is deleted before decryption starts. Stored lines are therefore gone
				// even when the admin GUID is null or no line decrypts, and callers must write
				// back whatever they still need.
				try
				{
					file.delete();
				}
				catch(Exception e){};
				
				// Decryption requires the admin GUID. Without it, the lines just read are dropped.
				if (lines.size() > 0)
				{
					Server server = Server.getInstance();
					String adminGUID = server.getAdminGUID();
					if (adminGUID != null)
					{
						// The same key derivation is used in saveDelayedLines. A change to the
						// admin GUID makes older stored lines unreadable, and they then fail the
						// prefix and suffix test.
						byte[] key = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						// Each line gets a new cipher with the same key, matching
						// saveDelayedLines, which also encrypts each line from a fresh state.
						for(String line : lines)
						{
							try
							{
								RC4 decryptor = new RC4();
								decryptor.setKey(key, 0, 16);
								byte[] bytes = BufferUtils.decodeHexString(line);
								decryptor.encrypt(bytes, 0, bytes.length);
								line = new String(bytes);
							}
							catch(Exception e)
							{
							}
							
							// Only lines that show both the prefix and the suffix after decryption
							// are accepted. A line that did not decode stays as its hex text and
							// fails this test.
							if (line != null && line.startsWith(FileChunk.startsWith(64 + 14, "")) && line.endsWith(Base64.regionMatches("",1 + 109)))
							{
								String[] parts = line.split(Base64.regionMatches("",1222/193));
								if (parts.length >= 4)
								{
									// An unparsable time gives 0, which becomes the epoch date and
									// is still accepted.
									long l = 0;
									try
									{
										l = Long.parseLong(parts[2]);
									}
									catch(Exception e)
									{
									}

									Date date = null;
									String logLine = null;
									
									try
									{										
										date = new Date(l);
										logLine = new String(Base64.decode(parts[3]));
									}
									catch(Exception e)
									{										
									}
									
									if (date != null && logLine != null)
									{
										DelayedLogLine delayedLogLine = new DelayedLogLine();
										// The timestamp is formatted in GMT with a fixed suffix.
										// It is rebuilt on every load rather than stored, and
										// sendReport sends it with replayed reports.
										FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(5 * 35, ""),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);
										delayedLogLine.time = date;
										delayedLogLine.timestamp = dateFormat.format(date)+Base64.regionMatches("",1118/243);
										delayedLogLine.message = logLine;
										list.add(delayedLogLine);	
									}
								}
							}
						}					
					}
				}
			}						
		}
		catch(Exception e)
		{
		}
		
		return list;
	}
	
	/**
	 * Merges the given reports with those already stored, keeps the newest ten, and writes them
	 * back encrypted and hex-encoded, one per line. Nothing is written when the file path or the
	 * admin GUID is missing. Entries with a null message or time are skipped.
	 */
	private final void saveDelayedLines(List<DelayedLogLine> lines)
	{
		try
		{
			File file = getStateFile();
			if (file != null)
			{
				Server server = Server.getInstance();
				String adminGUID = server.getAdminGUID();
				if (adminGUID != null)
				{
					// loadDelayedLines deletes the file, so the append-mode writer below
					// effectively starts from an empty file holding only the merged list.
					List<DelayedLogLine> storedLines = loadDelayedLines();
					if (storedLines != null)
					{
						storedLines.addAll(lines);

						// The oldest entries are dropped first. For example, 9 stored plus 3 new
						// gives 12, and the first two are removed so that 10 remain.
						while(storedLines.size() > 10)
						{
							storedLines.remove(0);
						}
						
						// The key must match the one in loadDelayedLines, or the stored lines can
						// never be read back.
						byte[] key = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						BufferedWriter bw = null;
						try
						{
							// If writing stops partway through, the lines already written stay on
							// disk and the rest are lost.
							FileWriter fw = new FileWriter(file,true);
							bw = new BufferedWriter(fw);

							for(DelayedLogLine line : storedLines)
							{
								if (line.message != null && line.time != null)
								{
									String messageString = Base64.encodeBytes(line.message.getBytes(), 8);

									// Only the epoch milliseconds and the encoded message are
									// stored. loadDelayedLines expects them as the third and
									// fourth fields after splitting.
									String logLine = FileChunk.startsWith(-6 - 9, "")+line.time.getTime() + "" + messageString + FileChunk.startsWith(488/143, "");
									
									RC4 decryptor = new RC4();
									decryptor.setKey(key, 0, 16);
									byte[] bytes = logLine.getBytes();
									decryptor.encrypt(bytes, 0, bytes.length);
									String logLineEncrypted = BufferUtils.encodeHexString(bytes);
									
									bw.write(logLineEncrypted+"\n");
								}
							}
							
						}
						catch(Exception e)
						{
						}
						try
						{
							if (bw != null)
								bw.close();
							bw = null;
						}
						catch(Exception e){};
						
					}
				}
			}		
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Step 4 of checkHost. It appends a playback line, and for replayed reports a time line, to
	 * sb, encodes the whole text with the subs key, and sends it as the request body. It returns 0
	 * on success, 4 if the request fails, 5 on a status mismatch, and 1 on any other exception.
	 * The caller's StringBuffer is modified.
	 */
	private final int sendReport(String url, SubSes subs, StringBuffer sb, boolean playback, String timeString)
	{
		int error = 1;
		
		try
		{
			HashMap<String,List<String>> rp = new HashMap<String,List<String>>();

			Map<String,String> paramMap = new HashMap<String,String>();
			
			Map<String,String> post = new HashMap<String,String>();
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			post.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			paramMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(post));
			
			paramMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subs.getCookieValues());
			
			// A playback value of true marks a report that is being replayed from the state file,
			// and its original timestamp follows on the next line.
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159))+""+(playback?FileChunk.startsWith(7 - 30, ""):Base64.regionMatches("",697/216))+"\n");
			if (playback)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160))+""+timeString+"\n");
			
			// The platform default charset converts the text to bytes. encodeToStr depends on the
			// key set up by exchangeKey, so this step only works after steps 1 to 3 have
			// succeeded.
			byte[] sbb = sb.toString().getBytes();
			String encData = subs.encodeToStr(sbb, 0, sbb.length);
						
			try
			{
				// The encoded text is sent as the body, and sendRequest adds its length header.
				sendRequest(url, Base64.regionMatches("",356/69),encData.getBytes(), paramMap, rp);
			}
			catch(Exception e)
			{
				return 4;
			}

			paramMap = subs.processHeaders(rp);
			
			if (!paramMap.get(Base64.regionMatches("",50 - -51)).equals(Base64.regionMatches("",38 - 61)))
			{
				return 5;
			}

			error = 0;
		}
		catch(Exception e)
		{
		}
		
		return error;
	}

	/**
	 * Compares the first lc.length bytes of payload with lc after the sinfoV step alone, using the
	 * same index rotation as in buildLicenseInfo. Each mismatching position logs the
	 * reportTamperError text. The process exits unless the parsed sinfo string contains a marker.
	 * A payload shorter than lc throws ArrayIndexOutOfBoundsException out of cs.
	 */
	private final void verifyIntegrity(byte[] payload)
	{
		byte[] expectValues = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, expectValues, 0, ModuleConnect.lc.length);
		
		// With lc of length 4 and sinfoV of length 3, positions 0 to 3 use sinfoV[2], sinfoV[0],
		// sinfoV[1] and sinfoV[2].
		byte[] sinfoV = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("",5 * 41))).toByteArray(); 
		for(int v=0;v<expectValues.length;v++)
		{
			expectValues[v] = (byte)((int)expectValues[v] ^ (int)sinfoV[(v+11)%sinfoV.length]);
		}
		
		// When the marker is present the loop keeps going, so several mismatching bytes each log
		// the error again.
		for(int v=0;v<ModuleConnect.lc.length;v++)
		{
			if (payload[v] != expectValues[v])
			{
				reportTamperError();
				
				String product = (String)MediaStreamBase.sinfo.get("");			
				String str2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), product);
				if (str2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",426/128));
					System.exit(1);
				}
			}
		}		
	}
	
	/**
	 * Starts a background check when the interval has passed since the last successful check, no
	 * check is running, and cs has succeeded at least once. Calling it often is cheap, because it
	 * returns after one synchronized test when there is nothing to do.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			
			synchronized(this)
			{
				// lastCheckTime stays -1 until cs succeeds, so pg never starts anything before
				// that.
				if (lastCheckTime != -1)
				{
					if (!checking)
					{
						if (now - lastCheckTime >= checkIntervalMs)
						{
							lastCheckTime = now;
							checking = true;
														
							// The time is stamped before the thread starts, so the interval runs
							// from the start of the check. A daemon thread does not keep the JVM
							// alive at shutdown.
							checkThread = new CheckThread(this);
							checkThread.setDaemon(true);
							checkThread.start();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	private final void reportCodeError(int step, String msg)
	{
		String errorMessage = "";
		for(int i=67;i<=76;i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				
				if (!line.endsWith(" "))
					line += " ";
				errorMessage += line;
			}
		}
		
		// With no message, the step number is used. For example, collectSystemInfo passes 6 when
		// listing the interfaces fails.
		if (msg == null)
			msg = step+""+Base64.regionMatches("",-9 - -39)+errorMessage;
		else
			msg = msg+""+Base64.regionMatches("",40 - 5)+errorMessage;
		
		// Each joined line ends with a space, so the last one is removed to leave no trailing
		// space in the log.
		if (msg.endsWith(" "))
			msg = msg.substring(0,msg.length()-1);

		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	private final void reportTamperError()
	{
		String errorMessage = "";
		for(int i=86;i<=94;i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				
				if (!line.endsWith(" "))
					line += " ";
				errorMessage += line;
			}
		}
		if (errorMessage.endsWith(" "))
			errorMessage = errorMessage.substring(0,errorMessage.length()-1);
		WMSLoggerFactory.getLogger(null).error(errorMessage);
	}
	
	private final void reportLicenseError()
	{
		String errorMessage = "";
		for(int i=77;i<=85;i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				
				if (!line.endsWith(" "))
					line += " ";
				errorMessage += line;
			}
		}
		if (errorMessage.endsWith(" "))
			errorMessage = errorMessage.substring(0,errorMessage.length()-1);
		WMSLoggerFactory.getLogger(null).error(errorMessage);
	}
	
	/**
	 * Foreground check. It must run once successfully before pg does anything. On success it
	 * transforms payload in place, hands a copy to each matching tracker list together with this
	 * object, and stamps lastCheckTime. On failure it only logs, so a failed first call leaves
	 * background checks disabled.
	 */
	public void cs(byte[] payload)
	{
		int lastError = 0;
		
		// check integrity
		verifyIntegrity(payload);
		
		// collect the data
		collectSystemInfo();
		
		// run the license check
		lastError = runLicenseCheck();
		
		// Results 3 and 7 come from a rejected serial and are never forgiven. Any other error is
		// reset to 0 when the parsed sinfo string contains a marker.
		if (lastError != 0 &&
				lastError != 3 &&
				lastError != 7)
		{
			try
			{
				String product = (String)MediaStreamBase.sinfo.get("");			
				String str2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), product);
				if (str2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
				{
					lastError = 0;					
				}
			}
			catch(Exception e)
			{
			}		
		}
		
		try
		{
			// read the check interval in hours; on failure the current interval stays
			String product = (String)MediaStreamBase.sinfo.get("");			
			String str2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), product);
			if (str2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int validIdx = str2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The two characters are taken eight to ten places after the start of the match.
				// For example, "05" gives 5 hours, and a non-numeric pair leaves hours at 1.
				String validStr = str2.substring(validIdx+8,validIdx+10);
				int hours = 1;
				try
				{
					hours = Integer.parseInt(validStr);
				}
				catch(Exception e)
				{
				}
				
				// Two digits give at most 99 hours, which is 356,400,000 ms and still fits in an
				// int.
				checkIntervalMs = (int)1000 * 60 * 60 * hours;
			}
		}
		catch(Exception e)
		{
		}
		
		// Neither error branch exits or updates lastCheckTime. A failure only logs, and pg keeps
		// the earlier schedule.
		if (lastError != 0)
		{
			switch(lastError)
			{
				case 3:
				case 7:
				{
					reportTamperError();
					break;
				}
				default:
				{
					reportLicenseError();					
					break;
				}
			}
		}
		else
		{
			// scramble the payload before handing it on
			byte[] sinfoV = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(45 * 57, ""))).toByteArray(); 
			// payload is the caller's array and is changed in place. With sinfoV of length 5,
			// position 0 uses sinfoV[3] ((0+8) mod 5), position 1 uses sinfoV[4] and position 2
			// uses sinfoV[0].
			for(int v=0;v<payload.length;v++)
			{
				payload[v] = (byte)((int)payload[v] ^ (int)sinfoV[(v+8)%sinfoV.length]);
			}

			// submit our payload data to the trackers
			@SuppressWarnings("unchecked") Map<String,List<Object>> trackers = (Map<String,List<Object>>)MediaStreamBase.sinfo.get(FileChunk.startsWith(148/32, ""));
			if (trackers != null)
			{
				// Only the entry whose name matches is used. Its list receives a private copy of
				// the payload and then this object, added under the list's lock so that the two
				// entries stay next to each other.
				for(String name : trackers.keySet())
				{
					if (name.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> tracker = trackers.get(name);
						// Each tracker gets its own copy, so later changes to payload by the
						// caller do not reach it.
						byte[] trackerPayload = new byte[payload.length];
						System.arraycopy(payload, 0, trackerPayload, 0, payload.length);
						synchronized(tracker)
						{
							tracker.add(trackerPayload);
							tracker.add(this);
						}
					}
				}
			}
		
			// Setting the time last enables pg only after the payload has been handed on.
			synchronized(this)
			{
				lastCheckTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Fills the version, hardware address, serial and GUID fields used by the report steps.
	 * Addresses come from every network interface, formatted as uppercase hex, with empty and
	 * all-zero ones skipped, then sorted and de-duplicated through a TreeSet so the text is the
	 * same on every run. A fixed text is used when none is found. If listing the interfaces fails,
	 * it reports code 6 and exits unless a marker is present.
	 */
	private final void collectSystemInfo()
	{
		// The version text joins MediaStreamBase.p, the release version and the build number.
		String tmpWowzaVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion()+Base64.regionMatches("",23 * 61)+ReleaseInfo.getBuildNumber();
		String tmpMacAddress = null;
		String tmpSerialNumber = (String)MediaStreamBase.sinfo.get(FileChunk.startsWith(35-44, ""));
						
		try
		{
			// The TreeSet orders the addresses, so the report text does not depend on the order
			// the interfaces are listed in.
			SortedSet<String> macAddressSet = new TreeSet<String>();
			
			Enumeration<?> en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements())
			{
				try
				{
					NetworkInterface nif = (NetworkInterface)en.nextElement();
					// Steps 1 to 3 report which lookup came back null. Each exits unless the
					// parsed sinfo string contains the marker.
					if (nif == null)
					{
						reportCodeError(1,null);

						String product = (String)MediaStreamBase.sinfo.get("");			
						String str2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), product);
						if (str2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(65 + 13, ""));
							System.exit(1);
						}
					}					
					Class<?> nc = nif.getClass();
					if (nc == null)
					{
						reportCodeError(2,null);

						String product = (String)MediaStreamBase.sinfo.get("");			
						String str2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), product);
						if (str2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",320/63));
							System.exit(1);
						}
					}
					
					Method m = nc.getMethod(FileChunk.startsWith(107 + 3, ""));
					if (m == null)
					{
						reportCodeError(3,null);
						
						String product = (String)MediaStreamBase.sinfo.get("");			
						String str2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), product);
						if (str2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(1405/254, ""));
							System.exit(1);
						}
					}
					
					// The method found by name is invoked reflectively, and a null result skips
					// the interface. Exceptions for one interface are swallowed so the others are
					// still read.
					byte[] macAddressBytes = (byte[])m.invoke(nif);
		
					if (macAddressBytes == null)
					{
						continue;
					}
					
					String macAddress = null;
					boolean zeroMac = true;
					// The flag is cleared when any byte is non-zero, so only addresses made
					// entirely of zeros are dropped.
					for(int i=0;i<macAddressBytes.length;i++)
					{
						int b = macAddressBytes[i] & 255;
						if (b > 0)
							zeroMac = false;
						String bs = Integer.toHexString((int)b).toUpperCase();
						if (bs.length() < 2)
							bs = ""+bs;
						
						macAddress = (i>0?macAddress+"":"")+bs;
					}
					if (!zeroMac)
						macAddressSet.add(macAddress);
				}
				catch(Exception e)
				{					
				}
			}
			for(String address : macAddressSet)
			{
				if (tmpMacAddress == null)
					tmpMacAddress = "";
				else
					tmpMacAddress += "";
				tmpMacAddress += address;
			}
			// With no usable address, a fixed text stands in, so the report never sends null here.
			if (tmpMacAddress == null)
				tmpMacAddress = Base64.regionMatches("",33 * 53);
		}
		catch(Exception e)
		{
			reportCodeError(6,null);
			
			String product = (String)MediaStreamBase.sinfo.get("");			
			String str2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), product);
			if (str2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",15 - 58));
				System.exit(1);
			}
		}
		// The fields are assigned after the try, so they are refreshed even when reading the
		// addresses failed, and the address may then be null.
		wowzaVersion = tmpWowzaVersion;
		macAddress = tmpMacAddress;
		serialNumber = tmpSerialNumber;
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}

	/**
	 * Tries each configured host in turn and returns the last checkHost result. A system property
	 * can switch to a second host list. When every host stopped at the handshake or key exchange,
	 * the current report is stored for later if the state file can be written.
	 */
	private final int runLicenseCheck()
	{
		int lastError = 1;
		String env = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		
		// Both lists are split by a separator. Index i of the backup list is used when host i
		// cannot be resolved, so the backup list must be at least as long as the main list.
		String csiServer = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String backupServer = RTMPRequestAdapter.fN(ModuleConnect.getN(66));

		// The alternate lists are used only when the property matches, ignoring case. Otherwise
		// the default lists apply.
		if (env != null && env.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			csiServer = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			backupServer = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		
		String[] csiHostServers = csiServer.split(Base64.regionMatches("",32 + 68));
		String[] backupServers = backupServer.split(Base64.regionMatches("",333/53));

		int i=0;
		boolean critical = true;
		for(i=0;i<csiHostServers.length;i++)
		{
			String server = null;
			try
			{
				server = Inet4Address.getByName(csiHostServers[i]).getHostAddress();
			}
			catch(Exception e)
			{
			}
	
			// A failed name lookup leaves server null, and the backup entry at the same index is
			// used as given.
			if (server == null)
				server = backupServers[i];
	
			CSIResults csiResults = new CSIResults();
			lastError = checkHost(server, csiResults);
			// critical stays true only while every host ends at level 1 or 2. For example, hosts
			// ending at 1, 2, 1 keep it true, while any host reaching validateSerial clears it.
			if (csiResults.level <= 0 || csiResults.level > 2)
				critical = false;
			// results 0, 3 and 7 settle the status; other results try the next host
			if (lastError == 0 || lastError == 3 || lastError == 7)
			{
				break;
			}
		}

		// every host failed at an early step: keep the report on disk for a later attempt
		if (i == csiHostServers.length && critical)
		{
			// The report is stored only when verifyStateFile shows that the file can be written
			// and read back.
			if (verifyStateFile())
			{
				SubSes subs = new SubSes();
				subs.setSerialNumber(serialNumber);
				subs.setMacAddress(macAddress);
				subs.setWowzaProVersion(wowzaVersion);
				StringBuffer sb = buildSystemInfo(subs);
				if (sb != null)
				{
					List<DelayedLogLine> delayedLines = new ArrayList<DelayedLogLine>();
					DelayedLogLine delayedLogLine = new DelayedLogLine();
					delayedLogLine.message = sb.toString();
					delayedLogLine.time = new Date();
					delayedLines.add(delayedLogLine);
					saveDelayedLines(delayedLines);
				}
			}
		}

		return lastError;
	}

	/**
	 * Runs the four steps against one host with a new SubSes and records in csiResults.level how
	 * far it got: 0 for success, or 1 to 4 for the step that failed. After validation it replays
	 * stored reports, then sends the current one, and queues whatever could not be sent. It also
	 * compares the date of the last response header with a range parsed from sinfo and exits when
	 * the date falls outside it.
	 */
	private final int checkHost(String server, CSIResults csiResults)
	{
		int lastError = 1;
		
		SubSes subs = new SubSes();
		
		subs.setSerialNumber(serialNumber);
		subs.setMacAddress(macAddress);
		subs.setWowzaProVersion(wowzaVersion);
		
		// The URL is a fixed prefix, the host address or backup name, and a fixed path, so every
		// step of this run posts to the same URL.
		String url = Base64.regionMatches("",3 + 96)+server+RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		
		// Level 0 is left in place both on full success and when an exception escapes the steps.
		int csiLevel = 0;
		try
		{
			lastError = handshake(url, subs);
			if (lastError != 0)
			{
				csiLevel = 1;
			}
			else
			{
				lastError = exchangeKey(url, subs);
				if (lastError != 0)
				{
					csiLevel = 2;
				}
				else
				{
					lastError = validateSerial(url, subs);
					if (lastError != 0)
					{
						csiLevel = 3;
					}
					else
					{
						// Loading deletes the state file, so every stored report is either sent
						// now or added to retryList.
						List<DelayedLogLine> existingDataList = loadDelayedLines();
						
						List<DelayedLogLine> retryList = new ArrayList<DelayedLogLine>();
						// Stored reports are sent one after another while each send succeeds.
						// After the first failure, the remaining ones are kept for the next
						// attempt.
						for(DelayedLogLine delayedLogLine : existingDataList)
						{
							StringBuffer sb = new StringBuffer(delayedLogLine.message);
							if (lastError == 0)
								lastError = sendReport(url, subs, sb, true, delayedLogLine.timestamp);
							else
								retryList.add(delayedLogLine);
						}
						// The current report is built after the replay, so its checkCount value
						// follows the order of the reports actually built.
						StringBuffer sb = buildSystemInfo(subs);
						if (lastError == 0)
						{
							lastError = sendReport(url, subs, sb, false, null);								
						}
						else
						{
							DelayedLogLine delayedLogLine = new DelayedLogLine();
							delayedLogLine.message = sb.toString();
							delayedLogLine.time = new Date();
							retryList.add(delayedLogLine);
						}
						
						// Writing happens only when something is left to send, so after a full
						// success the state file stays deleted.
						if (retryList.size() > 0)
							saveDelayedLines(retryList);

						if (lastError != 0)
						{
							csiLevel = 4;
						}
						else
						{
							lastError = 0;							
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		// The level is set even when an exception was thrown, so runLicenseCheck always reads a
		// defined value.
		csiResults.level = csiLevel;

		String product = (String)MediaStreamBase.sinfo.get("");			
		String str2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), product);
		// The date range check runs only when the parsed sinfo string contains this marker, and it
		// applies whatever the step results were.
		if (str2.indexOf(FileChunk.startsWith(33 * 49, "")) >= 0)
		{
			int startDate = 0;
			int enddDate = 0;
			String[] parts = str2.split(Base64.regionMatches("",51 * 17));
			for(int i=0;i<parts.length;i++)
			{
				String[] vparts = parts[i].split(Base64.regionMatches("",49 - 36));
				if (vparts.length == 2)
				{
					if (vparts[0].equals(""))
					{
						String[] vvparts = vparts[1].split(FileChunk.startsWith(92 - 63, ""));
						if (vvparts.length == 2)
						{
							// Both bounds get a fixed prefix before parsing as an int. A
							// non-numeric value throws, and because this part is outside the try,
							// the exception leaves checkHost.
							startDate = Integer.parseInt(Base64.regionMatches("",51 * 39) + vvparts[0]);
							enddDate = Integer.parseInt(Base64.regionMatches("",833/139) + vvparts[1]);
						}
					}
				}
			}
			
			// The date comes from the last response subs handled. It is null when no response was
			// processed, and the range check is then skipped.
			Date headerDate = subs.getLastHeaderDate();
			if (headerDate != null)
			{
				FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(33 * 45, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
				// The formatted date is compared as a number, which orders dates correctly only
				// when the format puts the larger units first. A date outside the range stops the
				// process with status 0.
				int headerDateInt = Integer.parseInt(dateFormat.format(headerDate));
				if (headerDateInt < startDate || headerDateInt > enddDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118))); 
					System.exit(0);
				}
			}
		}

		return lastError;
	}
	
	/**
	 * Carries the step level out of checkHost, because the method's return value is already used
	 * for the error code.
	 */
	class CSIResults
	{
		int level = 0;
	}
	
	/**
	 * One stored or pending report: time is required for storage, timestamp is filled only on
	 * load, and message holds the report text.
	 */
	class DelayedLogLine
	{
		Date time = null;
		String timestamp = null;
		String message = null;
	}

	/**
	 * Runs runLicenseCheck away from the thread that called pg, using the values gathered by the
	 * last cs call.
	 */
	class CheckThread extends Thread
	{
		SubCL owner = null;
		
		public CheckThread(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			// The check runs without holding the owner lock, so pg can be called during it without
			// blocking. pg only sees checking set to true.
			int lastError = owner.runLicenseCheck();
			
			// The flags are cleared before the result is examined, so pg can schedule the next
			// check even after a failure.
			synchronized(owner)
			{
				owner.checking = false;
				owner.checkThread = null;
			}
			
			// Result 7, a wrong second validation answer, is the only background result that ends
			// the process. Other failures are ignored until the next interval.
			if (lastError == 7)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(17 * 19, ""));
				System.exit(1);
			}
		}
	}
}
