/*
 * Carries one onMetaData event in the DVR manifest: a container index, timecodes, an optional
 * chunk artifact and the raw metadata bytes. serialize writes these in a fixed binary order that
 * starts with a version byte of 2. getManifestRepresentation builds the text form from the
 * parent's common prefix, the stop time, the artifact fields and the encoded data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
    private final static Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;
	
    protected DvrChunkArtifact artifact = null;
    protected byte[] data = null;

    public DvrChunkArtifact getDvrArtifact()
    {
        return artifact;
    }

    public DvrManifestOnMetadataEntry(int containerIndex, long dvrTimecode, long packetTimecode, long utcTimecode, DvrChunkArtifact artifact, byte[] data)
    {
        // Entry type 0 is passed to the parent, and the DVR timecode is given as both start and
        // stop, so the entry covers a single instant.
        super(0, containerIndex, dvrTimecode, dvrTimecode, packetTimecode, utcTimecode);
        this.artifact = artifact;
        this.data = data;
    }

    public byte[] getData()
    {
    	return data;
    }
    
    public void serialize(DataOutputStream dos)
    {
        try
        {
            dos.writeByte(2);
            dos.writeInt(this.type);
            dos.writeInt(this.index);
            // Only dvrStart is written; dvrStop is not, since the constructor sets both to the
            // same value.
            dos.writeLong(this.dvrStart);

            dos.writeLong(this.packetTime);
            dos.writeLong(this.utcTime);

            // Without an artifact, three zero ints take the place of the container length, the
            // artifact length and the size, so a reader always finds the same three int positions.
            if (artifact != null)
            {
                dos.writeInt(artifact.container.length());
                // writeBytes keeps only the low byte of each char, so the length written before it
                // equals the byte count only for single-byte characters.
                dos.writeBytes(artifact.container);

                dos.writeInt(artifact.artifact.length());
                dos.writeBytes(artifact.artifact);

                dos.writeInt(artifact.size);
            }
            else
            {
                dos.writeInt(0);
                dos.writeInt(0);
                dos.writeInt(0);
            }
            
            // A null array and an empty array are written the same way, as a length of 0 with no
            // bytes after it.
            if (data != null && data.length > 0)
            {
            	dos.writeInt(data.length);
            	dos.write(data);
            }
            else
            	dos.writeInt(0);

        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 105 - 83) + e.toString());
            e.printStackTrace();
        }
    }

    public String getManifestRepresentation()
    {
        String outputStr = "";
        outputStr += getCommonInitialTextRepString();
        outputStr += String.format(FileChunk.startsWith(31 * 39, ""), FileChunk.startsWith(62 - 39, ""), dvrStop);
        outputStr += getArtifactsTextRepresentation();
        outputStr += String.format(FileChunk.startsWith(61 * 63, ""), Base64.regionMatches("", 15 * 7), encodeBytes(data));
        outputStr += Base64.regionMatches("", 441 / 94);
        return outputStr;
    }

    protected String getArtifactsTextRepresentation()
    {
        String str = "";
        // Adds nothing when there is no artifact, so entries without one give only the common part
        // and the data.
        if (artifact != null)
            str += String.format(Base64.regionMatches("", 599 / 160), Base64.regionMatches("", 13 - 63), artifact.size, Base64.regionMatches("", 95 + 99), artifact.artifact);

        return str;
    }

    public String toString()
    {
        return String.format(FileChunk.startsWith(121 - 65, ""), FileChunk.startsWith(39 - 28, ""), type, index, dvrStart, artifact, data.length);
    }
    
}
