/*
 * Scans MPEG-2 video bytes for 00 00 01 start-code prefixes and acts on the unit type in the
 * fourth byte. decodeConfigBytes parses a sequence header and its extension into
 * MPEG2CodecConfigInfo, and extractCodecBytes copies those units out of an RTP packet. The list
 * form of formatPacket splits a packet into one packet per picture with frame types, decode times
 * and presentation offsets. The boolean form only tags the first picture's type, and debugPacket
 * prints the start codes found. Throughout, picture_coding_type 1 gives frame type 1, 3 or 4 give
 * 3, and anything else leaves 2.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public static final int ff_mpeg2_aspect[][] = {{0, 1}, {0, 1}, {4, 3}, {16, 9}, {221, 100}}; // display aspect ratios; square samples keep the frame width
    
    public static final double ff_mpeg1_aspect[] = {
      0, 1, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157,
      0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015
    };
    
    /**
     * Rows are {numerator, denominator} indexed by the 4-bit frame_rate_index; row 0 has a zero
     * denominator and indices 9 to 15 fall past the table, so both leave the rate unset.
     */
    public static final int ff_frame_rate_tab[][] = {
      {0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}
    };

    static long lastValue = -1L;

	
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] buffer, int offset, int len)
	{
		MPEG2CodecConfigInfo mci = new MPEG2CodecConfigInfo();
		
		// Scanning goes on after a parsed header, so a later 00 00 01 B3 overwrites values taken
		// from an earlier one.
		for(int i=0; i<(len-5); i++)
		{		
			if((buffer[offset+i+0] == 0x00) &&
					(buffer[offset+i+1] == 0x00) &&
					(buffer[offset+i+2] == 0x01) &&
					(buffer[offset+i+3] == (byte)0xB3))
			{
				
				int bufLen = len-(i+4);
				if(bufLen <= 0)
					break;
				
				byte[] seqBuffer = new byte[bufLen];
				System.arraycopy(buffer, offset+i+4, seqBuffer, 0, seqBuffer.length);		
				BitReader br = new BitReader(seqBuffer);

				mci.frameWidth = br.getInt(12); //horizontal_size_value
				mci.frameHeight = br.getInt(12); //vertical_size_value
				mci.aspect_ratio_info = br.getInt(4); //aspect_ratio_info
				if(mci.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					mci.aspect_num = ff_mpeg2_aspect[mci.aspect_ratio_info][0];
					mci.aspect_den = ff_mpeg2_aspect[mci.aspect_ratio_info][1];
				}
				mci.frame_rate_index = br.getInt(4); //frame_rate_index
				if(mci.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[mci.frame_rate_index][1] > 0)
					mci.frameRate = (double)ff_frame_rate_tab[mci.frame_rate_index][0] / (double)ff_frame_rate_tab[mci.frame_rate_index][1];
				// Bits read so far are 12+12+4+4 = 32; these skips add 30 more, so without
				// matrices the header fills exactly 64 bits and each matrix adds 512, leaving the
				// extension below on a byte boundary.
				br.skip(18); //bit_rate_value
				br.skip(1); //marker_bit
				br.skip(10); //vbv_buffer_size_value
				br.skip(1); //constrained_parameters_flag

				if(br.getInt(1) > 0) //load_intra_quantizer_matrix
					br.skip(64*8); //intra_quantizer_matrix[64]
				if(br.getInt(1) > 0) //load_non_intra_quantizer_matrix
					br.skip(64*8); //non_intra_quantizer_matrix[64]
				
				// A header that uses up the copied bytes ends the whole scan, not just this match.
				if(br.remaining() <= 0)
					break;
				
				//sequence extension
				br.getInt(16); //extension_start_code, high bits
                // The 32-bit start code is read as two halves and only the low half is checked for
                // 0x01B5, so an extension counts only when it directly follows the header.
                if(br.getInt(16) == 0x1b5) //extension_start_code, low bits
                {
                	br.skip(4); //extension_start_code_identifier
                	mci.escx = br.getInt(1);
                	mci.profile = br.getInt(3);
                	mci.level = br.getInt(4);
                    mci.progressive = br.getInt(1) > 0; //progressive_sequence
                    br.skip(2); //chroma_format
                    int horiz_size_ext = br.getInt(2); //horiz_size_ext
                    // The 2-bit extensions become bits 12-13 of the size, e.g. a 12-bit width of
                    // 0x780 with extension 1 becomes 0x1780 = 6016.
                    if(horiz_size_ext > 0)
                    	mci.frameWidth |= (horiz_size_ext << 12);
                    int vert_size_ext = br.getInt(2); //vert_size_ext
                    if(vert_size_ext > 0)
                    	mci.frameHeight |= (vert_size_ext << 12);
                }
				
			}
		}

		// Display size starts as the coded size; with a usable ratio the width becomes
		// height*num/den in integer math, e.g. 576 with 221/100 gives 1272, while index 1 ({0, 1})
		// keeps the coded width.
		mci.displayWidth = mci.frameWidth;
		mci.displayHeight = mci.frameHeight;
		if(mci.aspect_num > 0 && mci.aspect_den > 0)
			mci.displayWidth = (mci.displayHeight * mci.aspect_num / mci.aspect_den);
		
		
		return mci;
	}
	
	/**
	 * Returns the sequence header plus the extension directly after it, concatenated in stream
	 * order, or null when there is no array or no sequence header. Units end at start codes whose
	 * fourth byte is 0x00, 0x01, 0xAF or 0xB0-0xBF; other start codes do not end a unit. It reads
	 * size bytes from toArray, so the array must be at least that long.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int size = rtpPacket.getSize();

		byte[] fullBuffer = rtpPacket.toArray();
		if (fullBuffer == null)
			return null;

		int sequenceStartCode = 0xB3;
		int extensionStartCode = 0xB5;
		boolean haveSequenceCode = false;
		int lastPos = -1;
		List<PacketFragment> seqBufferList = new ArrayList<PacketFragment>();
		int bufLength = 0;
		boolean haveSequence = false;
		
		// collect the sequence header and the extensions that directly follow it
		for (int i = 0; i < (size - 5); i++)
		{
			if ((fullBuffer[i + 0] == 0x00) &&
					(fullBuffer[i + 1] == 0x00) &&
					(fullBuffer[i + 2] == 0x01))
			{
				if ((fullBuffer[i + 3] & 0xF0) == 0xB0 || (fullBuffer[i + 3] == 0x00) || (fullBuffer[i + 3] == 0x01) || (fullBuffer[i + 3] == (byte)0xAF))
				{
					// The unit from the previous boundary lastPos to this one is now complete and
					// is judged here: a sequence header is always kept, an extension only when the
					// unit before it was a sequence header.
					if(lastPos >= 0)
					{
						if ((fullBuffer[lastPos + 0] == (byte)0x00) && (fullBuffer[lastPos + 1] == (byte)0x00) && (fullBuffer[lastPos + 2] == (byte)0x01))
						{
							if ((fullBuffer[lastPos + 3] == (byte)sequenceStartCode) || (fullBuffer[lastPos + 3] == (byte)extensionStartCode))
							{
								if(fullBuffer[lastPos + 3] == (byte)sequenceStartCode)
									haveSequence = true;
								
								if(fullBuffer[lastPos + 3] == (byte)sequenceStartCode || haveSequenceCode)
								{
									seqBufferList.add(new PacketFragment(fullBuffer, lastPos, i - lastPos));
									bufLength += i - lastPos;
								}
								
								// Cleared after an extension too, so from the units B3, B5, B5
								// only the header and the first extension are copied.
								haveSequenceCode = (fullBuffer[lastPos + 3] == (byte)sequenceStartCode);
							}
							else
							{
								haveSequenceCode = false;
							}
						}
					}
					lastPos = i;
				}
			}
		}
		if(lastPos >= 0)
		{
			if ((fullBuffer[lastPos + 0] == (byte)0x00) && (fullBuffer[lastPos + 1] == (byte)0x00) && (fullBuffer[lastPos + 2] == (byte)0x01))
			{
				if ((fullBuffer[lastPos + 3] == (byte)sequenceStartCode) || (fullBuffer[lastPos + 3] == (byte)extensionStartCode))
				{
					if(fullBuffer[lastPos + 3] == (byte)sequenceStartCode)
						haveSequence = true;
					
					if(fullBuffer[lastPos + 3] == (byte)sequenceStartCode || haveSequenceCode)
					{
						seqBufferList.add(new PacketFragment(fullBuffer, lastPos, size - lastPos));
						bufLength += size - lastPos;
					}
				}
			}
		}
		byte[] seqBuffer = null;
		if(!haveSequence || seqBufferList.size() < 1)
			return null;
		
		seqBuffer = new byte[bufLength];
		int pos = 0;
		Iterator<PacketFragment> iter = seqBufferList.iterator();
		while(iter.hasNext())
		{
			PacketFragment packetFragment = iter.next();
			System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), seqBuffer, pos, packetFragment.getLen());
			pos += packetFragment.getLen();
		}		
		return seqBuffer;
	}

	/**
	 * Prints to standard output the packet's timecode and offset, then the label and byte position
	 * of each start code in the map. The type of the last picture header found replaces a marker
	 * string via FLVUtils.frameTypeToString; with no picture header it stays 2.
	 */
	public static void debugPacket(RTPPacket rtpPacket)
	{

		int size = rtpPacket.getSize();
		int frameType = 2;
		
		byte[] fullBuffer = rtpPacket.toArray();

		if (fullBuffer == null)
			return;

		Map<Long, String> headerList = new HashMap<Long, String>();
		headerList.put(new Long(0x000001b7), Base64.regionMatches("", 45 * 55));
		headerList.put(new Long(0x000001b3), FileChunk.startsWith(101 + 54, ""));
		headerList.put(new Long(0x000001b8), FileChunk.startsWith(679 / 161, ""));
		headerList.put(new Long(0x00000100), Base64.regionMatches("", 182 / 56));
		headerList.put(new Long(0x00000101), FileChunk.startsWith(1 + 69, ""));
		headerList.put(new Long(0x000001af), FileChunk.startsWith(27 * 51, ""));
		headerList.put(new Long(0x000001b5), Base64.regionMatches("", 27 * 47));
		headerList.put(new Long(0x000001b2), FileChunk.startsWith(5 * 27, ""));

		StringBuffer strBuf = new StringBuffer();
		strBuf.append(FileChunk.startsWith(89 + 73, "") + rtpPacket.getTimecode() + FileChunk.startsWith(382 / 119, "") + rtpPacket.getTimeoffset() + Base64.regionMatches("", 25 * 35));
		for (int i = 0; i < (size - 3); i++)
		{
			long value = BufferUtils.byteArrayToLong(fullBuffer, i, 4);
			String typeStr = headerList.get(new Long(value));
			if (typeStr != null)
			{
				strBuf.append(typeStr + FileChunk.startsWith(39 + 79, "") + i + "\n");
			}
			
			if (fullBuffer[i + 0] == (byte)0x00 &&
					fullBuffer[i + 1] == (byte)0x00 &&
					fullBuffer[i + 2] == (byte)0x01 &&
					fullBuffer[i + 3] == (byte)0x00)
			{
				BitReader br = new BitReader(fullBuffer, i + 4, fullBuffer.length - (i + 4));
				br.skip(10); //temporal_reference
				int picture_coding_type = br.getInt(3); //picture_coding_type
				if(picture_coding_type == 1)
					frameType = 1;
				else if(picture_coding_type == 3 || picture_coding_type == 4)
					frameType = 3;
			}
		}

		strBuf.append(Base64.regionMatches("", 60 - -45));
		System.out.println(strBuf.toString().replace(Base64.regionMatches("", 949 / 189), FLVUtils.frameTypeToString(frameType)));
	}

	/**
	 * Splits a packet holding several pictures into one clone per picture, each pointing into
	 * fullBuffer through a PacketFragment. With exactly one picture the packet itself is returned,
	 * refilled as one fragment; with none, or a null array, the list is empty. Later pictures are
	 * timed one frame apart from timecodeBase in milliseconds.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket, long timecodeBase)
	{
		List<RTPPacket> packetList = new ArrayList<RTPPacket>();
		
		int size = rtpPacket.getSize();
		byte[] fullBuffer = rtpPacket.toArray();
		if(fullBuffer == null)
			return packetList;
		
		int framesPerSecond_numerator = 0;
		int framesPerSecond_denominator = 0;
		
		int frameCount = 0;
		int frameOffset = 0;
		int frameStartCode = 0x00;
		int sequenceStartCode = 0xB3;
		int sequenceStartCodeOffset = -1;
		
		int frameType = 2;

		// Stepping by 3 still finds every prefix, since some byte of any 00 00 01 lands on a
		// visited position; a visited 0x00 or 0x01 may be its first, second or third byte, so
		// windows at i, i-1 and i-2 are tried and i moves back to the match before i += 3 steps
		// past it.
		for (int i = 0; i < (size - 3); i+=3)
		{
			//If this byte may belong to a start code prefix, check for sync.
			//If not, step.
			if((fullBuffer[i+0] & 0xFF) <= 1)
			{
			
				//Check for sync preceeding (step back)
				boolean found = false;
				for(int j=0; j<=2; j++)
				{
					if(i>=j)
					{
						if (fullBuffer[i - j + 0] == (byte)0x00 &&
								fullBuffer[i - j + 1] == (byte)0x00 &&
								fullBuffer[i - j + 2] == (byte)0x01)
						{
							i-=j;
							found = true;
							break;
						}
					}
				}			
				
				if(found)
				{
					//Sequence start code: buffer the frame rate to calculate timecode offset
					if (fullBuffer[i + 0] == (byte)0x00 &&
							fullBuffer[i + 1] == (byte)0x00 &&
							fullBuffer[i + 2] == (byte)0x01 &&
							fullBuffer[i + 3] == (byte)sequenceStartCode)
					{
						if((size - i) >= 8)
						{
							// frame_rate_index follows 12+12+4 header bits, in the low nibble of
							// the fourth byte after the start code; e.g. 0x33 gives index 3, 25/1.
							int frame_rate_index = fullBuffer[i + 7] & 0x0F;
							if (frame_rate_index < ff_frame_rate_tab.length)
							{
								framesPerSecond_numerator = ff_frame_rate_tab[frame_rate_index][0];
								framesPerSecond_denominator = ff_frame_rate_tab[frame_rate_index][1];
							}
						}
							
						sequenceStartCodeOffset = i;
					}
					
					if (fullBuffer[i + 0] == (byte)0x00 &&
							fullBuffer[i + 1] == (byte)0x00 &&
							fullBuffer[i + 2] == (byte)0x01 &&
							fullBuffer[i + 3] == (byte)frameStartCode)
					{
						
						int newFrameType = 2;
						if((size - i) >= 6)
						{
							int picture_coding_type = (fullBuffer[i + 5] >> 3) & 0x07;//picture_coding_type
							if(picture_coding_type == 1)
								newFrameType = 1;
							else if(picture_coding_type == 3 || picture_coding_type == 4)
								newFrameType = 3;
						}
						
						frameCount++;
						// A new picture closes the previous one: the chunk up to here gets the
						// previous picture's type, still held in frameType until it is replaced
						// below.
						if(frameCount > 1)
						{
							//Split the current chunk.
							RTPPacket splitPacket = rtpPacket.clone();
							
							//Sequence header?
							if(sequenceStartCodeOffset >= 0)
							{
								// A sequence header seen since the last split becomes the chunk
								// start, so a header before the first picture travels with it;
								// e.g. a header at 0 and pictures at 20 and 100 give a first chunk
								// of bytes 0-99.
								frameOffset = sequenceStartCodeOffset;
								sequenceStartCodeOffset = -1;								
							}
							
							splitPacket.setFrameType(frameType);
							splitPacket.clearFragments();
							splitPacket.addFragment(new PacketFragment(fullBuffer, frameOffset, i-frameOffset));
							packetList.add(splitPacket);	
						}
						
						frameType = newFrameType;
						
						frameOffset = i;
						
					}			
				}//We have a frame/
			}//Possible sync.
		}		

		//Only one frame in this packet
		if(frameCount == 1)
		{
			rtpPacket.setFrameType(frameType);
			rtpPacket.clearFragments();
			rtpPacket.addFragment(new PacketFragment(fullBuffer, 0, size));
			packetList.add(rtpPacket);
		}			
		else if(frameCount > 1)
		{
			//Add out last frame as a new packet
			RTPPacket splitPacket = rtpPacket.clone();
			splitPacket.setFrameType(frameType);
			splitPacket.clearFragments();
			splitPacket.addFragment(new PacketFragment(fullBuffer, frameOffset, size-frameOffset));
			packetList.add(splitPacket);
			
			//Fix timecodes
			if(framesPerSecond_numerator <= 0 || framesPerSecond_denominator <= 0)
			{
				framesPerSecond_numerator = 25;
				framesPerSecond_denominator = 1;
			}
			
			//Work only with frames above 0 - frame 0 wil inherit from the current packet.
			int bCount = 0;
			// Walking backwards lets bCount hold the number of type-3 packets directly after the
			// current one. A type-3 packet shows at its decode time; any other is shown bCount+1
			// frames after its decode time when such packets follow. E.g. at 25 fps with types 1,
			// 2, 3, 3, packets 3 and 2 get offset 0, and packet 1 decodes at 40 ms and shows at
			// (1+2+1)*40 = 160 ms, an offset of 120.
			for(int pi=packetList.size()-1; pi>=1; pi--)
			{
				RTPPacket frameToAdjust = packetList.get(pi);
				int icurrentFrameType = frameToAdjust.getFrameType();
				long currentTimecode = timecodeBase + (pi * framesPerSecond_denominator * 1000) / framesPerSecond_numerator;
				long decodeTimecode = currentTimecode;
				if(icurrentFrameType == 3)
				{
					bCount++;
				}
				else
				{	
					currentTimecode = timecodeBase + ((pi + (bCount > 0 ? bCount+1 : 0)) * framesPerSecond_denominator * 1000) / framesPerSecond_numerator;
					bCount = 0;
				}
				
				frameToAdjust.setTimecodeMillis(decodeTimecode);
				frameToAdjust.setTimeoffset(currentTimecode-decodeTimecode);
			}
		}//Multiple frames.		

		return packetList;
	}

	public static boolean formatPacket(RTPPacket rtpPacket, byte[] rtpPacketBuffer)
	{
		int size = rtpPacket.getSize();
		byte[] fullBuffer = rtpPacket.toArray();
		if(fullBuffer == null)
			return false;
		
		
		int frameType = 2;
		
		for (int i = 0; i < (size - 5); i++)
		{
			if ((fullBuffer[i + 0] == (byte)0x00) &&
					(fullBuffer[i + 1] == (byte)0x00) &&
					(fullBuffer[i + 2] == (byte)0x01) &&
					(fullBuffer[i + 3] == (byte)0x00))
			{
				if((size - i) >= 6)
				{
					// Byte i+4 and the top two bits of byte i+5 hold temporal_reference, so the
					// coding type is bits 5-3 of byte i+5; e.g. 0x08 gives 1 and 0x18 gives 3.
					int picture_coding_type = (fullBuffer[i + 5] >> 3) & 0x07;//picture_coding_type
					if(picture_coding_type == 1)
						frameType = 1;
					else if(picture_coding_type == 3 || picture_coding_type == 4)
						frameType = 3;
				}
				break;
			}
		}
		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(fullBuffer, 0, size));
		
		return true;
	}


}
