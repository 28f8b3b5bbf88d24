/*
 * Writes and patches QuickTime-style atoms in a RandomAccessFile, and reads an existing file back
 * so new media can be appended to it. Every atom is written the same way: startAtom reserves an
 * 8-byte zero header and returns the position after it, the body is written, and stopAtom seeks
 * back to fill in size and id, growing to a 16-byte header when the size needs 64 bits. Container
 * atoms span several calls, so their start positions are pushed onto the QTWriterContext and
 * popped by the matching stop call; writeNewFileHeader opens the MDAT atom and writeMOOVAtom
 * writes the whole nested MOOV atom. For appending, loadForAppend copies the old MOOV atom into a
 * second file, parses it in the PARSETEMP_OPEN phase and truncates the live file after MDAT;
 * flushForAppend later patches the MDAT size and runs the PARSETEMP_CLOSE phase over the copied
 * TRAK atoms. Most methods catch and log their errors rather than throw them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;

/**
 * Helper class with only static members; the only static fields are constants, so all state that
 * must last between calls (start-location stack, work buffer, append flags, per-track tables)
 * lives in the QTWriterContext and QTWriterContextTrack objects passed in.
 */
public class QTWriterUtils {

    /**
     * Phase selector for the loadForAppendParse* methods. In the OPEN phase they read the header
     * atoms and the tables kept in getSTTS(), getSTSC() and the codec configs; in the CLOSE phase
     * they register the tables kept in getSTSS(), getSTSZ(), getCTTS() and getSTCO(). Each table
     * branch acts in exactly one phase, so both passes are needed to cover every table.
     */
    public static final int PARSETEMP_OPEN = 0;
    /**
     * Used by flushForAppend, after new media has been written, to register the remaining tables
     * of the copied TRAK atoms.
     */
    public static final int PARSETEMP_CLOSE = 1;

    /**
     * Size of the buffer loadForAppend uses to copy the old MOOV atom: 48 * 1024 = 49,152 bytes
     * per read/write round.
     */
    public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;

