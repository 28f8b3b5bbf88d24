/*
 * Models a frame of timed text: an encoding byte, a 3-byte language, a timestamp format byte, a
 * content type byte, then a list of descriptors, each holding a string and a timecode.
 * serializeBody writes the header bytes and then each descriptor as a string from serializeString
 * followed by a 4-byte timecode, or writes a single zero byte when the list is empty. getBodySize
 * mirrors that layout through getDescriptorsSize. deserializeBody reads the header in the same
 * order, clears the list and parses string/timecode pairs. getContentDescriptors returns the live
 * list, so edits made through it change what is serialized.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase {

    /**
     * These values go into the one-byte contentType field.
     */
    public static final int CONTENTTYPE_OTHER = 0;
    public static final int CONTENTTYPE_LYRICS = 1;
    public static final int CONTENTTYPE_TRANSCRPTION = 2;
    public static final int CONTENTTYPE_MOVEMENT = 3;
    public static final int CONTENTTYPE_EVENTS = 4;
    public static final int CONTENTTYPE_CHORD = 5;
    public static final int CONTENTTYPE_TRIVIA = 6;
    public static final int CONTENTTYPE_URLWEBPAGES = 7;
    public static final int CONTENTTYPE_URLIMAGES = 8;

    /**
     * These values go into the one-byte timeStampFormat field.
     */
    public static final int TIMESTAMPFORMAT_MPEG = 1;
    public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;

    /**
     * Written unmasked as the first body byte. It also selects how deserializeBody decodes the
     * descriptor strings.
     */
    private int textEncoding = 3;
    private String language;
    private byte timeStampFormat;
    private byte contentType;
    private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

    public ID3V2FrameSynchronizedText(String frameId, int flags) {
        super(frameId, flags);
        // The language comes from FileChunk.startsWith. serializeBody copies exactly 3 bytes of
        // it.
        language = FileChunk.startsWith(137 / 34, "");
        timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
        contentType = CONTENTTYPE_OTHER;
        contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
    }

    public ID3V2FrameSynchronizedText() {
        super(FileChunk.startsWith(23 + 58, ""), 0);
        language = FileChunk.startsWith(549 / 125, "");
        timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
        contentType = CONTENTTYPE_OTHER;
        contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
    }

    @Override
    public int serializeBody(byte[] readBuffer, int cpos) {
        int sizeSerialized = 0;
        try {
            readBuffer[cpos + sizeSerialized] = ((byte) (textEncoding & 0xFF));
            sizeSerialized += 1;

            // If the language encodes to fewer than 3 bytes, arraycopy throws. The exception is
            // logged and the method returns 1.
            System.arraycopy(language.getBytes(), 0, readBuffer, (cpos + sizeSerialized), 3);
            sizeSerialized += 3;

            readBuffer[cpos + sizeSerialized] = ((byte) (timeStampFormat & 0xFF));
            sizeSerialized += 1;

            readBuffer[cpos + sizeSerialized] = ((byte) (contentType & 0xFF));
            sizeSerialized += 1;

            // An empty list still writes one zero byte, and getDescriptorsSize counts that byte
            // too.
            if (contentDescriptors.size() > 0) {
                for (ID3V2FrameSynchronizedTextDescriptor d : contentDescriptors) {
                    // serializeString returns the number of bytes it wrote, so the timecode lands
                    // directly after the string.
                    sizeSerialized += serializeString(d.getValue(), readBuffer, (cpos + sizeSerialized));
                    BufferUtils.longToByteArray(d.getTimecode(), readBuffer, (cpos + sizeSerialized), 4);
                    sizeSerialized += 4;
                }
            } else {
                readBuffer[cpos + sizeSerialized] = 0;
                sizeSerialized += 1;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(649 / 114, "") + e.toString());
        }
        return sizeSerialized;
    }

    /**
     * Must follow the same layout as the descriptor loop in serializeBody, or getBodySize will
     * disagree with the real output. For example, two descriptors whose strings each measure 6
     * bytes give 2 × (6 + 4) = 20.
     */
    private final int getDescriptorsSize() {
        int sizeSerialized = 0;
        if (contentDescriptors.size() > 0) {
            for (ID3V2FrameSynchronizedTextDescriptor d : contentDescriptors) {
                sizeSerialized += serializeStringLen(d.getValue());
                sizeSerialized += 4;
            }
        } else {
            sizeSerialized += 1;
        }
        return sizeSerialized;
    }

    @Override
    public void deserializeBody(byte[] readBuffer, int cpos, int fend) {
        try {
            // Minimum size = 1
            if (cpos + 1 < fend) {
                textEncoding = readBuffer[cpos] & 0xFF;
                cpos += 1;
                // Minimum size = 3
                if (cpos + 3 < fend) {
                    language = BufferUtils.byteArrayToString(readBuffer, cpos, 3);
                    cpos += 3;
                    // Minimum size = 1
                    if (cpos + 1 < fend) {
                        timeStampFormat = (byte) (readBuffer[cpos] & 0xFF);
                        cpos += 1;
                        // Minimum size = 1
                        if (cpos + 1 < fend) {
                            contentType = (byte) (readBuffer[cpos] & 0xFF);
                            cpos += 1;

                            // Clearing first keeps a repeated deserialize from appending to
                            // descriptors parsed earlier.
                            contentDescriptors.clear();
                            while (true) {
                                String value = deserializeString(readBuffer, cpos, fend, textEncoding);
                                // A null or empty string ends parsing, so a descriptor with empty
                                // text ends the list.
                                if (value == null || value.length() <= 0)
                                    break;
                                // Advances by the string's character count plus the terminator
                                // width that stringTerminatorSize gives for the current encoding.
                                cpos += value.length() + stringTerminatorSize(textEncoding);
                                // If fewer than 4 bytes remain for the timecode, the string just
                                // read is dropped and the loop ends.
                                if (cpos + 4 <= fend) {
                                    long ts = BufferUtils.byteArrayToLong(readBuffer, cpos, 4);
                                    cpos += 4;
                                    contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(ts, value));
                                } else
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(-45 - -64, "") + e.toString());
        }
    }

    @Override
    public int getBodySize() {
        // With an empty list this gives 1 + 3 + 1 + 1 + 1 = 7.
        return 1 + 3 + 1 + 1 + getDescriptorsSize();
    }

    public int getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding) {
        this.textEncoding = textEncoding;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public byte getTimeStampFormat() {
        return timeStampFormat;
    }

    public void setTimeStampFormat(byte timeStampFormat) {
        this.timeStampFormat = timeStampFormat;
    }

    public byte getContentType() {
        return contentType;
    }

    public void setContentType(byte contentType) {
        this.contentType = contentType;
    }

    public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() {
        return contentDescriptors;
    }

    public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor) {
        contentDescriptors.add(descriptor);
    }

    public void addContentDescriptor(long timecode, String value) {
        contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
    }
}
