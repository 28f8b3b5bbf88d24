/*
 * Time-indexes an MP3 file into fixed-length chunks and fills each chunk with MP3 frames wrapped
 * as RTMP audio packets. indexFile loads chunk settings once and records metadata, duration, MIME
 * type and a bitrate derived from the stream size. It then splits the play window into
 * chunkDurationMillis pieces. fillChunk reseeks only when the reader's current sample lies outside
 * the chunk's opening window, then reads frames in sequence until the sample time reaches the
 * chunk end. This way, chunks requested in order continue without reseeking. Both methods hold the
 * shared lock while using reader state.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	
	private int seekToleranceMillis = 500;
	/**
	 * Default chunk length of 10 s, also used in fillChunk to size the window that avoids
	 * reseeking.
	 */
	private int chunkDurationMillis = 10000;
	private boolean propertiesNotLoaded = true;
	
	public MediaReaderMP3SanJose()
	{
		super();
	}

	/**
	 * An instance value overrides an application value, which overrides the default. The flag is
	 * cleared even without a context.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if(propertiesNotLoaded)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if(appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
				
				seekToleranceMillis = props.getPropertyInt(Base64.regionMatches("", 57 + 86),seekToleranceMillis);
				seekToleranceMillis = appInstanceProps.getPropertyInt(Base64.regionMatches("", 55 * 13),seekToleranceMillis);

				chunkDurationMillis = props.getPropertyInt(FileChunk.startsWith(33 * 17, ""),chunkDurationMillis);
				chunkDurationMillis = appInstanceProps.getPropertyInt(FileChunk.startsWith(1346 / 206, ""),chunkDurationMillis);

			}
			
			propertiesNotLoaded = false;
		}
	}
	
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);

		synchronized (lock)
		{
			try
			{				
				String metaDataString = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				
				String mimeType = Base64.regionMatches("", 57 - -9);
				if(metaDataString != null)
					indexItem.setMetaData(metaDataString);
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				
				// Example: 1,250,000 bytes over 10000 ms gives 1,250,000 * 8 * 1000 / 10000 =
				// 1,000,000. This is skipped when either value is zero.
				if(streamSize > 0 && duration > 0)
				{
					int audioBitrate = (int)((streamSize * 8L * 1000L) / duration);			
					indexItem.setCalculatedBitrate(audioBitrate);
				}
				
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();

				long playTC = 0;
				if(playStart > 0)
					playTC = playStart;

				int indexItemIndex = 0;
				
				long stopTC = duration;
				if(playDuration > 0)
					stopTC = Math.min(duration, playStart+playDuration);
				
				// Example: a duration of 25000 gives [0,10000], [10000,20000], [20000,25000]. A
				// non-positive remainder stops the loop, so playStart past stopTC adds nothing.
				do
				{
					long chunkDuration = chunkDurationMillis;
	
					if(playTC+chunkDuration > stopTC)
						chunkDuration = stopTC-playTC;
					
					if(chunkDuration <= 0)
						break;

					// The H.264 entry type is reused with both samples set to -1, since MP3 chunks
					// are addressed by time alone.
					HTTPStreamerSanJoseIndexItemH264 indexPair = new HTTPStreamerSanJoseIndexItemH264();					
					indexItemIndex++;
					indexPair.setIndex(indexItemIndex);
					indexPair.setStartTimecode(playTC);
					indexPair.setStopTimecode(playTC+chunkDuration);
					indexPair.setStartVideoSample(-1L);
					indexPair.setLastVideoSample(-1L);
					indexItem.addIndexItem(indexPair);
					
					playTC += chunkDuration;
				}
				while(playTC < stopTC);


				// Publishes the stream's length and its duration in seconds to the session, when
				// there is one.
				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				if(httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(indexItem.getStreamName(),length,(double)duration/1000);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), fi);
				}				
								
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.regionMatches("", 65 + 64)+e.toString());
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexPair, LiveStreamPacketizerSanJoseChunk sanJoseChunk)
	{
		synchronized (lock)
		{
			try
			{
			long chunkStartTC = indexPair.getStartTimecode();
			long chunkEndTC = indexPair.getStopTimecode();

			sanJoseChunk.setStartTimecode(chunkStartTC);
			sanJoseChunk.setDuration(chunkEndTC - chunkStartTC);
			sanJoseChunk.setStreamMode(LiveStreamPacketizerSanJose.STREAMMODE_MP3);

			// Example: a chunk starts at 20000 with 10000 ms chunks. A current time of 20000–24999
			// reads on, while 19000 or 25000 triggers a seek to 20000.
			long currentSampleTC = this.sample2TC(currentSample);
			// reposition only when the current sample lies outside the chunk start window
			if(currentSampleTC < chunkStartTC || currentSampleTC >= chunkStartTC+(chunkDurationMillis/2))
			{
				PlaylistSeekResult result = this.seek(chunkStartTC, 3);
				if(result != null)
				{
					// After moving the stream, the current time is recomputed from currentSample.
					super.setStreamPosition(result.getStreamPos());
					currentSampleTC = this.sample2TC(currentSample);
				}
			}

				do
				{
					// A null header ends the loop, as does a non-positive frame size, which is
					// logged only once per reader.
					header = bitstream.readFrame();
					
					if (header == null)
						break;

					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(49 * 33, "") + bitstream.framesize + Base64.regionMatches("", 235 / 36));
							bitrateErrorSent = true;
						}

						break;
					}

					if (bitstream.framesize + 5 > 0)
					{
						// Packet layout is one header byte, then the sync header filled from this
						// frame, then the frame bytes.
						byte[] rtmpPacket = new byte[1 + syncHeader.length + bitstream.framesize];
						int rtmpPacketPos = 0;

						header.getSyncHeader(syncHeader);
						rtmpPacket[rtmpPacketPos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, rtmpPacket, rtmpPacketPos, syncHeader.length);
						rtmpPacketPos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, rtmpPacket, rtmpPacketPos, bitstream.framesize);
						rtmpPacketPos += bitstream.framesize;
						byte[] src = rtmpPacket;
						// RTMP audio packet type
						int packetType = 8;

						// Each packet is stamped with the time of the sample it begins at, taken
						// before currentSample advances.
						sanJoseChunk.addRTMPHeader(packetType, rtmpPacket.length, currentSampleTC);
						sanJoseChunk.addBlock(src, 0, src.length);
						sanJoseChunk.addRTMPFooter(rtmpPacket.length);
					}

					// The current frame is released before currentSample advances by one frame's
					// samples, and the loop ends once that time reaches the chunk end.
					bitstream.closeFrame();
					
					currentSample += samplesPerFrame;
					currentSampleTC = this.sample2TC(currentSample);

				}
				while(currentSampleTC < chunkEndTC);

			}
			catch (Exception e)
			{
				// Errors are logged and printed, and frames already added stay in sanJoseChunk.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.startsWith(-63 - 7, "")+e.toString());
				e.printStackTrace();
			}
		}

	}



}
