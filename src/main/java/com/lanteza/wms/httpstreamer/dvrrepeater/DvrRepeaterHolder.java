/*
 * Carries one DVR repeater message and converts it to and from a length-prefixed binary frame. The
 * body is a type byte, timecode, sequence and stream name, followed by a payload chosen by the
 * type: an initial manifest, a batch of manifest entries, entry ranges to remove, store state, or
 * a text message. serialize optionally transforms the body with a key and frames it. deserialize
 * reverses those steps into a new holder, and sniffForEncryption reads the flags byte without
 * parsing. addEntriesToRepeaterHolders splits a long entry list into several holders so each frame
 * stays small.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
    private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;
	/**
	 * Type codes: each is the first byte of the body written by serialize and read back by
	 * deserialize, and it selects which payload follows the common header.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_MSG = 100;

	public static final String PING_MSG = "";

	/**
	 * Only deserialize assigns timecode in this class; otherwise it stays 0 and is copied as is
	 * into the serialized result.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * Payload fields: manifest for REPEATER_INITIAL_MANIFEST, manifestEntries for ADD, entryRanges
	 * for REMOVE, state for STATE_INFO and repeaterMessage for REPEATER_MSG; serialize reads only
	 * the one matching repeaterType.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;

	public DvrRepeaterHolder()
	{
	}

	/**
	 * Each constructor sets the common header fields plus at most one payload, which must match
	 * repeaterType or serialize ignores it.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}


	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName,
			DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return this.entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return this.manifestEntries;
	}

	/**
	 * Tests bit 0 of the fourth frame byte, which serialize fills with the flags byte after the
	 * 2-byte length and the version byte, so a frame can be classified without parsing it. Frames
	 * shorter than 4 bytes report false; an out-of-range offset is logged and also reports false.
	 */
	static public boolean sniffForEncryption(byte[] buffer, int offset, int len)
	{
		boolean isEncrypted = false;
		
		try
		{
			if (len >= 4)
			{
				if ((buffer[offset + 3] & 1) == 1)
					isEncrypted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("",57*31)+e.toString());
			e.printStackTrace();
		}
		return isEncrypted;
	}
	
	/**
	 * Parses a frame produced by serialize. Returns null when any read or payload parse throws.
	 * Returns a holder with only default fields when len is under 4 or the declared body length
	 * exceeds the bytes after the length field, so callers must handle both outcomes.
	 */
	static public DvrRepeaterHolder deserialize(byte[] buffer, int offset, int len, String key)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		int r = 0;
		try
		{
			if (len >= 4)
			{
				// 2 byte length
				int bodyLen = BufferUtils.byteArrayToInt(buffer, offset + r, 2);
				r += 2;

				// Example: len 50 allows bodyLen up to 48; a frame declaring 60 is logged and the
				// empty holder is returned.
				if (bodyLen > (len - r))
				{
					WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(102-86,"")+bodyLen+""+len);
				}
				else
				{
					// 1 byte version
					BufferUtils.byteArrayToInt(buffer,offset + r,1);
					r++;

					// 1 byte flags
					byte flags = buffer[offset + r++];

					boolean encrypted = ((flags & 0x01) == 1);

					// The body starts after the 4 header bytes and is copied out so decryptPayload
					// gets exactly bodyLen bytes.
					byte decryptedBuffer[] = new byte[bodyLen];
					System.arraycopy(buffer, offset+r, decryptedBuffer, 0, bodyLen);
					// Whether the body is transformed depends only on key being non-empty, not on
					// the flags byte.
					decryptedBuffer = decryptPayload(decryptedBuffer, key);
					
					ByteArrayInputStream baInputStream = new ByteArrayInputStream(decryptedBuffer);
					DataInputStream dataInputStream = new DataInputStream(baInputStream);

					// Field order must mirror serialize: type byte, timecode, sequence, then the
					// stream name in modified UTF-8.
					repeaterHolder.repeaterType = dataInputStream.readByte();
					repeaterHolder.timecode = dataInputStream.readLong();
					repeaterHolder.sequence = dataInputStream.readLong();
					repeaterHolder.versionedStreamName = dataInputStream.readUTF();
					
					byte[] ba;
					int baLen;
					
					// Types without a payload, and unknown types, read nothing further.
					switch(repeaterHolder.repeaterType)
					{
						case REPEATER_START:
                            break;
						case REPEATER_END:
                            break;
						case REPEATER_INITIAL_MANIFEST:
							baLen = dataInputStream.readInt();
							if (baLen > 0)
							{
								ba = readPayloadBytes(dataInputStream, baLen);
								repeaterHolder.manifest = new DvrInternalManifest();
								repeaterHolder.manifest.deserialize(ba);
							}
	                        break;
						case REPEATER_INITIAL_MANIFEST_END:
                            break;
						case REPEATER_ADD_MANIFEST_ENTRIES:
							int manifestListLen = dataInputStream.readInt();
							// Each entry needs at least its 4-byte length, so a count above
							// available/4 cannot fit; e.g. 40 bytes left allow at most 10 entries.
							// Failing early keeps a corrupt count from driving the loop.
							if (manifestListLen > dataInputStream.available() / 4)
								throw new EOFException();
							if (manifestListLen > 0)
							{
								List<DvrManifestEntry> manefestEntryList = new ArrayList<DvrManifestEntry>();
								for (int i=0; i<manifestListLen; i++)
								{
									baLen = dataInputStream.readInt();
									// Entries with a zero or negative length are skipped, so the
									// list can be shorter than the count; a count of 0 leaves
									// manifestEntries null.
									if (baLen > 0)
									{
										ba = readPayloadBytes(dataInputStream, baLen);
										DvrManifestEntry manifestEntry = DvrManifestEntryFactory.deserialize(ba);
										manefestEntryList.add(manifestEntry);
									}
								}
								repeaterHolder.manifestEntries = manefestEntryList;
							}
	                        break;
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
							baLen = dataInputStream.readInt();
							if (baLen > 0)
							{
								ba = readPayloadBytes(dataInputStream, baLen);
								repeaterHolder.entryRanges = new DvrManifestEntryRangeGroup();
								repeaterHolder.entryRanges.deserialize(ba);
							}
	                        break;
						case REPEATER_STATE_INFO:
							baLen = dataInputStream.readInt();
							if (baLen > 0)
							{
								ba = readPayloadBytes(dataInputStream, baLen);
								repeaterHolder.state = DvrStreamStoreState.deserialize(ba);
							}
	                        break;
						case REPEATER_RESET:
                            break;
						case REPEATER_MSG:
                            repeaterHolder.repeaterMessage = dataInputStream.readUTF();
	                        break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including the EOFException from the length checks, is logged and yields
			// null.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 648/146) + e.toString());
			repeaterHolder = null;
		}
		return repeaterHolder;
	}
	
	/**
	 * Keyless overload: the body is parsed exactly as received.
	 */
	static public DvrRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		return deserialize(buffer, offset, len, null);
	}

	/**
	 * Checks the requested length against the bytes left before allocating, so a corrupt length
	 * throws EOFException instead of creating a large array; ByteArrayInputStream reports its
	 * exact remaining count.
	 */
	private static byte[] readPayloadBytes(DataInputStream dataInputStream, int len) throws IOException
	{
		if (len > dataInputStream.available())
			throw new EOFException();
		byte[] ba = new byte[len];
		dataInputStream.readFully(ba);
		return ba;
	}
	
	
	/**
	 * Builds a REPEATER_MSG holder with sequence 0 and the default stream name; serialize writes
	 * the message with writeUTF, which throws on null, and that error is caught and logged there.
	 */
	static public DvrRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(repeaterMessage);

		return repeaterHolder;
	}

	static public DvrRepeaterHolder createRepeaterMessage(long sequence, String repeaterMessage)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(repeaterMessage);
		repeaterHolder.sequence = sequence;
		return repeaterHolder;
	}
	
	/**
	 * Maximum entries per REPEATER_ADD_MANIFEST_ENTRIES holder. The frame length is written with
	 * writeShort, which keeps only the low 16 bits, so each body must stay under 65536 bytes to be
	 * read back.
	 */
	private static final int SERIALIZE_MANIFEST_ENTRIES_LIMIT = 100;

	/**
	 * Splits manifestEntries into consecutive batches of up to 100 and appends one ADD holder per
	 * batch, all with the same sequence. Example: 250 entries give holders for 0-100, 100-200 and
	 * 200-250. The holders keep subList views, so the source list must not be structurally changed
	 * until they are serialized. Null or empty input adds nothing.
	 */
	static public void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries==null || manifestEntries.isEmpty())
			return;

		int entryListSize = manifestEntries.size();
		
		for (int i=0; i<entryListSize; i=i+SERIALIZE_MANIFEST_ENTRIES_LIMIT)
		{
			int end = Math.min(i+SERIALIZE_MANIFEST_ENTRIES_LIMIT, entryListSize);
			repeaterHolders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, manifestEntries.subList(i, end)));
		}
	}
	
	/**
	 * Builds the body from the type byte, timecode, sequence, stream name and the type's payload,
	 * and transforms it when key is non-empty. It then frames the result as a 2-byte length,
	 * version 1, a flags byte with bit 0 marking the transform, and the body. On any exception the
	 * error is logged and the result has timecode and type but no header.
	 */
	public DvrRepeaterHolderSerialized serialize(String key)
	{
		DvrRepeaterHolderSerialized repeaterHolderSerialized = new DvrRepeaterHolderSerialized();
		repeaterHolderSerialized.timecode = timecode;
		repeaterHolderSerialized.type = repeaterType;
		try
		{

			boolean useEnc = !StringUtils.isEmpty(key);

			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);

			dataOutputStream.writeByte(repeaterType);
			dataOutputStream.writeLong(timecode);
			dataOutputStream.writeLong(sequence);
			// writeUTF throws for a null name or one over 65535 encoded bytes, which ends in the
			// catch below.
			dataOutputStream.writeUTF(versionedStreamName);

			byte bodyFlags = 0;

			if (useEnc)
				bodyFlags |= 1;

			byte[] ba;

			// Each listed type sets the serialized type to 9; an unrecognized repeaterType keeps
			// its own value there and writes no payload.
			switch (repeaterType)
			{
				case REPEATER_START:
					repeaterHolderSerialized.type = 9;
					break;
				case REPEATER_END:
					repeaterHolderSerialized.type = 9;
					break;
				case REPEATER_INITIAL_MANIFEST:
					repeaterHolderSerialized.type = 9;
					// A missing payload is written as length 0, which deserialize reads as no
					// payload.
					if (manifest == null)
						dataOutputStream.writeInt(0);
					else
					{
						ba = manifest.serialize(true);
						dataOutputStream.writeInt(ba.length);
						dataOutputStream.write(ba);
					}
					break;
				case REPEATER_INITIAL_MANIFEST_END:
					repeaterHolderSerialized.type = 9;
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					repeaterHolderSerialized.type = 9;
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						dataOutputStream.writeInt(0);
					}
					else
					{
						dataOutputStream.writeInt(manifestEntries.size());
						for (DvrManifestEntry manifestEntry : manifestEntries)
						{
							ba = manifestEntry.serialize();
							dataOutputStream.writeInt(ba.length);
							dataOutputStream.write(ba);
						}
					}
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					repeaterHolderSerialized.type = 9;
					if (entryRanges == null)
						dataOutputStream.writeInt(0);
					else
					{
						ba = entryRanges.serialize();
						dataOutputStream.writeInt(ba.length);
						dataOutputStream.write(ba);
					}
					break;
				case REPEATER_STATE_INFO:
					repeaterHolderSerialized.type = 9;
					if (state != null)
					{
						ba = state.serialize();
						dataOutputStream.writeInt(ba.length);
						dataOutputStream.write(ba);
					}
					break;
				case REPEATER_MSG:
					repeaterHolderSerialized.type = 9;
					dataOutputStream.writeUTF(repeaterMessage);
					break;
			}

			ba = encryptPayload(byteOutputStream, key);

			ByteArrayOutputStream bodyByteOutputStream = new ByteArrayOutputStream();
			DataOutputStream bodyDataOutputStream = new DataOutputStream(bodyByteOutputStream);
			// writeShort keeps only the low 16 bits of ba.length; deserialize compares this value
			// with the received length.
			bodyDataOutputStream.writeShort(ba.length);
			bodyDataOutputStream.writeByte(1);	// version
			bodyDataOutputStream.writeByte(bodyFlags);
			bodyDataOutputStream.write(ba);

			ba = bodyByteOutputStream.toByteArray();

			int hlen = ba.length;
			
			repeaterHolderSerialized.header = ba;
			repeaterHolderSerialized.hoffset = 0;
			repeaterHolderSerialized.hlen = hlen;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("",57*57)+e.toString());
			e.printStackTrace();
		}
		return repeaterHolderSerialized;
	}

	/**
	 * Passes the body bytes through CupertinoEncInfo.repeaterKeyToEncryptionKey with key when key
	 * is non-empty, or returns them unchanged; the returned array's length is what goes into the
	 * frame.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream byteOutputStream, String key)
	{
		byte[] ba = null;
		
		if (!StringUtils.isEmpty(key))
			ba = CupertinoEncInfo.repeaterKeyToEncryptionKey(byteOutputStream.toByteArray(), key);
		else
			ba = byteOutputStream.toByteArray();
		
		return ba;

	}
	
	/**
	 * Counterpart used by deserialize, with the same rule on key but calling
	 * CupertinoEncInfo.encryptionKeyToRepeaterKey.
	 */
	private static byte[] decryptPayload(byte[] buffer, String key)
	{
		byte[] ba = null;
		
		if (!StringUtils.isEmpty(key))
			ba = CupertinoEncInfo.encryptionKeyToRepeaterKey(buffer, key);
		else
			ba = buffer;
		
		return ba;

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

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return this.versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	public DvrStreamStoreState getState()
	{
		return this.state;
	}

	/**
	 * Returns a fixed label for each type constant and a default label for any other value;
	 * toString uses it.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String repeaterTypeStr = FileChunk.startsWith(53*51, "");
		switch (repeaterType)
		{
			case REPEATER_START:
				repeaterTypeStr = FileChunk.startsWith(43*19, "");
				break;
			case REPEATER_END:
				repeaterTypeStr = Base64.regionMatches("",33*33);
				break;
			case REPEATER_RESET:
				repeaterTypeStr = FileChunk.startsWith(1514/230, "");
				break;
			case REPEATER_INITIAL_MANIFEST:
				repeaterTypeStr = FileChunk.startsWith(47+47, "");
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				repeaterTypeStr = Base64.regionMatches("",43*41);
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				repeaterTypeStr = Base64.regionMatches("", 47*9);
				break;
			case REPEATER_STATE_INFO:
				repeaterTypeStr = FileChunk.startsWith(39*3, "");
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				repeaterTypeStr = Base64.regionMatches("", 558/114);
				break;
			case REPEATER_MSG:
				repeaterTypeStr = Base64.regionMatches("", 43*27);
				break;
		}
		return repeaterTypeStr;
	}

	@Override
	public String toString()
	{
		// Reports the entry count as 0 when manifestEntries is null.
		return String.format(Base64.regionMatches("",73+75),sequence,timecode,repeaterTypeToString(repeaterType),repeaterMessage,versionedStreamName,manifestEntries==null?0:manifestEntries.size());
	}
}
