/*
 * Feeds media into the server as a clientless stream owned by an application instance. A factory
 * method creates the object under the virtual host's application write lock and registers it with
 * the instance. publish then lazily creates the stream and either starts it under a name or tears
 * it down. The add and start methods push video, audio and data packets into that stream under one
 * shared monitor and record the latest timecodes, so publish or createStream must run before them.
 * close removes the stream and unregisters the object.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * Default extension handed to the stream-name decoder; publish overwrites it with the
	 * extension decoded from each name, so it carries over to later calls.
	 */
	private String					fileExtension			= FileChunk.startsWith(137 / 40, "");
	private IMediaStream			stream					= null;
	private String					streamType				= FileChunk.startsWith(179, "");
	private IApplicationInstance	appInstance				= null;
	/**
	 * Monitor guarding stream and the timecode fields; publish and each packet method hold it
	 * while they touch the stream.
	 */
	private Object					lock					= new Object();
	/**
	 * Largest timecode seen across video, audio and data, starting at 0; the last* fields stay at
	 * -1 until a packet of that kind arrives.
	 */
	private long					maxTimecode				= 0;
	private long					lastAudioTimecode		= -1;
	private long					lastVideoTimecode		= -1;
	private long					lastDataTimecode		= -1;
	private boolean					publishDataEvents		= true;
	/**
	 * Reassembly state for data packets fed in pieces: startDataData sizes dataBuffer and saves
	 * type and timecode, and addDataDataInc fills it from dataBufferPos.
	 */
	private int						dataBufferPos			= 0;
	private int						dataType				= 18;
	private long					dataTimecode			= 0;
	// if publishDataEvents = true, we need to buffer the data and then publish the event.
	private byte[]					dataBuffer				= null;

	public static Publisher createInstance(IVHost vhost, String appName)
	{
		// Falls through to the three-argument form with a fixed instance name.
		return Publisher.createInstance(vhost, appName, Base64.regionMatches("", 125));
	}

	/**
	 * Looks up the application and instance and calls addPublisher while holding the vhost
	 * application write lock. Returns null when either is missing or an exception is caught, and
	 * the finally block releases the lock in every case.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		Publisher publisher = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches("", 754 / 123) + appName + Base64.regionMatches("", -28));
			}

			// Only a found instance gets a publisher; a missing application leaves appInstance
			// null, so the method returns null after the warning.
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(225 / 45, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * Same registration as above for an instance already in hand, under that instance's vhost
	 * application write lock.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 4 + 42) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * Private, so every publisher comes from a factory method and has appInstance set before use.
	 */
	private Publisher()
	{
	}

	/**
	 * Reads stream under the monitor so callers see the value last written by publish or close.
	 */
	public IMediaStream getStream()
	{
		IMediaStream s;
		synchronized (lock)
		{
			s = stream;
		}
		return s;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		publish(streamName, Base64.regionMatches("", -6 - -52));
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Only streams implementing the timecode control interface are reset; others are left as they
	 * are.
	 */
	private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.regionMatches("", 55 * 15));
			((IMediaStreamTimecodeControl) stream).resetTimecodes();
		}
	}

	public void unpublish()
	{
		publish(null, null);
	}

	/**
	 * Creates the stream on first use only, taking the next index from the instance's stream map
	 * and using streamType, with merge on metadata turned off. Later calls keep the existing
	 * stream, so one stream is reused until close clears it.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();
		if (stream == null)
		{
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.startsWith(108 + 27, ""), "", 200, null);
		}
	}

	/**
	 * A null streamName unpublishes, as unpublish does; any other name publishes. options is
	 * compared case-insensitively with fixed words to set record and append. A null options turns
	 * record off, while append keeps the stream's current value.
	 */
	public void publish(String streamName, String options)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 49 * 57));
				return;
			}

			MediaStreamMap streams = appInstance.getStreams();
			// Ensures stream exists before either branch dereferences it.
			createStream();

			//if removing the stream
			if (streamName == null)
			{
				//Remove the stream from resolvable sources
				stream.close();
				streams.notifyPlayUnpublish(stream);

				//Stop publishing the stream
				stream.publish();
				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);

				if (stream.isRecord() == true)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.regionMatches("", 263 / 68), "", 200, stream.getName());

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.startsWith(1318 / 222, ""), "", 200, stream.getName());

				// Timecodes are reset after the unpublish notification, leaving the reused stream
				// ready for the next publish.
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

				resetTimecodes();
			}
			//or adding the stream
			else
			{
				String queryStr = "";
				String streamNameBase = "";
				String streamExtension = "";
				boolean isRecord = false;
				boolean isAppend = stream.isAppend();

				// The decoder returns the base name at index 0 and the extension at index 1, given
				// the current fileExtension; the decoded extension then becomes the new default.
				String[] fileFields = ModuleUtils.decodeStreamExtension(streamName, fileExtension);

				streamNameBase = fileFields[0];
				streamExtension = fileFields[1];
				fileExtension = streamExtension;

				// strip off the query string data from the stream name
				boolean hasEncryptionUrl = (streamNameBase.indexOf(Base64.regionMatches("", 29 - 25)) >= 0);

				// When the name holds the marker tested above, the name is kept whole. Otherwise,
				// if the search finds a position, everything after it becomes queryStr and
				// everything before it stays as the name.
				int queryIdx = streamNameBase.indexOf("");
				if (!hasEncryptionUrl && queryIdx >= 0)
				{
					queryStr = streamNameBase.substring(queryIdx + 1);
					streamNameBase = streamNameBase.substring(0, queryIdx);
				}
				if (options != null)
				{
					if (options.compareToIgnoreCase(FileChunk.startsWith(29 - -44, "")) == 0 || options.compareToIgnoreCase(Base64.regionMatches("", 39 * 55)) == 0)
						isRecord = true;
					else
						isRecord = false;

					if (options.compareToIgnoreCase(Base64.regionMatches("", -15 - 26)) == 0)
						isAppend = true;
				}
				else
					isRecord = false;

				// A stream already registered under the same name only triggers a warning;
				// publishing still proceeds.
				if (streams.getStream(streamNameBase) != null)
				{
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.regionMatches("", 365 / 77) + streamNameBase);
				}

				// Flags, name, extension and query string are all set before startPublishing, and
				// listeners are notified only after publishing has started.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(isRecord);
				stream.setAppend(isAppend);
				stream.setName(streamNameBase);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
				stream.startPublishing();

				streams.notifyPlayPublish(stream);
				stream.notifyActionPublish(streamNameBase, isRecord, isAppend);

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.startsWith(435 / 117, ""), "", 200, streamNameBase);

				if (isRecord == true)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.startsWith(33 * 7, ""), "", 200, streamNameBase);
			}
		}
	}

	/**
	 * Convenience overloads pass offset 0 with either the whole array or the given length.
	 */
	public void addVideoData(byte[] data, long timecode)
	{
		addVideoData(data, 0, data.length, timecode);
	}

	public void addVideoData(byte[] data, int length, long timecode)
	{
		addVideoData(data, 0, length, timecode);
	}

	/**
	 * Writes one complete video packet (timecode, size, packet start, then payload) under the
	 * monitor, so it cannot interleave with another packet from this publisher. maxTimecode keeps
	 * the largest value: timecodes 40 then 20 leave it at 40, while lastVideoTimecode becomes 20.
	 */
	public void addVideoData(byte[] data, int dataOffset, int length, long timecode)
	{
		// Packets sent before publish or createStream, or after close, are dropped with an error
		// log.
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 17 * 21));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
			stream.startVideoPacket();
			stream.addVideoData(data, dataOffset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Split form of addVideoData: it starts a packet of size bytes, and addVideoDataInc calls then
	 * append the payload in chunks.
	 */
	public void startVideoData(int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.startsWith(1 - 40, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	public void addVideoDataInc(byte[] data, int dataOffset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 1112 / 171));
			return;
		}

		synchronized (lock)
		{
			stream.addVideoData(data, dataOffset, length);
		}

	}

	/**
	 * Audio counterpart of startVideoData; follow it with addAudioDataInc calls for the payload.
	 */
	public void startAudioData(int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 31 * 53));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}

	}

	public void addAudioDataInc(byte[] data, int dataOffset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.startsWith(19 - -24, ""));
			return;
		}

		synchronized (lock)
		{
			stream.addAudioData(data, dataOffset, length);
		}
	}

	public void addAudioData(byte[] data, long timecode)
	{
		addAudioData(data, 0, data.length, timecode);
	}

	public void addAudioData(byte[] data, int length, long timecode)
	{
		addAudioData(data, 0, length, timecode);
	}

	/**
	 * Audio counterpart of the four-argument addVideoData, updating lastAudioTimecode instead.
	 */
	public void addAudioData(byte[] data, int dataOffset, int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 1670 / 246));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
			stream.startAudioPacket();
			stream.addAudioData(data, dataOffset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}

	}

	public void addDataData(byte[] data, long timecode)
	{
		addDataData(data, 0, data.length, timecode);
	}

	public void addDataData(byte[] data, int length, long timecode)
	{
		addDataData(data, 0, length, timecode);
	}

	/**
	 * Forwards a data packet to the stream's callback through a cast to MediaStream. Any
	 * exception, including a failed cast, is logged rather than thrown, so the caller continues.
	 */
	private final void sendDataCallback(int type, long timecode, byte[] databuffer, int offset, int size)
	{
		try
		{
			((MediaStream) stream).sendDataToCallback(type, timecode, databuffer, offset, size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.startsWith(881 / 165, "") + e.toString());
		}
	}

	/**
	 * Data packets always use type 18 here. The payload goes to the stream under the monitor, and
	 * the callback runs after the monitor is released, only when publishDataEvents is on.
	 */
	public void addDataData(byte[] data, int dataOffset, int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 57 - -44));
			return;
		}

		int type = 18;
		synchronized (lock)
		{
			stream.setDataType(type);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
			stream.startDataPacket();
			stream.addDataData(data, dataOffset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
			sendDataCallback(type, timecode, data, dataOffset, length);

	}

	/**
	 * Starts a data packet of size bytes. When events are on, it also allocates a fresh size-byte
	 * buffer so the callback later receives the whole packet; any partly filled earlier buffer is
	 * discarded.
	 */
	public void startDataData(int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.startsWith(-31 - 2, ""));
			return;
		}

		int type = 18;
		synchronized (lock)
		{

			stream.setDataType(type);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
		{
			dataBufferPos = 0;
			dataType = type;
			dataTimecode = timecode;
			dataBuffer = new byte[size];
		}
	}

	public void addDataDataInc(byte[] data, int dataOffset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 845 / 162));
			return;
		}

		synchronized (lock)
		{
			stream.addDataData(data, dataOffset, length);
		}

		if (publishDataEvents)
		{
			// A chunk is buffered only if it fits in the remaining space; one that would overflow
			// is skipped for the callback but still reaches the stream. Example: size 10 with
			// chunks of 4 and 6 fills the buffer, fires one callback with 10 bytes, then clears
			// it. A later chunk finds dataBuffer null and is ignored until startDataData runs
			// again.
			if (dataBuffer != null && dataBufferPos + length <= dataBuffer.length)
			{
				System.arraycopy(data, dataOffset, dataBuffer, dataBufferPos, length);
				dataBufferPos += length;
				if (dataBufferPos >= dataBuffer.length)
				{
					sendDataCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
					dataBufferPos = 0;
					dataBuffer = null;
				}
			}
		}
	}

	/**
	 * Does nothing before a stream exists or after close.
	 */
	public void flush()
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Removes the stream from the instance's map by its source and drops the reference under the
	 * monitor, then unregisters the publisher under the vhost application write lock. Packet
	 * methods called afterwards log an error and return.
	 */
	public void close()
	{
		IApplicationInstance appInstance1 = null;
		synchronized (lock)
		{
			if (stream != null)
			{
				appInstance1 = getAppInstance();
				if (appInstance1 != null)
					appInstance1.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}

		// The monitor is released before the vhost lock is taken, so this method never holds both
		// at once.
		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(65 + 113, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * The timecode getters read under the monitor so they see values written by the packet
	 * methods; -1 from a last* getter means no packet of that kind yet.
	 */
	public long getMaxTimecode()
	{
		long timecode;
		synchronized (lock)
		{
			timecode = maxTimecode;
		}
		return timecode;
	}

	public long getLastAudioTimecode()
	{
		long timecode;
		synchronized (lock)
		{
			timecode = lastAudioTimecode;
		}
		return timecode;
	}

	public long getLastVideoTimecode()
	{
		long timecode;
		synchronized (lock)
		{
			timecode = lastVideoTimecode;
		}
		return timecode;
	}

	public long getLastDataTimecode()
	{
		long timecode;
		synchronized (lock)
		{
			timecode = lastDataTimecode;
		}
		return timecode;
	}

	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	/**
	 * Takes effect on the next data call; a buffer already allocated stays until it is filled or
	 * replaced.
	 */
	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}

}
