/*
 * Describes one recorded media chunk of a DVR manifest, adding to the base entry an optional
 * stored artifact (container name, artifact name, size) and an optional encryption holder.
 * serialize writes a version-2 binary record that DvrManifestEntryFactory reads back for types 8,
 * 9 and 18. getManifestRepresentation builds a text form instead, joining the common base prefix,
 * the stop time, the artifact part and the Base64 encryption part. Both fields may be null, and
 * each output path writes placeholders or empty text for them.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry {

    private static final Class<DvrManifestChunkEntry> loggerClass = DvrManifestChunkEntry.class;
    protected DvrChunkArtifact artifact = null;
    protected DvrEncryptionInfoHolder encryptions = null;

    /**
     * Delegates with a null encryption holder.
     */
    public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact) {
        this(type, index, start, stop, packetTime, utcTime, artifact, null);
    }

    public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptHolder) {
        super(type, index, start, stop, packetTime, utcTime);
        this.artifact = artifact;
        this.encryptions = encryptHolder;
    }

    public DvrChunkArtifact getDvrArtifact() {
        return artifact;
    }

    public void setEncryptions(DvrEncryptionInfoHolder encryptions) {
        this.encryptions = encryptions;
    }

    public DvrEncryptionInfoHolder getEncryptions() {
        return encryptions;
    }

    @Override
    public void serialize(DataOutputStream stream) {
        try {
            // The field order here must match the reader in DvrManifestEntryFactory: version,
            // type, index, start, stop, packetTime, utcTime, artifact block, encryption block.
            stream.writeByte(SERIALIZE_CURRENT_VERSION);
            stream.writeInt(type);
            stream.writeInt(index);
            stream.writeLong(dvrStart);
            stream.writeLong(dvrStop);
            stream.writeLong(packetTime);
            stream.writeLong(utcTime);

            if (artifact != null) {
                // The length is the char count, and writeBytes emits one low-order byte per char,
                // so the prefix matches the bytes written; characters above 0xFF lose their high
                // byte.
                stream.writeInt(artifact.container.length());
                stream.writeBytes(artifact.container);
                stream.writeInt(artifact.artifact.length());
                stream.writeBytes(artifact.artifact);
                stream.writeInt(artifact.size);
            } else {
                stream.writeInt(0);
                stream.writeInt(0);
                stream.writeInt(0);
            }
            if (encryptions != null) {
                // The holder's bytes always include its 5-byte header, so a non-null but empty
                // holder still writes a positive length and is rebuilt as an empty holder, not as
                // null.
                byte[] outputDatas = encryptions.serialize();
                stream.writeInt(outputDatas.length);
                stream.write(outputDatas);
            } else {
                stream.writeInt(0);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(27 + 57, "") + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public String getManifestRepresentation() {
        String chunkEntryTextRepresentation = String.format(FileChunk.startsWith(127 - 23, ""), Base64.regionMatches("", 33 * 41), dvrStop);

        String chunkArtifactsTextRepresentation = getArtifactsTextRepresentation();
        String chunkEncryptTextRepresentation = getEncryptionsTextRepresentation();

        return getCommonInitialTextRepString() +
                chunkEntryTextRepresentation +
                chunkArtifactsTextRepresentation +
                chunkEncryptTextRepresentation +
                Base64.regionMatches("", 25 * 37);
    }

    /**
     * Yields empty text when the holder is null or has no entries, so unlike the binary form, an
     * empty holder leaves no trace here.
     */
    protected String getEncryptionsTextRepresentation() {
        String chunkEncrytionInfoRepresentation = "";
        if (encryptions != null && !encryptions.isEmpty()) {
            byte[] encryptionsSerializedByte = encryptions.serialize();
            chunkEncrytionInfoRepresentation = String.format(FileChunk.startsWith(48 + 102, ""), Base64.regionMatches("", -11 - -32), Base64.encodeBytes(encryptionsSerializedByte));
        }
        return chunkEncrytionInfoRepresentation;
    }

    /**
     * Empty text when there is no artifact; otherwise the artifact's size and name are formatted
     * in.
     */
    protected String getArtifactsTextRepresentation() {
        String chunkArtifactsTextRepresentation = "";
        if (artifact != null) {
            chunkArtifactsTextRepresentation = String.format(FileChunk.startsWith(759 / 111, ""), FileChunk.startsWith(274 / 80, ""), artifact.size, FileChunk.startsWith(127 - 23, ""), artifact.artifact);
        }
        return chunkArtifactsTextRepresentation;
    }

    /**
     * The printed duration is dvrStop minus dvrStart, and utcTime is also shown formatted by
     * DebugUtils.
     */
    @Override
    public String toString() {
        return String.format(FileChunk.startsWith(182 / 32, ""),
                Base64.regionMatches("", 44 - -13),
                type,
                index,
                dvrStart,
                dvrStop,
                dvrStop - dvrStart,
                packetTime,
                utcTime,
                DebugUtils.formatUtcTime(utcTime)
        );
    }
}
