/*
 * Holds one chunk's timing values (DVR, UTC, packet and 90000-scaled start plus duration), its
 * audio and video codec info, its encryption entries and its serialized packet bytes. serialize
 * writes these into a flat binary record in a fixed order, and deserialize reads a record back in
 * that same order, so the two methods must change together. deepCopy builds an independent copy
 * whose codec info, encryption entries and byte array are new objects. equals and hashCode use the
 * same set of fields, so equal chunks always hash alike.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * A <code>DvrChunk</code> holds one or more chunks of packets for a track (or
 * track holder).
 */
public class DvrChunk
{
	/**
	 * Class used to obtain the logger.
	 */
	private static final Class<DvrChunk> chunkClass = DvrChunk.class;

	/**
	 * The DVR start time of the chunk.
	 */
	private long dvrStart = -1;

	/**
	 * The start UTC time of the chunk. If not available, -1.
	 */
	private long utcStart = -1;

	/**
	 * Composite duration of this chunk
	 */
	private int duration = 0;

	/**
	 * The packet start time of the chunk.
	 */
	private long packetStart = -1;

	/**
	 * The 90000-scaled packet start time of the chunk.
	 */
	private long packetStart90 = -1;

	/**
	 * Byte array of serialized media packets in the chunk
	 */
	private byte[] bytes = null;

	/**
	 * Information describing the video codec
	 */
	private MediaCodecInfoVideo mediaInfoVideo = null;

	/**
	 * Information describing the audio codec
	 */
	private MediaCodecInfoAudio mediaInfoAudio = null;

	/**
	 * Chunk bitrate
	 */
	private int bitrate = 0;

	/**
	 * Associated encryption info
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	/**
	 * @return the start packet time
	 */
	public long getPacketStart()
	{
		return this.packetStart;
	}

	/**
	 * @param packetStart
	 *            , the start packet time, corresponds to the first packet of
	 *            this chunk
	 */
	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	/**
	 * @return the 90000-scaled start time
	 */
	public long getPacketStart90()
	{
		return this.packetStart90;
	}

