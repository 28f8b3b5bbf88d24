package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method is static and the class keeps no instance state. The only mutable data a sequence
 * of calls shares is the caller's buffer and the context's start-location stack, which links
 * writeStart* calls to writeStop* calls.
 */
public class MP4FragmentWriter {

	/**
	 * Copied as the extended type at the start of the PlayReady UUID atom body. getPlayReadySize
	 * counts GUIDESIZE bytes for it, so this array has to decode to exactly 16 bytes for the
	 * counted and written sizes to agree.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.startsWith(101 + 87, ""));
	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.regionMatches("", 553 / 131));
	/**
	 * Evaluates to 20. The next constant is 28, eight bytes (one 64-bit field) further into the
	 * buffer.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 8 + 4 + 8;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = DURATION_BUFFER_OFFSET_TO_START + 8;

	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied verbatim after the header of the read-ahead UUID atom. The size formulas count
	 * GUIDESIZE bytes for it.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.startsWith(-4 - -5, ""));

	/**
	 * These sizes match the layout that stopAtom back-fills: a 4-byte length plus a 4-byte type.
	 * Full atoms add one version byte and three flag bytes, and UUID atoms add a 16-byte extended
	 * type after the header.
	 */
	public static final int ATOMHEADERSIZE = 8;
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;

	/**
	 * These are the ISO BMFF trun flag bits. 0x001 adds one 32-bit data offset per run and 0x004
	 * adds one first-sample-flags word per run, while each of 0x100, 0x200, 0x400 and 0x800 adds a
	 * 32-bit field per sample. getTRUNSize and writeAtomTRUNDASH test them with identical mask
	 * checks, which keeps the two in step. writeAtomTRUN instead uses the fixed combination 0xb00,
	 * which is duration, size and time offset.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x0001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x0004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x0100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x0200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x0400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x0800;

	/**
	 * Returns the total sample payload, i.e. the bytes the mdat body will carry for this track. An
	 * empty packet list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media) {
		int fSize = 0;
		for (IMP4MediaPacket packet : media.packets)
			fSize += packet.getSize();
		return fSize;
	}

	/**
	 * Same as the two-argument form with the mdat payload included.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media) {
		return getFragmentSize(media, true);
	}

	/**
	 * Computes the size of a single-track fragment laid out as MOOF, MFHD, TRAF, TFHD, TRUN, SDTP,
	 * optional UUID and PlayReady atoms, then MDAT. The run is counted with three 32-bit fields
	 * per sample, matching writeAtomTRUN's fixed flags, so trunFlags is not consulted. Example: 10
	 * packets totalling 5000 bytes, with no default sample flags, no UUIDs and no DRM, give 8 + 16
	 * + 8 + 16 + 136 + 22 + 5008 = 5214. When includeMDat is false, only the 8-byte mdat header is
	 * counted.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeMDat) {
		int fSize = 0;

		int numPackets = media.packets.size();

		int fTrackMDatSize = 0;
		if (includeMDat) {
			for (IMP4MediaPacket packet : media.packets)
				fTrackMDatSize += packet.getSize();
		}

		fSize += ATOMHEADERSIZE; // MOOF

		fSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // MFHD
		fSize += 4; // sequence number

		fSize += ATOMHEADERSIZE; // TRAF

		fSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // TFHD
		fSize += 4; // track Id

		// A negative tfhdDefaultSampleFlags means the field is absent. writeAtomTFHD applies the
		// same test when it sets flag 0x20, so the counted and written sizes match.
		if (media.tfhdDefaultSampleFlags >= 0)
			fSize += 4; // default sample flags

		fSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // TRUN
		fSize += 4; // number of samples
		// Counts 4 bytes per packet for each of the three per-sample fields writeAtomTRUN emits,
		// i.e. 12 bytes per sample in all.
		fSize += 4 * numPackets; // duration
		fSize += 4 * numPackets; // size
		fSize += 4 * numPackets; // composition time offset

		fSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // SDTP
		// One dependency byte per packet, as writeAtomSDTP writes.
		fSize += numPackets; // sample dependency flags

		if (media.writeUUID) {
			// Matches writeAtomUUIDDuration: header, 16-byte GUID, version and flags, then two
			// 64-bit values (start timecode and duration).
			fSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 16; // UUID Duration
			// Matches writeAtomUUIDReadAhead: one count byte, then 16 bytes per entry (an 8-byte
			// start time and an 8-byte duration). Three entries give 8 + 16 + 4 + 1 + 48 = 77.
			fSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (2 * 8) * media.readAheadDurations.length; // UUID Read Ahead
		}

		// Adds nothing when playReadySampleData is null.
		fSize += getPlayReadySize(media.playReadySampleData);

		// add MDat header
		fSize += ATOMHEADERSIZE + fTrackMDatSize;

		return fSize;
	}

	/**
	 * Computes the init segment size: a file type atom, then a movie atom holding one movie
	 * header, one IODS and an MVEX, plus one TREX and one full TRAK tree per track with empty
	 * sample tables. Either argument may be null, but at least one must be present, because the
	 * shared atoms read their values from anyTrackMedia.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia) {
		int fSize = 0;
		// The shared atoms use audio when it is present and video otherwise. getSTYPSize and
		// writeAtomSTYP prefer video instead.
		MP4FragmentWriterMedia anyTrackMedia = audioMedia != null ? audioMedia : videoMedia;

		// Audio is listed before video. Order does not change the total, only which tracks are
		// summed.
		List<MP4FragmentWriterMedia> tracks = new ArrayList<MP4FragmentWriterMedia>();

		if (audioMedia != null)
			tracks.add(audioMedia);
		if (videoMedia != null)
			tracks.add(videoMedia);

		fSize += getFTYPSize(anyTrackMedia);

		fSize += ATOMHEADERSIZE; // MOOV

		fSize += getMVHDSize(anyTrackMedia);
		fSize += getIODSSize(anyTrackMedia);

		fSize += ATOMHEADERSIZE; // MVEX

		for (MP4FragmentWriterMedia mediaWriter : tracks)
			fSize += getTREXSize(mediaWriter);

		for (MP4FragmentWriterMedia mediaWriter : tracks) {
			fSize += ATOMHEADERSIZE; // TRAK

			fSize += getTKHDSize(mediaWriter);

			fSize += ATOMHEADERSIZE; // MDIA
			fSize += getMDHDSize(mediaWriter); // MDHD
			fSize += getHDLRSize(mediaWriter); // HDLR

			fSize += ATOMHEADERSIZE; // MINF
			fSize += getVMHDSMHDSize(mediaWriter); // VMHD

			fSize += ATOMHEADERSIZE; // DINF
			fSize += getDREFSize(mediaWriter); // DREF

			fSize += ATOMHEADERSIZE; // STBL
			fSize += getSTSDSize(mediaWriter); // STSD
			fSize += getSTTSEmpty(mediaWriter); // STTS
			fSize += getSTSCEmpty(mediaWriter); // STSC
			fSize += getSTSZEmpty(mediaWriter); // STSZ
			fSize += getSTCOEmpty(mediaWriter); // STCO
		}

		return fSize;
	}

	/**
	 * Counts the bytes that precede the movie fragment in a DASH media segment: the segment type
	 * atom plus the fixed 44-byte segment index.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia) {
		int moofsize = 0;

		moofsize += getSTYPSize(videoMedia, audioMedia);
		moofsize += getSIDXSize(videoMedia, audioMedia);

		return moofsize;
	}

	/**
	 * Computes the movie-fragment size for a DASH segment carrying video, audio or both. It counts
	 * one MFHD and, for each non-null track, a TRAF holding TFHD, TFDT, a flag-driven TRUN and
	 * optional UUID and PlayReady atoms. Only the 8-byte mdat header is counted, not the sample
	 * payload.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia) {
		int moofsize = 0;

		moofsize += ATOMHEADERSIZE; // MOOF

		moofsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // MFHD
		moofsize += 4; // sequence number

		// Runs two fixed passes, video first and then audio. A null track is skipped, so a
		// single-track segment counts one TRAF.
		for (int i = 0; i < 2; i++) {
			MP4FragmentWriterMedia mediaWriter = null;
			switch (i) {
				case 0:
					mediaWriter = videoMedia;
					break;
				case 1:
					mediaWriter = audioMedia;
					break;
			}

			if (mediaWriter == null)
				continue;

			moofsize += ATOMHEADERSIZE; // TRAF

			moofsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // TFHD
			moofsize += 4; // track Id

			if (mediaWriter.tfhdDefaultSampleFlags >= 0)
				moofsize += 4; // default sample flags

			moofsize += getTFDTSize(mediaWriter);

			// Uses trunFlags, unlike getFragmentSize. For example, 5 packets with flags 0x301 add
			// 60 bytes.
			moofsize += getTRUNSize(mediaWriter);

			if (mediaWriter.writeUUID) {
				moofsize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 16; // UUID Duration
				moofsize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (2 * 8) * mediaWriter.readAheadDurations.length; // UUID Read Ahead
			}

			moofsize += getPlayReadySize(mediaWriter.playReadySampleData);
		}

		// Counts only the header; the payload can be added separately, for example from
		// getMediaSize.
		moofsize += ATOMHEADERSIZE; // MDAT

		return moofsize;
	}

	/**
	 * Same layout as getDashFragmentMOOFHeaderSize restricted to exactly one track, which must be
	 * non-null.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia mediaWriter) {
		int moofsize = 0;

		moofsize += ATOMHEADERSIZE; // MOOF

		moofsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // MFHD
		moofsize += 4; // sequence number

		moofsize += ATOMHEADERSIZE; // TRAF

		moofsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // TFHD
		moofsize += 4; // track Id

		if (mediaWriter.tfhdDefaultSampleFlags >= 0)
			moofsize += 4; // default sample flags

		moofsize += getTFDTSize(mediaWriter);

		moofsize += getTRUNSize(mediaWriter);

		if (mediaWriter.writeUUID) {
			moofsize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 16; // UUID Duration
			moofsize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (2 * 8) * mediaWriter.readAheadDurations.length; // UUID Read Ahead
		}

		moofsize += getPlayReadySize(mediaWriter.playReadySampleData);

		moofsize += ATOMHEADERSIZE; // MDAT

		return moofsize;
	}

	/**
	 * Sizes the PlayReady UUID atom: header, GUID, version and flags, an optional 20-byte key
	 * block, a 4-byte sample count, then getSize() bytes of sample data. The 20 equals the
	 * writer's 3-byte algorithm id, 1-byte IV size and key id only when the key id is 16 bytes
	 * long. Example: a key id present and getSize() of 100 give 8 + 16 + 4 + 20 + 4 + 100 = 152.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData) {
		int fSize = 0;

		if (playReadySampleData != null) {
			int sizeKeyId = 0;
			if (playReadySampleData.getKeyId() != null)
				sizeKeyId = 5 + 15;

			fSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + sizeKeyId + 4 + playReadySampleData.getSize();
		}

		return fSize;
	}

	/**
	 * Reserves the 8 header bytes without writing them and returns the offset where the body
	 * begins; buf and context are not touched. Those bytes keep whatever the buffer held until
	 * stopAtom fills them.
	 */
	public static int startAtom(byte[] buf, int offset, MP4FragmentWriterContext context) {
		return offset + 8;
	}

