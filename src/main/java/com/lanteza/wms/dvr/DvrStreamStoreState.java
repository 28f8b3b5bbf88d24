/*
 * Holds five independent boolean flags: recording, recording paused, live, can record and can
 * play. serialize packs them into two bytes, a format version byte of 1 followed by a bit-flag
 * byte, and deserialize reads those same two bytes back into a new instance.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;

	private boolean		recording = false;
	private boolean		recordingPaused = false;
	private boolean		live = false;
	private boolean		canRecord = false;
	private boolean		canPlay = false;
	
	public DvrStreamStoreState( boolean isRecording, boolean isRecordingPaused, boolean isLive, boolean canRecord, boolean canPlay )
	{
		recording = isRecording;
		recordingPaused = isRecordingPaused;
		live = isLive;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}
	
	/**
	 * isCanRecord and canRecord read the same field, as do isCanPlay and canPlay.
	 */
	public boolean isCanRecord() {
		return canRecord;
	}

	public void setCanRecord(boolean canRecord) {
		this.canRecord = canRecord;
	}

	public boolean isCanPlay() {
		return canPlay;
	}

	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
	}

	public void setRecording( boolean set)
	{
		recording = set;
	}
	public void setRecordingPaused( boolean set) { recordingPaused = set; }
	public void setLive( boolean set)
	{
		live = set;
	}
	
	public boolean isRecording()
	{
		return recording;
	}
	public boolean isRecordingPaused() { return recordingPaused; }
	public boolean isLive()
	{
		return live;
	}
	
	public boolean canRecord()
	{
		return canRecord;
	}
	
	public boolean canPlay()
	{
		return canPlay;
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream	os = new ByteArrayOutputStream();
		serialize( new DataOutputStream( os ) );
		return os.toByteArray();
	}
	
	/**
	 * Any write failure is logged and swallowed, so the bytes returned by serialize() may then be
	 * incomplete.
	 */
	public void serialize( DataOutputStream outStream )
	{				
		try
		{
			outStream.writeByte( 1 );	// serialization version
			
			// Each flag owns a distinct bit, so += acts as bitwise OR; for example recording plus
			// canPlay gives 0x01 + 0x10 = 0x11. The top three bits stay zero.
			byte	flags = 0;
			flags += (recording) ? 0x01 : 0x00;
			flags += (recordingPaused) ? 0x02 : 0x00;
			flags += (live) ? 0x04 : 0x00;
			flags += (canRecord) ? 0x08 : 0x00;
			flags += (canPlay) ? 0x10 : 0x00;
			outStream.writeByte( flags );
		}
		catch ( Exception ex )
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(-18 - 35, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public static DvrStreamStoreState deserialize( byte[] bytes ) 
	{
		return deserialize( ByteBuffer.wrap( bytes ) );
	}
	
	/**
	 * Consumes exactly two bytes from the buffer's current position; the version byte is read but
	 * not checked. A buffer with fewer than two remaining bytes makes get() throw, which is logged
	 * and yields null.
	 */
	public static DvrStreamStoreState deserialize( ByteBuffer buffer ) 
	{
		try
		{
			// read the version
			@SuppressWarnings("unused")
			byte version = buffer.get();
			
			byte flags = buffer.get();
			
			// Bits outside 0x1F are ignored, so 0x11 decodes back to recording and canPlay true,
			// the rest false.
			boolean record = (flags & 0x01) != 0;
			boolean recordPaused = (flags & 0x02) != 0;
			boolean isLive = (flags & 0x04) != 0;
			boolean canRecord = (flags & 0x08) != 0;
			boolean canPlay = (flags & 0x10) != 0;

			return new DvrStreamStoreState( record, recordPaused, isLive, canRecord, canPlay );
		}
		catch ( Exception ex )
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 78 + 79) + ex.toString());
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", 96 - 27), recording, recordingPaused, live, canRecord, canPlay);
	}
}
