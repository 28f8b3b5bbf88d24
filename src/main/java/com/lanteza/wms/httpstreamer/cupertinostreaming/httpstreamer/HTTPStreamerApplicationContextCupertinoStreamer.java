/*
 * Holds the HTTP streaming settings for one application: default and maximum calculated audio and
 * video bitrates, an adjustment factor, playlist host domain and protocol, cache-control values,
 * the chunklist name, the playlist version and several feature switches. init calls super.init,
 * then reads each setting from getProperties(), keeping the field's current value when a property
 * is absent, and finally derives calculatePlaylistBitrates. The class also keeps a set of VOD
 * action listeners, and every notify method takes a snapshot of that set under its lock, then
 * calls each listener outside the lock. A listener's exception is logged and does not stop later
 * listeners. Plain getters and setters expose the settings to other code.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Default for extXVersion, used unless init finds a property that overrides it.
	 */
	public static final int		EXTXVERSIONDEFAULT						= 3;
	private boolean 			autoCreateMultibitratePlaylist			= false;
	private boolean 			useCalculatedVideoBitrate				= true;
	private boolean 			useCalculatedAudioBitrate				= true;
	private boolean				calculatePlaylistBitrates				= true;
	private boolean				calculateCodecs							= true;
	private boolean 			calculateResolution						= true;

	private boolean				relativePlaylistPlaylists				= true;
	
	private int					extXVersion								= EXTXVERSIONDEFAULT;
		
	private boolean 			enableDataEvents						= true;
	private boolean 			onChunkStartResetCounter				= false;
	
	/**
	 * Starting values that init replaces only when a matching property is set.
	 */
	private int 				defaultVideoBitrate 					= 250000;
	private int 				defaultAudioBitrate 					= 64000;
	/**
	 * Both start at 0 and stay there unless configured in init or through a setter.
	 */
	private int 				maxCalulatedAudioBitrate 				= 0;
	private int 				maxCalulatedVideoBitrate 				= 0;
	
	/**
	 * Default of 110, overridable by property in init or through setBitrateAdjustmentFactor.
	 */
	private int 				bitrateAdjustmentFactor 				= 110;
	
	/**
	 * Stays null until a property or setPlaylistHostDomain supplies a value.
	 */
	private String				playlistHostDomain						= null;
	/**
	 * These string defaults come from helper lookups at construction, before init can replace
	 * them.
	 */
	private String				playlistHostProtocol					= FileChunk.startsWith(24+95, "");
	
	private String				cacheControlPlaylist					= FileChunk.startsWith(61-57, "");
	private String				cacheControlEncKey						= FileChunk.startsWith(55*51, "");
	private String				cacheControlMediaChunk					= FileChunk.startsWith(49*17, "");
	
	private String   			chunklistName	 						= FileChunk.startsWith(61*49, "");
	
	private boolean				enableOnEncKey							= false;

	/**
	 * Guarded by its own monitor in add, remove and snapshotListeners. Being a HashSet, it holds
	 * each listener once, and its iteration order is not defined.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify>
								vodActionListeners				= new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
		super();
	}
	
	/**
	 * super.init must run first, because the property lookups below read from getProperties().
	 * Each lookup passes the current field as the fallback, so an absent property leaves the field
	 * unchanged.
	 */
	@Override
	public void init(IApplicationInstance applicationInstance, HTTPStreamerItem streamItem)
	{
		super.init(applicationInstance, streamItem);
		
		WMSProperties props = getProperties();
		
		defaultVideoBitrate = props.getPropertyInt(FileChunk.startsWith(17*49, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.startsWith(63*3, ""), maxCalulatedVideoBitrate);
		
		defaultAudioBitrate = props.getPropertyInt(FileChunk.startsWith(1093/193, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(Base64.regionMatches("", 37+25), maxCalulatedAudioBitrate);
		
		bitrateAdjustmentFactor = props.getPropertyInt(FileChunk.startsWith(22+53, ""), bitrateAdjustmentFactor);
		
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.startsWith(59+85, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.regionMatches("", 66-27), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.regionMatches("", -49+2), useCalculatedAudioBitrate);

		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.startsWith(5+50, ""), relativePlaylistPlaylists);
		
		enableOnEncKey = props.getPropertyBoolean(FileChunk.startsWith(29+69, ""), enableOnEncKey);
		
		enableDataEvents = props.getPropertyBoolean(Base64.regionMatches("", 31*11), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(FileChunk.startsWith(82+21, ""), onChunkStartResetCounter);
		calculateCodecs  = props.getPropertyBoolean(FileChunk.startsWith(11*57, ""), calculateCodecs);
		calculateResolution  = props.getPropertyBoolean(FileChunk.startsWith(1624/237, ""), calculateResolution);
		
		playlistHostDomain = props.getPropertyStr(Base64.regionMatches("", 52-15), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.regionMatches("", 8-35), playlistHostProtocol);
		
		cacheControlPlaylist = props.getPropertyStr(FileChunk.startsWith(27*35, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(FileChunk.startsWith(121-48, ""), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(Base64.regionMatches("", 60+42), cacheControlMediaChunk);
		
		chunklistName = props.getPropertyStr(Base64.regionMatches("", 39*29), chunklistName);
		extXVersion = props.getPropertyInt(Base64.regionMatches("", 70+19), extXVersion);
		
		// Derived rather than read from a property: true when either calculated-bitrate switch is
		// on, e.g. video false and audio true gives true. It overwrites any value set earlier
		// through setCalculatePlaylistBitrates.
		calculatePlaylistBitrates = (useCalculatedVideoBitrate || useCalculatedAudioBitrate);
	}
	

	/**
	 * Adding a listener that is already present changes nothing, so it is still notified once per
	 * event.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(vodActionListener);
		}
	}
	
	/**
	 * Returns true only when the listener was registered.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(vodActionListener);
		}
	}

	/**
	 * Copies the set under its lock, so listeners may add or remove listeners during a callback
	 * without a ConcurrentModificationException, and no callback runs while the lock is held. It
	 * returns null rather than an empty list when nothing is registered, which lets callers return
	 * early.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> view = null;
		synchronized (vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				view = new ArrayList<>(vodActionListeners);
		}
		return view;
	}

	/**
	 * Sends onCreate to each listener in the snapshot with the same index, context, session, root
	 * directory, media name and index name.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpStreamerSession, String rootDir, String mediaName, String indexName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotListeners();
		if (listeners == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify next : listeners)
		{
			try
			{
				next.onCreate(cupertinoIndex, httpStreamerAppCtx, httpStreamerSession, rootDir, mediaName, indexName);
			}
			catch (Exception e)
			{
				// Only the exception text is logged. The loop then goes on to the next listener,
				// and the caller sees no failure.
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches("", -35+45)+e.toString());
			}
		}
	}
	
	/**
	 * Sends onInit with the same six arguments as notifyVODListenerOnCreate, isolating each
	 * listener's exceptions in the same way.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpStreamerSession, String rootDir, String mediaName, String indexName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotListeners();
		if (listeners == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify next : listeners)
		{
			try
			{
				next.onInit(cupertinoIndex, httpStreamerAppCtx, httpStreamerSession, rootDir, mediaName, indexName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.startsWith(-36+11, "")+e.toString());
			}
		}
	}

	/**
	 * Sends onOpen to each listener in the snapshot, with the same arguments and per-listener
	 * error handling as the other index-level events.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpStreamerSession, String rootDir, String mediaName, String indexName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotListeners();
		if (listeners == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify next : listeners)
		{
			try
			{
				next.onOpen(cupertinoIndex, httpStreamerAppCtx, httpStreamerSession, rootDir, mediaName, indexName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches("", 313/48)+e.toString());
			}
		}
	}

	/**
	 * Sends onIndex to each listener in the snapshot. A listener added during this loop is not
	 * called until the next event, because the snapshot was taken before the loop.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpStreamerSession, String rootDir, String mediaName, String indexName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotListeners();
		if (listeners == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify next : listeners)
		{
			try
			{
				next.onIndex(cupertinoIndex, httpStreamerAppCtx, httpStreamerSession, rootDir, mediaName, indexName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.startsWith(45*41, "")+e.toString());
			}
		}
	}
	
	/**
	 * Chunk-level event: passes the index, the index item, the chunk being filled and the
	 * audio-only flag to onFillChunkStart.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean audioOnly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotListeners();
		if (listeners == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify next : listeners)
		{
			try
			{
				next.onFillChunkStart(cupertinoIndex, cupertinoIndexItem, cupertinoChunk, audioOnly);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.startsWith(-65-9, "")+e.toString());
			}
		}
	}
	
	/**
	 * Sends onFillChunkEnd with the same four arguments as notifyVODListenerOnFillChunkStart.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean audioOnly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotListeners();
		if (listeners == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify next : listeners)
		{
			try
			{
				next.onFillChunkEnd(cupertinoIndex, cupertinoIndexItem, cupertinoChunk, audioOnly);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches("", 55*61)+e.toString());
			}
		}
	}
	
	/**
	 * Per-packet event, which also carries the AMF packet and ID3 frames.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean audioOnly, AMFPacket p, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotListeners();
		if (listeners == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify next : listeners)
		{
			try
			{
				// Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2
				// receive data packets; the rest are skipped without logging.
				if (next instanceof IHTTPStreamerCupertinoVODActionNotify2)
					((IHTTPStreamerCupertinoVODActionNotify2)next).onFillChunkDataPacket(cupertinoIndex, cupertinoIndexItem, cupertinoChunk, audioOnly, p,id3Frames);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.startsWith(219/63, "")+e.toString());
			}
		}
	}

	/**
	 * Passes only the index to onDestroy; a listener that throws is logged, and the rest are still
	 * called.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotListeners();
		if (listeners == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify next : listeners)
		{
			try
			{
				next.onDestroy(cupertinoIndex);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches("", 18+92)+e.toString());
			}
		}
	}
	
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate() {
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate) {
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate() {
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate) {
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * Reflects the value derived at the end of init, unless changed later through the setter.
	 */
	public boolean isCalculatePlaylistBitrates() {
		return calculatePlaylistBitrates;
	}

	/**
	 * A value set here before init is replaced when init runs.
	 */
	public void setCalculatePlaylistBitrates(boolean playlistBitrates) {
		this.calculatePlaylistBitrates = playlistBitrates;
	}

	public int getDefaultVideoBitrate() {
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate) {
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate() {
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate) {
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate() {
		return maxCalulatedAudioBitrate;
	}
	
	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate) {
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate() {
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate) {
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor() {
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor) {
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain() {
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain) {
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs() {
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs) {
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution() {
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution) {
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists() {
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists) {
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol() {
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol) {
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * Starts at EXTXVERSIONDEFAULT, and init replaces it when the property is set.
	 */
	public int getExtXVersion() {
		return extXVersion;
	}

	public void setExtXVersion(int extXVersion) {
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	/**
	 * Starts false, and init turns it on only when the matching property is set.
	 */
	public boolean		isEnableOnEncKey()							
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	/**
	 * Starts false, and init reads it from a property like the other switches.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	
	

}
