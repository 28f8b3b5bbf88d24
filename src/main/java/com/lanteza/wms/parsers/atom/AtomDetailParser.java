package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class AtomDetailParser
{
	public static final int GUIDSIZE = 16;
	public static final int VERSIONFLAGSSIZE = 4;

	private static byte[] rest(byte[] data, int pos, int len)
	{
		len = Math.max(0, Math.min(len, data.length - pos));
		byte[] ret = new byte[len];
		System.arraycopy(data, pos, ret, 0, len);
		return ret;
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		return new MfhdData(BufferUtils.byteArrayToInt(data, VERSIONFLAGSSIZE, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int pos = VERSIONFLAGSSIZE;
		int trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
		{
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int pos = VERSIONFLAGSSIZE;
		int count = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for (int i = 0; i < count; i++)
		{
			int duration = -1;
			int size = -1;
			int sampleFlags = -1;
			int ctts = 0;
			if ((flags & 0x100) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		return new SdtpData(data[0] & 0xff, rest(data, VERSIONFLAGSSIZE, data.length - VERSIONFLAGSSIZE));
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + VERSIONFLAGSSIZE;
		long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
		long duration = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + VERSIONFLAGSSIZE;
		int count = data[pos] & 0xff;
		pos++;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE;
		int type = data[pos] & 0xff;
		int codec = BufferUtils.byteArrayToInt(data, pos + 1, 4);
		pos += 5;
		MediaCodecInfoBase codecInfo = type == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
		codecInfo.deserialize(data, pos, data.length - pos);
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE;
		int version = data[pos] & 0xff;
		pos += 2;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long realStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int encryptLen = pos + 4 <= data.length ? BufferUtils.byteArrayToInt(data, pos, 4) : 0;
		pos += 4;
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		if (encryptLen > 0 && pos + encryptLen <= data.length)
			encrypts.deserialize(rest(data, pos, encryptLen));
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + VERSIONFLAGSSIZE;
		int size = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		return new UUIDMetadataData(rest(data, pos, size));
	}

	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE;
		int formatVersion = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += VERSIONFLAGSSIZE;
		int keyType = 0;
		int keyLength = 0;
		if ((flags & 0x01) != 0)
		{
			keyType = BufferUtils.byteArrayToInt(data, pos, 3);
			keyLength = data[pos + 3] & 0xff;
			pos += 4;
		}
		byte[] keyAndSamples = rest(data, pos, data.length - pos);
		int count = 0;
		int countPos = (flags & 0x01) != 0 ? pos + 16 : pos;
		if (countPos + 4 <= data.length)
			count = BufferUtils.byteArrayToInt(data, countPos, 4);
		return new UUIDPlayReadyData(formatVersion, flags, keyLength, keyType, count, keyAndSamples);
	}
}
