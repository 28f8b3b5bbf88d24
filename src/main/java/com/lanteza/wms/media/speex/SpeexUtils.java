package com.lanteza.wms.media.speex;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils 
{
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
	
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	
	public static final int SPEEX_CHANNELS_MONO = 1;

	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;

	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;
	
	public static final int[] INBAND_SKIP_TABLE = {1, 1, 4, 4, 4, 4, 4, 4, 8, 8, 16, 16, 32, 32, 64, 64};
	public static final int[] WB_SKIP_TABLE = {SB_SUBMODE_BITS+1, 36, 112, 192, 352, -1, -1, -1};
	public static final int[] NB_SKIP_TABLE = {NB_SUBMODE_BITS+1, 43, 119, 160, 220, 300, 364, 492, 79};

	public static final int VALIDFRAMERESULT_ERROR=-1;
	public static final int VALIDFRAMERESULT_OK=0;
	public static final int VALIDFRAMERESULT_GOODFRAME=1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE=2;
	
	/**
	 * Validates a speex frame
	 * 
	 * @param br IBitReader with the frame as input data
	 * @return VALIDFRAMERESULT_OK or VALIDFRAMERESULT_ERROR or VALIDFRAMERESULT_GOODFRAME or VALIDFRAMERESULT_ENDSEQUENCE
	 */
	public static int validateFrame(IBitReader br)
	{
		if(br.remaining()<5)
			return VALIDFRAMERESULT_ERROR;
		
		int validFrames=0;
		
		while(br.remaining()>=5)
		{
	        // handle all wideband layers
	        int sizeInBytes=0;
	        int wideBandLayerCount = 0;
	        while(br.remaining()>=4)
	        {
	        	if(br.getInt(1)!=0)
	            {
	                int submode = br.getInt(SB_SUBMODE_BITS);
	                sizeInBytes = WB_SKIP_TABLE[submode];
	                if(sizeInBytes<0)
	                    return VALIDFRAMERESULT_ERROR;
	                sizeInBytes-=4;
	                // skip size of wideband data
	                if(br.remaining()<sizeInBytes)
	                    return VALIDFRAMERESULT_ERROR;
	                br.skip(sizeInBytes);
	                wideBandLayerCount++;
	                if(wideBandLayerCount>2) // no more than two wideband layers are accepted
	                	return VALIDFRAMERESULT_ERROR; 
	                
	                // test for more wide data layers
	                if(br.remaining()>=1 && br.peekInt(1)!=0)
	                	continue;
	            }
	        
	            break;	            
	        }

	        if(validFrames>0) // already a good frame, next frame is incomplete, tested enough
	        	return VALIDFRAMERESULT_GOODFRAME;	        
	        
	        if(br.remaining()<4)
	        	return VALIDFRAMERESULT_ERROR;
                
	        // handle a narrow band layer
	        int narrowBandLayer = br.getInt(NB_SUBMODE_BITS);
	        if(narrowBandLayer == 15) // testing for mode=term
	        	return VALIDFRAMERESULT_ENDSEQUENCE;
	        
	        if(narrowBandLayer == 14) // handle in-band data
	        {
	        	if(br.remaining()<4)
	        		return VALIDFRAMERESULT_ERROR;
	        	int inBandLayer = br.getInt(4);
	            sizeInBytes = INBAND_SKIP_TABLE[inBandLayer];
	            if(br.remaining()<sizeInBytes)
	            	return VALIDFRAMERESULT_ERROR;
	            br.skip(sizeInBytes);
	        }
	        else if(narrowBandLayer == 13) // testing for mode=in-band/user-defined
	        {
	        	if(br.remaining()<5)
	        		return VALIDFRAMERESULT_ERROR;
	        	sizeInBytes=br.getInt(5)<<3;
	            if(br.remaining()<sizeInBytes)
	            	return VALIDFRAMERESULT_ERROR;
	            br.skip(sizeInBytes);
	        }
	        else
	        {
	        	if(narrowBandLayer>8) // modes above 8 are not used by narrowband layers
	            	return VALIDFRAMERESULT_ERROR; 

	            // check that we have enough data to skip the stream frame
	            sizeInBytes = NB_SKIP_TABLE[narrowBandLayer];
	        	sizeInBytes-=5;

	            if(br.remaining()<sizeInBytes)
	            	return VALIDFRAMERESULT_ERROR;
	            
	            br.skip(sizeInBytes);
	            
	            validFrames++;
	            if(br.remaining()<1) // further data can't validate.  Accept it as good.
	            	return VALIDFRAMERESULT_GOODFRAME;
	            if(br.peekInt(1)==0) // can't be any more layers, this is the last one
	            	return VALIDFRAMERESULT_GOODFRAME;
	         }
		}

		return VALIDFRAMERESULT_OK;
	}
	
	/**
	 * Validates a packet of data
	 * 
	 * @param data Speex packet data
	 * @param offset offset of speex packet data in data
	 * @param size size of the speex packet
	 * @return true if the packet is valid or false if not valid
	 */
	public static boolean validatePacket(byte[] data, int offset, int size)
	{
		boolean result=true;

		try
		{
			IBitReader br = new BitReaderFast(data, offset, size);
			
			@SuppressWarnings("unused")
			int frameCount=0;
			@SuppressWarnings("unused")
			boolean endOfSequence=false;
			
			while(true)
			{
				if(br.remaining()<43) // too little data left for another frame
				{
					if(br.remaining()>8) // an optional padding byte of 0s should be ok
						result=false;
					break;
				}
				
				int validateResult=validateFrame(br);
				if(validateResult==VALIDFRAMERESULT_ERROR)
				{
					result=false;
					break;
				}
				else if(validateResult==VALIDFRAMERESULT_ENDSEQUENCE)
				{
					endOfSequence=true;
				}
				else if(validateResult==VALIDFRAMERESULT_GOODFRAME)
				{
					frameCount++;
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(FileChunk.startsWith(53+108, "")+e.toString());
			e.printStackTrace();
		}
        
        return result;
	}
}
