/*
 * Reads and writes video picture headers bit by bit, in two layouts: Sorenson Spark and H.263.
 * Each decoder fills a new H263Frame from a BitReader, and each encoder writes that frame's fields
 * through a BitWriter in the same order its decoder reads them. The static tables are indexed by
 * the 3-bit source format code or by the aspect index read from the stream. Decoders and
 * encodeH263Header catch every exception, so a short or malformed stream yields a partly filled
 * frame or a partly written header instead of an error.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{
	/**
	 * Width and height per format code; code 0 has no fixed size, and format 2, for example, gives
	 * 176x144.
	 */
	public static final int[][] H263FRAMESIZES =
	{{ 0, 0 }, { 128, 96 }, { 176, 144 }, { 352, 288 }, { 704, 576 }, { 1408, 1152 }};

	/**
	 * Pixel aspect numerator and denominator per aspect_ratio_info value; value 15 is read from
	 * the stream instead.
	 */
	public static final int[][] PIXELASPECT =
	{{ 0, 1 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 }};

	/**
	 * Highest macroblock address per size class; MBAMAXLEN holds the bit width used for each
	 * class.
	 */
	public static final int[] MBAMAX =
	{ 47, 98, 395, 1583, 6335, 9215 };

	public static final int[] MBAMAXLEN =
	{ 6, 7, 9, 11, 13, 14 };

	public static H263Frame decodeH263Header(byte[] data, int offset, int length)
	{
		// Wraps the byte range in a BitReader and parses it as an H.263 header.
		return decodeH263Header(new BitReader(data, offset, length));
	}

	public static void encodeSorensonSparkHeader(BitWriter writer, H263Frame frame)
	{
		// A 17-bit start code whose value is 1, read back by decodeSorensonSparkHeader's skip(17).
		writer.putInt(17, 1);
		writer.putInt(5, 0); // escape_code_type
		writer.putInt(8, frame.timeStamp);

		// Codes 2 to 6 stand for fixed sizes and carry no explicit dimensions. Any other size uses
		// code 0 when both sides fit in 8 bits (200x150) and code 1 otherwise (640x480), with the
		// dimensions following in 8 or 16 bits.
		int rc = -1;
		if (frame.width == 352 && frame.height == 288)
			rc = 2;
		else if (frame.width == 176 && frame.height == 144)
			rc = 3;
		else if (frame.width == 128 && frame.height == 96)
			rc = 4;
		else if (frame.width == 320 && frame.height == 240)
			rc = 5;
		else if (frame.width == 160 && frame.height == 120)
			rc = 6;
		else
		{
			if (frame.width <= 255 && frame.height <= 255)
				rc = 0;
			else
				rc = 1;
		}

		writer.putInt(3, rc);

		if (rc == 0)
		{
			writer.putInt(8, frame.width);
			writer.putInt(8, frame.height);
		}
		else if (rc == 1)
		{
			writer.putInt(16, frame.width);
			writer.putInt(16, frame.height);
		}

		writer.putInt(2, frame.frameType);
		writer.putInt(1, 1); // DeblockingFlag
		writer.putInt(5, frame.qscale);
		writer.putInt(1, 0); // zeros

	}

	/**
	 * Mirrors encodeSorensonSparkHeader field for field. A format code of 7 matches no branch, so
	 * width and height stay as the new frame left them.
	 */
	public static H263Frame decodeSorensonSparkHeader(BitReader reader)
	{
		H263Frame frame = new H263Frame();
		try
		{
			reader.skip(17); // skip FrameStartCode
			frame.escape_code_type = reader.getInt(5);
			// Each parsed field is printed to standard output after a label string.
			System.out.println(FileChunk.startsWith(101 + 72, "") + frame.escape_code_type);
			frame.timeStamp = reader.getInt(8);
			System.out.println(FileChunk.startsWith(441 / 93, "") + frame.timeStamp);
			frame.format = reader.getInt(3);
			System.out.println(FileChunk.startsWith(55 - -43, "") + frame.format);
			if (frame.format == 2)
			{
				frame.width = 352;
				frame.height = 288;
			}
			else if (frame.format == 3)
			{
				frame.width = 176;
				frame.height = 144;
			}
			else if (frame.format == 4)
			{
				frame.width = 128;
				frame.height = 96;
			}
			else if (frame.format == 5)
			{
				frame.width = 320;
				frame.height = 240;
			}
			else if (frame.format == 6)
			{
				frame.width = 160;
				frame.height = 120;
			}
			else if (frame.format == 0)
			{
				frame.width = reader.getInt(8);
				frame.height = reader.getInt(8);
			}
			else if (frame.format == 1)
			{
				frame.width = reader.getInt(16);
				frame.height = reader.getInt(16);
			}
			frame.frameType = reader.getInt(2);

			reader.getInt(1); // deblocking flag
			frame.qscale = reader.getInt(5);
			reader.getInt(1); // zeros
		}
		catch (Exception e)
		{
		}

		return frame;
	}

	public static void encodeH263Header(BitWriter writer, H263Frame frame)
	{
		try
		{
			writer.putInt(6, 32); // start code
			writer.putInt(8, frame.timeStamp);

			writer.putInt(1, 1); // marker bit

			writer.putInt(1, 0); // H.263 id
			writer.putInt(1, 0); // split screen
			writer.putInt(1, 0); // document camera
			writer.putInt(1, 0); // full picture freeze release

			System.out.println(FileChunk.startsWith(-23 - 23, "") + frame.width + ""
					+ frame.height);
			// Only the five standard sizes map to codes 1 to 5; any other size is written as code
			// 0.
			int format = 0;
			if (frame.width == 128 && frame.height == 96)
				format = 1;
			else if (frame.width == 176 && frame.height == 144)
				format = 2;
			else if (frame.width == 352 && frame.height == 288)
				format = 3;
			else if (frame.width == 704 && frame.height == 576)
				format = 4;
			else if (frame.width == 1408 && frame.height == 1152)
				format = 5;
			writer.putInt(3, format);
			if (format == 6 || format == 7)
			{
				System.out.println(Base64.regionMatches("",
						6 - -10) + frame.width + "" + frame.height);
			}
			else
			{
				// A frameType of 1 or more sets the inter-coding bit, and only values above 1 set
				// the bi-directional bit.
				writer.putInt(1, frame.frameType >= 1 ? 1 : 0); // picture coding type
				writer.putInt(1, 0); // diff. quantizer
				writer.putInt(1, 0); // unrestricted motion vector
				writer.putInt(1, 0); // syntax based arithmetic coding
				writer.putInt(1, 0); // advanced prediction
				writer.putInt(1, frame.frameType > 1 ? 1 : 0); // bi-directional prediction
				writer.putInt(5, frame.qscale); // quantizer
				writer.putInt(1, 0); // no more info for PEI
			}
			writer.putInt(1, 0); // marker bit
		}
		catch (Exception e)
		{
		}
	}

	public static H263Frame decodeH263Header(BitReader reader)
	{
		H263Frame frame = new H263Frame();
		try
		{
			reader.getInt(6); // start code
			frame.timeStamp = reader.getInt(8); // time stamp
			reader.getInt(1); // marker bit
			reader.getInt(1); // h263 id
			reader.getInt(1); // split screen
			reader.getInt(1); // document camera
			reader.getInt(1); // full picture freeze release
			// Codes 6 and 7 lead to the extended header path; codes 0 to 5 index H263FRAMESIZES
			// directly.
			frame.format = reader.getInt(3);
			boolean has_plus_hdr = false;
			// an incomplete picture header still falls through to the trailing header parsing
			pictureHeader:
			{
				if (frame.format == 7 || frame.format == 6)
				{
					// Every remaining() check leaves the labeled block before a read would run
					// past the data, so the fields already set are kept.
					if (reader.remaining() < 3)
						break pictureHeader;
					int tgt_format = reader.getInt(3);
					int spflag = 0;
					boolean uebit102 = false;
					// Target format 1 carries 18 bits of optional fields. They replace
					// frame.format with a new 3-bit code and give the custom-clock flag (spflag)
					// and the flags that decide which later fields appear.
					if (tgt_format == 1)
					{
						if (reader.remaining() < 18)
							break pictureHeader;

						frame.format = reader.getInt(3);
						spflag = reader.getInt(1);
						uebit102 = (reader.getInt(1) > 0);
						reader.getInt(1);
						int advancedPrediction = reader.getInt(1);
						reader.getInt(1);
						int deblockingFilter = reader.getInt(1);
						int motionOptions = !uebit102 && (advancedPrediction <= 0 && deblockingFilter <= 0) ? 0 : 1;
						has_plus_hdr = reader.getInt(1) > 0;
						reader.getInt(1);
						reader.getInt(1);
						reader.getInt(1);
						reader.getInt(1);
						reader.getInt(1);
						reader.getInt(3);
					}
					if (reader.remaining() >= 10)
					{
						int ptype = reader.getInt(3);

						// Codes 0 and 7 give frameType 1, code 1 gives 2 and code 3 gives 3; any
						// other code leaves frameType unchanged.
						switch (ptype)
						{
							case 0x00:
								frame.frameType = 1;
								break;
							case 0x07:
								frame.frameType = 1;
								break;
							case 0x01:
								frame.frameType = 2;
								break;
							case 0x03:
								frame.frameType = 3;
								break;
						}

						reader.skip(2);
						reader.getInt(1);
						reader.skip(4);
						if (tgt_format > 0)
						{
							if (frame.format == 6)
							{
								if (reader.remaining() < 22)
									break pictureHeader;
								frame.aspect_ratio_info = reader.getInt(4);
								// h263 pixel aspect ratio index

								frame.width = 4 * (reader.getInt(9) + 1);
								reader.skip(1);
								frame.height = 4 * reader.getInt(9);

								if (frame.aspect_ratio_info == 0xF)
								{
									if (reader.remaining() < 16)
									{
										break pictureHeader;
									}
									// extended pixel aspect ratio (custom)
									frame.aspect_ratio_num = reader.getInt(8);
									frame.aspect_ratio_den = reader.getInt(8);
								}
								else
								{
									frame.aspect_ratio_num = PIXELASPECT[frame.aspect_ratio_info][0];
									frame.aspect_ratio_den = PIXELASPECT[frame.aspect_ratio_info][1];
								}
							}
							else
							{
								frame.width = H263FRAMESIZES[frame.format][0];
								frame.height = H263FRAMESIZES[frame.format][1];

								frame.aspect_ratio_num = 12;
								frame.aspect_ratio_den = 11;
							}
							if (spflag > 0)
							{
								if (reader.remaining() < 8)
									break pictureHeader;
								// Custom clock: numerator (1000 + bit) times a 7-bit divisor over
								// 1800000. A bit of 1 and a divisor of 60 give 60060/1800000,
								// about 29.97 frames per second.
								frame.time_base_den = 1800000;
								frame.time_base_num = 1000 + reader.getInt(1);
								frame.time_base_num *= reader.getInt(7);
							}
							else
							{
								frame.time_base_den = 30000;
								frame.time_base_num = 1001;
							}
						}

						if (spflag > 0)
						{
							if (reader.remaining() < 2)
							{
								break pictureHeader;
							}
							reader.skip(2);
						}

						if (tgt_format > 0)
						{
							if (uebit102)
							{
								if (reader.remaining() < 1)
								{
									break pictureHeader;
								}
								if (reader.getInt(1) == 0)
								{
									if (reader.remaining() < 1)
									{
										break pictureHeader;
									}
									reader.skip(1);
								}
							}

							if (has_plus_hdr)
							{
								if (reader.remaining() < 2)
								{
									break pictureHeader;
								}
								reader.skip(2);
							}
						}

						if (reader.remaining() >= 5)
						{
							frame.qscale = reader.getInt(5); // quantizer
						}
					}
				}
				else
				{
					// Standard formats take their size from the table, and the first bit picks
					// inter (2) or intra (1).
					frame.width = H263FRAMESIZES[frame.format][0];
					frame.height = H263FRAMESIZES[frame.format][1];
					if (reader.getInt(1) == 1)
						frame.frameType = 2;
					else
						frame.frameType = 1;
					frame.unrestrictedMotionVector = reader.getInt(1);
					reader.getInt(1);
					int advancedPrediction = reader.getInt(1);
					int motionOptions = frame.unrestrictedMotionVector <= 0 && advancedPrediction <= 0 ? 0 : 1;
					reader.getInt(1);
					frame.qscale = reader.getInt(5); // quantizer
					reader.getInt(1);
				}
			}

			// Counts 16x16 macroblocks after rounding each side up: 352x288 gives 22 * 18 = 396.
			int mba_bits = (frame.width + 15) / 16 * ((frame.height + 15) / 16);
			// skip 8-bit extra information blocks while the flag bit is set
			while (reader.getInt(1) != 0 && reader.remaining() >= 8)
			{
				reader.skip(8);
			}

			if (has_plus_hdr && reader.remaining() >= 1)
			{
				reader.skip(1);
				int mba_len = 0;

				// Chooses the first size class whose limit covers the count minus one: 395 fits
				// MBAMAX[2], so the address is read with 9 bits.
				while (mba_len < 6)
				{
					if (mba_bits - 1 <= MBAMAX[mba_len])
						break;
					mba_len++;
				}

				reader.getInt(MBAMAXLEN[mba_len]); // mba
				if (reader.remaining() >= 1)
				{
					reader.skip(1);
				}
			}
		}
		catch (Exception e)
		{
		}
		return frame;
	}

}
