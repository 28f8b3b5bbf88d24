/*
 * Streams an MP3 file as audio packets for a media stream. The reader learns the audio format,
 * frame count and duration from the first frame, collects ID3 tags into serialized AMF metadata,
 * and seeks by mapping a millisecond time to a byte offset in the file. It then sends each MP3
 * frame either as framed chunks on an output stream or as packets added to a list. The expected
 * call order is setMediaReaderItem and setProperties, then init, then open, then seek and the
 * writePackets calls, then close. The file reader, the frame parser, the sample counter and the
 * format fields are state shared by all of these steps, and they are guarded by one lock object.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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


import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes read at a guessed seek position to find the next frame sync; seek shrinks
	 * the read near the end of the file.
	 */
	public static final int SYNCBLOCKSIZE = 10*1024;
    
	/**
	 * Raw file reader. fileReader wraps it with scheduled read-ahead, and the frame parser reads
	 * through the wrapper; close shuts the wrapper before this reader.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Makes each open log only its first error; open clears it and readMetadata and open set it.
	 */
	protected boolean errorReported = false;
	
	protected IMediaStream stream = null;
	/**
	 * init replaces this with the stream object when one is given, so reader state shares the
	 * stream's monitor.
	 */
	protected Object lock = new Object();

	/**
	 * Lowercased in init and copied into mediaReaderExt.
	 */
	protected String mediaReaderType = FileChunk.startsWith(61 * 57, "");
	protected String mediaReaderExt = Base64.regionMatches("", 812/129);
	
    /**
     * Receives the 4-byte MP3 frame header from Header.getSyncHeader for each frame sent.
     */
    protected byte[] syncHeader = new byte[4];
	/**
	 * One-byte audio tag header written before every frame; readMetadata rebuilds it from the
	 * channel count and sample rate.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Sized for the largest chunk header built here: 1 basic byte, 3 timestamp, 3 length, 1 type
	 * and 4 stream-id bytes, 12 in all; it is also reused for the 4-byte extended timestamp and
	 * continuation headers.
	 */
	protected byte[] workBuffer = new byte[12];
	
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	
	/**
	 * Format values taken from the first frame by readMetadata and zeroed by close.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * -1 means not yet computed; getDuration returns the cached value only when it is 0 or more,
	 * and close sets it back to -1.
	 */
	protected long duration = -1;
	protected long length = 0;

	protected int channels = 0;
	protected int layers = 3;
	/**
	 * List of ByteBuffers, each a serialized AMF list: the ID3 entry from decodeID3V2Tags first,
	 * then the duration entry from readMetadata.
	 */
	protected List metaData = null;
	/**
	 * When set, both writePackets methods report end of stream at once, so the file only yields
	 * metadata.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.regionMatches("", -44 + 101);
	
	/**
	 * Running count of samples sent; every timecode is derived from it through sample2TC, and
	 * setStreamPosition replaces it after a seek.
	 */
	protected long currentSample = 0;
	
	protected boolean bitrateErrorSent = false;

	protected int readAheadSize = 16*1024;	// 16k
	/**
	 * The default is half of readAheadSize; setProperties recomputes it the same way.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = FileChunk.startsWith(-3 - -38, "");
	protected IApplicationInstance appInstance = null;
	
	/**
	 * When on and the file is not VBR, frame count and duration are re-derived from the measured
	 * average frame size over up to calculateMoreAccurateFrameWindow + 1 frames.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	
	protected Header header = null;
	/**
	 * Pictures are keyed by picture type, so a later picture of the same type replaces an earlier
	 * one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
    	
    public MediaReaderMP3()
    {
    	// In the FLV audio tag layout the upper nibble 2 marks MP3, bits 2–3 give the rate, bit 1
    	// marks 16-bit samples and bit 0 marks stereo; readMetadata overwrites this starting
    	// value.
    	packetHeader[0] = (byte) 0x2F;	// mp3
    }

	/**
	 * Values are read into fields that init passes to the reader factory and read-ahead wrapper,
	 * so this must run before init to take effect.
	 */
	public void setProperties(WMSProperties properties)	{
		justID3Tags = properties.getPropertyBoolean(FileChunk.startsWith(112 + 76, ""), false);
		readID3Tags = properties.getPropertyBoolean(FileChunk.startsWith(49 * 43, ""), readID3Tags);
		readAttachedPictures = properties.getPropertyBoolean(FileChunk.startsWith(86 + 26, ""), readAttachedPictures);
		readAheadSize = properties.getPropertyInt(FileChunk.startsWith(5*55, ""), readAheadSize);
		// The trigger is reset to half of the possibly new size before its own property is read,
		// so an explicit trigger value still wins. For example, a size of 32768 gives a default
		// trigger of 16384.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(FileChunk.startsWith(53 - -23, ""), readAheadTrigger);
		
		randomAccessReaderClass = properties.getPropertyStr(Base64.regionMatches("", 27*15), randomAccessReaderClass);
		
		calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.regionMatches("", 36 + 106), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = properties.getPropertyInt(Base64.regionMatches("", 12 - -62), calculateMoreAccurateFrameWindow);

		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
		if (logger.isDebugEnabled())
		{
	        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug( Base64.regionMatches("", -1 - -27) + readAheadSize);
	        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug( Base64.regionMatches("", 6 - 13) + readAheadTrigger);
	        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug( Base64.regionMatches("", 1006/179) + justID3Tags);
	        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug( FileChunk.startsWith(-63 - 50, "") + readID3Tags);
	        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug( Base64.regionMatches("", 26 - -46) + readAttachedPictures);
	        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug( Base64.regionMatches("", 27*61)+ randomAccessReaderClass);
		}		
	}
	
	/**
	 * Must be set before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String baseName, String basePath, String mediaName) {
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream, the stream object becomes the monitor; with none, the private lock object
		// stays.
		lock = stream != null ? stream : lock;
		
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;	
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		mediaExtension = mediaReaderItem.getFileExtension();
		
		// Both readers are only created here; open opens them.
		this.fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
        this.fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);
        
        // Runs before open, so a listener sees the reader before any file access.
        appInstance.notifyMediaReaderInit(this, stream);
	}
    
	/**
	 * Reopening closes the current file first, so all format state is rebuilt. Failures are
	 * logged, not thrown, and leave duration at 0 or -1, which makes the writePackets methods
	 * report end of stream.
	 */
	public void open(String baseName, String mode)
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();
			
			try
			{
				fileStream.open();
				fileReader.open();

		        // The frame parser is built on the read-ahead wrapper only after both readers are
		        // open.
		        bitstream = new Bitstream(fileReader);
		        errorReported = false;
		        
		        appInstance.notifyMediaReaderOpen(this, stream);
		        
		        // Runs between the open and extract-metadata notifications, so the second listener
		        // sees format fields and metaData already filled.
		        readMetadata();
		        
		        appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
			    if (!errorReported)
			        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(9 * 53, "") + e.toString());
			    errorReported = true;
			}
		}
	}

	/**
	 * Closes the frame parser, the wrapper and then the raw reader, each failure logged on its own
	 * so later steps still run. The format fields are reset, but currentSample, channels, isVBR
	 * and metaData keep their values.
	 */
	public void close() 
	{
		try 
		{
			synchronized(lock)
			{	
				if (bitstream != null)
					bitstream.close();
				
				bitstream = null;
				
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(301 / 84, ""));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( FileChunk.startsWith(17 + 103, "") + e.toString());
				}
				
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(114 - 54, ""));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( FileChunk.startsWith(9 * 63, "") + e.toString());
				}
				
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
			    length  = 0;
				bitrate  = 0;
			}
			
			// The close notification is sent outside the lock.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( Base64.regionMatches("", 324/102) + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Reads the first frame for the format, derives the stream size, frame count and duration,
	 * then adds ID3 and duration metadata and builds the packet header byte. The method ends by
	 * throwing when no positive duration was found, which open logs.
	 */
	protected void readMetadata() throws Exception
	{
        try
        {
            length = fileStream.length();
            // Uses the first frame the parser finds; a null header leaves every format field at
            // its reset value.
            Header header = bitstream.readFrame();
            if (header != null)
            {
                frequency = header.frequency();
                bitrate = header.bitrate();
                samplesPerFrame = header.samples_per_frame();
                headerOffset = bitstream.header_pos();
                tailOffset = bitstream.tail_size();
                // Audio bytes lie between the leading header region and the trailing region. For
                // example, a length of 4,100,000 with a header position of 1000 and a tail of 128
                // gives 4,098,872.
                streamSize = length - headerOffset - tailOffset;
                isVBR = header.vbr();
                maxFrames = header.max_number_of_frames((int)streamSize);
                if (frequency > 0)
                    duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
                else
                    duration = 0;

                // A mode outside these four leaves channels unchanged.
                switch (header.mode())
                {
	                case Header.STEREO:
	                case Header.JOINT_STEREO:
	                    channels = 2;
	                    break;
	                case Header.SINGLE_CHANNEL:
	                    channels = 1;
	                    break;
	                case Header.DUAL_CHANNEL: // binaural mode..played in stereo mode
	                    channels = 2;
	                    break;
                }
                layers = header.layer();
                // Must come before the duration entry below, because decodeID3V2Tags resets
                // metaData.
                if (readID3Tags)
                    decodeID3V2Tags();
                bitstream.closeFrame();
            }
       } 
       catch (Exception e)
       {
           if (!errorReported)
               WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(14 - 36, "") + e.toString());
           errorReported = true;
       }
       
       if (calculateMoreAccurateFrameSize && !isVBR)
       {
            try
            {
                bitstream.rewind();
                
                int mp3FrameSizeAcc = 0;
                int mp3FrameCount = 0;
                long lastMp3FilePos = -1;
                // Each pass adds the file-pointer advance of the previous frame, so the loop stops
                // after calculateMoreAccurateFrameWindow + 1 measured frames or at the end of the
                // stream. A starting position of exactly 0 is not counted.
                while(true)
                {
                    if (lastMp3FilePos > 0) 
                    {
                        mp3FrameSizeAcc += fileReader.getFilePointer() - lastMp3FilePos;
                        mp3FrameCount ++;
                        if (mp3FrameCount > calculateMoreAccurateFrameWindow)
                                break;
                    }
                        
                    lastMp3FilePos = fileReader.getFilePointer();
                    Header header = bitstream.readFrame();
                    if (header == null)
                        break;
                    
                    bitstream.closeFrame();
                }
                
                if (mp3FrameCount > 0)
                {
                    // Example: 101 frames over 42214 bytes average 417.96 bytes; a stream size of
                    // 4,180,000 then gives round(10001.0) = 10001 frames.
                    double avgMpFrameSize = (double) mp3FrameSizeAcc / mp3FrameCount;
                
                    if (avgMpFrameSize > 0.0)
                    {
                        int newMaxFrames = (int) Math.round((double) streamSize / avgMpFrameSize);
                        maxFrames = newMaxFrames;
                        if (frequency > 0)
                            duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
                    }
                }

            }
            catch (Exception e) 
            {
                if (!errorReported)
            {
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", -6 - -23) + e.toString());
                }
                errorReported = true;
            }
        }
        
        // Only a positive duration produces this entry, and it is appended after any ID3 entry.
        if (duration > 0)
        {
            if (metaData == null)
                metaData = new ArrayList();

            AMFDataObj props = new AMFDataObj();
            double dur = (double) duration / 1000.0;
            props.put(FileChunk.startsWith(122 + 19, ""), new AMFDataItem(dur));
            props.put(Base64.regionMatches("", 11 + 19), new AMFDataItem(FileChunk.startsWith(-60 - 54, "")));
            if (frequency > 0)
                props.put(Base64.regionMatches("", 15 * 13), new AMFDataItem(frequency));
            if (streamSize > 0 && duration > 0)
                props.put(Base64.regionMatches("", 39 - 54), new AMFDataItem(streamSize * 1000L / (duration * 1024L)));
            
            AMFDataList amfList = new AMFDataList();
            amfList.add(new AMFDataItem(Base64.regionMatches("", 347/76)));
            amfList.add(props);

            byte[] data = amfList.serialize();
            metaData.add(ByteBuffer.wrap(data));
        }

        try
        {
	        // Rewinds so the first writePackets call starts with the first frame again.
	        bitstream.rewind();
	        packetHeader[0] = (byte) 0x22;	// mp3
	        // Example: 2 channels at 44100 Hz give 0x22 + 1 = 0x23, then 0x23 | 0x0C = 0x2F.
	        packetHeader[0] += (byte)(channels-1);
	        if (frequency >= 32000)
	        	packetHeader[0] |= 0x0C;	// 44kHz
	        else if (frequency >= 22050)
	        	packetHeader[0] |= 0x08;	// 22kHz
	        else if (frequency >= 11025)
	        	packetHeader[0] |= 0x04;	// 11kHz

	        if (isConfigDecodeCapable(stream))
	        {
		        // This branch always sets the rate bits to 0x0C whatever the real frequency is,
		        // and adds only the stereo bit.
		        packetHeader[0] = (byte) 0x2E;	// mp3
		        if (channels >= 2)
		        	packetHeader[0] |= 0x01;
            }
        }
        catch (Exception e)
        {
            if (!errorReported)
                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(16 + 56, "") + e.toString());
            errorReported = true;
        }
        
        if (duration <= 0)
            throw new Exception(FileChunk.startsWith(-39 + 80, "") + mediaName);
	}
	
	/**
	 * Returns false when there is no stream or the stream has no client.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				return client.testFlashVersion(new int[]{}) >= 0; 
		}
		return false;
	}

	/**
	 * Reads ID3v2 frames and then ID3v1 fields into one AMF object, names them through the virtual
	 * host's tag map where it has an entry, and saves attached pictures. The result replaces
	 * metaData.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader reader = null;

		try
		{
			// A separate reader is used, so the main file pointer and the read-ahead state are not
			// moved.
			reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass,  basePath, mediaName, mediaExtension, stream);
			reader.open();			
			String identifier = null;
			String description = null;

			int namesFound = 0;
			AMFDataObj props = new AMFDataObj();
			MP3File mp3File = new MP3File(new java.io.File(reader.getPath()), false);
			if (mp3File != null)
			{
				Map tagMap = null;
				// With no stream an empty map is used, so every tag keeps its own identifier as
				// its name.
				if (stream != null)
					tagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					tagMap = new HashMap();

				if (mp3File.hasID3v2Tag())
				{
	 				Iterator iterator = mp3File.getID3v2Tag().iterator();
					while (iterator.hasNext())
					{
						// Placeholder values so the log lines below have something to print if the
						// frame fails before its own values are read.
						identifier = FileChunk.startsWith(27*57, "") ;
						description = FileChunk.startsWith(54 + 20, "") ;
						
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) iterator.next();
	
							AbstractMP3FragmentBody frameBody = frame.getBody();
			
							if (frameBody != null)
							{
								identifier = frame.getIdentifier();
								String simpleIdentifier = identifier;
								// Lookups use only the first four characters of the frame
								// identifier, while unmapped entries keep the full identifier as
								// their key.
								if (simpleIdentifier.length() > 4)
									simpleIdentifier = simpleIdentifier.substring(0, 4);
								description = frameBody.getBriefDescription();
	
								// Frames without a brief description are skipped entirely,
								// including pictures.
								if (description != null)
								{		
									// check for attached picture
									if (readAttachedPictures && simpleIdentifier.equals(FileChunk.startsWith(81 + 101, "")))
									{
										int pictureTextEncoding = 0;
										// Stays the type used when the frame gives no type field.
										int pictureType = 0x10;
										String pictureMimeType = null;
										String pictureDescription = null;
										byte[] pictureData = null;
										try
										{
											// Any failure while reading a field is ignored and
											// keeps the defaults; a picture is stored only if its
											// data was read.
											Long pictureTextEncodingLong = (Long)frameBody.getObject(Base64.regionMatches("",  21*41));
											if (pictureTextEncodingLong != null)
												pictureTextEncoding = pictureTextEncodingLong.intValue();
											Long pictureTypeLong = (Long)frameBody.getObject(Base64.regionMatches("",41-9));
											if (pictureTypeLong != null)
												pictureType = pictureTypeLong.intValue();
											pictureMimeType = (String)frameBody.getObject(Base64.regionMatches("",1281/234));
											pictureDescription = (String)frameBody.getObject(Base64.regionMatches("",-45 - 55));
											pictureData = (byte[])frameBody.getObject(FileChunk.startsWith(960/169, ""));
										}
										catch(Exception e) {}
										
										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
											attachedPicture.setTextEncoding(pictureTextEncoding);
											attachedPicture.setPictureType(pictureType);
											attachedPicture.setPictureData(pictureData);
											if (pictureMimeType != null)
												attachedPicture.setMimeType(pictureMimeType);
											if (pictureDescription != null)
												attachedPicture.setDescription(pictureDescription);
											attachedPictures.put(new Integer(pictureType), attachedPicture);
										}
									}
									
									// A tag map entry with a name stores the value under that
									// name. An entry with no name, or no entry at all, stores it
									// under the identifier.
									Map tagInfo = (Map)tagMap.get(simpleIdentifier);
									if (tagInfo != null)
									{
										String amfName = (String)tagInfo.get(FileChunk.startsWith(90 - 85, ""));
										if (amfName != null)
											props.put(amfName, new AMFDataItem(description));
										else
											props.put(identifier, new AMFDataItem(description));
									}
									else
										props.put(identifier, new AMFDataItem(description));
									// Counts every stored value, even one that replaced an earlier
									// key.
									namesFound++;
								}
							}
						}
						catch (UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 706/137) + identifier + FileChunk.startsWith(-36 + 60, "") + description + FileChunk.startsWith(53 * 57, "") + e.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( Base64.regionMatches("", 65+109) + identifier + FileChunk.startsWith(47 - 1, "") + description + FileChunk.startsWith(33 * 57, "") + e.toString());
						}
					}
				}
				
				// Each ID3v1 field has its own try block, so one failing field does not stop the
				// rest. Only non-empty fields are stored.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 tag = mp3File.getID3v1Tag();
					try
					{
						if (tag.getSongTitle() != null && tag.getSongTitle().length() > 0)
						{
							identifier = FileChunk.startsWith(16 - 35, "");
							description = tag.getSongTitle();
							Map tagInfo = (Map)tagMap.get(identifier);
							if (tagInfo != null)
								props.put((String)tagInfo.get(Base64.regionMatches("",121 + 54)), new AMFDataItem(description));
							else
								props.put(identifier, new AMFDataItem(description));
			
							namesFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 3 - -24) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 36+48) + e.toString());
					}
		
					try
					{
						if (tag.getLeadArtist() != null && tag.getLeadArtist().length() > 0)
						{
							identifier = Base64.regionMatches("", 39+73);
							description = tag.getLeadArtist();
							Map tagInfo = (Map)tagMap.get(identifier);
							if (tagInfo != null)
								props.put((String)tagInfo.get(Base64.regionMatches("", 33+68)), new AMFDataItem(description));
							else
								props.put(identifier, new AMFDataItem(description));
							namesFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 119+25) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(104 - 69, "") + e.toString());
					}
		
					try
					{
						if (tag.getAlbumTitle() != null && tag.getAlbumTitle().length() > 0)
						{
							identifier = FileChunk.startsWith(90 + 51, "");
							description = tag.getAlbumTitle();
							Map tagInfo = (Map)tagMap.get(identifier);
							if (tagInfo != null)
								props.put((String)tagInfo.get(Base64.regionMatches("",1028/148)), new AMFDataItem(description));
							else
								props.put(identifier, new AMFDataItem(description));
							namesFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 34+76) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 31+62) + e.toString());
					}
		
					try
					{
						if (tag.getYearReleased() != null && tag.getYearReleased().length() > 0)
						{
							identifier = Base64.regionMatches("", -29 - 31);
							description = tag.getYearReleased();
							Map tagInfo = (Map)tagMap.get(identifier);
							if (tagInfo != null)
								props.put((String)tagInfo.get(FileChunk.startsWith(60 - 2, "")), new AMFDataItem(description));
							else
								props.put(identifier, new AMFDataItem(description));
							namesFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 55 * 13) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 622/111) + e.toString());
					}
		
					try
					{
						if (tag.getSongComment() != null && tag.getSongComment().length() > 0)
						{
							identifier = Base64.regionMatches("", 1015/196);
							description = tag.getSongComment();
							Map tagInfo = (Map)tagMap.get(identifier);
							if (tagInfo != null)
								props.put((String)tagInfo.get(Base64.regionMatches("",62 - -47)), new AMFDataItem(description));
							else
								props.put(identifier, new AMFDataItem(description));
							namesFound++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(98 + 105, "") + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(816/158, "") + e.toString());
					}
		
					try
					{
						if (tag.getSongGenre() != null && tag.getSongGenre().length() > 0)
						{
							identifier = Base64.regionMatches("", 49 - 9);
							description = tag.getSongGenre();
							Map tagInfo = (Map)tagMap.get(identifier);
							if (tagInfo != null)
								props.put((String)tagInfo.get(FileChunk.startsWith(79 + 24, "")), new AMFDataItem(description));
							else
								props.put(identifier, new AMFDataItem(description));
							namesFound++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches("", 1335/209) + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("", 15 - 37) + e.toString());
					}
		
					try
					{
						if (tag.getTrackNumberOnAlbum() != null && tag.getTrackNumberOnAlbum().length() > 0)
						{
							identifier = FileChunk.startsWith(43 - -28, "");
							description = tag.getTrackNumberOnAlbum();
							Map tagInfo = (Map)tagMap.get(identifier);
							if (tagInfo != null)
								props.put((String)tagInfo.get(FileChunk.startsWith(88 + 44, "")), new AMFDataItem(description));
							else
								props.put(identifier, new AMFDataItem(description));
							namesFound++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(1224 / 209, "") + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(607/179, "") + e.toString());
					}
				}
			}
			
			
			// The logger is kept only when debug is enabled, so the property dump below costs
			// nothing otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
	
			// Discards any earlier metadata; when no tag was found, metaData stays null until
			// readMetadata adds the duration entry.
			metaData = null;
			if (namesFound > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				if (logger != null)
				{
					for(int i=0; i<props.size(); i++)
					{
						String key = props.getKey( i);
						AMFDataItem item = (AMFDataItem)props.get(key);
						logger.debug(Base64.regionMatches("", -60 - -55) + key + "" + item.toString());
					}
				}
				AMFDataList amfList = new AMFDataList();
				// Each serialized entry is a list of a name item followed by the property object.
				amfList.add(new AMFDataItem(Base64.regionMatches("", 1353/215)));
				amfList.add(props);
	
				byte[] data = amfList.serialize();
				metaData.add(ByteBuffer.wrap(data));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( Base64.regionMatches("", 49+62) + e.toString());
			e.printStackTrace();
		}
		
		// The helper reader is closed even after a failure above.
		try{ if (reader != null) reader.close(); } catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( Base64.regionMatches("", 521/101) + e.toString());
		}
	}
	
	/**
	 * Returns the live list, or null when neither tags nor a duration were found.
	 */
	public List getMetadata()
	{
		return metaData;
	}

	public void rewind() 
	{		
		// Does nothing before open or after close.
		if (bitstream == null)
			return;
		synchronized(lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Requires frequency > 0. Example: sample 1152 at 44100 Hz gives 1152000 / 44100 = 26 ms,
	 * truncated.
	 */
	protected long sample2TC(long sample) {

		// in ms
		return  ((sample * 1000L) / frequency);
	}
	
	/**
	 * Example: sample 1152 at 44100 Hz gives 103680000 / 44100 = 2351 ticks, truncated.
	 */
	protected long sample290(long sample) {

		// in 90khz tc
		return  ((sample * 90000L) / frequency);
	}
	
	/**
	 * Example: 1000 ms at 44100 Hz gives sample 44100.
	 */
	protected long tc2Sample(long tc) {

		// from ms
		return  ((tc * frequency) / 1000L);
	}

	/**
	 * Calls touch on the owning client when there is one; seek calls it around each blocking step
	 * of its search.
	 */
	public void touchClient() {

		if (stream != null)
		{
		    IClient client = stream.getClient();
		    if (client != null)
		    	client.touch();
		}

	}

	/**
	 * Maps a millisecond time to a frame start by linear interpolation and a sync scan. It returns
	 * null only when the file does not exist; otherwise any failure falls back to the start of the
	 * audio at time 0.
	 */
	public PlaylistSeekResult seek(long timecode, int queryType)
	{
		PlaylistSeekResult result = null;
		long dstPos = -1;
		long dstSample = 0;
		
		// Negative times clamp to 0, and later times clamp to the duration.
		if (timecode <= 0)
			timecode = 0;
				
		if (!fileStream.exists())
			return result;
		
		if (duration > 0)
		{
			if (timecode > duration)
				timecode = duration;

			IRandomAccessReader tmpBuffer = null;

			if (timecode <= 0)
			{
				dstPos = headerOffset;
			}
			else
			{
				// Example: a header position of 1000, a stream size of 4,000,000, a duration of
				// 250,000 and a time of 62,500 give 1000 + 1,000,000 = 1,001,000.
				long roughGuess = headerOffset + (streamSize * timecode) / duration;
				if (roughGuess >= headerOffset+streamSize)
				{
					dstPos = headerOffset+streamSize;
					// A guess at or past the audio end seeks to the end, with the sample set to
					// the total sample count.
					dstSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						tmpBuffer = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						tmpBuffer.open();
						long readAt = roughGuess;
						
						long numToRead = SYNCBLOCKSIZE;
						// Near the end of the file the read backs off by one average frame, or by
						// 256 bytes when the frame count is 0, and reads up to the end of the
						// file.
						if (readAt + numToRead > tmpBuffer.length())
						{
							long bytesPerFrame = maxFrames > 0 ? streamSize/maxFrames : 256;
							if (bytesPerFrame > 0 && bytesPerFrame < readAt)
								readAt -= bytesPerFrame;
							numToRead =  tmpBuffer.length() - readAt;
						}
						tmpBuffer.seek(readAt);
						byte[] tmpBufferData = new byte[(int)numToRead];
						
						touchClient();
						
						tmpBuffer.read(tmpBufferData, 0, tmpBufferData.length);
						
						touchClient();

						// Gives the offset of the first frame inside the block, or a negative
						// value when none is found.
						int bytesToSkip = MP3Utils.decodeFirstChunkMP3(tmpBufferData, 0, tmpBufferData.length, bitrate);
						
						touchClient();

						if (bytesToSkip >= 0)
						{
							dstPos = readAt + bytesToSkip;
							// Example: 10000 frames × 1152 samples × 62,500 / 250,000 = 2,880,000
							// samples.
							dstSample = (maxFrames * samplesPerFrame * timecode) / duration;
						}
						else
						{
							// Without a sync, only a time past 95% of the duration still seeks, to
							// the end; an earlier time leaves dstPos at -1 and takes the start
							// fallback.
							double percentTime = (timecode*100.0) / (double)duration;
							if (percentTime > 95.0)	// seek right to end
							{								
								dstPos = headerOffset+streamSize;
								dstSample = maxFrames * samplesPerFrame;
							}
						}
					}					
					catch (Exception e)
					{
					}
				}
			}
			// The helper reader is closed on every path through the block above.
			try{ if (tmpBuffer != null) tmpBuffer.close(); tmpBuffer = null;} catch(Exception e) {}
			
			if (dstPos >= 0)
			{
				result = new PlaylistSeekResult(0L);
				// The result carries the file position and sample, the time in ms from sample2TC,
				// and type 8.
				result.setResults(new MP3StreamPosition(dstPos, dstSample), sample2TC(dstSample), 8, 0);
				result.setVideoStreamPos(null);
			}
		}
		
		if (result == null)
		{
			// Reached when the file exists but the duration is not positive, or no position was
			// found; it uses the header position and sample 0.
			result = new PlaylistSeekResult(0L);
			result.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			result.setVideoStreamPos(null);
		}
		
		return result;
	}
	
	/**
	 * Takes the file pointer from the raw reader, not from the read-ahead wrapper; errors are
	 * logged and leave the position unset.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPosition = new MP3StreamPosition();
		try
		{
			streamPosition.setSample(currentSample);
			if (fileStream != null)
				streamPosition.setFilePos(fileStream.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( Base64.regionMatches("", 7*41)+e.toString());
		}
		return streamPosition;
	}
	
	/**
	 * The argument must be an MP3StreamPosition, because the cast sits outside the try and any
	 * other type throws to the caller. It moves the wrapper that the frame parser reads through
	 * and replaces the sample count.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		MP3StreamPosition mp3StreamPosition = (MP3StreamPosition)streamPosition;
		try
		{
			if (fileReader != null)
				fileReader.seek(mp3StreamPosition.getFilePos());
			currentSample = mp3StreamPosition.getSample();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( FileChunk.startsWith(122 + 78, "")+e.toString());
		}
	}
	
	/**
	 * Writes nothing and reports 0 bytes.
	 */
	public int rewriteLastPacket(int baseTC, long timecode, boolean sendAbsoluteValues, IMediaStream stream, OutputStream os, AMFObj amfObj,
			PlaylistCursor cursor, long[] totals, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	public void startPlayback() {
		
	}
	
	/**
	 * Writes no key frame and reports 0 bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj amfObj, AMFObj amfObjMetaData, AMFObj amfObjMetaDataJS, 
			PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults writeResults, 
			long[] totals, FastPlaySettings fastPlaySettings, boolean forceChunkHeader)
	{
		return 0;
	}

	/**
	 * Sends frames as chunks on os until the cursor asks to stop, the time limit is reached, or
	 * the frames run out. Each frame carries the tag header byte, the 4-byte sync header and the
	 * frame body, split at the cursor's chunk size.
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj amfObj, AMFObj amfObjMetaData, AMFObj amfObjMetaDataJS, 
			PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults writeResults, 
			long[] totals, FastPlaySettings fastPlaySettings, boolean updateAggregationStats)
	{
		int totalBytes = 0;
		
		// Reader-only mode, a missing duration and a closed file all report end of stream with 0
		// bytes.
		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalBytes;
		}
		
		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalBytes;
		}

		synchronized(lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalBytes;
			}
		}

		Header header = null;
		int packets = 0;
		// 0 means one packet per call; otherwise frames are sent until the audio time reaches this
		// value.
		long maxSize = control.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		// A local copy is advanced and then stored back after each frame, so the field stays
		// current if the loop stops early.
		long currentSample = this.currentSample;
		
		try 
		{
			while((header = bitstream.readFrame()) != null)
			{				
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
					
					boolean createNewChunk = cursor.isSendAbsAudioTC();
					// A non-positive frame size stops the loop; the error is logged once for the
					// life of this reader.
					if (bitstream.framesize <= 0)
					{
				        if (!bitrateErrorSent)
				        {
				            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( Base64.regionMatches("", 30 - -14) + bitstream.framesize + Base64.regionMatches("", -10-1));
				            bitrateErrorSent = true;
				        }
				        break;
					}
					
					int cid = amfObj.getId();
					int src = this.stream.getSrc();
					// 5 bytes of tag header and sync header precede the frame body.
					int chunkLen = bitstream.framesize+5;
					int chunkType = 8;
					// A new object or an absolute-time request forces a full header that includes
					// the stream id.
					boolean writeChunkHeader = amfObj.isNew() | createNewChunk;
					amfObj.setNew(false);

					long timecode;
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						// An absolute time is the sample time plus the cursor's start offset; a
						// negative result drops the frame without sending it.
						timecode = sample2TC(currentSample)+cursor.getStartTCOffset();
						if (timecode < 0)
						{
							bitstream.closeFrame();
							continue;
						}						
					}
					else
						timecode = sample2TC(currentSample)-lastAudioTC;

					lastAudioTC += timecode;
					currentSample += samplesPerFrame;
					cursor.setLastAudioTC(lastAudioTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(lastAudioTC);
					this.currentSample = currentSample;
					writeResults.setLastTC(lastAudioTC);
					writeResults.incAudioPackets();
					
					packets ++;
					
					// Cursor state has already advanced; only the written timestamp becomes 0.
					if (updateAggregationStats)
						timecode = 0;
					
					boolean writeExtTimecode = false;
	    	        int chunkHeaderOffset = 0;
	    	        workBuffer[chunkHeaderOffset++] = (byte)(cid & 0xFF);
	        		// Times of 0xFFFFFF or more write three 0xFF bytes here and the real value as
	        		// a 4-byte extended timestamp after the header.
	        		if ((timecode >= 0x00FFFFFF))
	        		{
	        	        workBuffer[chunkHeaderOffset++] = (byte)0xFF;
	        	        workBuffer[chunkHeaderOffset++] = (byte)0xFF;
	        	        workBuffer[chunkHeaderOffset++] = (byte)0xFF;
	        	        writeExtTimecode = true;
	        		}
	        		else
	        		{
	        			workBuffer[chunkHeaderOffset++] = (byte)((timecode >> 16) & 0xFF);
	        	        workBuffer[chunkHeaderOffset++] = (byte)((timecode >> 8) & 0xFF);
	        	        workBuffer[chunkHeaderOffset++] = (byte)(timecode & 0xFF);
	        		}
	                workBuffer[chunkHeaderOffset++] = (byte)((chunkLen >> 16) & 0xFF);
	                workBuffer[chunkHeaderOffset++] = (byte)((chunkLen >> 8) & 0xFF);
	                workBuffer[chunkHeaderOffset++] = (byte)(chunkLen & 0xFF);
	                workBuffer[chunkHeaderOffset++] = (byte)chunkType;

		            amfObj.setSize(chunkLen);
		            amfObj.setType(chunkType);
		            amfObj.setTimecode(timecode);
		            
	        		// Adding the 4-byte little-endian stream id makes a 12-byte header; without it
	        		// the header is 8 bytes.
	        		if (writeChunkHeader || amfObj.getSrc() != src)
	        		{
	                    workBuffer[chunkHeaderOffset++] = (byte)(src & 0xFF);
	                    workBuffer[chunkHeaderOffset++] = (byte)((src >> 8) & 0xFF);
	                    workBuffer[chunkHeaderOffset++] = (byte)((src >> 16) & 0xFF);
	                    workBuffer[chunkHeaderOffset++] = (byte)((src >> 24) & 0xFF);

		                amfObj.setSrc(src);
	        		}
	                
	    			// Channel ids of 64 and above use a 2-byte basic header whose second byte is
	    			// cid - 64. Example: cid 70 with a 12-byte header writes 2 + 11 = 13 bytes.
	    			if (cid >= 64)
	    			{
	    				byte[] cidExt = new byte[2];

	    				if (chunkHeaderOffset < 12)
	    					cidExt[0] = (byte)0x40;
	    				cidExt[1] = (byte)((cid - 64) & 0xFF);	// cidext
	    		        
	    				os.write(cidExt, 0, 2);
	    				os.write(workBuffer, 1, chunkHeaderOffset-1);
	    		        totalBytes += chunkHeaderOffset+1;
	    			}
	    			else
	    			{
	    				// 0x40 in the top bits marks the 8-byte header without a stream id.
	    				if (chunkHeaderOffset < 12)
	    					workBuffer[0] |= (byte)0x40;

	    		        os.write(workBuffer, 0, chunkHeaderOffset);
	    		        totalBytes += chunkHeaderOffset;
	    			}
	        		
	                if (writeExtTimecode)
	                {
	                    workBuffer[0] = (byte)((timecode >> 24) & 0xFF);
	                    workBuffer[1] = (byte)((timecode >> 16) & 0xFF);
	                    workBuffer[2] = (byte)((timecode >> 8) & 0xFF);
	                    workBuffer[3] = (byte)(timecode & 0xFF);
	                    chunkHeaderOffset = 4;			

	                    os.write(workBuffer, 0, chunkHeaderOffset);
		        		totalBytes += chunkHeaderOffset;
	                }
	                
	    			header.getSyncHeader(syncHeader);
	    			os.write(packetHeader, 0, 1);
	    			os.write(syncHeader, 0, syncHeader.length);
	    			totalBytes += 1+syncHeader.length;
	    	        
	    			// totals[1] counts packets, and totals[0] gets the byte count at the end.
	    			totals[1]++;

	    			if (chunkLen > 0)
	    			{
	    				int dataProcessed = 0;
	    				int fs = bitstream.framesize;
	    				// packet header and sync header already fill the start of the first chunk
	    				int tmpChunkSize = 5;
	    				// Example: a chunk size of 128 and a 413-byte frame write 123 bytes after
	    				// the 5 header bytes, then 128, 128 and 34, each later piece behind a
	    				// continuation header.
	    				do
	    				{
	    					// Every chunk after the first starts with a 0xC0 continuation header
	    					// and, when used, the extended timestamp again.
	    					if (tmpChunkSize == 0)
	    					{
				    			if (cid >= 64)
				    			{
				    				workBuffer[0] = (byte)0xC0;	// C0..
				    				workBuffer[1] = (byte)((cid - 64) & 0xFF);
				    				os.write(workBuffer, 0, 2);
				    				totalBytes += 2;
				    			}
				    			else
				    			{
				    				workBuffer[0] = (byte)(0xC0 | (cid & 0xFF));
				    				os.write(workBuffer, 0, 1);
				    				totalBytes += 1;
				    			}
				    			if (writeExtTimecode)
				    			{
				                    workBuffer[0] = (byte)((timecode >> 24) & 0xFF);
				                    workBuffer[1] = (byte)((timecode >> 16) & 0xFF);
				                    workBuffer[2] = (byte)((timecode >> 8) & 0xFF);
				                    workBuffer[3] = (byte)(timecode & 0xFF);
				                    chunkHeaderOffset = 4;			

				                    os.write(workBuffer, 0, chunkHeaderOffset);
					        		totalBytes += chunkHeaderOffset;
				                }
	    					}
		    				
		    				// Fills the rest of the chunk, capped by the bytes of the frame still
		    				// unsent.
		    				int writeLen = cursor.getWriteControl().getChunkSize()-tmpChunkSize;
		    				if (writeLen > fs-dataProcessed)
		    					writeLen = fs-dataProcessed;
	    					try
	    					{
	    						os.write(bitstream.frame_bytes, dataProcessed, writeLen);
	    		        		totalBytes += writeLen;

	    					}
	    					catch(Exception e)
	    					{
	    						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches("",122+68) + dataProcessed + "" + writeLen + FileChunk.startsWith(126 + 102, "") + e.toString());
	    					}
		    		        // A failed write is logged and the position still advances, so the
		    		        // frame finishes without a retry.
		    		        dataProcessed += writeLen;
		    		        tmpChunkSize = 0;
	    				} while(dataProcessed != fs);
	    			}
		    		bitstream.closeFrame();

					if (maxSize == 0)
					{
						if (packets > 0)
							break;
					}
					else if (lastAudioTC >= maxSize)
						break;
				}
			}
			// Only running out of frames marks the end; stopping for the limit, the cursor or a
			// bad frame size does not.
			if (header == null)
			{
				writeResults.setHitEnd(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(209 / 55, "") + e.toString());
			e.printStackTrace();
		}
		
		writeResults.setTotalSize(totalBytes);
		totals[0] += totalBytes;
		return totalBytes;
	}
	
	/**
	 * Returns the cached duration when it is known; otherwise it computes one from a separate
	 * reader without touching the open file or any field. Errors return the estimate found so far,
	 * which may be 0.
	 */
	public long getDuration() 
	{		
		long retDuration = 0;
		if (duration >= 0)
			return duration;
		
		boolean l_isVBR = false;
		
		int l_frequency = 0;
		int l_samplesPerFrame = 0;
		long l_streamSize = 0;
		long l_duration = 0;
		
        Bitstream tmpBitstream = null;
		IRandomAccessReader tmpFileReader = null;

		try
		{
			tmpFileReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			tmpFileReader.open();
	        tmpBitstream = new Bitstream(tmpFileReader);
	        Header header = tmpBitstream.readFrame();
	        if (header != null)
	        {
	        	l_frequency = header.frequency();
	        	l_samplesPerFrame = header.samples_per_frame();
	        	long l_headerOffset = tmpBitstream.header_pos();
	        	long l_tailOffset = tmpBitstream.tail_size();
	        	l_streamSize = tmpFileReader.length() - l_headerOffset - l_tailOffset;
	        	l_isVBR = header.vbr();
	    		long l_maxFrames = header.max_number_of_frames((int)l_streamSize);
	            if (l_frequency > 0)
	            	l_duration = Math.round(1000.0 * l_samplesPerFrame * l_maxFrames / l_frequency);
	            else
	            	l_duration = 0;
	    		tmpBitstream.closeFrame();
	        }
	        tmpBitstream.close();
	        tmpFileReader.close();
	        retDuration = l_duration;
		}
        catch (Exception e) 
        {
        	// return approximate
        }		

        // Runs the same averaging as readMetadata on the temporary readers and replaces the
        // estimate only when an average was found.
        if (calculateMoreAccurateFrameSize && !l_isVBR)
        {
        	try
        	{
        		tmpBitstream.rewind();
        		
                int mp3FrameSizeAcc = 0;
                int mp3FrameCount = 0;
                long lastMp3FilePos = -1;
                while(true)
                {
                    if (lastMp3FilePos > 0) 
                    {
                        mp3FrameSizeAcc += tmpFileReader.getFilePointer() - lastMp3FilePos;
                        mp3FrameCount ++;
                        if (mp3FrameCount > calculateMoreAccurateFrameWindow)
                                break;
                    }
                        
                    lastMp3FilePos = tmpFileReader.getFilePointer();
                    Header header = tmpBitstream.readFrame();
                    if (header == null)
                        break;
                    
                    tmpBitstream.closeFrame();
                }
                if (mp3FrameCount > 0)
                {
                    double avgMpFrameSize = (double)mp3FrameSizeAcc / mp3FrameCount;
                
	                if (avgMpFrameSize > 0.0)
                    {
                        int newMaxFrames = (int) Math.round((double) l_streamSize / avgMpFrameSize);
                        if (l_frequency > 0)
                        	l_duration = Math.round(1000.0 * l_samplesPerFrame * newMaxFrames / l_frequency);
                        retDuration = l_duration;
                    }
                }
        	}
        	catch (Exception e) 
            {
        		// return approximate
            }
        }
	
        // Closes the temporary reader on every path.
        try{ if (tmpFileReader != null) tmpFileReader.close(); tmpFileReader = null;} catch(Exception e) {}
		tmpBitstream = null;
       return retDuration;
	}

	public long getLength()
	{
		// Returns 0 before init.
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	/**
	 * Sends nothing and reports 0 bytes.
	 */
	public int sendZeroLengthPacket(int baseTC, int totalCount, boolean sendAbsoluteValues, IMediaStream stream, OutputStream os, AMFObj amfObj,
			PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults writeResults, long[] totals, boolean flush)
	{
		return 0;
	}
	
	/**
	 * Follows the same frame loop and timecode rules as the stream writer, but adds one AMFPacket
	 * per frame to packetList with its absolute time, and counts bytes from the packet size.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults writeResults, long[] totals, FastPlaySettings fastPlaySettings)
	{
		int totalBytes = 0;

		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalBytes;
		}
		
		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalBytes;
		}

		synchronized(lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalBytes;
			}
		}

		Header header = null;
		int packets = 0;
		long maxSize = control.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		long currentSample = this.currentSample;
		
		try 
		{
			while((header = bitstream.readFrame()) != null)
			{				
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
					
					if (bitstream.framesize <= 0)
					{
				        if (!bitrateErrorSent)
				        {
				            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( FileChunk.startsWith(936/208, "") + bitstream.framesize + FileChunk.startsWith(215/33, ""));
				            bitrateErrorSent = true;
				        }
				        break;
					}

					long timecode;
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						timecode = sample2TC(currentSample)+cursor.getStartTCOffset();
						if (timecode < 0)
						{
							bitstream.closeFrame();
							continue;
						}						
					}
					else
						timecode = sample2TC(currentSample)-lastAudioTC;

					lastAudioTC += timecode;
					currentSample += samplesPerFrame;
					cursor.setLastAudioTC(lastAudioTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(lastAudioTC);
					this.currentSample = currentSample;
					writeResults.setLastTC(lastAudioTC);
					writeResults.incAudioPackets();
					
					packets ++;
					
					AMFPacket packet = createPacket(header);
					packet.setAbsTimecode(lastAudioTC);
					
					packetList.add(packet);
					int size = packet.getSize();
					totalBytes += size;
					totals[1]++;
					
					bitstream.closeFrame();
					
					if (maxSize == 0)
					{
						if (packets > 0)
							break;
					}
					else if (lastAudioTC >= maxSize)
						break;
				}
			}
			if (header == null)
			{
				writeResults.setHitEnd(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error( Base64.regionMatches("", 944/231) + e.toString());
			e.printStackTrace();
		}

		writeResults.setTotalSize(totalBytes);
		totals[0] += totalBytes;
		return totalBytes;
	}

	/**
	 * Builds an audio packet, type 8, of framesize + 5 bytes: the tag header at byte 0, the sync
	 * header at bytes 1–4 and the frame body from byte 5. Failures are logged and the partly
	 * filled packet is returned.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize+syncHeader.length+packetHeader.length);
		try
		{
			packet.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, packetHeader.length, syncHeader.length);
			packet.addDataEx(bitstream.frame_bytes, 0, packetHeader.length+syncHeader.length, bitstream.framesize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(46 - 4, "") + e.toString());
			e.printStackTrace();
		}

		return packet;
	}


}
