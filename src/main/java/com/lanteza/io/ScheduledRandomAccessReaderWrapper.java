/*
 * Buffers reads from a wrapped random-access reader through a fixed-size window of file bytes,
 * filled by reads run on the virtual host's IO scheduler or, with no media stream, directly on the
 * calling thread. Callers seek, then read into arrays or write into an output stream. Each call
 * copies from the current window, loads the window holding the file pointer when needed, and then
 * may queue a read-ahead of the neighbouring window in the current direction. Two equal buffers
 * take turns: one holds the bytes being served while the other is filled in the background, and
 * they swap when a loaded chunk is taken. Hand-offs between the caller and the background read are
 * guarded by the request's monitor, and nothing is loaded until open is called.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	/**
	 * Window size in bytes and how far into a window the reader must move before a forward
	 * read-ahead starts; the constructor takes its own values, so these only give the fields their
	 * starting values.
	 */
	public static final int DEFAULT_BUFFERSIZE = 64 * 1024;
	public static final int DEFAULT_READAHEADTRIGGER = 32 * 1024;

	/**
	 * Offset into a chunk buffer where file bytes start; at 0, read-ahead windows sit directly
	 * against the current one.
	 */
	public static final int BUFFERPADDING = 0;

	/**
	 * Logical read position; only read and write advance it, and seek just sets it.
	 */
	private long filePointer = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	private int direction = DIRECTION_FORWARD;
	private IRandomAccessReader reader = null;
	private IMediaStream mediaStream = null;
	/**
	 * Captured once at construction; clamping and end-of-file checks use this copy, not length().
	 */
	private long fileLength = 0;
	/**
	 * Its monitor guards the handshake with the background read, and its state (idle, queued,
	 * running) decides whether callers wait or retarget a queued read.
	 */
	private IORequest ioRequest = null;
	/**
	 * Owns the spare buffer that background reads fill; pendingChunk points at it while a read is
	 * wanted.
	 */
	private FileChunk loadChunk = null;
	
	/**
	 * The window currently served: its bytes, how many are valid, and its file offset, which is -1
	 * until the first chunk is taken.
	 */
	private byte[] chunkBuffer = null;
	private int chunkLength = 0;
	private long chunkPosition = -1;
	
	/**
	 * Set once a read-ahead has been decided for the current window, so it happens once per
	 * window; taking a new chunk or changing direction clears it.
	 */
	private boolean readAheadPending = false;
	
	private FileChunk pendingChunk = null;
	/**
	 * Set by the background read when it got bytes; loadChunkAt takes it and clears it.
	 */
	private FileChunk readChunk = null;
	private IOScheduler ioScheduler = null;
	private boolean opened = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream mediaStream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.mediaStream = mediaStream;
		fileLength = reader.length();
		ioRequest = new IORequest(this);
		if (mediaStream != null)
			ioScheduler = mediaStream.getStreams().getVHost().getIOScheduler();
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		loadChunk = new FileChunk(0, this.bufferSize);
		loadChunk.allocate();
		// A second buffer of the same size, swapped with the chunk's buffer whenever a loaded
		// chunk is taken, so neither is reallocated.
		chunkBuffer = new byte[this.bufferSize];
	}
	
	public void open() throws IOException
	{
		// Must be set before the request runs, because executeIORequest does nothing while closed.
		opened = true;
		// Waits for any earlier request to finish before loadChunk is reused.
		prepareChunk(-1);
		loadChunk.setPos(0);
		pendingChunk = loadChunk;
		if (ioScheduler != null)
			ioScheduler.execute(ioRequest);
		else
			ioRequest.run();
	}
	
	public void close()
	{
		boolean closedNow = false;
		synchronized(ioRequest)
		{
			// request state 2: a read is running, so wait for it before closing
			if (ioRequest.getState() != IIORequest.STATE_RUNNING)
			{
				opened = false;
				closedNow = true;
			}
		}
		
		if (!closedNow)
		{
			// Blocks on the request monitor, counting the client as waiting for IO, until the
			// running read ends.
			prepareChunk(-1);
			synchronized(ioRequest)
			{
				opened = false;
			}
		}
	}
	
	/**
	 * Does the request's work: reads up to a whole buffer at the pending chunk's offset and
	 * publishes the chunk as readChunk only if at least one byte came back. Fields are copied to
	 * locals first so a concurrent change cannot swap them mid-read. On an exception the error is
	 * logged, readBytes stays 0 and readChunk is left alone, so a waiting loadChunkAt finds no new
	 * chunk.
	 */
	public void executeIORequest()
	{
		if (!opened)
			return;
		IRandomAccessReader reader = this.reader;
		if (reader == null)
			return;
		FileChunk pendingChunk = this.pendingChunk;
		if (pendingChunk != null)
		{
			int readBytes = 0;
			
			byte[] buffer = pendingChunk.getBuffer();
			if (buffer != null)
			{
				int len = buffer.length;
				try
				{
					reader.seek(pendingChunk.getPos());
					readBytes = reader.read(buffer, BUFFERPADDING, len);
					pendingChunk.setLength(readBytes);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.regionMatches("", 51 * 47) + e.toString());
					e.printStackTrace();
				}
			}
			
			if (readBytes > 0)
				readChunk = pendingChunk;
		}
	}
	
	/**
	 * With readPos at 0 or above, it first tries to move a still-queued read, returning true so
	 * the caller does not queue another. Otherwise, or with -1, it blocks once on the request
	 * monitor while the request is not idle and returns false. Around the wait it touches the
	 * client and raises its waiting-for-IO count. Exceptions are logged, not thrown.
	 */
	private final boolean prepareChunk(long readPos)
	{
		if (readPos >= 0)
		{
			synchronized(ioRequest)
			{
				// request state 1: still queued, so the pending chunk can be moved
				if (ioRequest.getState() == 1 && pendingChunk != null)
				{
					pendingChunk.setPos(readPos);
					return true;
				}
			}				
		}
		
		try
		{
			synchronized(ioRequest)
			{
				// request state 0: idle, nothing to wait for
				if (ioRequest.getState() != IIORequest.STATE_IDLE)
				{
					Client client = null;
					IMediaStream mediaStream = this.mediaStream;
					if (mediaStream != null)
						client = (Client)mediaStream.getClient();
					if (client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
					
					try
					{
						ioRequest.wait();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.regionMatches("", 58 + 11) + e.toString());
					}

					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.startsWith(-49 - -46, "") + e.toString());
		}
		
		return false;
	}
	
	/**
	 * Finds a chunk holding readPos and makes it the current window, trying at most twice: first
	 * with whatever the last read produced, then after queuing one read placed as below. readChunk
	 * is cleared whether or not it matched, so a stale read-ahead is discarded. When the second
	 * try also misses, it logs the media name and request and returns false; readLen is used only
	 * in that log.
	 */
	private final boolean loadChunkAt(long readPos, int readLen)
	{
		boolean requestedPrepare = false;
		
		FileChunk chunk = null;
		while(true)
		{
			prepareChunk(-1);
			chunk = readChunk;
			if (chunk != null)
			{
				long pos = chunk.getPos();
				long len = chunk.getLength();
				if (readPos < pos || readPos >= pos + len)
					chunk = null;
				readChunk = null;
			}

			if (chunk != null)
				break;

			if (requestedPrepare)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.startsWith(29 * 19, "") + reader.getMediaName() + Base64.regionMatches("", 51 * 41) + readPos + "" + readLen);
				return false;
			}
			requestedPrepare = true;
			
			// Backward: aim at the window just before the current one, or at readPos itself if it
			// lies further back. With 64 KiB windows, chunkPosition 131072 and readPos 100000, the
			// load starts at 65536; readPos 10000 starts it at 10000.
			long pos = readPos;
			if (readPos < chunkPosition)
			{
				pos = chunkPosition-bufferSize;
				if (readPos < pos)
					pos = readPos;
			}
			else
			{
				// Forward: aim at the next window, unless readPos is at or past that window's end.
				// chunkPosition 131072 with readPos 200000 loads at 196608; readPos 300000 loads
				// at 300000.
				pos = chunkPosition+bufferSize;
				if (readPos >= pos + bufferSize)
					pos = readPos;
			}
			
			// Keeps the start non-negative, then shifts it back so the window ends at fileLength.
			if (pos < 0)
				pos = 0;
			if (pos+bufferSize > fileLength)
				pos = fileLength - bufferSize;
			
			loadChunk.setPos(pos);
			pendingChunk = loadChunk;
			if (ioScheduler != null)
				ioScheduler.execute(ioRequest);
			else
				ioRequest.run();
		}

		chunkLength = chunk.getLength();
		chunkPosition = chunk.getPos();
		
		// Swap buffers: the loaded bytes become chunkBuffer and the old serving buffer goes back
		// to the chunk for the next background read, so that read never writes into bytes being
		// copied out.
		byte[] tmp = chunkBuffer;
		chunkBuffer = chunk.getBuffer();
		chunk.setBuffer(tmp);
		
		// A fresh window needs its own read-ahead, so the next read or write will schedule one.
		readAheadPending = false;
		return true;
	}
	
    public long getFilePointer() 
    {
		return filePointer;
	}
    
	/**
	 * Queues a read of the neighbouring window once the reader has gone far enough. Forward, when
	 * readPos passes chunkPosition + readAheadTrigger, it targets the window after the current
	 * one; backward, while readPos is still below that mark, the window before it. With 64 KiB
	 * windows, a 32 KiB trigger and chunkPosition 0, readPos 40000 schedules 65536. When no
	 * trigger fires it returns without marking the read-ahead done, so the next call checks again.
	 */
	private final void scheduleReadAhead(long readPos)
	{
		long pos = -1;
		if (direction == DIRECTION_FORWARD)
		{
			if (readPos > (chunkPosition+readAheadTrigger))
				pos = (chunkPosition+bufferSize - BUFFERPADDING);
		}
		else
		{
			if (readPos < (chunkPosition+readAheadTrigger))
				pos = (chunkPosition-bufferSize + BUFFERPADDING);
		}
		
		if (pos == -1)
			return;
		
		// Clamp to the file, then to 0 again for files shorter than one window.
		if (pos < 0)
			pos = 0;
		if (pos+bufferSize > fileLength)
			pos = fileLength - bufferSize;
		if (pos < 0)
			pos = 0;
		
		// Near either end of the file, the clamped target can equal the current window; then
		// nothing is loaded, but the read-ahead still counts as done.
		if (pos != chunkPosition)
		{
			// A still-queued read is moved to the new offset instead of a second one being queued.
			boolean requestedPrepare = prepareChunk(pos);
			if (!requestedPrepare)
			{
				loadChunk.setPos(pos);
				pendingChunk = loadChunk;
				if (ioScheduler != null)
					ioScheduler.execute(ioRequest);
				else
					ioRequest.run();
			}
		}
		readAheadPending = true;
	}
    
	public int getDirecton()
	{
		return this.direction;
	}
	
	/**
	 * A direction change discards the earlier read-ahead decision, so a new one is made at once
	 * for the current file pointer.
	 */
	public void setDirecton(int direction)
	{
		boolean changed = (this.direction != direction);
		this.direction = direction;
		if (changed)
			readAheadPending = false;	
		if (!readAheadPending)
			scheduleReadAhead(filePointer);
	}
	
	/**
	 * Only moves the pointer; no IO happens until the next read or write.
	 */
	public void seek(long pos)
	{
		filePointer = pos;
	}
	
	/**
	 * Copies up to bufLen bytes from the file pointer into the output stream, passing the offset,
	 * main length and prefix length through to its write. Returns the total the stream reports
	 * written, 0 for a zero-length request, and -1 at end of file or when nothing could be loaded.
	 */
	public int write(IFasterByteArrayOutputStream fasterByteArrayOutputStream, int bufOffset, int bufLen, int bufMainLen, int bufMainPrefixLen)
	{
	    if (reader == null || fileLength <= 0 || filePointer >= fileLength)
	        return -1;
	    
	    if (bufLen == 0)
	        return 0;

	    // Requests past the end are trimmed: pointer 990, bufLen 100 and length 1000 give 10.
	    if ((filePointer + bufLen) > fileLength)
	        bufLen = (int)(fileLength - filePointer);
	    
		int totBytesRead = 0;
        // Before the first window is taken, this waits for the read queued by open.
        if (chunkPosition < 0)
            prepareChunk(-1);
		
        while(true)
        {
        	if (chunkPosition >= 0 && (filePointer >= chunkPosition && (filePointer + bufLen) <= (chunkPosition + chunkLength)))
            {
            	int len = fasterByteArrayOutputStream.write(chunkBuffer,(int)(filePointer - chunkPosition),bufLen,bufOffset,bufMainLen,bufMainPrefixLen);
                totBytesRead += len; 
                filePointer += bufLen;
                bufOffset += bufLen;

                break;
            }
        	else if (filePointer >= chunkPosition && (filePointer + 1) <= (chunkPosition + chunkLength))
            {
    			
            	// The request crosses the window's end: copy the rest of the window, shrink the
            	// request and loop, so the next pass loads the following window.
            	int len =  chunkLength - (int)(filePointer - chunkPosition);
                totBytesRead += fasterByteArrayOutputStream.write(chunkBuffer, (int)(filePointer - chunkPosition), len, bufOffset, bufMainLen, bufMainPrefixLen);
                filePointer += len;
                bufLen -= len;
                bufOffset += len;
            	
            	
                continue;
            }
        	else if (loadChunkAt(filePointer, bufLen))
        		continue;

            // Loading failed: report -1 only if nothing was copied, otherwise the partial count.
            if (totBytesRead==0)
            	totBytesRead=-1;
            break;
        }
        
        // Each call may queue the next read-ahead after the pointer has moved.
        if (!readAheadPending)
        	scheduleReadAhead(filePointer);

        return totBytesRead;
	}
    
    /**
     * Same flow as write, but copies into the caller's array. With a window at 65536 holding 65536
     * bytes, pointer 120000 and 20000 bytes wanted, the first pass copies 11072 bytes; then the
     * window at 131072 is loaded and supplies the remaining 8928.
     */
    public int read(byte buffer[], int bufOffset, int bufLen) 
    {
        if (reader == null || fileLength <= 0 || filePointer >= fileLength)
            return -1;
        
        if (bufLen == 0)
        	return 0;

        if ((filePointer + bufLen) > fileLength)
            bufLen = (int)(fileLength - filePointer);
        
    	int bytesNeeded = bufLen;
    	int totBytesRead = 0;
        if (chunkPosition < 0)
            prepareChunk(-1);
		
        while(true)
        {
            if (chunkPosition >= 0 && ((filePointer >= chunkPosition && (filePointer + bytesNeeded) <= (chunkPosition + chunkLength))))
            {
                System.arraycopy(chunkBuffer, (int)(filePointer - chunkPosition), buffer, bufOffset, bytesNeeded);
                    
                filePointer += bytesNeeded;
                totBytesRead += bytesNeeded; 
                break;
            }
            else if (filePointer >= chunkPosition && (filePointer + 1) <= (chunkPosition + chunkLength))
            {
            	int copyBytes = chunkLength - (int)(filePointer - chunkPosition);
                System.arraycopy(chunkBuffer, (int)(filePointer - chunkPosition), buffer, bufOffset, copyBytes);
                filePointer += copyBytes;
                bytesNeeded -= copyBytes;
                bufOffset += copyBytes;
                totBytesRead += copyBytes; 
                continue;
            }
            else if (loadChunkAt(filePointer, bytesNeeded))
            	continue;

            if (totBytesRead==0)
            	totBytesRead=-1;
            break;
        }
        
        if (!readAheadPending)
        	scheduleReadAhead(filePointer);

        return totBytesRead;
    }
    
	/**
	 * Does nothing; the wrapper is set up entirely through its constructor.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, String className, String baseFilePath, String streamName)
	{
	}

	public boolean exists()
	{
		return reader.exists();
	}
	
	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}
	
	public String getPath()
	{
		return reader.getPath();
	}
	
	/**
	 * Reports the wrapped reader's state, not this wrapper's own open flag.
	 */
	public boolean isOpen()
	{
		return reader.isOpen();
	}
	
	public long length()
	{
		// Asks the reader again, whereas the buffering logic uses the length captured at
		// construction.
		return reader.length();
	}
	
	public long lastModified()
	{
		return reader.lastModified();
	}
}
