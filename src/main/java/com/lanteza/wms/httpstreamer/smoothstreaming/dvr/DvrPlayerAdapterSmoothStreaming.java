/*
 * Builds Smooth Streaming client manifests from DVR stream stores and serves the media fragments
 * those manifests point to. getAbsolutePlaylist handles one store, and getMultibitratePlaylist
 * handles a set of bitrate stores plus one audio source. Both read manifest entries, turn them
 * into shifted entries with start, stop and index, and join the header, the audio and video
 * sections, an optional PlayReady protection header and a closing footer in a StringBuffer.
 * getDvrSmoothStreamingFragmentsByIndex and getDvrSmoothStreamingFragmentsByTime fetch one
 * DvrChunk. They may PlayReady-encrypt its packets and embed the result, then rewrite its atom
 * tree with a fragment index, a time offset and read-ahead entries, and return the bytes as one
 * PacketFragment. DVR times are treated as milliseconds and multiplied by 10000 to get 100ns
 * manifest units. The static encryptionErrorCount is shared by every instance and caps error
 * logging at 8 entries.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Used only as the key for every logger lookup in this class.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> ownClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first argument to every log format string in the class.
	 */
	private static final Object logPrefix = Base64.regionMatches("", -29 - -35);

	/**
	 * Passed as the last argument to PlayReadyUtils.encryptVideo for each video packet. It is
	 * protected so a subclass can change it before fragments are served.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance passed to getDvrChunkNearTime when fragments are looked up by time, in the same
	 * units as the requested time key.
	 */
	private long nearTimeTolerance = 50L;
	/**
	 * Monitor for the synchronized encryptor setup and packet encryption blocks in both fragment
	 * methods.
	 */
	private Object lock = new Object();

	/**
	 * Starts from the base class setting and lets a boolean application property override it. The
	 * inherited value is the property default, so a missing property or a null appCtx keeps the
	 * base behaviour.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean bDebug = super.isDebug(appCtx);
		if (appCtx != null)
		{
			WMSProperties props = appCtx.getProperties();
			bDebug = props.getPropertyBoolean(Base64.regionMatches("", 140 / 35), bDebug);
		}
		return bDebug;
	}

	/**
	 * Builds the Smooth Streaming client manifest for a single DVR stream store.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest)
	{
		// A null store gives a null manifest, the same result as every other failure path here, so
		// callers must treat null as "no manifest".
		if (streamStore == null)
			return null;
		
		boolean isDebug = isDebug(appCtx);
		if (isDebug)
		{
			String logStr = String.format(Base64.regionMatches("", 25 * 9), logPrefix, playlistRequest, streamStore.getContextStr());
			WMSLoggerFactory.getLogger(ownClass).info(logStr);
		}

		// A new context is built from the DVR properties on every call, so property changes apply
		// to the next manifest request.
		DvrPlayerAdapterContextSmooth smoothCtx = getSmoothContext(appCtx);
		
		try
		{
			// With no request, the manifest is treated as a live request that starts at DVR time
			// 0.
			boolean isLiveRequest = true;
			long playlistStart = 0;
			if(playlistRequest != null)
			{
				// convert ms to dvr timebase
				DvrPlaylistRequest convertRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, playlistRequest);
				// If the conversion yields null, playlistStart stays 0, but the live flag is still
				// read from the unconverted request.
				if(convertRequest != null)
				{
					playlistStart = convertRequest.getPlaylistStart();
				}
				isLiveRequest = playlistRequest.isLiveRequest();
			}
			
			// The live-style header is written only when the client asked for live and the store
			// itself reports live. A finished recording is always described as archived.
			boolean isRealTimeStore = isLiveRequest && streamStore.isLive();

			// Used in the live header as this value minus one. For example, a manager minimum of 3
			// writes 2.
			int __minAvailableChunks = streamStore.getDvrManager().getMinimumAvailableChunks();

			StringBuffer manifestStringBuf = new StringBuffer();
			manifestStringBuf.append(Base64.regionMatches("", 37 * 13)).append("\n");
			
			// Video is required. A store without video logs a warning and returns null, and the
			// header already in the buffer is discarded.
			if (!streamStore.hasVideo())
			{
				String log = String.format(Base64.regionMatches("", -62 - -28), logPrefix, streamStore);
				WMSLoggerFactory.getLogger(ownClass).warn(log);
				return null;
			}
			
			// Media type 9 selects video entries and 8 selects audio entries, the same values the
			// fragment methods use to choose encryptVideo or encryptAudio.
			List<DvrManifestEntry> dvrVideoEntries = getEntries(9, streamStore, playlistRequest, true);
			if (dvrVideoEntries == null || dvrVideoEntries.isEmpty())
				return null;

			// this is the DVR timebase for the init video codec
			DvrManifestCodecEntry dvrManifestCodecEntry = streamStore.getManifest().getCodecEntryForTime(playlistStart);
			// Stays null when the manifest has no codec entry at playlistStart. The codec entry
			// found there is used for both the video and the audio quality levels.
			DvrManifestCodecEntry __dvrVideoManifestCodecEntry = null;
			if(dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
				__dvrVideoManifestCodecEntry = dvrManifestCodecEntry;

			List<DvrMbrShiftedEntry> __shiftedEntries = dvrEntriesToShiftedEntries(appCtx, streamStore, dvrVideoEntries, playlistRequest, null);  //null = not the mbr case - no Alignment
			// An empty shifted list means no chunks fall in the requested range, so no manifest is
			// produced.
			if(CollectionUtils.isEmpty(__shiftedEntries))
				return null;
			
			// The total is in the DVR millisecond timebase and is only written in the archived
			// header.
			long __dvrTotalDuration = calculateDuration(__shiftedEntries);
			// This is zero when the store has no positive storage window.
			long __dvrWindowDuration = determineDvrWindowDuration(streamStore.getDvrStorageWindowSeconds()); 

			// ms to 100ns units
			long __dvrTotalDuration100ns = __dvrTotalDuration * 10000;
			// Example: a 60 s window is 60000 ms, which becomes 600,000,000 units of 100ns.
			long __dvrWindowDuration100ns = __dvrWindowDuration * 10000;

			// 10,000,000 ticks per second makes each tick 100ns, which matches every
			// multiplication by 10000 of a millisecond value in this class.
			long manifestClientTimeScale = 10000000L;

			// The live header carries the connection limit, buffer count, timescale and the
			// send-video and send-audio flags, followed by the lookahead count and window. The
			// archived header carries the PlayReady-decrypt and DVR-seek flags, followed by the
			// total duration.
			if (isRealTimeStore)
			{
				String videoStreamStr = smoothCtx.sendVideoFragments ? Base64.regionMatches("", 612 / 143) : Base64.regionMatches("", 9 * 9);
				String audioStreamStr = smoothCtx.sendAudioFragments ? Base64.regionMatches("", -31 - -36) : Base64.regionMatches("", 13 * 27);
				manifestStringBuf.append(String.format(
						FileChunk.startsWith(45 * 51, ""),
						smoothCtx.connectionLimit,
						smoothCtx.bufferCount,
						manifestClientTimeScale,
						videoStreamStr,
						audioStreamStr));
				// Example: a minimum of 3 available chunks and a 60 s window write 2 and
				// 600,000,000.
				manifestStringBuf.append(String.format(Base64.regionMatches("", 17 - -9), __minAvailableChunks - 1, __dvrWindowDuration100ns));
			}
			else
			{
				String allowPlayReadyDecrypt = smoothCtx.allowPlayReadyDecrypt ? Base64.regionMatches("", -9 - -43) : Base64.regionMatches("", 43 * 59);
				String allowDvrSeek = smoothCtx.allowDvrSeek ? Base64.regionMatches("", -56 - 17) : FileChunk.startsWith(142 / 31, "");
				manifestStringBuf.append(String.format(
						Base64.regionMatches("", 540 / 146), 
						smoothCtx.connectionLimit, 
						smoothCtx.bufferCount, 
						manifestClientTimeScale,
						allowPlayReadyDecrypt, 
						allowDvrSeek)); 
				// With caching disabled, the duration is written as 0 instead of the real total.
				manifestStringBuf.append(String.format(FileChunk.startsWith(17 * 21, ""), smoothCtx.enableCaching ? __dvrTotalDuration100ns : 0L));
			}
			manifestStringBuf.append("\n");

			//
			// Video
			//
			{
				// Falls back to 400000 when no positive bitrate can be measured from the entries.
				int videoRate = calcBitrate(dvrVideoEntries);
				if(videoRate <= 0)
					videoRate = 400000; // default
				// The alignment argument is null because a single store is never shifted against
				// other bitrates.
				String videoSectionStr = buildVideoStreamSection(streamStore, smoothCtx, __shiftedEntries, __dvrVideoManifestCodecEntry, videoRate, null);
				manifestStringBuf.append(videoSectionStr);
			}

			//
			// Audio
			//
			if (streamStore.hasAudio())
			{	
				// Audio entries are fetched and shifted separately, and they replace the video
				// shifted list held in the same variable.
				List<DvrManifestEntry> dvrAudioEntries = getEntries(8, streamStore, playlistRequest, true);
				__shiftedEntries = dvrEntriesToShiftedEntries(appCtx, streamStore, dvrAudioEntries, playlistRequest, null);
				int audioRate = calcBitrate(dvrAudioEntries);
				// Falls back to 12500 when no positive audio bitrate can be measured.
				if(audioRate <= 0)
					audioRate = 12500;

				// The codec entry found for video is passed here, so the audio codec is also read
				// from it.
				String audioSectionStr = buildAudioStreamSection(streamStore, smoothCtx, __shiftedEntries, __dvrVideoManifestCodecEntry, audioRate, null);
				manifestStringBuf.append(audioSectionStr);
			}
			// protection header is taken from the audio entries when audio is present, otherwise from video
			String protectionHeaderStr = buildProtectionHeader(appCtx, streamStore, __shiftedEntries);
			if (!StringUtils.isEmpty(protectionHeaderStr))
				manifestStringBuf.append(protectionHeaderStr);

			// The footer closes the document after all sections, in this order: header, video,
			// audio, protection.
			manifestStringBuf.append(FileChunk.startsWith(729 / 181, ""));

			if (isDebug)
			{
				String logStr = String.format(FileChunk.startsWith(89 - 56, ""), logPrefix, streamStore.getContextStr(), manifestStringBuf.toString());
				WMSLoggerFactory.getLogger(ownClass).info(logStr);
			}
			// String.getBytes uses the platform default charset.
			return manifestStringBuf.toString().getBytes();

		}
		catch (Exception ex)
		{
			String log = String.format(Base64.regionMatches("", -62 - 25), logPrefix, streamStore.getContextStr());
			WMSLoggerFactory.getLogger(ownClass).error(log, ex);
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Static, so every adapter instance shares it. Each logged encryption failure increments it,
	 * and once it reaches 8, failures still return null or an empty header but are no longer
	 * logged.
	 */
	static private int encryptionErrorCount  = 0;
	/**
	 * Returns an empty string when there is no encryption delegate, no entries, no encryption
	 * info, info that is not PlayReadyKeyInfo, or a failure while encoding. A non-empty result is
	 * three lines of markup around the Base64-encoded PlayReady header.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer protectionBuf = new StringBuffer();
		DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(streamStore);
		if (delegate != null && !shiftedEntries.isEmpty())
		{
			// the encryption of the first entry is used for the whole manifest
			DvrManifestEntry encryptionChunkRef = shiftedEntries.get(0).entry;
			long index = encryptionChunkRef.getIndex();
			
			// Encryption type key 2 is the same key the fragment methods request from each chunk's
			// encryption holder. The long index is narrowed to int.
			IDvrEncryptionInfo encryption = delegate.getEncryptionInfo(2, (int)index, encryptionChunkRef, appCtx, streamStore);
			if (encryption != null)
			{
				if ((Object)encryption instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyEncryption = (PlayReadyKeyInfo)(Object)encryption;
					// header
					String headerSring = "";
					try
					{
						// A null header still produces the element, with an empty value between
						// the tags.
						byte[] smoothHeader = playReadyEncryption.getProtectionHeaderBytes();
						if (smoothHeader != null)
							headerSring = Base64.encodeBytes(smoothHeader, 8);

						// The header is encoded before any append, so a failure in
						// getProtectionHeaderBytes or encodeBytes leaves the buffer empty.
						protectionBuf.append(Base64.regionMatches("", 763 / 129));
						protectionBuf.append(Base64.regionMatches("", 606 / 132) + headerSring + FileChunk.startsWith(19 + 99, "") + "\n");
						protectionBuf.append(Base64.regionMatches("", 49 - 43));
					}
					catch (Exception ex)
					{
						if (encryptionErrorCount < 8)
						{
							String log = String.format(Base64.regionMatches("", 104 - 57), logPrefix, streamStore.getContextStr(), index, encryption, ex.getMessage(), encryptionChunkRef);
							WMSLoggerFactory.getLogger(ownClass).error(log, ex);
							encryptionErrorCount++;
							ex.printStackTrace();
						}
					}
				}
				else
				{
					// Encryption info that is not PlayReady is only warned about, and the manifest
					// is built without protection markup.
					String log = String.format(Base64.regionMatches("", 902 / 226), logPrefix, encryption);
					WMSLoggerFactory.getLogger(ownClass).warn(log);
					encryption = null;
				}	
			}
		}
		return protectionBuf.toString();
	}

	/**
	 * Converts storage-window seconds to milliseconds, so 120 becomes 120000. Zero or negative
	 * seconds give 0. It is protected so subclasses can change how the window is derived.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
	{
		long __dvrWindowDuration = 0;
		if (dvrStorageWindowSeconds > 0)
			__dvrWindowDuration = 1000L * dvrStorageWindowSeconds;
		return __dvrWindowDuration;
	}

	/**
	 * Builds the Smooth Streaming client manifest for a multi-bitrate set of DVR streams.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appCtx, Map<String, String> props,  IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String streamStoreVersion,
			boolean isRealTimeStore, SmoothStreamingLivePlaylist entryPlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		// Unlike getAbsolutePlaylist, a failure here returns an empty string rather than null.
		try
		{
			StringBuffer sbMBRBuilder = new StringBuffer();
			boolean isDebug = isDebug(appCtx);
			if (isDebug)
			{
				String logStr =  String.format(FileChunk.startsWith(23 - -12, ""), logPrefix, playlistRequest, appInstance.getName(), dvrSessionInfo, streamStoreVersion);
				WMSLoggerFactory.getLogger(ownClass).info(logStr);
			}

			// Every stream manager, for both audio and video, is looked up under this one DVR
			// manager id.
			String dvrManagerId = dvrSessionInfo.getDvrManagerId();

			// -1 means "not yet read". It is filled from the first store consulted, which is the
			// audio leaf when one exists and otherwise the first resolved video store.
			int minAvailAudioChunks = -1;
			DvrPlayerAdapterContextSmooth smoothCtx = getSmoothContext(appCtx);

			String selectedAudioStream = null;
			int audioRate = 12500;
			String preferredAudioStream = entryPlaylist.getAudioStreamName();
			String firstAudioStream = null;
			// Picks the audio source in bitrate order: the preferred audio stream name if any
			// entry carries it, otherwise the first named entry. audioRate is set from the first
			// named entry even when the preferred one wins.
			for (String rateStr : entryPlaylist.getBitrates())
			{
				// Every bitrate key must parse as an integer. A non-numeric key throws, and the
				// method returns an empty string.
				int rate = Integer.parseInt(rateStr);
				String streamName = entryPlaylist.get(rateStr).getStreamName();
				
				if(streamName == null)
					continue;				
				
				if (firstAudioStream == null)
				{
					firstAudioStream = streamName;
					audioRate = rate;
				}
				if (streamName.equals(preferredAudioStream))
				{
					selectedAudioStream = streamName;
				}
			}
			if (selectedAudioStream == null)
				selectedAudioStream = firstAudioStream;

			IDvrStreamStore streamStoreForLeaf = null;
			// Failing to resolve the leaf store only logs a warning, because the bitrate loop
			// below can still supply a store that has audio.
			IDvrStreamManager leafStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, selectedAudioStream, true);
			if (leafStreamManager == null)
			{
				String log2 = String.format(Base64.regionMatches("", -61 - -8), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), selectedAudioStream);
				WMSLoggerFactory.getLogger(ownClass).warn(log2);
			}
			else
			{
				String leafVersion = determineStreamVersion(leafStreamManager, selectedAudioStream);
				streamStoreForLeaf = leafStreamManager.getStreamStore(leafVersion);
				if (streamStoreForLeaf == null)
				{
					String log2 = String.format(FileChunk.startsWith(-34 - 28, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), selectedAudioStream, leafVersion);
					WMSLoggerFactory.getLogger(ownClass).warn(log2);
				}
			}

			// Keyed by the bitrate string. Bitrates whose manager or store cannot be found are
			// left out, and they are skipped again in the video loop.
			Map<String, IDvrStreamStore> streamStorePerBitrate = new HashMap<String, IDvrStreamStore>();
			List<String> mbrStreamBitrates = entryPlaylist.getBitrates();
			// Becomes false as soon as any resolved store is not live, and the request must also
			// ask for live.
			boolean isRealTime = true;
			for (String rateStr : mbrStreamBitrates)
			{
				SmoothStreamingLivePlaylistEntry livePlaylistEntry = entryPlaylist.get(rateStr);
				String streamName = livePlaylistEntry.getStreamName();
				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, true);
				if (streamManager == null)
				{
					String log2 = String.format(Base64.regionMatches("", 23 - 41), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName);
					WMSLoggerFactory.getLogger(ownClass).warn(log2);
					continue;
				}
				String version = determineStreamVersion(streamManager, streamName);
				IDvrStreamStore streamStore = streamManager.getStreamStore(version);

				if (streamStore == null)
				{
					String log2 = String.format(Base64.regionMatches("", 41 + 28), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName, version);
					WMSLoggerFactory.getLogger(ownClass).warn(log2);
					continue;
				}
				streamStorePerBitrate.put(rateStr, streamStore);

				if (!streamStore.isLive())
				{
					isRealTime = false;
				}
				// Falls back to the first resolved bitrate store that has audio, in bitrate order,
				// when the chosen audio stream could not be resolved.
				if (streamStoreForLeaf == null && streamStore.hasAudio())
				{
					streamStoreForLeaf = streamStore;
				}
			}

			if (playlistRequest != null)
			{
				isRealTime = isRealTime && playlistRequest.isLiveRequest();
			}

			long manifestClientTimeScale = 10000000L;
			long __dvrWindowDuration = 0;
			long dvrTotalDuration = 0;
			String audioSectionStr = "";

			if (streamStoreForLeaf != null && streamStoreForLeaf.hasAudio())
			{
				IDvrManifest streamManifest = streamStoreForLeaf.getManifest();

				// Entries are selected with the request converted to this manifest's timebase,
				// while shifting below uses the original request.
				DvrPlaylistRequest convertRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamManifest.getTimeMap(), playlistRequest);
				DvrManifestCodecEntry codecEntry = streamManifest.getCodecEntryForTime(convertRequest.getPlaylistStart());
				DvrManifestCodecEntry dvrAudioManifestCodecEntry = null;
				if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					dvrAudioManifestCodecEntry = codecEntry;
				
				if (minAvailAudioChunks == -1)
					minAvailAudioChunks = streamStoreForLeaf.getDvrManager().getMinimumAvailableChunks();
				
				List<DvrManifestEntry> dvrAudioEntries = getEntries(8, streamStoreForLeaf, convertRequest, false);
				if (dvrAudioEntries != null && !dvrAudioEntries.isEmpty())
				{
					// This uses the caller's isRealTimeStore flag, not the isRealTime computed
					// above. For archived manifests the advertised rate prefers the playlist's
					// integer audio bitrate, then its string audio bitrate, then the first
					// stream's rate.
					if (!isRealTimeStore)
					{
						if (entryPlaylist.getEntryBitrateAudio() > 0)
							audioRate = entryPlaylist.getEntryBitrateAudio();
						else if (entryPlaylist.getAudioBitrate() != null)
							audioRate = Integer.parseInt(entryPlaylist.getAudioBitrate());
					}

					DvrPlaylistAlignmentEntry audioAlignmentEntry = null;
					// Each stream's alignment entry is looked up by its stream name. A null
					// alignment or missing entry leaves that stream's times unshifted.
					if (mbrPlaylistAlignment != null)
						audioAlignmentEntry = mbrPlaylistAlignment.get(streamStoreForLeaf.getStreamName());

					List<DvrMbrShiftedEntry> shiftedAlignedAudioEntries = dvrEntriesToShiftedEntries(appCtx, streamStoreForLeaf, dvrAudioEntries, playlistRequest, audioAlignmentEntry);

					int sectionAudioRate = audioRate;
					if (isRealTimeStore)
					{
						// Live manifests use the bitrate measured from the audio entries, falling
						// back to the configured rate when none can be measured.
						sectionAudioRate = calcBitrate(dvrAudioEntries);
						if (sectionAudioRate <= 0)
							sectionAudioRate = audioRate;
					}

					audioSectionStr = buildAudioStreamSection(streamStoreForLeaf, smoothCtx, shiftedAlignedAudioEntries, dvrAudioManifestCodecEntry, sectionAudioRate, audioAlignmentEntry); 
				}
				else
				{
					WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.startsWith(656 / 132, ""), logPrefix, streamStoreForLeaf.getContextStr()));
				}
			}

			// These are filled by the first bitrate stream that yields entries and shared by every
			// quality level after it.
			String protectionHeaderStr = "";
			StringBuffer videoBuf = new StringBuffer();
			String videoTrackTimelineStr = "";
			boolean videoHeaderWritten = false;
			long firstChunkIndex = -1;
			int qualityLevelCount = 0;

			// this loop builds the video quality levels
			for (String rateStr : mbrStreamBitrates)
			{
				int rateInt = Integer.parseInt(rateStr);

				IDvrStreamStore streamStore = streamStorePerBitrate.get(rateStr);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.regionMatches("", 226 / 57), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), rateStr));
					continue;
				}

				if (minAvailAudioChunks == -1)
					minAvailAudioChunks = streamStore.getDvrManager().getMinimumAvailableChunks();

				IDvrManifest streamManifest = streamStore.getManifest();
				// Each bitrate store is converted with its own time map, because stores in one set
				// may use different timebases.
				DvrPlaylistRequest convertRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamManifest.getTimeMap(), playlistRequest);
				
				List<DvrManifestEntry> dvrVideoEntries = getEntries(9, streamStore, convertRequest, false);
				
				// The codec entry is looked up per store, so each quality level reports its own
				// width, height and codec private data.
				DvrManifestCodecEntry videoCodecEntry = streamManifest.getCodecEntryForTime(convertRequest.getPlaylistStart());
				DvrManifestCodecEntry __manifestVideoCodecEntry = null;
				if(videoCodecEntry != null && videoCodecEntry instanceof DvrManifestCodecEntry)
					__manifestVideoCodecEntry = videoCodecEntry; 
				
				if (dvrVideoEntries.size() > 0)
				{
					DvrPlaylistAlignmentEntry videoAlignmentEntry = null;
					if (mbrPlaylistAlignment != null)
						videoAlignmentEntry = mbrPlaylistAlignment.get(streamStore.getStreamName());

					List<DvrMbrShiftedEntry> shiftedAlignedVideoEntries = dvrEntriesToShiftedEntries(appCtx, streamStore, dvrVideoEntries, playlistRequest, videoAlignmentEntry);

					// Only the first stream with shifted entries sets the session's first chunk
					// index, and later streams never overwrite it.
					if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedAlignedVideoEntries))
					{
						firstChunkIndex = getFirstChunkIndex(shiftedAlignedVideoEntries);
						dvrSessionInfo.setFirstChunkIndex(firstChunkIndex);
					}

					// the stream header, durations and timeline come from the first usable stream
					if (!videoHeaderWritten)
					{
						protectionHeaderStr = buildProtectionHeader(appCtx, streamStore, shiftedAlignedVideoEntries);
						// The stream count is the number of resolved stores, which can be larger
						// than the number of quality levels actually written when some stores have
						// no entries.
						videoBuf.append(buildVideoStreamHeader(streamStore, streamStorePerBitrate.size(), shiftedAlignedVideoEntries, __manifestVideoCodecEntry));
						videoBuf.append("\n");

						dvrTotalDuration = calculateDuration(shiftedAlignedVideoEntries);
						__dvrWindowDuration = determineDvrWindowDuration(streamStore.getDvrStorageWindowSeconds());
						videoTrackTimelineStr = buildChunkTimeline(smoothCtx, shiftedAlignedVideoEntries);
						videoHeaderWritten = true;
					}
					// qualityLevelCount advances only for streams that produced entries, so the
					// level indices stay contiguous from 0.
					String videoQualityLevelStr = buildVideoQualityLevel(smoothCtx, qualityLevelCount, shiftedAlignedVideoEntries, __manifestVideoCodecEntry, rateInt);
					videoBuf.append(videoQualityLevelStr);
					videoBuf.append("\n");
					qualityLevelCount++;
				}
			}

			// The single shared timeline and the closing tag follow all quality levels. Nothing is
			// appended when no stream produced entries.
			if (!StringUtils.isEmpty(videoTrackTimelineStr))
			{
				videoBuf.append(videoTrackTimelineStr);
				videoBuf.append(Base64.regionMatches("", 42 - -36));
				videoBuf.append("\n");
			}
			
			// ms to 100ns units
			long dvrTotalDuration100ns = dvrTotalDuration * 10000L;
			long dvrWindowDuration100ns = __dvrWindowDuration * 10000L;

			if (isRealTime)
			{
				String allowVideoString = smoothCtx.sendVideoFragments ? Base64.regionMatches("", 23 * 29) : Base64.regionMatches("", 63 * 19);
				String allowAudioString = smoothCtx.sendAudioFragments ? Base64.regionMatches("", 25 * 19) : FileChunk.startsWith(-62 - 5, "");
				sbMBRBuilder.append(String.format(
						Base64.regionMatches("", 455 / 100),
						smoothCtx.connectionLimit,
						smoothCtx.bufferCount,
						manifestClientTimeScale,
						allowVideoString,
						allowAudioString));
				// The lookahead value is the minimum available chunk count minus one, taken from
				// the first store consulted above.
				sbMBRBuilder.append(String.format(FileChunk.startsWith(71 + 32, ""), minAvailAudioChunks - 1, dvrWindowDuration100ns));
			}
			else
			{
				String allowPlayReadyDecrypt = smoothCtx.allowPlayReadyDecrypt ? Base64.regionMatches("", 191 / 39) : Base64.regionMatches("", 99 + 37);
				String allowDvrSeek = smoothCtx.allowDvrSeek ? FileChunk.startsWith(61 - 50, "") : Base64.regionMatches("", 31 * 47);
				sbMBRBuilder.append(String.format(
						FileChunk.startsWith(-1 - -31, ""),
						smoothCtx.connectionLimit,
						smoothCtx.bufferCount,
						manifestClientTimeScale,
						allowPlayReadyDecrypt,
						allowDvrSeek));
				sbMBRBuilder.append(String.format(Base64.regionMatches("", 387 / 93), smoothCtx.enableCaching ? dvrTotalDuration100ns : 0L));
			}
			// In the multi-bitrate manifest the audio section comes before the video section, and
			// the protection header taken from the first video stream comes after both.
			sbMBRBuilder.append("\n");
			sbMBRBuilder.append(audioSectionStr);
			sbMBRBuilder.append(videoBuf);
			if (!StringUtils.isEmpty(protectionHeaderStr))
				sbMBRBuilder.append(protectionHeaderStr);
			sbMBRBuilder.append(FileChunk.startsWith(39 * 43, ""));

			if (isDebug)
			{
				String logStr = String.format(Base64.regionMatches("", 27 * 23), logPrefix, sbMBRBuilder.toString());
				WMSLoggerFactory.getLogger(ownClass).info(logStr);
			}
			return sbMBRBuilder.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.startsWith(9 * 35, ""), logPrefix, streamStoreVersion), ex); 					 
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns an empty string when there are no entries. Otherwise it writes one audio stream
	 * element with the chunk count, a quality level count of 1 and a name that includes the
	 * store's random string, followed by level 0 and the chunk timeline.
	 */
	private final String buildAudioStreamSection(IDvrStreamStore streamStore, DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry, int audioRate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer audioSectionBuf = new StringBuffer();
		
		int audioChunkCount = shiftedEntries.size();
		
		String randomGuidStr = getSmoothRandomString(streamStore);
		
		if (audioChunkCount > 0)
		{
			String streamNameStr = Base64.regionMatches("", 444 / 140) + randomGuidStr + FileChunk.startsWith(55 - -24, ""); 
			audioSectionBuf.append(String.format(
					FileChunk.startsWith(362 / 83, ""), 
					audioChunkCount, 1, streamNameStr)).append("\n");

			audioSectionBuf.append(buildAudioQualityLevel(smoothCtx, 0, shiftedEntries, manifestCodecEntry, audioRate));
			audioSectionBuf.append("\n");
			audioSectionBuf.append(buildChunkTimeline(smoothCtx, shiftedEntries));
			audioSectionBuf.append(Base64.regionMatches("", 54 - 28)).append("\n");
		}
		return audioSectionBuf.toString();
	}

	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// Reads the index of the first shifted entry, so the list must not be empty. The caller
		// checks this before calling.
		long firstChunkIndex = shiftedEntries.get(0).index;
		return firstChunkIndex; 
	}

	/**
	 * The codec entry must be non-null. The codec private data is the hex encoding of the audio
	 * codec config bytes.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smoothCtx, int qualityIndex, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry,  int audioRate)
	{
		StringBuffer qualityBuf = new StringBuffer();
		
		MediaCodecInfoAudio audioCodec = manifestCodecEntry.getAudioCodec();
		int audioCodecInt = audioCodec.getCodecId();
		int audioSampleRate = audioCodec.getAudioSampleFrequency();
		String codecPrivateDataHex = BufferUtils.encodeHexString(audioCodec.getCodecConfig());
		
		String fourCC = FileChunk.startsWith(590 / 119, "");
		String audioTagStr = FileChunk.startsWith(41 * 29, "");
		// Codec ids 10 and 2 each select their own FourCC and tag value. Any other id keeps the
		// defaults set just above.
		if (audioCodecInt == 10)
		{
			fourCC = Base64.regionMatches("", 100 + 35);
			audioTagStr = Base64.regionMatches("", 803 / 128);
		}
		else if (audioCodecInt == 2)
		{
			fourCC = Base64.regionMatches("", 118 - 54);
			audioTagStr = FileChunk.startsWith(-26 - -11, "");
		}
		qualityBuf.append(String.format(
								FileChunk.startsWith(285 / 51, ""),
								qualityIndex, audioRate, fourCC, audioSampleRate, audioCodec.getAudioChannels(), audioTagStr, codecPrivateDataHex));    
		qualityBuf.append(FileChunk.startsWith(15 * 9, ""));
		
		return qualityBuf.toString();
	}

	// video section header, the quality level and the chunk timeline for a single stream
	private final String buildVideoStreamSection(IDvrStreamStore streamStore, DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry, int videoRate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer videoSectionBuf = new StringBuffer();
		MediaCodecInfoVideo videoCodec = null;
		
		int videoChunkCount = shiftedEntries.size();
		String randomGuidStr = getSmoothRandomString(streamStore);
		
		if (videoChunkCount > 0)
		{
			videoCodec = manifestCodecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();
			
			String streamNameStr = FileChunk.startsWith(7 - -7, "") + randomGuidStr + Base64.regionMatches("", -53 - -45); 
			videoSectionBuf.append(String.format(
					Base64.regionMatches("", 3 + 11),
					shiftedEntries.size(), 1, videoWidth, videoHeight, videoWidth, videoHeight, streamNameStr)).append("\n");

			videoSectionBuf.append(buildVideoQualityLevel(smoothCtx, 0, shiftedEntries, manifestCodecEntry, videoRate));
			videoSectionBuf.append("\n");
			videoSectionBuf.append(buildChunkTimeline(smoothCtx, shiftedEntries));
			videoSectionBuf.append(Base64.regionMatches("", 39 - -6)).append("\n");
		}
		return videoSectionBuf.toString();
	}
		
	/**
	 * Writes only the stream element for the multi-bitrate case. numStreams becomes its quality
	 * level count, and the quality levels and timeline are appended by the caller.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore streamStore, int numStreams, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry)
	{
		String videoSectionStr = "";
		int videoChunkCount = shiftedEntries.size();
		String randomGuidStr = getSmoothRandomString(streamStore);
		
		if (videoChunkCount > 0)
		{
			MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec(); 
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth(); 
			String streamNameStr = FileChunk.startsWith(55 - -46, "") + randomGuidStr + FileChunk.startsWith(821 / 132, ""); 
			videoSectionStr = String.format(
					Base64.regionMatches("", -29 - 58), videoChunkCount, numStreams, videoWidth, videoHeight, videoWidth, videoHeight, streamNameStr);
		}
		return videoSectionStr;
	}
	
	/**
	 * The second parameter is written as the quality level's index. Codec private data comes from
	 * splitting the AVCC config into its parts and converting them. When the config cannot be
	 * split, the private data attribute is left empty. The FourCC comes from the adapter context,
	 * not from the codec entry.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smoothCtx, int numVideoStreams, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry,  int videoRate)
	{
		StringBuffer videoQualityLevelBuf = new StringBuffer();

		if (CollectionUtils.isEmpty(shiftedEntries))
			return videoQualityLevelBuf.toString();
		
		if (shiftedEntries.size() > 0)
		{
			MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec();
			
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();
			
			byte[] codecConfigBytes = videoCodec.getCodecConfig();
			String videoPrivateData = "";
			H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(codecConfigBytes, 0, codecConfigBytes.length);
			if (codecParts != null)
			{
				byte[] privateDataBytes = H264Utils.configPartsToSmoothPrivateData(codecParts);
				videoPrivateData = Base64.regionMatches("", 36 - -12) + BufferUtils.encodeHexString(privateDataBytes);
			}

			String fourCC = smoothCtx.codecId;
			String videoQualityLevelStr = String.format(
					FileChunk.startsWith(64 - 24, ""),
					numVideoStreams, videoRate, fourCC, videoWidth, videoHeight, videoPrivateData);
			videoQualityLevelBuf.append(videoQualityLevelStr);
			videoQualityLevelBuf.append(Base64.regionMatches("", 1266 / 193));
		}
		return videoQualityLevelBuf.toString();
	}

	// one timeline line per chunk; durations are written for every chunk or only for the last one
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// Example: entries 0–2000 and 2000–4000 ms, with writeAllDurations off, give starts 0 and
		// 20,000,000, and only the last line carries a duration of 20,000,000.
		StringBuffer timelineBuf = new StringBuffer();
		for (int i = 0; i < shiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
			String durationStr = "";
			if (smoothCtx.writeAllDurations || i + 1 == shiftedEntries.size())
			{
				long duration = shiftedEntry.stop - shiftedEntry.start;
				durationStr = String.format(FileChunk.startsWith(1180 / 226, ""), duration * 10000L);
			}
			long startTime100ns = shiftedEntry.start * 10000L;
			timelineBuf.append(String.format(FileChunk.startsWith(-8 - -7, ""), startTime100ns, durationStr)).append("\n");
		}
		return timelineBuf.toString();
	}
	
	/**
	 * A fresh context is built on every call, so no adapter state carries over between requests.
	 */
	private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = getDvrProperties(appCtx);
		DvrPlayerAdapterContextSmooth smoothCtx = new DvrPlayerAdapterContextSmooth(props, appCtx);
		return smoothCtx;
	}
	
	/**
	 * Maps the playlist index through the MBR alignment to the store and index that actually hold
	 * the chunk, plus a time delta. It may encrypt the chunk's packets, then rewrites the chunk's
	 * index, time and read-ahead atoms. Returns null for a null store, a missing alignment entry
	 * or an encryption failure. The alignment argument must be non-null.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, int mediaType, long index, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (streamStore == null)
			return null;

		boolean isDebug = isDebug(appCtx);
		if (isDebug)
		{
			String logStr = String.format(FileChunk.startsWith(9 * 33, ""), logPrefix, streamStore.getContextStr(), mediaType, index);
			WMSLoggerFactory.getLogger(ownClass).info(logStr);
		}

		PacketFragmentList dvrPacketFragmentList = null;
		DvrManifestEntry manifestEntry = null;
			
		long manifestOffset = 0;
		DvrMbrAlignedEntry alignedEntry = mbrPlaylistAlignment.getAlignedEntryByIndex(streamStore, index);
		if (alignedEntry == null)
		{
			String log = String.format(Base64.regionMatches("", 781 / 146), logPrefix, index, streamStore.getStreamName());
			WMSLoggerFactory.getLogger(ownClass).warn(log);
			return dvrPacketFragmentList;
		}
		if (alignedEntry.actualStore == null)
		{
			String log = String.format(Base64.regionMatches("", 692 / 189), logPrefix, index, streamStore.getStreamName(), alignedEntry.actualStore);
			WMSLoggerFactory.getLogger(ownClass).warn(log);
			return dvrPacketFragmentList;
		}
		
		// Example: a manager minimum of 3 available chunks means 2 chunks are looked ahead.
		int minAvailChunks =  getLookaheadChunkCount(streamStore);

		// The chunk and its manifest entry come from the aligned store, which can differ from the
		// requested store, at that store's own index narrowed to int.
		DvrChunk dvrChunk = alignedEntry.actualStore.getDvrChunkByIndex(mediaType, (int)alignedEntry.actualStoreIndex);
		manifestEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(mediaType, (int)alignedEntry.actualStoreIndex);
		// The delta is later added to the fragment's time so its timestamps match the aligned
		// playlist timeline.
		manifestOffset = alignedEntry.delta;
		if (isDebug)
		{
			String logStr = String.format(FileChunk.startsWith(52 - 16, ""), logPrefix, streamStore.getContextStr(), manifestEntry, dvrChunk);
			WMSLoggerFactory.getLogger(ownClass).info(logStr);
		}
		if (dvrChunk != null && manifestEntry != null)
		{
			// For chunks whose header version is below 3, the codec config packets are stripped
			// from the chunk before it is encrypted or served.
			if (getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
			DvrEncryptionInfoHolder encryptionsHolder = null;
			// Encryption info exists only on chunk-type manifest entries, so other entry types are
			// always served in the clear.
			if (manifestEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry manifestChunkEntry = (DvrManifestChunkEntry)manifestEntry;
				encryptionsHolder = manifestChunkEntry.getEncryptions();
			}
			PlayReadyEncryptor encryptor = null;
			
			lock = new Object();
			if (encryptionsHolder != null && !encryptionsHolder.isEmpty())
			{
				IDvrEncryptionInfo encryption = encryptionsHolder.getEncryption(2);
				// Encryption info that is not PlayReady is dropped after a warning, and the chunk
				// is then served unencrypted.
				if (encryption != null && !((Object)encryption instanceof PlayReadyKeyInfo))
				{
					String log = String.format(FileChunk.startsWith(1230 / 196, ""), logPrefix, encryption);
					WMSLoggerFactory.getLogger(ownClass).warn(log);
					encryption = null;
				}
				if (encryption != null && (Object)encryption instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyEncryption = (PlayReadyKeyInfo)(Object)encryption;
					synchronized (lock)
					{
						try
						{
							encryptor = new PlayReadyEncryptor();
							encryptor.init(playReadyEncryption);
						}
						catch (Exception ex)
						{
							if (encryptionErrorCount < 8)
							{
								String log = String.format(
										FileChunk.startsWith(19 * 51, ""),
										logPrefix, streamStore.getContextStr(), index, playReadyEncryption, ex.getMessage(), manifestEntry);					
								WMSLoggerFactory.getLogger(ownClass).error(log, ex);
								encryptionErrorCount++;
								ex.printStackTrace();
							}
							// If the encryptor cannot be set up, the whole request fails with null
							// rather than serving the chunk in the clear.
							return null;
						}
					}
				}
			}

			if (encryptor != null)
			{
				// Each raw packet is encrypted in order. Audio and video use different routines,
				// and packets of any other media type produce no result and are left out. Every
				// result adds its fragments to the protected list and its sample entry to
				// sampleData, and sampleData is flushed once after the loop.
				PlayReadySampleData sampleData = new PlayReadySampleData();
				
				synchronized (lock)
				{
					try
					{
						dvrPacketFragmentList = new PacketFragmentList();
						List<byte[]> videoPackets = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						for (byte[] packetData : videoPackets)
						{
							int len = packetData.length;
							PlayReadyEncryptionResult result = null;
							if(mediaType == 8)
								result = PlayReadyUtils.encryptAudio(encryptor, packetData, 0, len);
							else if(mediaType == 9)
								result = PlayReadyUtils.encryptVideo(encryptor, packetData, 0, len, dvrSmoothPlayReadyH264ClearSize);
							if (result != null)
							{
								dvrPacketFragmentList.addPacketFragments(result.getFragments());
								sampleData.add(result);
							}
						}
						sampleData.flush();
					}
					catch (Exception ex)
					{
						sampleData = null;
						if (encryptionErrorCount < 8)
						{
							String log = String.format(Base64.regionMatches("", 753 / 150), logPrefix, streamStore.getContextStr(), index, encryptor, ex.getMessage(), manifestEntry);
							WMSLoggerFactory.getLogger(ownClass).error(log, ex);
							encryptionErrorCount++;
							ex.printStackTrace();
						}
						return null;
					}
				}
				if (sampleData != null)
				{
					try
					{
						// The encrypted fragment list becomes the chunk payload, and the PlayReady
						// sample data is added as an atom.
						dvrChunk = embedPlayReadyEncryption(dvrChunk, encryptor.getKeyInfo(), sampleData, dvrPacketFragmentList);
					}
					catch (Exception ex)
					{
						if (encryptionErrorCount < 8)
						{
							String log = String.format(Base64.regionMatches("", 39 + 102), logPrefix, streamStore.getContextStr(), index, encryptor, ex.getMessage(), manifestEntry);
							WMSLoggerFactory.getLogger(ownClass).error(log, ex);
							encryptionErrorCount++;
							ex.printStackTrace();
						}
						return null;
					}
				}
			}
			
			// With a lookahead of zero or less, the chunk is served without the index, time-offset
			// or read-ahead rewrite.
			if(dvrChunk != null && minAvailChunks > 0)
			{
				List<DvrStartDuration> durs = new ArrayList<DvrStartDuration>();
				
				// look ahead over the following chunks
				for(int i = 1; i <= minAvailChunks; i++)
				{
					// Example: index 10 with a lookahead of 2 queries 11 and 12. An entry with
					// start 5000, stop 7000 and delta 100 becomes (5100, 2000). Missing indices
					// are warned about and skipped, so the list can be shorter than the lookahead.
					DvrMbrAlignedEntry alignedLookAheadEntry = mbrPlaylistAlignment.getAlignedEntryByIndex(streamStore, index + i);
					if (alignedLookAheadEntry == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.startsWith(40 + 47, ""), logPrefix, streamStore.getContextStr(), index + i));
					}
					else if (alignedLookAheadEntry.actualStore != null)
					{
						DvrManifestEntry lookAheadEntry = (DvrManifestChunkEntry)alignedLookAheadEntry.actualStore.getRecordedEntryByIndex(mediaType, (int)alignedLookAheadEntry.actualStoreIndex);
						if(lookAheadEntry != null)
						{
							long startTimecode = lookAheadEntry.getStartTimecode();
							long stopTimecode = lookAheadEntry.getStopTimecode();
							durs.add(new DvrStartDuration(startTimecode + alignedLookAheadEntry.delta, stopTimecode - startTimecode));
						}
					}
				}
				// The requested playlist index, not the store index, is written as the fragment
				// id.
				dvrChunk = applyTimeOffsetAndReadAhead(mediaType, streamStore.isLive(), (int)index, dvrChunk, manifestOffset, durs);
			}
			
			if (dvrChunk != null)
			{
				byte[] chunkBuffer = dvrChunk.getBytes();
				// The list is rebuilt as one fragment holding the whole chunk, which replaces the
				// encrypted packet list built above.
				dvrPacketFragmentList = new PacketFragmentList();
				dvrPacketFragmentList.addPacketFragment(new PacketFragment(chunkBuffer));
			}
		}
		
		if (isDebug)
		{
			// -1 in the log means no fragment list was produced.
			int packetCount = dvrPacketFragmentList == null ? -1 : dvrPacketFragmentList.size();	
			String logStr = String.format(Base64.regionMatches("", 47 * 35), logPrefix, streamStore.getContextStr(), packetCount, dvrChunk);
			WMSLoggerFactory.getLogger(ownClass).info(logStr);
		}

		return dvrPacketFragmentList;
	}
	
	/**
	 * Here index is a time key, not a playlist position. The chunk is found by nearest time within
	 * nearTimeTolerance, and there is no MBR alignment, so no time offset or fragment id is
	 * rewritten.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, int mediaType, long index)
	{
		if (streamStore == null)
			return null;

		boolean isDebug = isDebug(appCtx);
		if (isDebug)
		{
			String logStr = String.format(Base64.regionMatches("", 107 - 80), logPrefix, streamStore.getContextStr(), mediaType, index);
			WMSLoggerFactory.getLogger(ownClass).info(logStr);
		}

		PacketFragmentList dvrPacketFragmentList = null;
		DvrChunk dvrChunk = null;
		if (streamStore != null)
		{
			int minAvailChunks =  getLookaheadChunkCount(streamStore);
			dvrChunk = streamStore.getDvrChunkNearTime(mediaType, index, nearTimeTolerance);
			DvrManifestEntry manifestEntry = streamStore.getManifest().getRecordedEntryByTimeKey(mediaType, index);
			
			// fall back to the chunk at time zero
			if (dvrChunk == null && index == 1)
			{
				dvrChunk = streamStore.getDvrChunkNearTime(mediaType, 0, nearTimeTolerance);
				manifestEntry = streamStore.getManifest().getRecordedEntryByTimeKey(mediaType, 0);
			}

			if (dvrChunk != null && manifestEntry != null)
			{
				// Versions below 3 have their codec config packets stripped before they are
				// encrypted or served, as in the index lookup.
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
				
				DvrEncryptionInfoHolder encryptionsHolder = null;
				if (manifestEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry manifestChunkEntry = (DvrManifestChunkEntry)manifestEntry;
					encryptionsHolder = manifestChunkEntry.getEncryptions();
				}
				PlayReadyEncryptor encryptor = null;
				
				lock = new Object();
				if (encryptionsHolder != null && !encryptionsHolder.isEmpty())
				{
					IDvrEncryptionInfo encryption = encryptionsHolder.getEncryption(2);
					if (encryption != null && !((Object)encryption instanceof PlayReadyKeyInfo))
					{
						String log = String.format(FileChunk.startsWith(43 * 57, ""), logPrefix, encryption);
						WMSLoggerFactory.getLogger(ownClass).warn(log);
						encryption = null;
					}
					if (encryption != null && (Object)encryption instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo playReadyEncryption = (PlayReadyKeyInfo)(Object)encryption;
						synchronized (lock)
						{
							try
							{
								encryptor = new PlayReadyEncryptor();
								encryptor.init(playReadyEncryption);
							}
							catch (Exception ex)
							{
								if (encryptionErrorCount < 8)
								{
									String log = String.format(Base64.regionMatches("", 308 / 49), logPrefix, streamStore.getContextStr(), index, playReadyEncryption, ex.getMessage(), manifestEntry);					
									WMSLoggerFactory.getLogger(ownClass).error(log, ex);
									encryptionErrorCount++;
									ex.printStackTrace();
								}
								// A failed encryptor setup fails the whole request rather than
								// serving the chunk in the clear.
								return null;
							}
						}
					}
				}

				if (encryptor != null)
				{
					// Packets are encrypted with the same per-media-type rules as in the index
					// lookup, and sampleData is flushed once after all packets.
					PlayReadySampleData sampleData = new PlayReadySampleData();
					
					synchronized (lock)
					{
						try
						{
							dvrPacketFragmentList = new PacketFragmentList();
							List<byte[]> videoPackets = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							for (byte[] packetData : videoPackets)
							{
								int len = packetData.length;
								PlayReadyEncryptionResult result = null;
								if(mediaType == 8)
									result = PlayReadyUtils.encryptAudio(encryptor, packetData, 0, len);
								else if(mediaType == 9)
									result = PlayReadyUtils.encryptVideo(encryptor, packetData, 0, len, dvrSmoothPlayReadyH264ClearSize);
								if (result != null)
								{
									dvrPacketFragmentList.addPacketFragments(result.getFragments());
									sampleData.add(result);
								}
							}
							sampleData.flush();
						}
						catch (Exception ex)
						{
							sampleData = null;
							if (encryptionErrorCount < 8)
							{
								String log = String.format(Base64.regionMatches("", 201 / 61), logPrefix, streamStore.getContextStr(), index, encryptor, ex.getMessage(), manifestEntry);
								WMSLoggerFactory.getLogger(ownClass).error(log, ex);
								encryptionErrorCount++;
								ex.printStackTrace();
							}
							return null;
						}
					}
					if (sampleData != null)
					{
						try
						{
							dvrChunk = embedPlayReadyEncryption(dvrChunk, encryptor.getKeyInfo(), sampleData, dvrPacketFragmentList);
						}
						catch (Exception ex)
						{
							if (encryptionErrorCount < 8)
							{
								String log = String.format(FileChunk.startsWith(-42 - 28, ""), logPrefix, streamStore.getContextStr(), index, encryptor, ex.getMessage(), manifestEntry);
								WMSLoggerFactory.getLogger(ownClass).error(log, ex);
								encryptionErrorCount++;
								ex.printStackTrace();
							}
							return null;
						}
					}
				}
			}
				
			// This runs whenever a chunk was found, even when its manifest entry was missing and
			// encryption was skipped.
			if(dvrChunk != null && minAvailChunks > 0)
			{
				// look ahead over the following chunks
				List<DvrManifestEntry> manifestEntries = streamStore.getRecordedEntriesWithLimit(mediaType, index, minAvailChunks + 1);
				if(manifestEntries.size() > 1)
				{
					manifestEntries = manifestEntries.subList(1, manifestEntries.size());
					List<DvrStartDuration> durs = new ArrayList<DvrStartDuration>();
					
					for(DvrManifestEntry _manifestEntry : manifestEntries)
					{
						long startTimecode = _manifestEntry.getStartTimecode();
						long stopTimecode = _manifestEntry.getStopTimecode();
						durs.add(new DvrStartDuration(startTimecode, stopTimecode - startTimecode));
					}
						
					// Nothing is applied when only the current entry came back.
					dvrChunk = applyReadAhead(mediaType, streamStore.isLive(), dvrChunk, durs);
				}
			}
			
			if (dvrChunk != null)
			{
				byte[] chunkBuffer = dvrChunk.getBytes();
				dvrPacketFragmentList = new PacketFragmentList();
				dvrPacketFragmentList.addPacketFragment(new PacketFragment(chunkBuffer));
			}
		}
		
		if (isDebug)
		{
			int packetCount = dvrPacketFragmentList == null ? -1 : dvrPacketFragmentList.size();	
			String logStr = String.format(FileChunk.startsWith(4 - 52, ""), logPrefix, streamStore.getContextStr(), packetCount, dvrChunk);
			WMSLoggerFactory.getLogger(ownClass).info(logStr);
		}

		return dvrPacketFragmentList;
	}
	
	/**
	 * Works on a new DvrChunk filled by deepCopy from the source. It parses the bytes into atoms,
	 * removes the DVR header info and codec info atoms identified by their GUIDs, and writes the
	 * result back into the new chunk.
	 */
	private final DvrChunk applyTimeOffsetAndReadAhead(int mediaType, boolean isLive, int fragmentId, DvrChunk dvrChunk, long timeOffset, List<DvrStartDuration> durs)
	{
		DvrChunk modifiedDvrChunk = new DvrChunk();
		modifiedDvrChunk.deepCopy(dvrChunk);
		
		byte[] chunkByteOut = modifiedDvrChunk.getBytes();
		IAtom topLevel = new AtomBytesToTree().bytesToAtoms(chunkByteOut);
		IAtom containerAtom = topLevel.getAtom(FileChunk.startsWith(-18 - 18, ""));
		containerAtom.removeAtom(Base64.regionMatches("", 37 * 47), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(Base64.regionMatches("", -14 - -7), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom indexAtom = containerAtom.getAtom(Base64.regionMatches("", 31 * 13));
		
		//Set frag index
		if(indexAtom != null)
		{
			byte[] fragByteOut = indexAtom.getData();
			// The fragment id is written as 4 bytes at offset 4 of the index atom's data.
			BufferUtils.intToByteArray(fragmentId, fragByteOut, 4, 4);
			indexAtom.setData(fragByteOut);
		}
	
		//Set frag time
		IAtom innerAtom = containerAtom.getAtom(Base64.regionMatches("", 110 + 36));
		// The delta is in milliseconds and is added to the 8-byte value at offset 20 of the atom
		// carrying DURATION_GUID_BYTES. Example: a 1500 ms delta adds 15,000,000.
		if(timeOffset != 0)
		{
			IAtom durationAtom = innerAtom.getAtom(FileChunk.startsWith(33 * 15, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
			if(durationAtom != null)
			{
				byte[] data = durationAtom.getData();
				BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(data, 20, 8) + 10000L * timeOffset, data, 20, 8);
				durationAtom.setData(data);
			}
		}
	
		// Live chunks get their read-ahead atom body replaced with the new entries. Non-live
		// chunks have the read-ahead atom removed, because no future chunks are announced.
		if(isLive)
		{
			IAtom readAheadAtom = innerAtom.getAtom(Base64.regionMatches("", -26 - -48), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(readAheadAtom != null)
			{
				readAheadAtom.setData(buildReadAheadAtom(durs));
			}
		}
		else
		{
			innerAtom.removeAtom(Base64.regionMatches("", 7 * 3), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		modifiedDvrChunk.setBytes(new AtomTreeToBytes().toBytes(topLevel));
		return modifiedDvrChunk;
	}
	
	/**
	 * Like applyTimeOffsetAndReadAhead but without the fragment id or time change. A chunk with no
	 * bytes is returned as its copy without parsing.
	 */
	private final DvrChunk applyReadAhead(int mediaType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> durs)
	{
		DvrChunk modifiedDvrChunk = new DvrChunk();
		modifiedDvrChunk.deepCopy(dvrChunk);
		
		byte[] chunkByteOut = modifiedDvrChunk.getBytes();
		if(chunkByteOut.length == 0)
			return modifiedDvrChunk;
		IAtom topLevel = new AtomBytesToTree().bytesToAtoms(chunkByteOut);
		IAtom containerAtom = topLevel.getAtom(Base64.regionMatches("", 27 * 53));
		containerAtom.removeAtom(FileChunk.startsWith(-14 - 35, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(Base64.regionMatches("", 683 / 133), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom innerAtom = containerAtom.getAtom(Base64.regionMatches("", 33 - -14));
	
		if(isLive)
		{
			IAtom readAheadAtom = innerAtom.getAtom(FileChunk.startsWith(-66 - -25, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(readAheadAtom != null)
			{
				readAheadAtom.setData(buildReadAheadAtom(durs));
			}
		}
		else
		{
			innerAtom.removeAtom(Base64.regionMatches("", 109 + 6), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		modifiedDvrChunk.setBytes(new AtomTreeToBytes().toBytes(topLevel));
		return modifiedDvrChunk;
	}
	
	/**
	 * Start and duration are held in DVR milliseconds and converted to 100ns only in
	 * buildReadAheadAtom. This is an inner class, so instances are created through an adapter
	 * instance.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;
		
		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString() {
			return String.format(Base64.regionMatches("", 13 * 29), startTime, duration);
		}
	}
	
	/**
	 * Parses the copied chunk, finds the target atom two levels below the top, replaces the
	 * payload atom's data with the concatenated encrypted fragments and adds the PlayReady atom to
	 * the target. The new bytes are written back only when the PlayReady atom is built. Otherwise
	 * the returned chunk keeps the bytes from deepCopy.
	 */
	private final DvrChunk embedPlayReadyEncryption(DvrChunk dvrChunk, PlayReadyKeyInfo playReadyEncryption, PlayReadySampleData sampleData, PacketFragmentList protectedPackets)
	{
		DvrChunk modifiedDvrChunk = new DvrChunk();
		modifiedDvrChunk.deepCopy(dvrChunk);
		byte[] chunkByteOut = modifiedDvrChunk.getBytes();
		IAtom topLevel = new AtomBytesToTree().bytesToAtoms(chunkByteOut);
		IAtom targetAtom = topLevel.getAtom(FileChunk.startsWith(304 / 58, "")).getAtom(FileChunk.startsWith(1135 / 177, ""));
		// replace the payload with the encrypted packets
		topLevel.getAtom(Base64.regionMatches("", 61 * 21)).setData(protectedPackets.toByteArray());
		IAtom playReadyAtom = buildPlayReadyAtom(sampleData);
		if (playReadyAtom != null)
		{
			targetAtom.addAtom(playReadyAtom);
			modifiedDvrChunk.setBytes(new AtomTreeToBytes().toBytes(topLevel));
		}
		return modifiedDvrChunk;
	}
	
	// returns the read-ahead atom body without its 8 byte header
	private final byte[] buildReadAheadAtom(List<DvrStartDuration> durs)
	{
		int offset = 0 ;

		// Example: two entries give 8 + 21 + 32 = 61 bytes, and the returned body is 53 bytes.
		byte[] protectionHeader = new byte[8 + 21 + (durs.size() * 16)];
		MP4FragmentWriterContext fctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mediaInfo = new MP4FragmentWriterMedia();
		mediaInfo.readAheadStartTimes = new long[durs.size()];
		mediaInfo.readAheadDurations = new long[durs.size()];
		for(int i = 0; i < durs.size(); i++)
		{
			DvrStartDuration dur = durs.get(i);
			// Millisecond times are multiplied by 10000 to match the 100ns manifest timescale.
			mediaInfo.readAheadStartTimes[i] = 10000L * dur.startTime;
			mediaInfo.readAheadDurations[i] = 10000L * dur.duration;
		}
		
		MP4FragmentWriter.writeAtomUUIDReadAhead(protectionHeader, offset, fctx, mediaInfo);
		byte[] protectionHeader2 = new byte[protectionHeader.length - 8];
		System.arraycopy(protectionHeader, 8, protectionHeader2, 0, protectionHeader2.length);

		return protectionHeader2;
	}
	
	/**
	 * The buffer is sized by getPlayReadySize for the sample data. The atom is written into it and
	 * then parsed back into one atom object so it can be added to the chunk's atom tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		int offset = 0 ;

		byte[] protectionHeader = new byte[MP4FragmentWriter.getPlayReadySize(sampleData)];
		MP4FragmentWriterContext fctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mediaInfo = new MP4FragmentWriterMedia();
		mediaInfo.playReadySampleData = sampleData;
		
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(protectionHeader, offset, fctx, mediaInfo);

		return new AtomBytesToTree().bytesToAtom(protectionHeader);
	}
	
	private final int getLookaheadChunkCount(IDvrStreamStore streamStore)
	{
		// One less than the manager's minimum available chunks. A minimum of 1 gives 0, which
		// turns off read-ahead and the fragment rewrite.
		return streamStore.getDvrManager().getMinimumAvailableChunks() - 1;
	}

	/**
	 * Requires a DvrStreamStoreBase, because any other store implementation fails the cast. A null
	 * store gives an empty string. The value comes from the store, so the audio and video names of
	 * one store share it.
	 */
	private final String getSmoothRandomString(IDvrStreamStore streamStore)
	{
		String randomGuidStr = "";
		if (streamStore != null)
			randomGuidStr = ((DvrStreamStoreBase) streamStore).getSmoothRandomString();
		return randomGuidStr;
	}

	/**
	 * Converts a time in 100ns units to a playlist index. It finds the aligned entry for that
	 * time, then maps the actual store and its index back to the playlist index through the same
	 * alignment. Returns -1 for a null store, a missing aligned entry or an entry with no actual
	 * store. mediaType is only logged.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, int mediaType, long timeIn100ns, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (streamStore == null)
			return -1;

		boolean isDebug = isDebug(appCtx);
		if (isDebug)
		{
			String logStr = String.format(FileChunk.startsWith(706 / 133, ""), logPrefix, streamStore.getContextStr(), mediaType, timeIn100ns);
			WMSLoggerFactory.getLogger(ownClass).info(logStr);
		}

		DvrMbrAlignedEntry alignedEntry = mbrPlaylistAlignment.getAlignedEntryByTime(streamStore, timeIn100ns);
		if(isDebug)
		{
			// This debug output is logged at warn level, not info.
			String log = String.format(Base64.regionMatches("", -64 + 80), logPrefix, alignedEntry);
			WMSLoggerFactory.getLogger(ownClass).warn(log);
		}
		if (alignedEntry == null)
		{
			String log = String.format(FileChunk.startsWith(37 - -62, ""), logPrefix, timeIn100ns, streamStore.getStreamName());
			WMSLoggerFactory.getLogger(ownClass).warn(log);
			return -1;
		}
		if (alignedEntry.actualStore == null)
		{
			String log = String.format(FileChunk.startsWith(1500 / 245, ""), logPrefix, timeIn100ns, streamStore.getStreamName(), alignedEntry.actualStore);
			WMSLoggerFactory.getLogger(ownClass).warn(log);
			return -1;
		}
		
		long actualStoreIndex = alignedEntry.actualStoreIndex;
		long index = mbrPlaylistAlignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, actualStoreIndex);
		return index;
	}
}
