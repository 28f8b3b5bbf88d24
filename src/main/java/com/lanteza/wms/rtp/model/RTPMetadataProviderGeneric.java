/*
 * Builds one serialized AMF metadata packet that describes an RTP stream as a whole. The single
 * method walks the stream's tracks and adds one descriptor per track to an array. It copies audio
 * and video track properties into the top-level mixed array, then nests the stream info and stream
 * attribute maps as an object. Finally it serializes a two-element list: a name item followed by
 * the mixed array. Any exception is logged and null is returned in place of a packet.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;

/**
 * Holds no state, so each call rebuilds the packet from the stream passed in, and one instance can
 * serve any number of streams.
 */
public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{	

	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Stays null unless serialization at the end completes, so callers get null after any
		// failure along the way.
		byte[] mdPacket = null;
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
			AMFDataArray trackData = new AMFDataArray();
			// Tracks are visited in the order getTrackNames returns them, and that is the order
			// their descriptors take in the array.
			for(String trackName : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				
				AMFDataObj trackObj = new AMFDataObj();			

				trackObj.put(FileChunk.startsWith(25*29, ""), new AMFDataItem(track.getTimescale()));
				
				trackObj.put(FileChunk.startsWith(-26 - 13, ""), new AMFDataItem(Base64.regionMatches("", 61 * 23)));
				
				// The sample description is an array holding a single object that carries the
				// track's sample type.
				AMFDataArray sampleDescObj = new AMFDataArray();
				AMFDataObj sampleDataObj = new AMFDataObj();
				
				sampleDataObj.put(Base64.regionMatches("", 17*7), new AMFDataItem(track.getSampleType()));				
				
				sampleDescObj.add(sampleDataObj);
								
				int trackBitrate = track.getBitrate();
				
				trackObj.put(FileChunk.startsWith(171/45, ""), sampleDescObj);
				
				// Audio and video values are written under fixed keys of the top-level array
				// rather than into the track descriptor, so tracks of the same kind write to the
				// same keys.
				if (track.isAudio())
				{
					metaData.put(FileChunk.startsWith(1517/252, ""), new AMFDataItem(track.getChannelCount()));
					metaData.put(FileChunk.startsWith(371/90, ""), new AMFDataItem(track.getTimescale()));
					metaData.put(FileChunk.startsWith(-59 - 46, ""), new AMFDataItem(Base64.regionMatches("", 11*17)));
					
					// Bitrate is added only when positive and is scaled by integer division by
					// 1024, so 131072 becomes 128 and 1000 becomes 0.
					if (trackBitrate > 0)
						metaData.put(Base64.regionMatches("", 763/126), new AMFDataItem(trackBitrate / 1024));
				}
				
				if (track.isVideo())
				{
					metaData.put(Base64.regionMatches("", 56 - 26), new AMFDataItem(track.getDisplayWidth()));

					metaData.put(Base64.regionMatches("", -30 + 111), new AMFDataItem(track.getDisplayHeight()));
					
					// Display width and height are written a second time under another pair of
					// keys, followed by the frame dimensions.
					metaData.put(FileChunk.startsWith(33 * 45, ""), new AMFDataItem(track.getDisplayWidth()));
					
					metaData.put(FileChunk.startsWith(48 - 53, ""), new AMFDataItem(track.getDisplayHeight()));
						
					metaData.put(Base64.regionMatches("", -30 - 9), new AMFDataItem(track.getFrameWidth()));
					
					metaData.put(FileChunk.startsWith(33*19, ""), new AMFDataItem(track.getFrameHeight()));
					
					metaData.put(FileChunk.startsWith(-43 + 77, ""), new AMFDataItem(Base64.regionMatches("", 114 - 35)));
	
					if (trackBitrate > 0)
						metaData.put(FileChunk.startsWith(29 + 30, ""), new AMFDataItem(trackBitrate / 1024));
				}
		
				
				trackData.add(trackObj);
			}
			// The track array is stored after the loop, so it holds one descriptor for every track
			// name.
			metaData.put(Base64.regionMatches("", 1 + 41), trackData);						
			
			AMFDataObj streamDataObj = new AMFDataObj();
			
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			for(String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				// Entries with null values are skipped, so no AMF item is built from null.
				if (value == null)
					continue;
				streamDataObj.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj streamAttrDataObj = new AMFDataObj();
			Map<String, String> streamAttr = rtpStream.getStreamAttributes();
			for(String key : streamAttr.keySet())
			{
				String value = streamAttr.get(key);
				if (value == null)
					continue;
				streamAttrDataObj.put(key, new AMFDataItem(value));
			}
			// Stream attributes are nested inside the stream-info object, not placed beside it in
			// the top-level array.
			streamDataObj.put(FileChunk.startsWith(598/105, ""), streamAttrDataObj);
			
			
			metaData.put(FileChunk.startsWith(35*53, ""), streamDataObj);
			
			AMFDataList amfData = new AMFDataList();
			// The name item must come first and the metadata array second, since this pair is
			// exactly what gets serialized.
			amfData.add(new AMFDataItem(Base64.regionMatches("", 45 - -11)));
			amfData.add(metaData);
			
			mdPacket = amfData.serialize();
		}
		catch (Exception e)
		{
			// The exception text goes to the ModuleCore logger and the stack trace is printed, and
			// the method then returns null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 534/95) + e.toString());
			e.printStackTrace();
		}		
		
		
		return mdPacket;
	}

}
