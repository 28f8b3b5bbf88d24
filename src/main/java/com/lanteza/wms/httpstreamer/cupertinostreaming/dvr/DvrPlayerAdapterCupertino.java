/*
 * Turns stored DVR manifest entries and media chunks into HTTP live-streaming output: text
 * playlists built from manifest entries, and segment bytes built from the stored audio and video
 * chunks. Playlist requests go through getAbsolutePlaylist, which picks entries, shifts them with
 * optional multi-bitrate alignment, then writes header lines plus one duration line and URL per
 * entry, adding key lines where the encryption info changes. convertDvrChunks parses chunks into
 * packets, sorts them by time, groups and retimes audio, and packetizes everything through a
 * shared packetizer. Blocks reach the new chunk through a one-block pending buffer, so a chunk
 * encryptor can be told which block is last. The packetizer, pending block, encryptor and lock are
 * instance fields shared across calls, and each conversion replaces the encryptor and lock when it
 * starts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> loggerClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Static prefix passed as the first argument to every log format string in this class.
	 */
	private static final Object logPrefix = FileChunk.startsWith(96 - 3, "");

	/**
	 * One packetizer serves every conversion on this instance, so its counters and video codec
	 * config carry over from chunk to chunk unless buildTSHeader resets the counters.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();

	/**
	 * One-block lookahead: each new block waits here until the next one arrives, so the encryptor
	 * learns whether a block is the last one before the block is added to the chunk.
	 */
	private CupertinoTSHolder pendingHolder = null;
	/**
	 * Set per conversion by convertDvrChunks; stays null when the chunk is not encrypted or the
	 * encryptor could not be created.
	 */
	private ICupertinoEncryptor encryptor = null;
	/**
	 * Guards encryptor setup and chunk encryption; convertDvrChunks replaces it with a new object
	 * on every call.
	 */
	private Object lock = new Object(); 
	/**
	 * Static, so the limit of 8 logged encryption errors applies to all instances together, not to
	 * each one.
	 */
	private static int errorLogCount = 0;

	/**
	 * Lets a streamer property override the base debug flag, and the base value serves as that
	 * property's default; with a null context the base value is returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext context)
	{
		boolean debug = super.isDebug(context);
		if (context != null)
			debug = context.getProperties().getPropertyBoolean(Base64.regionMatches("", 837 / 186),debug);
		return debug;
	}

	/**
	 * Single-rendition playlist entry point: returns null for a null store, a null request, no
	 * matching entries or any exception, so callers must treat null as "no playlist".
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, boolean multibitrate, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(63 * 49, ""), logPrefix, dvrStreamStore));
			return null;			
		}
		if (isDebug(context))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 603 / 97), logPrefix, dvrStreamStore.getContextStr(), request));
		if (request == null)
			return null;
		
		// The request is converted to the store's DVR time scale only for entry selection; the
		// later overload still receives the original request, whose live flag and playlist start
		// it reads.
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);
		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrRequest, true);
			if (entries == null || entries.isEmpty())
				return null;
			// Delegates formatting to the list-based overload; any exception it throws is caught
			// by this method's catch block.
			return getAbsolutePlaylist(context, dvrStreamStore, multibitrate, entries, request, alignment);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(8 + 67, ""), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same flow as getAbsolutePlaylist, except entries are selected with false as the last
	 * argument and, when multibitrate is set, through the getEntries overload that takes the extra
	 * leading 8.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, boolean multibitrate, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		if (isDebug(context))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(23 + 40, ""), logPrefix, dvrStreamStore.getContextStr(), request));
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 92 + 76), logPrefix, dvrStreamStore));
			return null;			
		}

		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);
		try
		{
			// Both branches finish identically; they differ only in which getEntries overload
			// picks the manifest entries.
			if (multibitrate)
			{
				List<DvrManifestEntry> entries = getEntries(8, dvrStreamStore, dvrRequest, false);
				if (entries == null || entries.isEmpty())
					return null;
				return getAbsolutePlaylist(context, dvrStreamStore, multibitrate, entries, request, alignment);			
			}
			else
			{
				List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrRequest, false);
				if (entries == null || entries.isEmpty())
					return null;
				return getAbsolutePlaylist(context, dvrStreamStore, multibitrate, entries, request, alignment);			
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", -22 - -53), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Builds the playlist text from already selected entries: header lines, then per-entry segment
	 * lines from buildSegmentsPlaylist, returned as bytes in the platform default charset. Any
	 * exception is logged and turned into null.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, boolean multibitrate, List<DvrManifestEntry> entries, DvrPlaylistRequest params, IDvrMbrPlaylistAlignment alignment)
	{
		try
		{
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(7 - -63, ""), logPrefix));
				return null;
			}

			if (params == null)
				return null;

			// A playlist counts as live only when the request asks for live and the store itself
			// is still live; without a store, the request decides alone.
			boolean liveStream = params.isLiveRequest();
			
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			if (dvrStreamStore != null)
			{
				liveStream = liveStream && dvrStreamStore.isLive();
				if (alignment != null)
					playlistAlignmentEntry = alignment.get(dvrStreamStore.getStreamName());
			}
			// Adapter settings are reread from properties on every call. forceLivePlaylist takes
			// precedence over forceNonLivePlaylist when both are set.
			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(context);
			if (dvrAdapterContext.forceLivePlaylist)
				liveStream = true;
			else if (dvrAdapterContext.forceNonLivePlaylist)
				liveStream = false;
			
			// Shifting applies the alignment entry for this stream name, when one exists, so that
			// renditions share segment indexes. An empty result produces no playlist.
			List<DvrMbrShiftedEntry> outputEntries = dvrEntriesToShiftedEntries(context, dvrStreamStore, entries, params, playlistAlignmentEntry);
			if (CollectionUtils.isEmpty(outputEntries))
				return null;
			
			// The first shifted entry's index becomes the sequence number written in the header,
			// and it defaults to 0 when that entry is null.
			int firstIndex = 0;
			DvrMbrShiftedEntry firstDvrEntry = outputEntries.get(0);
			if (firstDvrEntry !=null)
				firstIndex = (int)firstDvrEntry.index;
			
			// The target duration comes from the longest shifted entry, not the first one, so it
			// bounds every segment line written below.
			int targetDuration = getMaxTargetDuration(outputEntries);
			
			// Version 3 is used unless the context is the Cupertino streamer context, which
			// supplies its own value.
			int extXVersion = 3;
			if (context != null && context instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)context).getExtXVersion();

			StringBuffer outStr = new StringBuffer();
			outStr.append(FileChunk.startsWith(17 * 53, ""));
			// The version line is written only when the version is positive, so a configured 0 or
			// negative value leaves it out.
			if (extXVersion > 0)
				outStr.append(Base64.regionMatches("", 105 + 31).replace("", extXVersion+"")+"\n");
			// One of two fixed strings is chosen from allowCaching in the adapter settings.
			outStr.append(FileChunk.startsWith(422 / 91, "")+(dvrAdapterContext.allowCaching ? Base64.regionMatches("", -52 - -31) : Base64.regionMatches("", -10 - 4))+"\n");
			outStr.append(FileChunk.startsWith(-53 - 31, "")+targetDuration+"\n");
			outStr.append(Base64.regionMatches("", 25 * 47)+firstIndex+"\n");
			// This extra header line is appended only for non-live playlists.
			if (!liveStream)
				outStr.append(FileChunk.startsWith(3 * 39, ""));

			String mediaTemplate = FileChunk.startsWith(994 / 232, "");
			
			// In multi-bitrate mode the index template can change per stream; otherwise the fixed
			// media template is used.
			if (multibitrate)
			{
				String audioOnlyIndexName = FileChunk.startsWith(44 - 50, "");
				if (dvrStreamStore != null)
				{
					IDvrManifest manifest = dvrStreamStore.getManifest();
					if (manifest != null)
					{
						// Only the codec entry that covers the playlist start is checked. An audio
						// codec id of 2 (the MP3 path in extractAudioInfoFromPacket) selects the
						// alternate index name.
						DvrManifestCodecEntry codecInfo = manifest.getCodecEntryForTime(params.getPlaylistStart());
						if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry && codecInfo.getAudioCodec().getCodecId() == 2)
							audioOnlyIndexName = Base64.regionMatches("", 11 * 17);
					}
				}
				
				outStr.append(buildSegmentsPlaylist(audioOnlyIndexName, context, dvrStreamStore, outputEntries, playlistAlignmentEntry));
			}
			else
				outStr.append(buildSegmentsPlaylist(mediaTemplate, context, dvrStreamStore, outputEntries, playlistAlignmentEntry));

			if (isDebug(context))
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 7 - -21), logPrefix, dvrStreamStore == null ? Base64.regionMatches("", -4 - 2) : dvrStreamStore.getContextStr(), outStr.toString()));
			
			// Any non-empty entry list gives at least the header lines, even if every entry is
			// skipped inside buildSegmentsPlaylist.
			return outStr.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(451 / 69, ""), logPrefix, dvrStreamStore == null ? Base64.regionMatches("", 106 + 26) : dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns whole seconds for the target duration, and 2 when the list is empty. Durations are
	 * taken as stop minus start, assumed to be milliseconds.
	 */
	private final int getMaxTargetDuration(List<DvrMbrShiftedEntry> outputEntries)
	{
		if (outputEntries == null || outputEntries.isEmpty())
			return 2;
		
		long maxDuration = 0;
		Iterator<DvrMbrShiftedEntry> outputEntryValues = outputEntries.iterator();
		while(outputEntryValues.hasNext())
		{
			DvrMbrShiftedEntry outputEntry = outputEntryValues.next();
			long entryDuration = outputEntry.stop - outputEntry.start;
			if (entryDuration > maxDuration)
				maxDuration = entryDuration;
		}
		// Adding 0.5 before rounding rounds up: 5400 ms gives round(5.9)=6 and 5000 ms gives
		// round(5.5)=6, but an exact 6000 ms gives round(6.5)=7.
		return (int)Math.round(((double)maxDuration/1000.0)+.5);
	}

	/**
	 * Turns one holder into packetizer output. An audio holder holds a group of frames, and a
	 * video holder holds a single frame. Type 8 is audio, 9 is video and 18 is data, matching the
	 * FLV tag types used across this class.
	 */
	private final void ingestPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder packetHolder, int streamMode)
	{
		if (packetHolder == null)
			return;
		
		if (packetizer == null)
			return;

		CupertinoTSHolder tsHolder = null;
		// The stream mode picks the audio output form: raw MP3, AAC or AC3 for audio-only modes,
		// or transport-stream packets otherwise.
		if (packetHolder.getType() == 8)		// audio
		{
			byte buf[] = null;
			if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
				buf = packetizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
				buf = packetizer.audioPacketsToAAC(packetHolder.getHolders());
			else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
				buf =  packetizer.audioPacketsToAC3(packetHolder.getHolders());
			else
				buf = packetizer.audioPacketsToTS(packetHolder.getHolders());
			// The new TS holder keeps the source holder's timecodes and original data length, so
			// the chunk's data size counts source payload bytes, not packetized bytes.
			if (buf != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), buf, 0, buf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
			}
			
			// Called even when the packetizer returned null, so a null holder is pushed and
			// flushes any pending block.
			pushTSHolder(chunk, tsHolder, false);
		}
		else if (packetHolder.getType() == 9)		// video
		{
			// A codec config packet only primes the packetizer for later frames and produces no
			// output block of its own.
			if (packetHolder.isCodecConfig())
				packetizer.videoCodecConfigIngest(packetHolder.getPacket());
			else
			{
				byte buf[] = packetizer.videoPacketToTS(packetHolder);
				if (buf != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), buf, 0, buf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					tsHolder.setKey(packetHolder.isKey());
				}
				
				pushTSHolder(chunk, tsHolder, false);
			}
		}
		else if (packetHolder.getType() == 18)
		{
			// data packets are ignored
		}
	}
	
	/**
	 * Writes the per-segment part of the playlist: an optional key line when the encryption info
	 * changes, then a duration line and a URL line for each entry. Entries that are null or carry
	 * no manifest entry are skipped.
	 */
	private final String buildSegmentsPlaylist(String indexTemplate, IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> entryList, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		String lastEncKeyStr = "";
		StringBuffer outStr = new StringBuffer();

		if (entryList == null)
			return "";
		
		int entryCount = entryList.size();
		// This is resolved once for the whole list; every URL uses the same media name.
		String mediaName = resolveMediaName(dvrStreamStore);
		
		int i = 0;

		// Without a delegate no entry gets encryption info, and no key lines are written.
		DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		
		if (entryCount > 0)
		{
			for(i=0; i<entryCount; i++)
			{
				DvrMbrShiftedEntry outputEntry = entryList.get(i);
				if (outputEntry == null || outputEntry.entry == null)
					continue;
				DvrManifestEntry mfEntry = outputEntry.entry;
				long mfEntryDuration = outputEntry.stop - outputEntry.start;
				
				CupertinoEncInfo encInfo = null;
				int encIndex = mfEntry.getIndex();
				// Encryption info is requested only for chunk-type manifest entries, keyed by the
				// manifest entry's own index. Info of any type other than CupertinoEncInfo is
				// logged and ignored.
				if (encInfoDelegate != null && mfEntry instanceof DvrManifestChunkEntry)
				{
					
					IDvrEncryptionInfo eInfo = encInfoDelegate.getEncryptionInfo(1, encIndex, mfEntry, context, dvrStreamStore);
					if (eInfo != null)
					{
						if (eInfo instanceof CupertinoEncInfo)
							encInfo = (CupertinoEncInfo)eInfo;
						else
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(694 / 145, ""), logPrefix, eInfo));	
					}
				}
				 
				// A key line is written only when its text differs from the last one written, so
				// runs of segments sharing a key produce a single key line.
				if (encInfo != null && encInfo.isValid())
				{
					// insert encryption key
					String encKeyStr = buildKeyTag(encInfo);
					if (encKeyStr != null && !encKeyStr.equals(lastEncKeyStr))
					{
						lastEncKeyStr = encKeyStr;
						outStr.append(encKeyStr);
					}	
				}
				
				
				// The duration comes from the shifted stop minus start, converted from
				// milliseconds to seconds by the utility.
				outStr.append(FileChunk.startsWith(-53 - 56, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(mfEntryDuration)+""+ "\n");
				
				// The chunk URL is built from a template by substituting the media name, the
				// shifted output index (not the manifest index) and the index template.
				String chunkUrl = FileChunk.startsWith(-37 - 56, "");
				chunkUrl = chunkUrl.replace("", mediaName);
				chunkUrl = chunkUrl.replace(FileChunk.startsWith(59 * 29, ""), ""+outputEntry.index);
				chunkUrl = chunkUrl.replace(FileChunk.startsWith(37 * 31, ""), indexTemplate);
				
				outStr.append(String.format(FileChunk.startsWith(120 + 104, ""), FileChunk.startsWith(15 * 39, ""), Base64.regionMatches("", -42 - -60)).replace(Base64.regionMatches("", 39 * 11), chunkUrl)).append("\n");
			}
		}

		return outStr.toString();
	}
	
	/**
	 * Returns the key line text for one segment, or null when the method is not reported in
	 * playlists, or is reported with a key header but has no URL.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
		String encKeyStr = null;
		int encMethod = encInfo.getEncMethod();
		// The method's capability checks decide the form of the key text: key header, PlayReady
		// header, neither, or possibly both.
		if (!CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			return null;
		
		if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
		{
			String encUrl = encInfo.getEncUrl();
			if (encUrl == null)
				return null;

			// Optional attributes are appended in fixed order: the IV as hex, then key format,
			// then key format version. Each is included only when it is non-null.
			String encVars = "";
			byte[] encIVBytes = encInfo.getEncIVBytes();
			if (encIVBytes != null)
				encVars += FileChunk.startsWith(55 * 15, "")+BufferUtils.encodeHexString(encIVBytes);
			if (encInfo.getEncKeyFormat() != null)
				encVars += FileChunk.startsWith(23 * 57, "")+encInfo.getEncKeyFormat()+"";
			if (encInfo.getEncKeyFormatVersion() != null)
				encVars += FileChunk.startsWith(78 - 67, "")+encInfo.getEncKeyFormatVersion()+"";
			
			encKeyStr = FileChunk.startsWith(63 * 57, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			encKeyStr += encVars+"\n";
			String encRepeaterBase64 = "";
			if (encUrl.indexOf("") >= 0)
				encRepeaterBase64 = "";
			encKeyStr = encKeyStr.replace(Base64.regionMatches("", 25 * 41), encUrl+encRepeaterBase64+FileChunk.startsWith(9 * 39, ""));
		}

		// If a method is reported both ways, this block replaces any key-header text built above
		// whenever a PlayReady header is present.
		if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
		{
			String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			if (encPlayReadyHeader != null)
			{
				String encVars = "";
				byte[] encIVBytes = encInfo.getEncIVBytes();
				if (encIVBytes != null)
					encVars += Base64.regionMatches("", 399 / 60)+BufferUtils.encodeHexString(encIVBytes)+"\n";
				// The IV line comes first, then the header line, and each ends with a newline.
				encKeyStr = encVars;
				encKeyStr += FileChunk.startsWith(14 - -11, "").replace("", encPlayReadyHeader)+"\n";				
			}
		}
		return encKeyStr;
	}
	
	/**
	 * Falls back to a fixed default name only when the store is null.
	 */
	private final String resolveMediaName(IDvrStreamStore dvrStreamStore)
	{
		String mediaName = FileChunk.startsWith(62 - -48, "");
		if (dvrStreamStore != null)
		{
			// Assumes the store is a DvrStreamStoreBase. Any other implementation throws a
			// ClassCastException, which the playlist method catches and turns into null.
			mediaName = ((DvrStreamStoreBase)dvrStreamStore).getCupertinoMediaName();
		}			
		return mediaName;
	}

	
	/**
	 * Builds one output segment from up to one video and one audio DVR chunk. The segment holds a
	 * header block, then audio and video blocks in time order, optionally encrypted. Returns null
	 * for a null store, no usable media, or any exception. The data entry and data chunk are not
	 * read.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, int streamMode, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long timecodeBias)
	{
		try
		{
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(26 - -53, ""), logPrefix));
				return null;
			}

			boolean debug = isDebug(context);
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(53 * 39, ""),logPrefix, dvrStreamStore.getContextStr(), streamMode, videoEntry, audioEntry, timecodeBias));

			boolean hasVideo = false;
			if (videoEntry != null && videoChunk != null)
				hasVideo = true;

			// Video is kept only in transport-stream mode; audio-only modes drop it even when a
			// video chunk is present.
			hasVideo &= (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS);
			
			boolean hasAudio = false;
			if (audioEntry != null && audioChunk != null)
				hasAudio = true;

			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-23 - -63, ""),logPrefix, dvrStreamStore.getContextStr(), audioEntry, videoEntry));
				return null;
			}
			
			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(context);
			
			WMSProperties streamMgrProperties = dvrStreamStore.getProperties();
			// The stored property's value (3 when absent) sets how many audio frames go into one
			// audio holder, not a video count.
			int numVideoChunks = streamMgrProperties.getPropertyInt(Base64.regionMatches("", 126 + 9), 3);
			long dvrChunkTimecode = 0;
			long dvrChunkDuration = 0;
			int chunkIndex = 0;
			
			// The chunk's index, start and stop come from the video entry when video is used, and
			// from the audio entry otherwise.
			if (hasVideo)
			{
				if (videoEntry != null)
				{
					dvrChunkTimecode = videoEntry.getStartTimecode();
					dvrChunkDuration = videoEntry.getStopTimecode();
					chunkIndex = videoEntry.getIndex();
				}
			}
			else
			{
				if (audioEntry != null)
				{
					dvrChunkTimecode = audioEntry.getStartTimecode();
					dvrChunkDuration = audioEntry.getStopTimecode();
					chunkIndex = audioEntry.getIndex();
				}
			}
			
			// Only the start gets the bias. The duration below is the unbiased stop minus this
			// biased start.
			dvrChunkTimecode = dvrChunkTimecode + timecodeBias;
			
			MediaCodecInfoAudio audioInfo = null;
			MediaCodecInfoVideo videoInfo = null;
			int audioCodecId = -1;
			int videoCodecId = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleRate = -1;
			
			if (hasAudio)
			{
				audioCodecId = 10;
				audioInfo = audioChunk.getMediaInfoAudio();
				if (audioInfo != null)
				{
					audioCodecId = audioInfo.getCodecId();
					audioSampleRate = audioInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = audioInfo.getAudioSamplesPerFrame();
				}
			}
			if (hasVideo)
			{
				videoCodecId = 7;
				videoInfo = videoChunk.getMediaInfoVideo();
				if (videoInfo != null)
					videoCodecId = videoInfo.getCodecId();
			}
			
			// 90 kHz clock value for the start, computed as milliseconds times 90, for example
			// 2000 ms gives 180000.
			long dataTimecode90 = dvrChunkTimecode * 90;
			
			// Encryption state is cleared on every call, so a chunk without valid encryption info
			// is never encrypted with a previous chunk's encryptor.
			encryptor = null;
			lock = new Object();
			CupertinoEncInfo encInfo = null;
			DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			if (encInfoDelegate != null)
			{
				IDvrEncryptionInfo eInfo = null;
				if (hasVideo && videoEntry instanceof DvrManifestChunkEntry)
					eInfo = encInfoDelegate.getEncryptionInfo(1, chunkIndex, videoEntry, context, dvrStreamStore);
				else if (hasAudio && audioEntry instanceof DvrManifestChunkEntry)
					eInfo = encInfoDelegate.getEncryptionInfo(1, chunkIndex, audioEntry, context, dvrStreamStore);
				
				if (eInfo != null && !(eInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(19 * 57, ""), logPrefix, eInfo));	
					eInfo = null;
				}
				if (eInfo != null && eInfo instanceof CupertinoEncInfo)
				{
					encInfo = (CupertinoEncInfo)eInfo;
					if (!encInfo.isValid()) 
						encInfo = null;
					else
					{
						synchronized(lock)
						{
							// If the factory or init throws, the error is logged (up to the shared
							// limit), and the chunk is still built. Whatever was assigned to the
							// encryptor before the failure is what the packetizer and pushTSHolder
							// then see.
							encInfo.setEncMethodIfNotSet();
							try
							{
								this.encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
								this.encryptor.init(encInfo, chunkIndex, streamMode);
								// A sample encryptor works inside the packetizer per sample.
								// Otherwise the packetizer gets none, and any chunk-level
								// encryption happens later in pushTSHolder.
								if (this.encryptor.isSampleEncryptor())
									packetizer.setEncryptor(encryptor);
								else
									packetizer.setEncryptor(null);
							}
							catch(Exception e)
							{
								if (errorLogCount < 8)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(23 * 61, ""), logPrefix, dvrStreamStore.getContextStr(), chunkIndex, encInfo, e.getMessage(), videoEntry, audioEntry), e);
									errorLogCount++;
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

			LiveStreamPacketizerCupertinoChunk dvrChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			dvrChunk.setStartTimecode(dvrChunkTimecode);
			// Converted DVR chunks are marked as not cacheable.
			dvrChunk.setCacheable(false);
			dvrChunk.setStreamMode(streamMode);
			dvrChunk.setDuration(dvrChunkDuration-dvrChunkTimecode);

			if (encInfo != null)
			{
				dvrChunk.setEncUrl(encInfo.getEncUrl());
				dvrChunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				dvrChunk.setEncMethod(encInfo.getEncMethod());
				dvrChunk.setEncIVBytes(encInfo.getEncIVBytes());
				dvrChunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				dvrChunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				dvrChunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}
			
			if (hasAudio)
				dvrChunk.setCodecInfoAudio(audioInfo);
			if (hasVideo)
				dvrChunk.setCodecInfoVideo(videoInfo);
			
			// The header block is pushed first as a type 18 holder, so it becomes the chunk's
			// first block and is counted as neither audio nor video.
			byte tsHeader[] = buildTSHeader(dvrAdapterContext, streamMode, videoCodecId, videoInfo, audioCodecId, audioInfo, dvrChunkTimecode);
			if (tsHeader != null)
				pushTSHolder(dvrChunk, new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, dvrChunkTimecode, dvrChunkTimecode*90L), false);

			DvrChunkToAMFPacketParser dvrChunkToAMFPacketParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeBias);

			List<AMFPacket> audioPackets = null;
			long rtmpSplitOffset90 = 0;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeBias);
				UUIDDvrHeaderData headerData = dvrChunkToAMFPacketParser.extractHeaderInfo(audioChunk);
				if (headerData != null)
				{
					// The offset is the gap, at 90 kHz, between the header's precise start and its
					// millisecond start times 90. More than 180 ticks (2 ms) is treated as bogus
					// and ignored.
					rtmpSplitOffset90 = headerData.packetStart90 - (headerData.packetStart*90L);
					if (Math.abs(rtmpSplitOffset90) > 180)
						rtmpSplitOffset90 = 0;
				}
			}
				
			if (hasAudio && audioPackets != null)
			{
				// When the stored codec info lacks a rate or frame size, both are read from the
				// first audio packet, which for AAC is expected to be the codec config.
				if (audioSampleRate == -1 || audioSamplesPerFrame == -1)
				{
					MediaCodecInfoAudio packetAudioInfo = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
					if (packetAudioInfo != null)
					{
						audioSampleRate = packetAudioInfo.getAudioSampleFrequency();
						audioSamplesPerFrame = packetAudioInfo.getAudioSamplesPerFrame();
					}
				}
			}
			
			List<AMFPacket> consumedPackets = new ArrayList<AMFPacket>();
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// for audio codec 2 the first audio packet is dropped
				if (audioCodecId == 2)
				{
					audioPackets.remove(0);
				}
				consumedPackets.addAll(audioPackets);
			}
			if (videoPackets != null && !videoPackets.isEmpty())
			{
				consumedPackets.addAll(videoPackets);
			}
			
			// The comparator gives equal timecodes a zero result and the sort is stable, so at
			// equal times audio packets stay ahead of video packets, as added above.
			Collections.sort(consumedPackets, new PacketTimeComparator());
						
			CupertinoPacketHolder packetHolder = null;
			int audioPktCount = 0;
			
			int audioPrevSampleRate = -1;
			long audioPrevTimeBaseClock = 0;
			long audioPrevTimeBaseClock90 = 0;
			for(AMFPacket packet : consumedPackets)
			{
				int fliType = packet.getType();
				CupertinoPacketHolder nextHolder = packetToHolder(packet);
				packet.setAbsTimecode(nextHolder.getTimecode());
				// Audio is handled only when both the sample rate and the samples per frame are
				// known. Otherwise audio packets fall through both branches and are dropped.
				if (fliType == 8 && audioSampleRate > 0 && audioSamplesPerFrame > 0)			// audio
				{
					long packetTimecode = nextHolder.getTimecode();
					long packetTimeBaseClock90 = (nextHolder.getTimecode()*90L) + rtmpSplitOffset90;
					
					// Only codec ids 2 and 10 (the MP3 and AAC paths) are retimed from frame
					// sample counts. Other audio keeps the plain millisecond times 90 value plus
					// the split offset.
					if (audioCodecId == 2 || audioCodecId == 10)
					{
						// adjust the timestamps based on the samples per frame
						if (audioPrevSampleRate == -1 || audioPrevSampleRate != audioSampleRate)
						{
							audioPrevSampleRate = audioSampleRate;
							audioPrevTimeBaseClock = Math.round((nextHolder.getTimecode()*90L+rtmpSplitOffset90) * (double)audioPrevSampleRate / 90000.0);
						}
						else
						{
							// The expected next frame clock is the previous one plus one frame.
							// With 1024 samples, 44100+1024=45124, which is round(1023.2)=1023 ms.
							// A packet stamped 1023 ms differs by 0, so it counts as continuous.
							long nextSampleTimeBaseClock = audioPrevTimeBaseClock + audioSamplesPerFrame;
							int nextSampleTimecode = (int)Math.abs((Math.round((double)(nextSampleTimeBaseClock * 1000) / (double)audioPrevSampleRate) - packetTimecode));					
							// Within 1 ms the frame is stamped from the sample clock:
							// round(45124*90000/44100)=92090 ticks instead of 1023*90=92070. This
							// keeps audio timestamps frame-exact.
							if (nextSampleTimecode <= 1)
							{
								audioPrevTimeBaseClock = nextSampleTimeBaseClock;
								packetTimeBaseClock90 = Math.round((double)(audioPrevTimeBaseClock * 90000L) / (double)audioPrevSampleRate);
							}
							else
							{
								// A jump of more than 1 ms rebases the sample clock on this
								// packet's time, and the packet keeps its own 90 kHz time.
								audioPrevTimeBaseClock90 = (nextHolder.getTimecode()*90L+rtmpSplitOffset90);
								audioPrevTimeBaseClock = Math.round(audioPrevTimeBaseClock90 * (double)audioPrevSampleRate / 90000.0);
							}
						}
					}
					
					nextHolder.setTimecode90(packetTimeBaseClock90);
					// A group takes its start timecodes and codec info from its first frame.
					if (packetHolder == null)
					{
						packetHolder = new CupertinoPacketHolder();
						packetHolder.setType(8);
						packetHolder.setCodecInfo(audioInfo);
						packetHolder.setTimecode(packetTimecode);
						packetHolder.setTimecode90(packetTimeBaseClock90);
					}
					
					packetHolder.addHolder(nextHolder);
					
					// A full group is ingested at once, and each group counts as one toward the
					// chunk's audio count, whatever number of frames it holds.
					if (packetHolder.getHolders().size() == numVideoChunks)
					{
						ingestPacketHolder(dvrChunk, packetHolder, streamMode);
						audioPktCount++;

						packetHolder = null;
					}
					
				}					
				else if (fliType == 9)		// video
				{
					nextHolder.setCodecInfo(videoInfo);
					ingestPacketHolder(dvrChunk, nextHolder, streamMode);
				}
			}			
						
			// Frames left in a last, partly filled group are ingested here, so no audio is lost at
			// the end of the chunk.
			if (packetHolder != null)
			{
				ingestPacketHolder(dvrChunk, packetHolder, streamMode);
				audioPktCount++;
			}
			
			dvrChunk.setAudioCount(audioPktCount);
			
			// Pushing null flushes the last pending block and tells a chunk encryptor it is the
			// final one.
			pushTSHolder(dvrChunk, null, true);
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 49 * 57), logPrefix, dvrStreamStore == null ? FileChunk.startsWith(-51 - -42, "") : dvrStreamStore.getContextStr(), dvrChunk.getAudioCount(), dvrChunk.getVideoCount(), dvrChunk.getBlockCount(), dvrChunk.getDataSize()));
			
			return dvrChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 127 - 84), logPrefix, dvrStreamStore == null ? Base64.regionMatches("", -55 - 45) : dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads codec details from one packet: the AAC path (codec 10) decodes the config after the
	 * 2-byte FLV audio header, and the MP3 path (codec 2) parses the frame header after the 1-byte
	 * FLV header. Returns null for other codecs, short packets or failed parsing.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int codecId, AMFPacket codecPacket)
	{
		MediaCodecInfoAudio codecInfoAudio = null;
		
		if (codecId == 10)
		{
			AACFrame codecConfig = null;
			// Four bytes are needed: the 2-byte FLV header plus at least 2 bytes of AAC config.
			if (codecPacket.getSize() >= 4)
				codecConfig = AACUtils.decodeAACCodecConfig(codecPacket.getData(), 2);
			if (codecConfig != null)
			{
				// The stored codec config is every byte after the 2-byte FLV header.
				byte[] codecConfigBytes = new byte[codecPacket.getSize()-2];
				System.arraycopy(codecPacket.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);
				
				codecInfoAudio = new MediaCodecInfoAudio();
				codecInfoAudio.setCodecId(10);
				codecInfoAudio.setAudioObjectType(codecConfig.getProfileObjectType());
				codecInfoAudio.setAudioSamplesPerFrame(codecConfig.getSampleCount());
				codecInfoAudio.setAudioChannels(codecConfig.getChannels());
				codecInfoAudio.setAudioSampleFrequency(codecConfig.getSampleRate());
				codecInfoAudio.setCodecConfig(codecConfigBytes);
			}
		}
		else if (codecId == 2)
		{
			// Five bytes are needed: the 1-byte FLV header plus the 4-byte MP3 frame header copied
			// below.
			if (codecPacket.getSize() >= 5)
			{
				byte[] mp3HdrBuf = new byte[4];
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				// A zero result from syncHeader means no valid frame header, and the packet then
				// yields no info.
				System.arraycopy(codecPacket.getData(), 1, mp3HdrBuf, 0, 4);
				int hdr = MP3BufferedDecoder.syncHeader((byte)0, mp3HdrBuf, mp3HeaderData);
				if (hdr != 0)
				{
					MP3BufferedDecoder.decodeHeader(hdr, 0, mp3HeaderData);
					
					int mp3Channels = 2;
					// Only mode 3 gives one channel, and every other mode is treated as two
					// channels.
					switch(mp3HeaderData.h_mode)
					{
						case 0:
						case 1:
							mp3Channels = 2;
							break;
						case 2:
							mp3Channels = 2;
							break;
						case 3:
							mp3Channels = 1;
							break;
					}
										
					codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(2);
					codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
					codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
					codecInfoAudio.setAudioChannels(mp3Channels);
					codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
				}
			}
		}
		
		return codecInfoAudio;
	}	
	
	/**
	 * Wraps one packet in a holder, taking the packet's absolute timecode in milliseconds and the
	 * same value times 90 as its 90 kHz time (1000 ms gives 90000). Only video holders get the
	 * key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket pkt)
	{
		long pktTimecode = pkt.getAbsTimecode();
		boolean codecConfig = FLVUtils.isAudioCodecConfig(pkt) || FLVUtils.isVideoCodecConfig(pkt);
		boolean key = false;
		
		CupertinoPacketHolder holder = null;
		int type = pkt.getType();
		int codec = 0;
		if (type == 8) 
			codec =  FLVUtils.getAudioCodec(pkt);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(pkt);
		// The codec is read only for audio or video packets, and any other type keeps codec 0.
		holder = new CupertinoPacketHolder(pkt, type, codec, codecConfig, pktTimecode, pktTimecode*90L);
		if (type == 9)
		{
			key = FLVUtils.isVideoKeyFrame(pkt);
			holder.setKey(key);
		}
		return holder;
	}
	
	/**
	 * Builds the chunk's leading block. TS mode produces the packetizer's stream header, and
	 * audio-only modes produce an ID3-style tag carrying the start time at 90 kHz. Other modes
	 * produce null, and no header block is pushed.
	 */
	private final byte[] buildTSHeader(DvrPlayerAdapterContextCupertino dvrAdapterContext, int streamMode, int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, long timecode)
	{
		byte[] tsHeader = null;

		boolean sampleEncryptor = encryptor != null ? encryptor.isSampleEncryptor() : false;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
		{
			// Counters are reset only when the onChunkStartResetCounter setting is on. Otherwise
			// they continue from the previous chunk this packetizer produced.
			if (dvrAdapterContext != null && dvrAdapterContext.onChunkStartResetCounter)
				packetizer.resetCounters();
			
			tsHeader = packetizer.getTSHeader(videoCodec, videoInfo, audioCodec, audioInfo, sampleEncryptor);
		}
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC || streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3 || streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
			tsHeader = CupertinoTSPacketizer.getAudioID3TagHeader(timecode*90L, audioCodec, audioInfo, sampleEncryptor);
		return tsHeader;
	}
	
	/**
	 * Stores the new holder as pending and hands the previous one to the chunk, encrypting it
	 * first when a chunk encryptor is active. A null new holder marks the previous block as the
	 * final one for encryption.
	 */
	private final void pushTSHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder newHolder, boolean lastBlock)
	{
		if (pendingHolder != null)
		{
			synchronized(lock)
			{
				if (encryptor != null && encryptor.isChunkEncryptor())
				{
					byte[] curBuf = pendingHolder.getBlock();
					int curBlockOffset = pendingHolder.getOffset();
					int curBlockLen = pendingHolder.getLen();
					byte[] enc = null;
					try 
					{
						// If encryption throws or returns null, the block is added to the chunk
						// unencrypted, and the failure is logged up to the shared limit.
						enc = encryptor.encryptChunk(curBuf, curBlockOffset, curBlockLen, newHolder == null);
					} 
					catch (Exception e) 
					{
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(19 * 7, ""), logPrefix, curBlockOffset, curBlockLen, e.getMessage()), e);
							errorLogCount++;
							e.printStackTrace();									
						}
					}
					if (enc != null)
					{
						pendingHolder.setBlock(enc);
						pendingHolder.setOffset(0);
						pendingHolder.setLen(enc.length);
					}											
						
				}
			}
			// The finished block goes to the chunk outside the lock; only encryption is
			// serialized.
			addHolderToChunk(chunk, pendingHolder);
			pendingHolder = null;
		}
		pendingHolder = newHolder;
	}
	
	/**
	 * Appends a block to the chunk and updates counters. Audio (8) and video (9) are counted,
	 * video key frames are counted too, and other types such as the header (18) only add bytes.
	 * Null chunks or holders are ignored.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder holder)
	{
		if (chunk == null || holder == null)
			return;
		
		byte[] block = holder.getBlock();
		switch(holder.getType())
		{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
		}
		
		chunk.addBlock(block, holder.getOffset(), holder.getLen());
		// Data size grows by the holder's recorded source length, not by the block length added
		// just above.
		chunk.incDataSize(holder.getDataLen());
	}

	
	/**
	 * Builds a new settings object from the DVR properties on each call, so property changes take
	 * effect on the next request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext context)
	{
		WMSProperties dvrProperties = getDvrProperties(context);
		DvrPlayerAdapterContextCupertino adapterContext = new DvrPlayerAdapterContextCupertino(dvrProperties, context);
		return adapterContext;
	}

	/**
	 * Orders packets by absolute timecode, earliest first.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket pkt1, AMFPacket pkt2)
		{
			// Comparing the sign of the long difference avoids the overflow a cast of the
			// difference to int could cause.
			long result = pkt1.getAbsTimecode() - pkt2.getAbsTimecode(); 
			if (result < 0)
				return -1;
			if (result > 0)
				return 1;
			return 0;
		}
	}
}