	/**
	 * Back-fills the header reserved by startAtom once the body is complete. size is the body
	 * length, and offset - size - 8 reduces to startLoc - 8, the header position. Example:
	 * startAtom at 100 returns 108, and a 12-byte body ends at 120, so 20 is written at 100
	 * followed by the type. Because the position comes from startLoc, nested atoms can be closed
	 * at the same offset, inner first, as writeAtomDREF does.
	 */
	public static void stopAtom(byte[] buf, int offset, MP4FragmentWriterContext context, String atomName, int startLoc) {
		int size = offset - startLoc;
		int atomHeaderStart = offset - size - 8;
		BufferUtils.intToByteArray(size + 8, buf, atomHeaderStart, 4);
		// Copies exactly four bytes of the name, encoded with the platform default charset. A name
		// shorter than four bytes makes arraycopy throw.
		System.arraycopy(atomName.getBytes(), 0, buf, atomHeaderStart + 4, 4);
	}

	/**
	 * Writes the header before the body exists. offset must be the body start that startAtom
	 * returned, because the header goes at offset - 8, and the stored length is dataSize + 8;
	 * startLoc is not read. Example: offset 108 and dataSize 5000 write 5008 at position 100.
	 * Exactly dataSize bytes then have to follow the header.
	 */
	public static void stopAtom(byte[] buf, int offset, MP4FragmentWriterContext context, String atomName, int startLoc, int dataSize) {
		int size = dataSize;
		int atomHeaderStart = offset - 8;
		BufferUtils.intToByteArray(size + 8, buf, atomHeaderStart, 4);
		System.arraycopy(atomName.getBytes(), 0, buf, atomHeaderStart + 4, 4);
	}

	/**
	 * Opens a container atom whose children are written by separate calls, pushing the body start
	 * so the matching writeStop* call can retrieve it. Every writeStart* method in this class has
	 * this same body; the atom's type is decided only by which writeStop* closes it.
	 */
	public static int writeStartMOOF(byte[] buf, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buf, offset, context);
		context.pushStartLoc(offset);

