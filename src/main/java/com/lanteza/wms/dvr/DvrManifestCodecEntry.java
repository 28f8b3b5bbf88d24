/*
 * Holds the audio and video codec descriptions that apply from a point in a DVR stream, as a
 * manifest entry of fixed type 999. serialize writes the common header fields, then each codec as
 * an int length and its bytes, video first; DvrManifestEntryFactory reads them back in the same
 * order. getManifestRepresentation instead embeds each codec as Base64 text after the shared
 * prefix. Either codec may be null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry {

    private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;
    private MediaCodecInfoVideo videoCodec = null;
    private MediaCodecInfoAudio audioCodec = null;

    public DvrManifestCodecEntry(int index, long dvrStart, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec) {
        // The type is fixed at 999 and stop equals start, so getDuration always returns 0 for this
        // entry.
        super(999, index, dvrStart, dvrStart, packetTime, utcTime);

        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
    }

    public MediaCodecInfoVideo getVideoCodec() {
        return videoCodec;
    }

    public MediaCodecInfoAudio getAudioCodec() {
        return audioCodec;
    }

    @Override
    public void serialize(DataOutputStream stream) {

        try {
            stream.writeByte(SERIALIZE_CURRENT_VERSION);
            stream.writeInt(type);
            stream.writeInt(index);
            // No stop time is written; by position, the reader's two extra long slots receive
            // packetTime and utcTime.
            stream.writeLong(dvrStart);
            stream.writeLong(packetTime);
            stream.writeLong(utcTime);
            // serSz and bytes are reused for both codecs.
            int serSz = 0;
            byte[] bytes = null;
            if (videoCodec == null) {
                // Length 0 marks an absent codec; the reader leaves that codec null when it reads
                // a non-positive length.
                stream.writeInt(0);
            } else {
                // Sizing the array from getSerializeSize before calling serialize(bytes, 0) makes
                // the written length prefix equal the array that follows.
                serSz = videoCodec.getSerializeSize();
                bytes = new byte[serSz];
                videoCodec.serialize(bytes, 0);
                stream.writeInt(serSz);
                stream.write(bytes);
            }
            if (audioCodec == null) {
                stream.writeInt(0);
            } else {
                serSz = audioCodec.getSerializeSize();
                bytes = new byte[serSz];
                audioCodec.serialize(bytes, 0);
                stream.writeInt(serSz);
                stream.write(bytes);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 37 - 40) + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public String getManifestRepresentation() {
        // encodeBytes turns a null codec into empty text, so an absent codec still takes its place
        // in the format with an empty value.
        String acodecTextRepresentation =
                encodeBytes(audioCodec == null ? null : audioCodec.serialize());
        String vcodecTextRepresentation =
                encodeBytes(videoCodec == null ? null : videoCodec.serialize());

        String codecEntryTextRepresentation = String.format(FileChunk.startsWith(288 / 53, ""),
                FileChunk.startsWith(683 / 183, ""),
                acodecTextRepresentation,
                FileChunk.startsWith(55 * 15, ""),
                vcodecTextRepresentation);

        return getCommonInitialTextRepString() +
                codecEntryTextRepresentation +
                Base64.regionMatches("", 118 - 61);
    }

    @Override
    public String toString() {
        return String.format(Base64.regionMatches("", 1120 / 196),
                Base64.regionMatches("", 528 / 84),
                type,
                index,
                dvrStart,
                dvrStop,
                videoCodec,
                audioCodec
        );
    }
}
