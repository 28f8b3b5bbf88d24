/*
 * Streams a QuickTime-atom media file: it parses the file's atom tree into a QTMediaContainer,
 * walks audio, video and data samples in time order with an H264Cursor, and writes them to a
 * client either as chunked byte packets or as AMFPacket objects. Calls must follow the order init,
 * open, then seek and the write methods; close clears the state that open builds. Every write loop
 * advances the shared cursor while holding lock. Sample bytes come from read-ahead requests run on
 * the virtual host's I/O scheduler, not from direct file reads. A codec configuration packet is
 * emitted whenever a sample's description index differs from the one the playlist cursor last saw.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Implements IQTDataDataToAMF as well as IMediaReader so that the reader can convert its own
 * data-track samples; dataDataToAMFHandler starts out pointing at this instance.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	/**
	 * Must be set through setMediaReaderItem before init, because init takes the file extension
	 * from it.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Guards the cursor in every write loop; init swaps it for the stream object when a stream is
	 * given, so the reader and the stream synchronize on one monitor.
	 */
	protected Object lock = new Object();
	
	/**
	 * init lowercases this value and copies it into mediaReaderExt, so both fields end up
	 * identical.
	 */
	protected String mediaReaderType = Base64.regionMatches("", 3355);
	protected String mediaReaderExt = Base64.regionMatches("", 48);
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.startsWith(105, "");
	
	/**
	 * Null means closed or failed to parse; isOpen reports exactly this, and most public methods
	 * return early when it is null.
	 */
	protected QTMediaContainer container = null;
	/**
	 * The playback cursor that the seek, rewind and write methods move; open builds it from the
	 * selected video, audio and data tracks.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Handed to the H264Cursor constructor in open, so a change through setCursorType only takes
	 * effect on the next open.
	 */
	protected int cursorType = H264Cursor.CURSORTYPE_TIMEORDER;
	
	
	/**
	 * A second cursor used only for planning read-ahead blocks, so filling the next request never
	 * moves the playback cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * The request currently serving packets; nextReadAhead is the one already prefetched behind
	 * it, and readAheadLock guards both of them.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, requests that run out of packets are kept in readAheadCache and reused after
	 * clear() instead of being dropped.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	protected int readAheadSize = 0x10000; // 64K
	/**
	 * The default trigger is half the block size, 32768 bytes; each request receives this value
	 * and uses it to mark packets isAfterTrigger, which starts the next prefetch.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	/**
	 * Buffer size passed to the index parse context, and the size of the
	 * ScheduledRandomAccessReaderWrapper buffer when bufferSeekIO is on.
	 */
	protected int indexBufferSize = 0x4000; // 16K
	/**
	 * Chooses whether the first width and height pair in the metadata comes from the display size
	 * or from the frame size.
	 */
	protected boolean useDisplaySize = true;
	
	/**
	 * Two readers open the same file: metaFileStream serves the index parse and the PlayReady
	 * lookups and may be closed and nulled after open, while videoFileStream serves sample reads
	 * and getLength.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	
	/**
	 * Holds one ByteBuffer containing the serialized metadata event built by readMetadata; it is
	 * null while closed.
	 */
	protected List metaData = null;
 
	/**
	 * Duration in milliseconds; -1 means readMetadata has not yet filled it in, and getDuration
	 * then parses the file again.
	 */
	protected long duration = -1;
	protected long length = 0L;

	/**
	 * The cursor's sample counts, or -1 while closed; videoSampleCount lets writePackets detect
	 * the final video sample.
	 */
	protected long videoSampleCount = -1; 
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	
	/**
	 * A scratch buffer for chunk headers, shared by every output method; checkWorkBuffer only ever
	 * grows it.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Slot 0 holds the packet type, slot 1 the payload size, slot 2 the timecode and slot 3 the
	 * first payload byte for the sample being written.
	 */
	protected int[] chunkHeaderValues = null;

	/**
	 * Set together by startPlayback; writeGeneratedKeyFrame consumes doSendEnhanceSeek once and
	 * clears it.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;

	/**
	 * Makes sure a failing file logs only one warning until the readers open successfully again.
	 */
	protected boolean errorReported = false;
	
	/**
	 * The first byte and the prefix length of audio packets; readMetadata changes both together
	 * (to 0x2F and 1) for some audio data types.
	 */
	protected int audioType = 0xAF;
	protected int audioExtraSize = 2;

	protected String randomAccessReaderClass = Base64.regionMatches("", 5);
	protected String randomAccessReadOptimizerClass = Base64.regionMatches("", 5);

	protected IApplicationInstance appInstance = null;
	
	/**
	 * Defaults are 7 and 10; readMetadata may set audioCodec to 2, writePackets(List) adds audio
	 * config packets only while audioCodec is 10, and the byte writer checks videoCodec against 7
	 * for its zero-length video path.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	/**
	 * Select which track of each kind to use; open, readMetadata and the codec config lookups read
	 * them, so changing them after open does not rebuild the cursor.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	
	/**
	 * The charset dataDataToAMF uses to decode text samples; a name the JVM rejects leaves the
	 * text empty.
	 */
	protected String trackDataCharSet = FileChunk.startsWith(1849, "");

	/**
	 * The data sample that held the onMetadata payload, or -1; every write path skips that sample
	 * because its content is already merged into metaData.
	 */
	protected long onMetadataSample = -1L;
	
	/**
	 * When true, open parses the index through a ScheduledRandomAccessReaderWrapper instead of
	 * reading metaFileStream directly.
	 */
	protected boolean bufferSeekIO = false;
	
	/**
	 * Given to each newly created read-ahead request as its converter for data-track samples.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	/**
	 * Keyed by the hex string of the key id; a key info with a null id is stored under one fixed
	 * key, so each later null-id key replaces the earlier one.
	 */
	protected Map<String, PlayReadyKeyInfo> playReadyDecryptorKeys = new HashMap<String, PlayReadyKeyInfo>();	 
	
	public MediaReaderH264()
	{
		// Five slots, although the write paths shown only use indices 0 to 3.
		chunkHeaderValues = new int[5];
	}

	public void setProperties(WMSProperties properties)
	{
		// Each property falls back to the current field value, so keys that are absent leave the
		// defaults untouched.
		readAheadSize = properties.getPropertyInt(Base64.regionMatches("",4), readAheadSize);

		// The trigger is recomputed from the new size before its own property is read, so it
		// follows the size unless set explicitly: a size of 131072 gives a trigger of 65536.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(Base64.regionMatches("",-25), readAheadTrigger);

		indexBufferSize = properties.getPropertyInt(FileChunk.startsWith(1189, ""), indexBufferSize);

		cacheReadAhead = properties.getPropertyBoolean(Base64.regionMatches("",663), cacheReadAhead);

		randomAccessReaderClass = properties.getPropertyStr(Base64.regionMatches("",95), randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties.getPropertyStr(Base64.regionMatches("",37), randomAccessReadOptimizerClass);

		useDisplaySize = properties.getPropertyBoolean(Base64.regionMatches("",95), useDisplaySize);

		// Two keys feed bufferSeekIO; the second lookup uses the first result as its default, so
		// it wins when both are present.
		bufferSeekIO = properties.getPropertyBoolean(FileChunk.startsWith(4, ""), bufferSeekIO);
		bufferSeekIO = properties.getPropertyBoolean(FileChunk.startsWith(132, ""), bufferSeekIO);

		// Logs the resolved settings only at debug level, to avoid five logger lookups otherwise.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches("",4) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches("",25) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches("",7) +  indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.startsWith(333, "") + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches("",33) + randomAccessReadOptimizerClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Stores the context and creates both readers, but opens nothing; open must be called next.
	 * mediaReaderItem must already be set, or the extension lookup throws.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderId, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Without a stream the private lock object stays in place.
		this.lock = stream != null ? stream : this.lock;
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		// Both readers come from the same factory with the same class and path, so they address
		// the same file through independent positions.
		metaFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		// The notification is sent at the end of init, so listeners see a reader whose readers
		// exist but are not yet open.
		appInstance.notifyMediaReaderInit(this, this.stream);
	}
	
	/**
	 * Opens the readers, parses the index, builds the cursor and the metadata, all under lock; on
	 * any failure container stays null, so isOpen returns false and the write methods return 0.
	 */
	public void open(String mediaCasterId, String playlistId)
	{
		synchronized(lock)
		{
			// Reopening an open reader closes it first, which resets the cursor, the counts and
			// the metadata.
			if (metaFileStream.isOpen())
				close();
			
			try
			{
				// A failure here is logged only once thanks to errorReported; the following check
				// then returns with container still null.
				metaFileStream.open();
				videoFileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.startsWith(6, "") + e.toString(), null, Base64.regionMatches("",45), "", 404, mediaName);
				errorReported = true;
			}
	
			if (metaFileStream == null || !metaFileStream.isOpen())
				return;
	
			try
			{
				length = metaFileStream.length();
				
				// The context carries the client id, the buffer size and the track switches, and
				// it records index references that decide below whether metaFileStream stays open.
				QTParseContext context = new QTParseContext();
				context.setClientId(stream.getClientId());
				context.setIndexBufferSize(indexBufferSize);
				context.setParseAudioTrack(openAudioTrack);
				context.setParseVideoTrack(openVideoTrack);
	
				context.setIndexFilePtr(metaFileStream);
				IRandomAccessReader miFileStream = metaFileStream;
				// The wrapper reads ahead in indexBufferSize blocks and refills at half that size;
				// it is opened before the parse and closed right after, so only the parse goes
				// through it.
				if (bufferSeekIO)
				{
					miFileStream = new ScheduledRandomAccessReaderWrapper(stream, metaFileStream, indexBufferSize, indexBufferSize/2);
					miFileStream.open();
				}
				container = QTUtils.parseQTMediaContainer(miFileStream, miFileStream.length(), context);
				if (bufferSeekIO)
				{
					miFileStream.close();
					miFileStream = null;
				}
				
				if (container != null)
				{
					appInstance.notifyMediaReaderOpen(this, this.stream);
					// Any of these tracks may be null when the file lacks that kind; the cursor is
					// built with whatever is present.
					QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
					QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
					QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
					cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, cursorType);
					if (cursor != null)
					{
						// The counts are captured once here and reset to -1 by close.
						videoSampleCount = cursor.getVideoSampleCount(); 
						audioSampleCount = cursor.getAudioSampleCount();
						dataSampleCount = cursor.getDataSampleCount();
					}
					
					// readMetadata needs both container and cursor, so it must come after the
					// cursor is built and before the extract-metadata notification.
					readMetadata();
					appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
					
					// When the parsed index holds no references back into the file, metaFileStream
					// is closed and nulled, so later PlayReady lookups receive null as their
					// reader.
					if (context.getIndexRefCount() <= 0)
					{
						metaFileStream.close();
						metaFileStream = null;
					}
				}
	
				// A parse that returns null without throwing is still reported, once, as a
				// warning.
				if (container == null)
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.regionMatches("",24), null, Base64.regionMatches("",287), "", 500, mediaName);
					errorReported = true;
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.startsWith(4, "") + e.toString(), null, FileChunk.startsWith(73, ""), "", 404, mediaName);
				errorReported = true;
				// Any exception during the parse drops the half-built container so the reader
				// reads as closed.
				container = null;
			}
		}
	}
	
	public boolean isOpen()
	{
		return container != null;
	}
	
	/**
	 * Nulls container first so isOpen turns false at once, then closes the readers and the cursor;
	 * a close failure is logged and the field reset still runs, followed by the close
	 * notification.
	 */
	public void close()
	{
		container = null;

		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.regionMatches("",72) + e.toString());
		}
	
		// Reset everything derived from the file so that a later open starts from scratch.
		metaData = null;
		duration = -1;
		videoSampleCount = -1; 
		audioSampleCount = -1;
		dataSampleCount = -1;
		cursor = null;
		length = 0L;
		onMetadataSample = -1L;
		
		appInstance.notifyMediaReaderClose(this, this.stream);
	}
	
	/**
	 * Builds one serialized metadata event from the tracks, an onMetadata payload embedded in the
	 * data track, and the audio and video sample tables, and also sets duration and may change the
	 * audio packet format.
	 */
	protected void readMetadata()
	{		 
		if (container == null)
		{
			metaData = null;
			return;
		}

		metaData = new ArrayList();
		AMFDataMixedArray mergedMetaCopy = new AMFDataMixedArray();

		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
		// Each stbl is null when its track is missing, and every later section checks that before
		// reading it.
		QTAtomstbl videoStbl = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
		QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// search for onMetadata data
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			// The scan below moves the playback cursor, so its position is saved here and restored
			// afterwards.
			IMediaReaderStreamPosition streamPos = getStreamPosition();
			// Looks at no more than 10 samples and stops at the first sample with a time above 0,
			// so only an onMetadata payload at time zero is found.
			for(int i=0; i<10; i++)
			{
				int type = cursor.getCurrentType();
				
				if (cursor.getTimeMillis() > 0)
					break;
				
				if (type == H264Cursor.TYPE_DATA || type == 15)
				{
					try
					{
						// The seek and read must stay paired while holding the reader's monitor,
						// because other threads share this reader's position.
						long fpos = cursor.getFileLoc();
						long flen = cursor.getSize();
						
						if (flen > 0)
						{
							byte[] data = new byte[(int)flen];
							int ret;
							synchronized(videoFileStream)
							{
								videoFileStream.seek(fpos);
								ret = videoFileStream.read(data, 0, (int)flen);
							}
							// A short read is ignored and the sample is skipped.
							if (ret == flen)
							{
								AMFDataList list = new AMFDataList(data);
								if (list!= null && list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING)
								{
									// Data packet with callback
									if (list.getString(0).equals(FileChunk.startsWith(103, "")))
										list.remove(0);
	
									// The name compare ignores case; the payload must be an object
									// or a mixed array in slot 1.
									if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING && list.getString(0).equalsIgnoreCase(FileChunk.startsWith(-20, "")) )
									{
										// Data packet with onMetadata and array
										int arType = list.get(1).getType();
										if (arType == AMFData.DATA_TYPE_OBJECT || arType == AMFData.DATA_TYPE_MIXED_ARRAY)
										{
											if (arType == AMFData.DATA_TYPE_OBJECT)
											{
												AMFDataObj obj = (AMFDataObj)list.get(1);
												// Keys are copied one by one into mergedMetaCopy, so
												// values set later in this method override the
												// embedded ones of the same key.
												for(String key : (List<String>)(List)obj.getKeys())
												{
													mergedMetaCopy.put(key, obj.get(key));
												}													
											}
											else
											{
												if (arType == AMFData.DATA_TYPE_MIXED_ARRAY)
												{
													AMFDataMixedArray marray = (AMFDataMixedArray)list.get(1);
													for(String key : (List<String>)(List)marray.getKeys())
													{
														mergedMetaCopy.put(key, marray.get(key));
													}													
												}
											}
											// Recording the sample ends the scan at the check
											// below and lets the write paths skip this sample
											// later.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						
					}
				}
	
				if (onMetadataSample >= 0)
					break;
				
				cursor.moveNextSample();
				// Stopping at the end keeps the loop from reading past the last sample when fewer
				// than 10 exist.
				if (cursor.isAtEnd())
					break;
			}
			setStreamPosition(streamPos);
		}		
		
		AMFDataArray tracks = new AMFDataArray();
		
		int nTraks = moovAtom.getTrakCount();
		for(int t=0; t<nTraks; t++)
		{
			QTAtomtrak trak = moovAtom.getTrak(t);
			if (trak == null)
				continue;
			
			AMFDataObj tObj = new AMFDataObj();

			// Each track entry carries its timescale, its duration and its language, with a fixed
			// default when the language string is empty.
			tObj.put(FileChunk.startsWith(1505, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
			tObj.put(Base64.regionMatches("",345), new AMFDataItem(trak.getMdiaAtom().getDuration()));
			
			String lang = trak.getLanguageStr();
			if (lang.length() <= 0)
				lang = FileChunk.startsWith(25, "");
			tObj.put(FileChunk.startsWith(3, ""), new AMFDataItem(lang));

			AMFDataArray track = new AMFDataArray();
			// One entry per sample description type in this track.
			List dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
			for (Iterator i = dataTypes.iterator(); i.hasNext();) 
			{
				AMFDataObj entry = new AMFDataObj();
			    String type = (String)i.next();
			    entry.put(FileChunk.startsWith(148, ""), new AMFDataItem(type));
			    
			    // Text tracks with one particular data type also get a description, a box and a
			    // font table from their text sample entry.
			    if (type.equals(Base64.regionMatches("",45)))
			    {
			    	QTTX3GData tx3g =  trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
			    	if (tx3g != null)
			    	{
						AMFDataObj dsc = new AMFDataObj();
						entry.put(FileChunk.startsWith(78, ""), dsc);
			    		
			    		AMFDataObj box = new AMFDataObj();
						entry.put(FileChunk.startsWith(5, ""), box);
						
						entry.put(FileChunk.startsWith(5, ""), new AMFDataItem(tx3g.displayFlags));
						entry.put(Base64.regionMatches("",71), new AMFDataItem(tx3g.justificationHoriz));
						entry.put(Base64.regionMatches("",3), new AMFDataItem(tx3g.justificationVert));
						entry.put(Base64.regionMatches("",68), new AMFDataItem(tx3g.backgroundColor));

						// The four textBox values are stored in the order 0, 3, 1, 2 under their
						// keys.
						box.put(Base64.regionMatches("",5), new AMFDataItem(tx3g.textBox[0]));
						box.put(FileChunk.startsWith(637, ""), new AMFDataItem(tx3g.textBox[3]));
						box.put(Base64.regionMatches("",-13), new AMFDataItem(tx3g.textBox[1]));
						box.put(FileChunk.startsWith(-32, ""), new AMFDataItem(tx3g.textBox[2]));

						dsc.put(Base64.regionMatches("",-29), new AMFDataItem(tx3g.startChar));
						dsc.put(Base64.regionMatches("",78), new AMFDataItem(tx3g.endChar));
						dsc.put(Base64.regionMatches("",3), new AMFDataItem(tx3g.fontId));
						dsc.put(FileChunk.startsWith(12, ""), new AMFDataItem(tx3g.faceStyleFlags));
						dsc.put(Base64.regionMatches("",3), new AMFDataItem(tx3g.fontSize));
						dsc.put(FileChunk.startsWith(1911, ""), new AMFDataItem(tx3g.textColor));
						
						if (tx3g.fonts.size() > 0)
						{
							AMFDataObj fonts = new AMFDataObj();
							entry.put(FileChunk.startsWith(5, ""), fonts);
							
							for(Integer key : tx3g.fonts.keySet())
							{
								QTTX3GFont font = tx3g.fonts.get(key);
								// Fonts are keyed by the font id as a string, so two entries with
								// the same id keep only the last name.
								fonts.put(""+font.fontId, new AMFDataItem(font.fontName));
							}
						}
			    	}
			    }
			    	
				track.add(entry);
			}
			tObj.put(Base64.regionMatches("",107), track);
			
			tracks.add(tObj);
		}
		
		mergedMetaCopy.put(Base64.regionMatches("",133), tracks);
				
		if (audioStbl != null)
		{
			// Channel count and timescale come from the selected audio track only.
			mergedMetaCopy.put(FileChunk.startsWith(39, ""), new AMFDataItem(audioStbl.getAudioChannels()));
			mergedMetaCopy.put(Base64.regionMatches("",-49), new AMFDataItem(audioTrak.getMdiaAtom().getTimescale()));
		}
		
		if (videoStbl != null)
		{
			// The frame rate is the timescale over the delta of the first time-to-sample entry:
			// timescale 30000 with delta 1001 gives about 29.97.
			long vts = videoTrak.getMdiaAtom().getTimescale();
			double videoFps = 0;
			if (videoStbl.getTimeToSample() != null)
				videoFps = (double)vts/(long)videoStbl.getTimeToSample().get(0, 1);
			mergedMetaCopy.put(FileChunk.startsWith(3, ""), new AMFDataItem(videoFps));
		}
		
		mergedMetaCopy.put(Base64.regionMatches("",5), new AMFDataItem(2.0));

		if (videoStbl != null)
		{
			AVCCData avcc = videoStbl.getAVCCData();
			if (avcc != null)
			{
				// Level and profile appear only when the video sample table has AVCC data.
				mergedMetaCopy.put(Base64.regionMatches("",-2), new AMFDataItem(avcc.getAvcLevel()));
				mergedMetaCopy.put(Base64.regionMatches("",527), new AMFDataItem(avcc.getAvcProfile()));
			}
		}
		
		if (audioStbl != null)
			mergedMetaCopy.put(Base64.regionMatches("",-75), new AMFDataItem(audioStbl.getDataTypes().get(0)));
			
		if (videoStbl != null)
			mergedMetaCopy.put(Base64.regionMatches("",13), new AMFDataItem(videoStbl.getDataTypes().get(0)));
		
		if (videoStbl != null)
		{
			// The first width and height pair follows useDisplaySize, while the two pairs below
			// always carry the frame size and the display size.
			if (useDisplaySize)
			{
				mergedMetaCopy.put(Base64.regionMatches("",4), new AMFDataItem(videoStbl.getDisplayWidth()));
				mergedMetaCopy.put(FileChunk.startsWith(85, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
			}	
			else
			{
				mergedMetaCopy.put(FileChunk.startsWith(142, ""), new AMFDataItem(videoStbl.getFrameWidth()));
				mergedMetaCopy.put(Base64.regionMatches("",180), new AMFDataItem(videoStbl.getFrameHeight()));
			}
			
			mergedMetaCopy.put(FileChunk.startsWith(120, ""), new AMFDataItem(videoStbl.getFrameWidth()));
			mergedMetaCopy.put(FileChunk.startsWith(4, ""), new AMFDataItem(videoStbl.getFrameHeight()));

			mergedMetaCopy.put(Base64.regionMatches("",126), new AMFDataItem(videoStbl.getDisplayWidth()));
			mergedMetaCopy.put(Base64.regionMatches("",201), new AMFDataItem(videoStbl.getDisplayHeight()));

			double fps = videoStbl.getFrameRate();
			// A rate that is not positive is left out rather than written as zero.
			if (fps > 0)
				mergedMetaCopy.put(Base64.regionMatches("",825), new AMFDataItem(fps));
		}

		// offset of the moov atom payload, past its 8 byte header
		mergedMetaCopy.put(FileChunk.startsWith(-63, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8L));

		// Duration is the longer of the audio and video tracks: audio 441000 at 44100 gives 10.0 s
		// and video 300300 at 30000 gives 10.01 s, so duration becomes 10010 ms and the metadata
		// carries 10.01.
		double audioDuration = 0;
		if (audioTrak != null)
		{
			long as = audioTrak.getMdiaAtom().getTimescale();
			long ad = audioTrak.getMdiaAtom().getDuration();
			audioDuration = (double)ad/(double)as;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.startsWith(19, "") + audioDuration + "" + as + "" + ad);
		}
		double videoDuration = 0;
		if (videoTrak != null)
		{
			long vs = videoTrak.getMdiaAtom().getTimescale();
			long vd = videoTrak.getMdiaAtom().getDuration();
			
			videoDuration = (double)vd/(double)vs;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.startsWith(3, "") + videoDuration + "" + vs + "" + vd);
		}
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.startsWith(187, "") + Math.max(audioDuration, videoDuration));
		double durationCopy = Math.max(audioDuration, videoDuration);
		duration = Math.round(durationCopy * 1000.00);
		
		mergedMetaCopy.put(Base64.regionMatches("",3), new AMFDataItem(durationCopy));

		// The event is a two-item AMF list, a name string then the merged mixed array, and it is
		// stored as a single ByteBuffer.
		AMFDataList metaEvent = new AMFDataList();
		metaEvent.add(new AMFDataItem(Base64.regionMatches("",4)));
		metaEvent.add(mergedMetaCopy);
		byte[] buf = metaEvent.serialize();
		metaData.add(ByteBuffer.wrap(buf));

		if (audioStbl != null)
		{
			List dataTypes = audioStbl.getDataTypes();
			// Audio description 0 is looked up here; a null result together with the second data
			// type also switches the format.
			byte[] audioSpecData = getAudioCodecConfig(0);
			if (dataTypes.contains(FileChunk.startsWith(3363, "")) || (dataTypes.contains(FileChunk.startsWith(697, "")) && audioSpecData == null))
			{
				// audioType, audioExtraSize and audioCodec change together because getFirstByte,
				// directOutput and getFramePacket all read them for every audio packet.
				audioType = 0x2F;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}	
	
	/**
	 * Returns the cached value once readMetadata has run; otherwise it parses the file again
	 * through a temporary reader and does not store the result.
	 */
	public long getDuration()
	{
		if (duration >= 0L)
			return duration;
		
		double durationCopy = 0;
		IRandomAccessReader tmpReader = null;
		try
		{
			tmpReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			tmpReader.open();
			
			QTParseContext context = new QTParseContext();
			context.setClientId(stream.getClientId());
			context.setIndexFilePtr(tmpReader);
			// The temporary reader is separate from both reader fields, so this works even while
			// the reader is closed.
			QTMediaContainer container = QTUtils.parseQTMediaContainer(tmpReader, tmpReader.length(), context);
			QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
			double audioDuration = 0;
			if (audioTrak != null)
			{
				long as = audioTrak.getMdiaAtom().getTimescale();
				long ad = audioTrak.getMdiaAtom().getDuration();
				audioDuration = (double)ad/(double)as;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.startsWith(90, "") + audioDuration + "" + as + "" + ad);
			}
			double videoDuration = 0;
			if (videoTrak != null)
			{
				long vs = videoTrak.getMdiaAtom().getTimescale();
				long vd = videoTrak.getMdiaAtom().getDuration();
				
				videoDuration = (double)vd/(double)vs;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.startsWith(-97, "") + videoDuration + "" + vs + "" + vd);
			}
			// Any failure leaves durationCopy at 0, so the method returns 0 rather than throwing.
			durationCopy = Math.max(audioDuration, videoDuration);
		}
		catch(Exception e)
		{
			
		}
		try
		{
			// The temporary reader is always closed, and a close error is ignored.
			if (tmpReader != null)
				tmpReader.close();				
		}
		catch(Exception e)
		{
			
		}	
		tmpReader = null;
		return Math.round(durationCopy * 1000.00);
	}
	
	/**
	 * A closed reader returns an empty position; when the data track is at its end, -1 is stored
	 * for data so that setStreamPosition can restore that end state.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd()?-1:cursor.getDataSample());
	}
	
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		if (container == null)
			return;
		
		// Only an H264StreamPosition is accepted, or the cast throws; a negative audio or video
		// sample leaves that track where it is, while a negative data sample parks the data track
		// at its end.
		H264StreamPosition spos = (H264StreamPosition)pos;
		long audioSample = spos.getAudioSample();
		long videoSample = spos.getVideoSample();
		long dataSample = spos.getDataSample();
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}
	
	/**
	 * Returns 0 when the sample reader has not been created.
	 */
	public long getLength()
	{
		long len = 0;
		
		if (videoFileStream != null)
			len = videoFileStream.length();
		
		return len;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public List getMetadata()
	{
		return metaData;
	}
	
	public String getPath()
	{
		return basePath;
	}
	
	/**
	 * All three tracks return to sample 0; a closed reader is left untouched.
	 */
	public void rewind()
	{
		if (container == null)
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}
	
	public PlaylistSeekResult seek(long timecode, int seekType)
	{
		// Negative times are clamped to 0 before the search.
		if (timecode <= 0)
			timecode = 0;

		return internalSeek(timecode, seekType);
	}
	
	/**
	 * Computes two positions: the exact samples at the requested time (aa, v, dd), stored as the
	 * main result, and a key-frame-aligned position (a, vk, d), stored as the video stream
	 * position.
	 */
	protected PlaylistSeekResult internalSeek(long timecode, int seekType)
	{
		PlaylistSeekResult seekResult = new PlaylistSeekResult(timecode);
		
		if (container == null)
		{
			return seekResult;
		}

		long a, aa, v, vk, d, dd;
		// All start at -1, meaning not found or track absent.
		a=aa=v=vk=d=dd=-1;

		if (cursor.containsAudio())
		{
			aa = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(timecode));
		}
		if (cursor.containsData())
		{
			dd = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(timecode));
			if (dd >= 0)
			{
				// The data sample found may lie before the target, so it moves forward up to 10
				// samples until its time reaches the target; running out of valid samples sets dd
				// to -1.
				for(int i=0; i<10; i++)
				{
					long dtimecode = cursor.dataSampleToTimecode(dd);
					long dBroadcastTC = cursor.dataTimecodeToTimeMillis(dtimecode);
					if (dBroadcastTC >= timecode)
						break;
					
					if (!cursor.getDataSampleValid(dd + 1))
					{
						dd = -1;
						break;
					}
					dd ++;
				}
			}
		}
		if (cursor.containsVideo())
		{
			v = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(timecode));
			// Only seek types 1, 2 and 3 search for a key sample; any other value leaves vk at -1
			// and produces a video position of -1, -1, -1.
			switch (seekType)
			{
				case 1:
					vk = cursor.videoFindKeySample(v, 1);
					break;
				case 2:
					vk = cursor.videoFindKeySample(v, 2);
					break;
				case 3:
					vk = cursor.videoFindKeySample(v, 3);
					break;
			}
		}
		
		if (vk >= 0)
		{
			// The key sample's time in milliseconds becomes the anchor for the matching audio and
			// data samples.
			long vtimecode = cursor.videoSampleToTimecode(vk);
			long vBroadcastTC = cursor.videoTimecodeToTimeMillis(vtimecode);
			long atimecode = cursor.audioTimeMillisToTimecode(vBroadcastTC);
			a = cursor.audioTimecodeToSample(atimecode);
			
			// back up data position
			long dtimecode = cursor.dataTimeMillisToTimecode(vBroadcastTC);
			d = cursor.dataTimecodeToSample(dtimecode);
			if (d >= 0)
			{
				for(int i=0; i<10; i++)
				{
					long ddtimecode = cursor.dataSampleToTimecode(d);
					long dBroadcastTC = cursor.dataTimecodeToTimeMillis(ddtimecode);
					if (dBroadcastTC >= vBroadcastTC)
						break;
					
					if (!cursor.getDataSampleValid(d + 1))
					{
						d = -1;
						break;
					}
					d ++;
				}
			}
			
			long prev_atimecode = cursor.audioSampleToTimecode(a);
			long prev_abroadcasttc = cursor.audioTimecodeToTimeMillis(prev_atimecode);
			
			// When the audio sample found starts before the key frame, the next audio sample is
			// used if it exists, so audio does not begin earlier than the video.
			if (prev_abroadcasttc < vBroadcastTC)
			{
				if (cursor.getAudioSampleValid(a + 1))
				{
					a = a + 1;
					prev_atimecode = cursor.audioSampleToTimecode(a);
				}
			}
			
			seekResult.setVideoStreamPos(new H264StreamPosition(a, vk, d));
			// With audio present, the reported video time is the earlier of the audio start and
			// the key frame time: audio at 9980 ms and a key frame at 10000 ms give 9980.
			if (aa >= 0)
				seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(prev_atimecode), vBroadcastTC));
			else
				seekResult.setResultVideoTimecode(vBroadcastTC);
			cursor.resetVideoAtEnd();
		}
		else
		{
			seekResult.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}
		
		long broadcastTC = 0L;			
		// The main result time is the earlier of the audio and video times at the requested point;
		// a missing track falls back to the other one, and the end flags are cleared only for
		// tracks that were found.
		if (aa >= 0 && v >= 0)
		{
			long atimecode = cursor.audioSampleToTimecode(aa);
			long abroadcastTC = cursor.audioTimecodeToTimeMillis(atimecode);
			long vtimecode = cursor.videoSampleToTimecode(v);
			long vbroadcastTC = cursor.videoTimecodeToTimeMillis(vtimecode);
			broadcastTC = Math.min(abroadcastTC, vbroadcastTC);
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (v >= 0)
		{
			long vtimecode = cursor.videoSampleToTimecode(v);
			broadcastTC = cursor.videoTimecodeToTimeMillis(vtimecode);
			cursor.resetVideoAtEnd();
		}
		else if (aa >= 0)
		{
			long atimecode = cursor.audioSampleToTimecode(aa);
			broadcastTC = cursor.audioTimecodeToTimeMillis(atimecode);
			cursor.resetAudioAtEnd();
		}
		if (dd >= 0)
		{
			cursor.resetDataAtEnd();
		}
		// The exact-time position, not the key-aligned one, is the main result.
		seekResult.setResults(new H264StreamPosition(aa, v, dd), broadcastTC, 8, 1); 
		seekResult.setResultTimecode(broadcastTC);
		seekResult.setSearchTimecode(timecode);
		
		return seekResult;
	}
	
	/**
	 * Grows only: a buffer of 4096 asked for 128 is kept, and one of 128 asked for 4096 is
	 * replaced; the old content is not kept.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean alloc = false;
		if (chunkWorkBuffer == null)
			alloc = true;
		else if (chunkWorkBuffer.length < chunkSize)
			alloc = true;
		
		if (alloc)
			chunkWorkBuffer = new byte[chunkSize];
	}
	
	/**
	 * Arms the once-per-playback sends; writeGeneratedKeyFrame checks and clears the enhanced seek
	 * flag.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}
	
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean ret = false;
		IClient client = stream.getClient();
		if (client != null)
			ret = client.testFlashVersion(new int[]{}) >= 0;	
		return ret;
	}
	
	/**
	 * Prefers the description index stored with the read-ahead packet and falls back to the
	 * cursor. The lookup may block on I/O and rotate the read-ahead requests, so it runs before
	 * directOutput looks up the same packet.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int pktType)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket rpkt = getReadAheadPacket(pktType, sample);
		if (rpkt != null)
			sampleDesc = rpkt.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}
	
	/**
	 * Writes only video samples starting at the cursor, normally stopping after one video frame,
	 * and brackets them with enhanced seek commands the first time after startPlayback when the
	 * client supports it.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long tmpInfo[], FastPlaySettings fastPlaySettings, boolean bytesDiscontinuty)
	{
		if (container == null)
			return 0;

		int totalSize = 0;
		int videoCount = 0;
		// Read and cleared at once, so only the first call after startPlayback sends the enhanced
		// seek commands.
		boolean sendEnhanceSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;
		
		long seekTargetSample = -1L;
		// The seek start position gives the video sample to reach when the seek target mode keeps
		// the loop going.
		if (playlistCursor.getSeekStartStreamPos() != null)
			seekTargetSample = ((H264StreamPosition)playlistCursor.getSeekStartStreamPos()).getVideoSample();
		
		int seekTarget = playlistCursor.getSeekTarget();

		long forceVTC = playlistCursor.getForceVideoTC();
		// The forced timecode is consumed here and reset to -1 so later writes do not reuse it.
		playlistCursor.setForceVideoTC(-1);

		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		// Direction 1 sets the sample reader to read forward, the same as the normal write path.
		videoFileStream.setDirecton(1);
		boolean sendVideo = true;
		
		while (true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					playlistReaderWriteResults.setHitEnd(true);
					break;
				}
				
				// The timecode is cut to int and later masked back to an unsigned 32-bit value.
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				
				long videoTC = (long)chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				switch (chunkHeaderValues[0])
				{
					case 9:
						if (!stream.isReceiveVideo())
							break;
						
						// Only the first frame carries an absolute timecode, forceVTC plus the
						// start offset; later frames are sent with timecode 0.
						boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
						if (sendAbsVideoTC)
						{
							// send absolute time code 
							chunkHeaderValues[2] = (int)(forceVTC + playlistCursor.getStartTCOffset());
							videoTC = forceVTC;
							playlistCursor.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = 0;
						
						playlistCursor.setLastVideoTC(forceVTC);
						playlistCursor.incVideoPacketCount();
						
						if (bytesDiscontinuty)
							chunkHeaderValues[2] = 0;
						
						// The start command goes out once, before the first video frame, and
						// sendVideo then records that video was written so the end command
						// follows.
						if (sendVideo)
						{
							if (enhancedSeekCapable && sendEnhanceSeek)
								totalSize += writeEnhancedCmd(0x57, 0, chunkHeaderValues[2], sendAbsVideoTC, stream, outStream, videoObj, tmpInfo, chunkSize);
							sendVideo = false;
						}

						// A new description index triggers a config packet unless the playlist
						// cursor already holds identical config bytes; after a config packet is
						// written the frame follows with timecode 0 and no absolute flag.
						if (sampleDesc != playlistCursor.getVideoSampleDesc())
						{
							byte[] buf = getVideoCodecConfig(sampleDesc);
							if (!playlistCursor.compareAndSetVideoCodecConfig(buf))
							{
								if (sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, outStream, videoObj, playlistCursor, playlistWriteControl, playlistReaderWriteResults, tmpInfo, bytesDiscontinuty, buf) > 0)
								{
									sendAbsVideoTC = false;
									chunkHeaderValues[2] = 0;
								}
							}
							playlistCursor.setVideoSampleDesc(sampleDesc);
						}
						
						// The final argument false sends the real sample payload, never a
						// zero-length frame.
						int packetSize = directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), outStream, videoObj, chunkWorkBuffer, chunkSize, cursor, false);
						totalSize += packetSize;
						playlistReaderWriteResults.incVideoPackets();
						playlistReaderWriteResults.setLastTC(forceVTC);
						tmpInfo[2] += (long) packetSize;
						tmpInfo[3] ++;
						videoCount++;
						break;
				}
				
				cursor.moveNextSample();

				// For any seek target other than 4 the loop ends after one video frame; for 4 it
				// keeps writing until the cursor's video sample reaches the seek start sample.
				if (seekTarget != 4)
				{
					if (videoCount > 0)
						break;
				}
				else if (cursor.getVideoSample() >= seekTargetSample)
					break;
			}
		}
		
		// The end command goes out only when a start command was sent.
		if (!sendVideo && enhancedSeekCapable && sendEnhanceSeek)
			totalSize += writeEnhancedCmd(0x57, 1, 0, false, stream, outStream, videoObj, tmpInfo, chunkSize);
		
		playlistReaderWriteResults.setTotalSize(totalSize);
		return totalSize;
	}


	/**
	 * Audio packets use audioType, video key frames 23 and other video frames 39, and both data
	 * types 0; unknown types return 0.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		switch (cursor.getCurrentType())
		{
			case H264Cursor.TYPE_AUDIO:
				firstByte = (byte)audioType;
				break;
			case H264Cursor.TYPE_VIDEO:
				if (cursor.isKeyFrame())
					firstByte = 23;
				else
					firstByte = 39;
				break;
			case 15:
			case H264Cursor.TYPE_DATA:
				firstByte = 0;
				break;
		}
		return firstByte;
	}

	// writes a two byte enhanced seek video command packet (command byte, then flag byte)
	protected int writeEnhancedCmd(int packetType, int cmd, int vtc, boolean sendPacketPtr, IMediaStream stream, OutputStream outStream, AMFObj videoObj, long[] tmpInfo, int chunkSize)
	{
		int ret = 0;
		IClient client = stream.getClient();
		if (client == null)
			return 0;
		
		// When the output stream supports write control, the command is wrapped in begin and end
		// control calls, with 1 for command 0 and 2 otherwise.
		IFasterByteArrayWriteControl cworker = outStream instanceof IFasterByteArrayWriteControl?(IFasterByteArrayWriteControl)outStream:null;
		try
		{
			if (cworker != null)
				cworker.writeControl(stream.getSrc(), true, cmd==0?1:2, null);
			// Builds a local header on video type 9 with the caller's timecode, so the shared
			// chunkHeaderValues of an ongoing write is left untouched.
			int[] chunkHeaderValuesLocal = new int[5];
			chunkHeaderValuesLocal[1] = 0;
			chunkHeaderValuesLocal[2] = vtc;
			chunkHeaderValuesLocal[0] = 9;
			
			byte[] buf = new byte[2];
			buf[0] = (byte)packetType;
			buf[1] = (byte) (0xFF & cmd);
			chunkHeaderValuesLocal[1] = buf.length;
			int packetCount = directOutputBuf(chunkHeaderValuesLocal, sendPacketPtr, stream.getSrc(), outStream, videoObj, chunkWorkBuffer, chunkSize, buf);
			ret += packetCount;

			// Command packets count as video in tmpInfo slots 2 and 3.
			tmpInfo[2] += (long) packetCount;
			tmpInfo[3]++;

			if (cworker != null)
				cworker.writeControl(stream.getSrc(), false, cmd==0?1:2, null);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.regionMatches("",5) + e.toString());
		}

		return ret;
	}
	
	/**
	 * Only packet type 9 writes anything; other types return 0.
	 */
	public int sendZeroLengthPacket(int packetType, int vtc, boolean sendPacketPtr, IMediaStream stream, OutputStream outStream, AMFObj videoObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long[] tmpInfo, boolean bytesDiscontinuty)
	{
		int packetCount = 0;
		switch (packetType)
		{
			case 9:
				int vlen = 0;
				byte[] avccBytes = null;
				AVCCData avcc = null;
				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
					if (videoTrak != null)
					{
						QTAtommdia mdia = videoTrak.getMdiaAtom();
						if (mdia != null)
						{
							QTAtomminf minf = mdia.getMinfAtom();
							if (minf != null)
							{
								QTAtomstbl stbl = minf.getStblAtom();
								if (stbl != null)
								{
									long sampleDesc = playlistCursor.getVideoSampleDesc();
									if (sampleDesc < 0)
										sampleDesc = 0;

									avcc = stbl.getAVCCData((int)sampleDesc);
									if (avcc != null)
										avccBytes = avcc.getAvccBytes();
								}
							}
						}
					}
				}

				int chunkSize = playlistCursor.getWriteControl().getChunkSize();

				checkWorkBuffer(chunkSize);

				vlen = 5;
				
				byte[] zeroPacketBuffer = new byte[vlen];
				vlen = 0;
				int[] chunkHeaderValuesLocal = new int[5];
				chunkHeaderValuesLocal[1] = 0;
				chunkHeaderValuesLocal[2] = vtc;
				chunkHeaderValuesLocal[0] = 9;

				// The payload is five bytes: 23, 2, then three zero bytes, so the header's size
				// field is 5.
				zeroPacketBuffer[vlen++] = 23;
				zeroPacketBuffer[vlen++] = 2;

				zeroPacketBuffer[vlen++] = 0;
				zeroPacketBuffer[vlen++] = 0;
				zeroPacketBuffer[vlen++] = 0;

				chunkHeaderValuesLocal[1] = vlen;
				packetCount += directOutputBuf(chunkHeaderValuesLocal, sendPacketPtr, stream.getSrc(), outStream, videoObj, chunkWorkBuffer, chunkSize, zeroPacketBuffer);
				// packetCount holds bytes written including chunk headers, and is added to the
				// video byte counter in tmpInfo.
				tmpInfo[2] += (long) packetCount;
				tmpInfo[3]++;
				break;
		}
		return packetCount;
	}
	
	/**
	 * Walks moov, video trak, mdia, minf and stbl, returning null when any level or the AVCC entry
	 * for this description index is missing.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] buf = null;
		AVCCData avcc = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
			if (videoTrak != null)
			{
				QTAtommdia mdia = videoTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							int sd = (int)sampleDesc;
							avcc = stbl.getAVCCData(sd);
							if (avcc != null)
								buf = avcc.getAvccBytes();
						}
					}
				}
			}
		}
		return buf;
	}
	
	/**
	 * Writes the video config as one packet: a five-byte prefix of 23, 0, 0, 0, 0 followed by the
	 * AVCC bytes. With null bytes nothing is written and 0 is returned.
	 */
	public int sendVideoTrakData(int vtc, boolean sendPacketPtr, IMediaStream stream, OutputStream outStream, AMFObj videoObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long[] tmpInfo, boolean bytesDiscontinuty, byte[] avccBytes)
	{
		int packetCount = 0;
		boolean sendDecoderSpecificInfo = false;
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		// For 40 AVCC bytes the buffer and the size field are both 45.
		byte[] zeroPacketBuffer = new byte[(avccBytes == null ? 0 : avccBytes.length) + 5];
		int[] chunkHeaderValuesLocal = new int[5];
		chunkHeaderValuesLocal[1] = 0;
		chunkHeaderValuesLocal[2] = vtc;
		chunkHeaderValuesLocal[0] = 9;
		
		if (avccBytes != null)
		{
			zeroPacketBuffer[0] = 23;
			zeroPacketBuffer[1] = 0;

			zeroPacketBuffer[2] = 0;
			zeroPacketBuffer[3] = 0;
			zeroPacketBuffer[4] = 0;
		
			System.arraycopy(avccBytes, 0, zeroPacketBuffer, 5, avccBytes.length);
			chunkHeaderValuesLocal[1] = avccBytes.length + 5;
			// The config packet always goes out with timecode 0, whatever vtc was passed.
			chunkHeaderValuesLocal[2] = 0;
			boolean setPacketPtr = false;
			// sendDecoderSpecificInfo is false, so the loop writes the packet exactly once,
			// without the source pointer.
			for (int i = 0; i < (sendDecoderSpecificInfo?2:1); i++)
			{
				int written = directOutputBuf(chunkHeaderValuesLocal, setPacketPtr, stream.getSrc(), outStream, videoObj, chunkWorkBuffer, chunkSize, zeroPacketBuffer);
				packetCount += written;
				tmpInfo[2] += (long) written;
				tmpInfo[3]++;
			}
		}
		return packetCount;
	}
	

	/**
	 * Same walk as the video lookup but over the audio track, returning the ESDS spec bytes for
	 * the description index, or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] buf = null;
		
		ESDSData esds = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
			if (audioTrak != null)
			{
				QTAtommdia mdia = audioTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							int sd = (int)sampleDesc;
							esds = stbl.getESDSData(sd);
							if (esds != null)
								buf = esds.specData;
						}
					}
				}
			}
		}
		
		return buf;
	}	
	
	/**
	 * Writes the audio config as one packet, 0xAF and 0x00 followed by the spec bytes, keeping the
	 * caller's timecode; nothing is written when specData is null.
	 */
	public int sendAudioTrakData(int vtc, boolean sendPacketPtr, IMediaStream stream, OutputStream outStream, AMFObj audioObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long[] tmpInfo, boolean bytesDiscontinuty, byte[] specData)
	{
		int packetCount = 0;
		
		if (specData != null)
		{
			int chunkSize = playlistCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);
			int[] chunkHeaderValuesLocal = new int[5];
			chunkHeaderValuesLocal[1] = 0;
			chunkHeaderValuesLocal[2] = vtc;
			chunkHeaderValuesLocal[0] = 8;
			byte[] zeroPacketBuffer = new byte[specData.length + 2];

			zeroPacketBuffer[0] = (byte) 0xAF;
			zeroPacketBuffer[1] = 0x00;

			System.arraycopy(specData, 0, zeroPacketBuffer, 2, specData.length);
			chunkHeaderValuesLocal[1] = specData.length + 2;

			packetCount += directOutputBuf(chunkHeaderValuesLocal, sendPacketPtr, stream.getSrc(), outStream, audioObj, chunkWorkBuffer, chunkSize, zeroPacketBuffer);
			// Audio config bytes count in tmpInfo slots 0 and 1, next to ordinary audio.
			tmpInfo[0] += (long) packetCount;
			tmpInfo[1]++;
		}
		return packetCount;
	}
	
	
	/**
	 * Reverse fast play goes through the plain forward writer; only a non-negative direction uses
	 * writePacketsFastPlay.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long tmpInfo[], FastPlaySettings fastPlaySettings, boolean bytesDiscontinuty)
	{
		if (container == null)
			return 0;
		
		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, outStream, audioObj, videoObj, dataObj, playlistCursor, playlistWriteControl, playlistReaderWriteResults, tmpInfo, bytesDiscontinuty);
			
			return writePacketsFastPlay(stream, outStream, audioObj, videoObj, dataObj, playlistCursor, playlistWriteControl, playlistReaderWriteResults, tmpInfo, fastPlaySettings, bytesDiscontinuty);
		}
		return writePackets(stream, outStream, audioObj, videoObj, dataObj, playlistCursor, playlistWriteControl, playlistReaderWriteResults, tmpInfo, bytesDiscontinuty);
	}
	
	/**
	 * Writes interleaved audio, video and data samples from the cursor as chunked packets. Each
	 * iteration handles one sample and always advances the cursor, even when the sample is
	 * skipped. The loop stops at end, at maxTC, or, with maxTC 0, after a video frame or more than
	 * 20 samples.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long tmpInfo[], boolean bytesDiscontinuty)
	{
		long videoTC = 0L;
		boolean sentVideoFrame = false;

		long maxTC = playlistWriteControl.getMaxTC();
		
		int totalSize = 0;
		int packetCount = 0;
		
		videoFileStream.setDirecton(1);

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);
		
		while (true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					playlistReaderWriteResults.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				
				boolean sendPacketPtr = false;

				videoTC = (long)chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				// maxTC 0 means no time limit; otherwise a sample at or past maxTC ends the call
				// without being consumed.
				if (maxTC > 0 && videoTC>=maxTC)
					break;
				
				switch (chunkHeaderValues[0])
				{
					case 8:
						if (!stream.isReceiveAudio() || playlistWriteControl.isSkipAudio())
							break;
						
						if (playlistWriteControl.isAudioFilter())
							break;

						// The first audio packet after a reset carries an absolute timecode and
						// the source pointer; later packets carry the delta from the last audio
						// time.
						sendPacketPtr = playlistCursor.isSendAbsAudioTC();
						
						if (playlistCursor.isSendAbsAudioTC())
						{
							// send absolute time code 
							chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
							
							// An absolute time made negative by the start offset skips the sample,
							// and the absolute flag stays set for the next one.
							if (chunkHeaderValues[2] < 0)
								break;
								
							playlistCursor.setSendAbsAudioTC(false);
						}
						else
						{
							// The delta is masked to 32 bits and cast to int, so a step back turns
							// negative: last 1000 and current 900 give -100, and the check below
							// drops the packet without updating lastAudioTC.
							chunkHeaderValues[2] = (int) ((videoTC - playlistCursor.getLastAudioTC()) & 0xFFFFFFFFL);
						}
						
						if (chunkHeaderValues[2] >= 0)
						{
							if (bytesDiscontinuty)
								chunkHeaderValues[2] = 0;

							// An audio config packet goes first when the description index changed
							// and the bytes differ from the cursor's cached ones; the frame then
							// follows with timecode 0 and no pointer.
							if (sampleDesc != playlistCursor.getAudioSampleDesc())
							{
								byte[] buf = getAudioCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetAudioCodecConfig(buf))
								{
									if (sendAudioTrakData(chunkHeaderValues[2], sendPacketPtr, stream, outStream, audioObj, playlistCursor, playlistWriteControl, playlistReaderWriteResults, tmpInfo, bytesDiscontinuty, buf) > 0)
									{
										sendPacketPtr = false;
										chunkHeaderValues[2] = 0;
									}							
								}
							
								playlistCursor.setAudioSampleDesc(sampleDesc);
							}
							
							playlistCursor.setLastAudioTC(videoTC);
							playlistCursor.incAudioPacketCount();
							int packetSize = directOutput(chunkHeaderValues, sample, sendPacketPtr, stream.getSrc(), outStream, audioObj, chunkWorkBuffer, chunkSize, cursor, false);
							totalSize += packetSize;
							playlistReaderWriteResults.incAudioPackets();
							tmpInfo[0] += (long) packetSize;
							tmpInfo[1] ++;
						}
						break;
					case 9:
						// With videoCodec 7, video samples are still processed for clients that do
						// not receive video, and become zero-length frames below.
						if (!stream.isReceiveVideo() && videoCodec != 7)
							break;
						
						// While waiting for a key frame, non-key samples are dropped until the
						// first key frame clears the flag.
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != FLVUtils.FLV_KFRAME)
								break;
							
							playlistCursor.setWaitForKeyFrame(false);
						}

						sendPacketPtr = playlistCursor.isSendAbsVideoTC();
						if (playlistCursor.isSendAbsVideoTC())
						{
							// send absolute time code 
							long forceTC = playlistCursor.getForceVideoTC();
							// A forced timecode replaces the sample's own time for the first
							// absolute packet and also becomes videoTC, so later deltas count from
							// it.
							if (forceTC >= 0)
							{
								chunkHeaderValues[2] = (int)(forceTC + playlistCursor.getStartTCOffset());
								videoTC = forceTC;
							}
							else
								chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
							
							if (chunkHeaderValues[2] < 0)
								break;
							
							playlistCursor.setForceVideoTC(-1);
							playlistCursor.setSendAbsVideoTC(false);
						}
						else
						{
							// send relative time code
							chunkHeaderValues[2] = (int) ((videoTC - playlistCursor.getLastVideoTC()) & 0xFFFFFFFFL);
						}

						// testVideoFrame may refuse frames; refused frames are counted by size in
						// tmpInfo slots 6 and 7.
						boolean canSend = playlistWriteControl.testVideoFrame(chunkHeaderValues[3]);
						if (chunkHeaderValues[2] >= 0 && canSend)
						{
							if (bytesDiscontinuty)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] buf = getVideoCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetVideoCodecConfig(buf))
								{
									int vlen = sendVideoTrakData(chunkHeaderValues[2], sendPacketPtr, stream, outStream, videoObj, playlistCursor, playlistWriteControl, playlistReaderWriteResults, tmpInfo, bytesDiscontinuty, buf);
									if (vlen > 0)
									{
										sendPacketPtr = false;
										chunkHeaderValues[2] = 0;
									}
									totalSize += vlen;
								}							
							
								playlistCursor.setVideoSampleDesc(sampleDesc);
							}
							playlistCursor.setLastVideoTC(videoTC);
							playlistCursor.incVideoPacketCount();
							
							// video is still sent as an empty frame when the client does not receive video
							boolean generateZeroLength = !stream.isReceiveVideo() && videoCodec == 7;
							
							int packetSize = directOutput(chunkHeaderValues, sample, sendPacketPtr, stream.getSrc(), outStream, videoObj, chunkWorkBuffer, chunkSize, cursor, generateZeroLength);
							totalSize += packetSize;
							playlistReaderWriteResults.incVideoPackets();
							
							if (videoSampleCount > 0)
							{
								// The last video sample is sent a second time as a zero-length
								// frame: with 300 samples, sample 299 produces two packets.
								if (sample == videoSampleCount-1)
								{
									totalSize += directOutput(chunkHeaderValues, sample, sendPacketPtr, stream.getSrc(), outStream, videoObj, chunkWorkBuffer, chunkSize, cursor, true);
									playlistReaderWriteResults.incVideoPackets();
								}
							}
							sentVideoFrame = true;
							tmpInfo[2] += (long) packetSize;
							tmpInfo[3] ++;
							break;
						}
						
						if (!canSend)
						{
							tmpInfo[6] += chunkHeaderValues[1];
							tmpInfo[7]++;
						}
						break;
					case 15:
					case 18:
						// The onMetadata sample is skipped since its content already went out in
						// metaData.
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						sendPacketPtr = playlistCursor.isSendAbsBroadcastTC();
						
						if (playlistCursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
							
							if (chunkHeaderValues[2] < 0)
								break;
							
							playlistCursor.setSendAbsBroadcastTC(false);
						}
						else
						{
							// Data timecodes are deltas from the last broadcast time, built the
							// same way as audio and video.
							chunkHeaderValues[2] = (int) ((videoTC - playlistCursor.getLastBroadcastTC()) & 0xFFFFFFFFL);
						}
						
						playlistCursor.setLastBroadcastTC(videoTC);
						playlistCursor.incDataPacketCount();
						
						if (bytesDiscontinuty)
							chunkHeaderValues[2] = 0;
						
						int packetSize = directOutput(chunkHeaderValues, sample, sendPacketPtr, stream.getSrc(), outStream, dataObj, chunkWorkBuffer, chunkSize, cursor, false);
						totalSize += packetSize;
						tmpInfo[4] += (long) packetSize;
						tmpInfo[5] ++;
						break;
				}
				playlistReaderWriteResults.setLastTC(videoTC);

				packetCount ++;
				cursor.moveNextSample();
				
				// maxTC 0 ends after a video frame or after 21 samples; any other value ends once
				// the last sample read is at or past maxTC.
				if (maxTC == 0)
				{
					if (sentVideoFrame || packetCount > 20)
						break;
				}
				else 
				{
					if (videoTC>=maxTC)
						break;		
				}
			}
		}
		
		playlistReaderWriteResults.setTotalSize(totalSize);

		return totalSize;
	}


	/**
	 * Writes video key frames with timecodes scaled by the multiplier, reading forward or
	 * backward; audio is never written here. It keeps going until a video frame has been sent and,
	 * when maxTC is set, until the adjusted time reaches maxTC.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long tmpInfo[], FastPlaySettings fastPlaySettings, boolean bytesDiscontinuty)
	{
		int totalSize = 0;
		
		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long timeLenFastPlay = Math.round(1000.0/ fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();
		
		videoFileStream.setDirecton(direction);
		
		// In reverse the frame-decodability flags are cleared at once, and the forward-only
		// updates below never set them.
		if (direction < 0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		boolean sentVideoFrame = false;

		long videoTC = 0L;

		long maxTC = playlistWriteControl.getMaxTC();

		while (true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					playlistReaderWriteResults.setHitEnd(true);
					break;
				}
					
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				videoTC = (long)chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (maxTC > 0 && videoTC>=maxTC)
					break;
				
				switch (chunkHeaderValues[0])
				{
					case 9:
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

						// skip frames until a key frame is reached
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (frameType != FLVUtils.FLV_KFRAME)
								break;
							
							playlistCursor.setWaitForKeyFrame(false);
						}
						
						boolean sendPacket = true;
						boolean sendPacketPtr = playlistCursor.isSendAbsVideoTC();
						boolean deltaSendPacketPtr = playlistCursor.isSendAbsVideoTC();
						
						// The first frame keeps its real or forced timecode and starts the fast
						// timeline at videoTC.
						if (sendPacketPtr)
						{
							// send absolute time code
							long forceTC = playlistCursor.getForceVideoTC();
							if (forceTC >= 0)
							{
								chunkHeaderValues[2] = (int)(forceTC + playlistCursor.getStartTCOffset());
								videoTC = forceTC;
							}
							else
								chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
							
							if (chunkHeaderValues[2] < 0)
								break;
							
							playlistCursor.setForceVideoTC(-1);
							playlistCursor.setSendAbsVideoTC(false);
							
							// initialize absolute deltas
							playlistCursor.setLastVideoFastTC(videoTC);
						}
						else
						{
							// send relative time code
							long dtc = playlistCursor.getLastVideoFastTC() - startTC;
							long diffTC = Math.round((double)(Math.abs(startTC - videoTC)) / multiplier) - dtc;

							// only send key frames
							sendPacket = frameType == FLVUtils.FLV_KFRAME;

							if (sendPacket)
							{
								chunkHeaderValues[2] = (int) ((diffTC) & 0xFFFFFFFFL);
								playlistCursor.incLastVideoFastTC(diffTC);
							}
						}
						
						if (sendPacket)
						{
							if (bytesDiscontinuty)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] buf = getVideoCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetVideoCodecConfig(buf))
								{
									// The config packet uses deltaSendPacketPtr, and a written
									// config clears it, so the frame that follows has no pointer
									// and timecode 0.
									int vlen = sendVideoTrakData(chunkHeaderValues[2], deltaSendPacketPtr, stream, outStream, videoObj, playlistCursor, playlistWriteControl, playlistReaderWriteResults, tmpInfo, bytesDiscontinuty, buf);
									if (vlen > 0)
									{
										deltaSendPacketPtr = false;
										chunkHeaderValues[2] = 0;
									}
								}							
							
								playlistCursor.setVideoSampleDesc(sampleDesc);
							}

							playlistCursor.setLastVideoTC(videoTC);
							playlistCursor.incVideoPacketCount();
							int packetSize = directOutput(chunkHeaderValues, sample, deltaSendPacketPtr, stream.getSrc(), outStream, videoObj, chunkWorkBuffer, chunkSize, cursor, false);
							totalSize += packetSize;
							sentVideoFrame = true;
							tmpInfo[2] += (long) packetSize;
							tmpInfo[3] ++;
							playlistReaderWriteResults.incVideoPackets();
							
							if (direction > 0)
							{
								// only seeking to a sample if we can decode another p frame
								playlistCursor.setVideoCanPFrame(true);
							
								// only seek to a sample if we can decode another sequence of ib frames
								if (frameType == FLVUtils.FLV_KFRAME)
									playlistCursor.setVideoCanDFrame(true);
							}
						}
						else
						{
							if (direction > 0)
							{
								// only seeking to a sample if we can decode another p frame
								playlistCursor.setVideoCanPFrame(false);
							
								// only seek to a sample if we can decode another sequence of ib frames
								if (frameType == FLVUtils.FLV_KFRAME)
									playlistCursor.setVideoCanDFrame(false);
							}
						}
						break;

					case 15:
					case 18:

						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						// Data packets always carry the source pointer, with a timecode from
						// calcTCAdj on the absolute time; a negative absolute time skips the
						// sample.
						sendPacketPtr = true;
						long secondsTC = ((long)chunkHeaderValues[2] & 0xFFFFFFFFL) + playlistCursor.getStartTCOffset();
						
						if (secondsTC < 0)
							break;
						
						long deltaSecondsTC = playlistCursor.calcTCAdj(secondsTC);
						
						chunkHeaderValues[2] = (int) (deltaSecondsTC & 0xFFFFFFFFL);
						if (bytesDiscontinuty)
							chunkHeaderValues[2] = 0;

						int dataPacketSize = directOutput(chunkHeaderValues, sample, sendPacketPtr, stream.getSrc(), outStream, dataObj, chunkWorkBuffer, chunkSize, cursor, false);
						totalSize += dataPacketSize;
						playlistCursor.setLastBroadcastTC(videoTC);
						playlistCursor.incDataPacketCount();
						tmpInfo[4] += (long) dataPacketSize;
						tmpInfo[5] ++;
						break;
				}

				playlistReaderWriteResults.setLastTC(videoTC);

				// The cursor steps in the fast-play direction, so reverse play walks samples
				// backward.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
				
				if (!sentVideoFrame)
					continue;
				
				// Once a video frame is out, the loop goes on only while maxTC is set and the
				// adjusted video time is still below it.
				if (maxTC != 0 && playlistCursor.calcTCAdj(videoTC) < maxTC)
					continue;
				
				break;
			}
		}
		
		playlistReaderWriteResults.setTotalSize(totalSize);

		return totalSize;
	}
	
	/**
	 * Writes one sample as a chunked packet: a full header, the first chunk with the type prefix
	 * bytes, then continuation chunks of at most chunkSize bytes. The payload comes from the
	 * read-ahead packet, and the return value counts header and payload bytes.
	 */
	protected int directOutput(int chunkHeaderValues[], long sample, boolean usePktPtr, int src, OutputStream outStream, AMFObj amfObj, byte[]chunkWorkBuffer, int chunkSize, H264Cursor cursor, boolean generateZeroLengthPacket)
	{
		int totalSize = 0;
		try
		{
			long tc = ((long) chunkHeaderValues[2]) & 0xFFFFFFFFL;

			int packetType = chunkHeaderValues[0];
			int sourcePacketSize = 0;
			byte [] sourcePacket = null;
			int sourcePacketOffet = 0;

			H264ReadAheadPacket rpkt = getReadAheadPacket(packetType, sample);
			if (rpkt != null)
			{
				sourcePacket = rpkt.getBuffer();
				sourcePacketOffet = rpkt.getBufferOffet();
				int pktSize = (int)rpkt.getSize();
				// Data packets, type 18 or 15, whose payload begins with 0x00 are sent as type 15.
				if (pktSize > 0 && (packetType == 18 || packetType == 15) && sourcePacket[sourcePacketOffet] == 0x00)
					packetType = 15;
				sourcePacketSize = pktSize;
			}
			
			// A zero-length video packet still carries its 5-byte prefix, because packetSize adds
			// the prefix length to the zero payload.
			if (generateZeroLengthPacket)
				sourcePacketSize = 0;
			chunkHeaderValues[1] = sourcePacketSize;
			
			int packetHeaderSize = 0;
			// Audio gets audioExtraSize prefix bytes, video 5, and any other type none.
			if (packetType == 8)
				packetHeaderSize = audioExtraSize;
			else if (packetType == 9)
				packetHeaderSize = 5;

			int packetSize = sourcePacketSize + packetHeaderSize;

			int chanId = amfObj.getId();
			// The source id is written when the channel object is new, when the pointer is
			// requested, or when the source changed since the object's last packet.
			boolean directSetMetadata = amfObj.isNew()|usePktPtr;
			boolean sendTimecodeExtra = false;
			
			amfObj.setNew(false);

			int headerLen = 0;

			chunkWorkBuffer[headerLen++] = (byte) (chanId & 0x00ff);
			// Times of 0xFFFFFF or more put three 0xFF bytes here and the full 32-bit time after
			// the header and after each continuation header: 20000000 ms takes this path.
			if (tc >= 0x00FFFFFFL)
			{
				sendTimecodeExtra = true;
				chunkWorkBuffer[headerLen++] = (byte) 0xff;
				chunkWorkBuffer[headerLen++] = (byte) 0xff;
				chunkWorkBuffer[headerLen++] = (byte) 0xff;
			}
			else
			{
				chunkWorkBuffer[headerLen++] = (byte) ((tc >> 16) & 0xFF);
				chunkWorkBuffer[headerLen++] = (byte) ((tc >> 8) & 0xFF);
				chunkWorkBuffer[headerLen++] = (byte) (tc & 0xFF);
			}
			
			// The size is three bytes, big-endian, including the prefix: a 200-byte video sample
			// gives 205.
			chunkWorkBuffer[headerLen++] = (byte) ((packetSize >> 16) & 0xFF);
			chunkWorkBuffer[headerLen++] = (byte) ((packetSize >> 8) & 0xFF);
			chunkWorkBuffer[headerLen++] = (byte) (packetSize & 0xFF);
			chunkWorkBuffer[headerLen++] = (byte) packetType;

			// The channel object keeps the last size, type, timecode and source, which the
			// source-change test above reads for the next packet.
			amfObj.setSize(packetSize);
			amfObj.setType(packetType);
			amfObj.setTimecode(tc);

			if (directSetMetadata || amfObj.getSrc() != src)
			{
				// The source id is written low byte first, making the header 12 bytes instead of
				// 8.
				chunkWorkBuffer[headerLen++] = (byte) (src & 0xff);
				chunkWorkBuffer[headerLen++] = (byte) ((src >> 8) & 0xff);
				chunkWorkBuffer[headerLen++] = (byte) ((src >> 16) & 0xff);
				chunkWorkBuffer[headerLen++] = (byte) ((src >> 24) & 0xff);
				amfObj.setSrc(src);
			}

			// Channels 64 and above are written as chanId - 64 after a lead byte, in two bytes or
			// three when the id is above 255: chanId 70 becomes 0x40, 6 when no source id was
			// written.
			if (chanId >= 0x40)
			{
				int packetTypeId = chanId - 64;
				int mb = packetTypeId > 0xff ? 3 : 2;
				byte[] packetTypeBuf = new byte[mb];
				if (headerLen < 12)
					packetTypeBuf[0] = (byte) (0x40 + (mb - 2));
				packetTypeBuf[1] = (byte) (packetTypeId & 0xff);
				if (mb == 3)
					packetTypeBuf[2] = (byte) ((packetTypeId >> 8) & 0xff);
				outStream.write(packetTypeBuf, 0, mb);
				outStream.write(chunkWorkBuffer, 1, headerLen - 1);
				totalSize += headerLen + 1;
			}
			else
			{
				// An 8-byte header (no source id) sets bit 0x40 in the first byte; a 12-byte
				// header leaves the plain channel id.
				if (headerLen < 12)
					chunkWorkBuffer[0] = (byte) (chunkWorkBuffer[0] | 0x40);
				outStream.write(chunkWorkBuffer, 0, headerLen);
				totalSize += headerLen;
			}
			
			if (sendTimecodeExtra)
			{
				chunkWorkBuffer[0] = (byte) ((tc >> 24) & 0xFF);
				chunkWorkBuffer[1] = (byte) ((tc >> 16) & 0xFF);
				chunkWorkBuffer[2] = (byte) ((tc >> 8) & 0xFF);
				chunkWorkBuffer[3] = (byte) (tc & 0xFF);
				outStream.write(chunkWorkBuffer, 0, 4);
				totalSize += 4;
			}

			boolean isFirstChunk = true;
			if (packetSize > 0)
			{
				int offset = 0;
				
				// A 205-byte packet with chunkSize 128 is written as 128 bytes, a continuation
				// header and 77 bytes; the first chunk holds the 5 prefix bytes and 123 payload
				// bytes.
				do
				{
					if (offset > 0)
					{
						if (chanId >= 64)
						{
							int packetTypeId = chanId - 64;
							int mb = packetTypeId > 0xff ? 3 : 2;
							chunkWorkBuffer[0] = (byte) (0xC0 + (mb - 2));
							chunkWorkBuffer[1] = (byte) (packetTypeId & 0xff);
							if (mb == 3)
								chunkWorkBuffer[2] = (byte) ((packetTypeId >> 8) & 0xff);
							outStream.write(chunkWorkBuffer, 0, mb);
							totalSize += mb;
						}
						else
						{
							// Continuation headers are the channel id with 0xC0 set: channel 5
							// gives 0xC5.
							chunkWorkBuffer[0] = (byte) ((chanId & 0xff) | 0xC0);
							outStream.write(chunkWorkBuffer, 0, 1);
							totalSize++;
						}
					
						if (sendTimecodeExtra)
						{
							chunkWorkBuffer[0] = (byte) ((tc >> 24) & 0xFF);
							chunkWorkBuffer[1] = (byte) ((tc >> 16) & 0xFF);
							chunkWorkBuffer[2] = (byte) ((tc >> 8) & 0xFF);
							chunkWorkBuffer[3] = (byte) (tc & 0xFF);
							outStream.write(chunkWorkBuffer, 0, 4);
							totalSize += 4;
						}
					}
					
					int clen = chunkSize;
					if (clen > packetSize - offset)
						clen = packetSize - offset;
					
					try
					{
						if (packetHeaderSize > 0 && isFirstChunk)
						{
							// The prefix is rebuilt from the cursor at write time, so the cursor
							// must still be on this sample.
							chunkWorkBuffer[0] = getFirstByte(cursor);
							chunkWorkBuffer[1] = 0x01;
							
							if (packetHeaderSize >= 5 && cursor.getCurrentType() == H264Cursor.TYPE_VIDEO)
							{
								// Video prefixes carry the cursor's CTTS value in milliseconds as
								// three big-endian bytes.
								int cttsValue = cursor.getCTTSMillis();
								chunkWorkBuffer[2] = (byte) ((cttsValue >> 16) & 0x00FF);
								chunkWorkBuffer[3] = (byte) ((cttsValue >> 8) & 0x00FF);
								chunkWorkBuffer[4] = (byte) (cttsValue & 0x00FF);
							}
							
							outStream.write(chunkWorkBuffer, 0, packetHeaderSize);
						}

						if (sourcePacket != null)
						{
							// Only the first chunk loses the prefix length from its payload share,
							// so the total payload written equals sourcePacketSize.
							int dataLen = isFirstChunk ? clen - packetHeaderSize : clen;
							outStream.write(sourcePacket, sourcePacketOffet, dataLen);
							sourcePacketOffet += dataLen;
						}

						isFirstChunk = false;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.startsWith(16, "") + e.toString());
						e.printStackTrace();
					}

					totalSize += clen;
					offset += clen;
				}
				while (offset != packetSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.startsWith(4, "") + e.toString());
			e.printStackTrace();
		}

		return totalSize;
	}	
	
	
	/**
	 * Same chunked framing as directOutput, but the payload is a caller buffer whose length comes
	 * from chunkHeaderValues[1] and which has no prefix bytes added.
	 */
	protected int directOutputBuf(int chunkHeaderValues[], boolean usePktPtr, int src, OutputStream outStream, AMFObj amfObj, byte[]chunkWorkBuffer, int chunkSize, byte[]buf)
	{
		int totalSize = 0;
		try
		{
			long tc = ((long) chunkHeaderValues[2]) & 0xFFFFFFFFL;
			int sourcePacketSize = chunkHeaderValues[1];
			int packetType = chunkHeaderValues[0];

			int chanId = amfObj.getId();
			boolean directSetMetadata = amfObj.isNew()|usePktPtr;
			boolean sendTimecodeExtra = false;
			
			amfObj.setNew(false);

			int headerLen = 0;

			chunkWorkBuffer[headerLen++] = (byte) (chanId & 0x00ff);
			if (tc >= 0x00FFFFFFL)
			{
				sendTimecodeExtra = true;
				chunkWorkBuffer[headerLen++] = (byte) 0xff;
				chunkWorkBuffer[headerLen++] = (byte) 0xff;
				chunkWorkBuffer[headerLen++] = (byte) 0xff;
			}
			else
			{
				chunkWorkBuffer[headerLen++] = (byte) ((tc >> 16) & 0xFF);
				chunkWorkBuffer[headerLen++] = (byte) ((tc >> 8) & 0xFF);
				chunkWorkBuffer[headerLen++] = (byte) (tc & 0xFF);
			}
			
			chunkWorkBuffer[headerLen++] = (byte) ((sourcePacketSize >> 16) & 0xFF);
			chunkWorkBuffer[headerLen++] = (byte) ((sourcePacketSize >> 8) & 0xFF);
			chunkWorkBuffer[headerLen++] = (byte) (sourcePacketSize & 0xFF);
			chunkWorkBuffer[headerLen++] = (byte) packetType;

			amfObj.setSize(sourcePacketSize);
			amfObj.setType(packetType);
			amfObj.setTimecode(tc);

			if (directSetMetadata || amfObj.getSrc() != src)
			{
				chunkWorkBuffer[headerLen++] = (byte) (src & 0xff);
				chunkWorkBuffer[headerLen++] = (byte) ((src >> 8) & 0xff);
				chunkWorkBuffer[headerLen++] = (byte) ((src >> 16) & 0xff);
				chunkWorkBuffer[headerLen++] = (byte) ((src >> 24) & 0xff);
				amfObj.setSrc(src);
			}

			if (chanId >= 0x40)
			{
				int packetTypeId = chanId - 64;
				int mb = packetTypeId > 0xff ? 3 : 2;
				byte[] packetTypeBuf = new byte[mb];
				if (headerLen < 12)
					packetTypeBuf[0] = (byte) (0x40 + (mb - 2));
				packetTypeBuf[1] = (byte) (packetTypeId & 0xff);
				if (mb == 3)
					packetTypeBuf[2] = (byte) ((packetTypeId >> 8) & 0xff);
				outStream.write(packetTypeBuf, 0, mb);
				outStream.write(chunkWorkBuffer, 1, headerLen - 1);
				totalSize += headerLen + 1;
			}
			else
			{
				if (headerLen < 12)
					chunkWorkBuffer[0] = (byte) (chunkWorkBuffer[0] | 0x40);
				outStream.write(chunkWorkBuffer, 0, headerLen);
				totalSize += headerLen;
			}
			
			if (sendTimecodeExtra)
			{
				chunkWorkBuffer[0] = (byte) ((tc >> 24) & 0xFF);
				chunkWorkBuffer[1] = (byte) ((tc >> 16) & 0xFF);
				chunkWorkBuffer[2] = (byte) ((tc >> 8) & 0xFF);
				chunkWorkBuffer[3] = (byte) (tc & 0xFF);
				outStream.write(chunkWorkBuffer, 0, 4);
				totalSize += 4;
			}

			if (sourcePacketSize > 0)
			{
				int offset = 0;
				
				do
				{
					if (offset > 0)
					{
						if (chanId >= 64)
						{
							int packetTypeId = chanId - 64;
							int mb = packetTypeId > 0xff ? 3 : 2;
							chunkWorkBuffer[0] = (byte) (0xC0 + (mb - 2));
							chunkWorkBuffer[1] = (byte) (packetTypeId & 0xff);
							if (mb == 3)
								chunkWorkBuffer[2] = (byte) ((packetTypeId >> 8) & 0xff);
							outStream.write(chunkWorkBuffer, 0, mb);
							totalSize += mb;
						}
						else
						{
							chunkWorkBuffer[0] = (byte) ((chanId & 0xff) | 0xC0);
							outStream.write(chunkWorkBuffer, 0, 1);
							totalSize++;
						}
					
						if (sendTimecodeExtra)
						{
							chunkWorkBuffer[0] = (byte) ((tc >> 24) & 0xFF);
							chunkWorkBuffer[1] = (byte) ((tc >> 16) & 0xFF);
							chunkWorkBuffer[2] = (byte) ((tc >> 8) & 0xFF);
							chunkWorkBuffer[3] = (byte) (tc & 0xFF);
							outStream.write(chunkWorkBuffer, 0, 4);
							totalSize += 4;
						}
					}
					
					int clen = chunkSize;
					if (clen > sourcePacketSize - offset)
						clen = sourcePacketSize - offset;
					
					try
					{
						outStream.write(buf, offset, clen);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.startsWith(5, "") + e.toString());
					}

					totalSize += clen;
					offset += clen;
				}
				while (offset != sourcePacketSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.regionMatches("",3) + e.toString());
			e.printStackTrace();
		}

		return totalSize;
	}

	/**
	 * Walks every sample in file order with its own cursor, logs samples whose size is not above 0
	 * or not below chunkSize, then logs a count that leaves out the first sample: three samples
	 * log 2.
	 */
	public void debugPackets(int chunkSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtommoov moovAtom = container.getMoovAtom();

		QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = moovAtom.getDataTrack(trackIndexData);
		
		H264Cursor cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, H264Cursor.CURSORTYPE_FILEORDER);
		
		int cnt = 0;
		while(true)
		{
			int packetSize = (int)cursor.getSize();
			cursor.getTimeMillis();
			if (packetSize <= 0 || packetSize >= chunkSize)
				logger.info(FileChunk.startsWith(5, "") + packetSize + "" + chunkSize);
			
			cursor.moveNextSample();
			if (cursor.isAtEnd())
				break;
			cnt++;
		}
		logger.info(Base64.regionMatches("",-9) + cnt);
	}
	
	/**
	 * Plans the next read-ahead block: starting where the previous request ended, or at the
	 * playback cursor, it adds packets until their total size exceeds readAheadSize or the track
	 * ends, then hands the request to the I/O scheduler.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest lastReadAheadRequest)
	{
		H264ReadAheadRequest nxtReadAhead = null;

		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = moovAtom.getDataTrack(trackIndexData);
		
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);

		// Chaining from the previous request's end position lets consecutive blocks cover samples
		// without gaps or repeats.
		if (lastReadAheadRequest != null)
			cursorReadAhead.setCurrentPosition(lastReadAheadRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition()); 
		
		if (cursorReadAhead.isAtEnd())
			return null;

		// A recycled request already holds its data track and converter, so only new requests need
		// them set.
		if (readAheadCache.size() > 0)
		{
			nxtReadAhead = readAheadCache.remove(0);
			nxtReadAhead.clear();
		}
		else
		{
			nxtReadAhead = new H264ReadAheadRequest();
			nxtReadAhead.setDataTrack(dataTrak);
			nxtReadAhead.setDataDataToAMFHandler(dataDataToAMFHandler);
		}
		nxtReadAhead.setFileStream(videoFileStream);
		nxtReadAhead.setReadAheadTrigger(readAheadTrigger);

		long rlen = 0;
		
		while(true)
		{
			long psize = cursorReadAhead.getSize();
			int ptype = cursorReadAhead.getCurrentType();
			long pf = cursorReadAhead.getSample();
			
			long fpos = cursorReadAhead.getFileLoc();
			long sampleDesc = cursorReadAhead.getSampleDesc();

			nxtReadAhead.addPacket(ptype, pf, fpos, psize, sampleDesc);
			rlen += psize;

			cursorReadAhead.moveNextSample();
			// The block is closed once the size passes the limit, so it can exceed readAheadSize
			// by up to one sample: with 64K and samples of 30000 bytes, three samples (90000) are
			// taken.
			if (rlen > readAheadSize || cursorReadAhead.isAtEnd())
				break;
		}

		if (nxtReadAhead != null)
		{
			nxtReadAhead.setCursorPosition(cursorReadAhead.getCurrentPosition());

			// Without a stream the request is returned without being scheduled.
			if (stream != null)
				stream.getStreams().getVHost().getIOScheduler().executeRaw(nxtReadAhead);
		}

		return nxtReadAhead;
	}
	
	/**
	 * Finds the read-ahead packet for a sample, trying the current request, then the prefetched
	 * one, then a new request started at the playback cursor. Each try blocks until that request
	 * has finished reading, and a request with no match is dropped or recycled.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int packetType, long sample)
	{
		H264ReadAheadPacket ret = null;
		synchronized(readAheadLock)
		{
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				ret = currReadAhead.getReadAheadPacket(packetType, sample);
				if (ret == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
			
			if (currReadAhead == null)
			{
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					ret = currReadAhead.getReadAheadPacket(packetType, sample);
					if (ret == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			if (currReadAhead == null)
			{
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					ret = currReadAhead.getReadAheadPacket(packetType, sample);
					if (ret == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			// Using a packet past the trigger queues the next block early, so the following
			// lookups find data ready.
			if (ret != null && nextReadAhead == null && ret.isAfterTrigger)
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}
		return ret; 
	}	
	
	
	/**
	 * Builds AMFPacket objects into the list instead of writing bytes, with the same loop limits
	 * as the byte writer; each packet is stamped with its absolute time and no deltas are
	 * computed.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long tmpInfo[], FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		int packetCount = 0;
		boolean sentVideoFrame = false;
		long maxTC = playlistWriteControl.getMaxTC();
		videoFileStream.setDirecton(1);

		long videoTC = 0L;
		
		while (true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop() || cursor == null)
					break;
				
				if (cursor.isAtEnd())
				{
					playlistReaderWriteResults.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				
				AMFPacket packet = null;
				
				videoTC = (long)chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (maxTC > 0 && videoTC>=maxTC)
					break;

				switch (chunkHeaderValues[0])
				{
					case 8:
						if (!stream.isReceiveAudio() || playlistWriteControl.isSkipAudio())
							break;
						
						if (playlistWriteControl.isAudioFilter())
							break;

						playlistCursor.setLastAudioTC(videoTC);
						playlistCursor.incAudioPacketCount();
						
						// Audio config packets are built only while audioCodec is 10, and the
						// description index is recorded only when a packet was actually created.
						if (audioCodec == 10 && sampleDesc != playlistCursor.getAudioSampleDesc())
						{
							byte[] buf = getAudioCodecConfig(sampleDesc);
						
							if (!playlistCursor.compareAndSetAudioCodecConfig(buf))
							{
								packet = createAudioConfigPacket(chunkHeaderValues[2], buf);
								if (packet != null)
								{
									packet.setAbsTimecode(videoTC);
									packets.add(packet);
									packetCount++;
									totalSize += packet.getSize();
									tmpInfo[0] += (long) packet.getSize();
									tmpInfo[1] ++;
									playlistCursor.setAudioSampleDesc(sampleDesc);
								}
							}
						}

						// A missing or empty read-ahead packet gives null, so nothing is added for
						// that sample.
						packet = getFramePacket(chunkHeaderValues, sample);
						if (packet != null)
						{
							packet.setAbsTimecode(videoTC);
							packets.add(packet);
							packetCount++;
							totalSize += packet.getSize();
							playlistReaderWriteResults.incAudioPackets();
							sentVideoFrame = false;
							tmpInfo[0] += (long) packet.getSize();
							tmpInfo[1] ++;
						}
						break;
						
					case 9:
						// Unlike the byte writer, video is dropped whenever the client does not
						// receive it, with no zero-length frame.
						if (!stream.isReceiveVideo())
							break;
						
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != FLVUtils.FLV_KFRAME)
								break;
							
							playlistCursor.setWaitForKeyFrame(false);
						}
						
						boolean canSend = playlistWriteControl.testVideoFrame(chunkHeaderValues[3]);
						
						if (canSend)
						{
							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] buf = getVideoCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetVideoCodecConfig(buf))
								{
									packet = createVideoConfigPacket(chunkHeaderValues[2], buf);
									if (packet != null)
									{
										packet.setAbsTimecode(videoTC);
										packets.add(packet);
										packetCount++;
										totalSize += packet.getSize();
										playlistReaderWriteResults.incVideoPackets();
										tmpInfo[2] += (long) packet.getSize();
										tmpInfo[3] ++;
										playlistCursor.setVideoSampleDesc(sampleDesc);
									}
								}
							}
							
							playlistCursor.setLastVideoTC(videoTC);
							playlistCursor.incVideoPacketCount();

							packet = getFramePacket(chunkHeaderValues, sample);
							if (packet != null)
							{
								packet.setAbsTimecode(videoTC);
								
								packets.add(packet);
								packetCount++;
								totalSize += packet.getSize();
								playlistReaderWriteResults.incVideoPackets();
								tmpInfo[2] += (long) packet.getSize();
								tmpInfo[3] ++;
								sentVideoFrame = true;
							}
						}
						else
						{
							// skip
							tmpInfo[6] += chunkHeaderValues[1];
							tmpInfo[7]++;
						}
						break;
						
					case 15:
					case 18:
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						playlistCursor.incDataPacketCount();
						
						packet = getFramePacket(chunkHeaderValues, sample);
						if (packet != null)
						{
							packet.setAbsTimecode(videoTC);
							packets.add(packet);
							packetCount++;
							totalSize += packet.getSize();
							playlistReaderWriteResults.incDataPackets();
							sentVideoFrame = false;
							tmpInfo[4] += (long) packet.getSize();
							tmpInfo[5] ++;
						}
						break;
				}
				
				playlistReaderWriteResults.setLastTC(videoTC);
				
				cursor.moveNextSample();

				if (maxTC == 0)
				{
					if (sentVideoFrame || packetCount > 20)
						break;
				}
				else 
				{
					if (videoTC>=maxTC)
						break;		
				}
			}
		}
		
		playlistReaderWriteResults.setTotalSize(totalSize);

		return totalSize;		
	}
	
	
	/**
	 * Builds a video config packet of AVCC bytes behind a five-byte prefix of 23, 0, 0, 0, 0; null
	 * bytes give null.
	 */
	private final AMFPacket createVideoConfigPacket(int vtc, byte[] buf)
	{
		AMFPacket packet = null;
		if (buf != null)
		{
			packet = new AMFPacket(9, 0, buf.length + 5);
			byte[] bb = packet.getData();
			bb[0] = 23;
			bb[1] = 0;

			bb[2] = 0;
			bb[3] = 0;
			bb[4] = 0;
			
			packet.addDataEx(buf, 0, 5, buf.length);
		}
		return packet;
	}
	
	/**
	 * Builds an audio config packet of spec bytes behind the prefix 0xAF, 0x00; null bytes give
	 * null.
	 */
	private final AMFPacket createAudioConfigPacket(int vtc, byte[] buf)
	{
		AMFPacket packet = null;
		if (buf != null)
		{
			packet = new AMFPacket(8, 0, buf.length + 2);
			byte[] bb = packet.getData();
			bb[0] = (byte) 0xAF;
			bb[1] = 0x00;
			packet.addDataEx(buf, 0, 2, buf.length);
		}
		return packet;
	}
	

	/**
	 * Builds a frame packet from the read-ahead bytes with the same prefixes as directOutput: 5
	 * bytes for video, audioExtraSize for audio, none for data. An empty or missing payload
	 * returns null, and exceptions are logged and give null.
	 */
	protected AMFPacket getFramePacket(int chunkHeaderValues[], long sample)
	{
		AMFPacket packet = null;
		try
		{
			int packetType = chunkHeaderValues[0];
			int pktSize = 0;
		
			H264ReadAheadPacket rpkt = getReadAheadPacket(packetType, sample);
			if (rpkt != null)
				pktSize = (int)rpkt.getSize();
			
			if (pktSize > 0)
			{
				int packetHeaderSize = 5;

				if (packetType == 8)
				{
					packetHeaderSize = audioExtraSize;
				}
				else if (packetType == 18 || packetType == 15)
					packetHeaderSize = 0;

				packet = new AMFPacket(chunkHeaderValues[0], 0, pktSize + packetHeaderSize);
					
				byte[]b = packet.getData();
				// The first byte comes from the shared chunkHeaderValues field, which the list
				// writer filled for this same sample.
				b[0] = (byte)this.chunkHeaderValues[3];
					
				if (packetHeaderSize > 1)
					b[1] = 0x01;
				
				if (packetHeaderSize == 5)
				{
					// The CTTS value is read from the playback cursor, so it must still be on this
					// sample.
					int cttsValue = cursor.getCTTSMillis();
					b[2] = (byte) ((cttsValue >> 16) & 0x00FF);
					b[3] = (byte) ((cttsValue >> 8) & 0x00FF);
					b[4] = (byte) (cttsValue & 0x00FF);
				}
				
				byte[] bb = null;
				int boffset = 0;
				
				if (rpkt != null)
				{
					bb = rpkt.getBuffer();
					boffset = rpkt.boffset;
				}
				packet.addDataEx(bb, boffset, packetHeaderSize, pktSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.regionMatches("",-86) + e.toString());
			e.printStackTrace();
		}

		return packet;
	}	
	
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo) 
	{
		this.trackIndexVideo = trackIndexVideo;
	}
	
	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio) 
	{
		this.trackIndexAudio = trackIndexAudio;
	}
	
	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData) 
	{
		this.trackIndexData = trackIndexData;
	}
	
	/**
	 * The track count getters report 0 while closed.
	 */
	public int getTrackCountVideo()
	{
		int cnt = 0;

		if (container != null)
			cnt = container.getMoovAtom().getVideoTrackCount();
		
		return cnt;
	}
	
	public int getTrackCountAudio()
	{
		int cnt = 0;
	
		if (container != null)
			cnt = container.getMoovAtom().getAudioTrackCount();
	
		return cnt;
	}
	
	public int getTrackCountData()
	{
		int cnt = 0;

		if (container != null)
			cnt = container.getMoovAtom().getDataTrackCount();
		
		return cnt;
	}

	/**
	 * An empty string comes back while closed.
	 */
	public String getTrackLanguageAudio(int index)
	{
		String ret = "";

		if (container != null)
			ret = container.getMoovAtom().getAudioTrackLanguage(index);
		
		return ret;
	}

	public String getTrackLanguageData(int index)
	{
		String ret = "";

		if (container != null)
			ret = container.getMoovAtom().getDataTrackLanguage(index);
		
		return ret;
	}

	/**
	 * Returns the track id of the data track at this index, or -1 while closed or when no such
	 * track exists.
	 */
	public long getTrackDataTrackId(int index)
	{
		long ret = -1L;

		if (container != null)
		{
			QTAtomtrak t = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
			if (t != null)
				ret = t.getTkhdAtom().getTrackId();
		}

		return ret;
	}

	public long getTrackAudioTrackId(int index)
	{
		long ret = -1L;

		if (container != null)
		{
			QTAtomtrak t = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
			if (t != null)
				ret = t.getTkhdAtom().getTrackId();
		}

		return ret;
	}


	/**
	 * Returns null while closed or when no data track has this index.
	 */
	public QTAtomtrak getTrackDataAtom(int index)
	{
		QTAtomtrak ret= null;

		if (container != null)
		{
			ret = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
		}

		return ret;
	}

	public QTAtomtrak getTrackAudioAtom(int index)
	{
		QTAtomtrak ret= null;

		if (container != null)
		{
			ret = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
		}

		return ret;
	}

	public QTAtomtrak getTrackVideoAtom(int index)
	{
		QTAtomtrak ret= null;

		if (container != null)
		{
			ret = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
		}

		return ret;
	}

	public long getTrackVideoTrackId(int index)
	{
		long ret = -1L;

		if (container != null)
		{
			QTAtomtrak t = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (t != null)
				ret = t.getTkhdAtom().getTrackId();
		}

		return ret;
	}

	/**
	 * Width and height come from the track header and are -1 while closed or when the track is
	 * missing.
	 */
	public long getTrackVideoWidth(int index)
	{
		long ret = -1L;

		if (container != null)
		{
			QTAtomtrak t = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (t != null)
				ret = t.getTkhdAtom().getTrackWidth();
		}

		return ret;
	}

	public long getTrackVideoHeight(int index)
	{
		long ret = -1L;

		if (container != null)
		{
			QTAtomtrak t = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (t != null)
				ret = t.getTkhdAtom().getTrackHeight();
		}

		return ret;
	}

	
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}
	
	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Turns a text sample into a two-item AMF list, a name then an object with language, track
	 * index and text, but only for data tracks of type 2; other tracks give null.
	 */
	public byte[] dataDataToAMF(QTAtomtrak dataTrak, byte[] buf, int index, int len)
	{
		byte[] ret = null;

		AMFDataList list = null;
		QTAtomstbl stbl = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();		

		if (stbl != null && stbl.getDataTrackType() == 2)
		{
			list = new AMFDataList();
			AMFDataObj item = new AMFDataObj();
			
			list.add(new AMFDataItem(FileChunk.startsWith(6, "")));
			list.add(item);
			
			String lang = dataTrak.getLanguageStr();
			item.put(FileChunk.startsWith(3, ""), new AMFDataItem(""));
			item.put(FileChunk.startsWith(2295, ""), new AMFDataItem(dataTrak.getTrackIndex()));
			item.put(Base64.regionMatches("",45), new AMFDataItem(lang));

			// The text needs two length bytes; a length of zero or one longer than the remaining
			// bytes leaves the text key out.
			if (len >= 2)
			{
				int offset = 0;
				int textLen = BufferUtils.byteArrayToInt(buf, index + offset, 2);
				offset += 2;

				if (textLen > 0 && textLen <= len - offset)
				{
					String text = "";
					try
					{
						// All bytes after the two length bytes are decoded: with len 7 and a text
						// length of 5, bytes 2 to 6 become the text.
						text = new String(buf, index + offset, len-offset, trackDataCharSet);
					}
					catch(Exception e)
					{
					}
					item.put(Base64.regionMatches("",34), new AMFDataItem(text));
				}
			}
		}
	
		if (list != null)
			ret = list.serialize(0);
		return ret;
	}

	
	/**
	 * Gets the cursor type.
	 *
	 * @return the cursor type
	 */
	public int getCursorType()
	{
		return cursorType;
	}

	/**
	 * Sets the cursor type.
	 *
	 * @param cursorType the new cursor type
	 */
	public void setCursorType(int cursorType)
	{
		// The new type is used only when open builds the next cursor.
		this.cursorType = cursorType;
	}	
	
	
	/**
	 * Adds the play ready decryptor key.
	 *
	 * @param keyInfo the key info
	 */
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo keyInfo)
	{
		String keyIdHex = FileChunk.startsWith(142, "");
		byte[] keyId = keyInfo.getKeyId();
		// The id bytes are hex-encoded so equal ids map to the same entry and a later key with the
		// same id replaces the earlier one.
		if (keyId != null)
			keyIdHex = BufferUtils.encodeHexString(keyId);
		playReadyDecryptorKeys.put(keyIdHex, keyInfo);
	}
	
	/**
	 * Gets the play ready audio track info.
	 *
	 * @param trackIndex the track index
	 * @return the play ready audio track info
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo ret = null;
		// Requires an open reader: container is dereferenced with no null check, and the current
		// metaFileStream, possibly null after open, is passed as the reader.
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getAudioTrack(trackIndex);
			if (trak != null)
				ret = trak.getPlayReadySampleInfo(metaFileStream, 0);
		}
		return ret;
	}

	/**
	 * Gets the play ready video track info.
	 *
	 * @param trackIndex the track index
	 * @return the play ready video track info
	 */
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo ret = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getVideoTrack(trackIndex);
			if (trak != null)
				ret = trak.getPlayReadySampleInfo(metaFileStream, 0);
		}
		return ret;
	}
	
	/**
	 * Gets the play ready info.
	 *
	 * @return the play ready info
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo ret = null;
		// Also requires an open reader, since container is used without a null check.
		if (container.getMoovAtom() != null)
			ret = container.getMoovAtom().getPlayReadyInfo();
		return ret;
	}
}
