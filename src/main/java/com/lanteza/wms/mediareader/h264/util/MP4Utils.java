package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;
	
	static class MP4Descriptor
	{
		public int tag=0;
		public int len=0;
		
		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}	
	}
	
	/**
	 * read variable int
	 * */
	static int readVarInt(IRandomAccessReader reader, byte data[])
	{
		int ret = 0;
		int c;
		
		try
		{
			for(int i = 0; i < 4; i++)
			{
				reader.read(data, 0, 1);
				c = BufferUtils.byteArrayToInt(data, 0, 1);
				ret = (ret << 7) | (c & 0x7f);
				if((c & 0x80) == 0)
					break;
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches("Awthz3*yiljB@%Vvgvd~hmuiPxp%`", 59 - 23) + e.toString());
		}
		return ret;
	}
	
	/**
	 * read descriptor
	 * */
	static MP4Descriptor readDescriptor(IRandomAccessReader reader, byte data[])
	{
		MP4Descriptor obj = null;
		int tag=0;
		int len=0;
	
		try
		{
			reader.read(data, 0, 1);
			tag = BufferUtils.byteArrayToInt(data, 0, 1);
			len = readVarInt(reader, data);
			obj = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.startsWith(31 + 28, "^noqmza0&%!\u000b\u0017|\r/8/?'?$> it") + e.toString());
		}
	
		return obj;
	}
	
	static ESDSData readEsdsData(IRandomAccessReader reader)
	{
		ESDSData result = new ESDSData();
		byte data[] = new byte[4];
		
		try
		{
			// version, flags
			reader.seek(reader.getFilePointer()+4L);	
	
			MP4Descriptor desc = MP4Utils.readDescriptor(reader, data);
			if (desc.tag == MP4_TAG_ESDS_DESCRIPTOR)
			{
				reader.seek(reader.getFilePointer()+3L);
			}
			else
			{
				reader.seek(reader.getFilePointer()+2L);
			}
	
			desc = MP4Utils.readDescriptor(reader, data);
			if (desc.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				reader.read(data, 0, 1); 
				result.objecType = BufferUtils.byteArrayToInt(data, 0, 1);
	
				reader.read(data, 0, 1); 
				result.streamType = BufferUtils.byteArrayToInt(data, 0, 1);
	
				reader.read(data, 0, 3); 
				result.bufferSize = BufferUtils.byteArrayToInt(data, 0, 3) ;
	
				reader.read(data, 0, 4); 
				result.maxBitRate = BufferUtils.byteArrayToInt(data);
	
				reader.read(data, 0, 4); 
				result.avgBitRate = BufferUtils.byteArrayToInt(data);
	
				desc = MP4Utils.readDescriptor(reader, data);
				if (desc.tag == MP4_TAG_SPEC_DESCRIPTOR && desc.len > 0)
				{
					result.specData = new byte[desc.len];
					reader.read(result.specData, 0, desc.len);
				}
			}
	
		}
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches("Fvwiu2)nnobjjUBV@.5", 384 / 113) + e.toString());
		}
		
		return result;
	}

}
