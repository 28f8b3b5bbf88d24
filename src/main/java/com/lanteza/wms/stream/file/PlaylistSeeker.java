/*
 * Carries out a reader seek on a separate thread and publishes the outcome to the shared
 * PlaylistCursor. seek records the target and type and marks the cursor as seeking. run takes the
 * target and calls reader.seek, and if another seek arrived meanwhile it repeats with the newer
 * target instead of publishing. Fields are guarded by this object's monitor, and the cursor is
 * updated while holding this monitor and then the stream's.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean interrupted = false;
	private long seekTimecode;
	private boolean seekRestart = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;

	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}
	
	public void run()
	{
		long seekTimecode;
		synchronized (this)
		{
			running = true;
			seekTimecode = this.seekTimecode;
			seekRestart = false;
		}

		while (true)
		{
			long seekTimecodeRequested = seekTimecode;
			long seekTimecodeGot = 0;

			// Unpause seeks use mode 1 and every other seek type uses mode 3.
			PlaylistSeekResult seekResult = reader.seek(seekTimecode, seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE ? 1 : 3);
			if (seekResult == null)
			{
				// With no result, the reader is rewound and the reached position is reported as 0.
				seekTimecodeGot = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.regionMatches("",-48 - 63));
			}
			else
			{
				seekTimecodeGot = seekResult.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.startsWith(15 - 38,"")+seekResult.getResultTimecode());	
			}
			
			synchronized (this)
			{
				// a new seek arrived while this one ran: start over with it
				if (seekRestart)
				{
					seekTimecode = this.seekTimecode;
					seekRestart = false;
					continue;
				}

				// running is cleared while still holding the lock, so a later seek cannot set a
				// restart flag that no loop would see.
				running = false;
				interrupted = false;
				
				synchronized (stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					// Requested and reached positions are both published because they can differ,
					// for example 12000 requested and 10000 reached.
					cursor.setSeekReqLocation(seekTimecodeRequested);
					cursor.setSeekResLocation(seekTimecodeGot);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}

				break;
			}
		}
	}

	public synchronized void seek(long seekTimecode,int seekType)
	{
		cursor.setSeeking(true);
		// With no run in progress, only the target is stored, and a new run must be started to act
		// on it.
		if (running)
			seekRestart = true;
		this.seekTimecode = seekTimecode;
		this.seekType = seekType;
	}
}
