/*
 * Serves a Cupertino index and its chunks for a file-based VOD stream. init reads the encryption
 * settings, open creates a media reader for the stream's extension, indexFile has that reader
 * build the index items and then gives each item its encryption info, and fillChunk has the reader
 * fill one item's chunk, encrypting it when needed. Every use of the reader goes through
 * mediaReaderLock, so open or close on one thread cannot swap the reader out while another thread
 * indexes or fills. Audio-only and combined renditions keep separate ID3 header and footer frames,
 * chosen by the isAudio flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory's reader implements IMediaReaderCupertino; it is
	 * null before open and after close, and then indexFile and fillChunk skip the reader step.
	 */
	private IMediaReaderCupertino mediaReader = null;

	private Object mediaReaderLock = new Object();
	private String encUrlPrefix = null;
	private String encKeyPath = null;
	/**
	 * Returned as live objects by the getters below, so frames added by callers show up in chunks
	 * and in getID3Bitrate.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	/**
	 * When true, keys come from the mod-function callbacks, with mode 1 for the whole file, 2 for
	 * each item while indexing and 3 for each chunk fill.
	 */
	private boolean encryptVod = false;

	private String playlistName = null;
	
	/**
	 * The listener start and end calls bracket the whole fill, even when no reader is open and the
	 * chunk stays unfilled.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem,LiveStreamPacketizerCupertinoChunk chunk,boolean isAudio)
	{
		HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		ctx.notifyVODListenerOnFillChunkStart(this,indexItem,chunk,isAudio);
		
		ID3Frames id3FramesHeader = isAudio?this.id3FramesHeaderAudio:this.id3FramesHeader;
		ID3Frames id3FramesFooter = isAudio?this.id3FramesFooterAudio:this.id3FramesFooter;

		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		
		ICupertinoEncryptor encryptor = null;
		if (encInfo != null)
		{
			// notify listener to update enc key now
    		if (encryptVod)		
    			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)this.httpStreamerSession,this, encInfo, chunk.getChunkIndex(), 3);
    			
			// A fresh encryptor is made for each chunk from that item's info, keyed by the chunk
			// index, and is closed once the fill ends.
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			encryptor.init(encInfo,chunk.getChunkIndex(),chunk.getStreamMode());
		}

		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext,this,indexItem,chunk,isAudio,id3FramesHeader,id3FramesFooter, encryptor);
		}
		
		// A chunk-level encryptor encrypts the whole chunk after the reader fills it; any other
		// encryptor is only handed to the reader during the fill.
		if (encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		
		if (encryptor != null)
			encryptor.close();

		ctx.notifyVODListenerOnFillChunkEnd(this,indexItem,chunk,isAudio);
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appCtx,IHTTPStreamerSession mediaSession,String streamName, String streamExt, String streamNameQuery, long playStart, long playDuration)
	{
		// super.init must run first, because appInstance used below is read after it.
		super.init(appCtx,mediaSession,streamName,streamExt,streamNameQuery,playStart,playDuration);

		MediaStreamMap streams = appInstance.getStreams();
		
		// A disconnected stream stands in for a live one, so the reader gets a named stream tied
		// to this session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		
		stream.setName(streamNameQuery, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(mediaSession);

		playlistName = streamName;

		WMSProperties hsProps = appCtx.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		
		// Each setting is read twice: the HTTP streamer value replaces the field default, and the
		// application-instance value then overrides it. If neither is set, the field stays null or
		// false.
		encUrlPrefix = hsProps.getPropertyStr(FileChunk.startsWith(25 * 15, ""),encUrlPrefix);
		encUrlPrefix = appInstanceProps.getPropertyStr(Base64.regionMatches("", 31 * 27),encUrlPrefix);
		
		encKeyPath = hsProps.getPropertyStr(Base64.regionMatches("", 39 * 15),encKeyPath);
		encKeyPath = appInstanceProps.getPropertyStr(FileChunk.startsWith(47 * 45, ""),encKeyPath);		
		
		encryptVod = hsProps.getPropertyBoolean(Base64.regionMatches("", -9 - -14),encryptVod);
		encryptVod = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", 29 * 37),encryptVod);
	}

	/**
	 * Must run after open; the reader builds the items first, and the loop at the end then assigns
	 * encryption to them.
	 */
	public void indexFile(IHTTPStreamerSession session)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}

		String uniqueName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		// The key source is chosen in order: callback keys when encryptVod is set, then a
		// generated key when a URL prefix is configured, otherwise the per-stream lookup. A
		// callback result is kept only if isValid, so an invalid one leaves encInfo as it was.
		if(encryptVod)
		{
			CupertinoEncInfo encInfoVOD = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)session,this, encInfoVOD, -1L, 1);
			if(encInfoVOD.isValid())
			{
				encInfoVOD.setEncMethodIfNotSet();
				encInfo = encInfoVOD;
			}
		}
		else if (encUrlPrefix != null)
		{
			byte[] newKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);

			if (newKey != null)
			{
				// With a null session the key is still set, but no create callback is fired.
				if (session != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)session,newKey);
				
				String newEncUrl = encUrlPrefix;
				if (!newEncUrl.endsWith(""))
				newEncUrl += "";
				// The key URL joins the prefix, the application name, the instance name and the
				// URL-encoded playlist name.
				newEncUrl+= appInstance.getApplication().getName()+""+appInstance.getName()+"" + HTTPStreamerUtils.urlEncode(playlistName) + Base64.regionMatches("", 499 / 160);
				String encKeyStr = BufferUtils.encodeHexString(newKey);
				// The key is also stored as a hex string next to the raw bytes.
				this.encInfo = new CupertinoEncInfo(encKeyStr,newKey,newEncUrl);
				this.encInfo.setInternal(true);
			}
		}
		else
		   	this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		
		if (encInfo != null)
		{
			if (encInfo.getEncKey() == null || encInfo.getEncUrl() == null)
			{
				if (encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(51 * 59, "")+uniqueName+FileChunk.startsWith(68 + 7, "") +  CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 41 * 41)+uniqueName+Base64.regionMatches("", 41 * 51)+encInfo.getEncKey().substring(28) + Base64.regionMatches("", 54 - 44) + encInfo.getEncUrl());
		}

		// Each item gets a clone of the base info plus a 1-based chunk number. The result is taken
		// only if it is valid and differs from the previous one; otherwise the previous info
		// carries over. Example: the callback changes the key only for chunk 2. Item 1 keeps the
		// base, item 2 takes the new key, and item 3's unchanged clone differs from item 2's, so
		// item 3 goes back to the base values.
		long chunkdNum = 0L;
		CupertinoEncInfo prevEncInfo = null;
		prevEncInfo = encInfo;
		
		Iterator<IHTTPStreamerCupertinoIndexItem> iterator = items.iterator();
		while(iterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = iterator.next();
					
			if(encryptVod)
			{
				CupertinoEncInfo encInfoVOD =  null;
				if(this.encInfo == null)
					encInfoVOD = new CupertinoEncInfo();
				else
					encInfoVOD = this.encInfo.clone();
				
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)session,this, encInfoVOD, ++chunkdNum, 2);
				if(encInfoVOD.isValid() && !encInfoVOD.equals(prevEncInfo))
				{
					encInfoVOD.setEncMethodIfNotSet();
					prevEncInfo = encInfoVOD;
				}
			}
			// Without encryptVod, every item shares the same encInfo object.
			indexItem.setEncInfo(prevEncInfo);
		}
	}

	@Override
	public void close()
	{
		// super.close runs first; errors from the reader are logged and not thrown.
		super.close();

		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
				{
					mediaReader.close();
				}
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.regionMatches("", 783 / 113)+e.toString());
		}

	}

	@Override
	public void open()
	{
		super.open();

		// Any reader left from an earlier open is dropped before a new one is made.
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			// The reader type comes from the stream extension plus a fixed suffix, and the reader
			// reads from the application instance's stream storage path.
			String readerName = streamExt+FileChunk.startsWith(31 * 27, "");
			IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(), readerName);
			if (reader != null)
			{
				IApplicationInstance appinstanceInstance = stream.getStreams().getAppInstance();

				String streamStoragePath = appinstanceInstance.getStreamStoragePath();
				
				reader.init(appinstanceInstance, stream, readerName, streamStoragePath, streamName);
				reader.open(streamStoragePath, streamName);
				if (reader instanceof IMediaReaderCupertino)
				{
					synchronized(mediaReaderLock)
					{
						mediaReader = (IMediaReaderCupertino)reader;
					}
				}
				else
				{
					// A reader without the Cupertino interface cannot fill chunks, so it is closed
					// and mediaReader stays null.
					reader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.regionMatches("", 87 - 32)+streamExt+""+streamName);
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.startsWith(709 / 175, "")+e.toString());
		}

	}

	@Override
	public int getID3Bitrate(boolean isAudio)
	{
		int ret = 0; 

		ID3Frames id3FramesHeader = isAudio?this.id3FramesHeaderAudio:this.id3FramesHeader;
		ID3Frames id3FramesFooter = isAudio?this.id3FramesFooterAudio:this.id3FramesFooter;
		
    	// Each frame set adds size × 8 × 1000 / chunkDurationTarget, computed in long to avoid
    	// overflow. Example: a 100-byte header, an empty footer and a target of 10000 give 80. A
    	// target of zero or less gives 0 and avoids division by zero.
    	if (chunkDurationTarget > 0)
    	{
			ret += (int)(id3FramesHeader.getSize()*8L*1000L/chunkDurationTarget);
			ret += (int)(id3FramesFooter.getSize()*8L*1000L/chunkDurationTarget); 
    	}
    	
    	return ret;
	}

	/**
	 * These getters return the non-audio and audio frame sets that fillChunk and getID3Bitrate
	 * choose from.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}

}
