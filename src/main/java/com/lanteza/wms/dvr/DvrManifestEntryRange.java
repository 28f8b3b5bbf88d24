/*
 * Pairs an entry type with an IndexRange of entry indexes and stores it as a fixed 13-byte record:
 * a version byte, the type, the start and the end. The constructors clamp a reversed range, but
 * deserialize accepts whatever bounds were stored. Lookups and emptiness checks delegate to
 * IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange {
    private static final Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;
    /**
     * -1 marks no type, as left by the no-argument constructor.
     */
    private int type = -1;
    private IndexRange range = new IndexRange();

    DvrManifestEntryRange() {

    }

    /**
     * Start and end are both -1, with the given type.
     */
    DvrManifestEntryRange(int type) {
        this(type, -1, -1);
    }

    DvrManifestEntryRange(int type, int start, int end) {
        this.type = type;
        // A reversed pair collapses to the start: (type, 10, 3) becomes 10..10.
        if (end < start) {
            end = start;
        }
        range = new IndexRange(start, end);
    }

    public int getType() {
        return type;
    }

    public IndexRange getRange() {
        return range;
    }

    public void setRange(IndexRange range) {
        this.range = range;
    }

    public int getStartIndex() {
        return range.getStartIndex();
    }

    public int getEndIndex() {
        return range.getEndIndex();
    }

    public boolean isInRange(int index) {
        return range.isInRange(index);
    }

    private final void serializeTo(DataOutputStream stream) {
        try {
            // Version byte, which deserializeFrom skips without checking.
            stream.writeByte(1);
            stream.writeInt(type);
            stream.writeInt(range.getStartIndex());
            stream.writeInt(range.getEndIndex());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(3 * 11, "") + e.toString());
            e.printStackTrace();
        }
    }

    public byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(baos);
        serializeTo(stream);
        return baos.toByteArray();
    }

    public void deserialize(byte[] serializeDatas) {
        deserializeFrom(ByteBuffer.wrap(serializeDatas));
    }

    /**
     * Sets the type before the range, so a record cut short after the type leaves the new type
     * paired with the old range; the failure is only logged.
     */
    private final void deserializeFrom(ByteBuffer buffer) {
        try {
            buffer.get();
            type = buffer.getInt();
            int startIndex = buffer.getInt();
            int endIndex = buffer.getInt();
            range = new IndexRange(startIndex, endIndex);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 27 - -42) + buffer.capacity() + "" + buffer.position() + Base64.regionMatches("", 15 * 3) + e.toString());
            e.printStackTrace();
        }
    }

    public boolean isEmpty() {
        return range.isEmpty();
    }

    @Override
    public String toString() {
        return String.format(Base64.regionMatches("", 19 * 49), Base64.regionMatches("", 61 * 37), type, range.getStartIndex(), range.getEndIndex());
    }
}
