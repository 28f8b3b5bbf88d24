/*
 * Supplies session description text for a media caster, choosing how to get it by which marker
 * substring the resolved stream source contains. The text is built locally from a URI's host, port
 * and query, fetched through an RTSP worker that is polled until it has data, downloaded over
 * HTTP, or read from a file under the application's storage path. For the HTTP and file cases it
 * keeps a CRC32 or a file snapshot under a shared lock, so that doIdle can later notice a change
 * and force the caster to reset. HTTP rechecks run on the virtual host's thread pool through
 * SDPHTTPCheck, which reports back through a flag. init must run first to load timeouts and
 * intervals, and sessionStop clears all tracked state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Byte cap passed to the first HTTP download; the file branch applies its own larger limit of
	 * 2097152 bytes instead.
	 */
	public static final long MAXSDPFILESIZE = 25600L;

	/**
	 * At most one RTSP worker is held at a time; it is replaced on each RTSP request and cleared
	 * on failure or in sessionStop, always under lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the worker and every change-tracking field, which caller threads, doIdle and pooled
	 * SDPHTTPCheck tasks all touch.
	 */
	private Object lock = new Object();

	/**
	 * Milliseconds; these defaults remain when the caster properties lack the keys read in init.
	 */
	private int sdpWaitTimeout = 8000;
	private int rtspConnectTimeout = 8000;

	/**
	 * Zero, the default, turns off the matching poll in doIdle; a positive value is the minimum
	 * number of milliseconds between checks.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;
	/**
	 * -1 means no check has been recorded yet; sessionStop restores these sentinels.
	 */
	private long lastHttpCheckTime = -1;
	private String httpSourceUrl = null;
	private Checksum httpChecksum = null; 
	/**
	 * Cleared by SDPHTTPCheck when it finishes; doIdle queues a new check only while this is
	 * false.
	 */
	private boolean httpCheckPending = false;
	/**
	 * Set by SDPHTTPCheck when the refetched body differs or cannot be fetched; doIdle acts on it
	 * by forcing a reset.
	 */
	private boolean httpSourceChanged = false;
	
	private String sdpFilePath = null;
	private long lastFileCheckTime = -1;
	/**
	 * Modification time and length captured when the file was read; doIdle compares fresh values
	 * against this snapshot.
	 */
	private long fileLastModified = -1;
	private long fileLength = -1;
	
	private MediaCaster mediaCaster = null;

	/**
	 * Each property read falls back to the field's current value, so a missing key keeps the
	 * default or an earlier read.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		
		sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches("", 906 / 151), sdpWaitTimeout);
		rtspConnectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches("", 110 + 29), rtspConnectTimeout);
		
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches("", 47 - -19), fileCheckInterval);
		// Uses the previous read as its default, so this key takes precedence when both keys are
		// set.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches("", 367 / 72), fileCheckInterval);
		
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.startsWith(55 * 49, ""), httpCheckInterval);
		// Same precedence as the file interval: the second key overrides the first.
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches("", 323 / 64), httpCheckInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.startsWith(6 + 79, "") + sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.startsWith(256 / 83, "") + rtspConnectTimeout);
	}

	/**
	 * Tests the marker substrings in order and takes the first match, with a storage-path file as
	 * the fallback. Each branch fills sessionDescription directly or via sdpBytes, and the text
	 * then passes through filterSessionDescriptionData. A nonzero errFlag silences several of the
	 * info and warning logs. If alias resolution returns null, the result has a null description
	 * and both flags false.
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamSource, int errFlag, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();
		String sessionDescription = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		byte[] sdpBytes = null;
		
		// resolve alias
		String streamSourceUri = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamSource, mediaCaster);
		if(streamSourceUri != null)
		{
			// Local branch: nothing is negotiated remotely, and the result is flagged single-port.
			if (streamSourceUri.indexOf(FileChunk.startsWith(-49 - 31, "")) >= 0)
			{
				singlePort = true;
				
				if (errFlag == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(-12 - 1, "") + appInstance.getContextStr() + Base64.regionMatches("", 24 + 80) + streamSourceUri);

				String sourceUri = streamSourceUri;
				String streamAddress = null;
				String queryString = null;
				int streamPort = -1;
				try
				{
					// A URI with no port gives -1, which is written as is into the port line
					// below; a parse failure leaves streamAddress null and leads to the warning
					// branch with no description.
					URI uri = new URI(sourceUri);
					if (uri != null)
					{
						streamAddress = uri.getHost();
						streamPort = uri.getPort();
						queryString = uri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.startsWith(520 / 148, "") + e.toString());
				}

				if (streamAddress != null)
				{
					// Seeded from the clock; the same value is written twice into the origin line.
					int sessID = new Random(System.currentTimeMillis()).nextInt();
					String sdp = "";
					sdp += FileChunk.startsWith(22 - 16, "");
					sdp += FileChunk.startsWith(1130 / 251, "") + sessID + " " + sessID + FileChunk.startsWith(-6 - -52, "");
					sdp += FileChunk.startsWith(1353 / 211, "");
					sdp += FileChunk.startsWith(15 - -22, "");
					sdp += FileChunk.startsWith(21 * 23, "");
					sdp += FileChunk.startsWith(29 * 41, "") + streamAddress + "\n";
					sdp += FileChunk.startsWith(-60 - 50, "") + streamPort + Base64.regionMatches("", 431 / 92);
					sdp += FileChunk.startsWith(-32 - 12, "");
					sessionDescription = sdp + FileChunk.startsWith(110 + 8, "");

					String name = null;
					String info = null;
					String author = null;
					String uri = null;
					int latency = -1;
					int ttl = -1;

					// parse query params
					if (queryString != null)
					{
						// Each parameter is trimmed and empty ones are skipped; names match
						// case-insensitively, and a repeated name overwrites the earlier value.
						String[] qparams = queryString.split(Base64.regionMatches("", 725 / 174));
						for (int q = 0; q < qparams.length; q++)
						{
							String qparam = qparams[q].trim();
							if (qparam.length() > 0)
							{
								String name1 = qparam;
								String value = null;

								int delimPos = qparam.indexOf("");
								if (delimPos >= 0)
								{
									name1 = qparam.substring(0, delimPos).trim();
									value = qparam.substring(delimPos + 1).trim();
								}
								if (name1.equalsIgnoreCase(FileChunk.startsWith(905 / 159, "")))
									name = value;
								else if (name1.equalsIgnoreCase(FileChunk.startsWith(39 * 31, "")))
									author = value;
								else if (name1.equalsIgnoreCase(Base64.regionMatches("", 809 / 242)))
									uri = value;
								else if (name1.equalsIgnoreCase(FileChunk.startsWith(122 + 47, "")))
									info = value;
								else if (name1.equalsIgnoreCase(FileChunk.startsWith(39 * 3, "")))
								{
									try
									{
										// A missing or non-numeric value is ignored, leaving -1,
										// which the positive check below then skips.
										latency = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
								else if (name1.equalsIgnoreCase(FileChunk.startsWith(37 * 29, "")))
								{
									try
									{
										ttl = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
							}

						}
					}

					// Only parameters that were present are appended, each as its own
					// newline-terminated line after the fixed lines; latency and ttl must be
					// positive, so ttl=0 adds nothing.
					if (name != null)
						sessionDescription += FileChunk.startsWith(-43 - 15, "") + name + "\n";
					if (author != null)
						sessionDescription += Base64.regionMatches("", 1237 / 216) + author + "\n";
					if (uri != null)
						sessionDescription += FileChunk.startsWith(125 - 71, "") + uri + "\n";
					if (info != null)
						sessionDescription += Base64.regionMatches("", 174 / 48) + info + "\n";
					if (latency > 0)
						sessionDescription += FileChunk.startsWith(45 * 57, "") + latency + "\n";
					if (ttl > 0)
						sessionDescription += FileChunk.startsWith(12 - 30, "") + ttl + "\n";
				}
				else
				{
					if (errFlag == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.regionMatches("", 333 / 59) + streamSourceUri);
				}
			}
			else if (streamSourceUri.indexOf(FileChunk.startsWith(21 * 31, "")) >= 0)
			{
				// Set before connecting, so the result reports negotiated ports even when the
				// connect or the SDP wait fails.
				portsNegotiated = true;
				
				// rtsp pull from server
				String rtspStreamUri = streamSourceUri;
	
				boolean connectSuccess = false;
	
				// The old worker is closed before a new one is made, so repeated requests do not
				// leave connections open; doConnect runs inside the lock, so other users of the
				// lock wait until it returns.
				synchronized (lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
	
					rtspWorker = null;
	
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					connectSuccess = rtspWorker.doConnect(rtspStreamUri, rtspConnectTimeout);
				}
	
				if (connectSuccess)
				{
					long startTime = System.currentTimeMillis();
					// Polls every 250 ms until the worker has data or sdpWaitTimeout passes; with
					// the 8000 ms default that is about 32 polls, taking the lock only for each
					// read.
					while (true)
					{
						String sdpData = null;
						synchronized (lock)
						{
							sdpData = rtspWorker.getSDPData();
						}
	
						if (sdpData != null)
						{
							sessionDescription = sdpData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(673 / 105, "") + appInstance.getContextStr() + Base64.regionMatches("", 41 * 31));
							break;
						}
	
						if (System.currentTimeMillis() - startTime > sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.regionMatches("", 5 * 59));
							break;
						}
	
						// An interrupted sleep ends the wait, leaving the description null.
						try
						{
							Thread.currentThread();
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.regionMatches("", 41 * 53) + e.toString());
							break;
						}
					}
				}
				else
				{
					if (errFlag == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.regionMatches("", 953 / 200) + streamSourceUri);
					// A failed connect drops the worker so that doIdle and sessionStart no longer
					// reach it.
					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if(streamSourceUri.indexOf(FileChunk.startsWith(-52 - 28, "")) >= 0)
			{
				// This local variable shadows the field; the field is set separately under lock
				// below.
				String httpSourceUrl = streamSourceUri;
				
				if (errFlag == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(-29 - -7, "") + appInstance.getContextStr() + Base64.regionMatches("", 26 + 90) + streamSourceUri);

				// A null result means the download failed, and no description is produced.
				sdpBytes = HTTPUtils.HTTPRequestToByteArray(httpSourceUrl, FileChunk.startsWith(-24 - -39, ""), null, null, null, MAXSDPFILESIZE); 
				
				// The field is cleared first, so a failed download stops change polling of any
				// earlier URL; on success the CRC32 of the body becomes the baseline for
				// SDPHTTPCheck, and the timer restarts so the first recheck waits a full interval.
				synchronized (lock)
				{
					this.httpSourceUrl = null;
					if(sdpBytes != null)
					{
						this.httpSourceUrl 		= streamSourceUri;
						this.httpChecksum		= new CRC32();
						this.httpChecksum.update(sdpBytes, 0, sdpBytes.length);
						this.lastHttpCheckTime 	= System.currentTimeMillis();
					}
				}	   

				if(sdpBytes != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.regionMatches("", -20 - 58) + sdpBytes.length);
			    else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.startsWith(-54 - -44, ""));

			}
			else
			{
				String sdpFilePath 	    = appInstance.getStreamStoragePath() + "" + streamSourceUri;
				
	        	if (errFlag == 0)
	        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(37 * 27, "") + appInstance.getContextStr() + FileChunk.startsWith(782 / 214, "") + sdpFilePath.replace("", ""));
				
		        File sdpFile = new File(sdpFilePath);
		        // The canonical path must stay inside the storage directory, so a source that
		        // climbs out with ".." gets the same warning as a missing file.
		        if (sdpFile.exists() && isInStoragePath(appInstance, sdpFile))
		        {
		           int sdpFileSize = (int)sdpFile.length();
		           // Files over 2097152 bytes are logged and skipped, leaving sdpBytes null.
		           if(sdpFileSize > 2097152)
		           {
		        	   WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.startsWith(45 - -31, "") + sdpFilePath + FileChunk.startsWith(638 / 126, "") + sdpFileSize);
		           }
		           else
		           {		        	   
		        	   BufferedInputStream in = null;
		        	   try
		        	   {
		        		   ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        		   DataOutputStream os = new DataOutputStream(baos);
		        		   int bufferSize = 4096;
		        		   byte[] buf = new byte[bufferSize];
		        		   
		        		   in = new BufferedInputStream(new FileInputStream(sdpFile));
		        		   while (true)
		        		   {
		        			   // Reads up to 4096 bytes at a time until read returns -1 at end of
		        			   // stream.
		        			   int nRead = in.read(buf, 0, bufferSize);
		        			   if (nRead <= 0)
		        				   break;
		        			   os.write(buf, 0, nRead);
		        		   }
		        		   sdpBytes = baos.toByteArray();
			    			
		        		   // Tracking is set only after the whole file has been read, so doIdle
		        		   // watches only a file that actually loaded.
		        		   synchronized (lock)
		           		   {
		        			   this.sdpFilePath		= sdpFilePath;
		        			   this.fileLastModified 	= sdpFile.lastModified();
		        			   this.fileLength			= sdpFile.length();
							   this.lastFileCheckTime 	= System.currentTimeMillis();
		           		   }		           		   
		        	   }
		        	   catch (Exception e)
		        	   {
		        		   WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.regionMatches("", 1441 / 228) + sdpFilePath + Base64.regionMatches("", 124 - 93) + e.toString());
		        	   }
		        	   // Kept outside the reading try so the stream is closed whether or not the
		        	   // read threw.
		        	   try
		        	   {
		        		   if(in != null)
		        			   in.close();		        		   
		        	   }
		        	   catch(Exception e)
		        	   {
		        		   WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.regionMatches("", 55 * 3) + sdpFilePath + FileChunk.startsWith(475 / 77, "") + e.toString());
		        	   }
		           }			    		   
		        }
		        else
		        {
		        	if (errFlag == 0)
		        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.regionMatches("", 57 - 46) + sdpFilePath.replace("", ""));
		        }
			}

			// Shared tail of the HTTP and file branches; the bytes are decoded with the platform
			// default charset, while the RTSP and local branches already set their strings.
			if(sdpBytes != null)
			{
				try
				{
					sessionDescription = new String(sdpBytes);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.startsWith(19 * 3, "") + streamSourceUri + Base64.regionMatches("", 112 + 6) + e.toString());
				}
			}
		}

		// Runs for every branch, including when the description is still null.
		sessionDescription = filterSessionDescriptionData(sessionDescription);
		
		sessionDescriptionData.setSessionDescriptionData(sessionDescription);
		sessionDescriptionData.setPortsNegotiated(portsNegotiated);
		sessionDescriptionData.setSinglePort(singlePort);
		return sessionDescriptionData;
	}

	/**
	 * Called repeatedly; under lock it checks the file snapshot and the HTTP flag, queues HTTP
	 * rechecks, or otherwise lets the worker idle. It returns true when a reset was forced.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean reset = false;
		
		long now = System.currentTimeMillis();
		
		synchronized (lock)
		{
			// check for sdp file modification
			if(this.sdpFilePath != null && this.fileCheckInterval > 0)
			{
				// With an interval of 5000, a check last made at t=10000 runs again only once now
				// exceeds 15000.
				if (now - lastFileCheckTime > this.fileCheckInterval)
				{
					try
					{
						File sdpFile = new File(this.sdpFilePath);
						if(sdpFile.exists())
						{
							long lastMod = sdpFile.lastModified();
							long length  = sdpFile.length();
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.regionMatches("", 47 + 94) + sdpFile.getAbsolutePath() + FileChunk.startsWith(601 / 147, "") + fileLastModified + "" + lastMod + FileChunk.startsWith(-47 - 14, "") + fileLength + "" + length);
							// A change in either value counts: a rewrite that keeps the length but
							// updates the modification time still triggers. Clearing sdpFilePath
							// stops further checks until a file is loaded again.
							if(fileLastModified != lastMod || fileLength != length)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches("", 3 * 61) + sdpFile.getAbsolutePath() + FileChunk.startsWith(63 * 27, "") + fileLastModified + "" + lastMod + FileChunk.startsWith(21 * 31, "") + fileLength + "" + length);
								this.sdpFilePath = null;
								reset = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches("", -36 + 65) + sdpFile.getAbsolutePath() + FileChunk.startsWith(166 / 41, ""));  
							this.sdpFilePath = null;
							reset = true;
						}
					}
					catch (Exception e)
					{
						// ignore file errors
					}					
					// Updated even when the check threw, so a failing check is retried only after
					// another full interval.
					this.lastFileCheckTime = now;
				}
			}
			
			// check for sdp http modification
			if(this.httpSourceUrl != null)
			{
				// A result from an earlier pooled check is acted on before any new one is queued;
				// clearing httpSourceUrl stops polling, while the flag itself stays set until
				// sessionStop.
				if(this.httpSourceChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches("", 23 * 43) + this.httpSourceUrl + FileChunk.startsWith(-41 - -23, ""));
					this.httpSourceUrl = null;
					reset = true;
				}
				else if(this.httpCheckInterval > 0)
				{
					if(now - this.lastHttpCheckTime > this.httpCheckInterval)
					{
						if(!httpCheckPending)
						{
							// The fetch runs on the pool so doIdle does not block on the network
							// while holding the lock; the task captures the URL and baseline
							// checksum current at this moment.
							mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(this.httpSourceUrl, this.httpChecksum));
							this.lastHttpCheckTime = now;
						}
					}
				}
			}			
			
			// The worker's idle step is skipped in a cycle that resets.
			if(!reset && this.rtspWorker != null)
				this.rtspWorker.doIdle();
		}
		
		// Called after the lock is released, so the reset does not run while other threads are
		// locked out.
		if(reset)
			mediaCaster.forceReset();
		
		return reset;
	}

	/**
	 * Identity hook that subclasses can override to rewrite the final text; it also receives null
	 * when nothing was obtained.
	 */
	protected String filterSessionDescriptionData(String sessionDescription)
	{
		return sessionDescription;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; the file passes if it equals the base or
	 * starts with the base plus a separator, so a base of /data/content rejects
	 * /data/content2/a.sdp. An IOException counts as outside.
	 */
	private static boolean isInStoragePath(IApplicationInstance appInstance, File file)
	{
		try
		{
			String storagePath = appInstance.getStreamStoragePath();
			String base = new File(storagePath == null ? "" : storagePath).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Debug-logs the given request, and only when debug logging is on, so toString is not built
	 * otherwise.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.regionMatches("", -16 - 62) + request.toString());
	}

	/**
	 * Forwards to the current worker, if any, under lock.
	 */
	@Override
	public void sessionStart(RTPSession session)
	{
		synchronized (lock)
		{
			if (this.rtspWorker != null)
				this.rtspWorker.sessionStart(session);
		}
	}

	/**
	 * Closes the worker and restores every tracking field to its initial sentinel so doIdle stops
	 * polling; httpCheckPending is left as is.
	 */
	@Override
	public void sessionStop(RTPSession session)
	{
		synchronized (lock)
		{
			if (this.rtspWorker != null)
				this.rtspWorker.close();
			this.rtspWorker = null;
			
			this.sdpFilePath		= null;
			this.lastFileCheckTime 	= -1;
			this.fileLastModified 	= -1;
			this.fileLength			= -1;
			
			this.httpSourceUrl 		= null;
			this.lastHttpCheckTime 	= -1;
			this.httpChecksum		= null;
			this.httpSourceChanged	= false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

	/**
	 * Inner class, so it updates the outer fields under the outer lock once its fetch ends.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String 	url = null;
		private Checksum expected = null;
		
		public SDPHTTPCheck(String url, Checksum expected)
		{
			this.url 	  = url;
			this.expected = expected;
		}
		
		@Override 
		public void run()
		{
			boolean changed = false;
			try
			{
				// Unlike the first download, this request passes no size cap.
				byte[] buf = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.startsWith(429 / 111, ""), null, null);
				if(buf != null)
				{
					Checksum checksum = new CRC32();
					checksum.update(buf, 0, buf.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.startsWith(32 - 40, "") + url + FileChunk.startsWith(55 - -28, "") + checksum.getValue() + "" + expected.getValue());
					// Only the checksum values are compared; a null body is also treated as a
					// change.
					if(checksum.getValue() != expected.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches("", 1420 / 254) + url + FileChunk.startsWith(23 * 43, "") + checksum.getValue() + "" + expected.getValue());
						changed = true;						
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(39 * 59, "") + url + Base64.regionMatches("", 8 + 15));
					changed = true;						
				}
			}
			catch(Exception e)
			{
				// ignore and check again later
			}
			// Published under the outer lock; pending is cleared even after an exception, in which
			// case nothing is flagged and the next interval tries again.
			synchronized (lock)
			{
				if(changed)
				{
					httpSourceChanged = true;
				}
				httpCheckPending = false;
			}
		}
	}

}
