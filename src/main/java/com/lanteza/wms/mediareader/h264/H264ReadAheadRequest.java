/*
 * Gathers the file positions of a run of audio, video and data packets, then reads all of their
 * bytes into one shared buffer on a worker thread. The caller feeds it through setFileStream,
 * setReadAheadTrigger and addPacket, and then runs it. run merges the three lists by file offset,
 * reads each contiguous span with a single seek and read, and points every packet at its slice of
 * the buffer. Consumers call waitForComplete, which blocks until run has finished, and then fetch
 * packets with getReadAheadPacket.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Growth step for the packet arrays: they start at this many slots and grow by this many
	 * whenever a sample index runs past the end.
	 */
	public static final int BLOCKSIZE = 100;
	
	/**
	 * For each kind, the offset is the sample number stored at index 0 and the count is how many
	 * packets were added since the last clear.
	 */
	H264ReadAheadPacket [] audioPackets = null;
	long audioOffset = 0;
	int audioCount = 0;
	H264ReadAheadPacket [] videoPackets = null;
	long videoOffset = 0;
	int videoCount = 0;
	H264ReadAheadPacket [] dataPackets = null;
	long dataOffset = 0;
	int dataCount = 0;
	/**
	 * Shared destination for every packet's bytes; run reuses it across requests and only
	 * reallocates it when it is too small.
	 */
	private byte [] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Buffer position from which packets are flagged isAfterTrigger.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Resets only the offsets, counts and per-run state; the packet arrays and buffer stay
	 * allocated for reuse, and getReadAheadPacket ignores stale slots because it checks the index
	 * against the count.
	 */
	public void clear()
	{
		audioOffset = 0;
		audioCount = 0;
		videoOffset = 0;
		videoCount = 0;
		
		dataOffset = 0;
		dataCount = 0;
		
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	public void addPacket(int packetType,long sample, long foffset, long size, long sampleDesc)
	{
		H264ReadAheadPacket qtframe = new H264ReadAheadPacket(foffset,size,sampleDesc);
		
		if (packetType == H264Cursor.TYPE_AUDIO)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			// The first packet added after a clear fixes the base sample, so packets are expected
			// in consecutive sample order starting from it.
			if (audioCount == 0)
				audioOffset = sample;
			
			// Example: if the first audio sample is 500, sample 503 lands at index 3, and an index
			// of 100 in a 100-slot array grows it to 200 slots.
			int index = (int)(sample - audioOffset);
			if (index >= audioPackets.length)
			{
				H264ReadAheadPacket [] tmp = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, tmp, 0, audioPackets.length);
				audioPackets = tmp;
			}
			audioPackets[index] = qtframe;
			audioCount++;
		}
		else if (packetType == H264Cursor.TYPE_VIDEO)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (videoCount == 0)
				videoOffset = sample;
			
			int index = (int)(sample - videoOffset);
			if (index >= videoPackets.length)
			{
				H264ReadAheadPacket [] tmp = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tmp, 0, videoPackets.length);
				videoPackets = tmp;
			}
			videoPackets[index] = qtframe;
			videoCount++;
		}
		else 
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (dataCount == 0)
				dataOffset = sample;
			
			int index = (int)(sample - dataOffset);
			if (index >= dataPackets.length)
			{
				H264ReadAheadPacket [] tmp = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, tmp, 0, dataPackets.length);
				dataPackets = tmp;
			}
			dataPackets[index] = qtframe;
			dataCount++;	
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte [] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Finds the packet at the sample's index relative to the kind's base; returns null when the
	 * sample falls before the base or at or past the count.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int packetType, long sample)
	{
		H264ReadAheadPacket qtframe = null;
		if (packetType == H264Cursor.TYPE_AUDIO){
			int index = (int)(sample - audioOffset);
			if (index >= 0 && index < audioCount){
				qtframe = audioPackets[index];
			}
		}else if (packetType == H264Cursor.TYPE_VIDEO){
			int index = (int)(sample - videoOffset);
			if (index >= 0 && index < videoCount){
				qtframe = videoPackets[index];
			}
		}else{
			int index = (int)(sample - dataOffset);
			if (index >= 0 && index < dataCount){
				
				qtframe = dataPackets[index];
				
				// When a converter is set, the data payload is converted, and a clone carries the
				// new bytes so the stored packet keeps pointing at the shared buffer.
				if (dataDataToAMFHandler != null)
				{
					byte[] dataBuffer = dataDataToAMFHandler.dataDataToAMF(dataTrack,dataPackets[index].getBuffer(), dataPackets[index].getBufferOffet(), (int)dataPackets[index].getSize());
					if (dataBuffer != null)
					{
						H264ReadAheadPacket qtFrameTmp = qtframe.clone();
						qtFrameTmp.buffer = dataBuffer;
						qtFrameTmp.boffset = 0;
						qtFrameTmp.size = dataBuffer.length;
						qtframe = qtFrameTmp;
					}
				}
			}
		}
		return qtframe;
	}
	
	/**
	 * The first check skips locking once loading has finished; the second, under the lock, stops a
	 * wait from starting after run has already notified.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			if (!complete)
			{
				try 
				{
					wait();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.regionMatches("", 21)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Holds the monitor for the whole load, so waitForComplete cannot start waiting until run has
	 * set complete and called notify.
	 */
	public void run()
	{
		synchronized(this)
		{
			// The do-while runs its body before testing, so at least one packet must have been
			// added before run is called.
			H264ReadAheadPacket [] qtframes = new H264ReadAheadPacket[videoCount + audioCount + dataCount];
			int ai = 0;
			int vi = 0;
			int di = 0;
			int fi = 0;
			long frameLength = 0;
			
			do
			{
				long vmark = vi < videoCount ? videoPackets[vi].foffset : Long.MAX_VALUE;
				long amark = ai < audioCount ? audioPackets[ai].foffset : Long.MAX_VALUE;
				long dmark = di < dataCount ? dataPackets[di].foffset : Long.MAX_VALUE;
				// Three-way merge by file offset, with an exhausted list counting as
				// Long.MAX_VALUE; on equal offsets audio wins, then video, then data.
				if (amark <= vmark && amark <= dmark)
				{
					qtframes[fi] = audioPackets[ai++];
				}
				else if (vmark <= amark && vmark <= dmark)
				{
					qtframes[fi] = videoPackets[vi++];
				}else
				{
					qtframes[fi] = dataPackets[di++];
				}
				
				frameLength += qtframes[fi].size;
			}
			while(++fi < qtframes.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			// Total bytes of all packets; the buffer is replaced only when it is missing or
			// shorter than this.
			if (buffer == null)
				buffer = new byte[(int)frameLength];
			
			if (buffer.length < frameLength)
				buffer = new byte[(int)frameLength];
			
			
			// Tracks the file span still to be read and where it starts in the buffer, so that
			// back-to-back packets are read with a single seek and read.
			class LastBlock
			{
				long start = -1;
				long length = 0;
				int bufferStart = 0;
			}
			LastBlock lastBlock = null;

			int bufferOffset = 0;
			for(int i = 0;i<qtframes.length;i++)
			{
				H264ReadAheadPacket qtFrame = qtframes[i];
				
				// add to the last block if in sequence
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.start = qtFrame.foffset;
					lastBlock.length = qtFrame.size;
					lastBlock.bufferStart = 0;
				}else if (qtFrame.foffset == (lastBlock.start+lastBlock.length))
				{
					// Example: packets at 1000 (200 bytes) and 1200 (50 bytes) join into one
					// 250-byte block, and a packet at 5000 then reads that block into
					// buffer[0..250) and starts a new block at buffer offset 250.
					lastBlock.length += qtFrame.size;
				}else	// otherwise load the block up to this point
				{
					try
					{
						// Locked on the reader because seek followed by read must not interleave
						// with other users of the same stream.
						synchronized (fileStream)
						{
							fileStream.seek(lastBlock.start);
							fileStream.read(buffer,lastBlock.bufferStart, (int)lastBlock.length);
						}
					} 
					catch (Exception e) 
					{
						logger.error(FileChunk.startsWith(2135, "") + e.toString());
					}
					
					lastBlock.start = qtFrame.foffset;
					lastBlock.bufferStart += lastBlock.length;
					lastBlock.length = qtFrame.size;
				}

				try
				{
					// assign the buffer to the qt frame and increment
					qtFrame.boffset = bufferOffset;
					// Each packet's slice begins at the running total of earlier sizes in merged
					// order, matching where the block reads place its bytes.
					qtFrame.isAfterTrigger = bufferOffset >= readAheadTrigger?true:false;
					qtFrame.buffer = buffer;

					bufferOffset += qtFrame.size;
				}
				catch(Exception e)
				{
					logger.error(Base64.regionMatches("", 5) + e.toString());
				}
			}
			
			// load the last block
			if (lastBlock != null)
			{
				// The loop reads a block only when a gap ends it, so the final block is read here.
				try
				{
					synchronized (fileStream)
					{
						fileStream.seek(lastBlock.start);
						fileStream.read(buffer, lastBlock.bufferStart, (int)lastBlock.length);
					}
				} 
				catch (Exception e) 
				{
					logger.error(FileChunk.startsWith(105, "") + e.toString());
				}
			}

			// Set under the same monitor that waitForComplete waits on, and before notify, so the
			// woken waiter sees that loading is complete.
			complete = true;
			
			try 
			{
				notify();
			} 
			catch (Exception e) 
			{
				logger.error(FileChunk.startsWith(50, "")+e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack() {
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) {
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler() {
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) {
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
