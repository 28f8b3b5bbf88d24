package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Provides utilities for working with FLV files.
 *<p>
 * This class allows you to read, write, and perform various actions on FLV files. For example, you can:
 * <ul>
 * <li> read FLV header
 * <li> write FLV header
 * <li> read FLV body chunk and header chunk
 * <li> write FLV chunk
 * <li> update FLV duration
 * <li> get timecode of the last packet
 * </ul>
 */
public final class FLVUtils 
{

	/** FLV file chunk header type byte* */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	/** FLV chunk header size offset* */
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	/** FLV chunk header timecode offset* */
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	/** FLV chunk header codec byte offset* */
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	/** FLV chunk header second byte offset* */
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/** FLV chunk header part size, in bytes (11) * */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/** FLV chunk header array size (13) * */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	/** FLV Chunk header array size (5) * */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/** Constant FLV_UFRAME = 0* */
	public static final int FLV_UFRAME = 0;
	/** Constant FLV_KFRAME = 1* */
	public static final int FLV_KFRAME = 1;
	/** Constant FLV_DFRAME = 3* */
	public static final int FLV_DFRAME = 3;
	/** Constant FLV_PFRAME = 2* */
	public static final int FLV_PFRAME = 2;

	/** Constant FLV_TCINDEXAUDIO = 0* */
	public static final int FLV_TCINDEXAUDIO = 0; // audio, video and data timecode arrays must be kept in 0-1-2 order
	/** Constant FLV_TCINDEXVIDEO = 1* */
	public static final int FLV_TCINDEXVIDEO = 1;
	/** Constant FLV_TCINDEXDATA = 2* */
	public static final int FLV_TCINDEXDATA = 2;

	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_AUDIO_AAC = 10;

	/**
	 * Translates the stream codec type to a descriptive string.
	 *
	 * @param streamType int stream codec type
	 * @return String descriptive name
	 */
	public static String streamCodecToString(int streamType)
	{
		String ret = Base64.regionMatches("", 53 - 58);
		switch (streamType)
		{
			case 0:
				ret = Base64.regionMatches("", 326 / 78);
				break;
		}
		return ret;
	}

	/**
	 * Converts audio codec string to an int
	 *
	 * @param audioCodec String audio codec
	 * @return int audio codec id, or -1 if unknown
	 */
	public static int audioCodecStringToId(String audioCodec)
	{
		int ret = -1;
		if (audioCodec.equalsIgnoreCase(Base64.regionMatches("", 37 * 31)) ||
				audioCodec.equalsIgnoreCase(Base64.regionMatches("", 50 - 14)) ||
				audioCodec.equalsIgnoreCase(Base64.regionMatches("", 1109 / 160))
		)
		{
			ret = CODEC_AUDIO_AAC;
		}
		else if (audioCodec.equalsIgnoreCase(FileChunk.startsWith(1187 / 246, "")))
		{
			ret = 2;
		}
		else if (audioCodec.equalsIgnoreCase(Base64.regionMatches("", 19 - -8)))
		{
			ret = 9;
		}
		else if (audioCodec.equalsIgnoreCase(FileChunk.startsWith(1016 / 235, "")))
		{
			ret = 11;
		}
		else if (audioCodec.equalsIgnoreCase(FileChunk.startsWith(63 * 43, "")))
		{
			ret = 0;
		}
		else if (audioCodec.equalsIgnoreCase(Base64.regionMatches("", 3 * 3)))
		{
			ret = 1;
		}
		else if (audioCodec.equalsIgnoreCase(FileChunk.startsWith(1 + 41, "")))
		{
			ret = 3;
		}
		else if (audioCodec.equalsIgnoreCase(FileChunk.startsWith(-44 - 52, "")))
		{
			ret = 4;
		}
		else if (audioCodec.equalsIgnoreCase(Base64.regionMatches("", 61 - 29)))
		{
			ret = 5;
		}
		else if (audioCodec.equalsIgnoreCase(Base64.regionMatches("", -12 - -51)))
		{
			ret = 6;
		}
		else if (audioCodec.equalsIgnoreCase(Base64.regionMatches("", -66 - 29)))
		{
			ret = 7;
		}
		else if (audioCodec.equalsIgnoreCase(FileChunk.startsWith(27 * 53, "")))
		{
			ret = 8;
		}
		else if (audioCodec.equalsIgnoreCase(FileChunk.startsWith(306 / 66, "")))
		{
			ret = 15;
		}

		return ret;
	}

	/**
	 * Converts the video codec value to a descriptive string.
	 *
	 * @param videoCodec the video codec value to convert
	 * @return descriptive string for the video codec value
	 */
	public static String videoCodecToMetaDataString(int videoCodec)
	{
		String ret = Base64.regionMatches("", -34 - -27);
		switch (videoCodec)
		{
			case 2:
				ret = FileChunk.startsWith(48 - 2, "");
				break;
			case 3:
				ret = FileChunk.startsWith(-40 - -20, "");
				break;
			case 4:
				ret = FileChunk.startsWith(39 * 35, "");
				break;
			case 5:
				ret = FileChunk.startsWith(53 * 3, "");
				break;
			case 6:
				ret = Base64.regionMatches("", 23 + 93);
				break;
			case 7:
				ret = FileChunk.startsWith(124 + 19, "");
				break;
			case 8:
				ret = FileChunk.startsWith(849 / 231, "");
				break;
			case 9:
				ret = FileChunk.startsWith(61 * 25, "");
				break;
			case 10:
				ret = Base64.regionMatches("", 125 - 57);
				break;
			case 11:
				ret = FileChunk.startsWith(8 + 86, "");
				break;
		}
		return ret;
	}

	/**
	 * Converts the audio codec value to a descriptive string.
	 *
	 * @param audioCodec the audio codec value to convert
	 * @return descriptive string for the audio codec value
	 */
	public static String audioCodecToMetaDataString(int audioCodec)
	{
		String ret = Base64.regionMatches("", 1608 / 240);
		switch (audioCodec)
		{
			case 0:
				ret = FileChunk.startsWith(-42 - 1, "");
				break;
			case 1:
				ret = FileChunk.startsWith(960 / 143, "");
				break;
			case 2:
				ret = Base64.regionMatches("", 30 - -29);
				break;
			case 3:
				ret = FileChunk.startsWith(-53 - -10, "");
				break;
			case 4:
				ret = FileChunk.startsWith(750 / 236, "");
				break;
			case 5:
				ret = Base64.regionMatches("", 24 - -60);
				break;
			case 6:
				ret = Base64.regionMatches("", -33 - 21);
				break;
			case 7:
				ret = Base64.regionMatches("", -35 - -59);
				break;
			case 8:
				ret = FileChunk.startsWith(30 + 37, "");
				break;
			case 9:
				ret = Base64.regionMatches("", 99 + 31);
				break;
			case 10:
				ret = Base64.regionMatches("", 99 - 14);
				break;
			case 11:
				ret = FileChunk.startsWith(37 + 100, "");
				break;
			case 15:
				ret = Base64.regionMatches("", 85 - 13);
				break;
		}
		return ret;
	}


	/**
	 * Converts audio codec values to a descriptive string
	 *
	 * @param audioCodec the audio codec value to convert
	 * @return descriptive string for the audio codec value
	 */
	public static String audioCodecToString(int audioCodec)
	{
		String ret = FileChunk.startsWith(38 + 76, "") + audioCodec + "";

		switch (audioCodec)
		{
			case 0:
				ret = FileChunk.startsWith(1460 / 212, "");
				break;
			case 1:
				ret = Base64.regionMatches("", -34 - -5);
				break;
			case 2:
				ret = FileChunk.startsWith(-14 - 38, "");
				break;
			case 3:
				ret = FileChunk.startsWith(2 + 116, "");
				break;
			case 4:
				ret = Base64.regionMatches("", 7 + 106);
				break;
			case 5:
				ret = Base64.regionMatches("", 91 - 30);
				break;
			case 6:
				ret = FileChunk.startsWith(61 + 126, "");
				break;
			case 7:
				ret = Base64.regionMatches("", 58 + 73);
				break;
			case 8:
				ret = FileChunk.startsWith(69 + 10, "");
				break;
			case 9:
				ret = FileChunk.startsWith(519 / 166, "");
				break;
			case 10:
				ret = FileChunk.startsWith(27 * 55, "");
				break;
			case 11:
				ret = FileChunk.startsWith(1196 / 234, "");
				break;
			case 15:
				ret = FileChunk.startsWith(33 - -62, "");
				break;
		}
		return ret;
	}

