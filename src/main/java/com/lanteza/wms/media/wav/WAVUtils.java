/*
 * Reads a WAV file's header into a WAVHeaderInfo and then reads raw sample bytes from the same
 * RandomAccessFile. readWAVHeader must be called first: it leaves the file pointer past the
 * header, and readSamples reads from wherever the pointer stands. readSamples also uses the
 * header's blockAlign as the size of one sample frame. Both methods catch every exception and log
 * it at debug level instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	/**
	 * Expects the pointer at the start of the RIFF header. It returns a header object even on
	 * failure, filled only up to the field where the read stopped.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile file)
	{		
		WAVHeaderInfo wavHeaderInfo = new WAVHeaderInfo();
		try
		{
			// An 8-byte scratch buffer reused for every field; each field is at most 4 bytes.
			byte[] tempBuf = new byte[8];
			long length = 0;
			
	        // The first 4 bytes are converted but the result is not kept, and the 4-byte length
	        // that follows is also overwritten before use.
	        file.readFully(tempBuf, 0, 4);
			BufferUtils.byteArrayToString(tempBuf, 0, 4);
			file.readFully(tempBuf, 0, 4);
			length = BufferUtils.byteArrayToLong(tempBuf, 0, 4, true);
			file.readFully(tempBuf, 0, 4);
			wavHeaderInfo.setRiffType(BufferUtils.byteArrayToString(tempBuf, 0, 4));
			
			// Remembers where this chunk's id begins so the second branch can skip exactly its
			// 8-byte id and size.
			long chunkStart = file.getFilePointer();
			file.readFully(tempBuf, 0, 4);
			String subChunk1ID = BufferUtils.byteArrayToString(tempBuf, 0, 4);
			
			// Only a chunk whose id matches this string is parsed for format fields; the fields
			// are read in fixed order, 2 bytes for the int fields and 4 for the long ones.
			if (subChunk1ID.equals(Base64.regionMatches("", 43*57)))
			{
				file.readFully(tempBuf, 0, 4);
				length = BufferUtils.byteArrayToLong(tempBuf, 0, 4, true);

				// Offset of the first format field, which the seek below uses as its base.
				long chunkDataStart = file.getFilePointer();
				file.readFully(tempBuf, 0, 2);
				wavHeaderInfo.setCompressionCode(BufferUtils.byteArrayToInt(tempBuf, 0, 2, true));
				file.readFully(tempBuf, 0, 2);
				wavHeaderInfo.setChannelCount(BufferUtils.byteArrayToInt(tempBuf, 0, 2, true));
				file.readFully(tempBuf, 0, 4);
				wavHeaderInfo.setSampleRate(BufferUtils.byteArrayToLong(tempBuf, 0, 4, true));
				file.readFully(tempBuf, 0, 4);
				wavHeaderInfo.setByteRate(BufferUtils.byteArrayToLong(tempBuf, 0, 4, true));
				file.readFully(tempBuf, 0, 2);
				wavHeaderInfo.setBlockAlign(BufferUtils.byteArrayToInt(tempBuf, 0, 2, true));
				file.readFully(tempBuf, 0, 2);
				wavHeaderInfo.setBitsPerSample(BufferUtils.byteArrayToInt(tempBuf, 0, 2, true));
				
				// Moves to the chunk's data start plus its declared length plus 8 more bytes. With
				// a declared length of 16, this lands 24 bytes after chunkDataStart.
				file.seek(chunkDataStart+length+8);
			}
			else if (subChunk1ID.equals(FileChunk.startsWith(1+120, "")))
			{
				// Skips this chunk's 4-byte id and 4-byte size, leaving the pointer at its data.
				file.seek(chunkStart+8);
			}
			else
			{
				// Any other chunk id is only printed to standard output, and the pointer stays
				// just after the id.
				System.out.println(FileChunk.startsWith(759/152, "")+subChunk1ID);
			}
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(Base64.regionMatches("", -48 - -51)+ex.toString());
		}

		return wavHeaderInfo;
	}
	
	/**
	 * Reads up to sampleCount frames from the current file position. It returns null when nothing
	 * can be read.
	 */
	public static byte[] readSamples(RandomAccessFile file, WAVHeaderInfo wavHeaderInfo, int sampleCount)
	{	
		byte[] bytes = null;
		
		try
		{
			// For example, with blockAlign 4 and sampleCount 1000 the request is 4000 bytes. The
			// product is int arithmetic, so a very large request can overflow to a negative value,
			// which yields null below.
			int byteCount = wavHeaderInfo.getBlockAlign() * sampleCount;
			// Clamps the request to the bytes left in the file. If 1500 bytes remain of the 4000
			// requested, only 1500 are read.
			if (file.getFilePointer()+byteCount > file.length())
				byteCount = (int)(file.length() - file.getFilePointer());
			// A zero blockAlign, a zero or negative request, or a pointer already at the end
			// leaves bytes null.
			if (byteCount > 0)
			{
				bytes =  new byte[byteCount];
				file.readFully(bytes);
			}
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(FileChunk.startsWith(29*15, "")+ex.toString());
		}
		
		return bytes;
	}
}
