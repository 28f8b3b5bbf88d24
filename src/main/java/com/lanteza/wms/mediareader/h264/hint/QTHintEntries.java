/*
 * Parses one hint sample, which holds a packet count followed by packet entries, into reusable
 * QTHintEntry objects. Both the packet array and each packet's data entry array grow as needed but
 * never shrink. Only the first entryCount packets are valid after a parse, so one instance can be
 * refilled for each sample. Each packet entry holds its header fields, an optional TLV block and
 * then its data entries. In the three known modes a data entry always takes 16 bytes, while any
 * other mode consumes only its mode byte.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Packets parsed from the current sample; hintEntries may be longer and hold stale objects
	 * past this count.
	 */
	public int entryCount = 0; // number of packets in this sample

	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
			hintEntries[i] = new QTHintEntry();
	}

	/**
	 * Grows the array to exactly entryCount, keeping the existing objects and creating new ones
	 * for the added slots. For example, a count of 10 against 8 slots keeps slots 0 to 7 and
	 * creates slots 8 and 9.
	 */
	private final void ensureCapacity()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] tempHintEntries = new QTHintEntry[entryCount];
			for (int i = 0; i < tempHintEntries.length; i++)
			{
				if (i < hintEntries.length)
					tempHintEntries[i] = hintEntries[i];
				else
					tempHintEntries[i] = new QTHintEntry();
			}

			hintEntries = tempHintEntries;
		}
	}

	/**
	 * Must run before entries are indexed by the new count, otherwise indexes past the old length
	 * would be out of bounds.
	 */
	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		ensureCapacity();
	}
	
	// Bits in flags[1]
	public static final int FLAG_HASTLV = 4;
	public static final int FLAG_ISBFRAME = 2;
	public static final int FLAG_ISRFRAME = 1;

	public void parseEntry(byte[] data, int pos, int dataOffset)
	{
		int localPos = pos;
		// The count is 2 bytes followed by 2 padding bytes, so the position moves by 4.
		int entryCount = BufferUtils.byteArrayToInt(data, localPos, 2);
		localPos += 4;	// 2 bytes pad

		setEntryCount(entryCount);

		for (int p = 0; p < entryCount; p++)
		{
			QTHintEntry hintEntry = hintEntries[p];
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, localPos, 4);
			localPos += 4;
			System.arraycopy(data, localPos, hintEntry.headerInfo, 0, 2);
			localPos += 2;
			// Sets the high bit of the first header byte, which in the RTP header written by
			// QTHintEntry.fillPacket is the top bit of the version field.
			hintEntry.headerInfo[0] |= 0x80;
			hintEntry.seqNum = BufferUtils.byteArrayToInt(data, localPos, 2);
			localPos += 2;

			System.arraycopy(data, localPos, hintEntry.flags, 0, 2);
			localPos += 2;
			int dataCount = BufferUtils.byteArrayToInt(data, localPos, 2);
			localPos += 2;

			hintEntry.setDataCount(dataCount);
			
			// All three flags are bits of the second flags byte.
			hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame =  (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame =  (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			hintEntry.timecodeOffset = 0;

			// The TLV block starts with a 4-byte total size that counts itself, so bytesRead
			// starts at 4. For example, a total of 16 holding one 12-byte item goes 4, 8, 12, 16
			// and stops.
			if (hintEntry.hasTLV)
			{
				int durationSize = BufferUtils.byteArrayToInt(data, localPos, 4);
				localPos += 4;

				int bytesRead = 4;
				
				byte[] nameBytes = new byte[4];  
				
				do
				{
					int size = BufferUtils.byteArrayToInt(data, localPos, 4);
					localPos += 4;
					bytesRead += 4;				

					// A size under 8 cannot hold its own size and name, so the loop ends after
					// reading only the 4 size bytes.
					if (size < 8)
						break;

					System.arraycopy(data, localPos, nameBytes, 0, 4);
					localPos += 4;
					bytesRead += 4;
					
					String name = new String(nameBytes);
					
					if(name.equals(Base64.regionMatches("", 1144 / 186)))
					{
						// Reads the 4 bytes after the name without moving localPos; the skip below
						// steps over the payload.
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data, localPos, 4);						
					}
		
					// Each item's size includes its 8-byte size and name, so only size minus 8
					// payload bytes remain.
					bytesRead += (size - 8);
					localPos += (size - 8);
				}
				while (bytesRead < durationSize);
			}

			for (int i = 0; i < dataCount; i++)
			{
				QTHintDataEntry hintDataEntry = hintEntry.dataEntries[i];
				hintDataEntry.dataSource = data[localPos];
				localPos++;
				
				switch (hintDataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_IMMEDIATE:
					{
						// One length byte and then 14 data bytes are always read, whatever
						// dataSize says, so the entry takes 16 bytes.
						hintDataEntry.dataSize = BufferUtils.byteArrayToShort(data, localPos, 1);
						localPos++;
						System.arraycopy(data, localPos, hintDataEntry.data, 0, 14);
						localPos += 14;
						break;
					}
					case QTHintEntry.DATAMODE_SAMPLE:
					{
						hintDataEntry.trackRefIndex = data[localPos];
						localPos++;
						hintDataEntry.length = BufferUtils.byteArrayToInt(data, localPos, 2);
						localPos += 2;
						hintDataEntry.sampleNumber = BufferUtils.byteArrayToInt(data, localPos, 4);
						localPos += 4;
						// The stored number is one-based; zero is left as zero instead of becoming
						// -1.
						if (hintDataEntry.sampleNumber > 0)
							hintDataEntry.sampleNumber--;
											
						hintDataEntry.offset = BufferUtils.byteArrayToInt(data, localPos, 4);
						localPos += 4;
						hintDataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, localPos, 2);
						localPos += 2;
						hintDataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, localPos, 2);
						localPos += 2;
						break;

					}
					// Mode byte, index, 2-byte length and three 4-byte fields also add up to 16
					// bytes.
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					{
						hintDataEntry.trackRefIndex = data[localPos];
						localPos++;
						hintDataEntry.length = BufferUtils.byteArrayToInt(data, localPos, 2);
						localPos += 2;
						hintDataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, localPos, 4);
						localPos += 4;
						hintDataEntry.offset = BufferUtils.byteArrayToInt(data, localPos, 4);
						localPos += 4;
						hintDataEntry.reserved = BufferUtils.byteArrayToInt(data, localPos, 4);
						localPos += 4;
						break;
					}
				}
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.startsWith(51 * 13, "") + entryCount + "\n");
		for (int i = 0; i < entryCount; i++)
		{
			sb.append(Base64.regionMatches("", 783 / 236) + i + "\n");
			sb.append(hintEntries[i].toString());
		}
		
		return sb.toString();
	}
	
}
