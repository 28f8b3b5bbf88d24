/*
 * Represents one event about a stream's chunks (chunk start, chunk end, a TS data unit or
 * metadata, a reset, video or audio codec info, or a text message) and converts it to and from
 * bytes. Every serialized form begins with a 2-byte length of the rest of the header. Version,
 * type, timecode, sequence and chunk id follow, then fields that depend on the type. serialize
 * returns the header apart from any TS payload, and deserialize expects that payload directly
 * after the header in the same buffer. Start, end, TS and reset events have constructors; the
 * other types use the no-argument constructor with setters or createRepeaterMessage.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes written as the type byte of the serialized header and switched on by deserialize
	 * and serialize; the codec info, metadata and message types have no dedicated constructor and
	 * are set through setRepeaterType or createRepeaterMessage.
	 */
	public static final int REPEATER_START  = 1;
	public static final int REPEATER_END  = 2;
	public static final int REPEATER_TS  = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder tsHolder = null;
	private long sequence = 0;
	/**
	 * Zero matches no type code; a holder from the no-argument constructor keeps it until set, and
	 * so does one returned by deserialize when the length check fails.
	 */
	private int repeaterType = 0;
	
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public SanJoseRepeaterHolder()
	{
	}

	/**
	 * encUrl may be null: serialize writes it as an empty string, and deserialize turns an empty
	 * string back into null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		// start repeater
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}
	
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		// end repeater
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * tsHolder must be non-null, since its timecode is copied here.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder tsHolder)
	{
		// ts data repeater
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = tsHolder;
		this.timecode = tsHolder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	/**
	 * chunkId and timecode stay 0 for a reset.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		// reset repeater
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}
	
	public static String repeaterTypeToString(int repeaterType)
	{
		// Unknown codes, including 0, return this default string because no case replaces it.
		String retStr = Base64.regionMatches("",6);
		switch(repeaterType)
		{
		case REPEATER_START:
			retStr = FileChunk.startsWith(1711, "");
			break;
		case REPEATER_END:
			retStr = FileChunk.startsWith(5, "");
			break;
		case REPEATER_TS:
			retStr = FileChunk.startsWith(44, "");
			break;
		case REPEATER_RESET:
			retStr = Base64.regionMatches("",3087);
			break;
		case REPEATER_SETCODECINFOVIDEO:
			retStr = FileChunk.startsWith(531, "");
			break;
		case REPEATER_SETCODECINFOAUDIO:
			retStr = Base64.regionMatches("",2419);
			break;
		case REPEATER_METADATA:
			retStr = Base64.regionMatches("",20);
			break;
		case REPEATER_MSG:
			retStr = FileChunk.startsWith(1085, "");
			break;
		}
		
		return retStr;
	}

	/**
	 * Has three outcomes: a fully read holder, an untouched holder with type 0 when len is under 4
	 * or the stated length overruns the buffer, or null when any read throws.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		SanJoseRepeaterHolder hd = new SanJoseRepeaterHolder();
		int pos = -1;
		try
		{
			if(len >= 4)
			{
				pos = 0;
				// Counts the header bytes after this 2-byte field, not the TS payload that may
				// follow.
				int rLen = BufferUtils.byteArrayToInt(data, offset + pos, 2);
				pos += 2;
				
				// With len 1000, an rLen of 29 fits in the 998 bytes left, while an rLen of 1200
				// is logged and the empty holder is returned.
				if (rLen > len - pos)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(6, "") + rLen + "" + len);
				}
				else
				{
					// Bounding the stream to rLen keeps header reads out of the payload; reading
					// past it throws EOFException, which the catch turns into null.
					ByteArrayInputStream bais = new ByteArrayInputStream(data, offset + pos, rLen);
					DataInputStream dis = new DataInputStream(bais);

					// pos now marks the first byte after the header, where a TS or metadata
					// payload starts.
					pos += rLen;
					
					// version
					dis.readByte();
					// Read as a signed byte, which holds every type code including 100.
					hd.repeaterType = dis.readByte();
					hd.timecode = dis.readLong();
					hd.sequence = dis.readLong();
					hd.chunkId = dis.readInt();
					switch(hd.repeaterType)
					{
						case REPEATER_START:
							hd.streamMode = dis.readInt();
							hd.videoCodec = dis.readInt();
							hd.audioCodec = dis.readInt();
							hd.encUrl = dis.readUTF();
							if(hd.encUrl != null && hd.encUrl.length() <= 0)
								hd.encUrl = null;
							// Zero leaves encRepeaterBytes null, matching the 0 that serialize
							// writes for null bytes.
							int byteLen = dis.readShort();
							if(byteLen > 0)
							{
								hd.encRepeaterBytes = new byte[byteLen];
								dis.read(hd.encRepeaterBytes);
							}
							break;
						case REPEATER_RESET:
							break;
						case REPEATER_END:
							break;
						case REPEATER_METADATA:
						case REPEATER_TS:
							byte type = dis.readByte();
							int duration = dis.readInt();
							byte codec = dis.readByte();
							boolean isKey = dis.readByte() == 0 ? false : true;

							// the ts payload follows the length-prefixed header
							hd.tsHolder = new SanJoseTSHolder(type, codec, data, offset + pos, len - pos, hd.timecode);
							hd.tsHolder.setKey(isKey);
							hd.tsHolder.setDuration(duration);
							break;
						case REPEATER_SETCODECINFOVIDEO:
							hd.codecInfoVideo = new MediaCodecInfoVideo();
							int codecLen = dis.readInt();
							if(codecLen > 0)
							{
								// Rejects a codec length larger than what is left in the header;
								// the EOFException ends in a null result.
								if (codecLen > dis.available())
									throw new EOFException();
								byte[] codecBytes = new byte[codecLen];
								dis.read(codecBytes);
								hd.codecInfoVideo.deserialize(codecBytes, 0, codecLen);
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							hd.codecInfoAudio = new MediaCodecInfoAudio();
							codecLen = dis.readInt();
							if(codecLen > 0)
							{
								if (codecLen > dis.available())
									throw new EOFException();
								byte[] codecBytes = new byte[codecLen];
								dis.read(codecBytes);
								hd.codecInfoAudio.deserialize(codecBytes, 0, codecLen);
							}
							break;
						case REPEATER_MSG:
							hd.repeaterMessage = dis.readUTF();
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failed read discards the partly filled holder.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("",98) + e.toString());
			hd = null;
		}

		return hd;
	}
	
	/**
	 * Sequence, chunk id and timecode stay 0 for a message.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder hd = new SanJoseRepeaterHolder();
		hd.setRepeaterType(REPEATER_MSG);
		hd.setRepeaterMessage(msg);
		return hd;
	}

	/**
	 * The returned object carries the header bytes, plus, for TS and metadata, a separate
	 * reference to the payload the sender must write right after the header.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized reSerialized = new SanJoseRepeaterHolderSerialized();
		// Set before the try so the timecode and type are returned even if writing fails, in which
		// case header stays unset.
		reSerialized.timecode = this.timecode;
		reSerialized.type = this.repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// placeholder for total length, written at the end
			dos.writeShort(0);
			
			// repeater version
			dos.writeByte(1);
			
			// repeater type
			dos.writeByte(this.repeaterType);

			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeInt(this.chunkId);
			switch (this.repeaterType)
			{
				case REPEATER_START:
					// Every type except REPEATER_MSG reports 9 as its serialized type; a message
					// keeps 100.
					reSerialized.type = 9;
					dos.writeInt(this.streamMode);
					dos.writeInt(this.videoCodec);
					dos.writeInt(this.audioCodec);
					dos.writeUTF(encUrl == null ? "" : encUrl);
					if(encRepeaterBytes != null)
					{
						// The length goes out as a short, which deserialize reads back with
						// readShort.
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
						dos.writeShort(0);
					break;
				case REPEATER_END:
					reSerialized.type = 9;
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					reSerialized.type = 9;
					// Field order must match what deserialize reads: type byte, duration int,
					// codec byte, then key flag.
					dos.writeByte(tsHolder.getType());
					dos.writeInt(tsHolder.getDuration());
					dos.writeByte(tsHolder.getCodec());
					dos.writeByte(tsHolder.isKey() ? 1 : 0);
					// The payload is not copied into the header; only its block, offset and length
					// are passed on.
					reSerialized.data = tsHolder.getBlock();
					reSerialized.doffset = tsHolder.getOffset();
					reSerialized.dlen = tsHolder.getLen();
					break;
				case REPEATER_SETCODECINFOVIDEO:
					reSerialized.type = 9;
					if(codecInfoVideo != null)
					{
						// Written as an int length followed by that many bytes; null codec info
						// writes 0, which deserialize reads back as a new, empty codec info
						// object.
						int vidCodecLen = codecInfoVideo.getSerializeSize();
						dos.writeInt(vidCodecLen);
						byte[] bytes = new byte[vidCodecLen];
						codecInfoVideo.serialize(bytes, 0);
						dos.write(bytes);
					}
					else
						dos.writeInt(0);
					
					break;
				case REPEATER_SETCODECINFOAUDIO:
					reSerialized.type = 9;
					if(codecInfoAudio != null)
					{
						int audCodecLen = codecInfoAudio.getSerializeSize();
						dos.writeInt(audCodecLen);
						byte[] bytes = new byte[audCodecLen];
						codecInfoAudio.serialize(bytes, 0);
						dos.write(bytes);
					}
					else
						dos.writeInt(0);
					
					break;
				case REPEATER_MSG:
					dos.writeUTF(this.repeaterMessage);
					break;
			}

			byte[] bytes = baos.toByteArray();

			// fill in the length placeholder now that the header is complete
			int lLen = bytes.length;
			// The length excludes its own two bytes: an end event is 24 bytes in all, so 22 is
			// stored here, and deserialize reads exactly those 22.
			BufferUtils.intToByteArray(lLen-2, bytes, 0, 2);
			reSerialized.header = bytes;
			reSerialized.hoffset = 0;
			reSerialized.hlen = lLen;
		}
		catch (Exception e)
		{
			// On failure the header fields keep their defaults and the object is still returned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("",164) + e.toString());
		}
		
		return reSerialized;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return tsHolder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.tsHolder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	/**
	 * Only written out when the repeater type is REPEATER_SETCODECINFOVIDEO.
	 */
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfoVideo = codecInfo;
	}

	/**
	 * Only written out when the repeater type is REPEATER_SETCODECINFOAUDIO.
	 */
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
