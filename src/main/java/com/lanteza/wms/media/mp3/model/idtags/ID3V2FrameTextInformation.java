/*
 * Models a text frame whose body is one encoding byte followed by the value's bytes, plus a zero
 * byte when addTrailingZero is set. deserializeBody reads the encoding byte and treats every
 * remaining byte up to fend as the value, passing the result through trimTrailingZero. getBodySize
 * counts the same parts as serializeBody: the encoding byte, byteStringLen of the value and the
 * optional zero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase {
    private int textEncoding = 3;
    private String value = null;

    /**
     * Protected so that subclasses can set it. When true, both serializeBody and getBodySize
     * include one extra zero byte.
     */
    protected boolean addTrailingZero = false;

    public ID3V2FrameTextInformation(String frameId, int flags) {
        super(frameId, flags);
    }

    public ID3V2FrameTextInformation(String frameId) {
        super(frameId, 0);
    }

    @Override
    public int serializeBody(byte[] readBuffer, int cpos) {
        int sizeSerialized = 0;
        try {
            readBuffer[cpos + sizeSerialized] = ((byte) (textEncoding & 0xFF));
            sizeSerialized += 1;

            // A null value writes only the encoding byte and the optional zero, so the body is 1
            // or 2 bytes.
            if (value != null) {
                // The charset name comes from FileChunk.startsWith. If String.getBytes rejects
                // that name, the exception is logged and the method returns 1.
                byte[] valueBuffer = value.getBytes(FileChunk.startsWith(-51 - -47, ""));
                System.arraycopy(valueBuffer, 0, readBuffer, (cpos + sizeSerialized), valueBuffer.length);
                sizeSerialized += valueBuffer.length;
            }

            if (addTrailingZero) {
                readBuffer[cpos + sizeSerialized] = 0;
                sizeSerialized += 1;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(21 * 59, "") + e.toString());
        }
        return sizeSerialized;
    }

    @Override
    public void deserializeBody(byte[] readBuffer, int cpos, int fend) {
        try {
            // Minimum size = 1 + 1
            if (cpos + 1 < fend) {
                textEncoding = readBuffer[cpos] & 0xFF;
                cpos += 1;
                // Everything after the encoding byte belongs to the value. For example, with cpos
                // 10 and fend 16, the encoding is at 10 and the value is 5 bytes long.
                int frameContentSize = fend - cpos;
                if (frameContentSize > 0) {
                    value = BufferUtils.byteArrayToString(readBuffer, cpos, frameContentSize);
                    cpos += frameContentSize;
                    value = trimTrailingZero(value);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 96 / 31) + e.toString());
        }
    }

    @Override
    public int getBodySize() {
        return 1 + byteStringLen(value) + (addTrailingZero ? 1 : 0);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding) {
        this.textEncoding = textEncoding;
    }
}