	/**
	 * @param packetStart90
	 *            , the 90000-scaled packet start time
	 */
	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/**
	 * @return the associated mediaInfoVideo
	 */
	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	/**
	 * @param mediaInfoVideo
	 *            the associated mediaInfoVideo to set
	 */
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	/**
	 * @param encrypts the encryption holder to set
	 */
	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encryptionHolder = encrypts;
	}

	/**
	 * @return the associated encrypts
	 */
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	public void serialize(DataOutputStream dos, boolean serializeEncrypts)
	{
		try
		{
			// A single leading byte of 1 starts every record; deserialize reads past it with
			// bb.get() without checking its value.
			dos.writeByte(1);

			// Field order is dvrStart (long), duration (int), then utcStart, packetStart and
			// packetStart90 (longs), giving 36 fixed bytes before the first length prefix once the
			// leading byte is counted.
			dos.writeLong(dvrStart);
			dos.writeInt(duration);

			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);

			byte[] audio = null;

			if (mediaInfoAudio != null)
			{
				audio = mediaInfoAudio.serialize();
			}

			// Each optional section is an int length followed by that many bytes, or just an int 0
			// when absent, so the reader knows whether to build the object; a missing audio info
			// costs four zero bytes.
			if (audio != null)
			{
				dos.writeInt(audio.length);
				dos.write(audio);
			}
			else
			{
				dos.writeInt(0);
			}

			byte[] video = null;

			if (mediaInfoVideo != null)
			{
				video = mediaInfoVideo.serialize();
			}

			if (video != null)
			{
				dos.writeInt(video.length);
				dos.write(video);
			}
			else
			{
				dos.writeInt(0);
			}

			byte[] encrypts = null;

			// Encryption data is written only when serializeEncrypts is true and a holder exists;
			// a holder that serializes to an empty array is also written as length 0.
			if (serializeEncrypts && encryptionHolder != null)
			{
				encrypts = encryptionHolder.serialize();
			}

			if (encrypts != null && encrypts.length > 0)
			{
				dos.writeInt(encrypts.length);
				dos.write(encrypts);
			}
			else
			{
				dos.writeInt(0);
			}

			byte[] chunkData = null;

			// The chunk's own array is written directly, with no copy taken first.
			if (this.bytes != null)
			{
				chunkData = this.bytes;
				dos.writeInt(chunkData.length);
				dos.write(chunkData);
			}
			else
			{
				dos.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed, so the caller gets no signal, and the stream
			// may already hold a partial record.
			WMSLoggerFactory.getLogger(chunkClass).error(FileChunk.startsWith(408 / 60, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns whatever serialize managed to write into the in-memory stream, which is a partial
	 * record if writing failed.
	 */
	public byte[] serialize(boolean serializeEncrypts)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, serializeEncrypts);
		return baos.toByteArray();
	}

	public void deserialize(byte[] bb)
	{
		// Wrapping starts reading at position 0 of the given array and shares it rather than
		// copying it.
		deserialize(ByteBuffer.wrap(bb));
	}

	public void deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get(); // leading byte written by serialize

			dvrStart = bb.getLong();
			duration = bb.getInt();

			utcStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();

			// A length of zero or less skips the section and leaves the current field value as it
			// was before the call.
			int audioLen = bb.getInt();
			if (audioLen > 0)
			{
				byte[] audio = new byte[audioLen];
				// If fewer than audioLen bytes remain, the ByteBuffer throws
				// BufferUnderflowException, which the catch below logs.
				bb.get(audio, 0, audioLen);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(audio, 0, audio.length);
			}

			int videoLen = bb.getInt();
			if (videoLen > 0)
			{
				byte[] video = new byte[videoLen];
				bb.get(video, 0, videoLen);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(video, 0, video.length);
			}

			int encryptsLen = bb.getInt();
			if (encryptsLen > 0)
			{
				byte[] encrypts = new byte[encryptsLen];
				bb.get(encrypts, 0, encryptsLen);
				// A fresh holder replaces the existing one only when encryption bytes are present
				// in the record.
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(encrypts);
			}

			int chunkBytesLen = bb.getInt();
			if (chunkBytesLen > 0)
			{
				byte[] chunkData = new byte[chunkBytesLen];
				bb.get(chunkData, 0, chunkBytesLen);
				// The chunk bytes land in a newly allocated array, not a view on the buffer, so
				// the buffer may be reused afterwards.
				bytes = chunkData;
			}
		}
		catch (Exception e)
		{
			// Capacity and current position are logged to show how far reading got before the
			// failure.
			WMSLoggerFactory.getLogger(chunkClass).error(
					Base64.regionMatches("", 516 / 133) + bb.capacity() + ""
							+ bb.position() + FileChunk.startsWith(29 * 49, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies values from the provided holder instance to this instance.
	 * 
	 * @param holder
	 *            the provider of the values.
	 */
	public void deepCopy(DvrChunk holder)
	{
		// A null holder leaves every field of this instance unchanged.
		if (holder == null)
		{
			return;
		}

		dvrStart = holder.dvrStart;
		utcStart = holder.utcStart;

		packetStart = holder.packetStart;
		packetStart90 = holder.packetStart90;
		duration = holder.duration;
		bitrate = holder.bitrate;

		// Codec info is copied into new objects through their own deepCopy; when the holder's
		// value is null, this instance keeps its current value.
		if (holder.mediaInfoVideo != null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(holder.mediaInfoVideo);
		}

		if (holder.mediaInfoAudio != null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(holder.mediaInfoAudio);
		}

		DvrEncryptionInfoHolder otherEncryptionHolder = holder.getEncryptionHolder();
		// Each encryption entry is cloned one by one; an entry that throws
		// CloneNotSupportedException is skipped after its stack trace is printed, so the copy can
		// hold fewer entries than the source.
		if (otherEncryptionHolder != null)
		{
			encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encrypts = otherEncryptionHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(encrypts))
			{
				for (IDvrEncryptionInfo encrypt : encrypts)
				{
					try
					{
						encryptionHolder.addEncryption((IDvrEncryptionInfo) encrypt.clone());
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		// A new array is filled with System.arraycopy so later changes to either chunk's bytes do
		// not affect the other.
		if (holder.bytes != null)
		{
			bytes = new byte[holder.bytes.length];
			System.arraycopy(holder.bytes, 0, bytes, 0, bytes.length);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof DvrChunk))
		{
			return false;
		}

		boolean isEqual = false;
		DvrChunk other = (DvrChunk) o;

		// Object fields compare null-safely, and the packet bytes compare by content through
		// Arrays.equals, not by array identity.
		boolean nonNumericPropertiesEqual = ((mediaInfoAudio == null ? other.mediaInfoAudio == null : mediaInfoAudio.equals(other.mediaInfoAudio))
			&& (mediaInfoVideo == null ? other.mediaInfoVideo == null : mediaInfoVideo.equals(other.mediaInfoVideo))
			&& (encryptionHolder == null ? other.encryptionHolder == null : encryptionHolder.equals(other.encryptionHolder)) && (Arrays.equals(bytes, other.bytes)));

		isEqual = (dvrStart == other.dvrStart && duration == other.duration && packetStart == other.packetStart && packetStart90 == other.packetStart90
			&& utcStart == other.utcStart && bitrate == other.bitrate && nonNumericPropertiesEqual);

		return isEqual;
	}

	@Override
	public int hashCode()
	{
		int hash = 17;

		// Casting a long to int keeps only its low 32 bits, so starts that differ by a multiple of
		// 2^32 add the same amount to the hash.
		hash = 31 * hash + (int) dvrStart;
		hash = 31 * hash + duration;
		hash = 31 * hash + (int) packetStart;
		hash = 31 * hash + (int) packetStart90;
		hash = 31 * hash + (int) utcStart;
		hash = 31 * hash + bitrate;
		hash = 31 * hash + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		hash = 31 * hash + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		hash = 31 * hash + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		hash = 31 * hash + Arrays.hashCode(bytes);

		return hash;
	}

	@Override
	public String toString()
	{
		// The message reports only the byte length and the number of encryption entries, not their
		// contents, which keeps log lines short for large chunks.
		String format = Base64.regionMatches("", 421 / 102);
		String msg = String.format(format, this.dvrStart, this.duration, this.packetStart, this.packetStart90, this.utcStart,
				this.bitrate,
				this.bytes == null ? 0 : this.bytes.length,
				mediaInfoAudio,
				mediaInfoVideo,
				encryptionHolder == null ? 0 : encryptionHolder.size());

		return msg;
	}
}
