/*
 * Keeps one stream's DVR recording: it turns buffered audio, video and data packets into stored
 * chunks, records them as manifest entries, and serves the chunks back by time or index. `init`
 * must run first and wires everything in a fixed order: merged properties, storage, memory cache,
 * packet converter, purge controller, chunker, manifest, and finally a `DvrTimeMapper` seeded from
 * the manifest. `storeChunks` checks the incoming chunk lengths and timecodes, maps packet time to
 * DVR time, and persists each chunk through `createChunkArtifact`. It then passes the collected
 * entries to the stream manager outside the store lock. Reads try the memory cache, the subclass
 * store, the optional media cache and then repeater origins, in that order. The recording flags,
 * the manifest and the time mapper are shared state guarded by `synchronized(this)`, while the
 * listener list has its own lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore {
	private final static Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
	/**
	 * Verbose-logging switches, all off by default and set from properties in `initProperties`:
	 * state transitions, successful chunk lookups, and lookups that found nothing.
	 */
	private boolean logStateChanges = false;
	private boolean logChunkRetrieval = false;
	private boolean logFailedRetrievals = false;
	protected IDvrPacketConverter packetConverter;
	/**
	 * Created at the end of `init` and never before, so `resetTimeMap` checks it for null while
	 * `storeChunks` relies on `init` having run.
	 */
	private DvrTimeMapper timeMapper;

	/**
	 * Largest allowed gap in milliseconds between audio and video packet timecodes in one store
	 * call, and between audio and video chunk lengths. With the default 2000, audio at 5000 and
	 * video at 7500 differ by 2500, which rejects the chunk.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Upper bound in milliseconds on a single audio or video chunk length; longer chunks are
	 * rejected as invalid. The default 120000 is two minutes.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	protected boolean logInvalidChunkDetails = false;
	/**
	 * Cap on invalid-chunk dumps; `numInvalidChunksLogged` counts toward it, and a cap of 0 means
	 * no limit.
	 */
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false;
	/**
	 * Same cap for valid-chunk dumps, with `numValidChunksLogged` counting toward it and 0 meaning
	 * no limit.
	 */
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;
	/**
	 * Distance in milliseconds between a track's expected and actual next packet time beyond which
	 * the packet-to-DVR time mapping is rebuilt.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	/**
	 * Distance in milliseconds beyond which a time remap is also reported to the manager through
	 * `notifyTimeReset`. It only takes effect when it is not below the reset threshold, because it
	 * is tested inside the reset branch.
	 */
	protected int packetDeltaToNotify = 200;
	/**
	 * 30 * 60 * 60 = 108000 seconds; it can be overridden from properties and is left for
	 * `stopIfMaximumRecordingReached` overrides to act on.
	 */
	protected long maxRecordingLengthSeconds = 30 * 60 * 60;	// 30 hours by default
	/**
	 * Optional hook that can replace the chosen UTC time in `determineUtcTimes`; it is created
	 * only when a delegate class property is set.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;

	/**
	 * Properties given to this store before `init`; `initProperties` rebuilds the map so that
	 * these values override the manager's.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;
	/**
	 * Seconds of DVR time grouped into one storage container by the chunker; it is passed to
	 * `DvrArtifactChunker` in `init`.
	 */
	protected int chunkGroupingSeconds = 600;
	/**
	 * Cache implementation name passed to `DvrMemoryCacheFactory`; `initProperties` overwrites
	 * this initial value before `initChunkCaching` reads it.
	 */
	protected String chunkMemoryCacheClass = Base64.regionMatches("", 1219 / 243);
	protected String purgeControlClass = FileChunk.startsWith(112 + 70, "");
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;

	/**
	 * Recording and playback state flags. They change only through the setters and the
	 * start/pause/resume/stop methods, and each transition is snapshotted into a
	 * `DvrStreamStoreState` for the manager.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;

	protected String contextString = "";
	/**
	 * Listener list, locked on itself rather than on the store so that registration never waits on
	 * chunk storage.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	/**
	 * Next packet timecode expected for video and for audio, equal to the last timecode plus the
	 * chunk length. -1 means no chunk has been stored yet, which forces a time remap and a reset
	 * notification on the first chunk.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;
	protected String repeaterChunkOriginUrl;
	/**
	 * One-shot warning guards for repeater and media-cache lookups. They are only ever set to
	 * true, so each kind of warning appears at most once per store instance.
	 */
	private boolean repeaterWarningLogged = false;
	private boolean mediaCacheWarningLogged = false;
	/**
	 * Chooses which track's UTC time is authoritative in `determineUtcTimes` when both audio and
	 * video are present.
	 */
	private boolean primaryIsVideo = true;
	/**
	 * When true, the UTC time is read from the first packet in the holder (a `DvrAMFPacket`)
	 * instead of the holder's own UTC timecode.
	 */
	private boolean useFirstPacketUtc = false;
	private boolean mediaCacheEnabled = false;
	private String mediaCacheReaderClass = Base64.regionMatches("", 150 / 43);

	/**
	 * Per-instance names that `initProperties` replaces with a fixed prefix plus 8 random
	 * characters, but only when the matching HTTP format support is enabled.
	 */
	String cupertinoMediaName = FileChunk.startsWith(1 - 56, "");
	
	String smoothRandomString = "";
	
	String sanJoseRandomString = "";
	
	/**
	 * DVR window length in seconds: the manager's value unless a property overrides it.
	 */
	protected int dvrWindowSeconds = 0;

	/**
	 * Only stores the manager and name; the manifest, converter and file system stay null until
	 * `init` runs.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName) {
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	/**
	 * The order of steps matters. Properties must be merged first because the chunker, the cache
	 * class and the UTC delegate depend on them. The manifest must exist before
	 * `getNextDvrTimeFromManifest` seeds the time mapper, or the mapper would start from 0.
	 */
	public void init() {
		synchronized (this) {
			// Prefix placed in every log line for this store: the manager's context string
			// followed by the stream name.
			contextString = dvrManager.getContextStr() + "" + streamName;

			logStateChange(Base64.regionMatches("", 318 / 106));

			initProperties();

			initializeStorageSystem();

			initChunkCaching();

			initPacketConverter();

			initPurgeController();

			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

			createManifest();

			long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTimeFromManifest);
		}
	}

	/**
	 * Subclasses set up `fileSystem` and any persistence here, before the cache and the chunker
	 * are created.
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * Subclasses assign `purgeController` here; if they leave it null, `changeCurrentTime` skips
	 * purge tracking.
	 */
	protected abstract void initPurgeController();

	/**
	 * Default converter; `storeChunks` and `storeOnMetadata` treat a null converter as a
	 * conversion failure.
	 */
	protected void initPacketConverter() {
		packetConverter = new DvrPacketConverter();
	}

	/**
	 * The factory receives the class name read by `initProperties`; if it returns null, caching is
	 * skipped at every use.
	 */
	protected void initChunkCaching() {
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	/**
	 * Merges properties with stream-level values winning: the current values are copied aside, the
	 * map is cleared, the manager's properties go in, and the saved values go back on top. Each
	 * setting then reads from the merged map, with the field's current value or a literal as the
	 * default.
	 */
	protected void initProperties() {
		// get repeater origin url if set
		DvrApplicationContext context = resolveApplicationContext();

		// Temporary copy so that the stream's own values survive the `clear` and can be reapplied
		// after the manager's values.
		WMSProperties properties = new WMSProperties();
		properties.putAll(this.properties);
		this.properties.clear();

		// add properties from stream manager
		this.properties.putAll(dvrManager.getProperties());

		// merge in properties from stream
		this.properties.putAll(properties);

		// get properties
		chunkGroupingSeconds = this.properties.getPropertyInt(Base64.regionMatches("", 21 * 29), 600);

		// Each threshold falls back to the same literal as its field initializer, so an absent
		// property keeps the documented default.
		allowableAVPacketDelta = this.properties.getPropertyInt(Base64.regionMatches("", 609 / 167), 2000);

		allowableMaximumChunkDuration = this.properties.getPropertyInt(Base64.regionMatches("", 2 - 27), 120000);

		packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(Base64.regionMatches("", -66 - -42), 200);

		packetDeltaToNotify = this.properties.getPropertyInt(Base64.regionMatches("", -34 - 39), 200);

		maxInvalidChunksLogged = this.properties.getPropertyInt(FileChunk.startsWith(59 + 75, ""), 10);
		logInvalidChunkDetails = this.properties.getPropertyBoolean(Base64.regionMatches("", 824 / 161),
				logInvalidChunkDetails);
		String invalidPattern = this.properties.getPropertyStr(FileChunk.startsWith(1122 / 251, ""), null);
		// A non-empty pattern narrows detailed invalid-chunk logging to streams whose base name
		// equals it or matches it as a regex.
		if (logInvalidChunkDetails && !StringUtils.isEmpty(invalidPattern))
			logInvalidChunkDetails = matchesPattern(dvrManager.getStreamBaseName(), invalidPattern);

		// Valid-chunk dumping follows the same cap and pattern rules as the invalid-chunk dumps
		// above.
		maxValidChunksLogged = this.properties.getPropertyInt(FileChunk.startsWith(951 / 143, ""), 10);
		logValidChunkDetails = this.properties.getPropertyBoolean(FileChunk.startsWith(53 * 55, ""),
				logValidChunkDetails);
		String validPattern = this.properties.getPropertyStr(Base64.regionMatches("", 14 + 113), null);
		if (logValidChunkDetails && !StringUtils.isEmpty(validPattern))
			logValidChunkDetails = matchesPattern(dvrManager.getStreamBaseName(), validPattern);

		repeaterChunkOriginUrl = context.getRepeaterChunkOriginUrl();
		// The DVR application context's origin URL takes precedence; the application instance's
		// repeater origin is used when the context has none or an empty one.
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals("")) {
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}
		// The default here is an empty string, not the field's initial value, so without the
		// property the cache factory receives "".
		chunkMemoryCacheClass = this.properties.getPropertyStr(Base64.regionMatches("", 1410 / 213), "");
		manifestPersisterClass = this.properties.getPropertyStr(FileChunk.startsWith(15 + 34, ""), "");
		primaryIsVideo = this.properties.getPropertyBoolean(FileChunk.startsWith(57 * 31, ""), primaryIsVideo);
		useFirstPacketUtc = this.properties.getPropertyBoolean(Base64.regionMatches("", 30 - 5),
				useFirstPacketUtc);
		// The UTC delegate is built only for a non-empty class name; otherwise `utcDelegate` keeps
		// its previous value, which is null after construction.
		String utcDelegateClass = this.properties.getPropertyStr(FileChunk.startsWith(623 / 94, ""), "");
		if (!StringUtils.isEmpty(utcDelegateClass)) {
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		}
		mediaCacheEnabled = this.properties.getPropertyBoolean(Base64.regionMatches("", 121 + 118),
				mediaCacheEnabled);
		mediaCacheReaderClass = this.properties.getPropertyStr(FileChunk.startsWith(47 * 23, ""),
				mediaCacheReaderClass);

		logStateChanges = this.properties.getPropertyBoolean(FileChunk.startsWith(61 * 37, ""),
				logStateChanges);
		logChunkRetrieval = this.properties.getPropertyBoolean(FileChunk.startsWith(43 * 27, ""),
				logChunkRetrieval);
		logFailedRetrievals = this.properties.getPropertyBoolean(Base64.regionMatches("", 17 + 38),
				logFailedRetrievals);

		// Starts from the manager's storage window and lets a stream property override it.
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		dvrWindowSeconds = this.properties.getPropertyInt(Base64.regionMatches("", -29 - -17), dvrWindowSeconds);
		maxRecordingLengthSeconds = this.properties.getPropertyLong(FileChunk.startsWith(55 * 3, ""),
				maxRecordingLengthSeconds);
		
		// Each HTTP format's support flag is read with a default taken from a second property, so
		// one property can enable a format for many streams while a per-stream property still
		// overrides it.
		boolean cupertinoDefault = this.properties.getPropertyBoolean(FileChunk.startsWith(-29 - 27, ""), false);
		boolean supportCupertino = this.properties.getPropertyBoolean(FileChunk.startsWith(76 + 21, ""), cupertinoDefault);
		if (supportCupertino){
			// Eight random characters make this media name differ between store instances of the
			// same stream.
			this.cupertinoMediaName = FileChunk.startsWith(81 - 30, "") + HTTPStreamerUtils.getRandomString(8);
		}

		boolean smoothDefault = this.properties.getPropertyBoolean(Base64.regionMatches("", -20 - 13), false);
		boolean supportSmooth = this.properties.getPropertyBoolean(FileChunk.startsWith(-59 - -23, ""), smoothDefault);
		if (supportSmooth){
			this.smoothRandomString = Base64.regionMatches("", -32 - 45) + HTTPStreamerUtils.getRandomString(8) + "";
		}		
		
		boolean sanJoseDefault = this.properties.getPropertyBoolean(FileChunk.startsWith(51 * 61, ""), false);
		boolean supportSanJose = this.properties.getPropertyBoolean(Base64.regionMatches("", 137 / 39), sanJoseDefault);
		if (supportSanJose){
			this.sanJoseRandomString = Base64.regionMatches("", 861 / 143) + HTTPStreamerUtils.getRandomString(8);
		}
		
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// The repeater origin is logged whenever one resolved, even if it came from the
		// application-level fallback.
		if (repeaterChunkOriginUrl != null) {
			logger.info(
					String.format(Base64.regionMatches("", 59 * 13), Base64.regionMatches("", 37 - 59), getContextStr(),
							repeaterChunkOriginUrl));
		}

		// The settings list is built only when info logging is on, so the formatting costs nothing
		// otherwise.
		if (logger.isInfoEnabled()) {
			List<String> settings = new ArrayList<String>();

			settings.add(String.format(FileChunk.startsWith(609 / 88, ""), FileChunk.startsWith(785 / 156, ""), chunkGroupingSeconds));
			settings.add(String.format(FileChunk.startsWith(41 * 7, ""), Base64.regionMatches("", 59 - -60), allowableAVPacketDelta));
			settings.add(String.format(Base64.regionMatches("", 57 * 3),
					FileChunk.startsWith(352 / 116, ""), packetDeltaToTriggerTimeReset));
			settings.add(String.format(FileChunk.startsWith(61 - -64, ""), Base64.regionMatches("", 35 * 31), packetDeltaToNotify));
			if (supportCupertino){
				settings.add(String.format(FileChunk.startsWith(55 * 7, ""), cupertinoMediaName));
			}
			if (supportSmooth){
				settings.add(String.format(FileChunk.startsWith(-58 - 19, ""), smoothRandomString));
			}
			if (supportSanJose){
				settings.add(String.format(FileChunk.startsWith(762 / 121, ""), sanJoseRandomString));
			}
			logger.info(String.format(Base64.regionMatches("", 35 * 45), Base64.regionMatches("", 22 - -45), getContextStr(), settings));
		}
	}

	/**
	 * Matches in three steps. An empty pattern accepts everything, exact string equality accepts,
	 * and otherwise the pattern must match the whole name as a Java regex. For example, "cam.*"
	 * accepts "cam1" while "cam" rejects "cam1". A regex that fails to compile throws inside
	 * `matches`, and the method then returns false.
	 */
	private final boolean matchesPattern(String streamName, String pattern) {
		if (StringUtils.isEmpty(pattern))
			return true;

		if (pattern.equals(streamName))
			return true;

		try {
			return !streamName.matches(pattern) ? false : true;

		} catch (Exception ex) {
			// ignore, the error is likely due to invalid expression
		}
		return false;
	}

	/**
	 * Without an application instance, a context wrapping null is used, so `initProperties` can
	 * still ask it for the repeater URL.
	 */
	private final DvrApplicationContext resolveApplicationContext() {
		IApplicationInstance appInstance = getAppInstance();
		return appInstance == null ? new DvrApplicationContext(null) : appInstance.getDvrApplicationContext();
	}

	/**
	 * Nothing to release in the base class.
	 */
	public void shutdown() {

	}

	/**
	 * Takes the recorded DVR time of manifest channels 8 and 9 and returns the larger, so a new
	 * mapping continues after whichever channel reached further. For example, 5000 and 4980 give
	 * 5000. It returns 0 when there is no manifest or neither channel exists.
	 */
	protected long getNextDvrTimeFromManifest() {
		long audioDvrTime = 0;
		long videoDvrTime = 0;
		long dataDvrTime = 0;

		if (manifest != null) {
			DvrChannelManifest channelManifest = manifest.getManifestChannel(8);
			if (channelManifest != null) {
				audioDvrTime = channelManifest.getDvrTime();
			}
			channelManifest = manifest.getManifestChannel(9);
			if (channelManifest != null) {
				videoDvrTime = channelManifest.getDvrTime();
			}
		}

		// choose the most recent as our starting point
		return audioDvrTime > videoDvrTime ? audioDvrTime : videoDvrTime;
	}

	public abstract void createManifest();

	/**
	 * Removes every match of a fixed regex from the name using `replaceAll`.
	 */
	protected String normalizeStreamName(String streamName) {
		return streamName.replaceAll(Base64.regionMatches("", 7 * 43), "");
	}

	/**
	 * The has-track queries delegate to the manifest and answer false before a manifest exists.
	 */
	public boolean hasVideo() {
		if (manifest != null)
			return manifest.hasVideo();
		return false;
	}

	public boolean hasAudio() {
		if (manifest != null)
			return manifest.hasAudio();
		return false;
	}

	public boolean hasData() {
		if (manifest != null)
			return manifest.hasData();

		return false;
	}

	public boolean hasOnMetadata() {
		if (manifest != null)
			return manifest.hasOnMetadata();
		return false;
	}

	public boolean canRecord() {
		return canRecord;
	}

	/**
	 * Refuses to change the flag while recording and only warns. The manifest is refreshed only
	 * when the flag was actually set, and the state is logged either way. The manifest must
	 * already exist.
	 */
	public void setCanRecord(boolean canRecord) {
		if (!isRecording()) {
			this.canRecord = canRecord;
			manifest.refreshManifest();
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(FileChunk.startsWith(556 / 99, ""),
							FileChunk.startsWith(9 * 17, ""), getContextStr()));
		}

		logStateChange(Base64.regionMatches("", 86 - 6));
	}

	public boolean canPlay() {
		return canPlay;
	}

	/**
	 * Unlike `setCanRecord`, this has no recording guard; playback can be toggled at any time.
	 */
	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
		manifest.refreshManifest();

		logStateChange(Base64.regionMatches("", 46 - 45));
	}

	public boolean hasEncryption() {
		return hasEncryption;
	}

	public void setHasEncryption(boolean hasEncryption) {
		// The encryption flag is part of what the manifest publishes, so a refresh follows
		// immediately.
		this.hasEncryption = hasEncryption;
		// encryption changes, update manifest
		manifest.refreshManifest();

		logStateChange(FileChunk.startsWith(96 + 82, ""));
	}

	public boolean isRecordingPaused() {
		return isRecordingPaused;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public boolean isLive() {
		return isLive;
	}

	public boolean isLoaded() {
		return isManifestLoaded;
	}

	/**
	 * Starts only when recording is allowed and not already running, and marks the stream live.
	 * The pause flag is left as it is, so a store paused before start stays paused and
	 * `storeChunks` keeps rejecting chunks. The warning distinguishes not allowed from already
	 * recording.
	 */
	public boolean startRecording() {
		boolean started = false;
		if (canRecord() && !isRecording()) {
			isRecording = true;
			isLive = true;
			notifyStateChange();
			started = true;
		} else {
			if (!canRecord()) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 85 + 26),
						FileChunk.startsWith(8 - 48, ""), getContextStr()));
			} else {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 273 / 45),
						FileChunk.startsWith(50 + 28, ""), getContextStr()));
			}
		}

		logStateChange(Base64.regionMatches("", 15 - 17));
		return started;
	}

	/**
	 * Sends an immutable snapshot of all five flags to the manager, keyed by stream name.
	 */
	private final void notifyStateChange() {
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);

		dvrManager.stateChange(streamName, state);
	}

	/**
	 * Pausing does not require an active recording. A successful pause also re-seeds the time
	 * mapper from the manifest's latest DVR time through `resetTimeMap`.
	 */
	public boolean pauseRecording() {
		boolean paused = false;
		if (!isRecordingPaused()) {
			isRecordingPaused = true;
			notifyStateChange();
			paused = true;

			// reset time map
			resetTimeMap();
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(FileChunk.startsWith(119 - 84, ""), FileChunk.startsWith(15 * 5, ""), getContextStr()));
		}

		logStateChange(FileChunk.startsWith(35 * 29, ""));
		return paused;
	}

	/**
	 * Resume only clears the flag and notifies; the time remap happens on the next stored chunk if
	 * the timecodes have jumped.
	 */
	public boolean resumeRecording() {
		boolean resumed = false;
		if (isRecordingPaused()) {
			isRecordingPaused = false;
			notifyStateChange();
			resumed = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(FileChunk.startsWith(-35 - -29, ""), FileChunk.startsWith(53 * 39, ""), getContextStr()));
		}

		logStateChange(FileChunk.startsWith(-54 - -39, ""));
		return resumed;
	}

	/**
	 * Stop also clears the pause flag, so a later `startRecording` begins unpaused.
	 */
	public boolean stopRecording() {
		boolean stopped = false;
		if (isRecording()) {
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();
			stopped = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(FileChunk.startsWith(683 / 191, ""), FileChunk.startsWith(39 - 11, ""), getContextStr()));
		}

		logStateChange(FileChunk.startsWith(-12 - 36, ""));
		return stopped;
	}

	public void start() {

	}

	/**
	 * Re-seeds the time mapping under the store lock, the same lock `storeChunks` uses for
	 * mapping, so the two cannot interleave.
	 */
	public void reset() {
		synchronized (this) {
			resetTimeMap();
		}
	}

	/**
	 * Stores one synchronized set of audio, video and data packets. The chunk is rejected when
	 * recording is off, a length is non-positive or over the maximum, or audio and video drift
	 * apart. The time mapping is rebuilt when a track's timecode jumps from where it was expected.
	 * Each track is then converted and persisted, and the resulting manifest entries go to the
	 * manager after the lock is released. A returned index of -1 means nothing was stored.
	 */
	public DvrChunkStorageInfo storeChunks(int videoDvrChunkLengthInMs, DvrPacketHolder videoHolder, int audioDvrChunkLengthInMs,
			DvrPacketHolder audioHolder, int dataDvrChunkLengthInMs, DvrPacketHolder dataHolder) {
		boolean triggerTimeReset = false;
		boolean notifyReset = false;
		boolean invalidity = false;
		boolean codecChanged = false;
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;
		long mapPacketTime = 0;
		long mapDvrTime = 0;
		TimeMapRecord resetRecord = null;

		long videoDvrTime = -1;
		long audioDvrTime = -1;
		long dataDvrTime = -1;

		MediaCodecInfoVideo videoCodecInfo = null;
		MediaCodecInfoAudio audioCodecInfo = null;
		DvrChunkStorageInfo chunkStorageInfo = new DvrChunkStorageInfo();
		// The index stays -1 unless at least one track produces an entry, so callers can tell
		// partial success from total failure.
		chunkStorageInfo.index = -1;

		// Chunks arriving while recording is disallowed, stopped or paused are dropped with an
		// info message rather than an error.
		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			WMSLoggerFactory.getLogger(loggerClass)
					.info(String.format(FileChunk.startsWith(54 - -54, ""),
							FileChunk.startsWith(13 + 20, ""), getContextStr(),
							videoHolder != null ? videoHolder.getPacketTimecode() : -1L, videoDvrChunkLengthInMs));
			logStateChange(Base64.regionMatches("", 35 - 30));

			return new DvrChunkStorageInfo(-1);
		}

		// Entries accumulate in order: time-map record, video, audio, codec change, then data.
		// They are handed over together so the manager sees them as one batch.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// we track the largest time to mark the current location of the packet
		long largestTime = -1;
		// Validation, time mapping, file writes and expected-time updates all happen under the
		// store lock.
		synchronized (this) {

			long videoPacketTime = 0;
			long audioPacketTime = 0;
			long dataPacketTime = 0;

			if (audioHolder != null) {
				hasAudio = true;
				audioPacketTime = audioHolder.getPacketTimecode();
			}

			if (videoHolder != null) {
				hasVideo = true;
				videoPacketTime = videoHolder.getPacketTimecode();
			}

			if (dataHolder != null) {
				hasData = true;
				dataPacketTime = dataHolder.getPacketTimecode();
			}

			// UTC times are computed for all three tracks at once so that they stay consistent
			// with each other's packet-time offsets.
			DvrRelatedTimecodes timeCodeTimes = determineUtcTimes(audioHolder, videoHolder, dataHolder);

			// chunk length invalid
			if (hasVideo && videoDvrChunkLengthInMs <= 0) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 21 * 51),
						Base64.regionMatches("", 3 * 43), getContextStr(), videoDvrChunkLengthInMs));
				invalidity = true;
			}

			if (hasAudio && audioDvrChunkLengthInMs <= 0) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", -46 - -40),
						FileChunk.startsWith(70 + 33, ""), getContextStr(), audioDvrChunkLengthInMs));
				invalidity = true;
			}

			// For example, with the default maximum of 120000, a 150000 ms video chunk is rejected
			// before anything is written.
			if (hasVideo && videoDvrChunkLengthInMs > allowableMaximumChunkDuration) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(FileChunk.startsWith(16 - 61, ""),
								Base64.regionMatches("", 59 + 51), getContextStr(), videoDvrChunkLengthInMs,
								allowableMaximumChunkDuration));
				invalidity = true;
			}

			if (hasAudio && audioDvrChunkLengthInMs > allowableMaximumChunkDuration) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(FileChunk.startsWith(811 / 220, ""),
								FileChunk.startsWith(9 * 3, ""), getContextStr(), audioDvrChunkLengthInMs,
								allowableMaximumChunkDuration));
				invalidity = true;
			}

			// if audio & video exists, check to see if we need to notify on a/v delta too large
			if (hasAudio && hasVideo) {
				// The timecode check uses an absolute difference. The chunk-length check below is
				// signed, so it only catches audio chunks longer than video chunks by more than
				// the allowance.
				long delta = Math.abs(audioPacketTime - videoPacketTime);
				if (delta > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(FileChunk.startsWith(38 - -6, ""),
									FileChunk.startsWith(35 * 15, ""), getContextStr(), delta, allowableAVPacketDelta,
									audioPacketTime, videoPacketTime));
					invalidity = true;
				} else {
					long chunkLengthDelta = audioDvrChunkLengthInMs - videoDvrChunkLengthInMs;
					if (chunkLengthDelta > allowableAVPacketDelta) {
						WMSLoggerFactory.getLogger(loggerClass).warn(
								String.format(FileChunk.startsWith(51 - -47, ""),
										FileChunk.startsWith(518 / 161, ""), getContextStr(), chunkLengthDelta,
										allowableAVPacketDelta, audioDvrChunkLengthInMs, videoDvrChunkLengthInMs));
						invalidity = true;
					}
				}
			}

			// A rejected chunk returns before the time mapping and the next-expected times are
			// touched, so the next valid chunk is compared against the last accepted one.
			if (invalidity) {

				// dump invalid chunks
				if (logInvalidChunkDetails
						&& (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0)) {
					// The counter counts only dumps actually logged, and a cap of 0 means
					// unlimited.
					numInvalidChunksLogged++;
					logChunk(Level.WARN, FileChunk.startsWith(633 / 125, ""), videoDvrChunkLengthInMs, videoHolder, audioDvrChunkLengthInMs,
							audioHolder, dataDvrChunkLengthInMs, dataHolder);
				}

				// validity failed, return -1 for sequence
				return new DvrChunkStorageInfo(-1);
			}

			if (logValidChunkDetails && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0)) {
				numValidChunksLogged++;
				logChunk(Level.INFO, FileChunk.startsWith(27 * 45, ""), videoDvrChunkLengthInMs, videoHolder, audioDvrChunkLengthInMs,
						audioHolder, dataDvrChunkLengthInMs, dataHolder);
			}

			// if video and data timecode exist, check delta - replace data with video timecode
			if (hasVideo && hasData) {
				// A data timecode far from video only earns a warning. Data is always re-timed to
				// the video timecode, or to audio when there is no video, so the data chunk lines
				// up with the media it accompanies.
				if (Math.abs(videoPacketTime - dataPacketTime) > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(FileChunk.startsWith(63 * 53, ""),
									Base64.regionMatches("", 611 / 179), getContextStr(), allowableAVPacketDelta, videoPacketTime,
									dataPacketTime));
				}
				dataPacketTime = videoPacketTime;
			} else if (hasAudio && hasData) {
				// if audio and data timecode exist, check delta - replace data with audio timecode
				if (Math.abs(audioPacketTime - dataPacketTime) > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(Base64.regionMatches("", 31 - -52),
									Base64.regionMatches("", 182 / 35), getContextStr(), allowableAVPacketDelta, audioPacketTime,
									dataPacketTime));
				}
				dataPacketTime = audioPacketTime;
			}

			// The reset test uses the delta from the expected time. With 10000 expected and the
			// defaults, 10150 is within 200 and keeps the mapping, while 10300 exceeds 200 and
			// rebuilds it. A delta above `packetDeltaToNotify` also notifies the manager.
			if (hasVideo) {
				if (vNextExpectedPacketTime == -1) {
					triggerTimeReset = true;
					notifyReset = true;
				} else {
					long vDelta = Math.abs(vNextExpectedPacketTime - videoPacketTime);
					if (vDelta > packetDeltaToTriggerTimeReset) {
						triggerTimeReset = true;
						if (vDelta > packetDeltaToNotify) {
							notifyReset = true;
						}
					}
				}
			}

			if (hasAudio) {
				if (aNextExpectedPacketTime == -1) {
					triggerTimeReset = true;
					notifyReset = true;
				} else {
					long aDelta = Math.abs(aNextExpectedPacketTime - audioPacketTime);
					if (aDelta > packetDeltaToTriggerTimeReset) {
						triggerTimeReset = true;
						if (aDelta > packetDeltaToNotify) {
							notifyReset = true;
						}
					}
				}
			}

			// get index
			int chunkIndex = manifest.getNextChunkIndex();

			// if timestamp deltas require reset, update time store
			if (triggerTimeReset) {
				// get DT
				long dvrTime = getNextDvrTimeFromManifest();

				// select time based on which exists, prefer the earlier time
				boolean isAudio = false;
				// The earlier of the two tracks anchors the new mapping, with video winning ties.
				// For example, audio at 980 and video at 1000 anchor on audio.
				if (hasAudio && hasVideo) {
					if (audioPacketTime < videoPacketTime) {
						isAudio = true;
					}
				} else if (hasVideo) {
					isAudio = false;
				} else if (hasAudio) {
					isAudio = true;
				}

				// allow notification of time reset
				mapPacketTime = timeMapper.getPacketTime();
				// The old mapping is captured before `setMapping` overwrites it, because
				// `notifyTimeReset` reports the previous pair.
				mapDvrTime = timeMapper.getDvrTime();

				long packetTime = isAudio ? audioPacketTime : videoPacketTime;
				long utcTime = isAudio ? timeCodeTimes.a : timeCodeTimes.v;

				WMSLoggerFactory
						.getLogger(loggerClass)
						.info(String
								.format(FileChunk.startsWith(28 - -28, ""),
										FileChunk.startsWith(6 + 51, ""), getContextStr(), mapDvrTime, mapPacketTime, dvrTime,
										packetTime, utcTime));
				// The chosen packet time is pinned to the manifest's latest DVR time. A time-map
				// entry carrying the UTC value is queued so that readers can translate between the
				// time bases from this chunk index on.
				timeMapper.setMapping(dvrTime, packetTime);
				TimeMapRecord timeMapRecord = new TimeMapRecord(dvrTime, packetTime, utcTime);
				resetRecord = timeMapRecord;

				DvrManifestTimeMapEntry mapEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), chunkIndex, dvrTime,
						packetTime, utcTime, timeMapRecord);
				entries.add(mapEntry);
			}

			if (hasVideo) {
				// Video's next expected time is updated before the negative check, so a failed
				// mapping still moves the expectation forward. Audio below does the same. A
				// negative DVR time aborts the whole call with -1.
				videoDvrTime = timeMapper.getDvrTime(videoPacketTime);
				vNextExpectedPacketTime = videoPacketTime + videoDvrChunkLengthInMs;
				if (videoDvrTime < 0) {
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(FileChunk.startsWith(88 + 41, ""),
									Base64.regionMatches("", 1283 / 244), getContextStr(), videoDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}

			if (hasAudio) {
				aNextExpectedPacketTime = audioPacketTime + audioDvrChunkLengthInMs;
				audioDvrTime = timeMapper.getDvrTime(audioPacketTime);
				if (audioDvrTime < 0) {
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(FileChunk.startsWith(57 - -51, ""),
									FileChunk.startsWith(497 / 97, ""), getContextStr(), audioDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}

			// Data uses the timecode substituted above, so its DVR time matches video or audio
			// when either is present.
			if (hasData) {
				dataDvrTime = timeMapper.getDvrTime(dataPacketTime);
				if (dataDvrTime < 0) {
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(Base64.regionMatches("", 845 / 126),
									Base64.regionMatches("", 125 + 64), getContextStr(), dataDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}

			// check for codec information changed
			if (hasVideo && videoHolder != null) {
				// A codec change is detected by comparing this chunk's codec info with the codec
				// entry in effect at its DVR time. A missing entry also counts as a change, so the
				// first chunk always records one.
				IMediaCodecInfo mediaCodecInfo = videoHolder.getCodecInfo();
				if (mediaCodecInfo != null) {
					if (mediaCodecInfo instanceof MediaCodecInfoVideo) {
						videoCodecInfo = (MediaCodecInfoVideo) mediaCodecInfo;
						DvrManifestCodecEntry mostRecentCodecEntry = manifest.getCodecEntryForTime(videoDvrTime);
						if (mostRecentCodecEntry == null) {
							codecChanged = true;
						} else {
							if (mostRecentCodecEntry instanceof DvrManifestCodecEntry) {
								if (!videoCodecInfo.equals(mostRecentCodecEntry.getVideoCodec()))
									codecChanged = true;
							}
						}
					}
				}

				// A null entry means conversion or packet checks failed for this track; the other
				// tracks are still attempted.
				DvrManifestEntry entry = storeVideoChunk(chunkIndex, videoDvrTime, videoPacketTime, timeCodeTimes.v,
						videoDvrChunkLengthInMs, videoHolder);
				if (entry != null) {
					entries.add(entry);
					chunkStorageInfo.index = chunkIndex;
					chunkStorageInfo.vDvrStartTime = videoDvrTime;
					chunkStorageInfo.vPacketTime = videoPacketTime;
					chunkStorageInfo.vUtcTime = timeCodeTimes.v;
					// The latest start time over all stored entries becomes the purge controller's
					// current position.
					largestTime = maxStartTime(largestTime, entry);
				}
			}

			if (hasAudio && audioHolder != null) {
				IMediaCodecInfo mediaCodecInfo = audioHolder.getCodecInfo();
				if (mediaCodecInfo != null) {
					if (mediaCodecInfo instanceof MediaCodecInfoAudio) {
						audioCodecInfo = (MediaCodecInfoAudio) mediaCodecInfo;
						DvrManifestCodecEntry mostRecentCodecEntry = manifest.getCodecEntryForTime(audioDvrTime);
						if (mostRecentCodecEntry == null) {
							codecChanged = true;
						} else {
							if (mostRecentCodecEntry instanceof DvrManifestCodecEntry) {
								if (!audioCodecInfo.equals(mostRecentCodecEntry.getAudioCodec()))
									codecChanged = true;
							}
						}
					}
				}

				DvrManifestEntry entry = storeAudioChunk(chunkIndex, audioDvrTime, audioPacketTime, timeCodeTimes.a,
						audioDvrChunkLengthInMs, audioHolder);
				if (entry != null) {
					entries.add(entry);
					chunkStorageInfo.index = chunkIndex;
					chunkStorageInfo.aDvrStartTime = audioDvrTime;
					chunkStorageInfo.aPacketTime = audioPacketTime;
					chunkStorageInfo.aUtcTime = timeCodeTimes.a;
					largestTime = maxStartTime(largestTime, entry);
				}
			}

			// The codec entry is placed at the earliest DVR, packet and UTC time among the tracks
			// present, so it covers the start of both tracks in this chunk.
			if (codecChanged) {
				// use the earliest timecode
				long dvrTime = videoDvrTime;
				long packetTimecode = videoPacketTime;
				long utcTimecode = timeCodeTimes.v;
				if (hasAudio & hasVideo) {
					dvrTime = Math.min(audioDvrTime, videoDvrTime);
					packetTimecode = Math.min(audioPacketTime, videoPacketTime);
					utcTimecode = Math.min(timeCodeTimes.a, timeCodeTimes.v);
				}
				else if (hasAudio) {
					dvrTime = audioDvrTime;
					packetTimecode = audioPacketTime;
					utcTimecode = timeCodeTimes.a;
				}
				// The entry carries both codec infos; a track without codec info in this chunk
				// contributes null.
				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), dvrTime, packetTimecode, utcTimecode,
						audioCodecInfo, videoCodecInfo);
				if (codecEntry != null) {
					entries.add(codecEntry);
				}
			}

			if (hasData) {
				// if video exists, prefer video duration value
				// otherwise use audio value
				// if neither exists, use data value
				int dataChunkLength = dataDvrChunkLengthInMs;
				
				// The data chunk takes the video duration if positive, otherwise the audio
				// duration, and only then its own length. Its manifest span then matches the media
				// chunk.
				if (hasVideo && videoDvrChunkLengthInMs > 0)
					dataChunkLength = videoDvrChunkLengthInMs;
				else if (hasAudio && audioDvrChunkLengthInMs > 0)
					dataChunkLength = audioDvrChunkLengthInMs;

				DvrManifestEntry entry = storeDataChunk(chunkIndex, dataDvrTime, dataPacketTime, timeCodeTimes.d,
						dataChunkLength, dataHolder);
				if (entry != null) {
					entries.add(entry);
					chunkStorageInfo.index = chunkIndex;
					chunkStorageInfo.dDvrStartTime = dataDvrTime;
					chunkStorageInfo.dPacketTime = dataPacketTime;
					chunkStorageInfo.dUtcTime = timeCodeTimes.d;
					largestTime = maxStartTime(largestTime, entry);
				}
			}

			// set current DT for storage cleanup
			changeCurrentTime(largestTime);
		}

		// notify live listeners outside of the synchronized section
		dvrManager.addManifestEntries(streamName, entries);

		// The manager is told about a remap only after entries are published and the lock is
		// released, with the old DVR and packet times and the new record.
		if (notifyReset) {
			dvrManager.notifyTimeReset(this, mapDvrTime, mapPacketTime, resetRecord);
		}

		// Runs after every successful store so that subclasses can end a recording that has grown
		// too long.
		stopIfMaximumRecordingReached();

		return chunkStorageInfo;
	}

	/**
	 * Hook with no behaviour in the base class; subclasses decide when `maxRecordingLengthSeconds`
	 * has been exceeded.
	 */
	protected void stopIfMaximumRecordingReached() {
	}

	/**
	 * Chooses one authoritative UTC time, from audio when audio exists and video is not primary or
	 * absent, and from video otherwise. The delegate may then replace it. The other tracks are
	 * derived by adding their packet-time offsets. For example, with video primary at UTC 50000
	 * and packet time 1000, audio at packet time 980 gets UTC 49980.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder, DvrPacketHolder dataHolder) {
		long aUtcTimecode = -1;
		long vUtcTimecode = -1;
		long aFirstUtcTimecode = -1;
		long vFirstUtcTimecode = -1;
		long audioPacketTime = 0;
		long videoPacketTime = 0;
		long dataPacketTime = 0;
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;

		if (audioHolder != null) {
			hasAudio = true;
			audioPacketTime = audioHolder.getPacketTimecode();
			aUtcTimecode = audioHolder.getUtcTimecode();
			aFirstUtcTimecode = getUtcTimeFromPacket(audioHolder);
		}

		if (videoHolder != null) {
			hasVideo = true;
			videoPacketTime = videoHolder.getPacketTimecode();
			vUtcTimecode = videoHolder.getUtcTimecode();
			vFirstUtcTimecode = getUtcTimeFromPacket(videoHolder);
		}

		if (dataHolder != null) {
			hasData = true;
			dataPacketTime = dataHolder.getPacketTimecode();
		}

		// Initial values: audio and video from the holders' own UTC fields, and -1 for data until
		// it is back-filled.
		DvrRelatedTimecodes timeCodeTimes = new DvrRelatedTimecodes(aUtcTimecode, vUtcTimecode, -1);

		long metaUtcTimecode;

		// handle resolution of preferred time
		if (hasAudio && (!primaryIsVideo || !hasVideo)) {
			metaUtcTimecode = aUtcTimecode;
			if (useFirstPacketUtc) {
				metaUtcTimecode = aFirstUtcTimecode;
			}
		} else {
			metaUtcTimecode = vUtcTimecode;
			if (useFirstPacketUtc) {
				metaUtcTimecode = vFirstUtcTimecode;
			}
		}

		// allow repeater to modify the time that will be considered authoritative

		if (utcDelegate != null) {
			metaUtcTimecode = utcDelegate.determineUtcTime(metaUtcTimecode, aUtcTimecode, aFirstUtcTimecode,
					DvrPacketHolder.getFirstPacket(audioHolder), vUtcTimecode, vFirstUtcTimecode,
					DvrPacketHolder.getFirstPacket(videoHolder));
		}

		// once we have the time modified to our liking, we have to back fill it
		// to get individual packet timecodes
		if (hasAudio && (!primaryIsVideo || !hasVideo)) {
			timeCodeTimes.a = metaUtcTimecode;
			if (hasVideo)
				timeCodeTimes.v = metaUtcTimecode + (videoPacketTime - audioPacketTime);
			if (hasData)
				timeCodeTimes.d = metaUtcTimecode + (dataPacketTime - audioPacketTime);
		} else {
			timeCodeTimes.v = metaUtcTimecode;
			if (hasAudio)
				timeCodeTimes.a = metaUtcTimecode + (audioPacketTime - videoPacketTime);
			if (hasData)
				timeCodeTimes.d = metaUtcTimecode + (dataPacketTime - videoPacketTime);
		}

		return timeCodeTimes;
	}

	/**
	 * Returns -1 unless the holder's first packet is a `DvrAMFPacket`, the only packet type here
	 * that carries a UTC time.
	 */
	private final long getUtcTimeFromPacket(DvrPacketHolder packetHolder) {
		AMFPacket amfPacket = DvrPacketHolder.getFirstPacket(packetHolder);
		if (amfPacket != null) {
			if (amfPacket instanceof DvrAMFPacket) {
				return ((DvrAMFPacket) amfPacket).getUtcTime();
			}
		}
		return -1;
	}

	/**
	 * Prefixes the caller's label with this store's context and hands all three holders to the
	 * shared debug dumper at the given level.
	 */
	protected void logChunk(Level level, String context, int videoDvrChunkLengthInMs, DvrPacketHolder videoHolder,
			int audioDvrChunkLengthInMs, DvrPacketHolder audioHolder, int dataDvrChunkLengthInMs, DvrPacketHolder dataHolder) {
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(loggerClass), level, String.format(Base64.regionMatches("", 770 / 172), getContextStr(), context),
				videoDvrChunkLengthInMs, videoHolder, audioDvrChunkLengthInMs, audioHolder, dataDvrChunkLengthInMs, dataHolder);
	}

	/**
	 * Stores a metadata packet at the current DVR time of manifest channel 9, not at a time mapped
	 * from `packetTimecode`. It returns false for a null packet, while not recording or paused,
	 * for a negative channel time, or when conversion yields nothing.
	 */
	public boolean storeOnMetadata(long packetTimecode, long utcTimecode, AMFPacket amfPacket) {
		if (amfPacket == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(FileChunk.startsWith(51 - 43, ""), Base64.regionMatches("", 37 * 21),
							getContextStr(), packetTimecode));
			return false;
		}

		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.regionMatches("", 10 + 48),
							Base64.regionMatches("", 100 + 97), getContextStr(), amfPacket.getAbsTimecode()));
			logStateChange(FileChunk.startsWith(54 + 10, ""));
			return false;
		}

		// A negative value from the manifest means there is no usable position yet, so the
		// metadata cannot be placed.
		long onMetaDataDvrTime = manifest.getDvrTime(9);
		if (onMetaDataDvrTime < 0) {
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(FileChunk.startsWith(573 / 96, ""), FileChunk.startsWith(1 + 116, ""), getContextStr(),
							onMetaDataDvrTime));
			return false;
		}

		DvrChunk chunk = null;
		if (packetConverter != null) {
			chunk = packetConverter.createDvrOnMetadataChunk(onMetaDataDvrTime, packetTimecode, amfPacket);
		}

		if (chunk == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(Base64.regionMatches("", 61 - 38), Base64.regionMatches("", 1225 / 195), getContextStr(),
							packetTimecode));
			return false;
		}

		addOnMetadataChunk(onMetaDataDvrTime, packetTimecode, utcTimecode, chunk, amfPacket);

		return true;
	}

	/**
	 * Converts the audio holder into a chunk, persists it through `addChunk`, and copies the
	 * holder's encryption info onto the entry. An empty or null holder, or a failed conversion,
	 * returns null after a warning.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkIndex, long dvrTime, long packetTimecode, long utcTimecode, int chunkLength,
			DvrPacketHolder audioHolder) {
		Base64.regionMatches("", 234 / 64);
		DvrChunk audioChunk = null;

		if (audioHolder != null && audioHolder.getPacketCount() > 0) {
			if (packetConverter != null) {
				audioChunk = packetConverter.createDvrAudioChunk(dvrTime, chunkIndex, chunkLength, audioHolder);
			}

			if (audioChunk == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(Base64.regionMatches("", 53 * 25), FileChunk.startsWith(59 * 31, ""),
								Base64.regionMatches("", 55 - -9), getContextStr(), dvrTime, chunkLength));
				return null;
			}

			DvrManifestChunkEntry entry = addChunk(audioHolder.getType(), dvrTime, packetTimecode, utcTimecode, chunkLength, chunkIndex,
					audioChunk);
			entry.setEncryptions(audioHolder.getEncryptions());
			return entry;
		}

		WMSLoggerFactory.getLogger(loggerClass).warn(
				String.format(Base64.regionMatches("", 21 + 90), Base64.regionMatches("", 1152 / 193),
						FileChunk.startsWith(809 / 157, ""), getContextStr(), chunkLength));
		return null;
	}

	/**
	 * Same flow as `storeAudioChunk` for video, including copying the encryption info onto the
	 * returned entry.
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkIndex, long dvrTime, long packetTimecode, long utcTimecode, int chunkLength,
			DvrPacketHolder videoHolder) {
		FileChunk.startsWith(797 / 194, "");
		DvrChunk videoChunk = null;

		if (videoHolder != null && videoHolder.getPacketCount() > 0) {
			if (packetConverter != null) {
				videoChunk = packetConverter.createDvrVideoChunk(dvrTime, chunkIndex, chunkLength, videoHolder);
			}

			if (videoChunk == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(FileChunk.startsWith(-34 - 25, ""), FileChunk.startsWith(540 / 172, ""),
								FileChunk.startsWith(-53 - -23, ""), getContextStr(), dvrTime, chunkLength));
				return null;
			}

			DvrManifestChunkEntry entry = addChunk(videoHolder.getType(), dvrTime, packetTimecode, utcTimecode, chunkLength, chunkIndex,
					videoChunk);
			entry.setEncryptions(videoHolder.getEncryptions());
			return entry;
		}

		WMSLoggerFactory.getLogger(loggerClass).warn(
				String.format(Base64.regionMatches("", 114 - 93), Base64.regionMatches("", 49 * 19),
						Base64.regionMatches("", 30 - 27), getContextStr(), chunkLength));
		return null;
	}

	/**
	 * Data chunks follow the same flow but reject a negative length explicitly and carry no
	 * encryption info. A length of 0 is accepted.
	 */
	protected DvrManifestEntry storeDataChunk(int chunkIndex, long dvrTime, long packetTimecode, long utcTimecode, int chunkLength,
			DvrPacketHolder dataHolder) {
		FileChunk.startsWith(7 * 39, "");
		DvrChunk dataChunk = null;

		if (dataHolder != null && dataHolder.getPacketCount() > 0) {
			if (chunkLength < 0) {
				WMSLoggerFactory.getLogger(loggerClass)
						.error(String.format(Base64.regionMatches("", 80 - 49), Base64.regionMatches("", 26 + 29),
								FileChunk.startsWith(21 - -48, ""), getContextStr(), chunkLength));
				return null;
			}
			if (packetConverter != null) {
				// do the actual conversion
				dataChunk = packetConverter.createDvrDataChunk(dvrTime, chunkIndex, chunkLength, dataHolder);
			}

			if (dataChunk == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(FileChunk.startsWith(434 / 128, ""), Base64.regionMatches("", 33 * 55),
								FileChunk.startsWith(67 - 41, ""), getContextStr(), dvrTime, chunkLength));
				return null;
			}

			return addChunk(dataHolder.getType(), dvrTime, packetTimecode, utcTimecode, chunkLength, chunkIndex, dataChunk);
		}

		WMSLoggerFactory.getLogger(loggerClass).warn(
				String.format(FileChunk.startsWith(51 * 15, ""), FileChunk.startsWith(44 - -49, ""),
						Base64.regionMatches("", 72 + 9), getContextStr(), chunkLength));
		return null;
	}

	/**
	 * Wraps persistence in pre- and post-add listener calls. The entry spans `dvrTime` to `dvrTime
	 * + duration`, for example 60000 to 62000 for a 2000 ms chunk. It is cached in memory but not
	 * added to the manifest here; callers publish it.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrTime, long packetTime, long utcTime, int duration, int index, DvrChunk chunk) {
		notifyPreChunkAdded(this);

		DvrChunkArtifact artifact = createChunkArtifact(type, dvrTime, chunk);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, index, dvrTime, dvrTime + duration, packetTime, utcTime, artifact);

		if (chunkCache != null) {
			chunkCache.addToCache(entry, chunk);
		}

		notifyPostChunkAdded(this);
		return entry;
	}

	/**
	 * Metadata is published to the manager on its own rather than batched, and is not put in the
	 * memory cache.
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetTime, long utcTime, DvrChunk chunk, AMFPacket amfPacket) {
		notifyPreChunkAdded(this);

		DvrChunkArtifact artifact = createChunkArtifact(0, dvrTime, chunk);
		// Metadata entries use their own index sequence from the manifest, separate from chunk
		// indexes.
		int index = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(index, dvrTime, packetTime, utcTime, artifact, amfPacket.getData());

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(entry);

		dvrManager.addManifestEntries(streamName, entries);

		notifyPostChunkAdded(this);

	}

	/**
	 * Picks the chunk's container from its DVR time through the chunker and creates it if missing.
	 * Any existing file of the same name is deleted first, the chunk is written, and the on-disk
	 * size is recorded in the artifact.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long dvrTime, DvrChunk chunk) {
		String container = chunker.determineChunkGroupIdentifier(dvrTime);
		if (!fileSystem.exists(container)) {

			if (!fileSystem.createContainer(container)) {
				// give up
				String msg = String.format(Base64.regionMatches("", 47 + 62),
						Base64.regionMatches("", 9 - -64), getContextStr(), container);
				WMSLoggerFactory.getLogger(loggerClass).error(msg);
				return null;
			}
		}

		String name = buildChunkFileName(type, dvrTime, chunk);
		String fullName = container + IDvrFileSystem.separator + name;
		// Chunk names derive from DVR time and type, so a file of the same name is one being
		// rewritten after a time remap; deleting it first avoids appending to or mixing with stale
		// data.
		if (fileSystem.exists(fullName)) {
			if (!fileSystem.delete(fullName)) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(Base64.regionMatches("", 801 / 214), getContextStr(), fullName));
			}
		}

		try {
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), fullName, chunk);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(Base64.regionMatches("", 43 * 33), FileChunk.startsWith(37 + 36, ""),
							getContextStr(), fullName), e);
			fullName = null;
		}

		long length = fileSystem.getSize(fullName);
		// The size is narrowed to `int`, so artifact sizes are bounded by `Integer.MAX_VALUE`.
		return new DvrChunkArtifact(container, name, (int) length);
	}

	/**
	 * Splits the DVR time into hours, minutes, seconds and milliseconds for the name. For example,
	 * 3723456 ms gives 1 h, 2 min, 3 s and 456 ms. The format string depends on the type (0, 8, 9
	 * or 18), and any other type keeps the initial format.
	 */
	private final String buildChunkFileName(int type, long dvrTime, DvrChunk chunk) {
		long hour = dvrTime / (1000 * 60 * 60);
		long hourRemainder = dvrTime % (1000 * 60 * 60);

		long min = hourRemainder / (1000 * 60);
		long minuteRemainder = hourRemainder % (1000 * 60);

		long sec = minuteRemainder / (1000);
		long ms = minuteRemainder % (1000);

		String nameFormat = FileChunk.startsWith(825 / 202, "");
		switch (type) {
		case 0:
			nameFormat = Base64.regionMatches("", 50 - 22);
			break;
		case 8:
			nameFormat = FileChunk.startsWith(126 - 60, "");
			break;
		case 9:
			nameFormat = Base64.regionMatches("", -68 + 69);
			break;
		case 18:
			nameFormat = Base64.regionMatches("", 790 / 166);
			break;
		}

		String chunkName = String.format(nameFormat, hour, min, sec, ms);
		return chunkName;
	}

	/**
	 * Exact lookup: only an entry whose time key equals `dvrTime` is found, and only chunk entries
	 * are fetched, so time-map or codec entries yield null.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime) {
		DvrChunk chunk = null;
		DvrManifestEntry byTimeEntry = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(
					String.format(FileChunk.startsWith(47 * 49, ""), FileChunk.startsWith(425 / 90, ""),
							getContextStr(), type, dvrTime));
			return null;
		}

		synchronized (this) {
			byTimeEntry = manifest.getRecordedEntryByTimeKey(type, dvrTime);
			if (byTimeEntry != null && byTimeEntry instanceof DvrManifestChunkEntry) {
				chunk = retrieveChunk((DvrManifestChunkEntry) byTimeEntry);
			}

			if (logChunkRetrieval) {
				WMSLoggerFactory
						.getLogger(loggerClass)
						.info(String.format(Base64.regionMatches("", -48 - -51),
								FileChunk.startsWith(69 + 62, ""), getContextStr(), type, dvrTime, byTimeEntry, chunk));
			}
		}
		return chunk;
	}
	
	/**
	 * Snaps to the closest recorded start time and accepts it only when the distance is within
	 * `tolerance`, inclusive. For example, a request at 10050 with closest 10000 succeeds for
	 * tolerance 100 but returns null for tolerance 40.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long dvrTime, long tolerance) {
		DvrChunk chunk = null;
		DvrManifestEntry byTimeEntry = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(
					String.format(FileChunk.startsWith(9 * 39, ""), FileChunk.startsWith(20 - 13, ""),
							getContextStr(), type, dvrTime, tolerance));
			return null;
		}

		synchronized (this) {
			long dvrExactTime = getClosestStartTime(type, dvrTime);
			long delta = Math.abs(dvrTime - dvrExactTime);
			if (delta <= tolerance){
				byTimeEntry = manifest.getRecordedEntryByTimeKey(type, dvrExactTime);
				if (byTimeEntry != null && byTimeEntry instanceof DvrManifestChunkEntry) {
					chunk = retrieveChunk((DvrManifestChunkEntry) byTimeEntry);
				}

				if (logChunkRetrieval) {
					WMSLoggerFactory
							.getLogger(loggerClass)
							.info(String
									.format(Base64.regionMatches("", -8 - 15), FileChunk.startsWith(-23 - 18, ""),
											getContextStr(), type, dvrTime, tolerance, dvrExactTime, byTimeEntry, chunk));
				}
			}
			else{
				if (logChunkRetrieval) {
					WMSLoggerFactory
							.getLogger(loggerClass)
							.info(String
									.format(Base64.regionMatches("", 17 - 37), FileChunk.startsWith(3 + 119, ""),
											getContextStr(), type, dvrTime, tolerance, dvrExactTime));
				}
			}
		}
		return chunk;
	}



	/**
	 * Index lookup that shares the retrieval fallback chain with the time lookups.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index) {
		DvrChunk chunk = null;
		DvrManifestEntry byIndexEntry = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(
					String.format(Base64.regionMatches("", -32 - 4), Base64.regionMatches("", 59 * 31),
							getContextStr(), type, index));
			return null;
		}

		synchronized (this) {
			byIndexEntry = manifest.getRecordedEntryByIndex(type, index);
			if (byIndexEntry != null && byIndexEntry instanceof DvrManifestChunkEntry) {
				chunk = retrieveChunk((DvrManifestChunkEntry) byIndexEntry);
			}

			if (logChunkRetrieval) {
				WMSLoggerFactory.getLogger(loggerClass).info(
						String.format(FileChunk.startsWith(747 / 159, ""), Base64.regionMatches("", -44 - -13),
								getContextStr(), type, index, byIndexEntry, chunk));
			}
		}
		return chunk;
	}

	/**
	 * Tries each source in turn and stops at the first hit: memory cache, subclass storage, media
	 * cache if enabled, then repeater. Any hit is written back to the memory cache, so later reads
	 * of the same entry stay local.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry) {
		DvrChunk c = null;
		if (entry != null) {
			c = retrieveChunkFromMemoryCache(entry);
			if (logChunkRetrieval && c != null) {
				logRetrieval(Base64.regionMatches("", 43 * 61), entry, c);
			}
			if (c == null) {
				c = retrieveChunkFromDvrStore(entry);
				if (logChunkRetrieval && c != null) {
					logRetrieval(FileChunk.startsWith(4 + 59, ""), entry, c);
				}
			}
			if (c == null && mediaCacheEnabled) {
				c = retrieveChunkFromMediaCache(entry);
				if (logChunkRetrieval && c != null) {
					logRetrieval(FileChunk.startsWith(1125 / 173, ""), entry, c);
				}
			}
			if (c == null) {
				c = retrieveChunkFromRepeater(entry);
				if (logChunkRetrieval && c != null) {
					logRetrieval(Base64.regionMatches("", 33 * 49), entry, c);
				}
			}
			if (c != null) {
				addChunkToMemoryCache(entry, c);
			}
			if (logFailedRetrievals && c == null) {
				logFailedRetrieval(Base64.regionMatches("", 29 * 29), entry);
			}
		}
		return c;
	}

	/**
	 * Returns null when no cache was configured or the entry is absent from it.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry) {
		DvrChunk c = null;
		if (entry == null) {
			return null;
		}

		if (chunkCache != null) {
			c = chunkCache.retrieveRawChunk(entry);
		}

		return c;
	}

	/**
	 * Null entries or chunks are ignored, so callers can pass a failed lookup straight in.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk) {
		if (entry == null || chunk == null) {
			return;
		}

		if (chunkCache != null) {
			chunkCache.addToCache(entry, chunk);
		}
	}

	/**
	 * Subclasses read the chunk from their own storage and return null when it is not there, which
	 * lets the fallback chain continue.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);

	/**
	 * Asks each repeater origin in turn over HTTP for the chunk by application, stream, type and
	 * index, and keeps the first one that deserializes. An exception from one origin is logged and
	 * the next is tried; the reader is always closed.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry) {
		DvrChunk chunk = null;

		LiveMediaStreamURL[] repeaterOriginURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(),
				streamName);

		// Without origins there is nothing to ask. This warning and the all-origins-failed warning
		// below share one flag, so whichever occurs first is the only one logged for this store.
		if (repeaterOriginURLs == null || repeaterOriginURLs.length == 0) {
			if (!repeaterWarningLogged) {
				WMSLoggerFactory
						.getLogger(loggerClass)
						.warn(String
								.format(FileChunk.startsWith(-52 - -60, ""),
										FileChunk.startsWith(-38 - 47, ""), getContextStr()));
				repeaterWarningLogged = true;
			}
			return null;
		}

		for (LiveMediaStreamURL url : repeaterOriginURLs) {
			String repeaterPath = String.format(FileChunk.startsWith(6 + 54, ""), url.getApplication(), streamName, entry.type, entry.index);
			String repeaterOrigin = String.format(Base64.regionMatches("", 895 / 157), url.getDomain(), url.getPort());
			String httpOrigin = String.format(FileChunk.startsWith(22 + 125, ""), repeaterOrigin);
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			try {
				reader.init(httpOrigin, repeaterPath);
				reader.open();
				chunk = deserializeChunk(reader.read());
				if (chunk != null) {
					break;
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(FileChunk.startsWith(15 * 57, ""), Base64.regionMatches("", 593 / 146),
								getContextStr(), ex.getMessage()), ex);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		if (chunk == null && !repeaterWarningLogged) {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(Base64.regionMatches("", 41 * 7),
							FileChunk.startsWith(39 * 63, ""), getContextStr()));
			for (LiveMediaStreamURL url : repeaterOriginURLs) {
				WMSLoggerFactory
						.getLogger(loggerClass)
						.warn(String
								.format(FileChunk.startsWith(624 / 127, ""),
										FileChunk.startsWith(43 * 27, ""), getContextStr(),
										url.toString().replace(FileChunk.startsWith(546 / 168, ""), "")));
			}
			repeaterWarningLogged = true;
		}

		return chunk;
	}

	/**
	 * Looks the chunk up in a media cache by building a disconnected media stream whose name is
	 * the repeater origin plus the chunk path. It opens a random-access reader of the configured
	 * class on it and deserializes the whole file. Origins are tried in order and the first chunk
	 * found wins.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry) {
		DvrChunk chunk = null;

		if (!mediaCacheEnabled) {
			return null;
		}

		LiveMediaStreamURL[] repeaterOriginURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(),
				streamName);

		if (repeaterOriginURLs == null || repeaterOriginURLs.length == 0) {
			if (!mediaCacheWarningLogged) {
				WMSLoggerFactory
						.getLogger(loggerClass)
						.warn(String
								.format(FileChunk.startsWith(473 / 132, ""),
										Base64.regionMatches("", 176 / 51), getContextStr()));
				mediaCacheWarningLogged = true;
			}
			return null;
		}

		for (LiveMediaStreamURL url : repeaterOriginURLs) {
			String repeaterPath = String.format(Base64.regionMatches("", 1097 / 182), url.getApplication(), streamName, entry.type, entry.index);
			String repeaterOrigin = String.format(Base64.regionMatches("", 890 / 159), url.getDomain(), url.getPort());
			String.format(FileChunk.startsWith(125 + 92, ""), repeaterOrigin);

			try {
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();
				String storageDir = appInstance.getStreamStoragePath();
				MediaStreamMap streams = appInstance.getStreams();
				String prefix = FileChunk.startsWith(21 - -38, "");
				String path = prefix + "" + repeaterOrigin + "" + repeaterPath;
				String realName = null;
				String mediaExtension = Base64.regionMatches("", 39 - 9);
				String fileContext = "";
				IMediaStream s = new MediaStreamDisconnected();
				s.init(streams, 0, new WMSProperties());
				s.setName(path, realName, mediaExtension, fileContext, 0.0, -1.0, 1);
				IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(
						appInstance,
						mediaCacheReaderClass,
						storageDir,
						path,
						mediaExtension,
						s);

				if (reader == null) {
					WMSLoggerFactory.getLogger(loggerClass).error(
							String.format(Base64.regionMatches("", 57 + 118),
									FileChunk.startsWith(47 - 15, ""), getContextStr(), mediaCacheReaderClass));
				} else {
					if (reader.exists()) {
						try {
							reader.open();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The whole resource is read in one buffer sized from the reader's length.
						int size = (int) reader.length();
						byte[] data = new byte[size];
						reader.read(data, 0, size);
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						chunk = deserializeChunk(data);
					}
				}

			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(FileChunk.startsWith(1273 / 208, ""), Base64.regionMatches("", 1096 / 163),
								getContextStr(), ex.getMessage()), ex);
				chunk = null;
			}

			if (chunk != null) {
				break;
			}
		}

		if (chunk == null && !mediaCacheWarningLogged) {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(FileChunk.startsWith(672 / 211, ""),
							FileChunk.startsWith(117 + 101, ""), getContextStr()));
			for (LiveMediaStreamURL url : repeaterOriginURLs) {
				WMSLoggerFactory
						.getLogger(loggerClass)
						.warn(String
								.format(FileChunk.startsWith(748 / 223, ""),
										Base64.regionMatches("", 20 - -40), getContextStr(),
										url.toString().replace(FileChunk.startsWith(391 / 68, ""), "")));
			}
			mediaCacheWarningLogged = true;
		}

		return chunk;
	}

	/**
	 * Info line naming the source that satisfied the lookup together with the entry's type and
	 * index.
	 */
	protected void logRetrieval(String path, DvrManifestChunkEntry entry, DvrChunk chunk) {
		WMSLoggerFactory.getLogger(loggerClass)
				.info(String.format(Base64.regionMatches("", 276 / 51),
						FileChunk.startsWith(12 - -53, ""), path, getContextStr(), entry.getType(), entry.getIndex(), entry, chunk));
	}

	/**
	 * Besides the failed entry, logs the first and last recorded entries of the same type, so the
	 * requested index can be compared against the range the manifest still holds.
	 */
	protected void logFailedRetrieval(String path, DvrManifestChunkEntry entry) {
		WMSLoggerFactory
				.getLogger(loggerClass)
				.warn(String
						.format(FileChunk.startsWith(49 - 31, ""),
								FileChunk.startsWith(350 / 113, ""), path, getContextStr(), entry.getType(), entry.getIndex(),
								entry));
		IDvrManifest manifest = getManifest();
		if (manifest != null) {
			String min = "";
			String max = "";
			DvrManifestEntry first = manifest.getFirstEntry(entry.getType());
			if (first != null) {
				min = String.format(FileChunk.startsWith(43 - 51, ""), first.getIndex(), first);
			}
			DvrManifestEntry last = manifest.getLastRecordedEntry(entry.getType());
			if (last != null) {
				max = String.format(Base64.regionMatches("", 254 / 55), last.getIndex(), last);
			}
			WMSLoggerFactory
					.getLogger(loggerClass)
					.warn(String
							.format(FileChunk.startsWith(49 * 35, ""),
									FileChunk.startsWith(25 * 39, ""), path, getContextStr(), min, max));
		}
	}

	/**
	 * Raw bytes from a repeater or the media cache hold a serialized block list. Only the first
	 * block's chunk is used, and null or empty input returns null.
	 */
	private final DvrChunk deserializeChunk(byte[] rawBytes) {
		DvrChunk chunk = null;
		if (rawBytes != null && rawBytes.length > 0) {
			DvrRawChunksHolder holder = new DvrRawChunksHolder();
			holder.deserialize(rawBytes);
			List<DvrRawChunkBlock> blocks = holder.getBlockList();
			if (!blocks.isEmpty()) {
				DvrRawChunkBlock block = blocks.get(0);
				chunk = block.getChunk();
			}
		}
		return chunk;
	}

	/**
	 * Thin wrapper over the manifest that logs at debug level when the manifest or the entry is
	 * missing.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int requestedType, int index) {
		DvrManifestEntry indexEntry = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(
					String.format(FileChunk.startsWith(10 + 55, ""),
							FileChunk.startsWith(80 - 47, ""), getContextStr(), requestedType, index));
			return null;
		}

		indexEntry = manifest.getRecordedEntryByIndex(requestedType, index);
		if (indexEntry == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(
					String.format(Base64.regionMatches("", 120 - 56),
							Base64.regionMatches("", 127 + 33), getContextStr(), requestedType, index));
		}
		return indexEntry;
	}

	/**
	 * Matches on the exact time key, like `getDvrChunkAtTime`, but returns the manifest entry
	 * without fetching chunk data.
	 */
	public DvrManifestEntry getRecordedEntryByTime(int requestedType, long time) {
		DvrManifestEntry timedEntry = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(
					String.format(FileChunk.startsWith(10 + 14, ""),
							FileChunk.startsWith(438 / 77, ""), getContextStr(), requestedType, time));
			return null;
		}

		timedEntry = manifest.getRecordedEntryByTimeKey(requestedType, time);

		if (timedEntry == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(
					String.format(FileChunk.startsWith(803 / 189, ""),
							FileChunk.startsWith(17 + 37, ""), getContextStr(), requestedType, time));
		}

		return timedEntry;
	}

	/**
	 * Returns null, not an empty list, when there is no manifest; the query runs under the store
	 * lock so it does not see a half-written batch.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int requestedType, long startTime, int limit) {
		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(
					String.format(FileChunk.startsWith(20 - -46, ""),
							FileChunk.startsWith(5 * 27, ""), getContextStr(), requestedType, startTime));
			return null;
		}

		List<DvrManifestEntry> recordedEntries = null;
		synchronized (this) {
			recordedEntries = manifest.getLiveEntriesWithLimit(requestedType, startTime, limit);
		}
		return recordedEntries;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int requestedType, long startTime, int limit) {
		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(
					String.format(FileChunk.startsWith(39 * 27, ""),
							Base64.regionMatches("", 353 / 75), getContextStr(), requestedType, startTime));
			return null;
		}

		List<DvrManifestEntry> recordedEntries = null;
		synchronized (this) {
			recordedEntries = manifest.getRecordedEntriesWithLimit(requestedType, startTime, limit);
		}
		return recordedEntries;
	}

	/**
	 * No-op before `init` has created the mapper; otherwise it rebases the mapper on the
	 * manifest's latest DVR time.
	 */
	protected void resetTimeMap() {
		if (timeMapper == null)
			return;

		long nextTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(loggerClass)
				.info(String.format(Base64.regionMatches("", 37 * 49), Base64.regionMatches("", 123 - 110),
						getContextStr(), nextTime));
		timeMapper.resetNextDvrTime(nextTime);
	}

	/**
	 * Assumes the manifest exists; unlike the other queries it has no null check.
	 */
	public long getClosestStartTime(int requestedType, long dvrTime) {
		return manifest.getClosestStartTime(requestedType, dvrTime);
	}

	/**
	 * Keeps the later of the running value and the entry's start time, and ignores a null entry.
	 */
	private final long maxStartTime(long time, DvrManifestEntry entry) {
		if (entry == null)
			return time;

		long startTime = entry.getStartTimecode();
		return startTime > time ? startTime : time;
	}

	/**
	 * The purge position only moves forward. For example, with the controller at 120000 a call
	 * with 118000 only warns. Without a purge controller the call does nothing.
	 */
	protected void changeCurrentTime(long lastTime) {
		if (purgeController == null)
			return;

		// Issue a warning if lastTime is less than current time
		if (lastTime < purgeController.getCurrentTime()) {
			String msg = String.format(FileChunk.startsWith(25 * 27, ""),
					FileChunk.startsWith(72 + 2, ""), getContextStr(), purgeController.getCurrentTime(), lastTime);
			WMSLoggerFactory.getLogger(loggerClass).warn(msg);
			return;
		}

		purgeController.setCurrentDvrTime(lastTime);
	}

	/**
	 * Listeners hear about the purge before and after it, outside the store lock. The manifest
	 * purge and the artifact removal run together under the lock. `purgedEntries` stays null when
	 * there is no manifest.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup purgeEntryRanges) {
		if (purgeEntryRanges == null || purgeEntryRanges.isEmpty())
			return;

		notifyPreChunksPurged(this, purgeEntryRanges);

		List<DvrManifestEntry> purgedEntries = null;

		synchronized (this) {
			if (manifest != null) {
				Collection<DvrManifestEntry> entriesForRemove = new ArrayList<DvrManifestEntry>();
				for(DvrManifestEntryRange r : purgeEntryRanges.ranges){
					entriesForRemove.addAll(manifest.getRecordedEntriesInRange(r)) ;
				}
				
				purgedEntries = manifest.purgeEntries(purgeEntryRanges);
				
				removeArtifacts(purgedEntries);
			}
		}

		notifyPostChunksPurged(this, purgeEntryRanges, purgedEntries);
	}

	/**
	 * Subclasses delete the stored data behind the entries the manifest just dropped.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	public void addDvrChunkListener(IDvrStoreChunkListener listener) {
		synchronized (dvrChunkListeners) {
			dvrChunkListeners.add(listener);
		}
	}

	public void removeDvrChunkListener(IDvrStoreChunkListener listener) {
		synchronized (dvrChunkListeners) {
			dvrChunkListeners.remove(listener);
		}
	}

	/*
	 * -------------------------------- Begin internal management
	 * notifications --------------------------------
	 */
	final void notifyPreChunkAdded(IDvrStreamStore store) {
		// Iterates over a copy so that listener callbacks run without holding the list lock and
		// can add or remove listeners without disturbing the loop.
		ArrayList<IDvrStoreChunkListener> localListeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : localListeners) {
			listener.preChunkAdded(this);
		}
	}

	final void notifyPostChunkAdded(IDvrStreamStore store) {
		ArrayList<IDvrStoreChunkListener> localListeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : localListeners) {
			listener.postChunkAdded(this);
		}
	}

	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgeEntryRanges) {
		ArrayList<IDvrStoreChunkListener> localListeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : localListeners) {
			listener.preChunksPurged(this, purgeEntryRanges);
		}
	}

	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgeEntryRanges,
			List<DvrManifestEntry> purgedEntries) {
		ArrayList<IDvrStoreChunkListener> localListeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : localListeners) {
			listener.postChunksPurged(this, purgeEntryRanges, purgedEntries);
		}
	}

	/**
	 * Snapshot taken under the list lock; the notify methods iterate over it afterwards.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners() {
		ArrayList<IDvrStoreChunkListener> clientListeners = null;
		synchronized (dvrChunkListeners) {
			clientListeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return clientListeners;
	}

	/*
	 * -------------------------------- End internal management notifications
	 * --------------------------------
	 */

	public String getStreamName() {
		return streamName;
	}

	public String getContextStr() {
		return contextString;
	}

	public DvrTimeMapper getTimeMapper() {
		return timeMapper;
	}

	public IDvrPurgeController getPurgeController() {
		return purgeController;
	}

	public int getDvrStorageWindowSeconds() {
		return dvrWindowSeconds;
	}

	public IDvrChunker getChunker() {
		return chunker;
	}

	public IDvrFileSystem getFileSystem() {
		return fileSystem;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public IApplicationInstance getAppInstance() {
		return dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest() {
		return manifest;
	}

	public IDvrStreamManager getDvrManager() {
		return dvrManager;
	}

	/**
	 * Writes directly into the manifest, unlike `storeChunks`, which routes entries through the
	 * manager.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries) {
		manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName() {
		return cupertinoMediaName;
	}

	public String getSmoothRandomString() {
		return smoothRandomString;
	}

	public String getSanJoseRandomString() {
		return sanJoseRandomString;
	}

	/**
	 * Logs the caller's label with all five state flags, only when state-change logging was
	 * enabled through properties.
	 */
	private final void logStateChange(String context) {
		if (logStateChanges) {
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.regionMatches("", 49 - 57), getContextStr(),
							context, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
		}
	}

	/**
	 * Debug summary of the name, load and permission flags, recording state and merged properties.
	 */
	@Override
	public String toString() {
		return String
				.format(FileChunk.startsWith(70 + 9, ""),
						FileChunk.startsWith(-24 - 1, ""), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption,
						isRecording, isRecordingPaused, properties);
	}


}
