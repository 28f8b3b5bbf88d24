/*
 * Rebuilds DVR manifest entries from the binary records the entry classes write, choosing the
 * concrete class from the type int that follows the version byte. Type 0 gives a metadata entry,
 * 8, 9 and 18 a chunk entry, 998 a time-map entry and 999 a codec entry. Each branch reads fields
 * in the order its writer uses, reading the extra timing fields only for versions above 1. Nested
 * payloads (encryptions, time-map records, codec infos) go to their own deserializers. An unknown
 * type or any read error yields null instead of an exception.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory {

    private static final Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class;

    public static DvrManifestEntry deserialize(byte[] buff) {
        return deserialize(ByteBuffer.wrap(buff));
    }

    public static DvrManifestEntry deserialize(ByteBuffer buffer) {
        // Stays null for an unrecognised type, so callers must check for null.
        DvrManifestEntry dvrEntry = null;
        try {
            long dvrStart = 0;
            long dvrStop = 0;
            long packetTime = 0;

            int sz = 0;
            byte[] bytes = null;
            String container = null;
            String artifact = null;
            int artifactSize = 0;

            MediaCodecInfoVideo videoCodec = null;
            MediaCodecInfoAudio audioCodec = null;

            int chunkIndex = 0;
            TimeMapRecord timeMaprecord = null;

            // The version gates optional fields: a version-1 record lacks the extra longs and, for
            // type 998, the chunk index, and those stay at 0.
            byte version = buffer.get();
            int type = buffer.getInt();

            switch (type) {
                case 0:

                    int indexMetadata = buffer.getInt();
                    packetTime = buffer.getLong();

                    if (version > 1) {
                        dvrStart = buffer.getLong();
                        dvrStop = buffer.getLong();
                    }

                    sz = buffer.getInt();
                    // A non-positive length is skipped and the string stays null; the bytes become
                    // text in the platform default charset.
                    if (sz > 0) {
                        bytes = new byte[sz];
                        buffer.get(bytes, 0, sz);
                        container = new String(bytes);
                    }

                    sz = buffer.getInt();
                    if (sz > 0) {
                        bytes = new byte[sz];
                        buffer.get(bytes, 0, sz);
                        artifact = new String(bytes);
                    }

                    artifactSize = buffer.getInt();

                    DvrChunkArtifact metaArtifact = null;
                    // An artifact is built only when both names are present, so a record written
                    // with zero lengths yields no artifact.
                    if (container != null && artifact != null) {
                        metaArtifact = new DvrChunkArtifact(container, artifact, artifactSize);
                    }

                    sz = buffer.getInt();
                    // A metadata entry exists only when its payload is non-empty; otherwise this
                    // branch returns null even though the record parsed.
                    if (sz > 0) {
                        bytes = new byte[sz];
                        buffer.get(bytes, 0, sz);
                        dvrEntry = new DvrManifestOnMetadataEntry(indexMetadata, packetTime, dvrStart, dvrStop, metaArtifact, bytes);
                    }
                    break;
                // Types 8, 9 and 18 share one layout; the type that was read is passed on, so the
                // entry keeps it.
                case 8:
                case 9:
                case 18:

                    // Reads in DvrManifestChunkEntry.serialize order: index, start, stop, then
                    // (version 2) the two values passed on as packetTime and utcTime.
                    int indexFragment = buffer.getInt();
                    long fragStartTimecode = buffer.getLong();
                    long fragStopTimecode = buffer.getLong();

                    if (version > 1) {
                        dvrStart = buffer.getLong();
                        dvrStop = buffer.getLong();
                    }

                    sz = buffer.getInt();
                    if (sz > 0) {
                        bytes = new byte[sz];
                        buffer.get(bytes, 0, sz);
                        container = new String(bytes);
                    }

                    sz = buffer.getInt();
                    if (sz > 0) {
                        bytes = new byte[sz];
                        buffer.get(bytes, 0, sz);
                        artifact = new String(bytes);
                    }

                    artifactSize = buffer.getInt();

                    DvrChunkArtifact chunkArtifact = null;
                    if (container != null && artifact != null) {
                        chunkArtifact = new DvrChunkArtifact(container, artifact, artifactSize);
                    }

                    DvrEncryptionInfoHolder encryptHolder = null;
                    sz = buffer.getInt();
                    // Any positive length creates a new holder; DvrEncryptionInfoHolder.serialize
                    // always writes at least 5 bytes, so a stored empty holder comes back as an
                    // empty holder.
                    if (sz > 0) {
                        byte[] outputDatas = new byte[sz];
                        buffer.get(outputDatas, 0, sz);

                        encryptHolder = new DvrEncryptionInfoHolder();
                        encryptHolder.deserialize(outputDatas);
                    }

                    dvrEntry = new DvrManifestChunkEntry(type, indexFragment, fragStartTimecode, fragStopTimecode, dvrStart, dvrStop, chunkArtifact, encryptHolder);
                    break;
                case 998:

                    // This variable is declared at switch-block scope, which is why the 999 case
                    // can assign it without declaring it again.
                    int index = buffer.getInt();
                    packetTime = buffer.getLong();

                    if (version > 1) {
                        chunkIndex = buffer.getInt();
                        dvrStart = buffer.getLong();
                        dvrStop = buffer.getLong();
                    }

                    sz = buffer.getInt();
                    if (sz > 0) {
                        bytes = new byte[sz];
                        buffer.get(bytes, 0, sz);
                        timeMaprecord = new TimeMapRecord();
                        timeMaprecord.deserialize(bytes, 0, sz);
                    }
                    dvrEntry = new DvrManifestTimeMapEntry(index, chunkIndex, packetTime, dvrStart, dvrStop, timeMaprecord);
                    break;
                case 999:

                    index = buffer.getInt();

                    packetTime = buffer.getLong();

                    if (version > 1) {
                        dvrStart = buffer.getLong();
                        dvrStop = buffer.getLong();
                    }

                    sz = buffer.getInt();
                    if (sz > 0) {
                        bytes = new byte[sz];
                        buffer.get(bytes, 0, sz);

                        videoCodec = new MediaCodecInfoVideo();
                        videoCodec.deserialize(bytes, 0, sz);
                    }

                    sz = buffer.getInt();
                    if (sz > 0) {
                        bytes = new byte[sz];
                        buffer.get(bytes, 0, sz);

                        audioCodec = new MediaCodecInfoAudio();
                        audioCodec.deserialize(bytes, 0, sz);
                    }

                    // The arguments land by position: the first long read fills dvrStart and the
                    // next two fill packetTime and utcTime, matching
                    // DvrManifestCodecEntry.serialize.
                    dvrEntry = new DvrManifestCodecEntry(index, packetTime, dvrStart, dvrStop, audioCodec, videoCodec);
                    break;
            }

        }
        catch (Exception e) {
            // A BufferUnderflowException from a truncated record, or any nested failure, ends
            // here: the error is logged and null is returned, discarding any half-built entry.
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 59 * 5) + e.toString());
            e.printStackTrace();
            dvrEntry = null;
        }
        return dvrEntry;
    }
}
