/*
 * Shared session state for audio and video transcoding, all guarded by one lock. Incoming packets
 * queue FIFO until the decoder takes them. A sliding window of sent versus current decoder frames
 * caps how many frames are in flight. Per-frame counters track how many encodes still hold each
 * frame, and markEncoderFrameDone releases frames in order once their counters reach zero.
 * Subclasses pick which counters that release advances and create the encode sessions kept by
 * name.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class TranscoderSessionBase<E>
{
	/**
	 * Every accessor synchronizes on this object; getLock exposes it so a caller can make several
	 * calls as one atomic step.
	 */
	protected Object lock = new Object();

	protected LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	protected boolean packetInProcess = false;

	/**
	 * Window size for decoder frames in flight; setDecoderTotalFrames clamps it to at least 1.
	 */
	protected int decoderTotalFrames = 1;
	/**
	 * decoderCurrentFrame is the oldest frame not yet released and decoderSentFrames the number
	 * sent, so their difference is the count in flight.
	 */
	protected long decoderCurrentFrame = 0;
	protected long decoderSentFrames = 0;
	protected int decoderFilter = 0;

	protected int encoderCount = 0;
	protected int passThroughCount = 0;
	/**
	 * Maps a frame number to the number of encodes still working on it; a frame with no entry
	 * counts as done.
	 */
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	protected Map<String, E> encodes = new HashMap<String, E>();
	/**
	 * Keeps insertion order, which the HashMap does not, so getEncodes returns sessions in the
	 * order they were added.
	 */
	protected List<String> encodeNames = new ArrayList<String>();

	protected abstract E createEncodeSession(String name);

	// the frame counters that markEncoderFrameDone releases: decoder frames for audio, encoder frames for video
	protected abstract long getReleaseCurrentFrame();
	protected abstract long getReleaseSentFrames();
	protected abstract void incReleaseCurrentFrame();

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Idempotent: a repeated name returns the existing session and is not added to encodeNames
	 * twice.
	 */
	public E addEncodeSession(String name)
	{
		synchronized(lock)
		{
			E encode = encodes.get(name);
			if (encode == null)
			{
				encode = createEncodeSession(name);
				encodes.put(name, encode);
				encodeNames.add(name);
			}
			return encode;
		}
	}

	public E getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	/**
	 * Builds a snapshot under the lock, so callers can iterate it without holding the lock.
	 */
	public List<E> getEncodes()
	{
		List<E> ret = new ArrayList<E>();
		synchronized(lock)
		{
			for(String name : encodeNames)
				ret.add(encodes.get(name));
		}
		return ret;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.size() > 0 ? packets.getFirst() : null;
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.size() > 0 ? packets.removeFirst() : null;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public int getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames < 1 ? 1 : decoderTotalFrames;
		}
	}

	/**
	 * Returns the next frame number, or -1 when the window is full. Example: total 1, sent 3,
	 * current 2 gives 3-2=1 >= 1, so -1; once current reaches 3 it returns 3.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// The guard keeps current from passing sent, so the in-flight count never goes
			// negative.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	/**
	 * Work waits only when a packet is queued or still being processed and the decoder window has
	 * a free slot.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			if (packets.size() <= 0 && !packetInProcess)
				return false;
			return getDecoderNextFrame() >= 0;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			// A count of zero or less is not stored, so that frame is treated as already done.
			if (count > 0)
				encoderFrameCounters.put(Long.valueOf(frame), Integer.valueOf(count));
		}
	}

	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			Long key = Long.valueOf(frame);
			Integer count = encoderFrameCounters.get(key);
			if (count != null)
			{
				// The last finishing encode removes the key, which lets releaseDoneFrames move
				// past this frame.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, Integer.valueOf(count.intValue() - 1));
			}
			// Runs even for an unknown frame, so frames without counters before it are still
			// released.
			releaseDoneFrames();
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			encoderFrameCounters.clear();
			// Empties the decoder window outright; releaseDoneFrames then advances the subclass's
			// release counter up to its sent count, since no counters remain.
			decoderCurrentFrame = decoderSentFrames;
			releaseDoneFrames();
		}
	}

	private final void releaseDoneFrames()
	{
		// Advances the release counter over every leading frame with no counter. Example: current
		// 5, sent 8, counters {6:2}: 5 is released and the loop stops at 6; after two
		// markEncoderFrameDone(6) calls, current runs on to 8.
		while (getReleaseCurrentFrame() < getReleaseSentFrames() && !encoderFrameCounters.containsKey(Long.valueOf(getReleaseCurrentFrame())))
			incReleaseCurrentFrame();
	}
}
