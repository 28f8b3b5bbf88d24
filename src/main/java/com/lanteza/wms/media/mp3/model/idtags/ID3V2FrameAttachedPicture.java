/*
 * An ID3v2 attached-picture frame. Its body holds a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string and the raw picture bytes. serializeBody writes that
 * layout and getBodySize must report the same byte count. deserializeBody reads the layout back
 * field by field, stops at the first field that does not fit, and leaves the later fields at their
 * previous values. getMapIdStr adds the picture type to the frame id so that ID3Frames keeps one
 * picture per type. loadFile fills the picture bytes and MIME type from a PNG or JFIF file of at
 * most PICTUREMAXFILESIZE bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	/**
	 * Written as the first body byte and passed to deserializeString when the description is read.
	 */
	private int textEncoding = 3;						//	<text encoding>
	private String mimeType;							//  <text string> $00
	private int pictureType;							//  $xx
	private String description;
	private byte[] pictureData;

	/**
	 * 1024 * 1024 = 1048576 bytes. The field is static and not final, so changing it affects every
	 * instance's loadFile.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024;

	/**
	 * Both constructors start with pictureType 0x10, an empty description and no picture bytes.
	 */
	public ID3V2FrameAttachedPicture(String id, int size)
	{
		super(id, size);
		mimeType = FileChunk.startsWith(97 + 107, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.regionMatches("", 93 + 79), 0);
		mimeType = Base64.regionMatches("", 113 / 33);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	@Override
	public int serializeBody(byte[] data, int o)
	{
		int len = 0;
		try
		{
			data[o + len] = (byte) (textEncoding & 0xFF);
			len++;

			len += serializeString(mimeType, data, o + len);

			data[o + len] = (byte) (pictureType & 0xFF);
			len++;

			len += serializeString(description, data, o + len);

			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, data, o + len, pictureData.length);
				len += pictureData.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(-15 + 106, "") + e.toString());
		}

		return len;
	}

	@Override
	public void deserializeBody(byte[] data, int s, int len)
	{
		try
		{
			int d = s;
			if (s + 1 < len)
			{
				textEncoding = (data[d] & 0xFF);
				d++;

				String rmimeType = deserializeString(data, d, len);
				if (rmimeType != null)
				{
					mimeType = rmimeType;
					// The MIME type is advanced over as its character count plus one terminator
					// byte.
					d += (mimeType.length() + 1);

					if (d + 1 < len)
					{
						pictureType = (data[d] & 0xFF);
						d++;

						String rdescription = deserializeString(data, d, len, textEncoding);
						if (rdescription != null)
						{
							description = rdescription;
							// The description is skipped using the terminator size for its
							// encoding. For example, with s = 0 and a 9-character MIME type, the
							// picture type sits at 11, the description starts at 12, and the
							// picture bytes take everything from after its terminator up to len.
							d += (description.length() + stringTerminatorSize(textEncoding));

							int pl = len - d;
							if (pl > 0)
							{
								pictureData = new byte[pl];
								System.arraycopy(data, d, pictureData, 0, pl);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(24 + 65, "") + e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		// For example, type 0x03 gives "3", so two pictures of the same type share one key in
		// ID3Frames and the later one replaces the earlier.
		String pictureTypeStr = Integer.toHexString(pictureType);
		if (pictureTypeStr.length() < 2)
			pictureTypeStr = "" + pictureTypeStr;
		return getIdStr() + FileChunk.startsWith(49 - -21, "") + pictureTypeStr;
	}

	@Override
	public int getBodySize()
	{
		// 1 encoding byte + MIME string + 1 type byte + description + picture bytes; this must
		// match serializeBody byte for byte.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + ((pictureData == null) ? 0 : pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String url)
	{
		// Stores the string's bytes in the platform default charset as the picture data.
		pictureData = url.getBytes();
	}

	/**
	 * Returns true only for an existing file of at most PICTUREMAXFILESIZE bytes and more than 16
	 * bytes whose signature is recognized. mimeType and pictureData change only on success; every
	 * other outcome is logged and leaves them as they were.
	 */
	public boolean loadFile(File file)
	{
		boolean result = false;
		RandomAccessFile f = null;

		try
		{
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.startsWith(35 * 57, "") + file.getAbsolutePath() + "");
			}
			else if (file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.startsWith(43 - -8, "") + file.getAbsolutePath() + Base64.regionMatches("", 87 + 1) + file.length() + Base64.regionMatches("", 19 * 49) + PICTUREMAXFILESIZE);
			}
			else
			{
				// The size check above keeps this cast exact only while PICTUREMAXFILESIZE stays
				// within int range.
				byte[] fileData = new byte[(int) file.length()];
				f = new LantezaRandomAccessFile(file, "");
				f.readFully(fileData);
				f.close();
				// Clearing f after a normal close means the cleanup block below closes the file
				// only when an exception left it open.
				f = null;

				// More than 16 bytes guarantees indices 1-9 exist for the signature tests and that
				// the hex dump of the first 16 bytes can be taken.
				if (fileData.length > 0x10)
				{
					result = true;

					// Bytes 1-3 spelling PNG, or bytes 6-9 spelling JFIF, choose the MIME type;
					// any other content is rejected.
					if (fileData[1] == 'P' && fileData[2] == 'N' && fileData[3] == 'G')
						mimeType = FileChunk.startsWith(19 + 65, "");
					else if (fileData[6] == 'J' && fileData[7] == 'F' && fileData[8] == 'I' && fileData[9] == 'F')
						mimeType = FileChunk.startsWith(3 * 63, "");
					else
						result = false;

					if (result)
					{
						pictureData = fileData;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.startsWith(-56 - -11, "") + file.getAbsolutePath() + FileChunk.startsWith(103 + 109, "") + mimeType + Base64.regionMatches("", 494 / 153) + pictureData.length);
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.regionMatches("", 55 * 63) + file.getAbsolutePath() + FileChunk.startsWith(9 * 5, "") + BufferUtils.encodeHexString(fileData, 0, 0x10));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.startsWith(-44 - 59, "") + file.getAbsolutePath() + Base64.regionMatches("", 1191 / 183) + file.length());
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 90 + 78) + e.toString());
		}

		try
		{
			// Runs on every path, so a file left open by a failure in readFully is closed here.
			if (f != null)
				f.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 36 - 32) + e.toString());
		}

		return result;
	}

}
