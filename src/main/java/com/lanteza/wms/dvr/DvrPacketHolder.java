/*
 * Wraps one AMF packet or a group of child holders along with its timecodes, codec, key and
 * codec-config flags, and encryption info. A group forms once addHolder has been called: the first
 * child sets the group's packet, timecodes and metadata packet, and each later child stretches the
 * group's duration. Non-config children add to the packet count and the data length, with
 * computeDataLength adding extra bytes for AAC audio. getFirstPacket and getLastPacket walk down
 * through nested groups to reach a packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
    private AMFPacket packet = null;
    private AMFPacket metaDataPacket = null;
    private List<DvrPacketHolder> holders = null;
    /**
     * A value of -1 means the timecode has not been set.
     */
    private long packetTimecode = -1;
    private long packetTimecode90 = -1;
    private long utcTimecode = -1;
    private int duration = 0;
    private int codec = 0;
    private int type = 0;
    private boolean codecConfig = false;
    private boolean key = false;
    /**
     * Counts only non-config children added through addHolder; the constructor's own packet is not
     * counted.
     */
    private int packetCount = 0;
    private int dataLen = 0;
    private IMediaCodecInfo codecInfo = null;
    /**
     * Created eagerly, but the add methods create it again if it is null.
     */
    private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

    public DvrPacketHolder()
    {
    }

    public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
    {
        this.packet = packet;
        this.type = type;
        this.codec = codec;
        this.codecConfig = codecConfig;
        this.packetTimecode = timecode;
        this.packetTimecode90 = timecode90;
        // Codec-config packets add no data length and no duration, so a config-only holder reports
        // 0 for both.
        if(packet != null && !codecConfig)
        {
            this.dataLen += computeDataLength(packet);
            // Duration starts out as the packet's own timecode, cast to int.
            this.duration = (int)packet.getTimecode();
        }
    }

    // AAC audio packets (type 8, codec 10) are counted with five extra bytes
    private final int computeDataLength(AMFPacket packet)
    {
        int len = packet.getSize();
        if(packet.getType() == 8)
        {
            int codecId = FLVUtils.getAudioCodec(packet);
            if(codecId == FLVUtils.CODEC_AUDIO_AAC)
                len += 5;
        }
        return len;
    }

    public AMFPacket getPacket()
    {
        return packet;
    }

    public void setPacketTimecode(long timecode)
    {
        this.packetTimecode = timecode;
    }

    public long getPacketTimecode()
    {
        return packetTimecode;
    }
    
    public void setPacketTimecode90(long timecode90)
    {
        this.packetTimecode90 = timecode90;
    }

    public long getPacketTimecode90()
    {
        return packetTimecode90;
    }    

    public void setUtcTimecode(long utcTimecode)
    {
        this.utcTimecode = utcTimecode;
    }

    public long getUtcTimecode()
    {
        return utcTimecode;
    }    
    
    public void addHolder(DvrPacketHolder holder)
    {
        // The list is created on first use; from then on isGroup reports true.
        if(this.holders == null)
            this.holders = new ArrayList<DvrPacketHolder>();


        this.holders.add(holder);
        if(!holder.isCodecConfig())
        {
            this.packetCount++;
            this.dataLen += this.computeDataLength(holder.getPacket());
        }

        // Only the first child's fields are copied, so the group's start time and packet match its
        // earliest child. utcTimecode is not copied from it.
        if(this.holders.size() == 1)
        {
            this.packet = holder.packet;
            this.packetTimecode = holder.packetTimecode;
            this.packetTimecode90 = holder.packetTimecode90;
            this.metaDataPacket = holder.metaDataPacket;
        }
        else if(this.holders.size() > 1)
        {
            // The duration runs from the group's start to the end of the newest child. Example:
            // start 1000, new child at 1066 lasting 33 gives 1066 - 1000 + 33 = 99. With only one
            // child the duration stays as it was before.
            this.duration = (int) (holder.packetTimecode - this.packetTimecode + holder.duration);
        }

    }

    public boolean isGroup()
    {
        return this.holders != null;
    }

    public List<DvrPacketHolder> getHolders()
    {
        return holders;
    }

    public int getPacketCount()
    {
        return packetCount;
    }

    public int getCodec()
    {
        return codec;
    }

    public void setCodec(int codec)
    {
        this.codec = codec;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public boolean isCodecConfig()
    {
        return codecConfig;
    }

    public void setCodecConfig(boolean codecConfig)
    {
        this.codecConfig = codecConfig;
    }

    public boolean isKey()
    {
        return key;
    }

    public void setKey(boolean key)
    {
        this.key = key;
    }

    public int getDuration()
    {
        return duration;
    }

    public int getDataLen()
    {
        return dataLen;
    }

    public void setDataLen(int dataLen)
    {
        this.dataLen = dataLen;
    }

    public IMediaCodecInfo getCodecInfo()
    {
        return codecInfo;
    }

    public void setCodecInfo(IMediaCodecInfo codecInfo)
    {
        this.codecInfo = codecInfo;
    }

    public AMFPacket getMetaDataPacket()
    {
        return metaDataPacket;
    }

    public void setMetaDataPacket(AMFPacket metaDataPacket)
    {
        this.metaDataPacket = metaDataPacket;
    }

    /**
     * Follows the last child down each level of nesting until it reaches a holder that is not a
     * group.
     */
    public static AMFPacket getLastPacket(DvrPacketHolder holder)
    {
        if (holder.isGroup())
        {
            List<DvrPacketHolder> holderList = holder.getHolders();
            return getLastPacket(holderList.get(holderList.size() - 1));
        }

        return holder.getPacket();
    }
    
    public static AMFPacket getFirstPacket(DvrPacketHolder holder)
    {
    	if (holder.isGroup())
            return getLastPacket(holder.getHolders().get(0));

        return holder.getPacket();
    }

    public void addEncryption(IDvrEncryptionInfo encryptionInfo)
    {
        if (encryptions == null)
            encryptions = new DvrEncryptionInfoHolder();

        encryptions.addEncryption(encryptionInfo);
    }

    public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfoList)
    {
        if (encryptions == null)
            encryptions = new DvrEncryptionInfoHolder();

        encryptions.addEncryptions(encryptionInfoList);
    }

    public DvrEncryptionInfoHolder getEncryptions()
    {
        return encryptions;
    }

    public String toString()
    {
        // Key and codec-config flags appear only when set; each otherwise adds an empty string.
        String keyStr = String.format(Base64.regionMatches("", 62 - -64), (key ? Base64.regionMatches("", 124 - 77) : ""), (codecConfig ? Base64.regionMatches("", 12 + 109) : ""));
        String typeStr = (type == 8 ? "" : (type == 9 ? "" : ""));
        String formatStr = String.format(Base64.regionMatches("", 14 + 95), typeStr, packetTimecode, utcTimecode, duration, keyStr, codec, packetCount, dataLen, encryptions.size(), packet);
        return formatStr;
    }
}