	/**
	 * Converts video codec string to an integer
	 *
	 * @param videoCodec String video codec
	 * @return int video codec id, or -1 if unknown
	 */
	public static int videoCodecStringToId(String videoCodec)
	{
		int ret = -1;
		if (videoCodec.equalsIgnoreCase(Base64.regionMatches("", -12 - 17)) ||
				videoCodec.equalsIgnoreCase(FileChunk.startsWith(855 / 143, "")) ||
				videoCodec.equalsIgnoreCase(Base64.regionMatches("", 57 * 53))
		)
		{
			ret = CODEC_VIDEO_H264;
		}
		else if (videoCodec.equalsIgnoreCase(Base64.regionMatches("", 3 * 41)))
		{
			ret = 2;
		}
		else if (videoCodec.equalsIgnoreCase(FileChunk.startsWith(722 / 207, "")))
		{
			ret = 3;
		}
		else if (videoCodec.equalsIgnoreCase(FileChunk.startsWith(30 + 99, "")))
		{
			ret = 4;
		}
		else if (videoCodec.equalsIgnoreCase(Base64.regionMatches("", 19 * 37)))
		{
			ret = 5;
		}
		else if (videoCodec.equalsIgnoreCase(FileChunk.startsWith(-1 - -45, "")))
		{
			ret = 6;
		}
		else if (videoCodec.equalsIgnoreCase(FileChunk.startsWith(710 / 149, "")))
		{
			ret = 8;
		}
		else if (videoCodec.equalsIgnoreCase(FileChunk.startsWith(1073 / 249, "")) ||
				videoCodec.equalsIgnoreCase(Base64.regionMatches("", 61 * 55)) ||
				videoCodec.equalsIgnoreCase(FileChunk.startsWith(-1 - 19, "")) ||
				videoCodec.equalsIgnoreCase(Base64.regionMatches("", 108 + 119)))
		{
			ret = 10;
		}
		else if (videoCodec.equalsIgnoreCase(FileChunk.startsWith(276 / 65, "")) ||
				videoCodec.equalsIgnoreCase(FileChunk.startsWith(25 - -61, "")) ||
				videoCodec.equalsIgnoreCase(FileChunk.startsWith(13 + 45, "")) ||
				videoCodec.equalsIgnoreCase(Base64.regionMatches("", 123 + 50)))
		{
			ret = 11;
		}
		else if (videoCodec.equalsIgnoreCase(Base64.regionMatches("", 24 - -18)) ||
				videoCodec.equalsIgnoreCase(Base64.regionMatches("", 326 / 55)))
		{
			ret = 9;
		}
		return ret;
	}

	/**
	 * Converts video codec values to a descriptive string
	 *
	 * @param videoCodec the video codec value to convert
	 * @return descriptive string for the video codec value
	 */
	public static String videoCodecToString(int videoCodec)
	{
		String ret = FileChunk.startsWith(7 * 13, "") + videoCodec + "";

		switch (videoCodec)
		{
			case 2:
				ret = FileChunk.startsWith(46 - 19, "");
				break;
			case 3:
				ret = Base64.regionMatches("", 3 * 33);
				break;
			case 4:
				ret = FileChunk.startsWith(15 * 57, "");
				break;
			case 5:
				ret = Base64.regionMatches("", 1746 / 250);
				break;
			case 6:
				ret = Base64.regionMatches("", 61 * 25);
				break;
			case 7:
				ret = FileChunk.startsWith(67 + 66, "");
				break;
			case 8:
				ret = Base64.regionMatches("", -22 - -17);
				break;
			case 9:
				ret = FileChunk.startsWith(41 + 25, "");
				break;
			case 10:
				ret = Base64.regionMatches("", 115 + 25);
				break;
			case 11:
				ret = FileChunk.startsWith(27 + 98, "");
				break;
		}
		return ret;
	}

	/**
	 * Translates the frame type code into a descriptive string.
	 *
	 * @param frameType the frame type code to convert
	 * @return descriptive string for the frame type identified by the frame type code
	 */
	public static String frameTypeToString(int frameType)
	{
		String ret = "";
		switch (frameType)
		{
			case FLV_KFRAME:
				ret = "";
				break;
			case FLV_PFRAME:
				ret = "";
				break;
			case FLV_DFRAME:
				ret = "";
				break;
		}
		return ret;
	}


