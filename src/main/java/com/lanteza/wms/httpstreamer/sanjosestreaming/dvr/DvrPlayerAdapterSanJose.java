/*
 * Converts recorded DVR streams into what an HTTP client of this streamer fetches: a binary abst
 * bootstrap atom with fragment timing, playlist text for one stream or a multi-bitrate set, and
 * the media chunks themselves. The playlist and bootstrap methods pull manifest entries through
 * the base class's getEntries and dvrEntriesToShiftedEntries, read settings from a fresh
 * DvrPlayerAdapterContextSanJose on every call, and write timescale, sizes, durations and bitrates
 * into fixed layouts. convertDvrChunks takes stored audio, video and data chunks, turns them into
 * AMF packets, wraps each packet in a holder, encrypts it when an encryptor is present and appends
 * it to a LiveStreamPacketizerSanJoseChunk. The only state kept between calls is the encryptor and
 * the bootstrap sequence counter, which goes up by one for each bootstrap built.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * Class key passed to every WMSLoggerFactory lookup in this class.
	 */
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, encryptAndAddHolder sends every holder block through it before the block
	 * joins the chunk; when null, blocks are added as they are.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Goes into the sequence number field of each bootstrap atom and is incremented after use, so
	 * successive bootstraps from one adapter carry 0, 1, 2 and so on.
	 */
	private int sequenceNumber = 0;

	/**
	 * Starts from the base class's debug setting and lets a boolean property in the application
	 * context's properties override it; that base value is also the default when the property is
	 * absent, and a null context keeps it unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debugLog = super.isDebug(appContext);
		if (appContext != null)
			debugLog = appContext.getProperties().getPropertyBoolean(Base64.regionMatches("", -19 - -55), debugLog);
		return debugLog;
	}

	/**
	 * Turns a packet holder into an RTMP-format block, wraps it in a SanJoseTSHolder and hands it
	 * to encryptAndAddHolder. Audio (8) and video (9) holders flagged as codec configuration are
	 * dropped here; the config holders made by generateVideoConfigHolder and
	 * generateAudioConfigHolder are built with that flag false, so they get through. Data and
	 * other types go through whatever their flag. When holderToRTMPBlock returns null, the packet
	 * is silently left out.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder tsh = null;
		// 8 = audio, 9 = video
		if (packetHolder.getType() == 8)
		{
			if (packetHolder.isCodecConfig())
				return;

			byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (rtmpBlock != null)
			{
				tsh = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, packetHolder.getTimecode());

				// The data length records the original payload size, which addHolderToChunk adds
				// to the chunk's data size separately from the block length.
				tsh.setDataLen(packetHolder.getDataLen());

				encryptAndAddHolder(chunk, tsh);
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (packetHolder.isCodecConfig())
				return;

			byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (rtmpBlock != null)
			{
				tsh = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, packetHolder.getTimecode());

				tsh.setDataLen(packetHolder.getDataLen());

				// Only video holders get the key-frame flag, and addHolderToChunk counts key
				// frames from it.
				if (packetHolder.getType() == 9)
					tsh.setKey(packetHolder.isKey());

				encryptAndAddHolder(chunk, tsh);
			}
		}
		else
		{
			byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (rtmpBlock != null)
			{
				tsh = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, packetHolder.getTimecode());

				tsh.setDataLen(packetHolder.getDataLen());

				encryptAndAddHolder(chunk, tsh);
			}
		}
	}

	/**
	 * When an encryptor is present, swaps the holder's block for the encrypted copy before it is
	 * added; if encryptChunk returns null, the plain block is kept. A null holder is ignored, so
	 * nothing reaches the chunk.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder sanJoseTSHolder)
	{
		if (sanJoseTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] tmpBlock = sanJoseTSHolder.getBlock();
				int tmpOffset = sanJoseTSHolder.getOffset();
				int tmpLen = sanJoseTSHolder.getLen();

				byte[] encryptedBlock = encryptor.encryptChunk(tmpBlock, tmpOffset, tmpLen, true);
				if (encryptedBlock != null)
				{
					// The replacement block starts at offset 0 and its full length is used, since
					// the encrypted length may differ from the plain length.
					sanJoseTSHolder.setBlock(encryptedBlock);
					sanJoseTSHolder.setOffset(0);
					sanJoseTSHolder.setLen(encryptedBlock.length);
				}
			}

			addHolderToChunk(chunk, sanJoseTSHolder);
		}
	}
	
	/**
	 * Counts audio holders (type 8), video holders (type 9) and video key frames on the chunk.
	 * Other types, such as the data holders of type 18, only add their block. A null chunk means
	 * nothing is recorded.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder sanJoseTSHolder)
	{
		if (chunk != null)
		{
			byte[] tmpBlock = sanJoseTSHolder.getBlock();

			switch (sanJoseTSHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (sanJoseTSHolder.isKey())
						chunk.incVideoKeyCount();
					break;
			}

			chunk.addBlock(tmpBlock, sanJoseTSHolder.getOffset(), sanJoseTSHolder.getLen());
			
			// Adds the payload length carried on the holder, not the length of the possibly
			// encrypted block.
			chunk.incDataSize(sanJoseTSHolder.getDataLen());
		}
	}
	
	/**
	 * Builds the bootstrap for one rendition of a multi-bitrate set. It looks up this stream's
	 * alignment entry so its shifted entries line up with the other renditions, converts the
	 * request to the manifest's DVR time scale and asks getEntries for records with false as the
	 * third argument, where getPlaylistAbst passes true. A missing store, missing manifest, empty
	 * record list or any exception gives null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpPlayerContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
    	try
    	{
    		if (dvrStreamStore == null)
    		{
    			return null;
    		}
    		
    		DvrPlaylistAlignmentEntry alignmentEntry = null;
    		if (playlistAlignment != null)
    			alignmentEntry = playlistAlignment.get(dvrStreamStore.getStreamName());
    		
			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
			if (dvrManifest == null)
			{
				return null;
			}

			List<DvrManifestEntry> dvrRecords = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), request), false);
			if (dvrRecords == null || dvrRecords.isEmpty())
			{
				return null;
			}
			
			// The store's stream name is written into the bootstrap as its name string.
			return buildPlaylistAbst(httpPlayerContext, dvrStreamStore, dvrRecords, dvrStreamStore.getStreamName(), request, alignmentEntry);
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 1013 / 179), FileChunk.startsWith(489 / 88, ""), dvrStreamStore.getContextStr()), ex);
    		ex.printStackTrace();
    		
    		return null;
    	}
	}

	/**
	 * Single-stream version of the bootstrap: the same lookup as getMultiBitratePlaylistAbst but
	 * with true passed to getEntries and no alignment entry, so entries are shifted without
	 * cross-rendition alignment. Returns null on a missing store, manifest or records, and on any
	 * exception.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request)
	{
		try
		{
			if (dvrStreamStore == null)
			{
				return null;
			}
			
			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
			if (dvrManifest == null)
			{
				return null;
			}

			List<DvrManifestEntry> dvrRecords = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), request), true);
			if (dvrRecords == null || dvrRecords.isEmpty())
			{
				return null;
			}
			
			return buildPlaylistAbst(appContext, dvrStreamStore, dvrRecords, dvrStreamStore.getStreamName(), request, null);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(68 - 13, ""), FileChunk.startsWith(-37 - -25, ""), dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
			
			return null;
		}
	}

	/**
	 * Writes the bootstrap atom in a single pass. The buffer is sized up front from the field
	 * layout, then the container header and its fields are written, then a first child atom
	 * holding one segment entry, then a second child atom holding fragment run entries. Each
	 * atom's size is backfilled with writeAtomSize once its contents are in place. All times
	 * arrive in milliseconds and are multiplied by offsetRatio so that they are in the timescale
	 * written into the atom.
	 */
	private final byte[] buildPlaylistAbst(IHTTPStreamerApplicationContext httpPlayerContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrRecords, String streamName, DvrPlaylistRequest request, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		boolean isDebug = isDebug(httpPlayerContext);

		if (CollectionUtils.isEmpty(dvrRecords) || dvrStreamStore == null)
		{
			return null;
		}
				
		DvrPlayerAdapterContextSanJose sanJoseContext = createContext(httpPlayerContext);
		// Milliseconds-to-timescale factor, with the timescale being maxBufferSize units per
		// second: a timescale of 1000 gives 1.0 and leaves milliseconds unchanged, while 90000
		// gives 90, turning 2000 ms into 180000.
		double offsetRatio = sanJoseContext.maxBufferSize * 1.0 / 1000.0; 
		
		// Shifted entries carry start and stop times in milliseconds after any alignment; an empty
		// list ends the build with null.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpPlayerContext, dvrStreamStore, dvrRecords, request, alignmentEntry);
		int totalSegments = shiftedEntries.size();
		
		if (totalSegments <= 0)
			return null;
		
		// The bootstrap is marked live only when the request asks for live and the store is also
		// still live.
		boolean isLiveStream = request.isLiveRequest();
		if (dvrStreamStore != null)
			isLiveStream = isLiveStream && dvrStreamStore.isLive();

		// Exactly one segment is written, and it claims every fragment.
		int segmentNumber = 1;
		long startOffset = -1;
		long endOffset = -1;

		SanJoseRandomAccessBuffer racf = null;
		
		try
		{
			String bootstrapName = streamName;
			String profileVersion = FileChunk.startsWith(18 + 39, "");
			String urlAuthData = "";
			String movieId = "";
			String movieTimescale = "";
			String movieDuration = "";
			
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(totalSegments - 1);
				
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(77 - 63, ""), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(505 / 76, ""), lastEntry));
			}
			
			// The atom's max time is the start of the last shifted entry, not its stop.
			long maxTimeMs = lastEntry.start;
			
			// Exact byte count: fixed-width fields, each string measured by getABSTStringLength, 8
			// bytes per segment entry (id and fragment count) and 16 per fragment entry (4-byte
			// id, 8-byte start, 4-byte duration). buildFragmentEntries yields at most one entry
			// per shifted entry, so totalSegments << 4 is an upper bound; 10 shifted entries
			// reserve 160 bytes even if only 2 run entries are written.
			int bufferSize = 0;
			
			bufferSize += 8; // atom size and type
			bufferSize += 4; // version and flags
			bufferSize += 4; // sequence number
			bufferSize += 1; // type flags
			bufferSize += 4; // time scale
			bufferSize += 8; // max time
			bufferSize += 8; // total duration
			bufferSize += SanJoseUtilities.getABSTStringLength(bootstrapName);
			bufferSize += 1; // single byte field
			bufferSize += 1; // single byte field
			bufferSize += 1; // single byte field
			bufferSize += SanJoseUtilities.getABSTStringLength(profileVersion);
			bufferSize += SanJoseUtilities.getABSTStringLength(urlAuthData);
			bufferSize += SanJoseUtilities.getABSTStringLength(movieId);
			bufferSize += 1; // first child atom count
			bufferSize += 8; // first child atom size and type
			bufferSize += 4; // version and flags
			bufferSize += 1; // single byte field
			bufferSize += SanJoseUtilities.getABSTStringLength(movieTimescale);
			bufferSize += 4; // segment entry count
			bufferSize += (segmentNumber << 3); // segment entries
			bufferSize += 1; // second child atom count
			bufferSize += 8; // second child atom size and type
			bufferSize += 4; // version and flags
			bufferSize += 4; // time scale
			bufferSize += 1; // single byte field
			bufferSize += SanJoseUtilities.getABSTStringLength(movieDuration);
			bufferSize += 4; // fragment entry count
			bufferSize += (totalSegments << 4); // fragment entries

			racf = new SanJoseRandomAccessBuffer(bufferSize);

			// Scratch arrays reused for every fixed-width field; intBytes is also written as the
			// 4-byte placeholder for each atom size.
			byte[] intBytes = new byte[4];
			byte[] longBytes = new byte[8];
			
			// Records where the container's size field begins so writeAtomSize can fill it in
			// after both children are written.
			long abstContainerAtomSizeOffset = racf.getFilePointer();

			// Container atom
			// Size
			racf.write(intBytes); // backfill
			// Type
			racf.write(FileChunk.startsWith(17 - -14, "").getBytes());

			// Version : 8
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			racf.write(intBytes, 0, 1);
			// Flags : 24
			BufferUtils.longToByteArray(0, intBytes, 0, 3);
			racf.write(intBytes, 0, 3);
			
			// Sequence number : 32
			BufferUtils.intToByteArray(sequenceNumber++, intBytes, 0, 4);
			racf.write(intBytes);
			
			// Atom Payload
			
			int profile = 0;
			boolean doLiveFlag = true;
			// Profile goes in the top two bits, 0x20 marks live and 0x01 follows doLiveFlag; with
			// profile 0 and the flag set, a live stream gives 0x21 and a recorded one 0x01.
			int type = (profile << 6) + (isLiveStream ? 0x20 : 0x00) + (doLiveFlag ? 0x01 : 0x00);
			
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 12 - -15), profile, isLiveStream, doLiveFlag, type));
			}
			
			// Type : 8
			BufferUtils.intToByteArray(type, intBytes, 0, 1);
			racf.write(intBytes, 0, 1);
			
			// Time Scale : 32
			long timeScaleMs = sanJoseContext.maxBufferSize;
			// Only the low 4 bytes of the long are written, matching the 32-bit timescale field.
			BufferUtils.longToByteArray(timeScaleMs, longBytes, 0, 4);
			racf.write(longBytes, 0, 4);
			
			// With an entry starting at 60000 ms and a ratio of 1.0, the written max time is
			// 60000.
			long maxTimeScaled = Math.round(offsetRatio * maxTimeMs);
			BufferUtils.longToByteArray(maxTimeScaled, longBytes, 0, 8);
			racf.write(longBytes);
			
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 235 / 44), maxTimeScaled));
			}
			
			// Total Duration : 64
			long totalDurationScaled = 0;
			
			BufferUtils.longToByteArray(totalDurationScaled, longBytes, 0, 8);
			racf.write(longBytes);
			
			// Each string is written as its bytes followed by a zero terminator, the same form
			// used for the profile, auth data, movie id, timescale and duration strings below.
			racf.write(bootstrapName.getBytes());
			racf.write(0);
			
			// These single bytes are the three one-byte fields counted in the buffer size, written
			// with fixed values.
			racf.write(1);
			
			racf.write(0);
			
			racf.write(1);
			
			racf.write(profileVersion.getBytes());
			racf.write(0);
			
			racf.write(urlAuthData.getBytes());
			racf.write(0);
			
			racf.write(movieId.getBytes());
			racf.write(0);
			
			// First child atom count
			racf.write(1);
			
			// Start of the first child atom, whose size is backfilled once its segment entries are
			// written.
			long abstadrmContainerAtomSizeOffset = racf.getFilePointer();
			
			// First child atom
			// Size
			racf.write(intBytes); // backfill
			// Type
			racf.write(Base64.regionMatches("", 35 - 41).getBytes());
			
			// Version : 8
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			racf.write(intBytes, 0, 1);
			// Flags : 24
			BufferUtils.longToByteArray((doLiveFlag) ? 1 : 0, intBytes, 0, 3);
			racf.write(intBytes, 0, 3);
			
			racf.write(1);
			
			racf.write(movieTimescale.getBytes());
			racf.write(0);
			
			// Segment entry count : 32
			BufferUtils.longToByteArray(segmentNumber, intBytes, 0, 4);
			racf.write(intBytes);
			
			// Segment entries: id and fragment count
			int segmentId = 1;
			// segmentNumber is 1, so this writes a single entry: segment id 1 holding
			// totalSegments fragments.
			for (int i = 0; i < segmentNumber; i++)
			{
				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(19 * 5, ""), i, segmentId, totalSegments));
				}

				BufferUtils.longToByteArray(segmentId, intBytes, 0, 4);
				racf.write(intBytes);

				BufferUtils.longToByteArray(totalSegments, intBytes, 0, 4);
				racf.write(intBytes);

				segmentId++;
			}
			
			// Fill in first child atom size
			racf.writeAtomSize(abstadrmContainerAtomSizeOffset);

			// Second child atom count
			racf.write(1);

			long abstsrlContainerAtomSizeOffset = racf.getFilePointer();

			// Second child atom
			// Size
			racf.write(intBytes); // backfill
			// Type
			racf.write(Base64.regionMatches("", 5 - 42).getBytes());
			
			// Version : 8
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			racf.write(intBytes, 0, 1);
			// Flags : 24
			BufferUtils.longToByteArray((doLiveFlag) ? 1 : 0, intBytes, 0, 3);
			racf.write(intBytes, 0, 3);
			
			// Time Scale : 32
			BufferUtils.intToByteArray(sanJoseContext.maxBufferSize, intBytes, 0, 4);
			racf.write(intBytes);		

			racf.write(1);
			
			racf.write(movieDuration.getBytes());
			racf.write(0);
			
			// The context's retryCount serves as the allowed drift in milliseconds between
			// fragment durations before a new run entry starts.
			FragmentEntries fragmentEntries = buildFragmentEntries(shiftedEntries, sanJoseContext.retryCount);
			
			// Fragment Entry Count : 32
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), intBytes, 0, 4);
			racf.write(intBytes);			

			// Populate fragment entries
			for (FragmentEntry fe : fragmentEntries.entries)
			{
				// Id : 32
				BufferUtils.longToByteArray(fe.id, intBytes, 0, 4);
				racf.write(intBytes);

				// First Fragment Timestamp : 64
				long scaledStartTime = Math.round(offsetRatio * fe.startTime);
				
				int scaledDuration = (int) (Math.round((offsetRatio * fe.duration)));
				
				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(555 / 143, ""), fe.id, fe.startTime, scaledStartTime, fe.duration, scaledDuration));
				}
				
				BufferUtils.longToByteArray(scaledStartTime, longBytes, 0, 8);
				racf.write(longBytes);

				// First Fragment Duration : 32
				BufferUtils.intToByteArray(scaledDuration, intBytes, 0, 4);
				racf.write(intBytes);
			}

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 63 * 47), fragmentEntries.totalDuration));
			}

			// Fill in second child atom size
			racf.writeAtomSize(abstsrlContainerAtomSizeOffset);

			// Fill in container atom size 
			racf.writeAtomSize(abstContainerAtomSizeOffset);
			
			// The buffer is closed before toArray reads its bytes below.
			racf.close();		
		}
		catch(Exception ex)
		{
			// Any failure while writing ends the build with null instead of a partial atom.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(84 - 1, ""), FileChunk.startsWith(41 * 49, ""), streamName), ex);
			ex.printStackTrace();
			
			return null;
		}
		
		if (racf != null)
		{
			ABSTData abstData = new ABSTData();
			
			abstData.bytes = racf.toArray();
			abstData.startOffset = startOffset;
			abstData.endOffset = endOffset;
		}
		
		return racf.toArray();
	}

	/**
	 * Pairs bootstrap bytes with start and end offsets; both offsets default to -1.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long startOffset = -1;
		long endOffset = -1;
	}
	
	/**
	 * Video width and height in pixels; the constructor takes height first. Zero in either field
	 * means unknown, and callers only emit dimensions when both are positive.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;

		DimensionHolder(int _height, int _width)
		{
			height = _height;
			width = _width;
		}
	}

	/**
	 * Run entries plus the sum of every shifted entry's duration, including entries that did not
	 * open a new run.
	 */
	protected class FragmentEntries
	{
		public long totalDuration;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		
		@Override
		public String toString()
		{
			return String.format(Base64.regionMatches("", -8 + 59), entries.size(), totalDuration); 
		}
	}
	
	/**
	 * One run entry: the 1-based id of the fragment that opens the run, its start in milliseconds
	 * and its duration in milliseconds. Following fragments belong to the same run until the next
	 * entry, because buildFragmentEntries only adds an entry when the duration changes.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.startsWith(12 + 11, ""), id, startTime, duration); 
		}
	}
	
	/**
	 * Groups consecutive shifted entries into runs of roughly equal duration. With allowedDrift 50
	 * and durations 4000, 4010, 4000, 6000, entries are made only for the first (4000) and the
	 * last (6000), and totalDuration is 18010.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int allowedDrift)
	{
		FragmentEntries fEntries = new FragmentEntries();
		
		long totalDuration = 0;
		
		long lastDuration = -1;
		
		for (DvrMbrShiftedEntry mbr : shiftedEntries)
		{
			// Shifted entry times are in milliseconds, so the duration is too.
			long duration = mbr.stop - mbr.start;
			
			totalDuration += duration;
			
			// A new entry is only needed when the duration changes beyond the allowed drift
			if (lastDuration == -1 || Math.abs(duration - lastDuration) > allowedDrift)
			{
				long startTime = mbr.start;
				
				// Shifted entry indexes count from zero, and fragment ids from one.
				FragmentEntry fragmentEntry = new FragmentEntry(mbr.index + 1, startTime, duration);
				
				fEntries.entries.add(fragmentEntry);
			
				lastDuration = duration;
			}
		}
		
		fEntries.totalDuration = totalDuration;
		
		return fEntries;
	}
	
	/**
	 * Assembles one media chunk from stored video, audio and data chunks. The chunk receives, in
	 * this order: an 8-byte header block, a generated video config, a generated audio config, the
	 * video packets, the audio packets and the data packets, each through addPacketHolder. The
	 * header's size field is then backfilled. Returns null when the store is missing or neither
	 * audio nor video has both an entry and a chunk.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int chunkIndex, DvrManifestEntry videoDvrEntry, DvrChunk videoTagChunk, DvrManifestEntry audioDvrEntry, DvrChunk audioTagChunk, DvrManifestEntry dataDvrEntry, DvrChunk dataTagChunk, long timeOffset)
	{
		if (dvrStreamStore == null)
		{
			return null;
		}

		boolean isDebug = isDebug(appContext);
		
		if (isDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(102 + 61, ""), FileChunk.startsWith(710 / 144, ""), dvrStreamStore.getContextStr(), chunkIndex, videoDvrEntry, audioDvrEntry, dataDvrEntry, timeOffset));
		}
		
		boolean hasVideo = false;
		boolean hasAudio = false;
		
		// A track counts as present only when both its manifest entry and its tag chunk are given.
		if (videoDvrEntry == null || videoTagChunk == null)
		{
			hasVideo = false;
		}
		else
		{
			hasVideo = true;
		}

		if (audioDvrEntry == null || audioTagChunk == null)
		{
			hasAudio = false;
		}
		else
		{
			hasAudio = true;
		}
		
		if (!hasAudio && !hasVideo)
		{
			return null;
		}

		boolean hasDataEntry = false;
		if (dataDvrEntry == null || dataTagChunk == null)
		{
			hasDataEntry = false;
		}
		else
		{
			hasDataEntry = true;
		}

		int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;
		
		long startTimecode = 0;
		long stopTimecode = 0;
		
		// Chunk timing comes from the video entry when video is present, otherwise from audio; the
		// data entry never sets timing. With start 10000 and stop 14000, the duration is 4000 ms.
		if (hasVideo)
		{
			if (videoDvrEntry != null)
			{
				startTimecode = videoDvrEntry.getStartTimecode();
				stopTimecode = videoDvrEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioDvrEntry != null)
			{
				startTimecode = audioDvrEntry.getStartTimecode();
				stopTimecode = audioDvrEntry.getStopTimecode();
			}
		}

		long durationMs = 0;
				
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		
		durationMs = stopTimecode - startTimecode;

		// The chunk's start is moved by timeOffset, the same offset given to the packet parsers
		// below.
		chunk.setStartTimecode(startTimecode + timeOffset);
		// Chunks built here are marked non-cacheable, with no encryption URL or repeater bytes.
		chunk.setCacheable(false);
		
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		
		chunk.setStreamMode(streamMode);
		
		chunk.setDuration(durationMs);

		if (audioTagChunk != null)
		{
			MediaCodecInfoAudio mediaInfo = audioTagChunk.getMediaInfoAudio();
			chunk.setCodecInfoAudio(mediaInfo);
		}
		
		if (videoTagChunk != null)
		{
			MediaCodecInfoVideo mediaInfo = videoTagChunk.getMediaInfoVideo();
			chunk.setCodecInfoVideo(mediaInfo);
		}

		// The first 4 bytes are filled in with the chunk size at the end
		byte[] tmpBlock = new byte[8];
		
		System.arraycopy(Base64.regionMatches("", 61 * 49).getBytes(), 0, tmpBlock, 4, 4);

		// The header must be the first block added so that getBlockList().get(0) finds it for the
		// size backfill.
		encryptAndAddHolder(chunk, new SanJoseTSHolder(18, -1, tmpBlock, 0, tmpBlock.length, startTimecode + timeOffset));
		
		// Each list starts empty so the later checks work when the matching chunk is absent.
		List<AMFPacket> videoAMFPackets = new ArrayList<AMFPacket>();
		if (videoTagChunk != null)
		{
			videoAMFPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoTagChunk, timeOffset);
		}

		List<AMFPacket> audioAMFPackets = new ArrayList<AMFPacket>();
		if (audioTagChunk != null)
		{
			audioAMFPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioTagChunk, timeOffset);
		}
		
		List<AMFPacket> dataAMFPackets = new ArrayList<AMFPacket>();
		if (dataTagChunk != null)
		{
			dataAMFPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataTagChunk, timeOffset);
		}
				
		// The first video packet is used only as the source for the generated config holder; the
		// loop below starts at index 1, so that packet is not added itself.
		if (videoAMFPackets != null && !videoAMFPackets.isEmpty())
		{
			AMFPacket videoAMFPacket = videoAMFPackets.get(0);
			SanJosePacketHolder packetHolder = generateVideoConfigHolder(startTimecode + timeOffset, videoAMFPacket);
			if (packetHolder != null)
			{
				addPacketHolder(chunk, packetHolder);
			}
		}
		
		// Same treatment for audio: packet 0 feeds generateAudioConfigHolder and the audio loop
		// starts at 1.
		if (audioAMFPackets != null && !audioAMFPackets.isEmpty())
		{
			AMFPacket audioAMFPacket = audioAMFPackets.get(0);
			SanJosePacketHolder packetHolder = generateAudioConfigHolder(startTimecode + timeOffset, audioAMFPacket);
			if (packetHolder != null)
			{
				addPacketHolder(chunk, packetHolder);
			}
		}

		if (videoAMFPackets != null && !videoAMFPackets.isEmpty())
		{
			for (int i = 1; i < videoAMFPackets.size(); i++)
			{
				AMFPacket amfPacket = videoAMFPackets.get(i);
				// timeOffset was already passed to the parser, so no further offset is added here.
				SanJosePacketHolder packetHolder = buildPacketHolder(amfPacket, 0);
				addPacketHolder(chunk, packetHolder);
			}
		}

		if (audioAMFPackets != null && !audioAMFPackets.isEmpty())
		{
			for (int i = 1; i < audioAMFPackets.size(); i++)
			{
				AMFPacket amfPacket = audioAMFPackets.get(i);
				SanJosePacketHolder packetHolder = buildPacketHolder(amfPacket, 0);
				addPacketHolder(chunk, packetHolder);
			}
		}

		if (dataAMFPackets != null && !dataAMFPackets.isEmpty())
		{
			// Data packets start at index 0 because no config holder is generated from them.
			for (int i = 0; i < dataAMFPackets.size(); i++)
			{
				AMFPacket amfPacket = dataAMFPackets.get(i);
				SanJosePacketHolder packetHolder = buildPacketHolder(amfPacket, 0);
				addPacketHolder(chunk, packetHolder);
			}
		}

		// Runs after every block is added, so chunk.getSize() counts all of them; the total goes
		// into the first 4 bytes of the header block.
		LiveStreamingSanJoseBlock firstBlock = chunk.getBlockList().get(0);
		
		BufferUtils.longToByteArray(chunk.getSize(), firstBlock.getBuffer(), firstBlock.getOffset(), 4);
		
		if (isDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", -18 - 22), FileChunk.startsWith(35 * 51, ""), dvrStreamStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
		}

		return chunk;
	}
	
	/**
	 * Produces an H.264 configuration tag when the given packet decodes as H.264 with codec info
	 * and a codec config. In this class, codec info is attached by buildPacketHolder only to
	 * config packets whose avcC decodes. The new tag is 0x17 (key frame, AVC), 0 (AVC sequence
	 * header), three zero composition-time bytes, then the avcC. Its config flag is false, so
	 * addPacketHolder keeps it. Returns null in every other case.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket headerVideoAMFPacket)
	{
		SanJosePacketHolder packetHolder = null;

		SanJosePacketHolder tempPacketHolder = buildPacketHolder(headerVideoAMFPacket, 0);
		// 7 = H.264
		if (tempPacketHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo mediaInfo = (MediaCodecInfoVideo)tempPacketHolder.getCodecInfo();
			if (mediaInfo != null)
			{
				byte[] codecConfig = mediaInfo.getCodecConfig();
				if (codecConfig != null)
				{
					// 5 extra bytes for the FLV video header; bytes 2 to 4 keep the array's zero
					// initial value.
					byte[] buff = new byte[codecConfig.length + 5];
					buff[0] = 0x17;
					buff[1] = 0;
					System.arraycopy(codecConfig, 0, buff, 5, codecConfig.length);
					AMFPacket amfPacket = new AMFPacket(9, 0, buff.length);
					amfPacket.setAbsTimecode(timecode);
					amfPacket.addData(buff, 0, buff.length);
					packetHolder = new SanJosePacketHolder(amfPacket, 9, 7, false, timecode);
				}
			}
		}
		return packetHolder;
	}
	
	/**
	 * Produces an AAC configuration tag the same way. 0xAF is the FLV audio header for AAC at 44
	 * kHz, 16-bit, stereo, and the following 0 marks the AAC sequence header before the
	 * AudioSpecificConfig. Returns null unless the packet is AAC with codec info and config bytes.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket headerAudioAMFPacket)
	{
		SanJosePacketHolder packetHolder = null;
		
		SanJosePacketHolder tempPacketHolder = buildPacketHolder(headerAudioAMFPacket, 0);
		// 10 = AAC
		if (tempPacketHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio mediaInfo = (MediaCodecInfoAudio)tempPacketHolder.getCodecInfo();
			if (mediaInfo != null)
			{
				byte[] codecConfig = mediaInfo.getCodecConfig();
				if (codecConfig != null)
				{
					byte[] buff = new byte[codecConfig.length + 2];
					buff[0] = (byte)0xAF;
					buff[1] = 0;
					System.arraycopy(codecConfig, 0, buff, 2, codecConfig.length);
					AMFPacket amfPacket = new AMFPacket(8, 0, buff.length);
					amfPacket.setAbsTimecode(timecode);
					amfPacket.addData(buff, 0, buff.length);
					packetHolder = new SanJosePacketHolder(amfPacket, 8, 10, false, timecode);
				}
			}
		}
					
		return packetHolder;
	}
	
	/**
	 * Reads the FLV flags of an AMF packet into a holder: type, codec, config flag, key flag and
	 * absolute timecode plus offset. For H.264 and AAC config packets it also decodes the
	 * configuration and attaches a MediaCodecInfo carrying the bare config bytes.
	 */
	private final SanJosePacketHolder buildPacketHolder(AMFPacket amfPacket, long offset)
	{
		long timecode = amfPacket.getAbsTimecode(); 

		boolean isConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);

		boolean isKey = FLVUtils.isVideoKeyFrame(amfPacket);
		
		int type = amfPacket.getType();
		
		// Codec stays 0 for any type other than audio (8) or video (9).
		int codec = 0;
		if (type == 8)
		{
			codec = FLVUtils.getAudioCodec(amfPacket);
		}
		else if (type == 9)
		{
			codec = FLVUtils.getVideoCodec(amfPacket);
		}
		
		SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, type, codec, isConfig, timecode + offset);
		packetHolder.setKey(isKey);
		
		if (isConfig)
		{
			if (type == 9)
			{
				if (codec == 7)
				{
					// FLV header is 5 bytes
					H264CodecConfigInfo sps = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
					if (sps != null)
					{
						// Unwrap the FLV header leaving only the avcC
						byte[] fixedConfig = new byte[amfPacket.getSize() - 5];
						System.arraycopy(amfPacket.getData(), 5, fixedConfig, 0, fixedConfig.length);

						MediaCodecInfoVideo sourceVideoCodec = new MediaCodecInfoVideo();

						sourceVideoCodec.setCodecId(7);
						sourceVideoCodec.setVideoLevel(sps.levelIDC);
						sourceVideoCodec.setVideoProfile(sps.profileIDC);
						sourceVideoCodec.setVideoWidth(sps.width);
						sourceVideoCodec.setVideoHeight(sps.height);
						sourceVideoCodec.setDisplayWidth(sps.displayWidth);
						sourceVideoCodec.setDisplayHeight(sps.displayHeight);
						sourceVideoCodec.setFrameRate(sps.frameRate);
						sourceVideoCodec.setCodecConfig(fixedConfig);

						packetHolder.setCodecInfo(sourceVideoCodec);
					}
				}
			}
			else if (type == 8)
			{
				if (codec == 10)
				{
					// FLV header
					AACFrame aac = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
					if (aac != null)
					{
						// Unwrap the FLV header leaving only the AudioSpecificConfig
						byte[] fixedConfig = new byte[amfPacket.getSize() - 2];
						System.arraycopy(amfPacket.getData(), 2, fixedConfig, 0, fixedConfig.length);

						MediaCodecInfoAudio sourceAudioCodec = new MediaCodecInfoAudio();

						sourceAudioCodec.setCodecId(10);
						sourceAudioCodec.setAudioObjectType(aac.getProfileObjectType());
						sourceAudioCodec.setAudioSamplesPerFrame(aac.getSampleCount());
						sourceAudioCodec.setAudioChannels(aac.getChannels());
						sourceAudioCodec.setAudioSampleFrequency(aac.getSampleRate());
						sourceAudioCodec.setCodecConfig(fixedConfig);

						packetHolder.setCodecInfo(sourceAudioCodec);
					}
				}
				else if (codec == 2)
				{
					// FLV header is 1 byte and 4 byte sync header
					if (amfPacket.getSize() >= 5)
					{
						byte[] header = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						
						System.arraycopy(amfPacket.getData(), 1, header, 0, 4);

						// A zero result skips header decoding and codec info creation.
						int sync = MP3BufferedDecoder.syncHeader((byte) 0, header, headerData);
						if (sync != 0)
						{
							MP3BufferedDecoder.decodeHeader(sync, 0, headerData);
				
							int channelCount = 2;
							
							// MP3 mode 3 is single channel and the other modes carry two channels,
							// so only mode 3 changes the default of 2.
							switch (headerData.h_mode)
							{
								case(0):
									channelCount = 2;
									break;
								case(1):
									channelCount = 2;
									break;
								case(2):
									channelCount = 2;
									break;
								case(3):
									channelCount = 1;
									break;
							}
							
							MediaCodecInfoAudio sourceAudioCodec = new MediaCodecInfoAudio();

							sourceAudioCodec.setCodecId(2);
							sourceAudioCodec.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							sourceAudioCodec.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							sourceAudioCodec.setAudioChannels(channelCount);
							sourceAudioCodec.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
						}
					}
				}
			}
		}
		
		return packetHolder;
	}
	
	/**
	 * Builds the playlist text for one stream. The request goes to getEntries as given, without
	 * time-scale conversion, and the first record's start time picks the codec and metadata
	 * entries valid at that point. The work is then delegated to the seven-argument overload. In
	 * debug mode the result is also printed to standard output. A missing manifest or any other
	 * exception ends as null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request)
	{
		if (dvrStreamStore == null)
			return null;

		boolean isDebug = isDebug(appContext);

		try
		{
			List<DvrManifestEntry> dvrRecords = getEntries(dvrStreamStore, request, true);
			if (dvrRecords == null || dvrRecords.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 119 - 75), Base64.regionMatches("", -24 - -1), dvrStreamStore.getContextStr()));
				return null;
			}
			
			long scaledTimecode = dvrRecords.get(0).getStartTimecode();
			
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestOnMetadataEntry onMetadataEntry = null;
			
			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
						
			DvrManifestCodecEntry tempCodecEntry = dvrManifest.getCodecEntryForTime(scaledTimecode);
			if (tempCodecEntry != null && tempCodecEntry instanceof DvrManifestCodecEntry)
				codecEntry = tempCodecEntry;
			
			DvrManifestOnMetadataEntry tempMetadataEntry = dvrManifest.getMetadataEntryForTime(scaledTimecode);
			if (tempMetadataEntry != null && tempMetadataEntry instanceof DvrManifestOnMetadataEntry)
				onMetadataEntry = tempMetadataEntry;
			
			String f4m = getPlaylistF4M(appContext, dvrStreamStore, dvrStreamStore.getStreamName(), dvrRecords, codecEntry, onMetadataEntry, request);

			if (isDebug)
			{
				System.out.println(Base64.regionMatches("", 47 - 33) + f4m);
			}

			return f4m;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 54 + 23), Base64.regionMatches("", 975 / 161), dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
			return null;
		}

	}

	/**
	 * Copies the record's metadata bytes into a new packet so the packet does not share the
	 * manifest entry's array. Null or empty data gives a packet with no data buffer set; the
	 * result is never null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetaDataRecord)
	{
		AMFPacket metaAmfPacket = null;
		
		byte[] metaData = onMetaDataRecord.getData();
		
		AMFPacket amfPacket = new AMFPacket();
		
		if (metaData != null)
		{
			int dataLen = metaData.length;
			if (dataLen > 0)
			{
				byte[] copy = new byte[dataLen];
				
				System.arraycopy(metaData, 0, copy, 0, dataLen);
				amfPacket.setDataBuffer(copy);
			}
		}
		
		metaAmfPacket = amfPacket;

		return metaAmfPacket;
	}
	
	/**
	 * A view into a metadata tag block: boffset and bsize bound the AMF payload inside it.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}	
	
	/**
	 * Wraps the metadata entry as a data tag (type 18) at the given timecode and converts it to an
	 * RTMP block. A null entry gives null.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry onMetadataEntry, long timecode)
	{
		MetaBlockHolder mbh = new MetaBlockHolder();

		if (onMetadataEntry == null)
		{
			return null;
		}

		AMFPacket metaAmfPacket = createAMFPacketFromMetadataRecord(onMetadataEntry);

		if (metaAmfPacket == null)
		{
			return null;
		}

		SanJosePacketHolder packetHolder = new SanJosePacketHolder(metaAmfPacket, 18, -1, false, timecode);
		
		mbh.block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		// Skip 11 leading bytes and 4 trailing bytes
		mbh.boffset = 11;
		mbh.bsize = mbh.block.length - 15;
		int leadingZeroCount = 0;
		if (mbh.block[mbh.boffset + leadingZeroCount] == 0)
			leadingZeroCount++;
		
		return mbh;
	}
	
	/**
	 * Reads width and height from the onMetaData payload; a null holder, a payload that fails to
	 * parse or absent fields leave them at zero.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder onMetaData)
	{
		DimensionHolder dh = new DimensionHolder(0, 0);

		if (onMetaData == null || onMetaData.block == null)
			return dh;

		AMFDataList amfData = null;
		try
		{
			amfData = new AMFDataList(onMetaData.block, onMetaData.boffset, onMetaData.bsize);
		} 
		catch (Exception ex)
		{
			// unparsable metadata leaves the dimensions at zero
		}

		if (amfData != null)
		{
			// The property set is the second value, at index 1; it is read only when it is an
			// object (type 3) or a mixed array (type 8).
			if (amfData.size() >= 2)
			{
				int fieldtype1 = amfData.getType(1);
				// 3 = object, 8 = mixed array
				if (fieldtype1 == 3)
				{
					AMFDataObj field1 = (AMFDataObj) amfData.get(1);
					dh.width = field1.getInt(FileChunk.startsWith(51 - 8, ""));
					dh.height = field1.getInt(FileChunk.startsWith(-66 - 35, ""));
				}
				else if (fieldtype1 == 8)
				{
					AMFDataMixedArray field1 = (AMFDataMixedArray) amfData.get(1);
					dh.width = field1.getInt(FileChunk.startsWith(-33 - -31, ""));
					dh.height = field1.getInt(Base64.regionMatches("", 9 * 39));
				}
			}
		}

		return dh;
	}

	/**
	 * Assembles playlist text for one stream: header lines with the playlist path, stream name,
	 * optional width and height, directories and a base URL, then either the DVR window (live) or
	 * the duration in seconds (recorded), a media line with a fixed bitrate and, when present,
	 * base64 metadata. Exceptions return null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpPlayerContext, IDvrStreamStore dvrStreamStore, String streamName, List<DvrManifestEntry> dvrRecords, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry onMetadataEntry, DvrPlaylistRequest request)
	{
		String f4mSnippet = null;

		if (CollectionUtils.isEmpty(dvrRecords))
		{
			return null;
		}

		boolean isDebug = false;
		if (httpPlayerContext != null)
			isDebug = isDebug(httpPlayerContext);

		DvrPlayerAdapterContextSanJose sanJoseContext = createContext(httpPlayerContext);

		try
		{
			long unixTimecode = 0;

			boolean liveStream = false;

			// Live only when the store is live and the request asks for live; live playlists use
			// streamPath as the base URL, others chunkPath.
			liveStream = dvrStreamStore.isLive() && request.isLiveRequest();
			
			// A starting value that is replaced with the request converted to the DVR time scale
			// when that conversion succeeds.
			if (request != null)
				unixTimecode = request.getPlaylistStart();
			
			String baseUrl = liveStream ? sanJoseContext.streamPath : sanJoseContext.chunkPath;

			int totalDuration = 0;

			long startTimecode = 0;
			long stopTimecode = 0;
			
			int entryCount = dvrRecords.size();
			// Duration is only computed with at least two records, and each end is truncated to
			// seconds before subtracting: 10000 ms to 70500 ms gives 10 and 70, so 60 seconds. A
			// single record leaves it at 0.
			if (entryCount > 1)
			{
				DvrManifestEntry firstEntry = dvrRecords.get(0);
				startTimecode = firstEntry.getStartTimecode() / 1000;
				DvrManifestEntry lastEntry = dvrRecords.get(entryCount - 1);
				stopTimecode = (lastEntry.getStopTimecode() / 1000);
				totalDuration = (int) (stopTimecode - startTimecode);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(887 / 238, ""), firstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", -20 - -9), lastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 59 * 59), startTimecode, stopTimecode, totalDuration));
				}
			}

			StringBuffer sb = new StringBuffer();

			DimensionHolder dimensions = new DimensionHolder(0, 0);

			String servicePrefix = FileChunk.startsWith(47 * 33, "");

			// Dimensions come from the codec entry's video info first; metadata is used only when
			// either one is still missing.
			if (codecEntry != null)
			{
				MediaCodecInfoVideo sourceVideoCodec = codecEntry.getVideoCodec();
				if (sourceVideoCodec != null && sourceVideoCodec.isVideo())
				{
					dimensions.width = sourceVideoCodec.getVideoWidth();
					dimensions.height = sourceVideoCodec.getVideoHeight();
				}
			}

			if (request != null)
			{
				DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, request);
				if (dvrRequest != null)
					unixTimecode = dvrRequest.getPlaylistStart();
			}

			// The metadata tag is stamped with the playlist start in the DVR time scale.
			MetaBlockHolder onMetaData = buildMetaBlockHolder(onMetadataEntry, unixTimecode);

			if (dimensions.height <= 0 || dimensions.width <= 0)
			{
				if (hasMetaBlock(onMetaData))
				{
					dimensions = readDimensions(onMetaData);
				}
			}

			String onMetaDataText = null;

			// Only a block with a positive payload size is encoded.
			if (hasMetaBlock(onMetaData))
			{
				onMetaDataText = Base64.encodeBytes(onMetaData.block, onMetaData.boffset, onMetaData.bsize, 8);
			}

			sb.append(Base64.regionMatches("", 164 / 37));

			sb.append(FileChunk.startsWith(674 / 167, "") + sanJoseContext.playlistPath + Base64.regionMatches("", 21 - -18) + "\n");

			if (streamName != null)
			{
				sb.append(Base64.regionMatches("", 15 * 61) + passThrough(streamName) + Base64.regionMatches("", 39 * 51) + "\n");
			}

			if (dimensions.width > 0 && dimensions.height > 0)
			{
				sb.append(FileChunk.startsWith(1347 / 242, "") + dimensions.width + FileChunk.startsWith(24 - 58, "") + "\n");
				sb.append(Base64.regionMatches("", 8 - 41) + dimensions.height + Base64.regionMatches("", 51 * 37) + "\n");
			}

			sb.append(Base64.regionMatches("", 374 / 108) + sanJoseContext.dvrDirectory + Base64.regionMatches("", 46 - 34) + "\n");
			sb.append(FileChunk.startsWith(11 - 7, "") + baseUrl + FileChunk.startsWith(1019 / 253, "") + "\n");
						
			sb.append(Base64.regionMatches("", 27 + 75) + sanJoseContext.cacheDirectory + FileChunk.startsWith(-41 - 63, "") + "\n");

			String manifestXML = FileChunk.startsWith(42 - 23, "");

			// The window element is built only when playlistPath differs from a fixed string; a
			// window of zero or less is written as -1.
			if (!FileChunk.startsWith(-60 - -40, "").equals(sanJoseContext.playlistPath))
			{
				int windowSeconds = 0;
				
				windowSeconds = dvrStreamStore.getDvrStorageWindowSeconds();
				if (windowSeconds <= 0)
				{
					windowSeconds = -1;
				}
				
				manifestXML = String.format(Base64.regionMatches("", 1273 / 192), windowSeconds);
			}

			// Live playlists carry the DVR window; recorded ones carry the total duration in
			// seconds.
			if (liveStream)
			{
				sb.append("\t" + manifestXML + "\n");

			}
			else
			{
				sb.append(Base64.regionMatches("", -40 - -29) + totalDuration + FileChunk.startsWith(-19 - -13, "") + "\n");
			}

			// Write out the media chunk information

			long mediaBitrate = 125000;
			String restList = "";

			String resolution = "";
			if (dimensions.width > 0 && dimensions.height > 0)
			{
				resolution = Base64.regionMatches("", 396 / 99) + dimensions.width + FileChunk.startsWith(56 - -26, "") + dimensions.height + Base64.regionMatches("", 29 * 37);
			}

			// The store's random string and the bitrate are substituted into the media line
			// template before it is appended.
			sb.append(Base64.regionMatches("", 83 + 123) + resolution + restList + FileChunk.startsWith(40 - 44, "") + replaceTokens(FileChunk.startsWith(59 - -61, "").replace("", getRandomString(dvrStreamStore)), mediaBitrate)
					+ Base64.regionMatches("", 217 / 59) + "\n");

			if (onMetaDataText != null)
			{
				sb.append(Base64.regionMatches("", 241 / 35) + onMetaDataText + FileChunk.startsWith(11 * 39, "") + "\n");
			}

			sb.append(FileChunk.startsWith(29 + 9, ""));
			// The final line gets the bitrate substituted through replaceTimeValue.
			sb.append(FileChunk.startsWith(25 * 25, "")
					+ servicePrefix + FileChunk.startsWith(30 - -51, "") + replaceTimeValue(Base64.regionMatches("", 437 / 115), startTimecode, mediaBitrate) + Base64.regionMatches("", 820 / 160)
					+ "\n");

			sb.append(FileChunk.startsWith(20 - 47, ""));
			f4mSnippet = sb.toString();

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 71 - 47), f4mSnippet));
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(35 - -19, ""), FileChunk.startsWith(98 - 87, ""), streamName), ex);
			ex.printStackTrace();

			return null;
		}

		return f4mSnippet;
	}

	/**
	 * Builds a new context from the DVR properties on every call, so property changes show up on
	 * the next playlist or bootstrap.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);
		return new DvrPlayerAdapterContextSanJose(dvrProperties, appContext);
	}

	/**
	 * Builds one playlist covering every rendition listed by the index. For each stream name it
	 * finds the DVR store, entries, shifted entries, dimensions, metadata and bitrate, and appends
	 * that stream's media lines to mediaTags. Header values that depend on all renditions are
	 * gathered along the way: the largest dimensions, the smallest window and the shortest
	 * duration. The header is then written followed by the collected media lines. Exceptions
	 * return null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext,	String extension, IApplicationInstance appInstance, DvrSessionInfo sessionInfo,
		String streamName, IHTTPStreamerSanJoseIndex intf, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment) 
	{
		boolean isLiveStream = true;
		
		// A null request leaves the playlist live unless some store turns out not to be live.
		if (request != null)
			isLiveStream = request.isLiveRequest();
		
		boolean isDebug = isDebug(appContext);
		
		DvrPlayerAdapterContextSanJose sanJoseContext = createContext(appContext);
		
        StringBuffer sb = new StringBuffer();

        String streamNameString = streamName;

		if (isDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", -62 - 34), FileChunk.startsWith(41 * 49, ""), request, appInstance.getName(), sessionInfo, streamNameString));
		}

		long totalSecondsTmp = -1;

		try
		{
			DimensionHolder dimessionsBiggestStream = new DimensionHolder(0, 0);

			List<Long> streamBitrates = intf.getBitrates();
			List<String> streamNames = intf.getStreamNames();

			int dvrStoreWindowSeconds = 0;

			StringBuffer mediaTags = new StringBuffer();

			// Names and bitrates from the index are parallel lists read at the same position.
			for (int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder dimensions = new DimensionHolder(0, 0);

				String actualStreamName = streamNames.get(i);
				// The session's version name for the stream is what locates its DVR store.
				String fullStreamName = sessionInfo.getStreamVersionName(actualStreamName, true);

				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), fullStreamName);
				// One missing store aborts the whole playlist with null.
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 123 - 57), Base64.regionMatches("", 27 - -29), actualStreamName));
					return null;
				}
				
				// A single non-live rendition makes the whole playlist non-live.
				if (!dvrStore.isLive())
					isLiveStream = false;

				DvrPlaylistAlignmentEntry alignmentEntry = null;
				if (playlistAlignment != null)
					alignmentEntry = playlistAlignment.get(dvrStore.getStreamName());
				
				IDvrManifest dvrManifest = dvrStore.getManifest();
				
				// Entries are fetched with the converted request, while dvrEntriesToShiftedEntries
				// below gets the original request with the alignment entry.
				DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), request);				
				
				List<DvrManifestEntry> dvrRecords = getEntries(dvrStore, scaledRequest, true);
				// A rendition with no records aborts the whole playlist.
				if (dvrRecords == null || dvrRecords.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", -52 - -9), FileChunk.startsWith(452 / 82, ""), dvrStore.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> shiftedEntries =dvrEntriesToShiftedEntries(appContext, dvrStore, dvrRecords, request, alignmentEntry);
				if (CollectionUtils.isEmpty(shiftedEntries))
				{
					return null;
				}

				DvrManifestCodecEntry codecEntry = null;
				DvrManifestOnMetadataEntry onMetadataEntry = null;

				DvrManifestCodecEntry tempCodecEntry = dvrManifest.getCodecEntryForTime(scaledRequest.getPlaylistStart());
				if (tempCodecEntry != null && tempCodecEntry instanceof DvrManifestCodecEntry)
					codecEntry = tempCodecEntry;
				
				DvrManifestOnMetadataEntry tempMetadataEntry = dvrManifest.getMetadataEntryForTime(scaledRequest.getPlaylistStart());
				if (tempMetadataEntry != null && tempMetadataEntry instanceof DvrManifestOnMetadataEntry)
					onMetadataEntry = tempMetadataEntry;


				String serviceName = Base64.regionMatches("", 313 / 78);

				if (dvrStore.hasVideo())
				{
					if (codecEntry != null)
					{
						MediaCodecInfoVideo sourceVideoCodec = codecEntry.getVideoCodec();
						if (sourceVideoCodec != null && sourceVideoCodec.isVideo())
						{
							dimensions.width = sourceVideoCodec.getVideoWidth();
							dimensions.height = sourceVideoCodec.getVideoHeight();
						}
					}
				}

				MetaBlockHolder onMetaData = buildMetaBlockHolder(onMetadataEntry, scaledRequest.getPlaylistStart());

				// For video stores lacking codec dimensions, metadata dimensions are used only
				// when wider than what is already known.
				if (dvrStore.hasVideo() && (dimensions.height <= 0 || dimensions.width <= 0))
				{
					if (hasMetaBlock(onMetaData))
					{
						DimensionHolder mbhDimensions = readDimensions(onMetaData);
						if (mbhDimensions.width > dimensions.width)
						{
							dimensions.width = mbhDimensions.width;
							dimensions.height = mbhDimensions.height;
						}
					}
				}

				String onMetaDataText = null;
				if (hasMetaBlock(onMetaData))
				{
					onMetaDataText = Base64.encodeBytes(onMetaData.block, onMetaData.boffset, onMetaData.bsize, 8);
				}

				long startTimecode = 0;
				
				int totalSeconds = 0;

				int entryCount = shiftedEntries.size();			
				// Times go to whole seconds: firstStart 5000 and lastStop 125000 give a start of 5
				// and a total of 120. Math.round on a long returns it unchanged. With fewer than
				// two entries both stay 0.
				if (entryCount > 1)
				{
					long firstStart = shiftedEntries.get(0).start;
					long lastStop = shiftedEntries.get(entryCount - 1).stop;
	
					startTimecode = Math.round(firstStart)/1000;
					totalSeconds = Math.round((lastStop - firstStart) / 1000L);
				}

				// The first rendition sets the shared duration; later ones can only lower it, and
				// only while it is positive. Durations 120, 118 and 125 give 118, and a first
				// value of 0 stays 0.
				if (totalSecondsTmp == -1)
				{
					totalSecondsTmp = totalSeconds;
				}

				if (totalSecondsTmp > 0)
				{
					totalSecondsTmp = Math.min(totalSecondsTmp, totalSeconds);
				}

				long streamBitrate = streamBitrates.get(i);
				// Kilobits per second with a floor of 1: 800000 gives 781, and anything under 1024
				// gives 1.
				long streamBitrateTmp = streamBitrate / 1024;
				if (streamBitrateTmp <= 0)
				{
					streamBitrateTmp = 1;
				}

				String streamBitrateStr = streamBitrate + "";
				String streamBitrateKbpsStr = streamBitrateTmp + "";
				
				String resolution = "";
				if (dimensions.width > 0 && dimensions.height > 0)
				{
					resolution = FileChunk.startsWith(25 * 59, "") + dimensions.width + FileChunk.startsWith(491 / 129, "") + dimensions.height + FileChunk.startsWith(-30 - 57, "");
					// Largest width and largest height are tracked separately, so they may come
					// from different renditions.
					if (dimensions.width > dimessionsBiggestStream.width)
					{
						dimessionsBiggestStream.width = dimensions.width;
					}
					if (dimensions.height > dimessionsBiggestStream.height)
					{
						dimessionsBiggestStream.height = dimensions.height;
					}
				}
				
				int windowSeconds = dvrStore.getDvrStorageWindowSeconds();
				// Only positive windows count, and the smallest one wins; if none is positive the
				// value stays 0 and becomes -1 below.
				if (windowSeconds > 0)
				{
					if (dvrStoreWindowSeconds == 0)
						dvrStoreWindowSeconds = windowSeconds;
					else
						dvrStoreWindowSeconds = Math.min(dvrStoreWindowSeconds, windowSeconds);
				}
				
				// The short name is a fixed prefix plus the bitrate, tying each rendition's media
				// lines together.
				String tinyStreamName = Base64.regionMatches("", 9 * 9) + streamBitrateStr;

				mediaTags.append(Base64.regionMatches("", 17 * 63) + tinyStreamName + Base64.regionMatches("", 35 * 49) + 
						serviceName + FileChunk.startsWith(40 - -64, "") + replaceTimeValue(Base64.regionMatches("", -15 + 46), startTimecode, streamBitrate) + FileChunk.startsWith(88 + 108, "")
						+ "\n");
				mediaTags.append(String.format(FileChunk.startsWith(59 * 17, ""), tinyStreamName, resolution, streamBitrateKbpsStr,
						replaceTokens(Base64.regionMatches("", 34 - -18).replace("", getRandomString(dvrStore)), streamBitrate)) + "\n");
				
				if (onMetaDataText != null)
				{
					mediaTags.append(Base64.regionMatches("", -56 - 63) + onMetaDataText + FileChunk.startsWith(107 + 3, "") + "\n");
				}
				
				mediaTags.append(FileChunk.startsWith(19 * 19, ""));
			}

			// The header is written after the loop because it needs the largest dimensions, the
			// combined window and the shortest duration.
			sb.append(FileChunk.startsWith(23 * 51, ""));

			sb.append(Base64.regionMatches("", 45 - 38) + sanJoseContext.playlistPath
					+ FileChunk.startsWith(-47 - -13, "") + "\n");

			if (streamNameString != null)
			{
				sb.append(Base64.regionMatches("", -2 - 34) + passThrough(streamNameString) + Base64.regionMatches("", 35 * 35) + "\n");
			}

			if (dimessionsBiggestStream.width > 0 && dimessionsBiggestStream.height > 0)
			{
				sb.append(Base64.regionMatches("", 96 - 8) + dimessionsBiggestStream.width + FileChunk.startsWith(26 - -23, "") + "\n");
				sb.append(Base64.regionMatches("", 47 * 47) + dimessionsBiggestStream.height + FileChunk.startsWith(70 + 31, "") + "\n");
			}

			sb.append(FileChunk.startsWith(-44 - -10, "") + sanJoseContext.dvrDirectory + FileChunk.startsWith(866 / 181, "") + "\n");

			// Live when every rendition was live and the request asked for live, or when there was
			// no request.
			String baseUrl = isLiveStream ? sanJoseContext.streamPath : sanJoseContext.chunkPath;
			
			sb.append(Base64.regionMatches("", 199 / 35) + baseUrl + Base64.regionMatches("", 45 * 21) + "\n");
						
			sb.append(FileChunk.startsWith(110 + 39, "") + sanJoseContext.cacheDirectory + FileChunk.startsWith(1085 / 223, "") + "\n");

			String manifestXML = FileChunk.startsWith(57 + 28, "");

			// The window element is written only when playlistPath differs from a fixed string.
			if (!Base64.regionMatches("", 11 - -45).equals(sanJoseContext.playlistPath))
			{
				if (dvrStoreWindowSeconds <= 0)
				{
					dvrStoreWindowSeconds = -1;
				}

				manifestXML = String.format(Base64.regionMatches("", 44 + 19), dvrStoreWindowSeconds);
			}

			if (isLiveStream)
			{
				sb.append("\t" + manifestXML + "\n");
			}
			else
			{
				// Recorded playlists advertise the shortest rendition duration, so no rendition is
				// asked for time it lacks.
				sb.append(Base64.regionMatches("", 473 / 68) + totalSecondsTmp + FileChunk.startsWith(378 / 91, "") + "\n");
			}

			sb.append(mediaTags);
			
			sb.append(FileChunk.startsWith(24 - -45, ""));

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(5 * 39, ""), sb.toString()));
			}
			
			return sb.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(-10 - 56, ""), Base64.regionMatches("", 27 * 55), extension), ex);
			ex.printStackTrace();

			return null;
		}
	}
	
	/**
	 * Returns str with a fixed placeholder token replaced by the decimal bitrate.
	 */
	private final String replaceTimeValue(String str, long timecode, long bitrate)
	{
		return str.replace(FileChunk.startsWith(27 * 59, ""), "" + bitrate);
	}
	
	/**
	 * Puts the decimal bitrate in place of one token and removes a second token by replacing it
	 * with nothing.
	 */
	private final String replaceTokens(String str, long bitrate)
	{
		return str.replace(Base64.regionMatches("", 824 / 155), "" + bitrate).replace(Base64.regionMatches("", -63 - -23), "");
	}
	
    /**
     * Reads the random string kept on the store, which must be a DvrStreamStoreBase for the cast
     * to work; a null store gives an empty string.
     */
    private final String getRandomString(IDvrStreamStore dvrStreamStore)
	{
		String randomString = "";
		if (dvrStreamStore != null)
		{
			randomString = ((DvrStreamStoreBase)dvrStreamStore).getSanJoseRandomString();
		}
		return randomString;
	}

	/**
	 * Returns the stream name unchanged, so it is inserted into the playlist as is.
	 */
	private final String passThrough(String str)
	{
		return str;
	}
		
	/**
	 * True only for a holder with a block and a positive payload size, which is the condition for
	 * reading dimensions or encoding the metadata.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh)
	{
		return (mbh != null && mbh.block != null && mbh.bsize > 0);
	}

}
