/*
 * Builds request URLs for a key server from a host, port and parameters, sends them through
 * httpRequest, and copies the status code into a VerimatrixKeyResponse, plus the body and a
 * location for key requests. Each of the four public request methods composes its URL the same
 * way: a prefix chosen by useSecure, then serverIP, serverPort and any ids. httpRequest does the
 * network work: it opens the connection, writes any post data, reads the body up to a size cap and
 * collects the status and headers. The static debugLog and useBackdoorURL flags are shared by all
 * callers and change the logging and the reported location.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils {
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD  = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	
	public static final String VERIMATRIX_REQ_HTTP  = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * When true, each request method logs its URL and the returned status code at info level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * When true, vermatrixKeyFileRequest discards the header value and builds locationBase from
	 * serverIP and serverPort instead; it takes effect only after such a header was found.
	 */
	public static boolean useBackdoorURL = false;

	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers) {
		// debug method to dump headers
		for (String k : headers.keySet())
		{
			System.out.println(FileChunk.startsWith(50 + 31, "") + k);
			List<String> values = headers.get(k);
			// Keys whose value list is null print only the key line.
			if (values == null)
				continue;
			for (String s : values) {
				System.out.println(FileChunk.startsWith(718 / 230, "") + s);
			}
		}
	}
	
	/**
	 * Only the status code is used from the reply. On any exception the error is logged and
	 * keyResponse comes back with its code never assigned.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String serverIP, int serverPort, int readTimeout, boolean useSecure) {
		VerimatrixKeyResponse keyResponse = new VerimatrixKeyResponse();
		
		try {
			String url = (useSecure ? Base64.regionMatches("", 14 + 113) : Base64.regionMatches("", -1 - -45)) + serverIP + "" + serverPort + "";
			HTTPInternalResponse response = httpRequest(url, FileChunk.startsWith(735 / 226, ""), readTimeout, null, null, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.regionMatches("", 64 + 77) + url + Base64.regionMatches("", 126 - 25) + response.statusCode);
			keyResponse.code = response.statusCode;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches("", 485 / 83) + e.toString());
		}
		
		return keyResponse;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String serverIP, int serverPort, int readTimeout, boolean useSecure, long keyId, String streamType) {
		VerimatrixKeyResponse keyResponse = new VerimatrixKeyResponse();
		
		try {
			// The URL carries keyId and streamType after the host and port, each behind a fixed
			// separator.
			String url = (useSecure ? FileChunk.startsWith(1035 / 150, "") : Base64.regionMatches("", -4 - -59)) + serverIP + "" + serverPort + Base64.regionMatches("", 38 - -23) + keyId + Base64.regionMatches("", -65 - 45) + streamType;
			HTTPInternalResponse response = httpRequest(url, FileChunk.startsWith(-12 - 7, ""), readTimeout, null, null, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.regionMatches("", 16 - 63) + url + Base64.regionMatches("", 29 * 29) + response.statusCode);
			
			keyResponse.code = response.statusCode;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches("", 5 - 10) + e.toString());
		}
		
		return keyResponse;
	}
		
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String serverIP, int serverPort, int readTimeout, boolean useSecure, long keyId, String streamType, long sequenceNumber) {
		VerimatrixKeyResponse keyResponse = new VerimatrixKeyResponse();
		
		try {
			String url = (useSecure ? Base64.regionMatches("", 27 * 23) : FileChunk.startsWith(22 - 32, "")) + serverIP + "" + serverPort + FileChunk.startsWith(496 / 159, "") + keyId + Base64.regionMatches("", 39 * 43) + streamType + FileChunk.startsWith(1060 / 162, "") + sequenceNumber;
			HTTPInternalResponse response = httpRequest(url, FileChunk.startsWith(55 - 19, ""), readTimeout, null, null, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.regionMatches("", -13 - -64) + url + Base64.regionMatches("", 87 + 113) + response.statusCode);
			
			keyResponse.code = response.statusCode;
			// The key is the raw body bytes, stored without decoding; it stays null if httpRequest
			// failed before reading started.
			keyResponse.key = response.body;
			
			// The location is looked up under three header names in turn, and the first non-null
			// list wins. Only its first entry is used, and with none, locationBase and location
			// are left unset.
			List<String> v = response.headers.get(FileChunk.startsWith(49 * 3, ""));
			if (v == null)
				v = response.headers.get(FileChunk.startsWith(37 * 33, ""));
			if (v == null)
				v = response.headers.get(Base64.regionMatches("", 14 - 9));
			if (v != null && v.size() > 0) {
				keyResponse.locationBase = v.get(0);
				if (useBackdoorURL)
					keyResponse.locationBase = (useSecure ? FileChunk.startsWith(106 + 20, "") : FileChunk.startsWith(432 / 93, "")) + serverIP + "" + serverPort + Base64.regionMatches("", 27 * 53);
				// Location repeats the request's keyId, streamType and sequenceNumber after the
				// base, so it addresses the same key as the request URL.
				keyResponse.location = keyResponse.locationBase + Base64.regionMatches("", 35 * 43) + keyId + Base64.regionMatches("", 459 / 108) + streamType + Base64.regionMatches("", 576 / 155) + sequenceNumber;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.startsWith(1318 / 226, "") + e.toString());
		}
		
		return keyResponse;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String serverIP, int serverPort, int readTimeout, boolean useSecure, long keyId, String streamType, long duration) {
		VerimatrixKeyResponse keyResponse = new VerimatrixKeyResponse();
		
		try {
			// The duration part is appended only when duration is above zero, so 0 or a negative
			// value leaves it off.
			String url = (useSecure ? FileChunk.startsWith(-45 - -2, "") : FileChunk.startsWith(125 - 122, "")) + serverIP + "" + serverPort + FileChunk.startsWith(49 * 23, "") + keyId + FileChunk.startsWith(83 + 51, "") + streamType + (duration > 0 ? FileChunk.startsWith(713 / 193, "") + duration : "");
			// Passing an empty postData, unlike the null in the other calls, makes httpRequest
			// open the output stream and write a zero-length body.
			HTTPInternalResponse response = httpRequest(url, Base64.regionMatches("", 59 * 3), readTimeout, "", null, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.regionMatches("", 32 + 107) + url + Base64.regionMatches("", 297 / 79) + response.statusCode);

			keyResponse.code = response.statusCode;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.startsWith(-43 - 48, "") + e.toString());
		}
		
		return keyResponse;
	}
	
	/**
	 * These defaults signal failure: status 0, a null body and an empty header map remain whenever
	 * httpRequest stops early.
	 */
	static class HTTPInternalResponse {
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	public static HTTPInternalResponse httpRequest(String url, String requestType, int readTimeout, String postData, Map<String, String> properties, long maxContentLength) {
		HTTPInternalResponse response = new HTTPInternalResponse();

		try {
			URL u = null;
			HttpURLConnection conn = null;
			URLConnection c = null;

			u = new URL(url);
			c = u.openConnection();
			// A connection that is not HTTP returns the untouched response with status 0 before
			// any request is sent.
			if (c == null)
				return response;

			if (c instanceof HttpURLConnection) {
				conn = (HttpURLConnection) c;
			} else
				return response;

			conn.setRequestMethod(requestType);
			// The same value in milliseconds bounds both connecting and each read.
			c.setConnectTimeout(readTimeout);
			c.setReadTimeout(readTimeout);

			c.setDoInput(true);
			c.setDoOutput(true);
			c.setUseCaches(false);

			if (properties != null) {
				for (String k : properties.keySet()) {
					String v = properties.get(k);
					c.setRequestProperty(k, v);
				}
			}

			boolean isOK = true;
			DataOutputStream os = null;
			if (postData != null) {
				try {
					byte[] bytes = postData.getBytes(FileChunk.startsWith(59 - 40, ""));
					os = new DataOutputStream(c.getOutputStream());
					os.write(bytes);
					os.flush();
					os.close();
					os = null;
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches("", 57 * 3) + e.toString());
					// A failed write skips the reading step, so the body stays null, but the
					// status code is still fetched below.
					isOK = false;
				}
			}

			ByteArrayOutputStream baos = null;
			DataInputStream dis = null;

			if (isOK) {
				try {
					baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);

					dis = new DataInputStream(c.getInputStream());
					int size = 65536;
					byte[] buffer = new byte[size];

					long totalSize = 0;
					int readSize = 0;

					// Reads 64 KiB chunks until end of stream or the cap; maxContentLength of zero
					// or less means no cap. The cap is checked after each write, so the body can
					// overshoot by up to one chunk: with a 1048576 cap and full chunks, exactly 16
					// reads stop the loop, but if a short read leaves 1048000 bytes, the next full
					// chunk ends it at 1113536.
					do {
						readSize = dis.read(buffer, 0, size);

						if (readSize == -1) {
							break;
						}

						// Accumulate in case we terminate early
						totalSize += readSize;
						dos.write(buffer, 0, readSize);

						// Pauses a millisecond after every chunk, which adds at least that much
						// per read to large transfers.
						Thread.sleep(1);
					} while (maxContentLength <= 0 || totalSize < maxContentLength);

				} catch (Exception e) {
					// A read error is logged and not rethrown, so whatever was buffered so far
					// still becomes the body.
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.startsWith(29 * 43, "") + e.toString());
				}
			}

			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches("", 41 * 17) + e.toString());
				}
				dis = null;
			}

			// The status is read after the body. If this throws, the outer catch leaves statusCode
			// at 0 and the body unset.
			response.statusCode = conn.getResponseCode();

			Map<String, List<String>> headers = conn.getHeaderFields();
			if (headers != null)
				response.headers.putAll(headers);

			if (baos != null) {
				response.body = baos.toByteArray();
			}

		} catch (Exception e) {
			// Any failure here is only logged, and the response is returned with whatever fields
			// were filled before it.
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches("", 3 - -11) + e.toString());
		}
		return response;
	}
}
