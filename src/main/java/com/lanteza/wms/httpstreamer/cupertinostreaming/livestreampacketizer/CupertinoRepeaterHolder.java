/*
 * Carries one repeater message and converts it to and from bytes. The type decides the payload: a
 * start with stream mode, codecs and encryption settings, an end, a transport stream packet, a
 * reset, video or audio codec info, or a text message. serialize writes a header with a two-byte
 * length prefix, version, type, timecode, sequence and chunk id, then type-specific fields, and
 * returns TS payload bytes beside the header instead of inside it. deserialize reads that layout
 * back, expects TS bytes straight after the header in the same buffer, and returns null for
 * malformed input.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class CupertinoRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_END = 12;
	public static final int REPEATER_AUDIO_TS = 13;
	public static final int REPEATER_MSG = 100;

	/**
	 * serialize writes this as the first header byte after the length. deserialize reads and
	 * discards it, so the version is never checked.
	 */
	public static final int REPEATER_VERSION = 1;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder tsHolder = null;
	private long sequence = 0;
	private int repeaterType = 0;

	private int encMethod = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * Builds a reset message that carries only the sequence.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Builds a start message. The encryption strings and byte arrays are stored as given and may
	 * be null, which the helpers below encode.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * Builds an end message with no type-specific fields.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Builds a TS message whose timecode comes from the TS holder, so the holder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = tsHolder;
		this.timecode = tsHolder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Builds a text message whose sequence, chunk id and timecode stay 0.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String msg)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}

	/**
	 * Writes a presence flag, then the string in the modified UTF-8 form of writeUTF. A null
	 * string becomes the flag false alone, which readString turns back into null.
	 */
	private static void writeString(DataOutputStream dos, String str) throws Exception
	{
		dos.writeBoolean(str != null);
		if (str != null)
			dos.writeUTF(str);
	}

	private static String readString(DataInputStream dis) throws Exception
	{
		if (dis.readBoolean())
			return dis.readUTF();
		return null;
	}

	/**
	 * Writes a two-byte length followed by the bytes. Null and empty arrays both write length 0
	 * and read back as null.
	 */
	private static void writeBytes(DataOutputStream dos, byte[] bytes) throws Exception
	{
		if (bytes == null)
			dos.writeShort(0);
		else
		{
			dos.writeShort(bytes.length);
			dos.write(bytes);
		}
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		// The length is read unsigned (0 to 65535), and 0 yields null.
		int len = dis.readUnsignedShort();
		if (len <= 0)
			return null;
		// For the ByteArrayInputStream under this stream, available is the count of bytes left. A
		// longer length throws EOFException, which deserialize turns into null.
		if (len > dis.available())
			throw new EOFException();
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	public static CupertinoRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();
		try
		{
			// Fewer than two bytes cannot hold the header length prefix.
			if (len < 2)
				return null;

			// hLen counts the header bytes after the prefix, as set by serialize. An end message
			// has a 22-byte header: version 1, type 1, timecode 8, sequence 8 and chunk id 4.
			int hLen = BufferUtils.byteArrayToInt(data, offset, 2);
			int pos = 2;
			// A declared header longer than the bytes present is rejected before any field is
			// read.
			if (hLen > len - pos)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: header length " + hLen + " exceeds " + len);
				return null;
			}

			// The stream is bounded to the header, so reading past it throws EOFException, which
			// is caught below.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset + pos, hLen));
			pos += hLen;

			dis.readByte();
			// Masking reads the type as unsigned, 0 to 255.
			holder.repeaterType = dis.readByte() & 0xff;
			holder.timecode = dis.readLong();
			holder.sequence = dis.readLong();
			holder.chunkId = dis.readInt();
			// The fields in each case must be read in exactly the order serialize writes them.
			switch (holder.repeaterType)
			{
			case REPEATER_START:
			case REPEATER_AUDIO_START:
				holder.streamMode = dis.readInt();
				holder.videoCodec = dis.readInt();
				holder.audioCodec = dis.readInt();
				holder.encMethod = dis.readInt();
				holder.encUrl = readString(dis);
				holder.encRepeaterBytes = readBytes(dis);
				holder.encIVBytes = readBytes(dis);
				holder.encKeyFormat = readString(dis);
				holder.encKeyFormatVersion = readString(dis);
				holder.encPlayReadyHeader = readString(dis);
				break;
			case REPEATER_TS:
			case REPEATER_AUDIO_TS:
				int type = dis.readByte() & 0xff;
				int codec = dis.readInt();
				long timecode90 = dis.readLong();
				int duration = dis.readInt();
				int dataLen = dis.readInt();
				boolean isKey = dis.readBoolean();
				// Everything from the end of the header to len is the TS payload, copied into a
				// new array. A TS header is 44 bytes (22 common plus 1+4+8+4+4+1), so with len
				// 200, pos is 46 and tsLen is 154.
				int tsLen = len - pos;
				byte[] tsBytes = new byte[tsLen];
				System.arraycopy(data, offset + pos, tsBytes, 0, tsLen);
				holder.tsHolder = new CupertinoTSHolder(type, codec, tsBytes, 0, tsLen, holder.timecode, timecode90);
				holder.tsHolder.setDuration(duration);
				holder.tsHolder.setDataLen(dataLen);
				holder.tsHolder.setKey(isKey);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				byte[] videoBytes = readBytes(dis);
				if (videoBytes != null)
				{
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					holder.codecInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
				}
				break;
			case REPEATER_SETCODECINFOAUDIO:
				byte[] audioBytes = readBytes(dis);
				if (audioBytes != null)
				{
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					holder.codecInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
				}
				break;
			case REPEATER_MSG:
				holder.repeaterMessage = readString(dis);
				break;
			// End, reset and unknown types carry no extra fields and keep only the common ones.
			default:
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
			// Any exception discards the partly filled holder, so callers get either a whole
			// message or null.
			holder = null;
		}
		return holder;
	}

	/**
	 * Builds a header from this holder's fields. For TS types the payload is referenced, not
	 * copied, and must be sent straight after the header, which is where deserialize expects it.
	 */
	public CupertinoRepeaterHolderSerialized serialize()
	{
		CupertinoRepeaterHolderSerialized serialized = new CupertinoRepeaterHolderSerialized();
		serialized.timecode = this.timecode;
		serialized.type = 9;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// A placeholder for the length prefix, filled in once the final header size is known.
			dos.writeShort(0);
			dos.writeByte(REPEATER_VERSION);
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeInt(this.chunkId);
			switch (this.repeaterType)
			{
			case REPEATER_START:
			case REPEATER_AUDIO_START:
				dos.writeInt(this.streamMode);
				dos.writeInt(this.videoCodec);
				dos.writeInt(this.audioCodec);
				dos.writeInt(this.encMethod);
				writeString(dos, this.encUrl);
				writeBytes(dos, this.encRepeaterBytes);
				writeBytes(dos, this.encIVBytes);
				writeString(dos, this.encKeyFormat);
				writeString(dos, this.encKeyFormatVersion);
				writeString(dos, this.encPlayReadyHeader);
				break;
			case REPEATER_TS:
			case REPEATER_AUDIO_TS:
				// A TS-type holder without a TS holder fails here, and serialize returns null.
				dos.writeByte(tsHolder.getType());
				dos.writeInt(tsHolder.getCodec());
				dos.writeLong(tsHolder.getTimecode90());
				dos.writeInt(tsHolder.getDuration());
				dos.writeInt(tsHolder.getDataLen());
				dos.writeBoolean(tsHolder.isKey());
				// Points at the TS holder's own block, offset and length, so later changes to that
				// block change what is sent.
				serialized.data = tsHolder.getBlock();
				serialized.doffset = tsHolder.getOffset();
				serialized.dlen = tsHolder.getLen();
				break;
			case REPEATER_SETCODECINFOVIDEO:
				// Missing codec info is written as length 0 and comes back as null codec info.
				writeBytes(dos, codecInfoVideo == null ? null : codecInfoVideo.serialize());
				break;
			case REPEATER_SETCODECINFOAUDIO:
				writeBytes(dos, codecInfoAudio == null ? null : codecInfoAudio.serialize());
				break;
			case REPEATER_MSG:
				writeString(dos, this.repeaterMessage);
				break;
			default:
				break;
			}
			dos.flush();

			byte[] bytes = baos.toByteArray();
			// The prefix excludes its own two bytes. An end message gives 24 bytes in total and a
			// prefix of 22.
			BufferUtils.intToByteArray(bytes.length - 2, bytes, 0, 2);
			serialized.header = bytes;
			serialized.hoffset = 0;
			serialized.hlen = bytes.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.serialize: " + e.toString());
			// Any failure returns null instead of a partial header.
			return null;
		}

		return serialized;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return tsHolder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
