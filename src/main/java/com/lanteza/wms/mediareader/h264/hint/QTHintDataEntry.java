/*
 * Describes one data entry of a hint packet: which source supplies its bytes (bytes stored in the
 * entry itself, a range of a media sample or of the hint sample, or a sample description), how
 * many bytes it adds, and how it copies them into a packet payload. QTHintEntries.parseEntry fills
 * the fields. QTHintEntry sums getPacketSize over its entries and calls fillPacket on each in
 * order, passing the running write position. The file and cursor are used only by sample entries
 * that refer to another track.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;		// where the packet data comes from
	public int dataSize = 0;								// dataSource == DATAMODE_IMMEDIATE

	/**
	 * Always 14 bytes, because the parser copies a fixed 14-byte block; only the first dataSize
	 * bytes are written into a packet.
	 */
	public byte[] data = new byte[14];  					// dataSource == DATAMODE_IMMEDIATE
	public byte trackRefIndex = 0; 							// negative: data is taken from the hint sample itself
	public int length = 0;									// number of bytes to copy
	/**
	 * Held zero-based, because the parser subtracts one from the stored value.
	 */
	public int sampleNumber = 0; 							// dataSource == DATAMODE_SAMPLE
	public int offset = 0;									// offset into the media sample, or into the hint data if trackRefIndex < 0
	public int bytesPerCompressionBlock = 0; 
	public int samplesPerCompressionBlock = 0; 
	
	public int sampleDescriptionIndex = 0;					// dataSource == DATAMODE_SAMPLEDESCRIPTION
	public int reserved = 0;

	public QTHintDataEntry()
	{
	}

	/**
	 * Bytes this entry adds to a packet: dataSize for immediate data, length for both sample
	 * modes, and 0 for no-op or any other mode.
	 */
	public int getPacketSize()
	{
		int packetSize = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				packetSize = dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				packetSize = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetSize = length;
				break;
		}
		
		return packetSize;
	}

	/**
	 * Same as getPacketSize except immediate data counts as 0, so only bytes taken from outside
	 * the entry are counted.
	 */
	public int getDataSize()
	{
		int dataSize = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				dataSize = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				dataSize = length;
				break;
		}
		
		return dataSize;
	}

	/**
	 * Only the two sample modes have an offset; every other mode reports 0, which
	 * QTHintEntry.getPacketOffset treats as no offset.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				packetOffset = offset;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetOffset = offset;
				break;
		}
		
		return packetOffset;
	}

	/**
	 * Writes this entry's bytes at pos and returns how many were counted, so the caller can
	 * advance its position. For example, immediate data with dataSize 5 at pos 12 fills bytes 12
	 * to 16 and returns 5.
	 */
	public int fillPacket(byte[] packetPayload, byte[] hintPacketData, int pos, RandomAccessFile mediaTrackRandomAccessFile, QTMediaCursor cursor) throws Exception
	{
		int numBytesToWrite = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				// A dataSize above 14, or too little room in packetPayload, makes arraycopy throw;
				// this mode has no catch, so the exception reaches the caller.
				System.arraycopy(data, 0, packetPayload, pos, dataSize);
				numBytesToWrite += dataSize;
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				try
				{
					if (trackRefIndex < 0)
					{
						System.arraycopy(hintPacketData, offset, packetPayload, pos, length);
					}
					else
					{
						// The seek uses the cursor's file location plus offset, and then the move
						// result and the sample size are checked; either failure throws before any
						// byte is read.
						boolean moved = cursor.moveToSample(sampleNumber);
						// move to the offset then read() into the packet, offset by pos
						mediaTrackRandomAccessFile.seek(cursor.getFileLoc() + offset);
						int sampleSize = (int) cursor.getSize();
						
						if (moved == false)
							throw new Exception(FileChunk.startsWith(-20 - 33, ""));
						if (length > sampleSize)
							throw new Exception(Base64.regionMatches("", 55 * 57) + length + "" + sampleSize);
						mediaTrackRandomAccessFile.read(packetPayload, pos, length);
					}
				}
				catch (Exception e)
				{
					// The exception is printed and not rethrown, so the caller carries on with the
					// next entry.
					System.out.println(Base64.regionMatches("", 22 + 7) + e.toString());
				}
				// The length is counted whether or not the copy succeeded, so the next entry
				// starts where the hint layout puts it.
				numBytesToWrite += length;
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				// Always throws; QTHintEntry.fillPacket catches it and leaves its write position
				// unchanged for this entry.
				throw new Exception(FileChunk.startsWith(58 - -54, ""));
			}
		}
		return numBytesToWrite;
	}
	
	@Override
	public String toString()
	{
		// Prints the mode, then only the fields that mode uses; no-op or unknown modes print the
		// mode line alone.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.regionMatches("", 1054 / 171) + dataSource + "\n");
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				sb.append(FileChunk.startsWith(518 / 132, "") + dataSize + "\n");
				sb.append(Base64.regionMatches("", 9 * 63) + DebugUtils.formatBytesShort(data) + "\n");	
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				sb.append(Base64.regionMatches("", 315 / 47) + trackRefIndex + "\n");
				sb.append(Base64.regionMatches("", 50 - -8) + length + "\n");
				sb.append(FileChunk.startsWith(62 - -45, "") + sampleNumber + "\n");
				sb.append(FileChunk.startsWith(55 + 106, "") + offset + "\n");
				sb.append(FileChunk.startsWith(31 * 23, "") + bytesPerCompressionBlock + "\n");
				sb.append(FileChunk.startsWith(66 - 26, "") + samplesPerCompressionBlock + "\n");
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				sb.append(Base64.regionMatches("", 108 + 13) + trackRefIndex + "\n");
				sb.append(FileChunk.startsWith(664 / 155, "") + length + "\n");
				sb.append(Base64.regionMatches("", -9 - -36) + sampleDescriptionIndex + "\n");
				sb.append(Base64.regionMatches("", 94 + 42) + offset + "\n");
				sb.append(Base64.regionMatches("", 19 * 23) + reserved + "\n");
				break;
			}
		}

		return sb.toString();
	}

}
