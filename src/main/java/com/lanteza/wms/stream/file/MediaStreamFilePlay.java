/*
 * Plays stored media files for a stream by keeping a Playlist of PlaylistNode entries and handing
 * all playback control to a PlaylistPlayer built over that playlist and the stream. init must run
 * first: before it, and again after shutdown, both objects are null, so the delegating methods do
 * nothing or return 0, 0.0 or false. setName turns a requested name into a file URL under the
 * application's stream storage path and refuses names that resolve outside that folder. It appends
 * the resulting node, and when the playlist was empty it calls playStart first.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	private boolean throttled = true;
	
	public Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public void init(IMediaStream mediastream, MediaStreamMap streamMap)
	{
		super.init(mediastream,streamMap);
		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist,mediastream);
	}
    
	public void switchName(String name, String type, String streamExt, String subscriberId, double playStart, double playLen, int playReset)
	{
		if (playlistPlayer != null)
		{
			playlistPlayer.switchName(name, type, streamExt, subscriberId, playStart, playLen, playReset);
		}
	}
	
	public void stopName(String name, String type, String streamExt, String subscriberId, double playStart, double playLen, int playReset)
	{
	}
	
	public void setName(String name, String type, String streamExt, String subscriberId, double playStart, double playLen, int playReset) 
	{
		if (playlist == null)
			return;
		try {
			// Reset values 1 and 3 drop whatever is queued: the player is reset and the playlist
			// emptied, so the new node becomes the first entry. Other values append to the
			// existing list.
			if (playReset == 1 || playReset == 3)
			{
				this.reset(true);
				playlist.clear();
			}
			PlaylistNode pn = new PlaylistNode();
			pn.setName(name);
			pn.setPlayStart(playStart);
			pn.setPlayLen(playLen);
			pn.setPlayReset(playReset);
			pn.setStreamExt(streamExt);
			// The subscriberId argument is stored as the node's query string.
			pn.setQueryStr(subscriberId);

			String storagePath = parent.getStreams().getAppInstance().getStreamStoragePath();
			String streamsPath = URLUtils.pathToFileURL(storagePath);

			// The extension is read back from the node after setStreamExt has overwritten its
			// default, so the caller's value is always the one used.
			String fileName = name+"."+pn.getStreamExt();
			File storageDir = new File(storagePath == null ? "" : storagePath).getCanonicalFile();
			// Both the raw name and its URL-decoded form are checked, because the name is later
			// placed in a URL where percent-encoded dot segments would be decoded. For example,
			// name "../x" with extension "flv" resolves to the storage folder's parent and is
			// rejected.
			if (!isInsideFolder(storageDir, fileName) || !isInsideFolder(storageDir, URLDecoder.decode(fileName, "UTF-8")))
			{
				WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error("Stream name resolves outside of stream storage path: "+name);
				return;
			}

			String urlPath = streamsPath+"/"+fileName;		
			pn.setURL(new URL(urlPath));
			// playStart runs only when the playlist is empty at this point, either on the first
			// entry or after a reset with 1 or 3, and it runs before the node is added.
			if (playlist.size() == 0)
				playlistPlayer.playStart();

			playlist.add(pn);

		} catch (Exception e) {
        	// Any failure, such as canonicalization, a malformed URL or a decoding error, is
        	// logged and the node is not added.
        	WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.regionMatches("",4+63)+e.toString());
		} 
	}

	/**
	 * Canonicalizes the base and base/child, which resolves ".." and links. The child counts as
	 * inside if it equals the base or starts with the base plus a separator. The separator stops a
	 * sibling such as "/data/media2" from matching the base "/data/media".
	 */
	private static boolean isInsideFolder(File base, String child) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String childPath = new File(base, child).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return childPath.equals(basePath) || childPath.startsWith(prefix);
	}

	public void seek(int timecode) 
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(timecode);
	}

	public void pause(int timecode, long timecodeRestart) 
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(timecode,timecodeRestart);
	}

	public void pauseRaw(int timecode, long timecodeRestart) 
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(timecode,timecodeRestart);
	}

	/**
	 * Returns 0 without playing when the parent stream is closed or no player exists; otherwise it
	 * returns the player's result.
	 */
	public int play(OutputStream outputStream,AMFObj amfObj, AMFObj callback, AMFObj transaction, long[] seekSize) 
	{
		if(!parent.isOpen())
			return 0;
		if (playlistPlayer != null)
			return playlistPlayer.play(parent,outputStream,amfObj, callback,transaction, seekSize);
		return 0;
	}

	/**
	 * Reports only that the stream is open and a player exists; it does not start anything.
	 */
	public boolean play() 
	{
		if(!parent.isOpen())
			return false;
		if (playlistPlayer != null)
			return true;
		return false;
	}
	
	@Override
	public void setBufferTime(int timecode)
	{
		super.setBufferTime(timecode);
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(timecode);
	}
	
	public void resetNoLookup()
	{
		this.reset(true);
	}
	/**
	 * becomeOrigin is passed through to the player unchanged.
	 */
	public void reset(boolean becomeOrigin)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(becomeOrigin);
	}

	public void close() 
	{
	}
	
	/**
	 * Afterwards every delegating call is a no-op and setName returns early, because playlist is
	 * null.
	 */
	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void interruptPlay()
	{
		if(playlistPlayer!=null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay() 
	{
		if(playlistPlayer!=null)
			playlistPlayer.startPlay();
		
	}

	public void switchPlay()
	{
		if(playlistPlayer!=null)
			playlistPlayer.switchPlay();
	}

	/**
	 * Defaults to true; this class only stores the flag and does not read it.
	 */
	public boolean isThrottled() {
		return throttled;
	}

	public void setThrottled(boolean throttled) {
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}
	
	/**
	 * Returns 0.0 when no player exists.
	 */
	public double length()
	{
		double length = 0.0;
		if (playlistPlayer != null)
			length = playlistPlayer.length();
		return length;
	}
	
	public long size()
	{
		long size = 0;
		// Returns 0 when no player exists.
		if (playlistPlayer != null)
			size = playlistPlayer.size();
		return size;
	}
}
