package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class LiveStreamPacketizerPacketHolder.
 */
public class LiveStreamPacketizerPacketHolder {

	/** The packet. */
	private AMFPacket packet = null;
	
	/** The holders. */
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	
	/** The timecode90. */
	private long timecode90 = 0;
	
	/** The timecode. */
	private long timecode = 0;
	
	/** The duration. */
	private int duration = 0;
	
	/** The codec. */
	private int codec = 0;
	
	/** The type. */
	private int type = 0;
	
	/** The codec config. */
	private boolean codecConfig = false;
	
	/** The key. */
	private boolean key = false;
	
	/** The packet count. */
	private int packetCount = 0;
	
	/** The force flush. */
	private boolean forceFlush = false;
	
	/** The data len. */
	private int dataLen = 0;
	
	/** The codec info. */
	private IMediaCodecInfo codecInfo = null;

	/**
	 * Instantiates a new live stream packetizer packet holder.
	 */
	public LiveStreamPacketizerPacketHolder() {
	}

	/**
	 * Instantiates a new live stream packetizer packet holder.
	 *
	 * @param packet the packet
	 * @param timecode90 the timecode90
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, long timecode90) {
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null) {
			dataLen += computeDataLength(packet);
		}
	}

	/**
	 * Instantiates a new live stream packetizer packet holder.
	 *
	 * @param packet the packet
	 * @param type the type
	 * @param codec the codec
	 * @param codecConfig the codec config
	 * @param timecode the timecode
	 * @param timecode90 the timecode90
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90) {
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		if (packet != null && !codecConfig) {
			dataLen += computeDataLength(packet);
		}
	}

	/**
	 * Compute data length; AAC audio packets (type 8, codec 10) get 5 extra bytes.
	 *
	 * @param packet the packet
	 * @return the int
	 */
	private final int computeDataLength(AMFPacket packet) {
		int iDataLen = packet.getSize();
		int type = packet.getType();
		if (type == 8 && FLVUtils.getAudioCodec(packet) == 10) {
			iDataLen += 5;
		}
		return iDataLen;
	}

	/**
	 * Gets the packet.
	 *
	 * @return the packet
	 */
	public AMFPacket getPacket() {
		return packet;
	}

	/**
	 * Sets the timecode.
	 *
	 * @param timecode the new timecode
	 */
	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}
	
	/**
	 * Sets the timecode90.
	 *
	 * @param timecode90 the new timecode90
	 */
	public void setTimecode90(long timecode90) {
		this.timecode90 = timecode90;
	}

	/**
	 * Gets the timecode.
	 *
	 * @return the timecode
	 */
	public long getTimecode() {
		return timecode;
	}
	
	/**
	 * Gets the timecode90.
	 *
	 * @return the timecode90
	 */
	public long getTimecode90() {
		return timecode90;
	}

	/**
	 * Adds the holder.
	 *
	 * @param holder the holder
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder) {
		if (holders == null) {
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		}
		holders.add(holder);
		if (!holder.isCodecConfig()) {
			packetCount++;
			this.dataLen += computeDataLength(holder.getPacket());
		}

		if (holders.size() == 1) {
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;	
		} else if (holders.size() > 1) {
			this.duration = (int) (holder.timecode - timecode);
		}
	}

	/**
	 * Checks if is group.
	 *
	 * @return true, if is group
	 */
	public boolean isGroup() {
		return holders != null;
	}

	/**
	 * Gets the duration.
	 *
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * Gets the holders.
	 *
	 * @return the holders
	 */
	public List<LiveStreamPacketizerPacketHolder> getHolders() {
		return holders;
	}

	/**
	 * Gets the packet count.
	 *
	 * @return the packet count
	 */
	public int getPacketCount() {
		return packetCount;
	}

	/**
	 * Gets the codec.
	 *
	 * @return the codec
	 */
	public int getCodec() {
		return codec;
	}
	
	/**
	 * Sets the codec.
	 *
	 * @param codec the new codec
	 */
	public void setCodec(int codec) {
		this.codec = codec;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Checks if is codec config.
	 *
	 * @return true, if is codec config
	 */
	public boolean isCodecConfig() {
		return codecConfig;
	}
	
	/**
	 * Sets the codec config.
	 *
	 * @param codecConfig the new codec config
	 */
	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}
	
	/**
	 * Checks if is key.
	 *
	 * @return true, if is key
	 */
	public boolean isKey() {
		return key;
	}
	
	/**
	 * Sets the key.
	 *
	 * @param key the new key
	 */
	public void setKey(boolean key) {
		this.key = key;
	}
	
	/**
	 * Checks if is force flush.
	 *
	 * @return true, if is force flush
	 */
	public boolean isForceFlush() {
		return forceFlush;
	}
	
	/**
	 * Sets the force flush.
	 *
	 * @param allowFlush the new force flush
	 */
	public void setForceFlush(boolean allowFlush) {
		this.forceFlush = allowFlush;
	}
	
	/**
	 * Gets the data len.
	 *
	 * @return the data len
	 */
	public int getDataLen() {
		return this.dataLen;
	}	
	
	/**
	 * Sets the data len.
	 *
	 * @param dataLen the new data len
	 */
	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}
	
	/**
	 * Gets the codec info.
	 *
	 * @return the codec info
	 */
	public IMediaCodecInfo getCodecInfo() {
		return this.codecInfo;
	}
	
	/**
	 * Sets the codec info.
	 *
	 * @param codecInfo the new codec info
	 */
	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	public String toString() {
		return String.format(FileChunk.startsWith(39*33,""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
}
