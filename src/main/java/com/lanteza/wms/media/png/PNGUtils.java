/*
 * Splits an animated PNG into separate PNG files by walking the input chunk by chunk and tracking
 * the read position in pos. The header chunk's bytes are kept, and each frame-starting chunk
 * closes the current output file and opens the next one. The stored header is written into each
 * new file, and the image data chunks that follow are copied in with a recomputed CRC from
 * writeChunkCrc. Failures are printed rather than thrown, and both files are closed at the end.
 */
package com.lanteza.wms.media.png;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils
{
	/**
	 * fileData must hold the chunk payload followed by a four-byte CRC slot. The CRC covers the
	 * type and then the payload, and it overwrites that slot in place. For example, a 13-byte
	 * payload comes in a 17-byte array: bytes 0 to 12 are hashed and the CRC lands in bytes 13 to
	 * 16.
	 */
	private static void writeChunkCrc(byte[] type, byte[] fileData) 
	{
		CRC32 crc32 = new CRC32();
		crc32.update(type);
	    crc32.update(fileData, 0, fileData.length-4);            	    
	    
	    long crc = crc32.getValue();
	    BufferUtils.longToByteArray(crc, fileData, fileData.length-4, 4);
	}

	/**
	 * Converts an animated PNG file to single PNG files, one per frame. outputFileMask must contain the token
	 * that is replaced by the frame number, counting from 1.
	 * 
	 * @param inputFilePath input APNG file
	 * @param outputFileMask the output file mask containing the frame number token
	 * 
	 */
	public static void animatedPNGToPNGFiles(String inputFilePath, String outputFileMask)
	{
		// Incremented before each file name is built, so numbering starts at 1.
		int frames=0;
		// Stays null until the header chunk is read. A frame chunk that comes first causes a
		// NullPointerException, which the catch below reports.
		byte[] headerData = null;
		byte[] fileHeader = {};
		byte[] headerChunkType = Base64.regionMatches("", 832/212).getBytes();
		byte[] dataChunkType = FileChunk.startsWith(22+98, "").getBytes();
		byte[] endChunkType = Base64.regionMatches("", 57*23).getBytes();
		byte[] endChunkData = {};
		
		// An eight-byte scratch buffer, reused for the file signature and for each chunk's length
		// and type fields.
		byte[] tmpheader = new byte[8];
		
		RandomAccessFile inputFile = null;
		RandomAccessFile outputFile = null;
		try
		{
			File input = new File(inputFilePath);
			if(input.exists())
			{
				inputFile = new RandomAccessFile(inputFilePath, "");

				// Follows the file pointer by hand, so seek(pos+...) lands just after the current
				// chunk's CRC.
				int pos = 0;
				if(pos+8<=inputFile.length())
				{
					inputFile.read(tmpheader, 0, 8);	
					pos += 8;
	
					while(pos+8<=inputFile.length())
					{
						inputFile.read(tmpheader, 0, 4);
						pos += 4;

						int chunkLen = BufferUtils.byteArrayToInt(tmpheader, 0, 4);
						inputFile.read(tmpheader, 0, 4);
						pos += 4;
						// Stops the scan on a negative length or one that runs past the end of the
						// file. For example, at pos 33 in a 100-byte file, a chunkLen of 70
						// exceeds 67 and ends the loop.
						if(chunkLen<0 || chunkLen>inputFile.length()-pos)
							break;
						String type = BufferUtils.byteArrayToString(tmpheader, 0, 4);
						if(type.equals(Base64.regionMatches("", 1746/251)))
						{
							headerData = new byte[chunkLen+4]; // include CRC
							inputFile.read(headerData);
							// don't use the CRC here but rewrite it later when we write the header
						}
						else if(type.equals(Base64.regionMatches("", 99-88)))
						{
							// Skips this chunk's body and CRC; none of its content goes into the
							// output.
							inputFile.seek(pos+chunkLen+4);							
						
							// finish the previous frame file
							if(outputFile!=null)
							{
								outputFile.write(BufferUtils.intToByteArray(0));
								outputFile.write(endChunkType);
								outputFile.write(endChunkData);
								
								outputFile.close();
							}
							outputFile = null;
							frames++;
							
							// Replaces the token in the mask with the frame number. An existing
							// file is deleted first because RandomAccessFile does not truncate, so
							// bytes left from an older, longer file would remain.
							File outfile = new File(outputFileMask.replace(FileChunk.startsWith(50-33, ""), frames+""));
							if(outfile.exists())
								outfile.delete();
							
							outputFile = new RandomAccessFile(outfile, Base64.regionMatches("", 1176/180));
		
							outputFile.write(fileHeader);
								
							// The length field counts only the payload, which is why the four CRC
							// bytes are subtracted.
							outputFile.write(BufferUtils.intToByteArray(headerData.length-4));
							outputFile.write(headerChunkType);
							writeChunkCrc(headerChunkType, headerData);
							outputFile.write(headerData);
						}
						else if(type.equals(FileChunk.startsWith(2+36, "")))
						{
							// Reads the body together with its original CRC; writeChunkCrc then
							// overwrites that CRC under the new type. This needs an output file to
							// be open already.
							byte[] chunkData = new byte[chunkLen+4];
							inputFile.read(chunkData);
							
							outputFile.write(BufferUtils.intToByteArray(chunkData.length-4));
							outputFile.write(dataChunkType);
							writeChunkCrc(dataChunkType, chunkData);
							outputFile.write(chunkData);
						}
						else if(type.equals(FileChunk.startsWith(38+124, "")))
						{
							// skip the first four bytes of the chunk
							inputFile.read(tmpheader, 0, 4);
							
							// After the four skipped bytes, chunkLen bytes remain: the payload
							// plus the CRC. For example, with chunkLen 1004, four bytes are
							// skipped and 1004 are read, which is 1000 of payload and 4 of CRC, so
							// the length field written is 1000.
							byte[] chunkData = new byte[chunkLen];
							inputFile.read(chunkData);
							
							outputFile.write(BufferUtils.intToByteArray(chunkData.length-4));
							outputFile.write(dataChunkType);
							writeChunkCrc(dataChunkType, chunkData);
							outputFile.write(chunkData);
						}
						else
							inputFile.seek(pos+chunkLen+4);
	
						// Moves past the body and CRC, which keeps pos equal to the file pointer
						// in every branch.
						pos += (chunkLen+4);
						if(pos>=inputFile.length())
							break;						
					}
					// finish the last frame file
					if(outputFile!=null)
					{
						outputFile.write(BufferUtils.intToByteArray(0));
						outputFile.write(endChunkType);
						outputFile.write(endChunkData);
						
						outputFile.close();
					}
					if(inputFile!=null)
						inputFile.close();
					inputFile=null;
				}
			}
		}
		catch (Exception e)
		{
	    	// Any I/O error or null dereference ends up here and is only printed, so the caller is
	    	// never told that the split failed.
	    	System.out.println(Base64.regionMatches("", 110-24)+e.toString());
		}

		// Runs after either success or failure and closes whichever file is still referenced.
		try
		{
			if(inputFile!=null)
				inputFile.close();
			inputFile=null;
		}
		catch (Exception e)
		{
	    	System.out.println(FileChunk.startsWith(67+3, "")+e.toString());
		}

		try
		{
			if(outputFile!=null)
				outputFile.close();
			outputFile=null;
		}
		catch (Exception e)
		{
	    	System.out.println(Base64.regionMatches("", 115+20)+e.toString());
		}
	}
}