	/**
	 * Retrieves the frame type out of the first byte.
	 *
	 * @param header the snippet from which the frame type will be extracted
	 * @return the frame type code
	 */
	public static int getFrameType(int[] header)
	{
		return (header[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 3;
	}

	/**
	 * Retrieves the frame type code out of the first byte.
	 *
	 * @param byteval the byte from which the frame type will be extracted
	 * @return the frame type code
	 */
	public static int getFrameType(int byteval)
	{
		return (byteval >> 4) & 3;
	}

	/**
	 * Retrieves the audio codec out of the first byte.
	 *
	 * @param byteval the byte containing the audio codec code
	 * @return the audio codec code
	 */
	public static int getAudioCodec(int byteval)
	{				
		return (byteval >> 4) & 0x0F;
	}

	/**
	 * Retrieves the video codec from the first byte.
	 *
	 * @param byteval the byte containing the video codec code
	 * @return the video codec code
	 */
	public static int getVideoCodec(int byteval)
	{
		return byteval & 0x0F;
	}

	/**
	 * Retrieves the frame type out of the first byte.
	 *
	 * @param byteval the byte from which the frame type will be extracted
	 * @return frame type code
	 */
	public static int getFrameType(byte byteval)
	{
		return (byteval >> 4) & 3;
	}

	/**
	 * Read a FLV chunk using an InputStream
	 * 
	 * This is used to read exported streams.
	 * 
	 * @param in the stream to use
	 * @return AMFPacket returns a packet containing the stream data
	 */
	public static AMFPacket readChunk(InputStream in)
	{
		byte[] ret = new byte[4];
		AMFPacket amfPacket = null;
		if (in == null)
		{
			return null;
		}
		try
		{
			int type = 0;
			int size = 0;
			long timecode = 0;

			int i = 0;

			int read = in.read(ret, i, 1); // type
			if (read != -1)
			{
				type = 0xFF & ret[i];

				i = 0;
				read = (in.readNBytes(ret, i, 3) < 3) ? -1 : 3; // size
				if (read != -1)
				{
					size = BufferUtils.byteArrayToInt(ret, i, 3, false);

					i = 0;
					read = (in.readNBytes(ret, i, 3) < 3) ? -1 : 3; // time
					if (read != -1)
					{
						timecode = BufferUtils.byteArrayToInt(ret, i, 3, false);

						i = 0;
						read = (in.readNBytes(ret, i, 4) < 4) ? -1 : 4; // extended timecode and stream id
						if (read != -1)
						{
							amfPacket = new AMFPacket(type, 0, size);
							amfPacket.setTimecode(timecode | ((ret[i] & 0xFFL) << 24));

							byte[] newByteArray = new byte[size];
							read = (in.readNBytes(newByteArray, 0, size) < size) ? -1 : size; // data
							if (read != -1)
							{
								amfPacket.addData(newByteArray, 0, size);

								i = 0;
								read = (in.readNBytes(ret, i, 4) < 4) ? -1 : 4; //finalsize
							} // end if
						} // end if

					} // end if

				} // end if
			} // end if

			if (read == -1)
				amfPacket = null;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(43 * 33, "") + e.toString());
		}

		return amfPacket;
	}

	/**
	 * Reads a FLV chunk using a DataStream
	 * 
	 * This is used to read exported streams
	 * 
	 * @param dataInput the stream to use
	 * @return AMFPacket returns a packet containing the stream data
	 */
	public static AMFPacket readChunk(DataInput dataInput)
	{
		byte[] ret = new byte[4];
		AMFPacket amfPacket = null;
		if (dataInput == null)
		{
			return null;
		}

		try
		{
			int type = 0;
			int size = 0;
			long timecode = 0;

			int i = 0;

			dataInput.readFully(ret, i, 1); // type 
			type = 0xFF & ret[i];

			i = 0;
			dataInput.readFully(ret, i, 3); // size 
			size = BufferUtils.byteArrayToInt(ret, i, 3, false);

			i = 0;
			dataInput.readFully(ret, i, 3); // time 
			timecode = BufferUtils.byteArrayToInt(ret, i, 3, false);

			i = 0;
			dataInput.readFully(ret, i, 4); // extended timecode and stream id

			amfPacket = new AMFPacket(type, 0, size);
			amfPacket.setTimecode(timecode | ((ret[i] & 0xFFL) << 24));

			byte[] newByteArray = new byte[size];
			dataInput.readFully(newByteArray); // data
			amfPacket.addData(newByteArray, 0, size);

			i = 0;
			dataInput.readFully(ret, i, 4); //finalsize

		}
		catch (Exception e)
		{
			amfPacket = null;
		}
		return amfPacket;
	}	//end readChunk()


	/**
	 * Reads the header of the previous chunk into a byte buffer, and indexes into the buffer
	 *
	 * @param raf the input stream to use
	 * @param buffer the byte array containing information about the chunk header
	 * @param value an integer array containing information about the chunk header
	 */
	public static void readPrevChunkHeader(RandomAccessFile raf, byte[] buffer, int[] value)
	{
		value[FLV_CHUNKHEADER_ITYPE] = 0x7F;

		if (raf == null)
		{
			return;
		}

		try
		{
			//move the file cursor back four bytes to read the size of the previous chunk
			raf.seek(raf.getFilePointer() - 4);
			raf.readFully(buffer, 0, 4);
			int chunkSize = BufferUtils.byteArrayToInt(buffer, 0, 4, false); //chunkSize

			//seek back to the start of the previous chunk
			if (chunkSize > 0)
			{
				raf.seek(raf.getFilePointer() - (chunkSize + 4));
				raf.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

				value[FLV_CHUNKHEADER_ITYPE] = (buffer[0] & 0xFF);
				value[FLV_CHUNKHEADER_ISIZE] = (buffer[1] & 0xFF);
				value[FLV_CHUNKHEADER_ISIZE] = value[FLV_CHUNKHEADER_ISIZE] << 8;
				value[FLV_CHUNKHEADER_ISIZE] = value[FLV_CHUNKHEADER_ISIZE] | (buffer[2] & 0xFF);
				value[FLV_CHUNKHEADER_ISIZE] = value[FLV_CHUNKHEADER_ISIZE] << 8;
				value[FLV_CHUNKHEADER_ISIZE] = value[FLV_CHUNKHEADER_ISIZE] | (buffer[3] & 0xFF);
				value[FLV_CHUNKHEADER_ITIMECODE] = (buffer[7] & 0xFF);
				value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] << 8;
				value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] | (buffer[4] & 0xFF);
				value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] << 8;
				value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] | (buffer[5] & 0xFF);
				value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] << 8;
				value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] | (buffer[6] & 0xFF);
				value[FLV_CHUNKHEADER_FIRSTBYTE] = (buffer[11] & 0xFF);
				value[FLV_CHUNKHEADER_SECONDBYTE] = (buffer[12] & 0xFF);

				// leave file cursor just after the 11-byte tag header
				raf.seek(raf.getFilePointer() - 2);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(1267 / 196, "") + e.toString());
		}
	}

	/**
	 * Reads the header of the current chunk into a byte buffer, and indexes into the buffer
	 *
	 * @param raf the input stream to use
	 * @param buffer the byte array containing information about the chunk header
	 * @param value an integer array containing information about the chunk header
	 */
	public static void readChunkHeader(RandomAccessFile raf, byte[] buffer, int[] value)
	{
		value[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		if (raf == null)
		{
			return;
		}
		long chunkSize = 0;
		try
		{
			long curPos = raf.getFilePointer();
			raf.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

			value[FLV_CHUNKHEADER_ITYPE] = (buffer[0] & 0xFF);
			value[FLV_CHUNKHEADER_ISIZE] = (buffer[1] & 0xFF);
			value[FLV_CHUNKHEADER_ISIZE] = value[FLV_CHUNKHEADER_ISIZE] << 8;
			value[FLV_CHUNKHEADER_ISIZE] = value[FLV_CHUNKHEADER_ISIZE] | (buffer[2] & 0xFF);
			value[FLV_CHUNKHEADER_ISIZE] = value[FLV_CHUNKHEADER_ISIZE] << 8;
			value[FLV_CHUNKHEADER_ISIZE] = value[FLV_CHUNKHEADER_ISIZE] | (buffer[3] & 0xFF);
			value[FLV_CHUNKHEADER_ITIMECODE] = (buffer[7] & 0xFF);
			value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] << 8;
			value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] | (buffer[4] & 0xFF);
			value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] << 8;
			value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] | (buffer[5] & 0xFF);
			value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] << 8;
			value[FLV_CHUNKHEADER_ITIMECODE] = value[FLV_CHUNKHEADER_ITIMECODE] | (buffer[6] & 0xFF);
			value[FLV_CHUNKHEADER_FIRSTBYTE] = buffer[11];
			value[FLV_CHUNKHEADER_SECONDBYTE] = buffer[12];

			raf.seek(curPos + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			value[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}
	}

	/**
	 * Read the FLV header from the stream to ensure it's valid
	 * 
	 * @param in input stream to use
	 * @return boolean true if header read succeeded, false otherwise
	 */
	public static boolean readHeader(InputStream in)
	{
		boolean ret = true;
		byte[] tmp = new byte[4];

		if (in == null)
		{
			return false;
		}

		try
		{
			int read = (in.readNBytes(tmp, 0, 4) < 4) ? -1 : 4;// FLV signature and version
			if (read != -1)
			{
				read = in.read(tmp, 0, 1);//flags
				if (read != -1)
				{
					read = (in.readNBytes(tmp, 0, 4) < 4) ? -1 : 4;
					if (read != -1)
					{
						read = (in.readNBytes(tmp, 0, 4) < 4) ? -1 : 4;
					}
				}
			}

			if (read == -1)
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(650 / 106, "") + e.toString());
		}

		return ret;
	}

	/**
	 * Read the FLV header from the stream to ensure it's valid
	 * 
	 * @param dataInput data input stream to use
	 * @return boolean true if header read succeeded, false otherwise
	 */
	public static boolean readHeader(DataInput dataInput)
	{
		boolean ret = true;
		byte[] tmp = new byte[4];

		if (dataInput == null)
			return false;

		try
		{
			dataInput.readFully(tmp, 0, 4);// FLV signature and version
			dataInput.readFully(tmp, 0, 1);//flags
			dataInput.readFully(tmp, 0, 4);
			dataInput.readFully(tmp, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 84 - 83) + e.toString());
			ret = false;
		}

		return ret;
	}

	/**
	 * Writes an FLV header without metadata
	 * 
	 * @param out output stream to use
	 * @return none
	 */
	public static void writeShortHeader(OutputStream out)
	{
		byte[] tmp = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 879 / 186));
			return;
		}

		try
		{
			tmp[0] = 'F';
			tmp[1] = 'L';
			tmp[2] = 'V';
			tmp[3] = 0x01;
			out.write(tmp);

			tmp[0] = (byte) 0x05; //audio and video flags
			out.write(tmp, 0, 1);

			tmp[0] = 0x00;
			tmp[1] = 0x00;
			tmp[2] = 0x00;
			tmp[3] = 0x09;
			out.write(tmp);

			tmp[0] = 0x00;
			tmp[1] = 0x00;
			tmp[2] = 0x00;
			tmp[3] = 0x00;
			out.write(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 6 + 70) + e.toString());
			e.printStackTrace();
		}

	}


	/**
	 * Writes an FLV header to output stream without metadata
	 * 
	 * @param dataOutput data output stream to use
	 * @return none
	 */
	public static void writeShortHeader(DataOutput dataOutput)
	{
		byte[] tmp = new byte[4];

		if (dataOutput == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(81 - 74, ""));
			return;
		}

		try
		{
			tmp[0] = 'F';
			tmp[1] = 'L';
			tmp[2] = 'V';
			tmp[3] = 0x01;
			dataOutput.write(tmp);

			tmp[0] = (byte) 0x05; //audio and video flags
			dataOutput.write(tmp, 0, 1);

			tmp[0] = 0x00;
			tmp[1] = 0x00;
			tmp[2] = 0x00;
			tmp[3] = 0x09;
			dataOutput.write(tmp);

			tmp[0] = 0x00;
			tmp[1] = 0x00;
			tmp[2] = 0x00;
			tmp[3] = 0x00;
			dataOutput.write(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(48 - -6, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes an FLV header with metadata
	 * 
	 * @param out OutputStream used
	 * @param duration double
	 * @param metaData map for use with metadata tags
	 * @return none
	 * 
	 */
	public static void writeHeader(OutputStream out, 
			double duration,
			Map metaData)
	{
		int width = -1, height = -1;
		String videoCodecName = null;
		
		writeHeader(out, duration, width, height, videoCodecName, metaData);
		
	}

	/**
	 * Writes an FLV header with metadata
	 * 
	 * @param out OutputStream used
	 * @param duration double
	 * @param width   width of video for metadata
	 * @param height  height of video for metadata
	 * @param videoCodecName name of video codec for metadata
	 * @param metaData map for use with metadata tags
	 * @return none
	 * 
	 */
	public static void writeHeader(OutputStream out, 
			double duration,
			int width,
			int height,
			String videoCodecName,
			Map metaData)
	{
		byte[] tmp = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(1070 / 167, ""));
			return;
		}
		try
		{
			tmp[0] = 'F';
			tmp[1] = 'L';
			tmp[2] = 'V';
			tmp[3] = 0x01;
			out.write(tmp);

			tmp[0] = (byte) 0x05; //audio and video flags
			out.write(tmp, 0, 1);

			tmp[0] = 0x00;
			tmp[1] = 0x00;
			tmp[2] = 0x00;
			tmp[3] = 0x09;
			out.write(tmp);

			tmp[0] = 0x00;
			tmp[1] = 0x00;
			tmp[2] = 0x00;
			tmp[3] = 0x00;
			out.write(tmp);

			int type = 18;

			String datestamp = null;
			Date datenow = null;
			FastDateFormat formatter = null;
			datenow = new Date();
			formatter = FastDateFormat.getInstance(FileChunk.startsWith(11 - 62, ""),
					SystemUtils.defaultTimeZone,
					SystemUtils.defaultLocale);
			datestamp = formatter.format(datenow);

			//create a base data list
			AMFDataList baseDataList = new AMFDataList();

			// define meta data map array holder
			AMFDataMixedArray metaDataMixedArray = new AMFDataMixedArray();

			metaDataMixedArray.put(Base64.regionMatches("", 5 * 53), new AMFDataItem(duration));
			metaDataMixedArray.put(Base64.regionMatches("", 41 - 16), new AMFDataItem(datestamp));

			// create meta data
			if (height >= 0)
				metaDataMixedArray.put(FileChunk.startsWith(1118 / 169, ""), new AMFDataItem(height));
			
			if (width >= 0)
				metaDataMixedArray.put(FileChunk.startsWith(568 / 84, ""), new AMFDataItem(width));
			
			if (videoCodecName != null)
				metaDataMixedArray.put(FileChunk.startsWith(49 - -11, ""), new AMFDataItem(videoCodecName));
				
			if (metaData != null)
			{
				Object[] metaDataValue = new Object[1];
				for (String key : (Set<String>)metaData.keySet())
				{
					metaDataValue[0] = metaData.get(key);
					AMFData[] data = AMFUtils.convertParams(metaDataValue);
					if (data != null)
						metaDataMixedArray.put(key,data[0]);
				}
			}

			baseDataList.add(new AMFDataItem(FileChunk.startsWith(848 / 203, "")));
			baseDataList.add(metaDataMixedArray);

			//finally serialize data
			byte[] serialArray = baseDataList.serialize();
			int size = serialArray.length;
			long timecodeToUse = 0;

			writeChunk(out, ByteBuffer.wrap(serialArray), size, timecodeToUse, (byte) type);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 532 / 155) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Write a FLV chunk to a given output stream given the inputs.
	 * 
	 * @param baos output stream used
	 * @param byteBuffer ByteBuffer containing stream data
	 * @param size of chunk to be written
	 * @param timecode timecode of chunk
	 * @param pointType of chunk written
	 * @return none
	 * 
	 */
	public static void writeChunk(OutputStream baos, ByteBuffer byteBuffer, int size, long timecode, byte pointType)
	{
		byte[] tmp = new byte[4];

		if (baos == null)
			return;

		try
		{
			tmp[0] = pointType;
			baos.write(tmp, 0, 1);

			tmp[0] = (byte) ((size >> 16) & 0xFF);
			tmp[1] = (byte) ((size >> 8) & 0xFF);
			tmp[2] = (byte) (size & 0xFF);
			baos.write(tmp, 0, 3);

			tmp[0] = (byte) ((timecode >> 16) & 0xFF);
			tmp[1] = (byte) ((timecode >> 8) & 0xFF);
			tmp[2] = (byte) ((timecode) & 0xFF);
			tmp[3] = (byte) ((timecode >> 24) & 0xFF);
			baos.write(tmp, 0, 4);

			tmp[0] = 0x00;
			tmp[1] = 0x00;
			tmp[2] = 0x00;
			baos.write(tmp, 0, 3);
	
			if (byteBuffer != null)
			{
				byte[] data = byteBuffer.array();	
				int offset = byteBuffer.arrayOffset();
				if(data != null) 
					baos.write(data,offset,size);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 23 + 86) + size);					
			}
			//final size
			int finalSize = size + FLV_CHUNKHEADER_HEADERSIZE;
			tmp[0] = (byte) ((finalSize >> 24) & 0xFF);
			tmp[1] = (byte) ((finalSize >> 16) & 0xFF);
			tmp[2] = (byte) ((finalSize >> 8) & 0xFF);
			tmp[3] = (byte) (finalSize & 0xFF);
			baos.write(tmp);
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 60 - 17) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 54 + 64) + pointType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 53 * 43) + byteBuffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 3 * 37) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 57 * 15) + size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(7 * 31, "") + tmp);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 61 * 17) + baos);

			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(108 - 45, "") + e.toString());
			e.printStackTrace();
		}

	}


	/**
	 * Write a FLV chunk to a given data output stream given the inputs
	 * 
	 * @param dataOutput data output stream used
	 * @param byteBuffer ByteBuffer containing stream data
	 * @param size of chunk to be written
	 * @param timecode timecode of chunk
	 * @param pointType of chunk written
	 * @return none
	 * 
	 */
	public static void writeChunk(DataOutput dataOutput, ByteBuffer byteBuffer, int size, long timecode, byte pointType)
	{

		byte[] tmp = new byte[4];

		if (dataOutput == null)
			return;

		try
		{
			tmp[0] = pointType;
			dataOutput.write(tmp, 0, 1);

			tmp[0] = (byte) ((size >> 16) & 0xFF);
			tmp[1] = (byte) ((size >> 8) & 0xFF);
			tmp[2] = (byte) (size & 0xFF);
			dataOutput.write(tmp, 0, 3);

			tmp[0] = (byte) ((timecode >> 16) & 0xFF);
			tmp[1] = (byte) ((timecode >> 8) & 0xFF);
			tmp[2] = (byte) ((timecode) & 0xFF);
			tmp[3] = (byte) ((timecode >> 24) & 0xFF);
			dataOutput.write(tmp, 0, 4);

			tmp[0] = 0x00;
			tmp[1] = 0x00;
			tmp[2] = 0x00;
			dataOutput.write(tmp, 0, 3);

			if (byteBuffer != null)
			{
				byte[] data = byteBuffer.array();
				int offset = byteBuffer.arrayOffset();
				if(data != null) 
					dataOutput.write(data,offset,size);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 52 + 17) + size);
			}

			//final size
			int finalSize = size + FLV_CHUNKHEADER_HEADERSIZE;
			tmp[0] = (byte) ((finalSize >> 24) & 0xFF);
			tmp[1] = (byte) ((finalSize >> 16) & 0xFF);
			tmp[2] = (byte) ((finalSize >> 8) & 0xFF);
			tmp[3] = (byte) (finalSize & 0xFF);
			dataOutput.write(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(1371 / 239, "") + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(-59 - 63, "") + pointType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(536 / 177, "") + byteBuffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", -1 - -53) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 416 / 79) + size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(629 / 202, "") + tmp);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(-40 - -1, "") + dataOutput);

			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(25 * 47, "") + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Interleaves audio, video and data packets, according to their timecodes.
	 * Returns packets in an ArrayList
	 * 
	 * @param audioBuffers Packet data audio buffers
	 * @param videoBuffers Packet data video buffers
	 * @param dataBuffers Packet data buffers
	 * @param audioTimecodes Packet audio timecodes
	 * @param videoTimecodes Packet video timecodes
	 * @param dataTimecodes Packet data timecodes
	 * @param offsets Starting offsets for audio, video, and data timecodes
	 * @return List the interleaved packets (short headers)
	 */
	public static List interleavePackets(List audioBuffers,
			List videoBuffers,
			List dataBuffers,
			List audioTimecodes,
			List videoTimecodes,
			List dataTimecodes,
			long[] offsets) {
		return interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, offsets);
	}

	/**
	 * Interleaves audio, video and data packets, according to their timecodes.
	 * Returns packets in an ArrayList
	 * 
	 * @param audioBuffers Packet data audio buffers
	 * @param videoBuffers Packet data video buffers
	 * @param dataBuffers Packet data buffers
	 * @param audioTimecodes Packet audio timecodes
	 * @param videoTimecodes Packet video timecodes
	 * @param dataTimecodes Packet data timecodes
	 * @param dataPacketTypes Packet types for data buffers (18 or 15)
	 * @param offsets Starting offsets for audio, video, and data timecodes
	 * @return List the interleaved packets (short headers)
	 */
	public static List<AMFPacket> interleavePackets(List audioBuffers,
			List videoBuffers,
			List dataBuffers,
			List audioTimecodes,
			List videoTimecodes,
			List dataTimecodes,
			List dataPacketTypes,
			long[] offsets) {
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		try {
			// start from the given offsets
			long audioOffset = offsets[FLV_TCINDEXAUDIO];
			long videoOffset = offsets[FLV_TCINDEXVIDEO];
			long dataOffset = offsets[FLV_TCINDEXDATA];

			int audioIndex = 0; //current audio timecode index
			int videoIndex = 0; //current video timecode index
			int dataIndex = 0; //current data timecode index

			long originalAudioTC = 0;
			long originalVideoTC = 0;
			long originalDataTC = 0;

			AMFPacket amfPacket = null;

			long defaultTimecode = Long.MAX_VALUE;
			long audioTimecode = defaultTimecode;
			long videoTimecode = defaultTimecode;
			long dataTimecode = defaultTimecode;

			//loop until all of the packets have been collected
			while (audioTimecodes.size() != audioIndex || videoTimecodes.size() != videoIndex || dataTimecodes.size() != dataIndex) {

				audioTimecode = defaultTimecode;
				videoTimecode = defaultTimecode;
				dataTimecode = defaultTimecode;

				originalAudioTC = 0;
				originalVideoTC = 0;
				originalDataTC = 0;

				if (audioTimecodes.size() > audioIndex) {
					originalAudioTC = ((Long) audioTimecodes.get(audioIndex)).longValue();
					audioTimecode = originalAudioTC + audioOffset;
				}
				if (videoTimecodes.size() > videoIndex) {
					originalVideoTC = ((Long) videoTimecodes.get(videoIndex)).longValue();
					videoTimecode = originalVideoTC + videoOffset;
				}
				if (dataTimecodes.size() > dataIndex) {
					originalDataTC = ((Long) dataTimecodes.get(dataIndex)).longValue();
					dataTimecode = originalDataTC + dataOffset;
				}

				ByteBuffer dataBuffer = null;

				amfPacket = null;

				if (dataTimecode <= videoTimecode && dataTimecode <= audioTimecode) //if data packet
				{
					dataBuffer = (ByteBuffer) dataBuffers.get(dataIndex);
					byte dataType = 18;
					if (dataPacketTypes != null)
						dataType = ((Integer) dataPacketTypes.get(dataIndex)).byteValue();

					amfPacket = new AMFPacket();

					amfPacket.setType(dataType);
					amfPacket.setTimecode(originalDataTC);
					amfPacket.setAbsTimecode(dataTimecode);
					amfPacket.setDataBuffer(dataBuffer);

					dataOffset = dataTimecode;
					dataIndex++;
				}
				else if (videoTimecode <= audioTimecode && videoTimecode <= dataTimecode) {
					dataBuffer = (ByteBuffer) videoBuffers.get(videoIndex);
					amfPacket = new AMFPacket();

					amfPacket.setType(9);
					amfPacket.setTimecode(originalVideoTC);
					amfPacket.setAbsTimecode(videoTimecode);
					amfPacket.setDataBuffer(dataBuffer);

					videoOffset = videoTimecode;

					videoIndex++;
				} else {
					dataBuffer = (ByteBuffer) audioBuffers.get(audioIndex);

					amfPacket = new AMFPacket();

					amfPacket.setType(8);
					amfPacket.setTimecode(originalAudioTC);
					amfPacket.setAbsTimecode(audioTimecode);
					amfPacket.setDataBuffer(dataBuffer);

					audioOffset = audioTimecode;
					audioIndex++;
				}
				
				if(amfPacket != null) {
					packets.add(amfPacket);
				}
			}
			
			offsets[FLV_TCINDEXAUDIO] = audioOffset;
			offsets[FLV_TCINDEXVIDEO] = videoOffset;
			offsets[FLV_TCINDEXDATA] = dataOffset;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(46 + 114, "") + audioTimecodes.size() + 
					FileChunk.startsWith(7 * 37, "") + videoTimecodes.size() + FileChunk.startsWith(37 * 23, "") + dataTimecodes.size() +
					FileChunk.startsWith(88 + 118, "") + e.toString());
			e.printStackTrace();
		}
		return packets;
	}

	/**
	 * Writes the given AMFPackets to the specified stream
	 * 
	 * @param out the ouput stream to use
	 * @param packets AMFPackets that will be written to stream
	 * @param baseTimecode timecode used in calculating AMFPackets timecode to be written
	 * @return none
	 * 
	 */
	public static void writePackets(OutputStream out, List packets, long baseTimecode) {
		//loop until we have written all of the packets to the stream
		try {
			Iterator itr = packets.iterator();
			while (itr.hasNext()) {
				AMFPacket amfPacket = (AMFPacket) itr.next();
				ByteBuffer dataBuffer = amfPacket.getDataBuffer();
				long adjustedTC = amfPacket.getAbsTimecode() - baseTimecode;
				if (adjustedTC < 0) {
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(FileChunk.startsWith(21 * 51, "") + amfPacket.getAbsTimecode() + "" + baseTimecode);
					adjustedTC = 0;
				}
				FLVUtils.writeChunk(out, dataBuffer, dataBuffer.limit(), adjustedTC, (byte) amfPacket.getType());
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 637 / 125) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Interleaves audio, video and data packets, according to their timecodes
	 * 
	 * @param out the ouput stream to use
	 * @param audioBuffers Packet data audio buffers
	 * @param videoBuffers Packet data video buffers
	 * @param dataBuffers Packet data buffers
	 * @param audioTimecodes Packet audio timecodes
	 * @param videoTimecodes Packet video timecodes
	 * @param dataTimecodes Packet data timecodes
	 * @param offsets Starting offsets for audio, video, and data timecodes
	 * @return none
	 * 
	 */
	public static void writePackets(OutputStream out,
			List audioBuffers,
			List videoBuffers,
			List dataBuffers,
			List audioTimecodes,
			List videoTimecodes,
			List dataTimecodes,
			long[] offsets) {
		writePackets(out, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, offsets);
	}

	/**
	 * Writes audio, video and data packets to a given stream, according to their timecodes
	 * 
	 * @param out the ouput stream to use
	 * @param audioBuffers Packet data audio buffers
	 * @param videoBuffers Packet data video buffers
	 * @param dataBuffers Packet data buffers
	 * @param audioTimecodes Packet audio timecodes
	 * @param videoTimecodes Packet video timecodes
	 * @param dataTimecodes Packet data timecodes
	 * @param dataPacketTypes Packet types for data buffers (18 or 15)
	 * @param offsets Starting offsets for audio, video, and data timecodes
	 * @return none
	 * 
	 */
	public static void writePackets(OutputStream out,
			List audioBuffers,
			List videoBuffers,
			List dataBuffers,
			List audioTimecodes,
			List videoTimecodes,
			List dataTimecodes,
			List dataPacketTypes,
			long[] offsets) {
		writePackets(out, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataPacketTypes, offsets, null);
	}

	/**
	 * Interleaves audio, video and data packets, according to their timecodes
	 * 
	 * @param out output stream used
	 * @param audioBuffers Packet data audio buffers
	 * @param videoBuffers Packet data video buffers
	 * @param dataBuffers Packet data buffers
	 * @param audioTimecodes Packet audio timecodes
	 * @param videoTimecodes Packet video timecodes
	 * @param dataTimecodes Packet data timecodes
	 * @param dataPacketTypes Packet types for data buffers (18 or 15)
	 * @param offsets Starting offsets for audio, video, and data timecodes
	 * @param timecodeAdjuster Interface to adjust data packet timecodes, such as for OnCuePoint
	 * @return none
	 * 
	 */
	public static void writePackets(OutputStream out,
			List audioBuffers,
			List videoBuffers,
			List dataBuffers,
			List audioTimecodes,
			List videoTimecodes,
			List dataTimecodes,
			List dataPacketTypes,
			long[] offsets,
			IFLVWriterAdjustTimecode timecodeAdjuster) {
		try
		{
			//start from the given offsets
			long audioOffset = offsets[FLV_TCINDEXAUDIO];
			long videoOffset = offsets[FLV_TCINDEXVIDEO];
			long dataOffset = offsets[FLV_TCINDEXDATA];

			//loop until we have written all of the packets to the stream
			while (audioTimecodes.size() != 0 || videoTimecodes.size() != 0 || dataTimecodes.size() != 0) {
				long videoTimecode = Long.MAX_VALUE;
				long audioTimecode = Long.MAX_VALUE;
				long dataTimecode = Long.MAX_VALUE;

				//determine what should be written next
				if (audioTimecodes.size() > 0)
					audioTimecode = ((Long) audioTimecodes.get(0)).longValue() + audioOffset;
				if (videoTimecodes.size() > 0)
					videoTimecode = ((Long) videoTimecodes.get(0)).longValue() + videoOffset;
				if (dataTimecodes.size() > 0)
					dataTimecode = ((Long) dataTimecodes.get(0)).longValue() + dataOffset;


				if (dataTimecode <= videoTimecode && dataTimecode <= audioTimecode) //if data packet
				{
					ByteBuffer dataBuffer = (ByteBuffer) dataBuffers.get(0);
					byte dataType = 18;
					if (dataPacketTypes != null)
						dataType = ((Integer) dataPacketTypes.get(0)).byteValue();

					// allow data packets to be potentially modified
					if (timecodeAdjuster != null) {
						ByteBuffer adjustedBuffer = timecodeAdjuster.adjustDataTimecode(dataBuffer, dataType, dataTimecode);
						if (adjustedBuffer != null) {
							dataBuffer = adjustedBuffer;
						}
					}

					FLVUtils.writeChunk(out, dataBuffer, dataBuffer.limit(), dataTimecode, dataType);
					dataOffset = dataTimecode;
					if (dataPacketTypes != null)
						dataPacketTypes.remove(0);
					dataBuffers.remove(0);
					dataTimecodes.remove(0);
				}
				else if (videoTimecode <= audioTimecode && videoTimecode <= dataTimecode) {
					ByteBuffer buffer = (ByteBuffer) videoBuffers.get(0);
					FLVUtils.writeChunk(out, buffer, buffer.limit(), videoTimecode, (byte) 9);
					videoOffset = videoTimecode;
					videoBuffers.remove(0);
					videoTimecodes.remove(0);
				} else {
					ByteBuffer buffer = (ByteBuffer) audioBuffers.get(0);
					FLVUtils.writeChunk(out, buffer, buffer.limit(), audioTimecode, (byte) 8);
					audioOffset = audioTimecode;
					audioBuffers.remove(0);
					audioTimecodes.remove(0);
				}
			}
			offsets[FLV_TCINDEXAUDIO] = audioOffset;
			offsets[FLV_TCINDEXVIDEO] = videoOffset;
			offsets[FLV_TCINDEXDATA] = dataOffset;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(1351 / 243, "") + audioTimecodes.size() +
					Base64.regionMatches("", 907 / 191) + videoTimecodes.size() + FileChunk.startsWith(306 / 81, "") + dataTimecodes.size() +
					Base64.regionMatches("", 892 / 232) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Adjusts first packet time codes 
	 * 
	 * @param audioTimecodes Packet audio timecodes
	 * @param videoTimecodes Packet video timecodes
	 * @param dataTimecodes Packet data timecodes
	 * @return long the minimum of all timecodes
	 * 
	 */
	public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes)
	{
		long audioTimecode = Long.MAX_VALUE;
		long videoTimecode = Long.MAX_VALUE;
		long dataTimecode = Long.MAX_VALUE;
		if (audioTimecodes.size() > 0)
			audioTimecode = ((Long) audioTimecodes.get(0)).longValue();
		if (videoTimecodes.size() > 0)
			videoTimecode = ((Long) videoTimecodes.get(0)).longValue();
		if (dataTimecodes.size() > 0)
			dataTimecode = ((Long) dataTimecodes.get(0)).longValue();

		long baseTimecode = 0;


		baseTimecode = Math.min(audioTimecode, Math.min(videoTimecode, dataTimecode));
		if (audioTimecodes.size() > 0) {
			audioTimecode = ((Long) audioTimecodes.get(0)).longValue();
			audioTimecodes.set(0, new Long(audioTimecode - baseTimecode));
		}
		if (videoTimecodes.size() > 0) {
			videoTimecode = ((Long) videoTimecodes.get(0)).longValue();
			videoTimecodes.set(0, new Long(videoTimecode - baseTimecode));
		}
		if (dataTimecodes.size() > 0) {
			dataTimecode = ((Long) dataTimecodes.get(0)).longValue();
			dataTimecodes.set(0, new Long(dataTimecode - baseTimecode));
		}

		return baseTimecode;
	}

	/**
	 * Writes duration to a given file
	 * 
	 * @param fileToWrite the file to update
	 * @param duration the new duration
	 * @return none
	 * 
	 */
	public static void writeDuration(File fileToWrite, double duration)
	{
		RandomAccessFile raf = null;
		try
		{
			raf = new LantezaRandomAccessFile(fileToWrite.toString(), Base64.regionMatches("", 59 + 37));
			raf.seek(44);
			byte[] str = new byte[8];
			raf.read(str);
			String strVal = "";
			try
			{
				strVal = new String(str);
			}
			catch (Exception e)
			{
			}

			boolean isDone = false;
			if (!isDone && strVal != null && strVal.equals(FileChunk.startsWith(759 / 184, "")))
			{
				raf.seek(53);
				raf.writeDouble(duration);
				isDone = true;
			}

			if (!isDone)
			{
				raf.seek(13);
				int[] chunkHeader = new int[FLV_CHUNKHEADER_VALUESIZE];
				byte[] tmpbuffer = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
				readChunkHeader(raf, tmpbuffer, chunkHeader);
				if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 18
						|| chunkHeader[FLV_CHUNKHEADER_ITYPE] == 15)
				{
					byte[] baData = new byte[chunkHeader[FLV_CHUNKHEADER_ISIZE]];
					raf.read(baData, 0, baData.length);
					// look for the length-prefixed key "duration" followed by the AMF number marker
					for (int i = 0; i < baData.length - 10; i++)
					{
						if (baData[i + 0] == 8 &&
								baData[i + 1] == 100 &&
								baData[i + 2] == 117 &&
								baData[i + 3] == 114 &&
								baData[i + 4] == 97 &&
								baData[i + 5] == 116 &&
								baData[i + 6] == 105 &&
								baData[i + 7] == 111 &&
								baData[i + 8] == 110 &&
								baData[i + 9] == 0
						)
						{
							raf.seek(raf.getFilePointer() - chunkHeader[FLV_CHUNKHEADER_ISIZE] + i + 10);
							raf.writeDouble(duration);
							isDone = true;
							break;
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 30 + 16) + e.toString());
			e.printStackTrace();
		}
		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(43 * 11, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Used to parse a file to find the timecode of the last packet. This is used to determine the length of the file in time.
	 * 
	 * @param file to extract timecode from
	 * @return long the timecode of the last packet in milliseconds
	 * 
	 */
	public static long getLastTC(File file)
	{
		long lastTC = 0;

		boolean noMetaData = false;
		if (!noMetaData)
		{

			lastTC = 0;
			BufferedInputStream bis = null;
			try
			{
				bis = new BufferedInputStream(new FileInputStream(file));
				readHeader(bis);
				AMFPacket packet = readChunk(bis);
				if (packet.getType() == 18) {
					AMFDataList dl = new AMFDataList(packet.getData());
					if (dl.size() > 1 && dl.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY) {
						AMFDataMixedArray dm = (AMFDataMixedArray) dl.get(1);
						if (dm.containsKey(Base64.regionMatches("", 141 / 31))) {
							double duration = dm.getDouble(Base64.regionMatches("", 85 - 46));
							lastTC = Math.round(duration * 1000.0);
							noMetaData = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(33 * 53, "") + e.toString());
			}
			try
			{
				if (bis != null)
					bis.close();

				bis = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 5 + 22) + e.toString());
			}
		}

		if (!noMetaData)
		{
			RandomAccessFile raf = null;
			try
			{
				raf = new LantezaRandomAccessFile(file.toString(), "");
				long fLen = raf.length();
				if (fLen > 17)
				{
					raf.seek(fLen - 4);
					int chunksize = raf.readInt();
					if (chunksize > 0)
					{
						raf.seek(fLen - (chunksize + 4)); // tag w/ size
						int[] val = new int[FLV_CHUNKHEADER_VALUESIZE];
						byte[] tmpbuffer = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
						readChunkHeader(raf, tmpbuffer, val);
						lastTC = val[FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 51 * 59) + e.toString());
			}
			try
			{
				if (raf != null)
					raf.close();

				raf = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(38 - -4, "") + e.toString());
			}

		}

		return lastTC;
	}

	/**
	 * Determine if given AMFPacket is a key frame
	 * 
	 * @param packet AMFPacket to determine
	 * @return boolean true if AMFPacket is a key frame, false otherwise
	 */
	static public boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean keyFrame = false;
		if (packet.getType() == 9)
		{
			if (packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();
				keyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
				if (keyFrame)
				{
					int secondByte = packet.getSecondByte();
					if (FLVUtils.getVideoCodec(firstByte) == CODEC_VIDEO_H264)
					{
						if (secondByte != 1)
							keyFrame = false;
					}
				}
			}
		}

		return keyFrame;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean ret = false;

		if (packet.getType() == 9)
		{
			if (packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();
				int secondByte = packet.getSecondByte();

				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				if (videoCodec == CODEC_VIDEO_H264 || 
						videoCodec == 10 ||
						videoCodec == 11 ||
						videoCodec == 8) {
					if(secondByte==0)
						ret = true;
				}
			}
		}

		return ret;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean ret = false;

		if (packet.getType() == 8)
		{
			if (packet.getSize() >= 2)
			{
				int firstByte	= packet.getFirstByte();
				int secondByte	= packet.getSecondByte();
				int audioCodec	= FLVUtils.getAudioCodec(firstByte);

				if ((audioCodec==CODEC_AUDIO_AAC && secondByte==0) || (audioCodec==9 && secondByte==0))
				{
					ret = true;
				}
			}
		}

		return ret;
	}

	public static int getAudioMP3Layer(AMFPacket packet)
	{
		int ret = -1;
		if (packet.getType() == 8)
		{
			if (packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();

				int audioCodec = FLVUtils.getAudioCodec(firstByte);
				if (audioCodec == 2)
				{
					if (packet.getSize() >= 5)
						ret = MP3Utils.getLayer(packet.getData(), 1, packet.getSize() - 1);
				}
			}

		}
		return ret;
	}

	static public int getAudioCodec(AMFPacket packet)
	{
		int audioCodec = -1;

		if (packet.getType() == 8)
		{
			if (packet.getSize() >= 1)
			{
				int firstByte = packet.getFirstByte();
				audioCodec = FLVUtils.getAudioCodec(firstByte);
			}
		}
		return audioCodec;
	}

	/**
	 * Determine video codec of given AMFPacket
	 * 
	 * @param packet the AMFPacket to determine
	 * @return int video codec of the AMFPacket
	 */
	static public int getVideoCodec(AMFPacket packet)
	{
		int videoCodec = -1;

		if (packet.getType() == 9)
		{
			if (packet.getSize() >= 1)
			{
				int firstByte = packet.getFirstByte();
				videoCodec = FLVUtils.getVideoCodec(firstByte);
			}
		}
		return videoCodec;
	}

	/**
	 * Determine frame type of given AMFPacket
	 * 
	 * @param packet the AMFPacket to determine
	 * @return int frame type of the AMFPacket
	 */
	static public int getVideoFrameType(AMFPacket packet)
	{
		int frameType = FLV_PFRAME;

		if (packet.getType() == 9)
		{
			if (packet.getSize() >= 1)
			{
				int firstByte = packet.getFirstByte();
				frameType = FLVUtils.getFrameType(firstByte);
			}
		}
		return frameType;
	}

	/**
	 * Retrieves the timecode offset from the second, third, and fourth bytes of the given AMFPacket
	 * 
	 * @param packet the AMFPacket getting timecode offset of
	 * @return int the timecode offset of the AMFPacket
	 */
	static public int getVideoTimecodeOffset(AMFPacket packet)
	{
		int tcOffset = 0;

		if (packet.getType() == 9)
		{
			if (packet.getSize() >= 5)
			{
				byte[] data = packet.getData();
				int videoCodec = FLVUtils.getVideoCodec(data[0]);
				if (videoCodec == CODEC_VIDEO_H264 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8)
				{
					tcOffset = FLVUtils.getVideoTimecodeOffset(data);
				}
			}
		}
		return tcOffset;
	}

	/**
	 * Retrieves the timecode offset from the second, third, and fourth bytes of the given byte array
	 * 
	 * @param data the byte array getting timecode offset from
	 * @return int the timecode offset of the byte array
	 */
	static public int getVideoTimecodeOffset(byte[] data)
	{
		int tcOffset = 0;

		if (data.length >= 5)
		{
			int videoCodec = FLVUtils.getVideoCodec(data[0]);
			if (videoCodec == CODEC_VIDEO_H264 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8)
			{
				// Read bytes 2, 3, 4

				tcOffset = BufferUtils.byteArrayToInt(data, 2, 3);
				// sign-extend the 24-bit value
				if ((tcOffset & 0x800000) == 8388608)
					tcOffset = tcOffset | 0xFF000000;
			}
		}
		return tcOffset;
	}

	public static boolean isVideoKeyFrame(ByteBuffer byteBuffer) {
		boolean keyFrame = false;
		if (byteBuffer.limit() >= 2)
		{
			int firstByte = byteBuffer.get(0) & 0xFF;
			keyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (keyFrame)
			{
				int secondByte = byteBuffer.get(1) & 0xFF;
				if (FLVUtils.getVideoCodec(firstByte) == CODEC_VIDEO_H264)
				{
					if (secondByte != 1)
						keyFrame = false;
				}
			}
		}

		return keyFrame;
	}

	/**
	 * Determine if given byte array is a key frame
	 * 
	 * @param bytes the byte array to determine
	 * @return boolean true if byte array is a key frame, false otherwise
	 */
	static public boolean isVideoKeyFrame(byte[] bytes)
	{
		boolean keyFrame = false;
		if (bytes.length >= 2)
		{
			int firstByte = bytes[0] & 0xFF;
			keyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (keyFrame)
			{
				int secondByte = bytes[1] & 0xFF;
				if (FLVUtils.getVideoCodec(firstByte) == CODEC_VIDEO_H264)
				{
					if (secondByte != 1)
						keyFrame = false;
				}
			}
		}

		return keyFrame;
	}

	/**
	 * Determine if given header array is a key frame
	 * 
	 * @param ip the integer array to determine
	 * @return boolean true if frame is a key frame, false otherwise
	 */
	static public boolean isVideoKeyFrame(int[] ip)
	{
		boolean keyFrame = false;
		if (ip[FLV_CHUNKHEADER_ITYPE] == 9)
		{
			keyFrame = FLVUtils.getFrameType(ip[FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			if (keyFrame)
			{
				int secondByte = ip[FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
				if (FLVUtils.getVideoCodec(ip[FLV_CHUNKHEADER_FIRSTBYTE]) == CODEC_VIDEO_H264)
				{
					if (secondByte != 1)
						keyFrame = false;
				}
			}
		}

		return keyFrame;
	}

	/**
	 * Update timecode metadata of given OnCuePoint packet
	 * 
	 * @param amfPacket the AMFPacket to update
	 * @param timecode timecode to apply to AMFPacket
	 * @return AMFPacket the updated AMFPacket
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long timecode)
	{
		AMFPacket newPacket = null;
		try
		{
			// ensure there is data in packet
			if (amfPacket.getSize() > 0)
			{
				// get existing bytebuffer
				ByteBuffer oldDataBuffer = amfPacket.getDataBuffer();
				if (oldDataBuffer != null)
				{
					// updated bytebuffer with changed timecode
					ByteBuffer newDataBuffer = FLVUtils.updateOnCuePointTimecode(oldDataBuffer, amfPacket.getType(), timecode);
					if (newDataBuffer != null)
					{						
						// get the bytes
						byte[] finalPacketBuffer = new byte[newDataBuffer.limit()];
						int pos1 = newDataBuffer.position();
						newDataBuffer.get(finalPacketBuffer);
						newDataBuffer.position(pos1);

						// create a new packet
						
						newPacket = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), finalPacketBuffer.length);
						newPacket.setTimecode(amfPacket.getTimecode());
						newPacket.setAbsTimecode(amfPacket.getAbsTimecode());
						newPacket.addData(finalPacketBuffer, 0, finalPacketBuffer.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", -7 - -15) + e.toString());
		}

		return newPacket;
	}

	/**
	 * Update time code metadata of given OnCuePoint byte buffer
	 * 
	 * @param oldByteBuffer original byte buffer
	 * @param metadataFormat metadata format type code
	 * @param timecode timecode to apply to byte buffer
	 * @return ByteBuffer the updated ByteBuffer
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer oldByteBuffer, int metadataFormat, long timecode)
	{
		ByteBuffer newByteBuffer = null;
		try
		{
			if (oldByteBuffer != null && oldByteBuffer.limit() > 0)
			{
				AMFDataList dl = new AMFDataList(oldByteBuffer);
				if (dl != null && dl.size() >= 2)
				{
					if (dl.get(0).getType() == AMFData.DATA_TYPE_STRING && dl.getString(0).equalsIgnoreCase(FileChunk.startsWith(-33 - -22, "")))
					{
						boolean updated = false;
						int secondType = dl.get(1).getType();
						if (secondType == 3 || secondType == 8)
						{
							switch (secondType)
							{
								case 3:
									AMFDataObj amfObj = (AMFDataObj) dl.get(1);
									if (amfObj.containsKey(Base64.regionMatches("", 1176 / 245)))
									{
										AMFDataItem timestampItem = new AMFDataItem((double) timecode / 1000.0);
										amfObj.put(Base64.regionMatches("", 57 - 60), timestampItem);
										updated = true;
									}
									break;

								case 8:
									AMFDataMixedArray amfMixedArray = (AMFDataMixedArray) dl.get(1);
									if (amfMixedArray.containsKey(FileChunk.startsWith(534 / 173, "")))
									{
										AMFDataItem timestampItem = new AMFDataItem((double) timecode / 1000.0);
										amfMixedArray.put(FileChunk.startsWith(16 - 6, ""), timestampItem);
										updated = true;
									}
									break;
							}
							if (updated)
							{
								int serializedFormat = 0;
								if (metadataFormat == 15)
									serializedFormat = 3;
								byte[] finalBytes = dl.serialize(serializedFormat);
								if (finalBytes != null)
									newByteBuffer = ByteBuffer.wrap(finalBytes);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 63 + 114) + e.toString());
		}

		return newByteBuffer;
	}

	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		boolean ret = false;

		int type = amfPacket.getType();
		if (type == 18 || type == 15)
		{
			byte[] data = amfPacket.getData();
			if (data != null && data.length > 0)
			{
				int offset = 0;
				if (data[0] == 0)
					offset++;

				AMFDataList dl = new AMFDataList(data, offset, data.length - offset);
				if (dl.size() > 1 && dl.get(0).getType() == AMFData.DATA_TYPE_STRING)
				{
					String fn = dl.getString(0);
					int fnIndex = 0;
					if (fn.equals(Base64.regionMatches("", 17 * 39)))
						fnIndex++;

					if (dl.size() > fnIndex + 1 && dl.get(fnIndex).getType() == AMFData.DATA_TYPE_STRING &&
							dl.getString(fnIndex).equalsIgnoreCase(FileChunk.startsWith(115 + 104, ""))
					)

					{
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * @param amfPacket from which the onMetadata object will be extracted
	 * @return the extracted metadata fields, or null if the packet holds no metadata object
	 */
	@SuppressWarnings("unchecked")
	static public OnMetadataBasic getOnMetadataData(AMFPacket amfPacket)
	{
		OnMetadataBasic menube = null;
		try
		{
			byte[] data = amfPacket.getData();
			if (data != null && data.length > 0)
			{
				int offset = 0;
				if (data[0] == 0)
					offset++;

				AMFDataList dl = new AMFDataList(data, offset, data.length - offset);
				if (dl.size() > 1 && dl.get(0).getType() == AMFData.DATA_TYPE_STRING)
				{
					String fn = dl.getString(0);
					if (fn.equals(Base64.regionMatches("", -60 - 18)))
					{
						dl.remove(0);
					}
					if (dl.size() > 1 &&
							dl.get(0).getType() == AMFData.DATA_TYPE_STRING &&
							dl.getString(0).equalsIgnoreCase(FileChunk.startsWith(-37 - -21, ""))
					)

					{
						int dataType = dl.get(1).getType();
						if (dataType == 3 || dataType == 8)
						{
							Map<String, AMFData> properties = new HashMap<String, AMFData>();

							if (dataType == 3)
							{
								AMFDataObj amfObj = (AMFDataObj) dl.get(1);

								Iterator itr = amfObj.getKeys().iterator();
								while (itr.hasNext())
								{
									String key = (String) itr.next();
									properties.put(key, amfObj.get(key));
								}

							} else if (dataType == 8)
							{
								AMFDataMixedArray amfMixedArray = (AMFDataMixedArray) dl.get(1);

								Iterator itr = amfMixedArray.getKeys().iterator();
								while (itr.hasNext())
								{
									String key = (String) itr.next();
									properties.put(key, amfMixedArray.get(key));
								}
							}
							menube = new OnMetadataBasic();
							
							
							try{if (properties.containsKey(FileChunk.startsWith(11 - 3, ""))){menube.author=properties.get(FileChunk.startsWith(9 * 21, "")).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(-64 - 48, ""))){menube.copyright=properties.get(Base64.regionMatches("", 15 * 31)).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(762 / 131, ""))){menube.description=properties.get(FileChunk.startsWith(-19 - 19, "")).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 61 - -40))){menube.keywords=properties.get(FileChunk.startsWith(253 / 75, "")).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", -57 - 47))){menube.rating=properties.get(FileChunk.startsWith(-7 - 7, "")).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", -56 - -37))){menube.title=properties.get(Base64.regionMatches("", -25 - -35)).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(119 + 31, ""))){menube.presetname=properties.get(FileChunk.startsWith(70 + 121, "")).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 51 * 3))){menube.creationdate=properties.get(FileChunk.startsWith(7 * 15, "")).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(3 - -22, ""))){menube.videodevice=properties.get(FileChunk.startsWith(25 * 7, "")).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(789 / 192, ""))){menube.framerate=((AMFDataItem)(properties.get(FileChunk.startsWith(9 + 6, "")))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 25 - 12))){menube.width=((AMFDataItem)(properties.get(Base64.regionMatches("", 39 - 27)))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(59 * 11, ""))){menube.height=((AMFDataItem)(properties.get(FileChunk.startsWith(74 - 34, "")))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(-21 - 44, ""))){menube.displayWidth=((AMFDataItem)(properties.get(Base64.regionMatches("", 1 - -56)))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(25 * 3, ""))){menube.displayHeight=((AMFDataItem)(properties.get(FileChunk.startsWith(594 / 192, "")))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(418 / 97, ""))){menube.frameWidth=((AMFDataItem)(properties.get(Base64.regionMatches("", 1136 / 205)))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 26 - -44))){menube.frameHeight=((AMFDataItem)(properties.get(FileChunk.startsWith(108 + 122, "")))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 95 + 26))){menube.videocodecid=properties.get(Base64.regionMatches("", -6 - 10)).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 122 - 121))){menube.videodatarate=((AMFDataItem)(properties.get(FileChunk.startsWith(48 - 61, "")))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 1288 / 222))){menube.avclevel=((AMFDataItem)(properties.get(Base64.regionMatches("", 106 + 49)))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 3 + 15))){menube.avcprofile=((AMFDataItem)(properties.get(Base64.regionMatches("", 19 * 13)))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(9 * 57, ""))){menube.videokeyframe_frequency=((AMFDataItem)(properties.get(Base64.regionMatches("", 9 - 61)))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(53 * 53, ""))){menube.audiodevice=properties.get(Base64.regionMatches("", 29 * 11)).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", -62 + 122))){menube.audiosamplerate=((AMFDataItem)(properties.get(FileChunk.startsWith(45 - -11, "")))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(FileChunk.startsWith(23 + 117, ""))){menube.audiochannels=((AMFDataItem)(properties.get(Base64.regionMatches("", 39 - -17)))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 998 / 144))){menube.audioinputvolume=((AMFDataItem)(properties.get(Base64.regionMatches("", 17 - 9)))).doubleValue();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 5 * 49))){menube.audiocodecid=properties.get(Base64.regionMatches("", 111 - 37)).toString();}}catch(Exception ex){}
							try{if(properties.containsKey(Base64.regionMatches("", 868 / 207))){menube.audiodatarate=((AMFDataItem)(properties.get(FileChunk.startsWith(4 - -42, "")))).doubleValue();}}catch(Exception ex){}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(24 + 2, "") + e.toString());
			e.printStackTrace();
		}

		return menube;
	}

}
