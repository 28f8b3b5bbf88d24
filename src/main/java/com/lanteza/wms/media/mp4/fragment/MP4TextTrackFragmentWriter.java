/*
 * Sizes and writes parts of a text-track media fragment. Each atom writer opens an atom at offset
 * i with the inherited startAtom, writes a zero version byte, three zero flag bytes and its body,
 * closes it with stopAtom using the atom's start offset, and returns the next write position. On
 * an exception it prints the error and returns the position reached so far.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		int uuidSize = 0;

		// fixed-size atoms
		size += 8;
		size += 16;
		size += 8;
		size += 16;
		size += 16;
		size += 13;
		size += 44;

		// per-sample entries plus the remaining headers
		return size + (29 + (media.readAheadDurations.length * 16)) + (8 + uuidSize);
	}

	
	public static int writeAtomTRUN(byte[] data, int i, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = i = startAtom(data, i, context);
			data[i++] = (byte)0;
			BufferUtils.intToByteArray(0, data, i, 3);
			i += 3;
			
			// The sample count is fixed at one, whatever media holds.
			int entriesWritten = 1;
			BufferUtils.intToByteArray(entriesWritten, data, i, 4);
			i += 4;
			
			stopAtom(data, i, context, Base64.regionMatches("", 24 - 53), atomOffset);
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches("", 756 / 130)+e.toString());
		}
		return i;
	}	
	
	public static int writeAtomSDTP(byte[] data, int i, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = i = startAtom(data, i, context);
			data[i++] = (byte)0;
			BufferUtils.intToByteArray(0, data, i, 3);
			i += 3;
			
			long sampleFlags = 0x2A;
			BufferUtils.longToByteArray(sampleFlags, data, i, 1);
			i++;
			
			stopAtom(data, i, context, Base64.regionMatches("", 13 + 6), atomOffset);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.startsWith(-98 + 99, "")+e.toString());
		}
		return i;
	}

}
