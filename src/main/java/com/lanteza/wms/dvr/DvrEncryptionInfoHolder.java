/*
 * Keeps an ordered list of encryption descriptors for a DVR entry and converts it to and from a
 * length-prefixed binary form, which can also be carried as Base64 text. serialize writes a
 * version byte, the entry count, and then each descriptor's own bytes behind an int length.
 * deserialize reads the same layout, rebuilds each descriptor through DvrEncryptionInfoFactory and
 * appends it to the current list. The list is the only state, and getEncrypts hands it out
 * directly. Read and write failures are logged and swallowed, so callers get partial results
 * rather than exceptions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder {

    private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;
    /**
     * Starts empty rather than null, so the add methods work right after construction; setEncrypts
     * replaces it.
     */
    private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();

    public int size() {
        return CollectionUtils.size(encryptions);
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(encryptions);
    }

    /**
     * Scans in order and returns the first descriptor whose type matches, or null when none
     * matches or the list is empty, so a later descriptor of the same type is never returned.
     */
    public IDvrEncryptionInfo getEncryption(int encryptionType) {
        IDvrEncryptionInfo encryptInfo = null;
        if (encryptions != null && size() > 0) {
            for (IDvrEncryptionInfo info : encryptions) {
                if (info.getEncryptionType() == encryptionType) {
                    encryptInfo = info;
                    break;
                }
            }
        }

        return encryptInfo;
    }

    /**
     * Copies into a fresh list, so later changes to infoList don't reach this holder; a null
     * argument makes addAll throw NullPointerException.
     */
    public void setEncrypts(List<IDvrEncryptionInfo> infoList) {
        encryptions = new ArrayList<IDvrEncryptionInfo>();
        encryptions.addAll(infoList);
    }

    public void addEncryption(IDvrEncryptionInfo encryptInfo) {
        encryptions.add(encryptInfo);
    }

    public void addEncryptions(List<IDvrEncryptionInfo> infoList) {
        encryptions.addAll(infoList);
    }

    /**
     * Returns the internal list itself, so a caller's edits change what gets serialized.
     */
    public List<IDvrEncryptionInfo> getEncrypts() {
        return encryptions;
    }

    /**
     * Counts 5 header bytes (version byte plus count int) and 4 length bytes per descriptor on top
     * of each descriptor's own size; for example, descriptors of 10 and 20 bytes give 5 + 14 + 24
     * = 43. An empty list gives 0.
     */
    public int getSerializeSize() {
        int serializeSize = 0;
        if (CollectionUtils.size(encryptions) > 0) {
            serializeSize += 5;
            for (IDvrEncryptionInfo encryptInfo : encryptions) {
                serializeSize += 4;
                serializeSize += encryptInfo.getSerializeSize();
            }
        }
        return serializeSize;
    }

    public void serialize(DataOutputStream stream) {
        byte[] encryptsSerialize = null;
        try {
            // Version byte; deserialize skips it without checking it.
            stream.writeByte(1);
            int encryptsSize = CollectionUtils.size(encryptions);
            stream.writeInt(encryptsSize);
            if (encryptsSize > 0) {
                for (IDvrEncryptionInfo encryptInfo : encryptions) {
                    encryptsSerialize = encryptInfo.serialize();
                    if (encryptsSerialize != null) {
                        stream.writeInt(encryptsSerialize.length);
                        stream.write(encryptsSerialize);
                    } else {
                        // A descriptor that serializes to null is written as length 0, which
                        // deserialize skips, so it disappears on a round trip.
                        stream.writeInt(0);
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(8 + 58, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Always yields at least the 5-byte header, even for an empty list, because serialize(stream)
     * writes the version and the count unconditionally.
     */
    public byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(baos);
        serialize(stream);
        return baos.toByteArray();
    }

    /**
     * Empty text, or text that decodes to no bytes, leaves the list unchanged; decoding errors are
     * logged, not thrown.
     */
    public void deserializeBase64(String encodedString) {
        try {
            if (StringUtils.isEmpty(encodedString)) {
                return;
            }

            byte[] encodedBytes = Base64.decode(encodedString);
            if (ArrayUtils.isEmpty(encodedBytes)) {
                return;
            }
            deserialize(encodedBytes);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 47 * 25) + e.toString());
            e.printStackTrace();
        }
    }

    public void deserialize(byte[] buff) {
        deserialize(ByteBuffer.wrap(buff));
    }

    /**
     * Appends to the existing entries instead of clearing them, so calling it twice on one holder
     * duplicates the contents. A short buffer raises BufferUnderflowException, which is logged,
     * and the descriptors already added stay in the list.
     */
    public void deserialize(ByteBuffer buffer) {
        try {
            buffer.get();

            int encryptCount = buffer.getInt();
            byte[] encryptBytes = null;
            IDvrEncryptionInfo encryptInfo = null;
            // A zero or negative count reads nothing more; entries with a non-positive length are
            // skipped, which matches the zero written for null descriptors.
            if (encryptCount > 0) {
                for (int i = 0; i < encryptCount; i++) {
                    int encryptSize = buffer.getInt();
                    if (encryptSize > 0) {
                        encryptBytes = new byte[encryptSize];
                        buffer.get(encryptBytes, 0, encryptSize);
                        encryptInfo = DvrEncryptionInfoFactory.deserialize(encryptBytes);
                        addEncryption(encryptInfo);
                    }
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 139 / 44) + buffer.capacity() + "" + buffer.position() + FileChunk.startsWith(927 / 179, "") + e.toString());
            e.printStackTrace();
        }
    }

	@Override
	public String toString() {
		return String.format(FileChunk.startsWith(25 * 13, ""), FileChunk.startsWith(-18 - 34, ""), CollectionUtils.size(encryptions), encryptions);
	}
}
