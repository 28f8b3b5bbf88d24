/*
 * Keeps a snapshot of stream-level metadata for an RTP audio stream and turns it into serialized
 * AMF packets. getMetadataPacket refreshes that snapshot in place from the stream's audio track
 * and returns its serialized form. onSDES receives RTCP SDES parameters and builds an updated
 * copy; only when the copy differs from the snapshot does it replace the snapshot and write a data
 * packet into the live media stream. Writing needs a timecode provider set through
 * setTimecodeProvider; without one, or when it reports -1, changes are stored but not sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{	
	/**
	 * Supplies the adjusted timecode for pushed packets, and stays null until setTimecodeProvider
	 * is called.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	
	/**
	 * Set by the first getMetadataPacket call and kept afterwards; later calls with other streams
	 * do not replace it.
	 */
	private RTPStream rtpStream = null;

	/**
	 * The instant this provider was created, written into every packet that buildAmfList builds.
	 */
	private Date lastUpdate = new Date();
	
	public RTPMetadataProviderOrbanOpticodec()
	{
	}
	
	/**
	 * Holds one metadata state. Fields start at fixed defaults (32, 10, 100, 2, 44100) and mostly
	 * empty strings, and change only through updateFromTrack and onSDES.
	 */
	class OnMetaDataData implements Serializable
	{		
		int sampleSize = 32;
		int frameRate = 10;
		int bitrate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = FileChunk.startsWith(-30 - -62, "");
		String videoCodec = "";
		String title = "";
		String artist = "";
		String album = "";
		String comment = "";
		String genre = "";
		String date = "";
		String streamName = "";
		String location = "";
		String tool = "";
		
		/**
		 * Concatenates each field with its label for logging, with numeric fields appended as
		 * decimal text.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.regionMatches("", -9 - 38));
			sb.append(FileChunk.startsWith(-72 + 98, "") + sampleSize + "");
			sb.append(Base64.regionMatches("", 1501 / 215) + frameRate + "");
			sb.append(FileChunk.startsWith(1538 / 243, "") + bitrate + "");
			sb.append(FileChunk.startsWith(210 / 42, "") + channels + "");
			sb.append(Base64.regionMatches("", 65 + 41) + sampleRate + "");
			sb.append(FileChunk.startsWith(1049 / 212, "") + encoder + FileChunk.startsWith(194 / 51, ""));
			sb.append(FileChunk.startsWith(545 / 148, "") + videoCodec + FileChunk.startsWith(1402 / 225, ""));
			sb.append(FileChunk.startsWith(51 * 37, "") + title + Base64.regionMatches("", 11 + 54));
			sb.append(Base64.regionMatches("", 63 - 36) + artist + Base64.regionMatches("", 4 - -33));
			sb.append(FileChunk.startsWith(584 / 105, "") + album + FileChunk.startsWith(303 / 99, ""));
			sb.append(FileChunk.startsWith(88 + 39, "") + comment + FileChunk.startsWith(-46 - -23, ""));
			sb.append(Base64.regionMatches("", -2 - -1) + genre + Base64.regionMatches("", 4 + 89));
			sb.append(FileChunk.startsWith(15 + 26, "") + date + Base64.regionMatches("", 25 + 68));
			sb.append(FileChunk.startsWith(63 - 53, "") + streamName + Base64.regionMatches("", 61 * 19));
			sb.append(Base64.regionMatches("", 11 * 51) + location + Base64.regionMatches("", 211 / 53));
			sb.append(FileChunk.startsWith(61 + 126, "") + tool + "");
			sb.append("");
			
			return sb.toString();
		}
		
		/**
		 * Copies field by field; all fields are ints or immutable strings, so changing the copy
		 * never affects the original.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData newData = new OnMetaDataData();
			newData.sampleSize = sampleSize;
			newData.frameRate = frameRate;
			newData.bitrate = bitrate;
			newData.channels = channels;
			newData.sampleRate = sampleRate;
			newData.encoder = encoder;
			newData.videoCodec = videoCodec;
			newData.title = title;
			newData.artist = artist;
			newData.album = album;
			newData.comment = comment;
			newData.genre = genre;
			newData.date = date;
			newData.streamName = streamName;
			newData.location = location;
			newData.tool = tool;
			
			return newData;
		}
		
		/**
		 * Takes OnMetaDataData rather than Object, so it overloads Object.equals and only calls
		 * typed as OnMetaDataData reach it. Numbers are compared first, then strings with
		 * String.equals, stopping at the first difference; a null string field in d throws
		 * NullPointerException.
		 */
		public boolean equals(OnMetaDataData d)
		{
			if (d.sampleSize != sampleSize)
				return false;
			if (d.frameRate != frameRate)
				return false;
			if (d.bitrate != bitrate)
				return false;
			if (d.channels != channels)
				return false;
			if (d.sampleRate != sampleRate)
				return false;
			
			if (!d.encoder.equals(encoder))
				return false;
			if (!d.videoCodec.equals(videoCodec))
				return false;
			if (!d.title.equals(title))
				return false;
			if (!d.artist.equals(artist))
				return false;
			if (!d.album.equals(album))
				return false;
			if (!d.comment.equals(comment))
				return false;
			if (!d.genre.equals(genre))
				return false;
			if (!d.date.equals(date))
				return false;
			if (!d.streamName.equals(streamName))
				return false;
			if (!d.location.equals(location))
				return false;
			if (!d.tool.equals(tool))
				return false;
			
			return true;
		}		
	}
	
	/**
	 * The current snapshot: mutated in place by getMetadataPacket, and replaced by a changed copy
	 * in onSDES, which compares against it first.
	 */
	private OnMetaDataData metaDataData = new OnMetaDataData();
	
	/**
	 * Returns a list of a name item followed by a mixed array of every snapshot field plus
	 * lastUpdate. If a put throws, the error is logged and the list comes back as far as it was
	 * built, possibly without the metadata array.
	 */
	private final AMFDataList buildAmfList(OnMetaDataData metaDataData)
	{
		AMFDataList amfData = new AMFDataList();
		
		try
		{
			AMFDataMixedArray onMetaData = new AMFDataMixedArray();
								
			onMetaData.put(Base64.regionMatches("", 19 * 23), new AMFDataItem(metaDataData.sampleSize));				
			onMetaData.put(Base64.regionMatches("", 1079 / 227), new AMFDataItem(metaDataData.frameRate));
			onMetaData.put(FileChunk.startsWith(15 * 11, ""), new AMFDataItem(metaDataData.bitrate));
			onMetaData.put(Base64.regionMatches("", 85 + 88), new AMFDataItem(metaDataData.channels));
			onMetaData.put(FileChunk.startsWith(932 / 221, ""), new AMFDataItem(metaDataData.sampleRate));
			onMetaData.put(FileChunk.startsWith(-22 - -45, ""), new AMFDataItem(metaDataData.encoder));
			onMetaData.put(FileChunk.startsWith(11 * 37, ""), new AMFDataItem(lastUpdate));	
			onMetaData.put(Base64.regionMatches("", 43 * 27), new AMFDataItem(metaDataData.videoCodec));
			onMetaData.put(Base64.regionMatches("", 215 / 45), new AMFDataItem(metaDataData.title));
			onMetaData.put(Base64.regionMatches("", 569 / 181), new AMFDataItem(metaDataData.artist));
			onMetaData.put(Base64.regionMatches("", 602 / 199), new AMFDataItem(metaDataData.album));
			onMetaData.put(FileChunk.startsWith(1531 / 246, ""), new AMFDataItem(metaDataData.comment));
			onMetaData.put(Base64.regionMatches("", 13 - -42), new AMFDataItem(metaDataData.genre));
			onMetaData.put(Base64.regionMatches("", 1434 / 245), new AMFDataItem(metaDataData.date));
			onMetaData.put(Base64.regionMatches("", 9 + 114), new AMFDataItem(metaDataData.streamName));
			onMetaData.put(Base64.regionMatches("", 33 + 123), new AMFDataItem(metaDataData.location));
			onMetaData.put(Base64.regionMatches("", 1559 / 233), new AMFDataItem(metaDataData.tool));
					
			amfData.add(new AMFDataItem(FileChunk.startsWith(36 - 41, "")));
			amfData.add(onMetaData);				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.regionMatches("", 685 / 166) + e.toString());
			e.printStackTrace();
		}		
		
	
		return amfData;
	}	
	
	/**
	 * Returns null when building or serializing throws, and sendMetadata treats null as nothing to
	 * send.
	 */
	private final byte[] serializeMetadata(OnMetaDataData metaDataData)
	{
		byte[] mdPacket = null;
		try
		{
			AMFDataList amfData = buildAmfList(metaDataData);			
			mdPacket = amfData.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.startsWith(56 - -28, "") + e.toString());
			e.printStackTrace();
		}		
		return mdPacket;
	}

	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Only the first stream passed in is remembered. The snapshot is refreshed from the given
		// stream's audio track, so a null audio track leaves it unchanged.
		if (this.rtpStream == null)
			this.rtpStream = rtpStream;
		
		RTPTrack audioTrack = rtpStream.getAudioTrack();
		updateFromTrack(metaDataData, audioTrack);
		
		return serializeMetadata(metaDataData);
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Copies audio and stream properties from the track into newData, and returns without changes
	 * when the track or its owning stream is null.
	 */
	private final void updateFromTrack(OnMetaDataData newData, RTPTrack track)
	{
		if (track == null)
			return;
		
		RTPStream rtpStream = track.getRTPStream();
		if (rtpStream == null)
			return;
		
		// audio
		newData.channels = track.getChannelCount();
		// The track timescale is used as the sample rate, so a track with timescale 48000 gives
		// sampleRate 48000.
		newData.sampleRate = track.getTimescale();
		
		// stream
		String streamName = rtpStream.getStreamInfo(Base64.regionMatches("", 6 + 20));
		// Stream info values override the snapshot only when present; a missing key keeps the
		// earlier value.
		if (streamName != null)
			newData.streamName = streamName;
		
		String comment = rtpStream.getStreamInfo(FileChunk.startsWith(995 / 236, ""));
		if (comment != null)
			newData.comment = comment;
		
		// track
		String trackInfo = track.getTrackInfo(Base64.regionMatches("", 1324 / 213));
		// The track-level value is preferred, and the stream-level value is the fallback.
		if (trackInfo == null)
			trackInfo = rtpStream.getStreamInfo(Base64.regionMatches("", -33 - 10));
		if (trackInfo != null)
		{
			int ix = trackInfo.indexOf("");
			if (ix >= 0)
			{
				// The text after the separator position is parsed as an integer. A remainder of
				// "64" sets sampleSize to 64, while non-numeric text, zero or a negative number
				// leaves it unchanged.
				String segRate = trackInfo.substring(ix + 1);
				
				int iSegRate = -1;
				try
				{
					iSegRate = Integer.parseInt(segRate);				
				}
				catch (Exception e)
				{
					iSegRate = -1;
				}
				
				if (iSegRate > 0)
					newData.sampleSize = iSegRate;
			}			
		}
	}
	
	/**
	 * Works on a clone, so the stored snapshot stays intact until the new values are known to
	 * differ. All exceptions, including one from a null sdesParams, are logged and swallowed.
	 */
	public void onSDES(RTPTrack track, long timecode, Map<String, String> sdesParams)
	{
		try
		{
			OnMetaDataData newData = metaDataData.clone();
			
			updateFromTrack(newData, track);
			
			String epg = sdesParams.get(FileChunk.startsWith(52 + 26, ""));
			if (epg != null)
			{
				// The parameter string is split into entries, each entry is trimmed, and empty
				// entries are skipped.
				String params[] = epg.split(Base64.regionMatches("", 122 + 125));
				
				for(int p=0; p<params.length; p++)
				{
					String pstr = params[p].trim();
					if (pstr.length() <= 0)
						continue;
					
					int ix;
					ix = pstr.indexOf("");
					if (ix >= 0)
					{
						// Each entry is split at the separator into key and value. Keys match
						// case-insensitively, unrecognized keys are ignored, and a later entry
						// with the same key overrides an earlier one.
						String key = pstr.substring(0, ix);
						String value = pstr.substring(ix + 1);
	
						if (key.equalsIgnoreCase(Base64.regionMatches("", 7 - 35)))
							newData.location = value;
						else if (key.equalsIgnoreCase(Base64.regionMatches("", 106 + 122)))
							newData.title = value;		
						else if (key.equalsIgnoreCase(FileChunk.startsWith(50 - 15, "")))
							newData.tool = value;							
					}
				}
			}
			
			// Sending only on change means that repeated identical SDES reports produce no
			// duplicate packets.
			if (!newData.equals(metaDataData))
			{
				metaDataData = newData;

				sendMetadata(track, metaDataData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.regionMatches("", 27 * 57) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Pushes the serialized snapshot into the track's media stream. It gives up silently when
	 * serialization fails, no timecode provider is set, the provider returns -1, or the stream has
	 * no media stream.
	 */
	private final void sendMetadata(RTPTrack track, OnMetaDataData metaDataData)
	{
		try
		{
			byte[] data = serializeMetadata(metaDataData);
			
			if (data == null)
				return;
			
			IMediaStream ms = track.getRTPStream().getStream();
			
			long adjNextTimecode = -1;
			
			if (timecodeProvider != null)
				adjNextTimecode = timecodeProvider.getAdjTimecode(track);
				
			if (adjNextTimecode == -1)
				return;
			
			if (ms == null)
				return;
			
			if (data == null)
				return;
			
			// The five calls form one data packet in order: type, timecode, size, start, then
			// payload. They run under the stream lock, so another writer holding that lock cannot
			// interleave with them.
			synchronized(track.getRTPStream().getStreamLock())
			{				
				ms.setDataType(18);
				ms.setDataTC(adjNextTimecode, true);
				ms.setDataSize(data.length);
				ms.startDataPacket();
				ms.addDataData(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.regionMatches("", 29 * 23) + e.toString());
			e.printStackTrace();
		}
	}

}