		return offset;
	}

	/**
	 * Closes the container using the popped body start and returns offset unchanged, since the
	 * header lies before the body. Starts and stops must be balanced and nested; an extra or
	 * missing call leaves the popped value belonging to a different atom and writes a wrong
	 * length.
	 */
	public static int writeStopMOOF(byte[] buf, int offset, MP4FragmentWriterContext context) {
		stopAtom(buf, offset, context, Base64.regionMatches("", -7 - 28), context.popStartLoc());
		return offset;
	}

	public static int writeStartMOOV(byte[] buf, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buf, offset, context);
		context.pushStartLoc(offset);

		return offset;
	}

	public static int writeStopMOOV(byte[] buf, int offset, MP4FragmentWriterContext context) {
		stopAtom(buf, offset, context, FileChunk.startsWith(78 - 11, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartTRAK(byte[] buf, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buf, offset, context);
		context.pushStartLoc(offset);

		return offset;
	}

	public static int writeStopTRAK(byte[] buf, int offset, MP4FragmentWriterContext context) {
		stopAtom(buf, offset, context, FileChunk.startsWith(12 + 23, ""), context.popStartLoc());
		return offset;
	}

	/**
	 * When closing with the dataLen overload of writeStopMDAT, call it straight after this method,
	 * while offset still equals the pushed body start.
	 */
	public static int writeStartMDAT(byte[] buf, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buf, offset, context);
		context.pushStartLoc(offset);

		return offset;
	}

	public static int writeStopMDIA(byte[] buf, int offset, MP4FragmentWriterContext context) {
		stopAtom(buf, offset, context, FileChunk.startsWith(187 / 49, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartMDIA(byte[] buf, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buf, offset, context);
		context.pushStartLoc(offset);

		return offset;
	}

	public static int writeStopMVEX(byte[] buf, int offset, MP4FragmentWriterContext context) {
		stopAtom(buf, offset, context, FileChunk.startsWith(59 * 3, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartMVEX(byte[] buf, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buf, offset, context);
		context.pushStartLoc(offset);

		return offset;
	}

	public static int writeStopMINF(byte[] buf, int offset, MP4FragmentWriterContext context) {
		stopAtom(buf, offset, context, FileChunk.startsWith(25 + 68, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartMINF(byte[] buf, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buf, offset, context);
		context.pushStartLoc(offset);

		return offset;
	}

	public static int writeStopDINF(byte[] buf, int offset, MP4FragmentWriterContext context) {
		stopAtom(buf, offset, context, FileChunk.startsWith(13 + 110, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartSTBL(byte[] buf, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buf, offset, context);
		context.pushStartLoc(offset);

		return offset;
	}

	public static int writeStopSTBL(byte[] buf, int offset, MP4FragmentWriterContext context) {
		stopAtom(buf, offset, context, Base64.regionMatches("", 391 / 66), context.popStartLoc());
		return offset;
	}

	public static int writeStartDINF(byte[] buf, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buf, offset, context);
		context.pushStartLoc(offset);

		return offset;
	}

	/**
	 * Closes the mdat after its payload is in the buffer, taking the length from offset minus the
	 * popped start.
	 */
	public static int writeStopMDAT(byte[] buf, int offset, MP4FragmentWriterContext context) {
		stopAtom(buf, offset, context, FileChunk.startsWith(-44 + 61, ""), context.popStartLoc());
		return offset;
	}

	/**
	 * Writes the mdat header from dataLen instead of the bytes present. offset must still be the
	 * body start, since the six-argument stopAtom places the header at offset - 8 and discards the
	 * popped value.
	 */
	public static int writeStopMDAT(byte[] buf, int offset, MP4FragmentWriterContext context, int dataLen) {
		stopAtom(buf, offset, context, Base64.regionMatches("", 39 * 45), context.popStartLoc(), dataLen);
		return offset;
	}

	public static int writeStartTRAF(byte[] buf, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buf, offset, context);
		context.pushStartLoc(offset);

		return offset;
	}

	public static int writeStopTRAF(byte[] buf, int offset, MP4FragmentWriterContext context) {
		stopAtom(buf, offset, context, Base64.regionMatches("", 555 / 96), context.popStartLoc());
		return offset;
	}

	// STYP ***********
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia) {
		// 12 covers the 8-byte header and the 4-byte minor version, and brands are counted by
		// their encoded byte length. Example: a 4-byte major brand plus two 4-byte compatible
		// brands give 24. At least one track must be non-null.
		int fSize = 12;
		MP4FragmentWriterMedia anyTrackMedia = videoMedia != null ? videoMedia : audioMedia;

		fSize += anyTrackMedia.majorBrand.getBytes().length;
		for (int i = 0; i < anyTrackMedia.compatibleBrands.length; i++)
			fSize += anyTrackMedia.compatibleBrands[i].getBytes().length;

		return fSize;
	}

	/**
	 * Writes the segment type atom from video's brands when video is present, else audio's. The
	 * major brand bytes come first, then the 32-bit majorBrandVersion, then the compatible brands
	 * back to back with no separators.
	 */
	public static int writeAtomSTYP(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			MP4FragmentWriterMedia anyTrackMedia = videoMedia != null ? videoMedia : audioMedia;

			byte[] bytes = null;
			bytes = anyTrackMedia.majorBrand.getBytes();
			System.arraycopy(bytes, 0, buf, offset, bytes.length);
			offset += bytes.length;

			BufferUtils.intToByteArray(anyTrackMedia.majorBrandVersion, buf, offset, 4);
			offset += 4;

			for (int i = 0; i < anyTrackMedia.compatibleBrands.length; i++) {
				bytes = anyTrackMedia.compatibleBrands[i].getBytes();
				System.arraycopy(bytes, 0, buf, offset, bytes.length);
				offset += bytes.length;
			}

			stopAtom(buf, offset, context, FileChunk.startsWith(-12 - 51, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(43 * 39, "") + e.toString());
		}

		return offset;
	}

	// FTYP ***********
	public static int getFTYPSize(MP4FragmentWriterMedia mediaWriter) {
		int fSize = 12;
		fSize += mediaWriter.majorBrand.getBytes().length;

		for (int i = 0; i < mediaWriter.compatibleBrands.length; i++)
			fSize += mediaWriter.compatibleBrands[i].getBytes().length;

		return fSize;
	}

	/**
	 * Writes the same fields in the same order as writeAtomSTYP, but from a single track.
	 */
	public static int writeAtomFTYP(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			byte[] bytes = null;
			bytes = mediaWriter.majorBrand.getBytes();
			System.arraycopy(bytes, 0, buf, offset, bytes.length);
			offset += bytes.length;

			BufferUtils.intToByteArray(mediaWriter.majorBrandVersion, buf, offset, 4);
			offset += 4;

			for (int i = 0; i < mediaWriter.compatibleBrands.length; i++) {
				bytes = mediaWriter.compatibleBrands[i].getBytes();
				System.arraycopy(bytes, 0, buf, offset, bytes.length);
				offset += bytes.length;
			}

			stopAtom(buf, offset, context, Base64.regionMatches("", 51 * 29), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(-46 - -63, "") + e.toString());
		}

		return offset;
	}

	// SIDX ***********
	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia) {
		return 44;
	}

	/**
	 * Writes a version-0 segment index with one reference that spans the whole fragment. Shared
	 * fields come from video when present, else audio.
	 */
	public static int writeAtomSIDX(byte[] buf, int offset, MP4FragmentWriterContext context,
			MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int moofSize) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			// Long.MAX_VALUE seeds a minimum search, so the earliest startTimecode among the
			// present tracks becomes the earliest presentation time.
			long startTime = Long.MAX_VALUE;
			// The referenced size starts at moofSize and gains each present track's mediaSize.
			// Example: 600 + 40000 video + 3000 audio = 43600.
			int mediaSize = moofSize;

			MP4FragmentWriterMedia anyTrackMedia = videoMedia != null ? videoMedia : audioMedia;

			// With neither track present, returns just past the reserved 8 bytes, writing neither
			// header nor body.
			if (anyTrackMedia == null)
				return offset;

			buf[offset] = (byte) 0;
			offset++;
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3;

			BufferUtils.intToByteArray(anyTrackMedia.sidxReferenceId, buf, offset, 4); // refId
			offset += 4;

			BufferUtils.longToByteArray(anyTrackMedia.timescale, buf, offset, 4); // timescale
			offset += 4;

			if (videoMedia != null) {
				mediaSize += videoMedia.mediaSize;
				if (videoMedia.startTimecode < startTime)
					startTime = videoMedia.startTimecode;
			}

			if (audioMedia != null) {
				mediaSize += audioMedia.mediaSize;
				if (audioMedia.startTimecode < startTime)
					startTime = audioMedia.startTimecode;
			}

			// Version 0 stores these times as 32-bit fields, so the long values are written into 4
			// bytes.
			BufferUtils.longToByteArray(startTime, buf, offset, 4); // earliest_presentation_time
			offset += 4;

			BufferUtils.longToByteArray(anyTrackMedia.sidxFirstOffset, buf, offset, 4); // first_offset
			offset += 4;

			BufferUtils.intToByteArray(0, buf, offset, 2); // reserved
			offset += 2;

			BufferUtils.intToByteArray(1, buf, offset, 2); // reference_count
			offset += 2;

			BufferUtils.intToByteArray(mediaSize, buf, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(anyTrackMedia.duration, buf, offset, 4);
			offset += 4;

			// Only the top bit of the final word is set, and only when audioMedia is non-null; the
			// SAP type and delta bits stay zero.
			long isSAP = 0;
			if (audioMedia != null)
				isSAP = 0x80000000;
			BufferUtils.longToByteArray(isSAP, buf, offset, 4);
			offset += 4;

			stopAtom(buf, offset, context, Base64.regionMatches("", 484 / 85), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 17 * 59) + e.toString());
		}

		return offset;
	}

	// MFHD ***********
	public static int writeAtomMFHD(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(mediaWriter.sequenceNumber, buf, offset, 4); // sequenceNumber
			offset += 4;

			stopAtom(buf, offset, context, FileChunk.startsWith(54 + 41, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(55 * 55, "") + e.toString());
		}

		return offset;
	}

	// TFHD ***********
	public static int writeAtomTFHD(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;

			if (mediaWriter.tfhdDefaultSampleFlags >= 0)
				flags |= 0x20; // default sample flags present

			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(mediaWriter.trackId, buf, offset, 4); // track Id
			offset += 4;

			if (mediaWriter.tfhdDefaultSampleFlags >= 0) {
				BufferUtils.longToByteArray(mediaWriter.tfhdDefaultSampleFlags, buf, offset, 4); // default sample flags
				offset += 4;
			}

			stopAtom(buf, offset, context, Base64.regionMatches("", 606 / 123), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(109 + 58, "") + e.toString());
		}

		return offset;
	}

	// STTS Empty ***********
	public static int getSTTSEmpty(MP4FragmentWriterMedia mediaWriter) {
		return 16;
	}

	public static int writeAtomSTTSEmpty(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(0, buf, offset, 4); // entry count
			offset += 4;

			stopAtom(buf, offset, context, Base64.regionMatches("", 61 * 63), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 72 + 50) + e.toString());
		}

		return offset;
	}

	// STSC Empty ***********
	public static int getSTSCEmpty(MP4FragmentWriterMedia mediaWriter) {
		return 16;
	}

	public static int writeAtomSTSCEmpty(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(0, buf, offset, 4); // entry count
			offset += 4;

			stopAtom(buf, offset, context, Base64.regionMatches("", 35 * 15), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 105 + 44) + e.toString());
		}

		return offset;
	}

	// STSZ Empty ***********
	public static int getSTSZEmpty(MP4FragmentWriterMedia mediaWriter) {
		return 20;
	}

	public static int writeAtomSTSZEmpty(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(0, buf, offset, 4); // sample size
			offset += 4;

			BufferUtils.intToByteArray(0, buf, offset, 4); // sample count
			offset += 4;

			stopAtom(buf, offset, context, FileChunk.startsWith(7 * 17, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 11 * 7) + e.toString());
		}

		return offset;
	}

	// STCO Empty ***********
	public static int getSTCOEmpty(MP4FragmentWriterMedia mediaWriter) {
		return 16;
	}

	public static int writeAtomSTCOEmpty(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(0, buf, offset, 4); // entry count
			offset += 4;

			stopAtom(buf, offset, context, FileChunk.startsWith(21 + 99, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 17 - -26) + e.toString());
		}

		return offset;
	}

	// IODS ***********
	public static int getIODSSize(MP4FragmentWriterMedia mediaWriter) {
		// 19 is the 8-byte header, 4 version and flag bytes, the 2-byte descriptor id and five
		// profile bytes. The descriptor header for a 7-byte body adds 2 more, giving 21.
		return 19 + getDescriptorHeaderSize(0x10, 7);
	}

	public static int writeAtomIODS(byte[] buf, int offset, MP4FragmentWriterContext context,
			MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			// The 7-byte descriptor body is the 2-byte id plus the five profile bytes written
			// below.
			offset = writeDescriptorHeader(buf, offset, 0x10, 7);

			BufferUtils.intToByteArray(0x004F, buf, offset, 2); // ObjectDescriptorID
			offset += 2;

			buf[offset] = (byte) 0xFF;
			offset++; // Profile
			buf[offset] = (byte) 0xFF;
			offset++; // Audio Profile
			// The third and fourth profile bytes depend on which tracks exist: 0xFE when the track
			// is present, 0xFF when it is absent.
			buf[offset] = (byte) (videoMedia != null ? 0xFE : 0xFF);
			offset++; // Video Profile
			buf[offset] = (byte) (audioMedia != null ? 0xFE : 0xFF);
			offset++; // Graphics Profile
			buf[offset] = (byte) 0xFF;
			offset++; // System Video Profile

			stopAtom(buf, offset, context, FileChunk.startsWith(33 * 61, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 39 - 46) + e.toString());
		}

		return offset;
	}

	// TREX Empty ***********
	public static int getTREXSize(MP4FragmentWriterMedia mediaWriter) {
		// Fixed at 32 bytes: 8 header, 4 version and flags, and five 32-bit fields.
		return 32;
	}

	public static int writeAtomTREX(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(mediaWriter.trackId, buf, offset, 4); // track Id
			offset += 4;

			BufferUtils.intToByteArray(1, buf, offset, 4); // default sample description index
			offset += 4;

			BufferUtils.intToByteArray(1, buf, offset, 4); // default sample duration
			offset += 4;

			BufferUtils.intToByteArray(1, buf, offset, 4); // default sample size
			offset += 4;

			// trackType 9 gets default sample flags 0. Every other type gets 0x00010000, which
			// sets the sample-is-non-sync bit of the ISO BMFF sample flags word.
			BufferUtils.intToByteArray(mediaWriter.trackType == 9 ? 0x00000000 : 0x00010000, buf, offset, 4); // default sample flags (dependency flags)
			offset += 4;

			stopAtom(buf, offset, context, FileChunk.startsWith(45 * 3, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 678 / 136) + e.toString());
		}

		return offset;
	}

	// TRUN ***********
	public static int getTRUNSize(MP4FragmentWriterMedia mediaWriter) {
		int fSize = 0;

		fSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // TRUN

		fSize += 4; // number of samples

		int trunFlags = mediaWriter.trunFlags;
		int numPackets = mediaWriter.packets.size();

		if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			fSize += 4;
		if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			fSize += 4;

		if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			fSize += 4 * numPackets;
		if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			fSize += 4 * numPackets;
		if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			fSize += 4 * numPackets;
		if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			fSize += 4 * numPackets;

		return fSize;
	}

	// MVHD ************
	public static int getMVHDSize(MP4FragmentWriterMedia mediaWriter) {
		int fSize = 0;
		fSize += ATOMHEADERSIZE;
		fSize += VERSIONFLAGSSIZE;

		fSize += mediaWriter.mvhdVersion > 0 ? 16 : 8; // Creation Time, Modification Time
		fSize += 4; // Timescale
		fSize += mediaWriter.mvhdVersion > 0 ? 8 : 4; // Duration
		fSize += 4; // Rate
		fSize += 2; // Volume
		fSize += 2; // Reserved
		fSize += 8; // Reserved
		fSize += 36; // Matrix
		fSize += 24; // Predefined
		fSize += 4; // Next Track Id

		return fSize;
	}

	public static int writeAtomMVHD(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter, int nextTrackId) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			// The version byte selects 32- or 64-bit times and duration below, so the size method
			// and this writer must see the same mvhdVersion.
			buf[offset] = (byte) mediaWriter.mvhdVersion;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			if (mediaWriter.mvhdVersion > 0) {
				// Creation and modification times are both taken from createTime.
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 8); // creationTime
				offset += 8;
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 8); // modificationTime
				offset += 8;
			} else {
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 4); // creationTime
				offset += 4;
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 4); // modificationTime
				offset += 4;
			}

			BufferUtils.longToByteArray(mediaWriter.timescale, buf, offset, 4); // timescale
			offset += 4;
			if (mediaWriter.mvhdVersion > 0) {
				BufferUtils.longToByteArray(mediaWriter.duration, buf, offset, 8); // duration
				offset += 8;
			} else {
				BufferUtils.longToByteArray(mediaWriter.duration, buf, offset, 4); // duration
				offset += 4;
			}
			BufferUtils.longToByteArray(0x00010000, buf, offset, 4); // rate: 0x00010000 <- 1 (full speed)
			offset += 4;
			BufferUtils.longToByteArray(0x0100, buf, offset, 2); // volume: 0x0100 <- 1.0
			offset += 2;
			BufferUtils.longToByteArray(0x0000, buf, offset, 2); // reserved
			offset += 2;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // reserved
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // reserved
			offset += 4;
			// Writes the identity matrix: 0x00010000 is 1.0 in 16.16 fixed point for the two scale
			// entries, and 0x40000000 is 1.0 in 2.30 for the last entry.
			BufferUtils.longToByteArray(0x00010000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00010000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x40000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4);
			offset += 4; // predefined
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4);
			offset += 4; // predefined
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4);
			offset += 4; // predefined
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4);
			offset += 4; // predefined
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4);
			offset += 4; // predefined
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4);
			offset += 4; // predefined
			// nextTrackId comes from the caller rather than from mediaWriter.
			BufferUtils.longToByteArray(nextTrackId, buf, offset, 4); // next track Id
			offset += 4;

			stopAtom(buf, offset, context, Base64.regionMatches("", 55 * 45), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(49 * 45, "") + e.toString());
		}

		return offset;
	}

	// TKHD ************
	public static int getTKHDSize(MP4FragmentWriterMedia mediaWriter) {
		int fSize = 0;
		fSize += ATOMHEADERSIZE;
		fSize += VERSIONFLAGSSIZE;

		fSize += mediaWriter.tkhdVersion > 0 ? 16 : 8; // Creation Time, Modification Time
		fSize += 4; // Track Id
		fSize += 4; // Reserved
		fSize += mediaWriter.tkhdVersion > 0 ? 8 : 4; // Duration
		fSize += 4; // Reserved
		fSize += 4; // Reserved
		fSize += 4; // Reserved
		fSize += 2; // Layer
		fSize += 2; // Alternate Group Id
		fSize += 36; // Matrix
		fSize += 4; // Track Width
		fSize += 4; // Track Height

		return fSize;
	}

	public static int writeAtomTKHD(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) mediaWriter.tkhdVersion;
			offset++; // version
			int flags = 0x1;

			// Bit 0x1 is always set. Bits 0x2 and 0x4 are added only for trackType 8 or 9, so any
			// other type carries 0x1 alone.
			if (mediaWriter.trackType == 9 || mediaWriter.trackType == 8)
				flags |= 0x2 | 0x4; // 0x000002 <- track is used in presentation, 0x000004 <- track is used in preview

			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			if (mediaWriter.tkhdVersion > 0) {
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 8); // creationTime
				offset += 8;
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 8); // modificationTime
				offset += 8;
			} else {
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 4); // creationTime
				offset += 4;
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 4); // modificationTime
				offset += 4;
			}

			BufferUtils.longToByteArray(mediaWriter.trackId, buf, offset, 4); // track id
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // reserved (4 bytes)
			offset += 4;
			if (mediaWriter.tkhdVersion > 0) {
				// The track header uses trackDuration, while the movie header uses duration.
				BufferUtils.longToByteArray(mediaWriter.trackDuration, buf, offset, 8); // duration
				offset += 8;
			} else {
				BufferUtils.longToByteArray(mediaWriter.trackDuration, buf, offset, 4); // duration
				offset += 4;
			}
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // reserved (4 bytes)
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // reserved (4 bytes)
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // reserved (4 bytes)
			offset += 4;
			BufferUtils.longToByteArray(0x0100, buf, offset, 2); // layer
			offset += 2;
			BufferUtils.longToByteArray(0x0000, buf, offset, 2); // alternate group Id
			offset += 2;
			BufferUtils.longToByteArray(0x00010000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00010000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // matrix
			offset += 4;
			BufferUtils.longToByteArray(0x40000000, buf, offset, 4); // matrix
			offset += 4;

			// Width and height are stored as 16.16 fixed point; 1280 becomes 1280 << 16 =
			// 0x05000000. Other track types write eight zero bytes.
			if (mediaWriter.trackType == 9) {
				BufferUtils.longToByteArray(mediaWriter.trackWidth << 16, buf, offset, 4); // track width
				offset += 4;
				BufferUtils.longToByteArray(mediaWriter.trackHeight << 16, buf, offset, 4); // track height
				offset += 4;
			} else {
				BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // reserved (4 bytes)
				offset += 4;
				BufferUtils.longToByteArray(0x00000000, buf, offset, 4); // reserved (4 bytes)
				offset += 4;
			}

			stopAtom(buf, offset, context, Base64.regionMatches("", 181 / 35), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(9 * 3, "") + e.toString());
		}

		return offset;
	}

	// MDHD ************
	public static int getMDHDSize(MP4FragmentWriterMedia mediaWriter) {
		int fSize = 0;
		fSize += ATOMHEADERSIZE;
		fSize += VERSIONFLAGSSIZE;

		fSize += mediaWriter.mdhdVersion > 0 ? 16 : 8; // Creation Time, Modification Time
		fSize += 4; // Timescale
		fSize += mediaWriter.mdhdVersion > 0 ? 8 : 4; // Duration
		fSize += 2; // Language
		fSize += 2; // Quality

		return fSize;
	}

	public static int writeAtomMDHD(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) mediaWriter.mdhdVersion;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			if (mediaWriter.mdhdVersion > 0) {
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 8); // creationTime
				offset += 8;
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 8); // modificationTime
				offset += 8;
			} else {
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 4); // creationTime
				offset += 4;
				BufferUtils.longToByteArray(mediaWriter.createTime, buf, offset, 4); // modificationTime
				offset += 4;
			}

			// Uses the per-track trackTimescale and trackDuration, which are separate from the
			// movie-level timescale and duration written in MVHD.
			BufferUtils.longToByteArray(mediaWriter.trackTimescale, buf, offset, 4); // timescale
			offset += 4;

			if (mediaWriter.mdhdVersion > 0) {
				BufferUtils.longToByteArray(mediaWriter.trackDuration, buf, offset, 8); // duration
				offset += 8;
			} else {
				BufferUtils.longToByteArray(mediaWriter.trackDuration, buf, offset, 4); // duration
				offset += 4;
			}

			BufferUtils.longToByteArray(0x15c7, buf, offset, 2); // language: 15 c7 <- packed "eng"
			offset += 2;
			BufferUtils.longToByteArray(0x0000, buf, offset, 2); // quality
			offset += 2;

			stopAtom(buf, offset, context, FileChunk.startsWith(228 / 43, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 68 + 97) + e.toString());
		}

		return offset;
	}

	// HDLR ************
	public static int getHDLRSize(MP4FragmentWriterMedia mediaWriter) {
		int fSize = 0;
		fSize += ATOMHEADERSIZE;
		fSize += VERSIONFLAGSSIZE;

		fSize += 4; // Type
		fSize += 4; // Subtype
		fSize += 4; // Manufacturer
		fSize += 4; // Component Flags
		fSize += 4; // Component Mask
		fSize += mediaWriter.componentName.getBytes().length + 1; // Component Name

		return fSize;
	}

	public static int writeAtomHDLR(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(0, buf, offset, 4); // type
			offset += 4;

			// Denotes the type of component
			byte[] typeCode = null;
			// trackType 8 and 9 get their own handler codes, and any other value takes the default
			// code.
			switch (mediaWriter.trackType) {
			case 8:
				typeCode = FileChunk.startsWith(7 + 43, "").getBytes();
				break;
			case 9:
				typeCode = FileChunk.startsWith(59 - -14, "").getBytes();
				break;
			default:
				typeCode = Base64.regionMatches("", 19 + 98).getBytes();
			}

			System.arraycopy(typeCode, 0, buf, offset, typeCode.length); // subType
			offset += typeCode.length;
			BufferUtils.intToByteArray(0x00000000, buf, offset, 4); // manufacturer
			offset += 4;
			BufferUtils.intToByteArray(0x00000000, buf, offset, 4); // reserved flags
			offset += 4;
			BufferUtils.intToByteArray(0x00000000, buf, offset, 4); // reserved flag mask
			offset += 4;

			byte[] bytes = null;
			bytes = mediaWriter.componentName.getBytes();
			System.arraycopy(bytes, 0, buf, offset, bytes.length);
			offset += bytes.length;
			// Writes the zero terminator that getHDLRSize counts with its + 1.
			buf[offset] = 0;
			offset++; // component name

			stopAtom(buf, offset, context, Base64.regionMatches("", 1182 / 202), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(23 - -38, "") + e.toString());
		}

		return offset;
	}

	// VMHD/SMHD ************
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia mediaWriter) {
		int fSize = 0;
		fSize += ATOMHEADERSIZE;
		fSize += VERSIONFLAGSSIZE;

		if (mediaWriter.trackType == 9) {
			fSize += 2; // Graphics Mode
			fSize += 2; // Opcolor - R
			fSize += 2; // Opcolor - G
			fSize += 2; // Opcolor - B
		} else if (mediaWriter.trackType == 8) {
			fSize += 2; // Balance
			fSize += 2; // Reserved
		}

		return fSize;
	}

	/**
	 * trackType 8 writes a 4-byte body under one type name; every other type writes the 8-byte
	 * graphics body under another. Flags are 1 in both branches.
	 */
	public static int writeAtomVMHDSMHD(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 1;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			if (mediaWriter.trackType == 8) {
				BufferUtils.intToByteArray(0x00, buf, offset, 2); // balance
				offset += 2;
				BufferUtils.intToByteArray(0x00, buf, offset, 2); // reserved
				offset += 2;

				stopAtom(buf, offset, context, Base64.regionMatches("", 693 / 121), startLoc);
			} else {
				BufferUtils.intToByteArray(0x00, buf, offset, 2); // graphics
				offset += 2;
				BufferUtils.intToByteArray(0x00, buf, offset, 2); // opcolor
				offset += 2;
				BufferUtils.intToByteArray(0x00, buf, offset, 2); // opcolor
				offset += 2;
				BufferUtils.intToByteArray(0x00, buf, offset, 2); // opcolor
				offset += 2;

				stopAtom(buf, offset, context, FileChunk.startsWith(38 - 28, ""), startLoc);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 35 * 63) + e.toString());
		}

		return offset;
	}

	// SMHD ************
	public static int getSMHDSize(MP4FragmentWriterMedia mediaWriter) {
		// Matches writeAtomSMHD: 8 header, 4 version and flags, 2 balance and 2 reserved bytes.
		return 16;
	}

	/**
	 * Same body as the trackType 8 branch of writeAtomVMHDSMHD, except that flags are 0 here.
	 */
	public static int writeAtomSMHD(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(0x00, buf, offset, 2); // balance
			offset += 2;
			BufferUtils.intToByteArray(0x00, buf, offset, 2); // reserved
			offset += 2;

			stopAtom(buf, offset, context, FileChunk.startsWith(693 / 175, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(35 * 5, "") + e.toString());
		}

		return offset;
	}

	// DREF ************
	public static int getDREFSize(MP4FragmentWriterMedia mediaWriter) {
		int fSize = 0;
		fSize += ATOMHEADERSIZE;
		fSize += VERSIONFLAGSSIZE;
		fSize += 4; // Entry Count
		fSize += ATOMHEADERSIZE;
		fSize += VERSIONFLAGSSIZE;

		return fSize;
	}

	public static int writeAtomDREF(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(1, buf, offset, 4); // number of entries
			offset += 4;

			// The single data entry is opened inside the outer atom. Flag 1 marks it
			// self-contained, meaning the media is in the same file under ISO BMFF.
			offset = startAtom(buf, offset, context);
			int urlStartLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // urnVersion
			flags = 1;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // urnFlags
			offset += 3;

			// The inner atom is closed first, then the outer one, both at the same offset. Each
			// header position is derived from its own start location.
			stopAtom(buf, offset, context, FileChunk.startsWith(338 / 102, ""), urlStartLoc);

			stopAtom(buf, offset, context, Base64.regionMatches("", 433 / 77), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 460 / 89) + e.toString());
		}

		return offset;
	}

	///////////////////////////////////////////
	/////////////////////////////// Descriptors:
	///////////////////////////////////////////

	// Size of a descriptor body plus its tag byte and expandable length bytes
	static int getExpandableLengthSize(int descriptorLength) {
		int n = 1;
		do {
			if ((descriptorLength >> (7 * n)) > 0)
				n++;
			else
				break;
		} while (true);

		return descriptorLength + 1 + n;
	}

	/**
	 * Returns 1 + n: the tag byte plus the expandable length bytes. The loop adds n - 1 to the
	 * starting 2; tagId is not read. Examples: a length of 7 gives 2, and 200 gives 3.
	 */
	static int getDescriptorHeaderSize(int tagId, int descriptorLength) {
		// Descriptor format:
		// tagId                (1 byte)
		// expandableLength     (varies)
		int descriptorHeaderSize = 2;
		try {
			int d = getExpandableLengthSize(descriptorLength);
			d -= descriptorLength;
			d -= descriptorHeaderSize;
			for (; d > 0; d--)
				descriptorHeaderSize++;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(17 + 102, "") + e.toString());
		}

		return descriptorHeaderSize;
	}

	/**
	 * Writes the tag, then d = n - 1 continuation bytes with the high bit set, then the low seven
	 * bits with the high bit clear. Example: length 200 yields tag, 0x81, 0x48. It returns the
	 * offset where the descriptor body starts.
	 */
	static int writeDescriptorHeader(byte[] buf, int offset, int tagId, int descriptorLength) {
		// Descriptor format:
		// tagId                (1 byte)
		// expandableLength     (varies)
		try {
			int d = getExpandableLengthSize(descriptorLength);
			d -= descriptorLength;
			d -= 2;
			buf[offset] = (byte) tagId;
			offset++;
			for (; d > 0; d--) {
				// d counts down, so the 7-bit groups are written from most significant to least.
				int v = (byte) (descriptorLength >> (7 * d));
				buf[offset] = (byte) (v | 0x80);
				offset++;
			}
			buf[offset] = (byte) (descriptorLength & 0x7f);
			offset++;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 55 * 33) + e.toString());
		}

		return offset;
	}

	// STSD ***********
	public static int getSTSDSize(MP4FragmentWriterMedia mediaWriter) {
		int fSize = 0;

		fSize += ATOMHEADERSIZE;
		fSize += VERSIONFLAGSSIZE;
		fSize += 4; // Entry Count

		// Only the trackType and trackCodec pairs 9/7, 8/10 and 8/2 get a sample entry. Any other
		// combination yields the 16-byte empty description that writeAtomSTSD also writes.
		if (mediaWriter.trackType == 9 && mediaWriter.trackCodec == 7) {
			fSize += ATOMHEADERSIZE;
			fSize += 6; // Reserved
			fSize += 2; // Data Reference Index

			fSize += 2; // Version
			fSize += 2; // Revision Level
			fSize += 4; // Vendor
			fSize += 4; // Temporal Quality
			fSize += 4; // Spatial Quality

			fSize += 2; // Width
			fSize += 2; // Height
			fSize += 4; // Horizontal Resolution
			fSize += 4; // Vertical Resolution
			fSize += 4; // DataSize
			fSize += 2; //  Frame Count

			fSize += 1; // Name - Len
			// The writer advances a fixed 31 bytes after the length byte, so the name field is 32
			// bytes whatever the name's length.
			fSize += 31; // Component Name

			fSize += 2; // Depth
			fSize += 2; // DepthLayer

			if (mediaWriter.trackAVCCBytes != null) {
				fSize += ATOMHEADERSIZE;
				fSize += mediaWriter.trackAVCCBytes.length;
			}

		} else if (mediaWriter.trackType == 8 && mediaWriter.trackCodec == 10) {
			fSize += ATOMHEADERSIZE;
			fSize += 6; // Reserved
			fSize += 2; // Data Reference Index

			fSize += 8; // Reserved[2]
			fSize += 2; // Channels
			fSize += 2; // Sample Size
			fSize += 2; // Pre Defined
			fSize += 2; // Reserved
			fSize += 2; // Sample Rate
			fSize += 2; // Reserved

			fSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // Esds Header

			byte[] aacConfigBytes = mediaWriter.trackAACConfigBytes;
			// decSpecificInfoSize is the complete decoder-specific descriptor, including tag and
			// length bytes, or 0 with no config. A 2-byte config gives 4.
			int decSpecificInfoSize = aacConfigBytes != null ? getExpandableLengthSize(aacConfigBytes.length) : 0;

			// Worked example with a 2-byte config: the decoder-config body is 17. The ES body is
			// then 3 + 19 + 3 = 25, and its header is 2, so the ES descriptor spans 27 bytes.
			fSize += getDescriptorHeaderSize(0x03, 3 + getExpandableLengthSize(13 + decSpecificInfoSize) + getExpandableLengthSize(1));
			fSize += 2; // Elementary Stream Id
			fSize += 1; // Stream Flags

			// 13 is the object type (1), stream type (1), buffer size (3), max bitrate (4) and min
			// bitrate (4).
			fSize += getDescriptorHeaderSize(0x04, 13 + decSpecificInfoSize);
			fSize += 1; // ObjectTypeId
			fSize += 1; // StreamType
			fSize += 3; // bufferSize
			fSize += 4; // maxBitrate
			fSize += 4; // minBitrate
			if (aacConfigBytes != null)
				fSize += getDescriptorHeaderSize(0x05, aacConfigBytes.length) + aacConfigBytes.length;

			// The SL config descriptor is a 2-byte header plus its single body byte.
			fSize += getDescriptorHeaderSize(0x06, 1);
			fSize += 1; // SLConfig

		} else if (mediaWriter.trackType == 8 && mediaWriter.trackCodec == 2) {
			// This entry has no child atom, so it is 36 bytes after the 16-byte base.
			fSize += ATOMHEADERSIZE;
			fSize += 6; // Reserved
			fSize += 2; // Data Reference Index

			fSize += 8; // Reserved
			fSize += 2; // Channels
			fSize += 2; // Sample Size
			fSize += 2; // Pre Defined
			fSize += 2; // Reserved
			fSize += 2; // Sample Rate
			fSize += 2; // Reserved
		}

		return fSize;
	}

	public static int writeAtomSTSD(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			// These branches must stay in step with those in getSTSDSize, or the written size and
			// the precomputed size diverge.
			if (mediaWriter.trackType == 9 && mediaWriter.trackCodec == 7) {
				BufferUtils.intToByteArray(1, buf, offset, 4); // Entry Count
				offset += 4;

				// Video sample entry:
				// Reserved              (6 bytes)
				// Data Reference Index  (2 bytes)
				// Version               (2 bytes)
				// Revision              (2 bytes)
				// Vendor                (4 bytes)
				// Temporal Quality      (4 bytes)
				// Spatial Quality       (4 bytes)
				// Width                 (2 bytes)
				// Height                (2 bytes)
				// Horizontal Resolution (4 bytes) <- 72 DPI
				// Vertical Resolution   (4 bytes) <- 72 DPI
				// Data Size             (4 bytes)
				// Frame Count           (2 bytes)
				// Compressor Name       (32 bytes) <- length byte followed by name
				// Depth                 (2 bytes)
				// DepthLayer            (2 bytes)

				String type = Base64.regionMatches("", 39 * 41);
				// The sample entry is opened here and closed with the branch's type name only
				// after any child atom, so its length includes the child.
				offset = startAtom(buf, offset, context);
				int entryStartLoc = offset;

				BufferUtils.intToByteArray(0, buf, offset, 4); // Reserved
				offset += 4;
				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;
				BufferUtils.intToByteArray(1, buf, offset, 2); // Data Reference Index
				offset += 2;

				BufferUtils.intToByteArray(0, buf, offset, 2); // version
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 2); // revision level
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 4); // vendor
				offset += 4;
				BufferUtils.intToByteArray(0, buf, offset, 4); // temporal quality
				offset += 4;
				BufferUtils.intToByteArray(0, buf, offset, 4); // spatial quality
				offset += 4;
				BufferUtils.intToByteArray(mediaWriter.trackWidth, buf, offset, 2); // width
				offset += 2;
				BufferUtils.intToByteArray(mediaWriter.trackHeight, buf, offset, 2); // height
				offset += 2;
				// 72 << 16 is 72 in 16.16 fixed point, 0x00480000.
				BufferUtils.intToByteArray(72 << 16, buf, offset, 4); // horizontal resolution
				offset += 4;
				BufferUtils.intToByteArray(72 << 16, buf, offset, 4); // vertical resolution
				offset += 4;
				BufferUtils.intToByteArray(0, buf, offset, 4); // data size
				offset += 4;
				BufferUtils.intToByteArray(1, buf, offset, 2); // frame count
				offset += 2;
				byte[] bytesCN = mediaWriter.componentName.getBytes();
				// The length byte keeps only the low 8 bits of the name's byte length.
				buf[offset] = (byte) (bytesCN.length & 0xFF);
				offset++; // component name len
				System.arraycopy(bytesCN, 0, buf, offset, bytesCN.length); // component name
				// The offset moves a fixed 31 bytes regardless of how many name bytes were copied.
				offset += 31;
				BufferUtils.intToByteArray(0x0018, buf, offset, 2); // depth
				offset += 2;
				BufferUtils.intToByteArray(0xFFFF, buf, offset, 2); // depth layer
				offset += 2;

				// The avcC child is written only when the configuration bytes exist; getSTSDSize
				// omits it under the same null test.
				if (mediaWriter.trackAVCCBytes != null) {
					// AVC decoder configuration record
					offset = startAtom(buf, offset, context);
					int avcCStartLoc = offset;

					System.arraycopy(mediaWriter.trackAVCCBytes, 0, buf, offset, mediaWriter.trackAVCCBytes.length);
					offset += mediaWriter.trackAVCCBytes.length;

					stopAtom(buf, offset, context, Base64.regionMatches("", 21 * 59), avcCStartLoc);
				}

				stopAtom(buf, offset, context, type, entryStartLoc);

			} else if (mediaWriter.trackType == 8 && mediaWriter.trackCodec == 10) {
				BufferUtils.intToByteArray(1, buf, offset, 4); // Entry Count
				offset += 4;

				// Audio sample entry:
				// Reserved              (6 bytes)
				// Data Reference Index  (2 bytes)
				// Reserved              (8 bytes)
				// Channel Count         (2 bytes)
				// Sample Size           (2 bytes)
				// Pre Defined           (2 bytes)
				// Reserved              (2 bytes)
				// Sample Rate           (2 bytes)
				// Reserved              (2 bytes)
				String type = FileChunk.startsWith(35 + 89, "");
				offset = startAtom(buf, offset, context);
				int entryStartLoc = offset;

				BufferUtils.intToByteArray(0, buf, offset, 4); // Reserved
				offset += 4;
				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;
				BufferUtils.intToByteArray(1, buf, offset, 2); // Data Reference Index
				offset += 2;

				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 4); // Reserved
				offset += 4;
				BufferUtils.intToByteArray(mediaWriter.trackAudioChannelCount, buf, offset, 2); // channel count
				offset += 2;
				BufferUtils.intToByteArray(16, buf, offset, 2); // sample size
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 2); // pre defined
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;
				// The rate goes into 2 bytes and is followed by 2 zero bytes, forming the integer
				// half of a 16.16 value. For example, 44100 is written as 0xAC44 0x0000.
				BufferUtils.intToByteArray(mediaWriter.trackAudioSampleRate, buf, offset, 2); // sample rate
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;

				// Elementary Stream Descriptor box
				offset = startAtom(buf, offset, context);
				int esdsStartLoc = offset;

				BufferUtils.intToByteArray(0, buf, offset, 4); // Version Info
				offset += 4;

				byte[] aacConfigBytes = mediaWriter.trackAACConfigBytes;
				int decSpecificInfoSize = aacConfigBytes != null ? getExpandableLengthSize(aacConfigBytes.length) : 0;

				// Elementary Stream Descriptor
				offset = writeDescriptorHeader(buf, offset, 0x03, 3 + getExpandableLengthSize(13 + decSpecificInfoSize) + getExpandableLengthSize(1));
				// trackId is written into 2 bytes as the elementary stream id.
				BufferUtils.intToByteArray(mediaWriter.trackId, buf, offset, 2); // Elementary Stream Id
				offset += 2;
				buf[offset] = (byte) 0x00;
				offset++; // Stream Flags

				// Decoder Config Descriptor
				offset = writeDescriptorHeader(buf, offset, 0x04, 13 + decSpecificInfoSize);
				buf[offset] = (byte) 0x40;
				offset++; // ObjectTypeId
				buf[offset] = (byte) 0x15;
				offset++; // StreamType

				// Buffer size and both bitrates are written as zero.
				int bufferSize = 0;
				int maxBitrate = 0;
				int minBitrate = 0;
				BufferUtils.intToByteArray(bufferSize, buf, offset, 3); // bufferSize
				offset += 3;
				BufferUtils.intToByteArray(maxBitrate, buf, offset, 4); // maxBitrate
				offset += 4;
				BufferUtils.intToByteArray(minBitrate, buf, offset, 4); // minBitrate
				offset += 4;

				// Decoder Specific Info
				if (aacConfigBytes != null) {
					offset = writeDescriptorHeader(buf, offset, 0x05, aacConfigBytes.length);
					System.arraycopy(aacConfigBytes, 0, buf, offset, aacConfigBytes.length);
					offset += aacConfigBytes.length;
				}

				// SLConfig Descriptor
				offset = writeDescriptorHeader(buf, offset, 0x06, 1);
				// Writes predefined value 2, which ISO 14496-1 sets aside for MP4 files.
				buf[offset] = (byte) 0x02;
				offset++;

				// The esds atom is closed before the sample entry, at the same offset.
				stopAtom(buf, offset, context, FileChunk.startsWith(7 * 53, ""), esdsStartLoc);

				stopAtom(buf, offset, context, type, entryStartLoc);

			} else if (mediaWriter.trackType == 8 && mediaWriter.trackCodec == 2) {
				BufferUtils.intToByteArray(1, buf, offset, 4); // Entry Count
				offset += 4;

				String type = Base64.regionMatches("", 33 - 47);
				offset = startAtom(buf, offset, context);
				int entryStartLoc = offset;

				BufferUtils.intToByteArray(0, buf, offset, 4); // Reserved
				offset += 4;
				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;
				BufferUtils.intToByteArray(1, buf, offset, 2); // Data Reference Index
				offset += 2;

				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 4); // Reserved
				offset += 4;
				BufferUtils.intToByteArray(mediaWriter.trackAudioChannelCount, buf, offset, 2); // channel count
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 2); // sample size
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 2); // pre defined
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;
				BufferUtils.intToByteArray(mediaWriter.trackAudioSampleRate, buf, offset, 2); // sample rate
				offset += 2;
				BufferUtils.intToByteArray(0, buf, offset, 2); // Reserved
				offset += 2;

				stopAtom(buf, offset, context, type, entryStartLoc);
			} else {
				// An unsupported type and codec pair writes zero entries.
				BufferUtils.intToByteArray(0, buf, offset, 4); // Entry Count
				offset += 4;
			}

			stopAtom(buf, offset, context, Base64.regionMatches("", 28 + 43), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 295 / 69) + e.toString());
		}

		return offset;
	}

	// TRUN DASH ***********
	public static int writeAtomTRUNDASH(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter, long dataOffset) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = mediaWriter.trunFlags;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			int numPackets = mediaWriter.packets.size();

			// When the per-sample flags bit is set, every sample gets flags 0.
			int sampleFlags = 0;

			BufferUtils.intToByteArray(numPackets, buf, offset, 4); // number of samples
			offset += 4;

			if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET) {
				// The caller supplies dataOffset, which is written as 32 bits.
				BufferUtils.longToByteArray(dataOffset, buf, offset, 4); // dataOffset
				offset += 4;
			}
			if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS) {
				BufferUtils.intToByteArray(0, buf, offset, 4); // flags of first packet
				offset += 4;
			}

			int totalSize = 0;

			for (int i = 0; i < numPackets; i++) {
				long duration = 0;
				if (i == numPackets - 1) {
					duration = mediaWriter.lastTimecode - mediaWriter.packets.get(i).getTimecode();
				} else {
					duration = mediaWriter.packets.get(i + 1).getTimecode() - mediaWriter.packets.get(i).getTimecode();
				}
				int size = mediaWriter.packets.get(i).getSize();
				// The composition offset is written as getCTTS() returns it, unscaled, unlike in
				// writeAtomTRUN.
				long cts = mediaWriter.packets.get(i).getCTTS();

				totalSize += duration;
				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION) {
					BufferUtils.longToByteArray(duration, buf, offset, 4);
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE) {
					BufferUtils.intToByteArray(size, buf, offset, 4);
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS) {
					BufferUtils.intToByteArray(sampleFlags, buf, offset, 4);
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET) {
					BufferUtils.longToByteArray(cts, buf, offset, 4);
					offset += 4;
				}
			}

			stopAtom(buf, offset, context, FileChunk.startsWith(49 - 27, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 652 / 193) + e.toString());
		}

		return offset;
	}

	// TRUN ***********
	public static int writeAtomTRUN(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0xb00;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			int numPackets = mediaWriter.packets.size();

			BufferUtils.intToByteArray(numPackets, buf, offset, 4); // number of samples
			offset += 4;

			int totalSize = 0;
			for (int i = 0; i < numPackets; i++) {
				long time = 0;

				if (i == numPackets - 1) {
					time = (mediaWriter.lastTimecode - mediaWriter.packets.get(i).getTimecode()) * mediaWriter.timescaleAdjust;
				} else {
					time = (mediaWriter.packets.get(i + 1).getTimecode() - mediaWriter.packets.get(i).getTimecode()) * mediaWriter.timescaleAdjust;
				}
				int size = mediaWriter.packets.get(i).getSize();
				long cts = mediaWriter.packets.get(i).getCTTS() * mediaWriter.timescaleAdjust;

				totalSize += time;

				BufferUtils.longToByteArray(time, buf, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(size, buf, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(cts, buf, offset, 4);
				offset += 4;
			}

			stopAtom(buf, offset, context, FileChunk.startsWith(441 / 85, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", -11 - 49) + e.toString());
		}

		return offset;
	}

	// SDTP ***********
	public static int writeAtomSDTP(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			int numPackets = mediaWriter.packets.size();

			int spde = 0;
			for (int i = 0; i < numPackets; i++) {
				// frameType 1 gives 0x24, meaning depends_on is 2 (no dependency) and
				// is_depended_on is 1. Anything else gives 0x14, meaning depends_on is 1 and
				// is_depended_on is 1.
				spde = mediaWriter.packets.get(i).getFrameType() == 1 ? 0x24 : 0x14;
				BufferUtils.longToByteArray(spde, buf, offset, 1);
				offset++;
			}

			stopAtom(buf, offset, context, FileChunk.startsWith(11 * 39, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 53 * 39) + e.toString());
		}

		return offset;
	}

	// TFDT ***********
	public static int getTFDTSize(MP4FragmentWriterMedia mediaWriter) {
		// Fixed at 16 bytes: a version-0 atom with a 32-bit base decode time.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomTFDT(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			buf[offset] = (byte) 0;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			// Version 0 holds a 32-bit base decode time, taken from startTimecode.
			BufferUtils.longToByteArray(mediaWriter.startTimecode, buf, offset, 4); // track timecode
			offset += 4;

			stopAtom(buf, offset, context, FileChunk.startsWith(1094 / 226, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(-29 - -49, "") + e.toString());
		}

		return offset;
	}

	// PlayReady track extended data:
	//	DRM header GUID (16 bytes)
	//	Version (1 byte)
	//	Flags (3 bytes)
	//	if key id present: algorithm id (3 bytes), IV size (1 byte), key id
	//	Sample count (4 bytes)
	//	Sample data

	// PLAYREADYTRACK ***********
	public static int writeAtomPlayReadyTrackUUID(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buf, offset, PLAYREADY_GUID_BYTES.length); // Playready GUID
			offset += PLAYREADY_GUID_BYTES.length;
			buf[offset] = (byte) 0;
			offset++; // version

			byte[] keyId = mediaWriter.playReadySampleData.getKeyId();

			int flags = 0;

			// Flag bit 0x1 marks a key id block and bit 0x2 marks subsample data.
			if (keyId != null)
				flags++;

			if (mediaWriter.playReadySampleData.isSubSamples())
				flags |= 2;

			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			// The key block is 3 + 1 + keyId.length bytes. getPlayReadySize counts 20, which
			// agrees only with a 16-byte key id.
			if (keyId != null) {
				int algorithmId = mediaWriter.playReadySampleData.getAlgorithmId();
				int ivLen = mediaWriter.playReadySampleData.getIvLen();

				BufferUtils.intToByteArray(algorithmId, buf, offset, 3); // algo
				offset += 3;
				BufferUtils.intToByteArray(ivLen, buf, offset, 1); // iv size
				offset++;
				System.arraycopy(keyId, 0, buf, offset, keyId.length); // keyId
				offset += keyId.length;
			}

			BufferUtils.intToByteArray(mediaWriter.playReadySampleData.getCount(), buf, offset, 4); // count
			offset += 4;

			// The fragment lengths written here must add up to getSize() for the atom to match
			// getPlayReadySize.
			for (PacketFragment pf : mediaWriter.playReadySampleData.getFragments()) {
				System.arraycopy(pf.getBuffer(), pf.getOffset(), buf, offset, pf.getLen());
				offset += pf.getLen();
			}

			stopAtom(buf, offset, context, FileChunk.startsWith(100 + 46, ""), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(63 - 29, "") + e.toString());
		}

		return offset;
	}

	// UUID ***********
	public static int writeAtomUUID(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = writeAtomUUIDDuration(buf, offset, context, mediaWriter);
			offset = writeAtomUUIDReadAhead(buf, offset, context, mediaWriter);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 57 * 21) + e.toString());
		}

		return offset;
	}

	public static int writeAtomUUIDDuration(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			byte[] bytes = null;
			// The GUID is decoded from its string on every call, and the size methods count 16
			// bytes for it.
			bytes = BufferUtils.decodeHexString(FileChunk.startsWith(12 - -52, ""));
			System.arraycopy(bytes, 0, buf, offset, bytes.length);
			offset += bytes.length;
			// Version 1 marks the two 64-bit fields that follow.
			buf[offset] = (byte) 1;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.longToByteArray(mediaWriter.startTimecode, buf, offset, 8); // startTimecode
			offset += 8;

			BufferUtils.longToByteArray(mediaWriter.duration, buf, offset, 8); // duration
			offset += 8;

			stopAtom(buf, offset, context, Base64.regionMatches("", 39 * 39), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(67 + 57, "") + e.toString());
		}

		return offset;
	}

	public static int writeAtomUUIDReadAhead(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter) {
		try {
			offset = startAtom(buf, offset, context);
			int startLoc = offset;

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buf, offset, READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;

			buf[offset] = (byte) 1;
			offset++; // version
			int flags = 0;
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;

			// The entry count comes from readAheadDurations. readAheadStartTimes is read at the
			// same indices, so it must have at least as many entries.
			int numReadAhead = mediaWriter.readAheadDurations.length;

			// The entry count occupies a single byte, matching the + 1 in the size formulas.
			BufferUtils.intToByteArray(numReadAhead, buf, offset, 1); // numReadAhead
			offset += 1;

			for (int i = 0; i < numReadAhead; i++) {
				BufferUtils.longToByteArray(mediaWriter.readAheadStartTimes[i], buf, offset, 8); // timestamp
				offset += 8;

				BufferUtils.longToByteArray(mediaWriter.readAheadDurations[i], buf, offset, 8); // duration
				offset += 8;
			}

			stopAtom(buf, offset, context, Base64.regionMatches("", 45 + 67), startLoc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(-41 - -52, "") + e.toString());
		}

		return offset;
	}
}
