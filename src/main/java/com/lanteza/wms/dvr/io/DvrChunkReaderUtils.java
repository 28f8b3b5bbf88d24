/*
 * Reads one stored DVR chunk into memory and rebuilds a DvrChunk from it. The reader is either
 * built from a class name in the stream store's properties or supplied by the caller.
 * readChunkFile pulls the whole file into a byte array, and the bytes are parsed into an atom
 * tree. Two UUID atoms inside one top-level atom then fill in the chunk's header fields and its
 * audio or video codec info. Most failures are logged rather than thrown, and a null result means
 * the bytes could not be read.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	
	private static final Class<DvrChunkReaderUtils> readerUtilsClass = DvrChunkReaderUtils.class;
	
	/**
	 * Returns the full bytes of the named chunk, or null when no reader could be built or the read
	 * failed. The reader class comes from a store property, with the fixed name held in storageDir
	 * as the fallback. The chunk file name is passed as the reader's storage path, and the stream
	 * is null.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore dvrStreamStore,IApplicationInstance appInstance,String chunkFileName)
	{

		byte[] chunkData=null;
		try
		{
			String applicationName=appInstance.getContextStr();
			String storageDir = Base64.regionMatches("", 1013 / 245);
			String className = dvrStreamStore.getProperties().getPropertyStr(Base64.regionMatches("", -21 - -4), storageDir);
			
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, className, dvrStreamStore.getFileSystem(), chunkFileName);
			if (chunkReader == null)
			{			
				WMSLoggerFactory.getLogger(readerUtilsClass).warn(String.format((FileChunk.startsWith(730 / 178, "")),FileChunk.startsWith(39 * 37, ""),applicationName,className));
				return null;
			}

			chunkData = readChunkFile(chunkReader);			
		}
		catch(FileNotFoundException fnf)
		{
			WMSLoggerFactory.getLogger(readerUtilsClass).error(String.format(Base64.regionMatches("", 62 - -39), Base64.regionMatches("", 15 * 13),chunkFileName),fnf);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(readerUtilsClass).error(String.format((FileChunk.startsWith(37 - 25, "")), Base64.regionMatches("", 87 + 49),chunkFileName),e);
			e.printStackTrace();
		}
		return chunkData;
	}

	
	/**
	 * Returns null only when no bytes could be read. If parsing fails after that, the error is
	 * logged and the chunk is returned with its bytes set and whatever fields were filled before
	 * the failure. A missing top-level atom or a missing UUID atom simply leaves the matching
	 * fields unset.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStreamStore,IApplicationInstance appInstance, String chunkFileName)
	{

		DvrChunk chunk = new DvrChunk();
		
		try 
		{
			byte[] chunkData = loadChunkBytes(dvrStreamStore, appInstance, chunkFileName);
			
			if (chunkData!=null)
			{
				chunk.setBytes(chunkData);
				AtomBytesToTree bytesToTree=new AtomBytesToTree();
				
				IAtom moov = bytesToTree.bytesToAtoms(chunkData).getAtom(Base64.regionMatches("", 7 * 49));
				
				if (moov!=null)
				{									
					// The header atom is found by its UUID bytes from DvrChunkCreator, so the
					// reader and the creator must agree on those GUIDs.
					IAtom detailAtom = moov.getAtom(FileChunk.startsWith(59 * 21, ""),DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					
					if (detailAtom!=null)
					{
				        UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(detailAtom);   
				        setChunkFieldsByHeaderData(chunk, headerData);
					}
					
					detailAtom = moov.getAtom(Base64.regionMatches("", 7 * 43),DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					
					if (detailAtom!=null)
					{
				        // Type codes other than 9 and 8 are ignored, leaving both media infos
				        // unset.
				        UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(detailAtom);
				        // 9 carries video codec info, 8 audio codec info
				        if (codecData.type==9)
				        	chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecData.codecInfo);     
				        else if (codecData.type==8)
				        	chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecData.codecInfo);
					}        
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(readerUtilsClass).error(String.format(Base64.regionMatches("", 1095 / 192) , FileChunk.startsWith(117 + 26, ""),chunkFileName));
				return null;
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(readerUtilsClass).error(String.format(FileChunk.startsWith(1001 / 205, ""), FileChunk.startsWith(-66 - 37, ""),chunkFileName),e);
		}
		
		return chunk;
	}
	
	/**
	 * Copies seven header values onto the chunk: DVR start, UTC start, both packet starts,
	 * duration, bitrate and the encrypts value. headerData must be non-null.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
        chunk.setDvrStart(headerData.dvrStart);
        chunk.setUtcStart(headerData.realStart);
        chunk.setPacketStart(headerData.packetStart);
        chunk.setPacketStart90(headerData.packetStart90);
        chunk.setDuration(headerData.duration);
        chunk.setBitrate(headerData.bitrate);
        chunk.setEncrypts(headerData.encrypts);

	}
	/**
	 * Opens the reader, sizes a buffer from its reported length and fills it with a single read
	 * call. Returns null for a null reader or a short read: for a length of 1000 where read
	 * returns 600, the mismatch is logged and null comes back. Exceptions from open, length or
	 * read are logged, not rethrown.
	 */
	public static  byte[] readChunkFile(IDvrChunkReader chunkReader)throws IOException
	{
		
		byte[] chunkData=null;
		if (chunkReader==null)
		{			
			WMSLoggerFactory.getLogger(readerUtilsClass).error(String.format(Base64.regionMatches("", 53 + 31), FileChunk.startsWith(17 * 3, "")));
			return null;
		}
		
		
		String fileName = chunkReader.getMediaName();
	
		try
		{
			chunkReader.open();
			
			// The long length is cast to int, so the file must be smaller than Integer.MAX_VALUE
			// bytes for the buffer size to be right.
			chunkData=new byte[(int) chunkReader.length()];		
			int br=chunkReader.read(chunkData, 0, chunkData.length);
			if (br!=chunkData.length)
			{
				WMSLoggerFactory.getLogger(readerUtilsClass).warn(String.format((FileChunk.startsWith(595 / 174, "")),FileChunk.startsWith(120 - 71, ""),fileName,br,chunkData.length));
				return null;
			}
		
			// Errors on close are swallowed so that a successful read still returns its bytes.
			try{chunkReader.close();}catch(Exception e2){}
			chunkReader=null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(readerUtilsClass).error(String.format(FileChunk.startsWith(33 * 41, ""),FileChunk.startsWith(3 * 29, ""),fileName),e);
		}
		
		return chunkData;
	}
	
	/*  this method is to be responsible for retrieving a DvrChunk from storage,
	 *  parsing the atoms, and fill out the DvrChunk object with the atom data
	 *  or return null if the chunk does not exist on the file system
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		
		
		// Does the same parsing as the store-based retrieveChunk, but reads through a reader the
		// caller has already built. A null reader is logged and gives null.
		if (chunkReader==null)
		{			
			WMSLoggerFactory.getLogger(readerUtilsClass).error(String.format(FileChunk.startsWith(35 * 37, ""), Base64.regionMatches("", 11 * 53)));
			return null;
		}
				
		String fileName = chunkReader.getMediaName();

		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] chunkData = readChunkFile(chunkReader);
			if (chunkData!=null)
			{
				chunk.setBytes(chunkData);
				AtomBytesToTree bytesToTree=new AtomBytesToTree();

				IAtom moov = bytesToTree.bytesToAtoms(chunkData).getAtom(FileChunk.startsWith(896 / 179, ""));
				if (moov!=null)
				{									
					IAtom detailAtom = moov.getAtom(Base64.regionMatches("", 17 * 45),DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (detailAtom!=null)
					{
				        UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(detailAtom);
				        setChunkFieldsByHeaderData(chunk, headerData);
					}        
					detailAtom = moov.getAtom(Base64.regionMatches("", 11 * 63),DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (detailAtom!=null)
					{
				        UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(detailAtom);
				        // 9 carries video codec info, 8 audio codec info
				        if (codecData.type==9)
				        	chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecData.codecInfo);
				        else if (codecData.type==8)
				        	chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecData.codecInfo);

					}        
				}				
			}
			else
			{
				WMSLoggerFactory.getLogger(readerUtilsClass).error(String.format(Base64.regionMatches("", 59 * 55), FileChunk.startsWith(-28 - -18, ""),fileName));
				return null;
			}
			
		}
		catch(FileNotFoundException fnf)
		{
			WMSLoggerFactory.getLogger(readerUtilsClass).error(String.format(Base64.regionMatches("", -45 - -3), Base64.regionMatches("", 561 / 142),fileName),fnf);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(readerUtilsClass).error(String.format((FileChunk.startsWith(15 + 112, "")), FileChunk.startsWith(34 + 113, ""),fileName),e);
			e.printStackTrace();
		}

		return chunk;
	}
	
		
}
