/*
 * Describes one RTP packet of a hint sample: its header fields and an ordered list of data
 * entries. fillPacket builds the packet by writing a 12-byte header (two header bytes, the
 * sequence number, the timestamp and the SSRC) and then each data entry's bytes in turn.
 * QTHintEntries.parseEntry fills the entry through setDataCount. A caller can size the buffer with
 * getPacketSize before calling fillPacket. The data entry array is reused, and only the first
 * dataCount entries are valid.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Only the first dataCount entries are valid; later slots may hold entries from an earlier
	 * parse.
	 */
	public QTHintDataEntry[] dataEntries = null;

	public final static byte DATAMODE_NOOP = 0; // dataSource == DATAMODE_NOOP
	public final static byte DATAMODE_IMMEDIATE = 1; // dataSource == DATAMODE_IMMEDIATE
	public final static byte DATAMODE_SAMPLE = 2; // dataSource == DATAMODE_SAMPLE
	public final static byte DATAMODE_SAMPLEDESCRIPTION = 3; // dataSource == DATAMODE_SAMPLEDESCRIPTION

	public int dataCount = 0;
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	
	public byte headerInfo[] = new byte[2];	// copied to the start of the payload
	public int seqNum = 0;
	public byte flags[] = new byte[2];
	
	public boolean hasTLV = false; 			// tlv at start of packet contents		
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < dataEntries.length; i++)
			dataEntries[i] = new QTHintDataEntry();
	}

	/**
	 * Grows to exactly dataCount, keeping existing entries and creating new ones for the added
	 * slots; never shrinks.
	 */
	private final void ensureCapacity()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] tempDataEntries = new QTHintDataEntry[dataCount];
			for (int i = 0; i < tempDataEntries.length; i++)
			{
				if (i < dataEntries.length)
					tempDataEntries[i] = dataEntries[i];
				else
					tempDataEntries[i] = new QTHintDataEntry();
			}

			dataEntries = tempDataEntries;
		}
	}

	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		ensureCapacity();
	}

	/**
	 * For example, an immediate entry of 4 bytes plus a sample entry of 1000 bytes gives 12 + 4 +
	 * 1000 = 1016.
	 */
	public int getPacketSize()
	{
		int size = 12; // 12-byte packet header
		for (int i = 0; i < dataCount; i++)
			size += dataEntries[i].getPacketSize();
		return size;
	}

	/**
	 * Returns the first non-zero entry offset, or 0 if there is none; an entry whose offset is
	 * really 0 is skipped like a no-op entry.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		for (int i = 0; i < dataCount; i++)
		{
			int entryOffset = dataEntries[i].getPacketOffset();
			if (entryOffset > 0)
			{
				packetOffset = entryOffset;
				break;
			}
		}
		return packetOffset;
	}

	/**
	 * The buffer needs getPacketSize bytes from pos onward; the number of bytes written is not
	 * returned.
	 */
	public void fillPacket(byte[] packetPayload, byte[] hintPacketData, int pos, long timestamp, int ssrc, RandomAccessFile mediaTrackRandomAccessFile, QTMediaCursor cursor)
	{
		int localPos = pos;

		// header
		System.arraycopy(headerInfo, 0, packetPayload, localPos, headerInfo.length);
		localPos += headerInfo.length;

		packetPayload[localPos + 0] = (byte) (0xff & (seqNum >> 8));
		packetPayload[localPos + 1] = (byte) (0xff & seqNum);
		localPos += 2;

		// Only the low 32 bits of the timestamp are written, for example 0x100000005 becomes 00 00
		// 00 05.
		packetPayload[localPos + 0] = (byte) (0xff & (timestamp >> 24));
		packetPayload[localPos + 1] = (byte) (0xff & (timestamp >> 16));
		packetPayload[localPos + 2] = (byte) (0xff & (timestamp >> 8));
		packetPayload[localPos + 3] = (byte) (0xff & timestamp);
		localPos += 4;

		// The SSRC fills header bytes 8 to 11, so the data entries start at pos plus 12.
		packetPayload[localPos + 0] = (byte) (0xff & (ssrc >> 24));
		packetPayload[localPos + 1] = (byte) (0xff & (ssrc >> 16));
		packetPayload[localPos + 2] = (byte) (0xff & (ssrc >> 8));
		packetPayload[localPos + 3] = (byte) (0xff & ssrc);
		localPos += 4;

		// data entries
		for (int i = 0; i < dataCount; i++)
		{
			// A failure in one entry is printed and the position is not advanced for it, while the
			// remaining entries are still written.
			try
			{
				int numBytesWritten = dataEntries[i].fillPacket(packetPayload, hintPacketData, localPos, mediaTrackRandomAccessFile, cursor);
				localPos += numBytesWritten;
			}
			catch (Exception e)
			{
				System.out.println(Base64.regionMatches("", -44 - -18) + e.toString());
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.regionMatches("", 537 / 117) + relativeTransmissionTime + "\n");
		sb.append(Base64.regionMatches("", 17 * 35) + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(FileChunk.startsWith(39 * 47, "") + seqNum + "\n");
		sb.append(Base64.regionMatches("", 127 + 94) + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(FileChunk.startsWith(44 + 94, "") + hasTLV + "\n");
		sb.append(Base64.regionMatches("", 64 + 5) + isBFrame + "\n");
		sb.append(Base64.regionMatches("", 233 / 67) + isRFrame + "\n");
		sb.append(Base64.regionMatches("", -4 - -59) + timecodeOffset + "\n");
		sb.append(FileChunk.startsWith(66 - 25, "") + dataCount + "\n");

		for (int i = 0; i < dataCount; i++)
		{
			sb.append(Base64.regionMatches("", 2 - 16) + i + "\n");
			sb.append(dataEntries[i].toString());
		}
		
		return sb.toString();
	}
}
