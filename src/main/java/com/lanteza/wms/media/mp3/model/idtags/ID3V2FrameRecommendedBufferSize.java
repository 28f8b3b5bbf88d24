/*
 * Holds the body of an ID3v2 frame made of three fixed-width fields: a 3-byte buffer size, a
 * 1-byte flag and a 4-byte offset. serializeBody writes them at cpos in that order and returns the
 * bytes written. deserializeBody reads them back in the same order. getBodySize reports the fixed
 * total that a complete serialize produces.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase {
    /**
     * The 3-byte field holds values up to 16,777,215, so the default of 10000 fits.
     */
    private int bufferSize = 10000;
    private byte embeddedFlag = 0;
    private long offsetToNextTag = 0;

    public ID3V2FrameRecommendedBufferSize(String frameId, int flags) {
        super(frameId, flags);
    }

    public ID3V2FrameRecommendedBufferSize() {
        // Uses a frame id built by FileChunk.startsWith, with no flags set.
        super(FileChunk.startsWith(951 / 202, ""), 0);
    }

    @Override
    public int serializeBody(byte[] readBuffer, int cpos) {
        // The count grows only after each write succeeds, so if the offset write throws, the
        // logged failure returns 4 rather than 8.
        int sizeSerialized = 0;
        try {
            BufferUtils.intToByteArray(bufferSize, readBuffer, (cpos + sizeSerialized), 3);
            sizeSerialized += 3;

            // Masking with 0xFF and casting back to byte leaves the stored value unchanged.
            readBuffer[cpos + sizeSerialized] = ((byte) (embeddedFlag & 0xFF));
            sizeSerialized += 1;

            BufferUtils.longToByteArray(offsetToNextTag, readBuffer, (cpos + sizeSerialized), 4);
            sizeSerialized += 4;

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(52 + 119, "") + e.toString());
        }
        return sizeSerialized;
    }

    @Override
    public void deserializeBody(byte[] readBuffer, int cpos, int fend) {
        try {
            // Minimum size = 3
            if (cpos + 3 <= fend) {
                bufferSize = BufferUtils.byteArrayToInt(readBuffer, cpos, 3);
                cpos += 3;
                // Minimum size = 1
                if (cpos + 1 <= fend) {
                    embeddedFlag = ((byte) (readBuffer[cpos] & 0xFF));
                    cpos += 1;
                    // Minimum size = 4
                    if (cpos + 4 <= fend) {
                        offsetToNextTag = BufferUtils.byteArrayToLong(readBuffer, cpos, 4);
                        cpos += 4;
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(25 * 17, "") + e.toString());
        }
    }

    @Override
    public int getBodySize() {
        // The sum is 8: 3 bytes of buffer size, 1 flag byte and 4 offset bytes.
        return 3 + 1 + 4;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public byte getEmbeddedFlag() {
        return embeddedFlag;
    }

    public void setEmbeddedFlag(byte embeddedFlag) {
        this.embeddedFlag = embeddedFlag;
    }

    public long getOffsetToNextTag() {
        return offsetToNextTag;
    }

    public void setOffsetToNextTag(long offsetToNextTag) {
        this.offsetToNextTag = offsetToNextTag;
    }
}
