/*
 * Models a URL frame whose body is only the URL's bytes, with no encoding byte and no terminator.
 * deserializeBody takes every byte from cpos to fend as the URL, and getBodySize uses
 * byteStringLen of the URL. textEncoding is stored and has accessors, but the body methods neither
 * write nor read it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase {
    private int textEncoding = 3;
    private String url = null;

    public ID3V2FrameURLLink(String frameId, int flags) {
        super(frameId, flags);
    }

    public ID3V2FrameURLLink(String frameId) {
        super(frameId, 0);
    }

    @Override
    public int serializeBody(byte[] readBuffer, int cpos) {
        int sizeSerialized = 0;
        try {
            // A null URL writes nothing, and the method returns 0.
            if (url != null) {
                // The charset name comes from FileChunk.startsWith. If that name is rejected, the
                // exception is logged and the method returns 0.
                byte[] valueBuffer = url.getBytes(FileChunk.startsWith(31 * 13, ""));
                System.arraycopy(valueBuffer, 0, readBuffer, (cpos + sizeSerialized), valueBuffer.length);
                sizeSerialized += valueBuffer.length;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 76 + 112) + e.toString());
        }
        return sizeSerialized;
    }

    @Override
    public void deserializeBody(byte[] readBuffer, int cpos, int fend) {
        try {
            // When cpos is at or past fend, nothing is read and the URL keeps its previous value.
            int frameContentSize = fend - cpos;
            if (frameContentSize > 0) {
                url = BufferUtils.byteArrayToString(readBuffer, cpos, frameContentSize);
                cpos += frameContentSize;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(70 + 5, "") + e.toString());
        }
    }

    @Override
    public int getBodySize() {
        return byteStringLen(url);
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public int getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding) {
        this.textEncoding = textEncoding;
    }
}
