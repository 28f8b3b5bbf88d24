/*
 * Runs a live transcoder for one source stream. init resolves a template file or config URL, loads
 * it into the TranscoderStream, reads buffer, sorting, frame-rate and metadata settings from
 * properties, and then initializes the TranscoderSession and the stream. Afterwards, packets and
 * metadata go to the session only while the license holder reports valid. Lifecycle and encoder
 * events go out to a locked set of listeners, copied before each round, and listener exceptions
 * are logged rather than thrown. init must run before packets arrive; shutdown notifies, stops the
 * stream and then the session, and notifies again.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Created eagerly along with transcoderStream, so both getters return non-null even before
	 * init. init hands both of these objects to each other's init.
	 */
	private TranscoderSession		transcoderSession	 			= new TranscoderSession();
	/**
	 * Holds the template loaded in init; isTemplateLoaded reports on whether it is empty.
	 */
	private TranscoderStream		transcoderStream 				= new TranscoderStream();
	/**
	 * The four buffer counts are defaults; init replaces each one only when its property is
	 * present.
	 */
	private int						videoDecodingBuffers			= 1;
	private int						videoEncodingBuffers			= 2;
	private int 					audioDecodingBuffers			= 1;
	private int 					audioEncodingBuffers			= 2;
	/**
	 * Defaults to 5000 and can change only through properties in init, because no setter exists.
	 */
	private long 					streamNameGroupDelayStartTimeout    = 5000;
	
	/**
	 * Packet sorting defaults, which init can override from properties the same way as the buffer
	 * counts.
	 */
	private boolean					sortPackets 					= true;
	private int						sortBufferSize 					= 750;
	private int						sortFlushInterval				= 75;
	
	/**
	 * Both template fields are taken from the application's transcoder context in init, and
	 * templateDir is then rewritten with context variables expanded.
	 */
	private String					templateName					= null;
	private String					templateDir						= null;
	
	/**
	 * Guarded by synchronizing on the set itself. Being a set, it stores a listener only once
	 * however often it is added, and calls listeners in no fixed order.
	 */
	private Set<ILiveStreamTranscoderActionNotify>		actionListeners		= new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Frame-rate defaults, overridable from properties in init or through the setters.
	 */
	private double		sourceStreamFrameRate						= 29.97;
	private double      sourceStreamMaxFrameRate                    = 80.0;
	
	/**
	 * handlePacket and handleOnMetadata forward data only while this holder reports valid.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Set from the stream passed to init and replaceable through setStream.
	 */
	private IMediaStream	stream		= null;
	private boolean addTranscoderInfoToOnMetadata = true;
	
 	/**
 	 * Fails construction with LicensingException unless the decoded server information contains
 	 * both expected entries.
 	 */
 	public LiveStreamTranscoder() throws LicensingException
	{
 		// the decoded server info must contain both expected entries, else the license does not allow the transcoder
 		try
 		{
 			String keyStr = (String)MediaStreamBase.sinfo.get("");
 			String decodedInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
 			if (decodedInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.startsWith(39 * 13, "")) + ""
 					+ RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
 			{
 				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
 			}
 			if (decodedInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.startsWith(285 / 75, "")) + ""
 					+ RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
 			{
 				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
 			}
 		}
 		catch (Exception e)
 		{
 			// Any exception in the block lands here, including a missing or wrong-typed entry and
 			// the two LicensingExceptions above, so callers always see LicensingException.
 			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
 		}
	}
 	
 	/**
 	 * Same check as the one-argument form, with the warning log enabled.
 	 */
 	public	static	boolean isTranscoderAvailable()
 	{
 		return isTranscoderAvailable(true);
 	}
 
 	/**
 	 * Returns true only when a system property has one particular value and the OS name matches
 	 * one of two accepted names. Otherwise it returns false, logging a warning when showWarning is
 	 * set.
 	 */
 	public	static	boolean isTranscoderAvailable(boolean showWarning)
 	{
 		boolean ret =  false;
 		String 	propertyValue = System.getProperty(FileChunk.startsWith(45 - 48, ""));
		String 	osName = System.getProperty(Base64.regionMatches("", 20 - 43));

		// When the OS-name property is missing, the name is derived from SystemUtils for Windows,
		// Linux or macOS only. On any other OS it stays null and the result is false.
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = Base64.regionMatches("", 166 / 46);
			else if (SystemUtils.IS_OS_LINUX)
				osName = Base64.regionMatches("", 104 - 49);
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = FileChunk.startsWith(115 + 21, "");
		}
		
		if (propertyValue != null && osName != null && (osName.equals(FileChunk.startsWith(628 / 102, "")) || osName.equals(Base64.regionMatches("", -44 - -48))))
		{
			if (propertyValue.equals(FileChunk.startsWith(61 * 3, "")))
				ret = true;
		}
		
		// The warning includes both the OS name and the property value, either of which may print
		// as null.
		if (showWarning && !ret)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", -8 - 3) + osName + FileChunk.startsWith(707 / 142, "") + propertyValue);
		
 		return ret;
 	}
 	
	/**
	 * Listeners hear onInitStart before the base class stores its state, so they must not rely on
	 * base getters yet.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		notifyInitStart(streamName, transcoderName, appInstance, transcoderItem);
		
		super.init(streamName, stream, transcoderName, appInstance, transcoderItem);
		
		this.stream = stream;
		
		// Template name and directory come from the application-level context, not from this
		// transcoder's properties.
		LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
		templateName = transcoderContext.getTemplateName();
		templateDir = transcoderContext.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		
		// Four context values (vhost name, vhost home path, application name, instance name) used
		// to expand variables in the template directory.
		Map<String, String> ctxMap = new HashMap<String, String>();
		ctxMap.put(FileChunk.startsWith(110 + 68, ""), vhost.getName());
		ctxMap.put(Base64.regionMatches("", 21 - -16), vhost.getHomePath());
		ctxMap.put(Base64.regionMatches("", -54 - 36), appInstance.getApplication().getName());
		ctxMap.put(Base64.regionMatches("", 5 * 61), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, ctxMap);

		// Runs after the directory is expanded but before any lookup, so a listener can still
		// change templateName or templateDir through the setters. The lookup below reads the local
		// variables, though, and templateName has already been split.
		notifyInitBeforeLoadTemplate();
		
		// Each entry is tried in order, and the loop ends at the first one that resolves to a URL,
		// so at most one template is loaded.
		String[] templateNames = templateName.split("");
		for(int i=0; i<templateNames.length; i++)
		{
			String columName = templateNames[i].trim();
			
			// Entries that are empty after trimming are skipped.
			if (columName.length() > 0)
			{
				// A fixed token in the entry is replaced by the stream name, so one entry can name
				// a different template for each stream.
				columName = columName.replace(Base64.regionMatches("", 1040 / 232), streamName);
				
				String url = templateDir + "" + columName;
				
				String fileUrl = null;
				
				// A file under the expanded directory is tried first; when it exists, its path
				// becomes a file URL.
				if (fileUrl == null)
				{
					if (new File(url).exists())
						fileUrl = URLUtils.pathToFileURL(url);
				}
				
				// Fallback used only when a config URL is set: the same query built from vhost, a
				// fixed value, application and entry name is first checked with doesTemplateExist
				// and then reused as the template URL.
				if (fileUrl == null)
				{
					String xmlLoadURL = Bootstrap.getConfigURL();
					if (xmlLoadURL != null)
					{
						String applicationName = appInstance.getApplication().getName();
						
						if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(xmlLoadURL,
								Base64.regionMatches("", 17 + 101) + URLUtils.encodeValue(vhost.getName())
								+ Base64.regionMatches("", 29 * 25) + URLUtils.encodeValue(FileChunk.startsWith(48 - 35, ""))
								+ Base64.regionMatches("", 7 + 29) + URLUtils.encodeValue(applicationName)
								+ Base64.regionMatches("", 24 + 122) + URLUtils.encodeValue(columName))))
						{
							fileUrl = URLUtils.appendParamsToUrl(xmlLoadURL,
									FileChunk.startsWith(-53 - 13, "") + URLUtils.encodeValue(vhost.getName())
									+ Base64.regionMatches("", 39 - 44) + URLUtils.encodeValue(FileChunk.startsWith(13 - 6, ""))
									+ Base64.regionMatches("", 1193 / 189) + URLUtils.encodeValue(applicationName)
									+ Base64.regionMatches("", 3 * 13) + URLUtils.encodeValue(columName));
						}
					}
				}

				// Loads the template into transcoderStream and stops searching. If no entry
				// resolves, nothing is loaded here and init still continues.
				if (fileUrl != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", 53 + 115) + appInstance.getContextStr() + "" + streamName + FileChunk.startsWith(120 - 112, "") + fileUrl);
					TranscoderStreamUtils.loadTemplate(this, transcoderStream, fileUrl);
					break;
				}
			}
		}
		
		// Called whether or not a template was found.
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The guard avoids building transcoderStream.toString() unless debug logging is on.
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.startsWith(43 * 35, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches("", 61 * 7) + transcoderStream.toString());
		
		// Each lookup uses the current field value as its default, so values set through setters
		// or listeners before this point survive when the property is absent.
		videoDecodingBuffers = properties.getPropertyInt(Base64.regionMatches("", 933 / 144), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(FileChunk.startsWith(982 / 193, ""), videoEncodingBuffers);
		
		audioDecodingBuffers = properties.getPropertyInt(Base64.regionMatches("", 252 / 56), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(Base64.regionMatches("", 27 * 27), audioEncodingBuffers);
		
		sortPackets = properties.getPropertyBoolean(Base64.regionMatches("", 804 / 132), sortPackets);
		sortBufferSize = properties.getPropertyInt(FileChunk.startsWith(45 * 53, ""), sortBufferSize);
		sortFlushInterval = properties.getPropertyInt(Base64.regionMatches("", 789 / 200), sortFlushInterval);
		
		streamNameGroupDelayStartTimeout = properties.getPropertyLong(FileChunk.startsWith(63 - 18, ""), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = properties.getPropertyDouble(Base64.regionMatches("", 1328 / 254), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = properties.getPropertyDouble(Base64.regionMatches("", 45 * 3), sourceStreamMaxFrameRate);	
	
		addTranscoderInfoToOnMetadata = properties.getPropertyBoolean(Base64.regionMatches("", 11 - 1), addTranscoderInfoToOnMetadata);
		
		// The session and stream are initialized only after every setting has been read, and both
		// receive this object so they can read the final values.
		transcoderSession.init(this, transcoderStream);
		transcoderStream.init(this, transcoderStream);

		notifyInitStop();
	}
	
	public boolean isTemplateLoaded()
	{
		// True when the template loaded into transcoderStream left it non-empty.
		return !transcoderStream.isEmpty();
	}
	
	/**
	 * Joins vhost name, application context and stream name into a single label.
	 */
	public String getContextStr()
	{
		return 	getAppInstance().getVHost().getName() + "" +	getAppInstance().getContextStr() +
				"" + getStreamName();
	}

	/**
	 * Builds a property name from the audio codec's string form and returns its integer value, or
	 * 0 when the property is not set.
	 */
	public int getDecoderAudioImplementation(int codecID)
	{
		int ret = 0;
		
		String propName = Base64.regionMatches("", 214 / 36) + FLVUtils.audioCodecToString(codecID) + FileChunk.startsWith(15 * 17, "");
		ret = properties.getPropertyInt(propName, ret);
		
		return ret;
	}

	/**
	 * Video counterpart of getDecoderAudioImplementation, also returning 0 when unset.
	 */
	public int getDecoderVideoImplementation(int codecID)
	{
		int ret = 0;

		String propName = FileChunk.startsWith(664 / 138, "") + FLVUtils.videoCodecToString(codecID) + Base64.regionMatches("", 1216 / 253);
		ret = properties.getPropertyInt(propName, ret);

		return ret;
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcoderSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcoderStream;
	}
	
	/**
	 * While the license is invalid, packets are dropped silently with no log.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (licenseHolder.isValid())
		{
			transcoderSession.handlePacket(stream, amfPacket);
		}
	}
	
	/**
	 * Metadata is forwarded under the same license condition as packets.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean canRestart)
	{
		if (licenseHolder.isValid())
		{
			transcoderSession.handleOnMetadata(stream, amfPacket, timecode, canRestart);
		}
	}

	/**
	 * Listeners are told before the session resets, so they see the pre-reset state.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcoderSession.resetStream(stream);
	}

	/**
	 * Closes the template stream before the session and notifies no listeners, unlike shutdown.
	 */
	public void close(IMediaStream stream)
	{
		transcoderStream.close(this);
		transcoderSession.close(stream);
	}

	/**
	 * Listeners bracket the shutdown: start fires before anything stops and stop fires after both
	 * stream and session are shut down.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcoderStream.shutdown(this);
		transcoderSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}
	
	/**
	 * Overwritten in init only when the matching property is set; changing it later does not
	 * re-initialize the session.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}
	
	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	/**
	 * A value set before init acts as the default for the property lookup there.
	 */
	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}
	
	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}
	
	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}	
	
	public String getTemplateName()
	{
		return templateName;
	}
	
	/**
	 * Only read while init runs, so a change after init loads no new template.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}
	
	/**
	 * Replaced in init with the expanded directory from the application context.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Adding the same listener twice has no effect, because the set keeps one copy.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(notify);
		}
	}
	
	/**
	 * Returns null rather than an empty list when no listeners are registered, so callers must
	 * check for null. The copy lets listeners be added or removed during a notification and keeps
	 * the lock released while listeners run.
	 */
	private final List<ILiveStreamTranscoderActionNotify> snapshotActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> list = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				list = new ArrayList<ILiveStreamTranscoderActionNotify>();
				list.addAll(actionListeners);
			}
		}
		
		return list;
	}
	
	/**
	 * Each listener runs in its own try block, so one failing listener is logged as a warning and
	 * the rest are still called.
	 */
	public void notifyInitStart(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onInitStart(this, streamName, transcoderName, appInstance, transcoderItem); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(19 * 17, "") + e.toString()); }
			}
		}
	}
	
	/**
	 * Fired at the end of init, after the session and stream are initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onInitStop(this); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 298 / 93) + e.toString()); }
			}
		}
	}
	
	/**
	 * Fired by shutdown before the stream and session stop.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onShutdownStart(this); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 655 / 143) + e.toString()); }
			}
		}
	}
	
	/**
	 * Fired by shutdown after both stream and session have stopped.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onShutdownStop(this); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 962 / 240) + e.toString()); }
			}
		}
	}
	
	/**
	 * Fired by resetStream before the session reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onResetStream(this); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 1021 / 250) + e.toString()); }
			}
		}
	}

	/**
	 * Fired by init after the template directory is expanded and before any template lookup.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onInitBeforeLoadTemplate(this); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 45 * 27) + e.toString()); }
			}
		}
	}

	/**
	 * Fired by init after the lookup, whether or not a template was loaded.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onInitAfterLoadTemplate(this); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(45 * 63, "") + e.toString()); }
			}
		}
	}
	
	/**
	 * Passes the computed source video bitrate to every listener, following the same
	 * copy-and-catch pattern.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onCalculateSourceVideoBitrate(this, videoBitrate); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", -28 - -6) + e.toString()); }
			}
		}
	}
	
	/**
	 * Audio counterpart of the video bitrate notification.
	 */
	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onCalculateSourceAudioBitrate(this, audioBitrate); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(37 * 37, "") + e.toString()); }
			}
		}
	}
	
	/**
	 * Announces a new session destination; a failing listener is logged and skipped.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination transcoderSessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionDestinationCreate(this, transcoderSessionDestination); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(677 / 207, "") + e.toString()); }
			}
		}
	}
	
	/**
	 * Each of the create, init, setup and codec-info notifications below follows the same pattern,
	 * differing only in the callback and its arguments.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionVideoEncodeCreate(this, transcoderSessionVideoEncode); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 297 / 43) + e.toString()); }
			}
		}
	}
	
	/**
	 * Announces a new audio encode object.
	 */
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionAudioEncodeCreate(this, transcoderSessionAudioEncode); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(222 / 33, "") + e.toString()); }
			}
		}
	}
	
	/**
	 * Announces a new data encode object.
	 */
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode transcoderSessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionDataEncodeCreate(this, transcoderSessionDataEncode); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 86 - 59) + e.toString()); }
			}
		}
	}
	
	/**
	 * Announces that a video encode object has been initialized.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionVideoEncodeInit(this, transcoderSessionVideoEncode); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 17 * 5) + e.toString()); }
			}
		}
	}
	
	/**
	 * Announces that an audio encode object has been initialized.
	 */
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionAudioEncodeInit(this, transcoderSessionAudioEncode); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(27 * 17, "") + e.toString()); }
			}
		}
	}
	
	/**
	 * Announces that a data encode object has been initialized.
	 */
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode transcoderSessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionDataEncodeInit(this, transcoderSessionDataEncode); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 47 * 39) + e.toString()); }
			}
		}
	}

	/**
	 * Announces that a video encode object has been set up.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionVideoEncodeSetup(this, transcoderSessionVideoEncode); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(563 / 177, "") + e.toString()); }
			}
		}
	}
	
	/**
	 * Announces that an audio encode object has been set up.
	 */
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionAudioEncodeSetup(this, transcoderSessionAudioEncode); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 8 + 123) + e.toString()); }
			}
		}
	}
	
	/**
	 * Passes the video encoder together with its codec information.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode transcoderSessionVideoEncode, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionVideoEncodeCodecInfo(this, transcoderSessionVideoEncode, mediaCodecInfoVideo); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 10 - 37) + e.toString()); }
			}
		}
	}
	
	/**
	 * Passes the audio encoder together with its codec information.
	 */
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode transcoderSessionAudioEncode, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionAudioEncodeCodecInfo(this, transcoderSessionAudioEncode, mediaCodecInfoAudio); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(1 - -14, "") + e.toString()); }
			}
		}
	}
	
	/**
	 * Passes the codec information of the decoded source video; no encoder is involved.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionVideoDecodeCodecInfo(this, mediaCodecInfoVideo); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(55 * 5, "") + e.toString()); }
			}
		}
	}
	
	/**
	 * Passes the codec information of the decoded source audio.
	 */
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onSessionAudioDecodeCodecInfo(this, mediaCodecInfoAudio); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 354 / 74) + e.toString()); }
			}
		}
	}
	
	/**
	 * Announces that a stream name group has been registered.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onRegisterStreamNameGroup(this, transcoderStreamNameGroup); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(995 / 183, "") + e.toString()); }
			}
		}
	}
	
	/**
	 * Announces that a stream name group has been unregistered.
	 */
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = snapshotActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				ILiveStreamTranscoderActionNotify actionNotify = it.next();
				try
				{ actionNotify.onUnregisterStreamNameGroup(this, transcoderStreamNameGroup); }
				catch(Exception e)
				{ WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(95 + 64, "") + e.toString()); }
			}
		}
	}

	/**
	 * Read-only outside init, where it comes from properties with 5000 as the default.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	/**
	 * The value defaults to 29.97 and may be replaced in init from properties or through the
	 * setter.
	 */
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}
	
	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	/**
	 * Defaults to 80.0 and is overridable the same way as the source frame rate.
	 */
	public double getSourceStreamMaxFrameRate()
	{
		return this.sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}	
	
	/**
	 * Shared holder whose validity decides whether packets and metadata reach the session.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

    /**
     * Asks the session whether it is active for the given audio track id.
     */
    public boolean isTranscoderActive(long audioTrackID)
    {
        return transcoderSession.isSessionActive(audioTrackID);
    }

	/**
	 * The stream given to init, or whatever was set later through setStream.
	 */
	public IMediaStream getStream()
	{
		return this.stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Defaults to true and may be changed from properties in init.
	 */
	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}

}