    /**
     * Closes an atom opened by startAtom. atomStartLoc is the position just after the 8-byte
     * placeholder, and the current file pointer must be the end of the atom body. The method
     * measures the body, seeks back, writes size and id over the placeholder, and moves the
     * pointer back to the end so writing can continue. The id is copied as the first four bytes of
     * atomId.getBytes(); a shorter id makes arraycopy throw, which the catch at the bottom logs.
     */
    public static void stopAtom(RandomAccessFile rafOut, QTWriterContext writerContext, String atomId, long atomStartLoc) {
        try {
            // Body length only, header excluded. Example: placeholder at 0..7, atomStartLoc 8,
            // pointer at 108 after the body, so atomSize is 100.
            long atomSize = rafOut.getFilePointer() - atomStartLoc;
            byte[] workBuffer = writerContext.getWorkBuffer();

            // The header counts itself, so the 32-bit path is taken while atomSize + 8 still fits
            // in an unsigned 32-bit value. Example: a 4,294,967,288-byte body would need size
            // 4,294,967,296, which is too large, so it goes to the 16-byte path that borrows 8
            // bytes from the atom in front.
            if (atomSize + 8 > 0xffffffffl) {
                {
                    // a 64-bit sized atom takes over the 8 byte atom written in front of it
                    rafOut.seek(rafOut.getFilePointer() - atomSize - 16 + 4);
                    // The seek above lands on atomStartLoc - 12: with the placeholder at
                    // atomStartLoc - 8, that is the id field of the 8-byte atom that must sit
                    // directly before it. In writeNewFileHeader that neighbour is the empty atom
                    // from writeAtomWIDE. The value assigned here is only a fallback.
                    String atomIdLower = FileChunk.startsWith(3 + 27, "");
                    byte[] atomIdBytes = new byte[4];
                    rafOut.read(atomIdBytes, 0, 4);
                    // Decodes the four id bytes with a named charset; if that throws, the
                    // exception is swallowed and the fallback id is the one compared below.
                    try {
                        atomIdLower = new String(atomIdBytes, Base64.regionMatches("", 577 / 85));
                    } catch (Exception e) {
                    }
                    // After the 4-byte read the pointer is at atomStartLoc - 8; stepping back 8
                    // more puts it at atomStartLoc - 16, the start of the neighbouring atom, where
                    // the 16-byte header will go.
                    rafOut.seek(rafOut.getFilePointer() - 8);

                    // Only a neighbour whose id matches one of these two values is overwritten;
                    // any other atom is left intact and the else branch runs.
                    if (atomIdLower.equals(Base64.regionMatches("", 118 - 26)) || atomIdLower.equals(FileChunk.startsWith(69 + 32, ""))) {
                        // Size field 1 followed by the id and an 8-byte size is the extended-size
                        // header form of QuickTime/MP4 atoms.
                        BufferUtils.intToByteArray(0x01, workBuffer, 0, 4);
                        System.arraycopy(atomId.getBytes(), 0, workBuffer, 4, 4);
                        // The new header starts 16 bytes before the body, so the total size is
                        // atomSize + 16. Example: a 5,000,000,000-byte body is stored as
                        // 5,000,000,016.
                        BufferUtils.longToByteArray(atomSize + 16, workBuffer, 8, 8);
                        rafOut.write(workBuffer, 0, 16);
                        // Writing 16 bytes left the pointer at atomStartLoc; skipping atomSize
                        // puts it back at the end of the body.
                        rafOut.seek(rafOut.getFilePointer() + atomSize);
                    } else {
                        // Nothing is written here: the placeholder keeps its eight zero bytes, the
                        // neighbour is untouched, and the pointer returns to the end of the body
                        // before the warning that reports the id actually found.
                        rafOut.seek(rafOut.getFilePointer() + atomSize + 16);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 43 * 49) + writerContext.getOutPath() + FileChunk.startsWith(115 + 85, "") + atomIdLower);
                    }
                }
            } else {
                // Common case: back to the start of the 8-byte placeholder, atomStartLoc - 8, to
                // overwrite it with size and id.
                rafOut.seek(rafOut.getFilePointer() - atomSize - 8);
                // The size includes the 8 header bytes. Example: a 100-byte body starting at 8
                // stores 108 at offset 0; an empty body, as in writeAtomWIDE, stores 8.
                BufferUtils.intToByteArray((int) (atomSize + 8), workBuffer, 0, 4);
                System.arraycopy(atomId.getBytes(), 0, workBuffer, 4, 4);
                rafOut.write(workBuffer, 0, 8);
                rafOut.seek(rafOut.getFilePointer() + atomSize);
            }
        } catch (Exception e) {
            // I/O failures are logged and printed but not rethrown, so callers carry on; the
            // placeholder may then stay zero and the pointer may be left anywhere.
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 746 / 235) + writerContext.getOutPath() + Base64.regionMatches("", 11 * 41) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reserves an 8-byte header for a new atom and returns the position right after it; the caller
     * later hands that value to stopAtom, either directly or through pushStartLoc and popStartLoc
     * for atoms that span several calls.
     */
    public static long startAtom(RandomAccessFile rafOut, QTWriterContext writerContext) {
        long atomStartLoc = 0;
        try {
            // RandomAccessFile.writeLong writes eight zero bytes; they stay zero until stopAtom
            // fills them in.
            rafOut.writeLong(0l);
            atomStartLoc = rafOut.getFilePointer();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(33 * 53, "") + writerContext.getOutPath() + Base64.regionMatches("", 161 / 40) + e.toString());
            e.printStackTrace();
        }

        // If the write threw, 0 is returned, so a later stopAtom would measure the atom from the
        // start of the file.
        return atomStartLoc;
    }

    /**
     * Writes the FTYP atom from the context: the major brand bytes, a 4-byte brand version, then
     * each compatible brand's bytes. Brand strings go through getBytes() as they are, with no
     * padding or trimming, so their byte lengths go straight into the atom size.
     */
    public static void writeAtomFTYP(RandomAccessFile rafOut, QTWriterContext writerContext) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(writerContext.getMajorBrand().getBytes());
            rafOut.write(BufferUtils.intToByteArray(writerContext.getMajorBrandVersion()));

            String[] compat = writerContext.getCompatibleBrands();
            // Brands are written in array order with no separator; an empty array leaves only the
            // major brand and version in the body.
            for (int i = 0; i < compat.length; i++) {
                rafOut.write(compat[i].getBytes());
            }

            // stopAtom measures everything written since atomStartLoc, so it has to come after the
            // last brand.
            stopAtom(rafOut, writerContext, Base64.regionMatches("", 58 + 50), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 29 + 82) + writerContext.getOutPath() + Base64.regionMatches("", 51 * 35) + e.toString());
        }
    }

    /**
     * Writes the WIDE atom with an empty body: startAtom followed directly by stopAtom gives an
     * 8-byte header and nothing else. writeNewFileHeader places it right before the MDAT
     * placeholder, which gives stopAtom and writeAppendMDAT the 8 spare bytes they can take over
     * when the MDAT header must grow to 16 bytes.
     */
    public static void writeAtomWIDE(RandomAccessFile rafOut, QTWriterContext writerContext) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);
            stopAtom(rafOut, writerContext, FileChunk.startsWith(28 - 10, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(534 / 96, "") + writerContext.getOutPath() + FileChunk.startsWith(35 * 5, "") + e.toString());
        }
    }

    /**
     * Opens the MDAT atom and leaves it open: media data is written after this call, and
     * writeStopMDAT, called from flushForNew, closes it later.
     */
    public static void writeStartMDAT(RandomAccessFile rafOut, QTWriterContext writerContext) {
        try {
            long mdatStart = startAtom(rafOut, writerContext);
            // The start location goes onto the context so writeStopMDAT can pop it;
            // setMdatLocation records the same position, since the pointer has not moved since
            // startAtom returned.
            writerContext.pushStartLoc(mdatStart);
            writerContext.setMdatLocation(rafOut.getFilePointer());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 35 - -24) + writerContext.getOutPath() + Base64.regionMatches("", 197 / 33) + e.toString());
        }
    }

    /**
     * Rewrites the size of an MDAT atom that already existed in the file being appended to, after
     * new data has been added at its end. The atom comes from setMdatAppendAtom in loadForAppend;
     * if none was set, only the pointer restore at the end runs. The pointer on entry must be the
     * end of the media data, and it is restored before returning.
     */
    public static void writeAppendMDAT(RandomAccessFile rafOut, QTWriterContext writerContext) {
        try {
            long currentLoc = rafOut.getFilePointer();
            QTAtom mdatAtom = writerContext.getMdatAppendAtom();
            if (mdatAtom != null) {
                // getOffset is the start of the atom header, as the mdatEnd arithmetic in
                // loadForAppend shows, so this is the full atom size including header. Example:
                // offset 40 and pointer 1,040 give 1,000.
                long mdatSize = currentLoc - mdatAtom.getOffset();
                // The old atom already has a 16-byte header: its 8-byte size field sits at offset
                // + 8 and is overwritten in place.
                if (mdatAtom.getHeaderSize() > 8) {
                    rafOut.seek(mdatAtom.getOffset() + 8);
                    byte[] buff = new byte[8];
                    BufferUtils.longToByteArray(mdatSize, buff, 0, 8);
                    rafOut.write(buff);
                } else {
                    // A 32-bit size can no longer hold the value, so the header has to grow into
                    // the 8-byte atom in front, the same way stopAtom does.
                    if (mdatSize > 0xffffffffl) {
                        // grow the header to 64 bit over the 8 byte atom in front of mdat
                        rafOut.seek(mdatAtom.getOffset() - 4);
                        // The seek above reaches offset - 4, the id field of the 8-byte atom
                        // before MDAT; the value assigned here is the fallback used if decoding
                        // the read bytes throws.
                        String atomId = Base64.regionMatches("", 534 / 163);
                        byte[] atomIdBytes = new byte[4];
                        rafOut.read(atomIdBytes, 0, 4);
                        try {
                            atomId = new String(atomIdBytes, FileChunk.startsWith(352 / 56, ""));
                        } catch (Exception e) {
                        }
                        byte[] workBuffer = new byte[16];
                        // After reading the neighbour's id the pointer is at offset; minus 8 puts
                        // it at the neighbour's start, offset - 8.
                        rafOut.seek(rafOut.getFilePointer() - 8);

                        // As in stopAtom, only a neighbour with one of the two accepted ids is
                        // overwritten; otherwise a warning is logged and the old 32-bit size stays
                        // as it was.
                        if (atomId.equals(Base64.regionMatches("", 570 / 172)) || atomId.equals(Base64.regionMatches("", 55 + 110))) {
                            BufferUtils.intToByteArray(0x01, workBuffer, 0, 4);
                            System.arraycopy(FileChunk.startsWith(74 + 93, "").getBytes(), 0, workBuffer, 4, 4);
                            // The header now begins 8 bytes earlier, so the size grows by 8.
                            // Example: an mdatSize of 5,000,000,000 from the old offset is stored
                            // as 5,000,000,008.
                            BufferUtils.longToByteArray(mdatSize + 8, workBuffer, 8, 8);
                            rafOut.write(workBuffer, 0, 16);
                        } else {
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.startsWith(27 - 7, "") + writerContext.getOutPath() + Base64.regionMatches("", 19 * 53) + atomId);
                        }
                    } else {
                        // Common case: the size still fits, so only the 4-byte size at the atom
                        // start is overwritten and the id after it stays.
                        rafOut.seek(mdatAtom.getOffset());
                        byte[] buff = new byte[4];
                        BufferUtils.longToByteArray(mdatSize, buff, 0, 4);
                        rafOut.write(buff);
                    }
                }
            }
            // Puts the pointer back where it was on entry, so writing continues at the end of the
            // media data.
            rafOut.seek(currentLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 5 * 59) + writerContext.getOutPath() + FileChunk.startsWith(735 / 128, "") + e.toString());
        }
    }

    /**
     * Closes the MDAT atom opened by writeStartMDAT. The popped value must be that atom's start
     * location, so any container started after it has to be closed first.
     */
    public static void writeStopMDAT(RandomAccessFile rafOut, QTWriterContext writerContext) {
        try {
            long mdatStart = writerContext.popStartLoc();
            stopAtom(rafOut, writerContext, FileChunk.startsWith(11 * 3, ""), mdatStart);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 248 / 48) + writerContext.getOutPath() + FileChunk.startsWith(75 + 125, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Opens the MOOV container; writeStopMOOV pops the location pushed here.
     */
    public static void writeStartMOOV(RandomAccessFile rafOut, QTWriterContext writerContext) {
        try {
            long moovStart = startAtom(rafOut, writerContext);
            writerContext.pushStartLoc(moovStart);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", -21 - -29) + writerContext.getOutPath() + FileChunk.startsWith(44 - -19, "") + e.toString());
        }
    }

    /**
     * Pops the MOOV start and closes it; the sizes of all nested atoms are already final because
     * their stop calls ran before this one.
     */
    public static void writeStopMOOV(RandomAccessFile rafOut, QTWriterContext writerContext) {
        try {
            long moovStart = writerContext.popStartLoc();
            stopAtom(rafOut, writerContext, Base64.regionMatches("", 43 - 6), moovStart);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 9 - -8) + writerContext.getOutPath() + Base64.regionMatches("", 53 * 29) + e.toString());
        }
    }

    /**
     * Writes the MVHD atom from the context's time, timescale, duration and next track id. The
     * version byte decides whether the two time fields and the duration take 4 or 8 bytes; every
     * other field is a fixed value.
     */
    public static void writeAtomMVHD(RandomAccessFile rafOut, QTWriterContext writerContext) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            long time = writerContext.getTime();
            long duration = writerContext.getDuration();

            // Version 1, with 8-byte fields, only when the duration needs more than 32 bits.
            // Example: 5,000,000,000 is at least 4,294,967,296, so version 1; 3,600,000 gives
            // version 0.
            int version = (duration >= 0x0100000000l) ? 1 : 0;
            // Recorded so writeMOOVAtom can warn once, after the whole MOOV atom is written, if
            // any header needed version 1.
            writerContext.updateHighestAtomVersion(version);
            // RandomAccessFile.write(int) writes a single byte, the version; the next line adds
            // three zero flag bytes.
            rafOut.write(version);

            rafOut.write(BufferUtils.intToByteArray(0, 3));

            // Both time fields are written from the same getTime() value.
            if (version > 0) {
                rafOut.write(BufferUtils.longToByteArray(time));
                rafOut.write(BufferUtils.longToByteArray(time));
            } else {
                rafOut.write(BufferUtils.longToByteArray(time, 4));
                rafOut.write(BufferUtils.longToByteArray(time, 4));
            }

            // The timescale is narrowed to int before being written as 4 bytes; a value above
            // Integer.MAX_VALUE would wrap.
            rafOut.write(BufferUtils.intToByteArray((int) writerContext.getTimescale()));

            if (version > 0) {
                rafOut.write(BufferUtils.longToByteArray(duration));
            } else {
                rafOut.write(BufferUtils.longToByteArray(duration, 4));
            }

            // The rest of the body is fixed: 0x00010000, then 0x0100 in two bytes, two zero bytes
            // and eight zero bytes, then nine 4-byte words with 0x00010000 in the first and fifth
            // and 0x40000000 in the ninth, then six zero words.
            rafOut.write(BufferUtils.intToByteArray(0x00010000));
            rafOut.write(BufferUtils.intToByteArray(0x0100, 2));
            rafOut.write(BufferUtils.intToByteArray(0, 2));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));

            rafOut.write(BufferUtils.intToByteArray(0x00010000));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));

            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0x00010000));
            rafOut.write(BufferUtils.intToByteArray(0));

            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0x40000000));

            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));
            // The last field is the context's next track id as a 4-byte value.
            rafOut.write(BufferUtils.intToByteArray(writerContext.getNextTrackId()));

            stopAtom(rafOut, writerContext, FileChunk.startsWith(17 * 33, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(36 - 14, "") + writerContext.getOutPath() + Base64.regionMatches("", 105 - 72) + e.toString());
        }
    }

    /**
     * Opens a TRAK container and pushes its start for writeStopTRAK.
     */
    public static void writeStartTRAK(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);
            writerContext.pushStartLoc(atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 115 + 16) + writerContext.getOutPath() + FileChunk.startsWith(19 + 102, "") + e.toString());
        }
    }

    /**
     * Pops the TRAK start; the MDIA atom inside it must have been closed first.
     */
    public static void writeStopTRAK(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = writerContext.popStartLoc();
            stopAtom(rafOut, writerContext, Base64.regionMatches("", -11 - 28), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 23 - 60) + writerContext.getOutPath() + Base64.regionMatches("", 35 * 53) + e.toString());
        }
    }

    /**
     * Writes the TKHD atom for one track. trackId is the 0-based position among the tracks
     * writeMOOVAtom writes, and the stored id is trackId + 1. The duration is taken in the movie
     * timescale, so the version chosen here can differ from the one in writeAtomMDHD, which uses
     * the track's own timescale.
     */
    public static void writeAtomTKHD(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track, int trackId) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            long time = writerContext.getTime();
            long duration = track.getDuration(writerContext.getTimescale());

            int version = (duration >= 0x0100000000l) ? 1 : 0;
            writerContext.updateHighestAtomVersion(version);
            rafOut.write(version);

            // Flag bit 0x01 is always set; track types 0 and 1 also get 0x06, giving 0x07. Every
            // other type keeps 0x01.
            int flags = 0x01;
            if (track.getTrackType() == 0 || track.getTrackType() == 1) {
                flags |= 0x06;
            }

            rafOut.write(BufferUtils.intToByteArray(flags, 3));

            if (version > 0) {
                rafOut.write(BufferUtils.longToByteArray(time));
                rafOut.write(BufferUtils.longToByteArray(time));
            } else {
                rafOut.write(BufferUtils.longToByteArray(time, 4));
                rafOut.write(BufferUtils.longToByteArray(time, 4));
            }

            // Track id followed by a zero 4-byte field. Example: the first track written, trackId
            // 0, is stored as 1.
            rafOut.write(BufferUtils.intToByteArray(trackId + 1));
            rafOut.write(BufferUtils.intToByteArray(0));

            if (version > 0) {
                rafOut.write(BufferUtils.longToByteArray(duration));
            } else {
                rafOut.write(BufferUtils.longToByteArray(duration, 4));
            }

            // Twelve zero bytes, a 0x0100 field and two zero bytes, then the same nine matrix
            // words as in writeAtomMVHD.
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));

            rafOut.write(BufferUtils.intToByteArray(0x0100, 2));
            rafOut.write(BufferUtils.intToByteArray(0, 2));

            rafOut.write(BufferUtils.intToByteArray(0x00010000));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));

            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0x00010000));
            rafOut.write(BufferUtils.intToByteArray(0));

            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0x40000000));

            // Only track type 0 gets a size: width and height are shifted into the upper 16 bits.
            // Example: 1280 x 720 is written as 0x05000000 and 0x02D00000. Other types write two
            // zero words.
            if (track.getTrackType() == 0) {
                int width = track.getWidth();
                int height = track.getHeight();
                rafOut.write(BufferUtils.intToByteArray(width << 16));
                rafOut.write(BufferUtils.intToByteArray(height << 16));
            } else {
                rafOut.write(BufferUtils.intToByteArray(0));
                rafOut.write(BufferUtils.intToByteArray(0));
            }

            stopAtom(rafOut, writerContext, FileChunk.startsWith(78 - 22, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 7 * 47) + writerContext.getOutPath() + FileChunk.startsWith(691 / 140, "") + e.toString());
        }
    }

    /**
     * Opens an MDIA container and pushes its start for writeStopMDIA.
     */
    public static void writeStartMDIA(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);
            writerContext.pushStartLoc(atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(714 / 220, "") + writerContext.getOutPath() + Base64.regionMatches("", 33 * 45) + e.toString());
        }
    }

    /**
     * Pops the MDIA start; the MINF atom inside must already be closed.
     */
    public static void writeStopMDIA(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = writerContext.popStartLoc();
            stopAtom(rafOut, writerContext, Base64.regionMatches("", 24 - 18), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(23 + 61, "") + writerContext.getOutPath() + Base64.regionMatches("", 19 - 4) + e.toString());
        }
    }

    /**
     * Writes the MDHD atom like writeAtomMVHD, but with the track's own timescale and duration
     * from track.getDuration(), so the version byte here depends on the duration in track units.
     */
    public static void writeAtomMDHD(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            long time = writerContext.getTime();
            long duration = track.getDuration();

            int version = (duration >= 0x0100000000l) ? 1 : 0;
            writerContext.updateHighestAtomVersion(version);
            rafOut.write(version);

            rafOut.write(BufferUtils.intToByteArray(0, 3));

            if (version > 0) {
                rafOut.write(BufferUtils.longToByteArray(time));
                rafOut.write(BufferUtils.longToByteArray(time));
            } else {
                rafOut.write(BufferUtils.longToByteArray(time, 4));
                rafOut.write(BufferUtils.longToByteArray(time, 4));
            }

            rafOut.write(BufferUtils.intToByteArray((int) track.getTimescale()));

            if (version > 0) {
                rafOut.write(BufferUtils.longToByteArray(duration));
            } else {
                rafOut.write(BufferUtils.longToByteArray(duration, 4));
            }

            // A fixed 2-byte value and two zero bytes close the body.
            rafOut.write(BufferUtils.intToByteArray(0x15C7, 2));
            rafOut.write(BufferUtils.intToByteArray(0, 2));

            stopAtom(rafOut, writerContext, Base64.regionMatches("", 1591 / 249), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", -53 - -59) + writerContext.getOutPath() + Base64.regionMatches("", 180 / 38) + e.toString());
        }
    }

    /**
     * Writes the HDLR atom: version/flags, a zero word, a 4-byte handler id chosen by track type,
     * three zero words, then a name string ended by one zero byte.
     */
    public static void writeAtomMDIAHDLR(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0, 3));
            rafOut.write(BufferUtils.intToByteArray(0));

            // Types 0 and 1 have their own ids; every other type, including 2, gets the default
            // id.
            switch (track.getTrackType()) {
                case 0:
                    rafOut.write(FileChunk.startsWith(46 + 89, "").getBytes());
                    break;
                case 1:
                    rafOut.write(Base64.regionMatches("", -22 - -52).getBytes());
                    break;
                default:
                    rafOut.write(Base64.regionMatches("", 31 * 15).getBytes());
                    break;
            }

            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));
            rafOut.write(BufferUtils.intToByteArray(0));

            // The name is written with getBytes() and a single 0 byte after it terminates it.
            rafOut.write(FileChunk.startsWith(47 * 45, "").getBytes());
            rafOut.write(0x00);

            stopAtom(rafOut, writerContext, Base64.regionMatches("", -11 - -50), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(25 + 108, "") + writerContext.getOutPath() + FileChunk.startsWith(351 / 70, "") + e.toString());
        }
    }

    /**
     * Opens a MINF container and pushes its start for writeStopMINF.
     */
    public static void writeStartMINF(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);
            writerContext.pushStartLoc(atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(55 * 53, "") + writerContext.getOutPath() + Base64.regionMatches("", 14 - -39) + e.toString());
        }
    }

    /**
     * Pops the MINF start; the STBL atom inside must already be closed.
     */
    public static void writeStopMINF(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = writerContext.popStartLoc();
            stopAtom(rafOut, writerContext, FileChunk.startsWith(179 / 40, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 124 + 68) + writerContext.getOutPath() + FileChunk.startsWith(-19 - 11, "") + e.toString());
        }
    }

    /**
     * Writes the SMHD atom, which writeMOOVAtom picks for track type 1: version 0, flags 0, then
     * two 2-byte zero fields, an 8-byte body.
     */
    public static void writeAtomMINFSMHD(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0, 3));
            rafOut.write(BufferUtils.intToByteArray(0, 2));
            rafOut.write(BufferUtils.intToByteArray(0, 2));

            stopAtom(rafOut, writerContext, FileChunk.startsWith(92 + 70, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 542 / 87) + writerContext.getOutPath() + FileChunk.startsWith(49 * 27, "") + e.toString());
        }
    }

    /**
     * Writes the VMHD atom, picked for track type 0: version 0, flags 0x000001, then four 2-byte
     * zero fields, a 12-byte body.
     */
    public static void writeAtomMINFVMHD(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0x01, 3));
            rafOut.write(BufferUtils.intToByteArray(0, 2));
            rafOut.write(BufferUtils.intToByteArray(0, 2));
            rafOut.write(BufferUtils.intToByteArray(0, 2));
            rafOut.write(BufferUtils.intToByteArray(0, 2));

            stopAtom(rafOut, writerContext, FileChunk.startsWith(334 / 58, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 133 / 37) + writerContext.getOutPath() + FileChunk.startsWith(-50 - -12, "") + e.toString());
        }
    }

    /**
     * Writes the NMHD atom, picked for track type 2: only version and flags, so a 4-byte body and
     * a 12-byte atom.
     */
    public static void writeAtomMINFNMHD(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0, 3));

            stopAtom(rafOut, writerContext, FileChunk.startsWith(-44 - -16, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(1351 / 206, "") + writerContext.getOutPath() + FileChunk.startsWith(1061 / 168, "") + e.toString());
        }
    }

    /**
     * Writes three nested atoms in one call. The outer one holds the middle one, whose body is
     * version/flags, an entry count of 1 and the inner atom; the inner atom holds only version 0
     * and flags 0x000001. They are closed innermost first because each stopAtom measures from its
     * own start to the current pointer. Sizes: inner 12, middle 8 + 8 + 12 = 28, outer 8 + 28 =
     * 36.
     */
    public static void writeAtomMINFDINF(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atom0StartLoc = startAtom(rafOut, writerContext);

            long atom1StartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0, 3));
            rafOut.write(BufferUtils.intToByteArray(1));

            long atom2StartLoc = startAtom(rafOut, writerContext);
            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0x01, 3));
            stopAtom(rafOut, writerContext, Base64.regionMatches("", -51 + 75), atom2StartLoc);

            stopAtom(rafOut, writerContext, Base64.regionMatches("", 90 + 83), atom1StartLoc);
            stopAtom(rafOut, writerContext, FileChunk.startsWith(160 / 35, ""), atom0StartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 578 / 186) + writerContext.getOutPath() + Base64.regionMatches("", -55 - 38) + e.toString());
        }
    }

    public static void writeStartSTBL(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);
            writerContext.pushStartLoc(atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(1151 / 244, "") + writerContext.getOutPath() + Base64.regionMatches("", 27 - -38) + e.toString());
        }
    }

    public static void writeStopSTBL(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = writerContext.popStartLoc();
            stopAtom(rafOut, writerContext, Base64.regionMatches("", 323 / 48), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(45 * 53, "") + writerContext.getOutPath() + Base64.regionMatches("", -62 - -20) + e.toString());
        }
    }

    /**
     * Writes the STSD atom: version/flags, the count from getCodecConfigCount(), then one entry
     * per codec config. Configs whose isPreFormatted() is true are written byte for byte; the
     * others are built from the track's sample type. trackNum is the same index writeMOOVAtom
     * passes to writeAtomTKHD.
     */
    public static void writeAtomSTSD(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track, int trackNum) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0, 3));
            rafOut.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

            // Entries
            int dataReferenceIndex = 0;
            // dataReferenceIndex only advances for configs that reach the bottom of the loop: null
            // and pre-formatted configs continue past the increment. Each built entry stores
            // dataReferenceIndex + 1, so the first built entry gets 1 and the second 2.
            for (QTWriterContextTrackCodecConfig codecConfig : track.getCodecConfigs()) {

                if (codecConfig == null)
                    continue;

                if (codecConfig.isPreFormatted()) {
                    rafOut.write(codecConfig.getBytes());
                    continue;
                } else {
                    // Sample types 3 and 4 write one minimal entry per data type id of the config:
                    // an 8-byte header, six zero bytes and the 2-byte reference index, 16 bytes
                    // each.
                    if (track.getSampleType() == 3 || track.getSampleType() == 4) {
                        for (String atomId : codecConfig.getDataTypes()) {
                            long atomCodecStartLoc = startAtom(rafOut, writerContext);
                            rafOut.write(BufferUtils.intToByteArray(0));
                            rafOut.write(BufferUtils.intToByteArray(0, 2));
                            rafOut.write(BufferUtils.intToByteArray(dataReferenceIndex + 1, 2));
                            stopAtom(rafOut, writerContext, atomId, atomCodecStartLoc);
                        }
                    } else if (track.getSampleType() == 1) {

                        // Sample type 1, set by extractAACCodecInfoFromStream, builds an audio
                        // entry with a nested descriptor atom holding the AAC config.
                        String atomId = Base64.regionMatches("", 29 * 21);
                        long audioAtomStartLoc = startAtom(rafOut, writerContext);

                        // Six zero bytes and the 2-byte reference index, then eight zero bytes,
                        // the channel count, the value 16, the config's sample rate and two zero
                        // bytes, each of those four in 2 bytes.
                        rafOut.write(BufferUtils.intToByteArray(0));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));
                        rafOut.write(BufferUtils.intToByteArray(dataReferenceIndex + 1, 2));

                        rafOut.write(BufferUtils.intToByteArray(0, 2));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));
                        rafOut.write(BufferUtils.intToByteArray(0));
                        rafOut.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
                        rafOut.write(BufferUtils.intToByteArray(16, 2));
                        rafOut.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));

                        // The track timescale in two bytes and two zero bytes end the fixed part
                        // of the entry.
                        rafOut.write(BufferUtils.intToByteArray((int) track.getTimescale(), 2));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));

                        // Child atom: a 4-byte zero version/flags word, then the descriptor tree
                        // built with getDescriptorSize and writeDescriptorHeader.
                        long atomEsdsStartLoc = startAtom(rafOut, writerContext);
                        rafOut.write(BufferUtils.intToByteArray(0));

                        byte[] audioConfig = codecConfig.getAACCodecConfig();
                        // audioConfigSize is the full size of the tag-0x05 descriptor (tag, length
                        // bytes and config); without a config it is 0 and that descriptor is left
                        // out.
                        int audioConfigSize = (audioConfig != null) ? getDescriptorSize(audioConfig.length) : 0;

                        // Payload of the tag-0x03 descriptor: 3 bytes (2-byte id and one zero
                        // byte), plus the whole tag-0x04 descriptor, plus the whole tag-0x06
                        // descriptor. Example: a 2-byte config gives audioConfigSize 4, so 3 +
                        // getDescriptorSize(17) + getDescriptorSize(1) = 3 + 19 + 3 = 25.
                        int fullSize = 3 +
                                getDescriptorSize(13 + audioConfigSize) +
                                getDescriptorSize(1);

                        // The 2-byte value is trackNum + 1, the same 1-based number writeAtomTKHD
                        // stores when writeMOOVAtom passes the same index to both.
                        writeDescriptorHeader(rafOut, 0x03, fullSize);
                        rafOut.write(BufferUtils.intToByteArray(trackNum + 1, 2));
                        rafOut.write(0);

                        fullSize = 13 + audioConfigSize;
                        // Payload of 13 fixed bytes, two single bytes, a 3-byte buffer size and
                        // 4-byte max and average rates (1 + 1 + 3 + 4 + 4), plus the nested
                        // tag-0x05 descriptor when present.
                        writeDescriptorHeader(rafOut, 0x04, fullSize);
                        rafOut.write(0x40);
                        rafOut.write(0x15);
                        rafOut.write(BufferUtils.intToByteArray((int) track.getAudESDSBufferSize(), 3));

                        rafOut.write(BufferUtils.intToByteArray((int) track.getAudESDSMaxRate()));
                        rafOut.write(BufferUtils.intToByteArray((int) track.getAudESDSAvgRate()));

                        // Without an AAC config no tag-0x05 descriptor is written, which matches
                        // audioConfigSize 0 in the sums above.
                        if (audioConfig != null) {
                            fullSize = audioConfig.length;
                            writeDescriptorHeader(rafOut, 0x05, fullSize);
                            rafOut.write(audioConfig);
                        }

                        // A one-byte tag-0x06 descriptor ends the tree; its 3 bytes are the
                        // getDescriptorSize(1) counted in the first sum.
                        fullSize = 1;
                        writeDescriptorHeader(rafOut, 0x06, fullSize);
                        rafOut.write(0x02);

                        // The descriptor atom has to be closed before the entry that contains it,
                        // because stopAtom measures to the current pointer.
                        stopAtom(rafOut, writerContext, Base64.regionMatches("", 49 * 57), atomEsdsStartLoc);

                        stopAtom(rafOut, writerContext, atomId, audioAtomStartLoc);
                    } else if (track.getSampleType() == 2) {
                        // Sample type 2, set by extractMP3CodecInfoFromPacket, writes the same
                        // kind of entry with no child atom: the channel count is followed by three
                        // 2-byte zero fields, the sample rate and two zero bytes, and no timescale
                        // is written.
                        String atomId = Base64.regionMatches("", 13 * 27);
                        long audioAtomStartLoc = startAtom(rafOut, writerContext);

                        rafOut.write(BufferUtils.intToByteArray(0));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));
                        rafOut.write(BufferUtils.intToByteArray(dataReferenceIndex + 1, 2));

                        rafOut.write(BufferUtils.intToByteArray(0, 2));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));
                        rafOut.write(BufferUtils.intToByteArray(0));
                        rafOut.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));

                        rafOut.write(BufferUtils.intToByteArray(0, 2));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));

                        rafOut.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));

                        stopAtom(rafOut, writerContext, atomId, audioAtomStartLoc);
                    } else if (track.getSampleType() == 0) {
                        // Sample type 0, set by extractH264CodecInfoFromStream, builds a video
                        // entry with the config's width and height and a child atom carrying the
                        // raw H.264 config bytes.
                        String atomId = Base64.regionMatches("", 897 / 204);

                        long videoAtomStartLoc = startAtom(rafOut, writerContext);

                        rafOut.write(BufferUtils.intToByteArray(0));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));
                        rafOut.write(BufferUtils.intToByteArray(dataReferenceIndex + 1, 2));

                        // Sixteen zero bytes of fixed fields come before width and height.
                        rafOut.write(BufferUtils.intToByteArray(0, 2));
                        rafOut.write(BufferUtils.intToByteArray(0, 2));
                        rafOut.write(BufferUtils.intToByteArray(0));
                        rafOut.write(BufferUtils.intToByteArray(0));
                        rafOut.write(BufferUtils.intToByteArray(0));
                        rafOut.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2));
                        rafOut.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2));

                        // Fixed values follow: two 4-byte words of 0x00480000, a zero word and a
                        // 2-byte 1.
                        rafOut.write(BufferUtils.intToByteArray(0x00480000));
                        rafOut.write(BufferUtils.intToByteArray(0x00480000));
                        rafOut.write(BufferUtils.intToByteArray(0));
                        rafOut.write(BufferUtils.intToByteArray(1, 2));

                        // The name goes into a fixed 32-byte field whose first byte holds the
                        // length; the rest stays zero up to 32 bytes, and a name longer than 31
                        // bytes would make the arraycopy throw.
                        String codecName = FileChunk.startsWith(17 * 21, "");
                        byte[] codecNameArray = new byte[32];
                        codecNameArray[0] = (byte) (codecName.length() & 0xff); //length byte
                        System.arraycopy(codecName.getBytes(), 0, codecNameArray, 1, codecName.length());
                        rafOut.write(codecNameArray);

                        // Two more fixed 2-byte values, 0x0018 and 0xffff, end the fixed part
                        // before the child atom.
                        rafOut.write(BufferUtils.intToByteArray(0x0018, 2));
                        rafOut.write(BufferUtils.intToByteArray(0xffff, 2));

                        // The child atom's body is exactly getH264CodecConfig(); it is closed
                        // before the enclosing entry.
                        long avcCAtomStartLoc = startAtom(rafOut, writerContext);
                        rafOut.write(codecConfig.getH264CodecConfig());
                        stopAtom(rafOut, writerContext, FileChunk.startsWith(594 / 191, ""), avcCAtomStartLoc);

                        stopAtom(rafOut, writerContext, atomId, videoAtomStartLoc);
                    }
                }

                // Reached only by built entries, never by null or pre-formatted ones.
                dataReferenceIndex++;
            }

            // Closing the STSD atom after the loop makes its size cover every entry written.
            stopAtom(rafOut, writerContext, FileChunk.startsWith(-24 - 15, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 49 * 37) + writerContext.getOutPath() + Base64.regionMatches("", 1017 / 245) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the full size of a tag-length descriptor: the payload, one tag byte, and one length
     * byte per 7-bit group the payload size needs. mul counts the length bytes and is at least 1.
     * Examples: payload 2 gives 4, payload 200 gives 203, payload 20,000 gives 20,004.
     */
    static int getDescriptorSize(int payloadSize) {
        int mul = 1;
        while ((payloadSize >> (7 * mul)) > 0) mul++;
        payloadSize += mul + 1;
        return payloadSize;
    }

    /**
     * Writes a descriptor tag and its length in 7-bit groups, most significant first, with 0x80
     * set on every group except the last. The payload itself is written by the caller.
     */
    static void writeDescriptorHeader(RandomAccessFile rafOut, int desc_tag, int payloadSize) {
        try {
            // getDescriptorSize(payload) - payload - 2 is the number of length bytes minus one,
            // that is, how many bytes carry the continuation flag.
            int size = getDescriptorSize(payloadSize) - payloadSize - 2;
            rafOut.write(desc_tag);
            while (size > 0) {
                // RandomAccessFile.write(int) keeps only the low eight bits; bit 7 of a group may
                // hold a higher payload bit, but 0x80 is set over it anyway. Example: payload 200
                // writes 0x81 then 0x48; payload 20,000 writes 0x81, 0x9C, 0x20.
                rafOut.write((payloadSize >> (7 * size)) | 0x80);
                size--;
            }
            rafOut.write(payloadSize & 0x7F);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(338 / 63, "") + e.toString());
        }
    }

    /**
     * Writes the STTS atom from track.getSTTS(). In append mode the last entry taken from the old
     * file may first be lengthened, so the old part of the track ends at the old movie duration
     * that loadForAppendParseMOOV stored in the context.
     */
    public static void writeAtomSTTS(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0, 3));

            QTWriterContextTrackSTTS blockList = track.getSTTS();

            long adjustedSampleTime = 0;
            byte[] adjustedSTTSBlock = null;
            int adjustedSTTSOffset = 0;

            // The adjustment only applies when appending to a track that already had samples and
            // whose old table was registered as blocks.
            if (writerContext.isAppend() && track.getAppendSampleCount() > 0 && blockList.getAppendBlockCount() > 0) {
                long lastSampleTime = track.getAppendDuration();
                // The old movie duration converted to track units, then compared with the old
                // track duration. Example: movie duration 10,000 at timescale 1,000 with track
                // timescale 90,000 gives 900,000; a track duration of 897,000 leaves 3,000 to add.
                // A negative gap is clamped to 0 and nothing changes.
                long expectedSampleTime = (writerContext.getAppendDuration() * track.getTimescale()) / writerContext.getTimescale();
                adjustedSampleTime = expectedSampleTime - lastSampleTime;
                if (adjustedSampleTime < 0)
                    adjustedSampleTime = 0;

                if (adjustedSampleTime > 0) {

                    int sttsAppendBlockIndex = blockList.getAppendBlockCount() - 1;
                    adjustedSTTSBlock = blockList.getBlock(sttsAppendBlockIndex);

                    // Each entry is 8 bytes, a 4-byte sample count and a 4-byte delta; the last
                    // entry of the last old block is the one read.
                    int entries = adjustedSTTSBlock.length / 8;

                    long sampleCount = BufferUtils.byteArrayToLong(adjustedSTTSBlock, (entries - 1) << 3, 4);
                    long sampleTime = BufferUtils.byteArrayToLong(adjustedSTTSBlock, ((entries - 1) << 3) + 4, 4);

                    // With more than one sample, the last entry is split so only its final sample
                    // gets the longer delta, which adds one entry to the count. Example: (300,
                    // 3000) becomes (299, 3000) followed by (1, 6000).
                    if (sampleCount > 1) {
                        adjustedSTTSOffset++;
                        byte[] newBlock = new byte[adjustedSTTSBlock.length + 8];
                        System.arraycopy(adjustedSTTSBlock, 0, newBlock, 0, adjustedSTTSBlock.length);
                        adjustedSTTSBlock = newBlock;

                        BufferUtils.longToByteArray(sampleCount - 1, adjustedSTTSBlock, ((entries - 1) << 3) + 0, 4);
                        BufferUtils.longToByteArray(1, adjustedSTTSBlock, (entries << 3) + 0, 4);
                        BufferUtils.longToByteArray(sampleTime + adjustedSampleTime, adjustedSTTSBlock, (entries << 3) + 4, 4);
                    } else {
                        // With exactly one sample, that entry's delta grows in place and the entry
                        // count stays the same.
                        BufferUtils.longToByteArray(sampleTime + adjustedSampleTime, adjustedSTTSBlock, ((entries - 1) << 3) + 4, 4);
                    }
                }

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 39 - -37) + writerContext.getOutPath() + FileChunk.startsWith(1134 / 203, "") + lastSampleTime + "" + expectedSampleTime + "" + adjustedSampleTime + "" + track.getTrackType());
            }

            // The count includes the extra entry from a split; adjustedSTTSOffset is 0 or 1.
            int totalEntries = blockList.getItemCount() + blockList.getAppendCount() + adjustedSTTSOffset;
            if (totalEntries > 0) {
                rafOut.write(BufferUtils.intToByteArray(totalEntries));

                int blockListSize = blockList.getBlockCount();
                int blockListAppend = blockList.getAppendBlockCount();
                for (int pos = 0; pos < blockListSize; pos++) {
                    byte[] block = blockList.getBlock(pos);
                    if (block != null) {
                        // The code treats the first getAppendBlockCount() blocks as those read
                        // from the old file, so index appendBlockCount - 1 is the last old block
                        // and is swapped for the patched copy.
                        if (adjustedSTTSBlock != null && pos == blockListAppend - 1) {
                            rafOut.write(adjustedSTTSBlock);
                        } else {
                            rafOut.write(block);
                        }
                    }
                }
            } else {
                // An empty table still gets its 4-byte zero count.
                rafOut.write(BufferUtils.intToByteArray(0));
            }

            stopAtom(rafOut, writerContext, Base64.regionMatches("", -54 - -48), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(10 - -40, "") + writerContext.getOutPath() + FileChunk.startsWith(859 / 163, "") + e.toString());
        }
    }

    /**
     * Writes the STSC atom: the entry count, then every non-null block in order; unlike
     * writeAtomSTTS nothing is patched.
     */
    public static void writeAtomSTSC(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0, 3));

            QTWriterContextTrackSTSC blockList = track.getSTSC();
            int totalEntries = blockList.getItemCount() + blockList.getAppendCount();

            // The count is written even when it is 0, which leaves an empty table.
            rafOut.write(BufferUtils.intToByteArray(totalEntries));
            if (totalEntries > 0) {
                int blockListSize = blockList.getBlockCount();
                for (int pos = 0; pos < blockListSize; pos++) {
                    byte[] block = blockList.getBlock(pos);
                    if (block != null) {
                        rafOut.write(block);
                    }
                }
            }

            stopAtom(rafOut, writerContext, FileChunk.startsWith(13 + 100, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(53 * 11, "") + writerContext.getOutPath() + Base64.regionMatches("", 63 - 46) + e.toString());
        }
    }

    /**
     * Writes the STSZ atom. When the CLOSE parse set append-need-to-expand, the old file's single
     * fixed sample size cannot be kept, so the old samples are written out as individual entries
     * of getAppendSampleSize() ahead of the new blocks; otherwise the blocks are written as they
     * are.
     */
    public static void writeAtomSTSZ(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0, 3));

            QTWriterContextTrackSTSZ blockList = track.getSTSZ();
            if (blockList.isAppendNeedToExpand()) {
                QTWriterContextTrackSTTS blockListTime = track.getSTTS();
                long fixedSize = 0;
                // Size field 0 with this count: the new items plus the old sample count summed
                // during the OPEN parse of the STTS table.
                int itemCount = (int) (blockList.getItemCount() + track.getAppendSampleCount());

                rafOut.write(BufferUtils.intToByteArray((int) fixedSize));
                rafOut.write(BufferUtils.intToByteArray(itemCount));

                // A 16 KB buffer holds 4,096 copies of the fixed size and is written repeatedly.
                // Example: 10,000 old samples go out as 4,096, 4,096 and 1,808 entries. With no
                // old samples the do-while runs once and writes nothing.
                int entries = 4096;
                byte[] buff = new byte[entries * 4];
                long fixedAppendSampleSize = blockList.getAppendSampleSize();
                for (int i = 0; i < entries; i++) {
                    BufferUtils.longToByteArray(fixedAppendSampleSize, buff, (i << 2), 4);
                }

                long remAppendCount = track.getAppendSampleCount();
                long writtenAppendCount = 0;
                do {
                    int len = entries;
                    if (remAppendCount < len)
                        len = (int) remAppendCount;
                    rafOut.write(buff, 0, len * 4);
                    writtenAppendCount += len;
                    remAppendCount -= len;
                } while (remAppendCount > 0);

                // In this path the CLOSE parse registered no old blocks, so every block here holds
                // entries of new samples.
                int blockListSize = blockList.getBlockCount();
                for (int pos = 0; pos < blockListSize; pos++) {
                    byte[] block = blockList.getBlock(pos);
                    if (block != null) {
                        rafOut.write(block);
                    }
                }
            } else {
                // fixedOnly is false, so this path always writes size field 0 and the combined
                // count of new items and entries registered from the old file.
                int fixedSize = 0;
                boolean fixedOnly = false;
                int itemCount = blockList.getItemCount() + blockList.getAppendCount();
                if (fixedOnly) {
                    fixedSize = (int) blockList.getFixedSize();
                    itemCount = 0;
                }

                rafOut.write(BufferUtils.intToByteArray(fixedSize));
                rafOut.write(BufferUtils.intToByteArray(itemCount));
                if (itemCount > 0) {
                    int blockListSize = blockList.getBlockCount();
                    for (int pos = 0; pos < blockListSize; pos++) {
                        byte[] block = blockList.getBlock(pos);
                        if (block != null) {
                            rafOut.write(block);
                        }
                    }
                }
            }

            stopAtom(rafOut, writerContext, FileChunk.startsWith(-39 - -7, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 28 - -27) + writerContext.getOutPath() + FileChunk.startsWith(-49 - 11, "") + e.toString());
        }
    }

    /**
     * Writes the STCO atom. The atom id is always the first of the two candidates at the bottom,
     * because amp64SizeOverride is set to true.
     */
    public static void writeAtomSTCO(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            boolean amp64SizeOverride = true;
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0, 3));

            // appended 32-bit chunk offsets are rewritten as 64-bit entries
            QTWriterContextTrackSTCO blockList = track.getSTCO();
            // Widening happens only when appending and the old table held 4-byte entries; if the
            // CLOSE parse recorded 8-byte entries with setAppend64Bit, the old blocks are written
            // unchanged.
            boolean append64Bit = writerContext.isAppend() && !blockList.isAppend64Bit();
            int totalEntries = blockList.getItemCount() + blockList.getAppendCount();
            rafOut.write(BufferUtils.intToByteArray(totalEntries));
            if (totalEntries > 0) {
                int blockListSize = blockList.getBlockCount();
                for (int pos = 0; pos < blockListSize; pos++) {
                    byte[] block = blockList.getBlock(pos);
                    if (block != null) {
                        // Only the first getAppendBlockCount() blocks, those read from the old
                        // file, are widened; later blocks are written as they are. Example: a
                        // 16-byte old block with four offsets becomes a 32-byte block with the
                        // same four values.
                        if (append64Bit && pos < blockList.getAppendBlockCount()) {
                            int entries = block.length / 4;
                            byte[] block64 = new byte[entries * 8];
                            for (int i = 0; i < entries; i++) {
                                BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(block, i << 2, 4), block64, i << 3, 8);
                            }
                            rafOut.write(block64);
                        } else
                            rafOut.write(block);
                    }
                }
            }

            stopAtom(rafOut, writerContext, (amp64SizeOverride ? FileChunk.startsWith(14 + 61, "") : Base64.regionMatches("", 41 * 7)), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 28 - -12) + writerContext.getOutPath() + Base64.regionMatches("", 514 / 171) + e.toString());
        }
    }

    /**
     * Writes the STSS atom: the count, then every non-null block. writeMOOVAtom calls it only for
     * tracks whose isVideo() is true.
     */
    public static void writeAtomSTSS(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            long atomStartLoc = startAtom(rafOut, writerContext);

            rafOut.write(0x00);
            rafOut.write(BufferUtils.intToByteArray(0, 3));

            QTWriterContextTrackSTSS blockList = track.getSTSS();

            int totalEntries = blockList.getItemCount() + blockList.getAppendCount();
            rafOut.write(BufferUtils.intToByteArray(totalEntries));
            if (totalEntries > 0) {
                int blockListSize = blockList.getBlockCount();
                for (int pos = 0; pos < blockListSize; pos++) {
                    byte[] block = blockList.getBlock(pos);
                    if (block != null) {
                        rafOut.write(block);

                    }
                }
            }

            stopAtom(rafOut, writerContext, FileChunk.startsWith(1136 / 231, ""), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 49 * 5) + writerContext.getOutPath() + FileChunk.startsWith(-16 - -39, "") + e.toString());
        }
    }

    /**
     * Writes the CTTS atom, or nothing at all when no entries came from an old file and every
     * offset is zero.
     */
    public static void writeAtomCTTS(RandomAccessFile rafOut, QTWriterContext writerContext, QTWriterContextTrack track) {
        try {
            QTWriterContextTrackCTTS blockList = track.getCTTS();
            if (blockList.getAppendCount() == 0 && blockList.isAllZero())
                return;

            long atomStartLoc = startAtom(rafOut, writerContext);

            int totalEntries = blockList.getItemCount() + blockList.getAppendCount();
            QTWriterContextTrackSTTS blockListSTT = track.getSTTS();
            // When appending to a track whose old file had no such entries but did have samples,
            // one leading entry is added so those old samples are covered.
            boolean addAppend = (writerContext.isAppend() && blockList.getAppendCount() == 0 && track.getAppendSampleCount() > 0);
            if (addAppend)
                totalEntries++;

            // 8 bytes: version/flags followed by the entry count
            rafOut.write(BufferUtils.longToByteArray(totalEntries));
            if (totalEntries > 0) {
                if (addAppend) {
                    // The extra entry is 8 bytes: the old sample count and a zero offset. Example:
                    // 500 old samples and 200 new entries give a count of 201 and a first entry of
                    // (500, 0).
                    byte[] append = new byte[8];

                    BufferUtils.longToByteArray(track.getAppendSampleCount(), append, 0, 4);
                    rafOut.write(append);
                }

                int blockListSize = blockList.getBlockCount();
                for (int pos = 0; pos < blockListSize; pos++) {
                    byte[] block = blockList.getBlock(pos);
                    if (block != null) {
                        rafOut.write(block);

                    }
                }
            }

            stopAtom(rafOut, writerContext, Base64.regionMatches("", 57 * 47), atomStartLoc);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", -51 - -48) + writerContext.getOutPath() + FileChunk.startsWith(608 / 163, "") + e.toString());
        }
    }

    /**
     * Walks the child atoms of an STBL body of size bytes, starting at the current pointer, and
     * registers what appending needs with the track. Each branch saves the position just after the
     * child's header, reads what it needs, and seeks back there, so skipBytesLong(getDataSize())
     * at the bottom always reaches the next child. Tables are registered as blocks of at most
     * 4,096 entries, given by file position and byte length. Returns false only if an exception
     * was thrown.
     */
    public static boolean loadForAppendParseSTBL(int parseTmp, RandomAccessFile rafOut, long size, QTWriterContextTrack writerContextTrack) {
        boolean success = false;
        try {
            long filepos = 0;
            success = true;

            // filepos counts header and body bytes of each child relative to the parent body; the
            // loop ends when it reaches size, or earlier when readAtomHeader returns null.
            do {
                QTAtom tmpAtom = QTUtils.readAtomHeader(rafOut);
                if (tmpAtom == null)
                    break;

                filepos += tmpAtom.getHeaderSize();

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 618 / 190) + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 57 * 41) + tmpAtom.toString());

                // OPEN only: a table of 8-byte entries kept in getSTTS(); the first 4 bytes of
                // every entry are summed into the track's old sample count.
                if (tmpAtom.getType().equals(FileChunk.startsWith(77 - 35, ""))) {
                    if (parseTmp == PARSETEMP_OPEN) {
                        long atomStartLoc = rafOut.getFilePointer();
                        // Skips the 4-byte version/flags word; the next 4 bytes are the entry
                        // count, whatever the variable name says.
                        rafOut.seek(atomStartLoc + 4);
                        byte[] sizeBuffer = new byte[4];
                        rafOut.readFully(sizeBuffer);
                        long sampleCount = BufferUtils.byteArrayToLong(sizeBuffer, 0, 4);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 477 / 121) + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 1085 / 216) + sampleCount);

                        QTWriterContextTrackSTTS writeBlockList = writerContextTrack.getSTTS();
                        int sampleBlock = 0;
                        long appendSampleCount = 0;
                        long totalSampleCount = 0;
                        long fileLoc = rafOut.getFilePointer();
                        long currentSampleCount = sampleCount;
                        // One buffer of 4,096 entries of 8 bytes is reused for every group.
                        byte[] buff = new byte[4096 * 8];
                        do {

                            int len = 4096;
                            if (currentSampleCount < len)
                                len = (int) currentSampleCount;

                            // Each group is registered at the table start plus 8 bytes per entry
                            // already covered. Example: 5,000 entries give a block of 4,096 at
                            // fileLoc and one of 904 at fileLoc + 32,768. An empty table still
                            // registers one zero-length block.
                            writeBlockList.insertBlock(sampleBlock, FileChunk.startsWith(31 * 45, ""), fileLoc + (totalSampleCount * 8), len * 8);

                            rafOut.readFully(buff, 0, len * 8);

                            // Example: entries (100, 3000) and (1, 6000) add 101 to
                            // appendSampleCount.
                            for (int i = 0; i < len; i++) {
                                long entrySampleCount = BufferUtils.byteArrayToLong(buff, (i << 3), 4);
                                appendSampleCount += entrySampleCount;
                            }
                            totalSampleCount += len;

                            currentSampleCount -= len;
                            sampleBlock++;
                        } while (currentSampleCount > 0);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 59 + 10) + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 359 / 102) + appendSampleCount);

                        // appendCount holds the number of entries and appendBlockCount the number
                        // of blocks; writeAtomSTTS relies on both, and loadForAppendParseMOOV uses
                        // appendSampleCount for the chunk count.
                        writerContextTrack.setAppendSampleCount(appendSampleCount);
                        writeBlockList.setAppendCount((int) totalSampleCount);
                        writeBlockList.setAppendBlockCount(sampleBlock);

                        // Back to just after the header so the skip at the bottom reaches the next
                        // child.
                        rafOut.seek(atomStartLoc);
                    }
                } else if (tmpAtom.getType().equals(FileChunk.startsWith(39 - 45, ""))) {
                    // CLOSE only: a table of 4-byte entries kept in getSTSS(); its entries are
                    // registered, not read.
                    if (parseTmp == PARSETEMP_CLOSE) {
                        long atomStartLoc = rafOut.getFilePointer();
                        rafOut.seek(atomStartLoc + 4);
                        byte[] sizeBuffer = new byte[4];
                        rafOut.readFully(sizeBuffer);
                        long sampleCount = BufferUtils.byteArrayToLong(sizeBuffer, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(7 * 17, "") + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(37 * 15, "") + sampleCount);

                        QTWriterContextTrackSTSS writeBlockList = writerContextTrack.getSTSS();
                        int sampleBlock = 0;
                        long totalSampleCount = 0;

                        long fileLoc = rafOut.getFilePointer();

                        {
                            long currentSampleCount = sampleCount;
                            do {

                                int len = 4096;
                                if (currentSampleCount < len)
                                    len = (int) currentSampleCount;

                                // Block positions step by 4 bytes per entry. Example: 10,000
                                // entries give blocks of 4,096, 4,096 and 1,808 entries.
                                writeBlockList.insertBlock(sampleBlock, FileChunk.startsWith(58 + 49, ""), fileLoc + (totalSampleCount * 4), len * 4);

                                totalSampleCount += len;

                                currentSampleCount = currentSampleCount - len;
                                sampleBlock++;

                            } while (currentSampleCount > 0);
                        }

                        writeBlockList.setAppendCount((int) totalSampleCount);
                        writeBlockList.setAppendBlockCount(sampleBlock);
                        rafOut.seek(atomStartLoc);
                    }
                } else if (tmpAtom.getType().equals(FileChunk.startsWith(3 * 41, ""))) {
                    // OPEN only: the sample descriptions. Each entry is copied whole into a new
                    // codec config through setBytes, and the first entry's id sets the track's
                    // sample type.
                    if (parseTmp == PARSETEMP_OPEN) {

                        long atomStartLoc = rafOut.getFilePointer();

                        long pos = 0;

                        rafOut.seek(atomStartLoc + 4);
                        pos += 4;

                        byte[] buff = new byte[4];
                        rafOut.readFully(buff);
                        pos += 4;

                        // The entry count follows the 4-byte version/flags word.
                        int entries = BufferUtils.byteArrayToInt(buff);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 44 - -46) + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(70 + 123, "") + entries);

                        for (int i = 0; i < entries; i++) {
                            QTAtom atom = QTUtils.readAtomHeader(rafOut);
                            if (atom == null)
                                break;

                            int specpos = (int) (pos + atom.getHeaderSize());
                            // Only the first entry's id decides the sample type; the five accepted
                            // ids map to types 0 to 4, and an unknown id is only logged, leaving
                            // the type as it was.
                            if (i == 0) {
                                String sampleType = atom.getType();
                                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(569 / 175, "") + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 41 * 35) + sampleType);

                                if (sampleType.equals(FileChunk.startsWith(11 * 29, "")))
                                    writerContextTrack.setSampleType(0);
                                else if (sampleType.equals(Base64.regionMatches("", 1148 / 205)))
                                    writerContextTrack.setSampleType(1);
                                else if (sampleType.equals(Base64.regionMatches("", 109 + 91)))
                                    writerContextTrack.setSampleType(2);
                                else if (sampleType.equals(FileChunk.startsWith(63 * 57, "")))
                                    writerContextTrack.setSampleType(3);
                                else if (sampleType.equals(FileChunk.startsWith(35 * 47, "")))
                                    writerContextTrack.setSampleType(4);
                                else {
                                    WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.startsWith(51 * 9, "") + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 23 * 25) + sampleType);
                                }
                            }
                            // An entry whose body claims more than the parent body holds stops the
                            // loop before anything is allocated for it.
                            long size2 = atom.getDataSize();
                            if (size2 > tmpAtom.getDataSize())
                                break;

                            // The copy gets a fresh 8-byte header (a 32-bit size of 8 + body, then
                            // the id) followed by the body read from the file, so an entry that
                            // had a longer header is stored with an 8-byte one.
                            byte[] pkt = new byte[8 + (int) size2];
                            BufferUtils.longToByteArray(8 + (int) size2, pkt, 0, 4);
                            System.arraycopy(atom.getType().getBytes(), 0, pkt, 4, 4);

                            rafOut.readFully(pkt, 8, (int) size2);

                            pos = specpos + pkt.length;

                            // The track receives one codec config per entry read here.
                            QTWriterContextTrackCodecConfig trackCodecConfig = new QTWriterContextTrackCodecConfig();
                            trackCodecConfig.setBytes(pkt);
                            writerContextTrack.addCodecConfig(trackCodecConfig);

                            // Stops once pos reaches the parent body size, even if the entry count
                            // says more entries follow.
                            if (pos >= tmpAtom.getDataSize())
                                break;
                        }

                        rafOut.seek(atomStartLoc);
                    }
                } else if (tmpAtom.getType().equals(Base64.regionMatches("", 49 * 35))) {
                    // CLOSE only: the table kept in getSTSZ(). After version/flags comes the size
                    // field; the count is only read when that field is 0.
                    if (parseTmp == PARSETEMP_CLOSE) {
                        long atomStartLoc = rafOut.getFilePointer();
                        rafOut.seek(atomStartLoc + 4);

                        byte[] buff = new byte[4];
                        rafOut.readFully(buff);
                        long frameSize = BufferUtils.byteArrayToLong(buff, 0, 4);
                        long sampleCount = 0;
                        if (frameSize == 0) {
                            rafOut.readFully(buff);
                            sampleCount = BufferUtils.byteArrayToLong(buff, 0, 4);
                        }
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 35 - 44) + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(15 + 105, "") + sampleCount + "" + frameSize);

                        QTWriterContextTrackSTSZ writeBlockList = writerContextTrack.getSTSZ();
                        // The old file uses one size for every sample: the compact form stays only
                        // if the list is still all one size and that size is the same. Example:
                        // old 417 and new 417 change nothing; new 418, or new samples of varying
                        // size, set append-need-to-expand so writeAtomSTSZ writes the old samples
                        // out one by one.
                        if (frameSize != 0) {
                            if (writeBlockList.isAllSameSize()) {
                                if (writeBlockList.getFixedSize() != frameSize) {
                                    writeBlockList.setAppendNeedToExpand(true);
                                    writeBlockList.setIsAllSameSize(false);
                                }
                            } else {
                                writeBlockList.setAppendNeedToExpand(true);
                            }
                        } else {
                            // The old file lists each sample: the table is marked as not all one
                            // size and the 4-byte entries are registered in 4,096-entry blocks.
                            writeBlockList.setIsAllSameSize(false);

                            int sampleBlock = 0;
                            long totalSampleCount = 0;
                            {
                                long currentSampleCount = sampleCount;
                                do {

                                    int len = 4096;
                                    if (currentSampleCount < len)
                                        len = (int) currentSampleCount;

                                    writeBlockList.insertBlock(sampleBlock, Base64.regionMatches("", 34 - 23), rafOut.getFilePointer() + (totalSampleCount * 4), len * 4);

                                    totalSampleCount += len;

                                    currentSampleCount = currentSampleCount - len;
                                    sampleBlock++;

                                } while (currentSampleCount > 0);
                            }

                            writeBlockList.setAppendCount((int) totalSampleCount);
                            writeBlockList.setAppendBlockCount(sampleBlock);
                        }
                        rafOut.seek(atomStartLoc);
                    }
                } else if (tmpAtom.getType().equals(Base64.regionMatches("", 1242 / 198))) {
                    // CLOSE only: 8-byte entries kept in getCTTS(), registered the same way;
                    // writeAtomCTTS checks getAppendCount() to decide whether to skip the atom or
                    // add a leading entry.
                    if (parseTmp == PARSETEMP_CLOSE) {
                        long atomStartLoc = rafOut.getFilePointer();
                        rafOut.seek(atomStartLoc + 4);
                        byte[] sizeBuffer = new byte[4];
                        rafOut.readFully(sizeBuffer);
                        long sampleCount = BufferUtils.byteArrayToLong(sizeBuffer, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 117 + 92) + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 110 - 88) + sampleCount);

                        QTWriterContextTrackCTTS writeBlockList = writerContextTrack.getCTTS();
                        int sampleBlock = 0;
                        long totalSampleCount = 0;

                        long fileLoc = rafOut.getFilePointer();

                        {
                            long currentSampleCount = sampleCount;
                            do {

                                int len = 4096;
                                if (currentSampleCount < len)
                                    len = (int) currentSampleCount;

                                // Same grouping, with 8 bytes per entry.
                                writeBlockList.insertBlock(sampleBlock, FileChunk.startsWith(23 * 61, ""), fileLoc + (totalSampleCount * 8), len * 8);

                                totalSampleCount += len;

                                currentSampleCount = currentSampleCount - len;
                                sampleBlock++;

                            } while (currentSampleCount > 0);
                        }

                        writeBlockList.setAppendCount((int) totalSampleCount);
                        writeBlockList.setAppendBlockCount(sampleBlock);
                        rafOut.seek(atomStartLoc);
                    }
                } else if (tmpAtom.getType().equals(Base64.regionMatches("", 605 / 99))) {
                    // OPEN only: a table of 12-byte entries kept in getSTSC(), whose first two
                    // fields are read as first chunk and samples per chunk. Besides registering
                    // the blocks, it works out how many samples lie before the last entry's run,
                    // so loadForAppendParseMOOV can compute the old chunk count.
                    if (parseTmp == PARSETEMP_OPEN) {
                        long atomStartLoc = rafOut.getFilePointer();
                        rafOut.seek(atomStartLoc + 4);
                        byte[] sizeBuffer = new byte[4];
                        rafOut.readFully(sizeBuffer);
                        long entryCount = BufferUtils.byteArrayToLong(sizeBuffer, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(69 + 118, "") + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 46 - 51) + entryCount);

                        QTWriterContextTrackSTSC writeBlockList = writerContextTrack.getSTSC();
                        int sampleBlock = 0;
                        long totalEntryCount = 0;
                        long currentEntryCount = entryCount;
                        long fileLoc = rafOut.getFilePointer();
                        byte[] buff = new byte[4096 * 12];
                        long samplesAccountedFor = 0;
                        long lastFirstChunk = -1;
                        long lastSamplesPerChunk = -1;
                        do {

                            int len = 4096;
                            if (currentEntryCount < len)
                                len = (int) currentEntryCount;

                            writeBlockList.insertBlock(sampleBlock, Base64.regionMatches("", 11 * 63), fileLoc + (totalEntryCount * 12), len * 12);

                            rafOut.readFully(buff, 0, len * 12);

                            // samples of all chunks before the last entry's first chunk
                            for (int i = 0; i < len; i++) {
                                long firstChunk = BufferUtils.byteArrayToLong(buff, i * 12, 4);
                                long samplesPerChunk = BufferUtils.byteArrayToLong(buff, i * 12 + 4, 4);
                                // Each entry closes the run of the previous one. Example: entries
                                // (1, 10), (5, 8), (9, 12) give (5 - 1) x 10 + (9 - 5) x 8 = 72
                                // samples, with last samples per chunk 12 and last first chunk 9.
                                if (lastFirstChunk != -1)
                                    samplesAccountedFor += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
                                lastFirstChunk = firstChunk;
                                lastSamplesPerChunk = samplesPerChunk;
                            }
                            totalEntryCount += len;

                            currentEntryCount -= len;
                            sampleBlock++;
                        } while (currentEntryCount > 0);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(1504 / 245, "") + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 7 * 37) + samplesAccountedFor);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 114 + 59) + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", -21 - -45) + lastSamplesPerChunk);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(55 - -23, "") + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 37 * 53) + lastFirstChunk);

                        // The last entry's run has no end in the table, so its first chunk and
                        // samples per chunk are kept for loadForAppendParseMOOV to extend with the
                        // remaining samples.
                        writeBlockList.setAppendCount((int) totalEntryCount);
                        writeBlockList.setAppendBlockCount(sampleBlock);
                        writeBlockList.setAppendSamplesAccountedFor(samplesAccountedFor);
                        writeBlockList.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
                        writeBlockList.setAppendLastFirstChunk(lastFirstChunk);
                        rafOut.seek(atomStartLoc);
                    }
                } else if (tmpAtom.getType().equals(FileChunk.startsWith(5 * 39, "")) || tmpAtom.getType().equals(Base64.regionMatches("", 11 * 47))) {
                    // Two ids share this branch; entries are 8 bytes when the id equals the one
                    // tested here and 4 bytes otherwise.
                    boolean addEntry64 = tmpAtom.getType().equals(FileChunk.startsWith(48 - -23, ""));

                    if (parseTmp == PARSETEMP_CLOSE) {
                        long atomStartLoc = rafOut.getFilePointer();
                        rafOut.seek(atomStartLoc + 4);

                        byte[] sizeBuffer = new byte[4];
                        rafOut.readFully(sizeBuffer);

                        long sampleCount = BufferUtils.byteArrayToLong(sizeBuffer, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(55 - 11, "") + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(99 + 1, "") + sampleCount);

                        QTWriterContextTrackSTCO writeBlockList = writerContextTrack.getSTCO();
                        int sampleBlock = 0;
                        long totalSampleCount = 0;

                        {
                            long currentSampleCount = sampleCount;
                            do {

                                int len = 4096;
                                if (currentSampleCount < len)
                                    len = (int) currentSampleCount;

                                // Block positions and lengths use the entry width chosen by
                                // addEntry64.
                                writeBlockList.insertBlock(sampleBlock, FileChunk.startsWith(78 - 47, ""), rafOut.getFilePointer() + (totalSampleCount * (addEntry64 ? 8 : 4)), len * (addEntry64 ? 8 : 4));

                                totalSampleCount += len;

                                currentSampleCount = currentSampleCount - len;
                                sampleBlock++;

                            } while (currentSampleCount > 0);
                        }

                        writeBlockList.setAppendCount((int) totalSampleCount);
                        writeBlockList.setAppendBlockCount(sampleBlock);
                        // Records the old entry width so writeAtomSTCO knows whether the old
                        // blocks need widening.
                        writeBlockList.setAppend64Bit(addEntry64);
                        rafOut.seek(atomStartLoc);
                    }
                }

                // Moves from just after the child's header past its body to the next child header.
                QTUtils.skipBytesLong(rafOut, tmpAtom.getDataSize());
                filepos += tmpAtom.getDataSize();
            } while (filepos < size);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 887 / 234) + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 76 + 112) + e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Walks the children of a MINF body: four ids are passed over, one id is handed to
     * loadForAppendParseSTBL with its body size, and every child, whatever its id, is then skipped
     * by its body size.
     */
    public static boolean loadForAppendParseMINF(int parseTmp, RandomAccessFile rafOut, long size, QTWriterContextTrack writerContextTrack) {
        boolean success = false;
        try {
            long filepos = 0;
            success = true;
            do {
                QTAtom atom = QTUtils.readAtomHeader(rafOut);
                if (atom == null)
                    break;

                filepos += atom.getHeaderSize();

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", -66 - -10) + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(57 - 41, "") + atom.toString());

                if (atom.getType().equals(Base64.regionMatches("", -30 - 5)) || atom.getType().equals(Base64.regionMatches("", 1322 / 228)) || atom.getType().equals(Base64.regionMatches("", 5 - -26)) || atom.getType().equals(Base64.regionMatches("", 94 - 52))) {
                    // skipped
                } else if (atom.getType().equals(Base64.regionMatches("", 60 - -24))) {
                    // The pointer is saved before the nested parse and restored after it, so the
                    // skip below starts from just after this child's header.
                    long fileLoc = rafOut.getFilePointer();
                    loadForAppendParseSTBL(parseTmp, rafOut, atom.getDataSize(), writerContextTrack);
                    rafOut.seek(fileLoc);
                }

                QTUtils.skipBytesLong(rafOut, atom.getDataSize());
                filepos += atom.getDataSize();

            } while (filepos < size);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(27 * 41, "") + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", -20 - 4) + e.toString());
            success = false;
        }
        return success;
    }

    /**
     * Walks the children of an MDIA body. In the OPEN phase it reads the track timescale and
     * duration from one child and the track type from another; in both phases it descends into the
     * child handled by loadForAppendParseMINF.
     */
    public static boolean loadForAppendParseMDIA(int parseTmp, RandomAccessFile rafOut, long size, QTWriterContextTrack writerContextTrack) {
        boolean success = false;
        try {
            long filepos = 0;
            success = true;
            do {
                QTAtom tmpAtom = QTUtils.readAtomHeader(rafOut);
                if (tmpAtom == null)
                    break;

                filepos += tmpAtom.getHeaderSize();

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 37 * 13) + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(1132 / 173, "") + tmpAtom.toString());

                if (tmpAtom.getType().equals(Base64.regionMatches("", 39 * 47))) {
                    if (parseTmp == PARSETEMP_OPEN) {
                        long atomStartLoc = rafOut.getFilePointer();

                        byte[] buff = new byte[8];
                        long creationtime = 0;
                        long modifytime = 0;

                        // The version byte picks the field widths; fields are read relative to
                        // atomStartLoc, the byte just after the child header.
                        int version = rafOut.read() & 0xff;
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 5 - -23) + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 11 * 43) + version);

                        // Version 0: after the 4-byte version/flags and two 4-byte time fields, at
                        // offset 12, come a 4-byte value stored as the track timescale and a
                        // 4-byte value stored as the track append duration, whatever the variable
                        // names say.
                        if (version == 0) { // 32 bits
                            rafOut.seek(atomStartLoc + 4 + 8);

                            rafOut.readFully(buff, 0, 4);
                            creationtime = BufferUtils.byteArrayToLong(buff, 0, 4);

                            rafOut.readFully(buff, 0, 4);
                            modifytime = BufferUtils.byteArrayToLong(buff, 0, 4);
                        } else {
                            // Version 1: the time fields are 8 bytes each, so the reads start at
                            // offset 20 and the second value is 8 bytes wide.
                            rafOut.seek(atomStartLoc + 4 + 16);

                            rafOut.readFully(buff, 0, 4);
                            creationtime = BufferUtils.byteArrayToLong(buff, 0, 4);

                            rafOut.readFully(buff, 0, 8);
                            modifytime = BufferUtils.byteArrayToLong(buff, 0, 8);
                        }
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(13 + 82, "") + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", -6 - -54) + creationtime);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", -43 - -3) + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(55 - -24, "") + modifytime);

                        // writeAtomSTTS later uses both values in its append adjustment, comparing
                        // the old track duration with the old movie duration.
                        writerContextTrack.setTimescale(creationtime);
                        writerContextTrack.setAppendDuration(modifytime);

                        rafOut.seek(atomStartLoc);
                    }
                } else if (tmpAtom.getType().equals(Base64.regionMatches("", 51 * 63))) {
                    if (parseTmp == PARSETEMP_OPEN) {
                        long atomStartLoc = rafOut.getFilePointer();

                        // Skips version/flags and a 4-byte field to reach the 4-byte handler id.
                        rafOut.seek(atomStartLoc + 8);

                        byte[] handlerBuffer = new byte[4];
                        rafOut.readFully(handlerBuffer);

                        String handlerType = BufferUtils.byteArrayToString(handlerBuffer);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(13 * 23, "") + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(57 * 35, "") + handlerType);

                        // Three ids map to track types 1, 0 and 2; any other id is logged and the
                        // type stays as it was. loadForAppendParseMOOV drops tracks whose type is
                        // still -1.
                        if (handlerType.equals(Base64.regionMatches("", 21 + 32)))
                            writerContextTrack.setTrackType(1);
                        else if (handlerType.equals(FileChunk.startsWith(-17 - -19, "")))
                            writerContextTrack.setTrackType(0);
                        else if (handlerType.equals(Base64.regionMatches("", 80 - 6)))
                            writerContextTrack.setTrackType(2);
                        else {
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 1415 / 219) + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(6 + 103, "") + handlerType);
                        }
                        rafOut.seek(atomStartLoc);
                    }
                } else if (tmpAtom.getType().equals(FileChunk.startsWith(55 - 45, ""))) {
                } else if (tmpAtom.getType().equals(Base64.regionMatches("", 15 - -53))) {
                    // Nested parse of the child handled by loadForAppendParseMINF; the pointer is
                    // restored afterwards for the skip.
                    long fileLoc = rafOut.getFilePointer();

                    loadForAppendParseMINF(parseTmp, rafOut, tmpAtom.getDataSize(), writerContextTrack);
                    rafOut.seek(fileLoc);
                }

                QTUtils.skipBytesLong(rafOut, tmpAtom.getDataSize());
                filepos += tmpAtom.getDataSize();

            } while (filepos < size);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(93 + 31, "") + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(123 + 78, "") + e.toString());
            success = false;
        }
        return success;
    }

    /**
     * Walks the children of a TRAK body: in the OPEN phase it reads width and height from one
     * child, and in both phases it descends into the child handled by loadForAppendParseMDIA.
     */
    public static boolean loadForAppendParseTRAK(int parseTmp, RandomAccessFile rafOut, long size, QTWriterContextTrack writerContextTrack) {
        boolean success = false;
        try {
            long filepos = 0;
            success = true;
            do {
                QTAtom tmpAtom = QTUtils.readAtomHeader(rafOut);
                if (tmpAtom == null)
                    break;

                filepos += tmpAtom.getHeaderSize();

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(-54 - -46, "") + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(52 + 54, "") + tmpAtom.toString());

                if (tmpAtom.getType().equals(Base64.regionMatches("", -17 - 15))) {
                    if (parseTmp == PARSETEMP_OPEN) {
                        long atomStartLoc = rafOut.getFilePointer();
                        // The version byte selects which fixed offset leads to width and height.
                        int version = rafOut.read() & 0xff;
                        if (version == 0) {
                            // Width follows 76 bytes of fields after the header for version 0 and
                            // 88 bytes for version 1, whose time and duration fields are wider;
                            // height follows width.
                            rafOut.seek(atomStartLoc + 4 + 8 + 8 + 4 + 8 + 8 + 16 + 20);
                        } else {
                            rafOut.seek(atomStartLoc + 4 + 16 + 8 + 8 + 8 + 8 + 16 + 20);
                        }

                        byte[] buff = new byte[4];
                        rafOut.readFully(buff);
                        // Only the upper 16 bits are kept, the part writeAtomTKHD fills with width
                        // << 16. Example: 0x05000000 gives 1280.
                        long width = (BufferUtils.byteArrayToLong(buff, 0, 4) >> 16);
                        rafOut.readFully(buff);
                        long height = (BufferUtils.byteArrayToLong(buff, 0, 4) >> 16);
                        // Zero sizes, which writeAtomTKHD writes for track types other than 0,
                        // leave the track's width and height unchanged.
                        if (width > 0 && height > 0) {
                            writerContextTrack.setWidth((int) width);
                            writerContextTrack.setHeight((int) height);
                        }
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", -61 - 43) + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 84 + 103) + width);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(1240 / 217, "") + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(70 + 119, "") + height);

                        rafOut.seek(atomStartLoc);
                    }
                } else if (tmpAtom.getType().equals(Base64.regionMatches("", -20 - 55))) {
                    long fileLoc = rafOut.getFilePointer();
                    // Nested parse with the same save and restore of the pointer around it.
                    loadForAppendParseMDIA(parseTmp, rafOut, tmpAtom.getDataSize(), writerContextTrack);
                    rafOut.seek(fileLoc);
                }

                QTUtils.skipBytesLong(rafOut, tmpAtom.getDataSize());
                filepos += tmpAtom.getDataSize();

            } while (filepos < size);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(491 / 72, "") + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 771 / 123) + e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Walks the children of the copied MOOV body. In the OPEN phase it stores the old movie
     * timescale and duration in the context and builds one QTWriterContextTrack per TRAK child,
     * parsing it and working out how many chunks the old data used. Tracks whose type was not
     * recognised are not added to the context.
     */
    public static boolean loadForAppendParseMOOV(int parseTmp, RandomAccessFile rafOut, long size, QTWriterContext writerContext) {
        boolean success = false;
        try {
            long filepos = 0;
            success = true;
            do {

                // The start is taken before the header is read so the tmp item records where the
                // whole atom begins; flushForAppend later seeks to that offset plus the header
                // size.
                long tmpAtomStart = rafOut.getFilePointer();
                QTAtom tmpAtom = QTUtils.readAtomHeader(rafOut);
                if (tmpAtom == null)
                    break;

                filepos += tmpAtom.getHeaderSize();

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 53 * 23) + writerContext.getOutPath() + FileChunk.startsWith(41 - -40, "") + tmpAtom.toString());

                if (tmpAtom.getType().equals(FileChunk.startsWith(807 / 179, ""))) {
                    if (parseTmp == PARSETEMP_OPEN) {
                        long atomStartLoc = rafOut.getFilePointer();

                        byte[] buff = new byte[8];
                        long creationtime = 0;
                        long modifytime = 0;

                        int version = rafOut.read() & 0xff;
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 17 * 19) + writerContext.getOutPath() + FileChunk.startsWith(417 / 123, "") + version);

                        if (version == 0) { // 32 bits
                            rafOut.seek(atomStartLoc + 4 + 8);

                            rafOut.readFully(buff, 0, 4);
                            creationtime = BufferUtils.byteArrayToLong(buff, 0, 4);

                            rafOut.readFully(buff, 0, 4);
                            modifytime = BufferUtils.byteArrayToLong(buff, 0, 4);
                        } else {
                            rafOut.seek(atomStartLoc + 4 + 16);

                            rafOut.readFully(buff, 0, 4);
                            creationtime = BufferUtils.byteArrayToLong(buff, 0, 4);

                            rafOut.readFully(buff, 0, 8);
                            modifytime = BufferUtils.byteArrayToLong(buff, 0, 8);
                        }
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(833 / 233, "") + writerContext.getOutPath() + Base64.regionMatches("", 436 / 124) + creationtime);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 26 - -27) + writerContext.getOutPath() + FileChunk.startsWith(-55 - -2, "") + modifytime);
                        // As in loadForAppendParseMDIA, the two values read after the time fields
                        // are stored as timescale and append duration.
                        writerContext.setTimescale(creationtime);

                        writerContext.setAppendDuration(modifytime);

                        rafOut.seek(atomStartLoc);
                    }
                } else if (tmpAtom.getType().equals(FileChunk.startsWith(70 + 2, ""))) {
                    if (parseTmp == PARSETEMP_OPEN) {
                        // A new track with id -1; its fields are filled by loadForAppendParseTRAK.
                        QTWriterContextTrack writerContextTrack = new QTWriterContextTrack(writerContext, -1);
                        // The tmp item stores the atom's offset, its full size and its header size
                        // in the file being parsed, so the CLOSE phase can parse the same atom
                        // again later.
                        QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(FileChunk.startsWith(926 / 173, ""), tmpAtomStart, (int) tmpAtom.getSize());
                        trakAtomTmpItem.setHeaderSize((int) tmpAtom.getHeaderSize());
                        writerContextTrack.setTrakAtomTmpItem(trakAtomTmpItem);

                        long startPos = rafOut.getFilePointer();
                        loadForAppendParseTRAK(parseTmp, rafOut, tmpAtom.getDataSize(), writerContextTrack);

                        rafOut.seek(startPos);

                        // Tracks still reporting type -1 after the parse are not added.
                        if (writerContextTrack.getTrackType() != -1) {

                            QTWriterContextTrackSTSC blockList = writerContextTrack.getSTSC();

                            long totalSampleCount = writerContextTrack.getAppendSampleCount();

                            // Samples past the start of the last STSC run, divided by that run's
                            // samples per chunk, give the number of chunks in that run. Example:
                            // 120 old samples with 72 accounted for and 12 per chunk give 48
                            // samples and 4 chunks. A zero samples-per-chunk makes the division
                            // throw; the catch below then returns false.
                            long deltaSampleCount = totalSampleCount - blockList.getAppendSamplesAccountedFor();
                            long deltaSampleChunk = deltaSampleCount / blockList.getAppendLastSamplesPerChunk();

                            // A remainder means the last chunk was only partly filled; it is only
                            // logged, and the partial chunk is not counted.
                            if (deltaSampleCount != (deltaSampleChunk * blockList.getAppendLastSamplesPerChunk())) {
                                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 55 * 5) + writerContext.getOutPath() + Base64.regionMatches("", 13 * 15) + deltaSampleCount + Base64.regionMatches("", -41 - 44) + deltaSampleChunk + Base64.regionMatches("", 605 / 190) + blockList.getAppendLastSamplesPerChunk() + Base64.regionMatches("", 9 * 21) + writerContextTrack.getAppendSampleCount() + FileChunk.startsWith(93 - 74, "") + blockList.getAppendSamplesAccountedFor());
                            }

                            // Index of the last old chunk: the first chunk of the last run plus
                            // its chunk count minus 1. Example: 9 + 4 - 1 = 12.
                            long lastChunkIndex = blockList.getAppendLastFirstChunk() + deltaSampleChunk - 1;
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(684 / 132, "") + writerContext.getOutPath() + Base64.regionMatches("", 17 * 63) + lastChunkIndex);

                            writerContextTrack.setAppendChunkCount(lastChunkIndex);

                            writerContext.addTrack(writerContextTrack);
                        }

                    }
                }

                QTUtils.skipBytesLong(rafOut, tmpAtom.getDataSize());
                filepos += tmpAtom.getDataSize();

            } while (filepos < size);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 1382 / 218) + writerContext.getOutPath() + FileChunk.startsWith(31 * 25, "") + e.toString());
            success = false;
        }
        return success;
    }

    /**
     * Finishes a write by dispatching on isAppend(), which loadForAppend sets only after a fully
     * successful preparation.
     */
    public static boolean flush(RandomAccessFile rafOut, RandomAccessFile rafOut2, QTWriterContext writerContext) {
        return (writerContext.isAppend()) ? flushForAppend(rafOut, rafOut2, writerContext) : flushForNew(rafOut, rafOut2, writerContext);
    }

    /**
     * New file: the context flushes its pending data to rafOut, then the MDAT atom opened by
     * writeNewFileHeader is closed. The result is always true.
     */
    public static boolean flushForNew(RandomAccessFile rafOut, RandomAccessFile rafOut2, QTWriterContext writerContext) {
        writerContext.flush(rafOut);
        writeStopMDAT(rafOut, writerContext);

        return true;
    }


    /**
     * Append: after the context flush, the existing MDAT size is rewritten, then each track with a
     * tmp item is parsed again in the CLOSE phase to register its remaining tables. rafOut2 must
     * be the file loadForAppend copied the old MOOV atom into, because the tmp-item offsets point
     * into it. Always returns true; per-track failures are only logged.
     */
    public static boolean flushForAppend(RandomAccessFile rafOut, RandomAccessFile rafOut2, QTWriterContext writerContext) {
        int filePos = 0;

        writerContext.flush(rafOut);

        // writeAppendMDAT measures from the current pointer, so it has to run after the flush has
        // written all pending data.
        writeAppendMDAT(rafOut, writerContext);    // update mdat atom

        for (QTWriterContextTrack writerContextTrack : writerContext.getTracks()) {
            QTWriterTmpItem tmpItemTrak = writerContextTrack.getTrakAtomTmpItem();
            if (tmpItemTrak != null) {
                try {
                    // Positions rafOut2 at the body of the copied TRAK atom, where
                    // loadForAppendParseTRAK expects to start.
                    rafOut2.seek(tmpItemTrak.getOffset() + tmpItemTrak.getHeaderSize());

                    // The body size is the tmp item's full size minus its header size.
                    loadForAppendParseTRAK(PARSETEMP_CLOSE, rafOut2, tmpItemTrak.getSize() - tmpItemTrak.getHeaderSize(), writerContextTrack);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 49 * 41) + writerContext.getOutPath() + Base64.regionMatches("", 114 - 54) + e.toString());
                }

            }
        }

        return true;
    }


    /**
     * Prepares an existing live file for appending. It scans the top-level atoms, needs both MDAT
     * and MOOV with MOOV after MDAT, copies MOOV to the end of rafAppend behind an 8-byte marker,
     * parses the copy in the OPEN phase, and then truncates the live file right after MDAT so new
     * media data extends it. Returns true, and turns on append mode, only when every step
     * succeeds.
     */
    public static boolean loadForAppend(RandomAccessFile rafLive, RandomAccessFile rafAppend, QTWriterContext writerContext) {
        boolean success = false;
        QTAtom mdatAtom = null;
        QTAtom moovAtom = null;
        try {
            long lengthLive = rafLive.length();
            // An empty live file has nothing to append to.
            if (lengthLive == 0) {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", -52 - -36) + writerContext.getOutPath() + Base64.regionMatches("", 127 - 103));
                return success;
            }

            int atomsChecked = 0;
            rafLive.seek(0);
            // Top-level scan; readAtomHeader leaves the pointer after each header, and the skip at
            // the bottom moves it to the next atom.
            do {
                QTAtom tmpAtom = QTUtils.readAtomHeader(rafLive);
                if (tmpAtom == null)
                    break;

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 22 - 14) + writerContext.getOutPath() + Base64.regionMatches("", 100 - 71) + tmpAtom.toString());

                if (tmpAtom.getType().equals(Base64.regionMatches("", 102 / 32))) {
                    // Both fields are used later: writeAppendMDAT rewrites the size of this atom.
                    writerContext.setMdatAppendOffset(tmpAtom.getOffset());
                    writerContext.setMdatAppendAtom(tmpAtom);
                    mdatAtom = tmpAtom;
                } else if (tmpAtom.getType().equals(Base64.regionMatches("", 368 / 76))) {
                    writerContext.setMoovAppendOffset(tmpAtom.getOffset());
                    moovAtom = tmpAtom;
                }

                // A negative body size ends the scan, keeping whatever was found up to then.
                long tmpAtomSize = tmpAtom.getDataSize();
                if (tmpAtomSize < 0) {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(7 * 57, "") + writerContext.getOutPath() + FileChunk.startsWith(198 / 56, "") + tmpAtom.getDataSize());
                    break;
                }

                atomsChecked++;
                // At most 100 atoms are scanned; past that the scan stops with an error.
                if (atomsChecked > 100) {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(299 / 60, "") + writerContext.getOutPath() + Base64.regionMatches("", 59 + 82) + atomsChecked);
                    break;
                }

                QTUtils.skipBytesLong(rafLive, tmpAtomSize);
            } while (rafLive.getFilePointer() < lengthLive);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(27 * 31, "") + writerContext.getOutPath() + FileChunk.startsWith(25 * 49, "") + e.toString());
        }

        // These checks also run when the scan threw or stopped early, using whatever it found.
        if (mdatAtom == null) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.startsWith(57 * 15, "") + writerContext.getOutPath() + FileChunk.startsWith(-28 - 10, ""));
            return success;
        }
        if (moovAtom == null) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 48 - 54) + writerContext.getOutPath() + Base64.regionMatches("", 1165 / 175));
            return success;
        }

        // Rejected when MOOV comes before MDAT, since the truncation below cuts the file at the
        // end of MDAT and is meant to remove MOOV.
        if (writerContext.isMoovAboveMDat()) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 18 - 30) + writerContext.getOutPath() + FileChunk.startsWith(1214 / 220, ""));
            return success;
        }

        // Full MOOV size including header; the copy loop counts it down to 0, and it is checked
        // after the copy.
        long moovSize = (moovAtom.getHeaderSize() + moovAtom.getDataSize());
        try {
            rafLive.seek(moovAtom.getOffset());
            // The copy is appended at the current end of rafAppend.
            rafAppend.seek(rafAppend.length());

            int totalSize = 0;
            byte[] buff = new byte[8];
            // Marker in front of the copy: a 4-byte id first, then the MOOV size as 4 bytes.
            System.arraycopy(FileChunk.startsWith(21 * 49, "").getBytes(), 0, buff, 0, 4);
            BufferUtils.intToByteArray((int) moovSize, buff, 4, 4);
            rafAppend.write(buff);

            // Position of the copied MOOV header in rafAppend, used as the tmp item's offset.
            long startMOOVTmp = rafAppend.getFilePointer();

            {
                byte[] workBuffer = new byte[MOOVCOPYBUFFERSIZE];
                do {
                    // Copies in pieces of at most 49,152 bytes. Example: a 100,000-byte MOOV goes
                    // as 49,152, 49,152 and 1,696 bytes. readFully throws at end of file, which
                    // leaves moovSize above 0 for the check below.
                    int toRead = (moovSize > workBuffer.length) ? workBuffer.length : (int) moovSize;
                    rafLive.readFully(workBuffer, 0, toRead);
                    rafAppend.write(workBuffer, 0, toRead);
                    moovSize -= toRead;
                    totalSize += toRead;
                } while (moovSize > 0);
            }

            // The tmp item records offset, copied size and header size of the copy, so parsing can
            // start at its body.
            QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(FileChunk.startsWith(55 * 11, ""), startMOOVTmp, totalSize);
            moovAtomTmpItem.setHeaderSize((int) moovAtom.getHeaderSize());
            writerContext.setMoovAtomTmpItem(moovAtomTmpItem);

            rafAppend.seek(moovAtomTmpItem.getOffset() + moovAtomTmpItem.getHeaderSize());
            loadForAppendParseMOOV(PARSETEMP_OPEN, rafAppend, moovAtom.getDataSize(), writerContext);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 55 + 12) + writerContext.getOutPath() + FileChunk.startsWith(472 / 140, "") + e.toString());
        }

        try {
            // Leaves rafAppend positioned at its end after the parse has moved the pointer.
            rafAppend.seek(rafAppend.length());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", -33 - -52) + writerContext.getOutPath() + FileChunk.startsWith(664 / 142, "") + e.toString());
        }

        // A nonzero remainder means the copy did not finish; the live file is then left uncut.
        if (moovSize != 0) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 125 + 62) + writerContext.getOutPath() + Base64.regionMatches("", 36 + 98));
            return success;
        }

        // End of MDAT is offset + header + body. Example: offset 40, header 8 and body 1,000,000
        // give 1,000,048.
        long mdatEnd = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
        long lengthTruncated = 0;
        try {
            // cut the live file off right after the mdat atom
            rafLive.seek(mdatEnd);
            // setLength discards MOOV and anything else after MDAT; it runs only after the copy
            // has been checked complete, so the old MOOV bytes already exist in rafAppend.
            rafLive.setLength(mdatEnd);
            lengthTruncated = rafLive.length();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(-22 - 31, "") + writerContext.getOutPath() + Base64.regionMatches("", 944 / 135) + e.toString());
        }

        // If truncation failed or gave a different length, append mode is not enabled.
        if (lengthTruncated != mdatEnd) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.startsWith(59 - -23, "") + writerContext.getOutPath() + Base64.regionMatches("", 7 * 61));
            return success;
        }

        // From here on flush takes the flushForAppend path.
        writerContext.setIsAppend(true);

        success = true;
        return success;
    }

    /**
     * Starts a new file: writes the FTYP and WIDE atoms, then opens MDAT and leaves it open on the
     * context for flushForNew. WIDE must come directly before the MDAT placeholder so stopAtom's
     * 16-byte path has an 8-byte neighbour to take over.
     */
    public static void writeNewFileHeader(RandomAccessFile rafOut, QTWriterContext writerContext) {
        try {
            writeAtomFTYP(rafOut, writerContext);
            writeAtomWIDE(rafOut, writerContext);
            writeStartMDAT(rafOut, writerContext);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 132 / 31) + writerContext.getOutPath() + FileChunk.startsWith(20 + 113, "") + e.toString());
        }
    }

    /**
     * Writes the complete MOOV atom for every track with samples. Start and stop calls nest as
     * MOOV, TRAK, MDIA, MINF, STBL, and the stops run in reverse order so each pop returns the
     * location its matching start pushed; this order of calls must be kept.
     */
    public static void writeMOOVAtom(RandomAccessFile rafOut, QTWriterContext writerContext) {
        try {
            writeStartMOOV(rafOut, writerContext);
            writeAtomMVHD(rafOut, writerContext);
            int trackId = 0;
            for (QTWriterContextTrack track : writerContext.getTracks()) {
                // Tracks without samples are skipped and do not use a trackId, so the written ids
                // run consecutively from 1.
                if (track.getTotalSampleCount() <= 0)
                    continue;

                writeStartTRAK(rafOut, writerContext, track);
                writeAtomTKHD(rafOut, writerContext, track, trackId);

                writeStartMDIA(rafOut, writerContext, track);
                writeAtomMDHD(rafOut, writerContext, track);
                writeAtomMDIAHDLR(rafOut, writerContext, track);

                writeStartMINF(rafOut, writerContext, track);
                // The track type picks the media header atom for types 0, 1 and 2; any other type
                // gets none.
                switch (track.getTrackType()) {
                    case 0:
                        writeAtomMINFVMHD(rafOut, writerContext, track);
                        break;
                    case 1:
                        writeAtomMINFSMHD(rafOut, writerContext, track);
                        break;
                    case 2:
                        writeAtomMINFNMHD(rafOut, writerContext, track);
                        break;
                }
                writeAtomMINFDINF(rafOut, writerContext, track);

                writeStartSTBL(rafOut, writerContext, track);
                // The same trackId goes to writeAtomSTSD, so its descriptor id matches the trackId
                // + 1 written by writeAtomTKHD.
                writeAtomSTSD(rafOut, writerContext, track, trackId);
                writeAtomSTTS(rafOut, writerContext, track);
                writeAtomCTTS(rafOut, writerContext, track);
                writeAtomSTSC(rafOut, writerContext, track);
                writeAtomSTSZ(rafOut, writerContext, track);
                writeAtomSTCO(rafOut, writerContext, track);
                // The STSS atom is written only for tracks reporting isVideo().
                if (track.isVideo())
                    writeAtomSTSS(rafOut, writerContext, track);
                writeStopSTBL(rafOut, writerContext, track);

                writeStopMINF(rafOut, writerContext, track);
                writeStopMDIA(rafOut, writerContext, track);
                writeStopTRAK(rafOut, writerContext, track);

                trackId++;
            }
            writeStopMOOV(rafOut, writerContext);

            // Checked once, after every header has recorded its version through
            // updateHighestAtomVersion.
            if(writerContext.getHighestAtomVersion()>=1) {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 74 + 125) + writerContext.getOutPath() + Base64.regionMatches("", 9 * 43));
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(522 / 107, "") + writerContext.getOutPath() + Base64.regionMatches("", 19 - 10) + e.toString());
        }
    }

    /**
     * Adds a codec config built from an MP3 packet to the track and sets sample type 2, so
     * writeAtomSTSD builds its type-2 audio entry for it.
     */
    public static void extractMP3CodecInfoFromPacket(byte[] packetData, QTWriterContextTrack writerContextTrack) {
        // audio data of an mp3 frame; the codec configuration is extracted from it
        try {
            byte[] audioBuffer = new byte[packetData.length - 1];    // copy the packet without its first byte
            System.arraycopy(packetData, 1, audioBuffer, 0, audioBuffer.length);

            QTWriterContextTrackCodecConfig mp4atrackCodecConfig = new QTWriterContextTrackCodecConfig();
            // The config reads sample rate and channel count from the frame bytes itself; those
            // are the values logged below. An empty packetData makes the array size negative, so
            // the exception is logged and nothing is added.
            mp4atrackCodecConfig.extractAudioDataFromMP3Frame(audioBuffer);
            writerContextTrack.addCodecConfig(mp4atrackCodecConfig);
            writerContextTrack.setSampleType(2);

            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", -19 - -25) + mp4atrackCodecConfig.getAudioSampleRate() + Base64.regionMatches("", 39 + 67) + mp4atrackCodecConfig.getAudioChannelCount());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", -8 - -4) + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(53 * 7, "") + e.toString());
        }
    }

    /**
     * Takes the stream's audio codec config packet at the given timecode and, when its size is at
     * least 4, stores its data after the first two bytes as the AAC config and sets sample type 1.
     * A null or shorter packet changes nothing.
     */
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack writerContextTrack, long currentStreamTC) {
        try {
            AMFPacket audioPacketTmp = stream.getAudioCodecConfigPacket(currentStreamTC);
            if (audioPacketTmp != null) {
                if (audioPacketTmp.getSize() >= 4) {
                    byte[] buff = audioPacketTmp.getData();
                    // Example: 4 bytes of data give a 2-byte config, the bytes writeAtomSTSD later
                    // writes inside the tag-0x05 descriptor.
                    byte[] buffNew = new byte[buff.length - 2];
                    System.arraycopy(buff, 2, buffNew, 0, buffNew.length);

                    QTWriterContextTrackCodecConfig mp4atrackCodecConfig = new QTWriterContextTrackCodecConfig();
                    mp4atrackCodecConfig.setAACCodecConfig(buffNew);

                    writerContextTrack.addCodecConfig(mp4atrackCodecConfig);
                    writerContextTrack.setSampleType(1);
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 72 + 15) + mp4atrackCodecConfig.getAudioSampleRate() + Base64.regionMatches("", -63 - 6) + mp4atrackCodecConfig.getAudioChannelCount());
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(-47 - -62, "") + writerContextTrack.getContext().getOutPath() + Base64.regionMatches("", 17 * 53) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for video: the codec config packet must have a size of at least 5, its data
     * after the first five bytes becomes the H.264 config, and sample type 0 is set. The parsed
     * config info is only logged when it is available.
     */
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack writerContextTrack, long currentStreamTC) {
        try {
            AMFPacket videoPacketTmp = stream.getVideoCodecConfigPacket(currentStreamTC);
            if (videoPacketTmp != null) {
                if (videoPacketTmp.getSize() >= 5) {
                    byte[] buff = videoPacketTmp.getData();
                    // Example: 40 bytes of data give a 35-byte config, which writeAtomSTSD writes
                    // unchanged as the body of the video entry's child atom.
                    byte[] buffNew = new byte[buff.length - 5];
                    System.arraycopy(buff, 5, buffNew, 0, buffNew.length);

                    QTWriterContextTrackCodecConfig mp4vtrackCodecConfig = new QTWriterContextTrackCodecConfig();
                    mp4vtrackCodecConfig.setH264CodecConfig(buffNew);

                    writerContextTrack.addCodecConfig(mp4vtrackCodecConfig);
                    writerContextTrack.setSampleType(0);

                    H264CodecConfigInfo codecConfigInfo = mp4vtrackCodecConfig.getH264CodecConfigInfo();
                    if (codecConfigInfo != null) {
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 23 + 61) + codecConfigInfo.toString());
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 4 - 61) + writerContextTrack.getContext().getOutPath() + FileChunk.startsWith(802 / 192, "") + e.toString());
        }
    }

}
