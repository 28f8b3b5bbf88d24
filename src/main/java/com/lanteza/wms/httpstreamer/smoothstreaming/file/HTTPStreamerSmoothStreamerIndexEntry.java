/*
 * Represents one stream file in a Smooth Streaming index, flagged as video and/or audio, and owns
 * the media reader that serves that file's fragments. open builds a disconnected stream for the
 * entry's name and extension, gets a reader from the factory, configures it and publishes it under
 * mediaReaderLock. getAudioFragment and getVideoFragment read through that reader under the same
 * lock, and close releases it. The other members carry bitrates, media info, PlayReady data,
 * fragment maps and the play window, which index builders set before opening.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry {
	protected boolean isVideo=false;
	protected boolean isAudio=false;
	protected String streamName=null;
	protected String streamExt=null;
	protected String bitrate=null;
	protected String playlistBitrate=null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9; playlist indexing overwrites it with the rendition's type, and its video pass
	 * takes only type 9 renditions.
	 */
	protected int entryType = 9;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	/**
	 * Same object as baseReader, seen through the Smooth Streamer interface; null means the entry
	 * is not open.
	 */
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader, which open, close and both fragment getters read or
	 * replace.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	protected long playStart = 0;
	/**
	 * Play window copied from the index or the playlist rendition; the duration defaults to -1.
	 */
	protected long playDuration = -1;
	
	/**
	 * Only name, extension and bitrate label are set here; the media flags and play window come
	 * from setters before open is called.
	 */
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Matches on stream name and extension only; it returns false when this entry lacks either,
	 * and otherwise the argument must be non-null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		return (streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt));
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	public void close()
	{
		try
		{
			// Both references are cleared even if the reader's own close throws, so isOpen reports
			// false afterwards.
			synchronized (mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{
					}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception ex)
		{
			// The outer catch only logs, using the logger of the index base class.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.regionMatches("", 61*51) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * True only after an open that published a reader and before the next close.
	 */
	public boolean isOpen()
	{
		synchronized (mediaReaderLock)
		{
			return mediaReader != null;
		}
	}
	
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smMajorVersion, int smMinorVersion)
	{
		try
		{
			String name = getStreamName();
			String extension = getStreamExt();
			
			MediaStreamMap mediaStreamMap = appInstance.getStreams();
			// A fresh disconnected stream is set up on each open, named after this entry and bound
			// to the HTTP session.
			stream = new MediaStreamDisconnected();
			stream.init(mediaStreamMap, 0, new WMSProperties());   
			stream.setName(name, null, extension, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);
	
			// The reader type is the stream extension plus a fixed suffix, and it is the key for
			// the factory lookup.
			String type = this.streamExt+FileChunk.startsWith(61*19, "");
			Object mediaInfo = null;
			Object mediaProps = null;
			IMediaReader mediaReaderObj = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), type);
			// A reader that does not implement the Smooth Streamer interface is not kept, which
			// leaves the entry unopened.
			if (mediaReaderObj != null && (mediaReaderObj instanceof IMediaReaderSmoothStreamer))
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				
				IMediaReaderSmoothStreamer mediaReaderSmooth = (IMediaReaderSmoothStreamer)mediaReaderObj;
				mediaReaderSmooth.setSmoothVideo(this.isVideo);
				mediaReaderSmooth.setSmoothAudio(this.isAudio);
				mediaReaderSmooth.setSmoothStreamingMediaMajorVersion(smMajorVersion);
				mediaReaderSmooth.setSmoothStreamingMediaMinorVersion(smMinorVersion);
				mediaReaderSmooth.setHttpStreamerSession(httpSession);
				// The flags and version are set before init and open, and the reader gets this
				// entry before it is published, so a caller holding the lock never sees a
				// half-prepared reader.
				mediaReaderSmooth.init(appInstance, stream, type, streamStoragePath, name);
				mediaReaderSmooth.open(streamStoragePath, name);
				mediaReaderSmooth.indexEntry(this);
				synchronized (mediaReaderLock)
				{
					baseReader = mediaReaderObj;
					mediaReader = mediaReaderSmooth;
				}
			}
			// When no reader was published, both media flags are cleared so the entry counts as
			// neither video nor audio; an exception skips this reset and is only logged.
			boolean isMediaReaderNull = false;
			synchronized (mediaReaderLock)
			{
				if (mediaReader == null)
					isMediaReaderNull = true;
			}
			if (isMediaReaderNull)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.regionMatches("", -42-13)+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a new list with at most one fragment, built on the first fragment's buffer and
	 * offset; any later fragments are dropped. Example: a first fragment of length 100 yields one
	 * fragment of length 92, and a length of 8 or less yields an empty list rather than null.
	 */
	private final PacketFragmentList stripLeadingHeader(PacketFragmentList packets)
	{
		PacketFragmentList out = new PacketFragmentList();
		List<IPacketFragment> frags = packets.getFragments();
		if (frags.size() > 0)
		{
			// keep only the first packet fragment, shortened by 8 bytes at its end
			IPacketFragment f = frags.get(0);
			if (f.getLen() > 8)
			{
				out.addPacketFragment(new PacketFragment(f.getBuffer(), f.getOffset(), (f.getLen() - 8)));
			}
		}
		return out;
	}

	public PacketFragmentList getAudioFragment(long segmentIdx, boolean stripHeader)
	{
		PacketFragmentList packets = null;
		// The reader is called under the lock so close cannot release it mid-read; trimming runs
		// after the lock is released.
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				packets = mediaReader.getAudioFragment(this, segmentIdx);
		}
		if (packets != null && stripHeader)
		{
			packets = stripLeadingHeader(packets);
		}
		// Null when the entry is not open or the reader returns nothing.
		return packets;
	}
	
	public PacketFragmentList getVideoFragment(long segmentIdx, boolean stripHeader)
	{
		PacketFragmentList packets = null;
		// Same pattern as getAudioFragment, against the video side of the reader.
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				packets = mediaReader.getVideoFragment(this, segmentIdx);
		}
		if (packets != null && stripHeader)
		{
			packets = stripLeadingHeader(packets);
		}
		return packets;
	}
		
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate() {
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate) {
		// An empty string is stored as null, so "" and null read back the same.
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo() {
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo) {
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex() {
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex) {
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio() {
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio) {
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo() {
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo) {
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal() {
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal) {
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int type) {
		this.entryType = type;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public boolean isPlayReadyDecrypt() {
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt) {
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}
	
	
}
