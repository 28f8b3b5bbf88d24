/*
 * Builds and serves an index of one or more renditions for an HTTP stream, and turns it into a
 * bootstrap box per rendition, a text playlist and fragment chunks. init either expands a media
 * list into one index item per accepted rendition, or creates a single item for a plain file. The
 * items are kept in the order list and, for playlists only, in the items map keyed by bitrate
 * string; both are guarded by the items monitor. Readers work on snapshots from copyOrder, and the
 * ABST, playlist and chunk methods pick an item with the same single-item-or-bitrate rule.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Bitrate string (for example "800000") to item; filled only by indexPlaylist. It is also the
	 * lock for both collections.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in insertion order; this list, not the map, decides whether there is one item or
	 * several.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	public HTTPStreamerSanJoseIndex()
	{
		super();
	}
	

	/**
	 * Runs the base init, attaches a disconnected stream for this session, then fills the index;
	 * init must finish before the listing, ABST or chunk methods can find anything.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String request, String streamExt, String streamName, long playStart, long playDuration)
	{	
		super.init(appContext, httpStreamerSession, request, streamExt, streamName, playStart, playDuration);

		MediaStreamMap disconnectedStreams = this.appInstance.getStreams();
		MediaStreamDisconnected disconnectedStream = new MediaStreamDisconnected();
		disconnectedStream.init(disconnectedStreams, 0, new WMSProperties());
		disconnectedStream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		disconnectedStream.setHTTPStreamerSession(httpStreamerSession);
		// The stream field now points at this per-session stream instead of one taken from the
		// application's live streams.
		stream = disconnectedStream;
		
		// content type 2 is a media list playlist
		int contentType  = this.appInstance.getMediaReaderContentType(streamExt);
		if (contentType == 2)
			indexPlaylist();
		else
		{
			// A single item goes into order only, so later bitrate lookups reach it through the
			// order.size() == 1 branch rather than the map.
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);

			indexItem.setStreamName(streamExt+""+streamName);
			indexItem.setPlayStart(getPlayStart());
			indexItem.setPlayDuration(getPlayDuration());
			
			// Writes lock on items, like every other access to order.
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
	}

	/**
	 * Names exactly as stored, without adjustStreamName, in index order.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		
		List<HTTPStreamerSanJoseIndexItem> indexItems = copyOrder();
		int l = indexItems.size();
		for(int i=0; i<l; i++)
		{
			HTTPStreamerSanJoseIndexItem indexItem = indexItems.get(i);
			list.add(indexItem.getStreamName());
		}
		
		return list;
	}
	
	/**
	 * Like getStreamNamesRaw but passes each name through adjustStreamName and drops any name it
	 * turns into null, so the list may be shorter than the index.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		
		List<HTTPStreamerSanJoseIndexItem> indexItems = copyOrder();
		int l = indexItems.size();
		for(int i=0; i<l; i++)
		{
			HTTPStreamerSanJoseIndexItem indexItem = indexItems.get(i);
			String streamName = adjustStreamName(indexItem.getStreamName());
			if (streamName != null)
				list.add(streamName);
		}
		return list;
	}
	
	/**
	 * One entry per item in index order, including items that never had a bitrate set by
	 * indexPlaylist.
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		
		List<HTTPStreamerSanJoseIndexItem> indexItems = copyOrder();
		int l = indexItems.size();
		for(int i=0; i<l; i++)
		{
			HTTPStreamerSanJoseIndexItem indexItem = indexItems.get(i);
			list.add(new Long(indexItem.getBitrate()));
		}
		return list;
	}

	/**
	 * Looks up the map only, so it returns null for a plain-file index even when that index holds
	 * one item.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null; 
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		
		return streamName;
	}
	
	/**
	 * Expands a media list's first segment into index items; on any early exit the index stays
	 * empty and later lookups return null.
	 */
	public void indexPlaylist()
	{
		String infoStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			// No parsed list, no first segment or no renditions each log a warning and return
			// before any item is added.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.regionMatches("", 1121 / 208) + infoStr + FileChunk.startsWith(-35 - 40, ""));
				
				return;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.regionMatches("", 174 / 52) + infoStr + Base64.regionMatches("", 17 * 49));
				
				return;
			}
			
			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			if (mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.regionMatches("", 37 - -64) + infoStr + FileChunk.startsWith(65 - 9, ""));
				
				return;
			}
			
			Iterator<MediaListRendition> iterator = mediaListRenditions.iterator();
			while(iterator.hasNext())
			{
				MediaListRendition mediaListRendition = iterator.next();
				
				// Skips renditions whose type is not 9, and those for which isWowzaAudioOnly
				// returns true.
				if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
					continue;
				
				String name = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();
			
				// Playlist items get resolvePlayAlias set and share this index's play start and
				// duration.
				HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);

				indexItem.setStreamName(name);
				indexItem.setBitrate(bitrate);
				indexItem.setResolvePlayAlias(true);
				indexItem.setPlayStart(getPlayStart());
				indexItem.setPlayDuration(getPlayDuration());
				
				synchronized(items)
				{
					// Two renditions with the same total bitrate both stay in order, but the map
					// keeps only the later one, so a bitrate lookup reaches that one only.
					items.put(bitrate+"", indexItem);
					order.add(indexItem);
				}
			}
		}
		catch(Exception e)
		{
			// Items added before the exception stay in the index.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches("", 475 / 130) + infoStr + FileChunk.startsWith(37 + 31, "") + e.toString());
		}
	}
	
	/**
	 * Indexes each item from a snapshot; a failure is logged per item and the loop moves on, so
	 * one bad rendition does not stop the others.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		List<HTTPStreamerSanJoseIndexItem> indexItems = copyOrder();
		int l = indexItems.size();
		for(int i=0; i<l; i++)
		{
			HTTPStreamerSanJoseIndexItem indexItem = indexItems.get(i);
			
			String infoStr = appInstance.getContextStr()+""+indexItem.getStreamName();
			try
			{
				indexItem.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches("", 397 / 70) + infoStr + Base64.regionMatches("", 43 + 3) + e.toString());
			}
		}		
	}
	
	/**
	 * Copies order under the lock so callers can iterate, and items can do slow work, without
	 * holding the lock or seeing items added meanwhile.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> copyOrder()
	{
		List<HTTPStreamerSanJoseIndexItem> copy = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			copy.addAll(order);
		}
		
		return copy;
	}

	/**
	 * Closes every item; an exception from one is logged and does not stop the rest.
	 */
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> indexItems = copyOrder();
		int l = indexItems.size();
		for(int i=0; i<l; i++)
		{
			HTTPStreamerSanJoseIndexItem indexItem = indexItems.get(i);
            
			String infoStr = appInstance.getContextStr()+""+indexItem.getStreamName();
			try
			{
				indexItem.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches("", 53 * 25) + infoStr + Base64.regionMatches("", 39 * 29) + e.toString());
			}
		}
	}

	/**
	 * Opens every item, with the same per-item error handling as close.
	 */
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> indexItems = copyOrder();
		int l = indexItems.size();
		for(int i=0; i<l; i++)
		{
			HTTPStreamerSanJoseIndexItem indexItem = indexItems.get(i);
			
			String infoStr = appInstance.getContextStr()+""+indexItem.getStreamName();
			try
			{
				indexItem.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches("", 22 - 48) + infoStr + FileChunk.startsWith(7 * 33, "") + e.toString());
			}
		}
	}
	
	/**
	 * Picks the item: with exactly one item it is used whatever bitrateStr is; with several, a
	 * null bitrateStr gives null, otherwise the map is used; an empty index gives null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();
		
		byte[] abstBytes = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
		synchronized(items)
		{
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (bitrateStr == null)
				indexItem = null;
			else if (order.size() > 1)
				indexItem = items.get(bitrateStr);
		}
		
		if (indexItem != null)
			abstBytes = getABSTData(indexItem);
		
		return abstBytes;
	}
	
	/**
	 * Builds one bootstrap box with one segment run table and one fragment run table, one fragment
	 * per index entry. It returns null when the item is null, has no index entries, or an
	 * exception is thrown while writing.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();

		byte[] abstBytes = null;
		
		if (indexItem != null)
		{
			SanJoseRandomAccessBuffer raBuffer = null;
			try
			{		
				int itemCount = indexItem.getIndexCount();
				if (itemCount > 0)
				{
					final int VERSION 					= 1;
					final int BOOTSTRAPINFOVERSION		= 1;
					final int PROFILE					= 0;
					final boolean LIVE					= false;
					final boolean UPDATE				= false;
					final int TIMESCALE					= 1000;
					final String MOVIEIDENTIFIER		= "";
					final int SERVERENTRYCOUNT			= 1;
					final int QUALITYENTRYCOUNT			= 1;
					final String QUALITYENTRY			= "";
					final String DRM					= "";
					final String METADATA				= "";
					final String QUALITYSEGMENTURLMODIFIER	= "";
					
					// A single segment run entry covers every fragment, so the segment table
					// always holds one entry.
					int segmentRunEntryCount = 1;
					
					int abstSize = 0;
					
					abstSize += 4; 	// box length
					abstSize += 4;	// box type
					abstSize += 4;	// box flags
					abstSize += 4;	// bootstrap info version
					abstSize += 1;  // profile:2 live:1 update:1 reserved
					abstSize += 4; 	// timescale
					abstSize += 8;	// currentMediaTime
					abstSize += 8;	// smpteTimeCodeOffset
					abstSize += SanJoseUtilities.getABSTStringLength(MOVIEIDENTIFIER);  	// movieIdentifier
					
					abstSize += 1;	// ServerEntryCount
					abstSize += 1;	// server entry table (one empty entry)
					abstSize += 1;	// QualityEntryCount
					abstSize += SanJoseUtilities.getABSTStringLength(QUALITYENTRY);	// quality entry table
					abstSize += SanJoseUtilities.getABSTStringLength(DRM);	// DRM Data
					abstSize += SanJoseUtilities.getABSTStringLength(METADATA);  // metaData
					
					abstSize += 1;	// SegmentRunTableCount
					
					// asrt boxes					
					abstSize += 4; 	// box length
					abstSize += 4;	// box type
					abstSize += 4;	// version/flags
					abstSize += 1;	// QualityEntryCount
					
					// qualitySegmentUrlModifiers
					int qualitySegmentUrlModifierLength = SanJoseUtilities.getABSTStringLength(QUALITYSEGMENTURLMODIFIER);
					abstSize += (QUALITYENTRYCOUNT * qualitySegmentUrlModifierLength);
					abstSize += 4;	// SegmentRunEntryCount
					
					// Each segment run entry is a 4-byte first segment plus a 4-byte
					// fragments-per-segment count.
					int segmentRunEntryTableLength = 8;
					abstSize += (segmentRunEntryCount * segmentRunEntryTableLength);
									
					abstSize += 1;	// FragmentRunTableCount
					
					// afrt boxes
					abstSize += 4; 	// box length
					abstSize += 4;	// box type
					abstSize += 4;	// version/flags
					abstSize += 4;	// timescale
					abstSize += 1;	// QualityEntryCount
					
					// qualitySegmentUrlModifiers
					int qualitySegmentUrlModifierLength2 = SanJoseUtilities.getABSTStringLength(QUALITYSEGMENTURLMODIFIER);
					abstSize += (QUALITYENTRYCOUNT * qualitySegmentUrlModifierLength2);
					abstSize += 4;	// FragRunEntryCount
					
					// Each fragment entry is 4-byte number plus 8-byte timestamp plus 4-byte
					// duration, so 3 index entries add 3 * 16 = 48 bytes.
					int afrtEntryLength = 16;
					abstSize += (itemCount * afrtEntryLength);
					
					// buffer for ABST
					raBuffer = new SanJoseRandomAccessBuffer(abstSize);

					// buffers
					byte[] workBytes4 = new byte[4];
					// The 4-byte buffer is reused for fields of 1, 3 and 4 bytes; the length
					// argument sets how much of it is written.
					byte[] workBytes8 = new byte[8];
					
					// *** box length ***
					long pos = raBuffer.getFilePointer();
					// The box length is unknown until the body is written, so 4 placeholder bytes
					// are reserved here at pos.
					raBuffer.write(workBytes4);
					
					raBuffer.write(FileChunk.startsWith(804 / 178, "").getBytes());
					BufferUtils.longToByteArray(VERSION, workBytes4, 0, 1); // version
					raBuffer.write(workBytes4, 0, 1);
					BufferUtils.longToByteArray(0, workBytes4, 0, 3); // flags
					raBuffer.write(workBytes4, 0, 3);
					BufferUtils.intToByteArray(BOOTSTRAPINFOVERSION, workBytes4, 0, 4); 
					raBuffer.write(workBytes4);
					
					// Packs profile into the top two bits and the live and update flags below;
					// with PROFILE 0 and both flags false the byte is 0.
					int tmp = 0;
					tmp |= (PROFILE << 6);
					tmp |= (LIVE ? 0x20 : 0x00);
					tmp |= (UPDATE ? 0x01 : 0x00);
					
					BufferUtils.intToByteArray(tmp, workBytes4, 0, 1); // profile/live/update
					raBuffer.write(workBytes4, 0, 1);
					
					BufferUtils.longToByteArray(TIMESCALE, workBytes8, 0, 4);
					raBuffer.write(workBytes8, 0, 4);
					
					// *** CurrentMediaTime**
					BufferUtils.longToByteArray(indexItem.getIndexItem(itemCount-1).getStopTimecode(), workBytes8, 0, 8);
					// The last index entry's stop timecode is written as the current media time,
					// so it relies on entries being in time order.
					raBuffer.write(workBytes8);
					
					// *** SmpteTimeCodeOffset ***
					BufferUtils.longToByteArray(0, workBytes8, 0, 8);
					raBuffer.write(workBytes8);
					
					// *** MovieIdentifier ***
					raBuffer.write(MOVIEIDENTIFIER.getBytes());
					// A zero byte ends each string field here and below, even when the string is
					// empty.
					raBuffer.write(0);

					// *** ServerEntryCount ***
					raBuffer.write(SERVERENTRYCOUNT);
					
					// *** ServerEntryTable (one empty entry) ***
					raBuffer.write(0);
					
					// *** QualityEntryCount ***
					raBuffer.write(QUALITYENTRYCOUNT);
					
					// *** QualityEntryTable ***
					raBuffer.write(QUALITYENTRY.getBytes());
					raBuffer.write(0);
					
					// *** DRM Data ***
					raBuffer.write(DRM.getBytes());
					raBuffer.write(0);
					
					// *** MetaData ***
					raBuffer.write(METADATA.getBytes());
					raBuffer.write(0);
					
					// *** SegmentRunTable Count *** // should always be 1
					int asrtCount = 1;
					// Only one segment run table follows, matching the single count added into
					// abstSize.
					raBuffer.write(asrtCount);

					{
						// *** asrt box length ***
						long asrtPos = raBuffer.getFilePointer();
						raBuffer.write(workBytes4);
						
						raBuffer.write(FileChunk.startsWith(115 - 16, "").getBytes());
						BufferUtils.longToByteArray(VERSION, workBytes4, 0, 1); // version
						raBuffer.write(workBytes4, 0, 1);
						BufferUtils.longToByteArray(0, workBytes4, 0, 3); // flags
						raBuffer.write(workBytes4, 0, 3);
						
						// *** QualityEntryCount ***
						raBuffer.write(QUALITYENTRYCOUNT);
						
						// *** QualitySegmentUrlModifiers ***
						raBuffer.write(QUALITYSEGMENTURLMODIFIER.getBytes());
						raBuffer.write(0);
						
						// *** SegmentRunEntryCount ***
						BufferUtils.longToByteArray(segmentRunEntryCount, workBytes4, 0, 4);
						raBuffer.write(workBytes4);

						// Segment numbers start at 1; with one run entry the single entry says
						// segment 1 holds itemCount fragments.
						int qualityStartNumber = 1;

						// *** SegmentRunEntryTable ***
						for(int i=0; i<segmentRunEntryCount; i++)
						{
							// *** FirstSegment ***
							BufferUtils.longToByteArray(qualityStartNumber, workBytes4, 0, 4);
							raBuffer.write(workBytes4);
							
							// *** FragmentsPerSegment ***
							BufferUtils.longToByteArray(itemCount, workBytes4, 0, 4);
							raBuffer.write(workBytes4);
							
							qualityStartNumber++;
						}
						
						// *** Write asrt box header ***
						raBuffer.writeAtomSize(asrtPos);
					}
					
					// *** FragmentRunTable Count *** // should always be 1
					int afrtCount = 1;
					// Only one fragment run table follows.
					raBuffer.write(afrtCount);
					
					{
						// *** afrt box length ***
						long afrtPos = raBuffer.getFilePointer();
						raBuffer.write(workBytes4);
						
						raBuffer.write(Base64.regionMatches("", 96 - 28).getBytes());
						BufferUtils.longToByteArray(VERSION, workBytes4, 0, 1); // version
						raBuffer.write(workBytes4, 0, 1);
						BufferUtils.longToByteArray(0, workBytes4, 0, 3); // flags
						raBuffer.write(workBytes4, 0, 3);
						
						// *** TimeScale ***
						BufferUtils.longToByteArray(TIMESCALE, workBytes4, 0, 4); // time scale
						raBuffer.write(workBytes4);

						// *** QualityEntryCount ***
						raBuffer.write(QUALITYENTRYCOUNT);
						
						// *** QualitySegmentUrlModifiers ***
						raBuffer.write(QUALITYSEGMENTURLMODIFIER.getBytes());
						raBuffer.write(0);

						// *** FragmentRunEntryCount ***
						BufferUtils.longToByteArray(itemCount, workBytes4, 0, 4);
						raBuffer.write(workBytes4);
						
						// *** FragmentRunEntryTable ***
						int fragmentItemNumber = 0;
						// Each index entry gets its own run entry, numbered from 1 because the
						// counter is incremented before it is written.
						for(int i=0; i<itemCount; i++)
						{
							fragmentItemNumber++;
							IHTTPStreamerSanJoseIndexItem item = indexItem.getIndexItem(i);
							
							long timecodeStart  = item.getStartTimecode();
							long timecodeStop   = item.getStopTimecode(); 
							// The duration is stop minus start in the timecode units, for example
							// 10000 - 6000 = 4000 for an entry from 6000 to 10000.
							long timecodeLength = timecodeStop - timecodeStart;
		
							// *** FirstFragment ***
							BufferUtils.longToByteArray(fragmentItemNumber, workBytes4, 0, 4); //fragment
							raBuffer.write(workBytes4);
							
							// *** FirstFragmentTimestamp ***
							BufferUtils.longToByteArray(timecodeStart, workBytes8, 0, 8);
							raBuffer.write(workBytes8);
							
							// *** FragmentDuration ***
							BufferUtils.longToByteArray(timecodeLength, workBytes4, 0, 4);
							// The duration is written into 4 bytes while the timestamp takes 8.
							raBuffer.write(workBytes4);
						}
						
						// *** Write afrt box header ***
						raBuffer.writeAtomSize(afrtPos);
					}
					
					
					// *** Write box header ***
					raBuffer.writeAtomSize(pos);
					
					raBuffer.close();
					
					// toArray is read after close; the bytes are the full box including the
					// backfilled lengths.
					abstBytes = raBuffer.toArray();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(-57 - 11, "")+e.toString());
				e.printStackTrace();
			}
		}
		
		
		return abstBytes;
	}
	
	
	/**
	 * Builds the playlist text from a snapshot of the items; on an exception it returns whatever
	 * was appended before it.
	 */
	public String getPlaylistStr()
	{
		init();
        
		StringBuffer playlistBuffer = new StringBuffer();

		int width = -1;
		int height = -1;
		long duration = -1;
		String mimeType = null;
		
		List<HTTPStreamerSanJoseIndexItem> indexItems = copyOrder();
		
		int l = indexItems.size();
		for(int i=0; i<l; i++)
		{
			HTTPStreamerSanJoseIndexItem indexItem = indexItems.get(i);

			int itemWidth = indexItem.getWidth();
			int itemHeight = indexItem.getHeight();
			
			// Resolution changes only when both width and height exceed the current best: after
			// 640x360 and 1280x720 it is 1280x720, and a later 1920x600 keeps it because 600 is
			// not greater than 720.
			if (itemHeight > 0 && itemWidth > 0)
			{
				if (itemWidth > width && itemHeight > height)
				{
					width 	= itemWidth;
					height 	= itemHeight;
				}
			}

			// Duration comes from the first item whose trimmed duration is not negative; if that
			// value is 0 no later item changes it, and the duration line is skipped.
			if (duration < 0)
				duration = indexItem.getTrimmedDuration();
			
			if (mimeType == null)
				mimeType = indexItem.getMimeType();
		}
		
		
		try
		{
			playlistBuffer.append(Base64.regionMatches("", 509 / 152));
			playlistBuffer.append(FileChunk.startsWith(22 - 19, ""));		

			// Header lines for name, resolution, duration and mime type are written only when a
			// value was found.
			if (streamName != null)
				playlistBuffer.append(Base64.regionMatches("", 21 * 5) + xmlCleanStr(streamName) + Base64.regionMatches("", 43 * 13) + "\n");
			if (width > 0 && height > 0)
			{
				playlistBuffer.append(Base64.regionMatches("", 314 / 68) + width + Base64.regionMatches("", -4 - -34) + "\n");
				playlistBuffer.append(FileChunk.startsWith(45 * 35, "") + height + Base64.regionMatches("", 818 / 234) + "\n");
			}
			
			// Duration is stored in milliseconds and written in seconds, for example 95500 gives
			// 95.5.
			if (duration > 0)
				playlistBuffer.append(FileChunk.startsWith(40 - 61, "") + ((double)duration / 1000) + Base64.regionMatches("", 127 + 8)+"\n");
			if (mimeType != null)
				playlistBuffer.append(FileChunk.startsWith(8 + 123, "") + mimeType + Base64.regionMatches("", 45 * 41) + "\n");

			playlistBuffer.append(FileChunk.startsWith(35 + 34, ""));
			playlistBuffer.append(FileChunk.startsWith(-4 - 22, ""));
			
			int i = 0;

			Iterator<HTTPStreamerSanJoseIndexItem> iterator = indexItems.iterator();

			// Bootstrap entry numbers start at 1 and grow only when a new distinct box is written.
			int abstCnt = 1;
			Map<String, ABSTCacheItem> abstMap = new HashMap<String, ABSTCacheItem>();
			while(iterator.hasNext())
			{
				i++;
				HTTPStreamerSanJoseIndexItem indexItem = iterator.next();
				
				long bitrate;
				long kbps;

				// Bitrate falls back from the declared value to the calculated one, then to
				// 125000.
				if (indexItem.getBitrate() > 0)
					bitrate = indexItem.getBitrate();
				else if (indexItem.getCalculatedBitrate() > 0)
					bitrate = indexItem.getCalculatedBitrate();
				else
					bitrate = 125000;
				
				// Integer division by 1024 with a minimum of 1: 800000 gives 781, 125000 gives
				// 122, 500 gives 0 and then 1.
				kbps = (bitrate / 1024); 
				if (kbps <= 0)
					kbps = 1;
				
				String bitrateStr = bitrate + "";
				String kbpsStr = kbps + "";

				// Builds the box for each item; a null result writes no bootstrap line and leaves
				// abstNum at 0 for that item.
				byte[] abstBytes = getABSTData(indexItem);
				String abstId = FileChunk.startsWith(33 * 29, "");
				
				int abstNum = 0;
				if (abstBytes != null)
				{
					// With several items, identical box bytes are written once: the map key is the
					// id plus the CRC32, so items with the same bytes share one entry number.
					if (order.size() > 1)
					{
						Checksum checksum = new CRC32();
						checksum.update(abstBytes,0,abstBytes.length);
						long crcVal = checksum.getValue();

						// For example, if items 1 and 2 produce the same bytes and item 3
						// different bytes, they get numbers 1, 1 and 2.
						ABSTCacheItem abstCacheItem = abstMap.get(abstId + "" + crcVal);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(abstCnt, Base64.encodeBytes(abstBytes, 8));
							abstCnt++;
							abstMap.put(abstId + "" + crcVal, abstCacheItem);

							playlistBuffer.append(Base64.regionMatches("", 53 * 15) + abstId + Base64.regionMatches("", 38 - 47) + abstCacheItem.index + FileChunk.startsWith(55 - -27, "") + abstCacheItem.text + FileChunk.startsWith(100 + 18, "") + "\n");
						}
						
						abstNum = abstCacheItem.index;
					}
					else
					{
						// A single item always gets number 1 and its box is written inline without
						// the cache.
						abstNum = 1;
						
						playlistBuffer.append(FileChunk.startsWith(63 * 3, "") + abstId + Base64.regionMatches("", 42 + 73) + abstNum + Base64.regionMatches("", 108 + 124) + Base64.encodeBytes(abstBytes, 8) + FileChunk.startsWith(63 * 13, "") + "\n");
					}
				}
					
				String resolutionStr = "";
				int streamWidth = indexItem.getWidth();
				int streamHeight = indexItem.getHeight();
				// Per-item resolution text is added only when both dimensions are positive.
				if (streamWidth > 0 && streamHeight > 0)
				{
					resolutionStr = FileChunk.startsWith(736 / 152, "") + streamWidth + FileChunk.startsWith(7 * 21, "") + streamHeight + Base64.regionMatches("", 68 - 37);
				}
				
				String lineStrTmp = Base64.regionMatches("", 873 / 168);
				// Tokens in the template are replaced with the play start and duration when
				// positive, or removed otherwise; the bitrate token is always filled.
				if (playStart > 0)
					lineStrTmp = lineStrTmp.replace(FileChunk.startsWith(376 / 111, ""), Base64.regionMatches("", 57 + 95) + playStart);
				else
					lineStrTmp = lineStrTmp.replace(FileChunk.startsWith(3 - 25, ""), "");
				
				if (playDuration > 0)
					lineStrTmp = lineStrTmp.replace(FileChunk.startsWith(15 * 61, ""), Base64.regionMatches("", -51 - 1) + playDuration);
				else
					lineStrTmp = lineStrTmp.replace(Base64.regionMatches("", 27 * 9), "");

				lineStrTmp = lineStrTmp.replace(Base64.regionMatches("", 35 * 15), bitrateStr);

				// Each item line carries its 1-based position, its bootstrap number, optional
				// resolution, kbps and the filled template.
				playlistBuffer.append(Base64.regionMatches("", 141 / 32)+ i + FileChunk.startsWith(-66 - -9, "") + abstNum +FileChunk.startsWith(587 / 89, "") + resolutionStr + FileChunk.startsWith(11 * 39, "") + kbpsStr + Base64.regionMatches("", 15 * 23) + lineStrTmp + FileChunk.startsWith(41 - 12, "") + "\n");
				
				// Metadata is written only for items that return non-null.
				String metaDataStr = indexItem.getMetaData();
				if (metaDataStr != null)
					playlistBuffer.append(FileChunk.startsWith(1133 / 187, "") + metaDataStr + FileChunk.startsWith(-50 - 28, "") + "\n");
				
				playlistBuffer.append(Base64.regionMatches("", 81 + 96));
			}
			playlistBuffer.append(Base64.regionMatches("", 119 + 66));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.startsWith(31 - 30, "") +e.toString());
		}
		
		return playlistBuffer.toString();
	}

	/**
	 * Same item choice as getABSTData(String): a bitrate of 0 or less counts as none, which still
	 * works when there is exactly one item. It returns null when no item matches; otherwise it
	 * returns that item's chunk for fragmentId.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		String bitrateStr = null;
		if (bitrate > 0)
			bitrateStr = bitrate+"";
		
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (bitrateStr == null)
				indexItem = null;
			else if (order.size() > 1)
				indexItem = items.get(bitrateStr);
		}				
		
		if (indexItem != null)
			chunk = indexItem.getChunk(fragmentId);
		
		return chunk;
	}
}
