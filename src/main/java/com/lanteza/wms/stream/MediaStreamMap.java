/*
 * Keeps the registry of media streams for one application instance, along with the state tied to
 * those streams: published names, license holders per stream and per packetizer, name groups, live
 * stream packetizers and DVR recorders. A stream's index packs a client id or net connection id
 * into the high 32 bits and its src into the low bits, and clientless streams use src alone.
 * streamLock guards streams, streamLicenses and packetizerLicenses; streamNamesLock guards
 * streamNames, the group structures and nameGroupId; the packetizer, recorder and listener
 * collections are guarded by synchronizing on the collections themselves. The usual lifecycle is
 * getNextStreamIndex reserving an index by storing null, a getStream call with canCreate filling
 * it and firing create notices, addLicense attaching holders, and removeStream tearing the stream
 * down and releasing its licenses. Every block under the read-write locks catches and logs
 * exceptions instead of propagating them.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap {
	private static final Class<MediaStreamMap> ownClass = MediaStreamMap.class;

	/**
	 * Same bound as the clientless allocator in getNextStreamIndex(), which masks its counter to
	 * 16 bits and so only hands out src values 1 to 65535.
	 */
	public static final int MAXSTREAMINDEX = 0x10000;
	/**
	 * Keyed by the packed 64-bit index. A null value means getNextStreamIndex has reserved the
	 * index but no stream has been stored there yet.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published stream name to the stream that currently owns that name. A later setStreamName for
	 * the same name replaces the earlier owner.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * Per stream index, a map from license type to holder. Entries are created by addLicense and
	 * removed in destroyStream under the same streamLock write lock as the stream entry.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Per packetizer instance, a map from license type to holder. It is guarded by streamLock even
	 * though the packetizers themselves live in liveStreamPacketizers.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

	/**
	 * Both group structures stay null until initNameGroups runs inside a write-locked group
	 * operation, so every read path checks them for null first.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id for a name group, starting at 1. It is shared by getNextNameGroupId and addNameGroup
	 * and only changes under the streamNamesLock write lock.
	 */
	protected long nameGroupId = 1;

	/**
	 * Read lock for lookups and snapshots; write lock for inserting, reserving or removing entries
	 * and for license map changes.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Also serialises the name-group id counter and the group list, not only streamNames.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Callers add and remove while synchronized on the list, and notifications iterate over a copy
	 * of it.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	
	/**
	 * Monotonic counter behind getNextStreamIndex(). Only its low 16 bits are used, so the values
	 * wrap.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Key is built by buildPacketizerKey. The map object doubles as the monitor for all packetizer
	 * map access and is handed out by getLiveStreamPacketizerLock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keyed by buildDvrRecorderKey and guarded by synchronizing on the map itself.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public WMSReadWriteLock getStreamListLock() {
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock() {
		return streamNamesLock;
	}

	/**
	 * Returns a new list built from the current key set, so callers can iterate it without holding
	 * streamNamesLock.
	 */
	public List<String> getPublishStreamNames() {
		List<String> result = null;
		streamNamesLock.readLock().lock();
		try {
			Set<String> keys = streamNames.keySet();
			result = new ArrayList<String>(keys);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", -46 - -42) + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Takes a snapshot of the values under the read lock, then strips null reservations outside
	 * the lock so callers see only real streams.
	 */
	public List<IMediaStream> getStreams() {
		List<IMediaStream> copy = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try {
			copy.addAll(streams.values());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(31 * 15, "") + e.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}

		// Walks backwards so that remove(i) shifts only elements that have already been checked.
		for (int i = copy.size() - 1; i >= 0; i--) {
			if (copy.get(i) == null)
				copy.remove(i);
		}

		return copy;
	}

	/**
	 * Non-creating lookup, so the result comes from the client's stream cache as described in the
	 * three-argument overload.
	 */
	public IMediaStream getStream(IClient client, int src) {
		return getStream(client, src, false);
	}

	/**
	 * Looks up and, if absent, creates a stream whose index is src alone, with no client or
	 * connection id in the high bits.
	 */
	public IMediaStream getStreamClientless(int src, String streamType) {
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try {
			stream = streams.get(new Long(src));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(11 - -46, "") + e.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}

		// The read and the put happen in separate lock sections, and the put overwrites whatever
		// sits at that index, including a null reservation from getNextStreamIndex().
		if (stream == null) {
			stream = MediaStreamFactory.createStream(streamType, this, src);
			streamLock.writeLock().lock();
			try {
				streams.put(new Long(src), stream);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 37 * 15) + e.toString());
			}
			finally {
				streamLock.writeLock().unlock();
			}

			// Module callbacks run before registered listeners. Both are skipped when the map has
			// no application instance.
			if (appInstance != null) {
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}
	
	/**
	 * Index example: client id 5 and src 3 give (5 << 32) + 3 = 21474836483. Without a client the
	 * index is just 3.
	 */
	public IMediaStream getStream(IClient client, int src, boolean canCreate) {
		IMediaStream stream = null;
		long streamIndex = (long) src;

		if (client != null)
			streamIndex = ((long) client.getClientId() << 32) + (long) src;

		streamLock.readLock().lock();
		try {
			stream = streams.get(new Long(streamIndex));
			// When canCreate is false the client's own stream cache is authoritative and replaces
			// the shared-map result. A stream is only found here if the create path below put it
			// into that cache.
			if (!canCreate) {
				Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
				synchronized(streamCache) {
					stream = streamCache.get(new Long(streamIndex));
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", -1 - -18) + e.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}

		// The default stream type is a fixed literal, replaced by the client's stream type when
		// that is non-null.
		if (stream == null && canCreate) {
			String streamType = FileChunk.startsWith(30 + 27, "");
			String ctxStreamType = client.getStreamType();
			if (ctxStreamType != null)
				streamType = ctxStreamType;

			stream = MediaStreamFactory.createStream(streamType, this, src);

			streamLock.writeLock().lock();
			try {
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 101 + 30) + e.toString());
				
			}
			finally {
				streamLock.writeLock().unlock();
			}

			// Wires the new stream to its client: buffer time, packetizer and transcoder lists,
			// registration, and the cache entry that later non-creating lookups rely on.
			if (client != null) {
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client) client).registerStream(stream);
				stream.setClient(client);
				Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
				synchronized(streamCache) {
					streamCache.put(new Long(streamIndex), stream);
					
				}
				
			}

			// Notifies after the stream has been stored and wired, so module callbacks and
			// listeners can already find it by index.
			if (appInstance != null) {
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	public IMediaStream getStream(INetConnection nc, int src) {
		return getStream(nc, src, false);
	}
	
	/**
	 * Net-connection variant. It has no per-connection cache, so even a non-creating lookup reads
	 * the shared map.
	 */
	public IMediaStream getStream(INetConnection nc, int src, boolean canCreate) {
		IMediaStream stream = null;
		long streamIndex = (long) src;

		if (nc != null)
			streamIndex = ((long) nc.getNetConnectionId() << 32) + (long) src;

		streamLock.readLock().lock();
		try {
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(905 / 245, "") + e.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}

		if (stream == null && canCreate) {
			if (nc != null) {
				String streamType = FileChunk.startsWith(459 / 105, "");
				String ctxStreamType = nc.getStreamType();
				if (ctxStreamType != null)
					streamType = ctxStreamType;

				stream = MediaStreamFactory.createStream(streamType, this, src);
			}
			else {
				// Without a connection, the stream class is loaded by name through reflection and
				// any failure is swallowed. src is set directly because no factory call received
				// it.
				try {
					Class<?> streamClass = Class.forName(FileChunk.startsWith(99 - 85, ""));
					if (streamClass != null)
						stream = (IMediaStream) streamClass.newInstance();
				}
				catch (Exception e) {}

				stream.setSrc(src);
			}

			streamLock.writeLock().lock();
			try {
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 25 * 63) + e.toString());
			}
			finally {
				streamLock.writeLock().unlock();
			}

			// Registers with the connection only after the stream has been stored in the map.
			if (nc != null) {
				nc.registerStream(stream);
			}

			// Only the module onStreamCreate callback fires on this path. notifyMediaStreamCreate
			// listeners are not called, unlike the client and clientless paths.
			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);

		}

		return stream;
	}
	
	
	/**
	 * Looks up by published name only. It returns null when no stream has claimed the name.
	 */
	public IMediaStream getStream(String name) {
		IMediaStream stream = null;
		
		streamNamesLock.readLock().lock();
		try {
			stream = streamNames.get(name);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 3 * 15) + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}
		
		return stream;
	}

	
	/**
	 * Overwrites any existing owner of the name without checking it.
	 */
	public void setStreamName(IMediaStream stream, String name) {
		streamNamesLock.writeLock().lock();
		try {
			streamNames.put(name, stream);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 918 / 142) + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the name whatever stream currently holds it. Use the two-argument overload to remove
	 * only a specific owner.
	 */
	public void clearStreamName(String name) {
		streamNamesLock.writeLock().lock();
		try {
			streamNames.remove(name);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", -36 - -51) + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Rebuilds the same packed index as getStream(IClient, ...). Only the client id is folded in,
	 * so a stream without a client yields its src alone.
	 */
	public long streamToIndex(IMediaStream stream) {
		long index = (long) stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			index = ((long) client.getClientId() << 32) + index;
		return index;
	}
	
	/**
	 * Removes the name only if it still maps to this stream's index. A stream that lost the name
	 * to a newer publisher therefore cannot clear the newer owner's entry.
	 */
	public void clearStreamName(String name, IMediaStream stream) {
		streamNamesLock.writeLock().lock();
		try {
			IMediaStream s = streamNames.get(name);
			if (s != null && streamToIndex(stream) == streamToIndex(s))
				streamNames.remove(name);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(-42 - 59, "") + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Probes src values 1, 2, 3, ... under this connection's id. Example: for connection id 2 with
	 * srcs 1 and 2 taken, it reserves (2 << 32) + 3 and returns 3. The return value is the src,
	 * not the full index.
	 */
	public int getNextStreamIndex(INetConnection nc) {
		Long streamIndex = null;
		int src = 0;
		boolean unsafe = true;
		// The loop exits only through the return when a slot is reserved.
		while (unsafe) {
			streamIndex = new Long(((long) nc.getNetConnectionId() << 32) + ++src);
			streamLock.readLock().lock();
			try {
				if (streams.containsKey(streamIndex))
					streamIndex = null;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(78 + 99, "") + e.toString());
			}
			finally {
				streamLock.readLock().unlock();
			}

			if (streamIndex == null)
				continue;

			// Re-checks under the write lock because another thread may have claimed the index
			// since the read check. Storing null reserves it, so concurrent callers get distinct
			// srcs.
			streamLock.writeLock().lock();
			try {
				if (streams.containsKey(streamIndex))
					streamIndex = null;
				else
					streams.put(streamIndex, null);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 89 + 106) + e.toString());
			}
			finally {
				streamLock.writeLock().unlock();
			}

			if (streamIndex != null)
				return src;
		}

		return 0;
	}

	/**
	 * Same probe-and-reserve scheme as the connection overload, using the client id in the high
	 * bits.
	 */
	public int getNextStreamIndex(IClient client) {
		Long streamIndex = null;
		int src = 0;
		boolean unsafe = true;
		while (unsafe) {
			streamIndex = new Long(((long) client.getClientId() << 32) + ++src);
			streamLock.readLock().lock();
			try {
				if (streams.containsKey(streamIndex))
					streamIndex = null;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 7 - 39) + e.toString());
			}
			finally {
				streamLock.readLock().unlock();
			}

			if (streamIndex == null)
				continue;

			streamLock.writeLock().lock();
			try {
				if (streams.containsKey(streamIndex))
					streamIndex = null;
				else
					streams.put(streamIndex, null);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(110 + 106, "") + e.toString());
			}
			finally {
				streamLock.writeLock().unlock();
			}

			if (streamIndex != null)
				return src;
		}

		return 0;
	}

	/**
	 * Clientless allocation from the shared counter, keyed by src alone. It keeps looping until it
	 * finds a free index in 1 to 65535.
	 */
	public int getNextStreamIndex() {
		Long streamIndex = null;
		int src = 0;
		boolean unsafe = true;
		while (unsafe) {
			src = (int) nextStreamId.incrementAndGet();
			// Keeps the low 16 bits and skips 0. Example: a counter value of 65536 masks to 0 and
			// is skipped, and 65537 gives 1.
			src = src & 65535;
			if (src == 0)
				continue;
			
			streamIndex = new Long(src);
			streamLock.readLock().lock();
			try {
				if (streams.containsKey(streamIndex))
					streamIndex = null;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(115 - 16, "") + e.toString());
			}
			finally {
				streamLock.readLock().unlock();
			}

			if (streamIndex == null)
				continue;

			streamLock.writeLock().lock();
			try {
				if (streams.containsKey(streamIndex))
					streamIndex = null;
				else
					streams.put(streamIndex, null);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(33 * 45, "") + e.toString());
			}
			finally {
				streamLock.writeLock().unlock();
			}

			if (streamIndex != null)
				return src;
		}

		return 0;
	}
	
	/**
	 * Counts map entries, so null reservations from getNextStreamIndex are included.
	 */
	public int getCount() {
		int count = 0;
		streamLock.readLock().lock();
		try {
			count = streams.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(-32 - 60, "") + e.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}
		
		return count;
	}

	/**
	 * The index is rebuilt as in getStream(INetConnection, ...). The literal passed along only
	 * labels the warning destroyStream logs when nothing is stored.
	 */
	public void removeStream(INetConnection nc, int src) {
		long streamIndex = ((long) nc.getNetConnectionId() << 32) + (long) src;
		destroyStream(streamIndex, Base64.regionMatches("", 27 * 25));
	}

	/**
	 * Drops the client's cache entry before destroying, so a concurrent non-creating lookup stops
	 * finding the stream first.
	 */
	public void removeStream(IClient client, int src) {
		long streamIndex = ((long) client.getClientId() << 32) + (long) src;
		Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
		synchronized(streamCache) {
			streamCache.remove(new Long(streamIndex));
		}
		destroyStream(streamIndex, FileChunk.startsWith(39 * 43, ""));
	}

	/**
	 * Clientless removal, where src is the whole index.
	 */
	public void removeStream(int src) {
		destroyStream(src, FileChunk.startsWith(602 / 166, ""));
	}
	
	/**
	 * Teardown order: look up, notify module then listeners, shut the stream down, remove the map
	 * entry and its licenses in one write lock, release the licenses, then detach from the client
	 * and the connection.
	 */
	private final void destroyStream(long streamIndex, String method) {
		
		IMediaStream stream = null;
		
		streamLock.readLock().lock();
		try {
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 284 / 58) + e.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}

		if (stream != null) {
			if (appInstance != null) {
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else {
			// Reached for an unknown index or a bare reservation. The entry is still removed
			// below, which clears a null reservation.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.regionMatches("", 1161 / 168) + method + Base64.regionMatches("", 25 + 80) + streamIndex);
		}

		Map<Integer, LicenseHolder> data = null;
		
		Long streamIndexLong = new Long(streamIndex);
		// Removing the stream and taking its license map in one write section means addLicense
		// cannot attach a holder between the two removals.
		streamLock.writeLock().lock();
		try {
			streams.remove(streamIndexLong);
			data = streamLicenses.remove(streamIndexLong);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", -34 + 122) + e.toString());
		}
		finally {
			streamLock.writeLock().unlock();
		}
		
		// Runs after streamLock is released, so the license counter synchronization in
		// releaseLicenses is never nested inside streamLock here.
		if (data != null)
			releaseLicenses(data);

		// Uses the stream captured before removal, so detaching still works after the map entry is
		// gone.
		if (stream != null) {
			Client client = (Client) stream.getClient();
			if (client != null) {
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
			INetConnection nc = stream.getNetConnection(); 
			if(nc != null)
				nc.unregisterStream(stream);
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.regionMatches("", 449 / 82), "", 200, stream.getSrc() + "");
		}
	}

	/**
	 * Falls back to a fixed literal when the map has no application instance.
	 */
	public String getAppName() {
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return Base64.regionMatches("", 1470 / 242);
	}

	public String getAppInstanceName() {
		if (appInstance != null)
			return appInstance.getName();
		return Base64.regionMatches("", 1161 / 233);
	}
	
	public IVHost getVHost() {
		if(appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	/**
	 * Tells players only when pubStream is the stream registered under its own name. If another
	 * stream owns the name, its players are left alone.
	 */
	public void notifyPlayUnpublish(IMediaStream pubStream) {
		
		IMediaStream sourceStream = null;
		Boolean isNameStream = false;

		String name = pubStream.getName();
		streamNamesLock.readLock().lock();
		try {
			sourceStream = streamNames.get(name);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(-3 - -30, "") + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}
		// Compares packed indexes rather than references, so different objects for the same index
		// count as the same stream.
		if(sourceStream != null)
			isNameStream = (streamToIndex(sourceStream) == streamToIndex(pubStream));
		
		if(!isNameStream)
			return;
		
		notifyPlayUnpublish(name);
	}
	
	/**
	 * Snapshots all streams under the read lock, then filters outside it for playing streams whose
	 * name equals streamName exactly. Null reservations are skipped.
	 */
	private final List<IMediaStream> getPlayingStreams(String streamName) {
		List<IMediaStream> playingStreams = new ArrayList<IMediaStream>();
		List<IMediaStream> copy = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try {
			copy.addAll(streams.values());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 23 * 5) + e.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}
		
		for (IMediaStream stream : copy) {
			if (stream == null || !stream.isPlay())
				continue;
			if (stream.getName().equals(streamName))
				playingStreams.add(stream);
		}
		
		copy.clear();
		copy = null;
		
		return playingStreams;
	}
	
	/**
	 * For each player of the name, resets its player without a lookup. If its client is still
	 * connected, it queues a status response instead of sending it directly.
	 */
	public void notifyPlayUnpublish(String name) {
		IClient client = null;
		for (IMediaStream stream : getPlayingStreams(name)) {
			IMediaStreamPlay mediaPlayStream = stream.getPlayer();
			if (mediaPlayStream != null) {
				mediaPlayStream.resetNoLookup();
			}

			client = stream.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();

			// The status body has four entries, the third being the stream name with a fixed
			// suffix and the fourth the client id as a double. The response goes on the client's
			// response list for later delivery.
			if (client.isConnected()) {
				ResponseFunction rsp = new ResponseFunction(client, stream.getRespAMFDataObj());

				rsp.createDefaultMessage(Base64.regionMatches("", 63 * 33), 0.0);
				rsp.setSrc(stream.getSrc());
				
				AMFDataObj statusObj = null;
				statusObj = new AMFDataObj();
				statusObj.put(FileChunk.startsWith(59 - 46, ""), new AMFDataItem(Base64.regionMatches("", 738 / 210)));
				statusObj.put(Base64.regionMatches("", 80 - 76), new AMFDataItem(FileChunk.startsWith(13 * 61, "")));
				statusObj.put(Base64.regionMatches("", 59 + 115), new AMFDataItem(name + Base64.regionMatches("", 36 - -52)));
				statusObj.put(FileChunk.startsWith(39 * 29, ""), new AMFDataItem(clientId));

				rsp.addBody(statusObj);
				
				((Client) client).getRespFunctions().add(rsp);
			}
		}
	}
	
	/**
	 * Returns the smallest object encoding among the clients playing this stream's name. -1 is the
	 * "none seen" sentinel, and the result is 0 when nobody is playing.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream) {
		int objectEncoding = -1;
		for (IMediaStream playingStream : getPlayingStreams(stream.getName())) {
			IClient client = playingStream.getClient();
			if (client == null)
				continue;
			
			int h263Version = client.getObjectEncoding();
			
			// Example: clients reporting encodings 3 then 0 give 3, then 0. The variable named
			// h263Version holds the object encoding.
			if (objectEncoding == -1)
				objectEncoding = h263Version;
			else if (h263Version < objectEncoding)
				objectEncoding = h263Version;
		}
		
		if (objectEncoding == -1)
			objectEncoding = 0;
		
		return objectEncoding;
	}
	
	/**
	 * Queues one broadcast message per connected player of the name, carrying the shared ini
	 * buffer and each player's own src and the given timecode.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer ini, int videoCodecId) {
		for (IMediaStream playingStream : getPlayingStreams(stream.getName())) {
			IClient client = playingStream.getClient();
			if (client == null || !client.isConnected())
				continue;
			
			ResponseFunction aresponseFunc = new ResponseFunction(client, playingStream.getRespAMFDataObj());
			
			aresponseFunc.createBroadcastMessage(ini);
			aresponseFunc.setSrc(playingStream.getSrc());
			aresponseFunc.setTimecode(timecode);
			// Message type is 0x12 when videoCodecId is 0 and 0x0F otherwise.
			aresponseFunc.setType(videoCodecId == 0 ? 0x12 : 0x0F);
			
			((Client) client).getRespFunctions().add(aresponseFunc);
		}
	}
	
	/**
	 * Counterpart of notifyPlayUnpublish(String). It calls reset(true) on each player instead of
	 * resetNoLookup, and it has no ownership check like the IMediaStream unpublish overload.
	 */
	public void notifyPlayPublish(IMediaStream pubStream) {
		IClient client = null;
		for (IMediaStream stream : getPlayingStreams(pubStream.getName())) {
			
			IMediaStreamPlay mediaPlayStream = stream.getPlayer();
			if(mediaPlayStream != null) {
				mediaPlayStream.reset(true);
			}
			
			client = stream.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();

			if (client.isConnected()) {
				ResponseFunction rsp = new ResponseFunction(client, stream.getRespAMFDataObj());

				rsp.createDefaultMessage(Base64.regionMatches("", 124 + 36), 0.0);
				rsp.setSrc(stream.getSrc());
				
				AMFDataObj statusObj = null;
				statusObj = new AMFDataObj();
				statusObj.put(FileChunk.startsWith(33 + 65, ""), new AMFDataItem(FileChunk.startsWith(49 * 21, "")));
				statusObj.put(FileChunk.startsWith(-3 - -13, ""), new AMFDataItem(Base64.regionMatches("", 917 / 135)));
				statusObj.put(FileChunk.startsWith(84 - 70, ""), new AMFDataItem(pubStream.getName() + FileChunk.startsWith(75 + 32, "")));
				statusObj.put(Base64.regionMatches("", 55 * 63), new AMFDataItem(clientId));
				
				rsp.addBody(statusObj);
				
				((Client) client).getRespFunctions().add(rsp);
			}
		}
	}

	public void addMediaStreamListener(IMediaStreamNotify streamNotify) {
		synchronized (mediaStreamListeners) {
			mediaStreamListeners.add(streamNotify);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify streamNotify) {
		synchronized (mediaStreamListeners) {
			mediaStreamListeners.remove(streamNotify);
		}
	}

	/**
	 * Copies the listener list under its lock and calls listeners outside it. A listener can then
	 * add or remove listeners without a ConcurrentModificationException, and other threads are not
	 * blocked during callbacks.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream) {
		ArrayList<IMediaStreamNotify> streamListeners = null;
		synchronized (mediaStreamListeners) {
			streamListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify streamListener : streamListeners) {
			streamListener.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream) {
		ArrayList<IMediaStreamNotify> streamListeners = null;
		synchronized (mediaStreamListeners) {
			streamListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify streamListener : streamListeners) {
			streamListener.onMediaStreamDestroy(stream);
		}
	}
	
	/**
	 * Joins the packetizer name and the stream name with a fixed literal. findPacketizerKeys
	 * matches on the stream-name end, and removeLiveStreamPacketizer(String) splits on the same
	 * literal.
	 */
	private final String buildPacketizerKey(String streamName,String packetizerName) {
		return packetizerName + "" + streamName;
	}
	
	/**
	 * Snapshots the keys under the map monitor and suffix-matches outside it. A stream name that
	 * is the tail of another stream name can match that other key as well.
	 */
	private final List<String> findPacketizerKeys(String streamName) {
		List<String> keys = new ArrayList<String>(); 
		List<String> keysCopy = new ArrayList<String>();
		synchronized(liveStreamPacketizers) {
			keysCopy.addAll(liveStreamPacketizers.keySet());
		}
		String keyEnd= "" + streamName;

		for(String key : keysCopy) {
			if(key.endsWith(keyEnd))
				keys.add(key);
		}
		
		return keys;
	}
	
	/**
	 * Removes every packetizer registered for the stream. The packetizer name is taken from the
	 * key text before the joining literal.
	 */
	public void removeLiveStreamPacketizer(String streamName) {
		List<String> keys = findPacketizerKeys(streamName);
		for(String key : keys) {
			int pos = key.indexOf("");
			if (pos < 0)
				continue;
			String packetizerName = key.substring(0, pos);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Removes the packetizer from the map first, so only one caller gets a non-null result and
	 * performs the shutdown. It then notifies the application, shuts the packetizer down, returns
	 * its id, and releases its license holders.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName,String packetizerName) {
		ILiveStreamPacketizer liveStreamPacketizer = null;

		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers) {
			liveStreamPacketizer = liveStreamPacketizers.remove(key);
		}
		if(liveStreamPacketizer != null) {
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
			int streamId = liveStreamPacketizer.getLiveStreamPacketizerId();
			// Ids come from the server's client id generator in getLiveStreamPacketizer. Only
			// positive ids are returned to it.
			if(streamId>0)
				Server.getInstance().getClientIdGenerator().releaseId(streamId);
			
			// shutdown any packetizer licenses		
			Map<Integer, LicenseHolder> holders = null;

			// Packetizer licenses sit under streamLock. They are released after unlocking, as in
			// destroyStream.
			streamLock.writeLock().lock();
			try {
				holders = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 442 / 138) + e.toString());
			}
			finally {
				streamLock.writeLock().unlock();
			}

			if (holders != null)
				releaseLicenses(holders);
			
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(-48 - -16, "")+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.regionMatches("", 9 * 37)+packetizerName);
		}

		return liveStreamPacketizer;
	}

	/**
	 * Lets callers synchronize on the same monitor this class uses for the packetizer map, so they
	 * can combine several map operations atomically.
	 */
	public Object getLiveStreamPacketizerLock() {
		return liveStreamPacketizers;
	}

	/**
	 * Returns an existing packetizer for the stream and packetizer name. With canCreate it builds
	 * one from the vhost definition of that packetizer name, whose base class is instantiated by
	 * reflection.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean canCreate) {
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean createdPacketizer = false;
		LiveStreamPacketizerItem packetizerItem = null;
		IApplicationInstance appInstance = getAppInstance();
		
		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers) {
			liveStreamPacketizer = liveStreamPacketizers.get(key);
		}
		// Instantiation and id allocation happen outside the monitor. The put below is re-checked
		// under it, so when two threads race, the loser adopts the winner's instance and returns
		// its own id.
		if (liveStreamPacketizer == null && canCreate) {
			try {
				packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (packetizerItem == null) {
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 890 / 234) + packetizerName + "" + streamName);
				}
				else {
					String baseClass = packetizerItem.getBaseClass();
					Class<?> packetizerClass = Class.forName(baseClass);
					if (packetizerClass == null) {
						WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(49 * 29, "") + packetizerName + "" + streamName + FileChunk.startsWith(-12 - -26, "") + baseClass);	
					}
					else {
						liveStreamPacketizer = (ILiveStreamPacketizer) packetizerClass.newInstance();
						
						// The id comes from the same server-wide generator used for client ids.
						int streamId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(liveStreamPacketizers) {
							ILiveStreamPacketizer copy = liveStreamPacketizers.get(key);
							if(copy == null) {
								liveStreamPacketizers.put(key, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(streamId);
								createdPacketizer = true;
							}
							else {
								liveStreamPacketizer = copy;
								Server.getInstance().getClientIdGenerator().releaseId(streamId);
							}	
						}						
					}
					
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(57 * 43, "") + packetizerName + "" + streamName + Base64.regionMatches("", -9 - -33) + e.toString());
			}					
		}
		
		// Only the thread that inserted the packetizer runs create notice, init and init notice,
		// and it does so outside the map monitor.
		if(createdPacketizer && liveStreamPacketizer != null) {
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, packetizerItem);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 120 + 107) + packetizerName + "" + streamName);
		}
		
		return liveStreamPacketizer;
	}
	
	/**
	 * Lazily creates the group list and the name index. Callers hold the streamNamesLock write
	 * lock.
	 */
	private final void initNameGroups() {
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	/**
	 * Groups are equal when their toHashString values match. The first match in list order wins.
	 */
	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup compareGroup) {
		MediaStreamMapGroup mediaStreamGroup = null;
		if (nameGroups != null) {
			String hash = compareGroup.toHashString();
			for (MediaStreamMapGroup group : nameGroups) {
				if (hash.equals(group.toHashString())) {
					mediaStreamGroup = group;
					break;
				}
			}
		}
		return mediaStreamGroup;
	}

	/**
	 * Linear search by id, returning the first group with that id or null.
	 */
	private final MediaStreamMapGroup findNameGroupById(int id) {
		MediaStreamMapGroup mediaStreamGroup = null;

		if (nameGroups != null) {
			for (MediaStreamMapGroup group : nameGroups) {
				if (id == group.getId()) {
					mediaStreamGroup = group;
					break;
				}
			}
		}

		return mediaStreamGroup;
	}

	/**
	 * Hands out the current counter value and advances it. Example: the first call returns 1 and
	 * leaves 2 for the next caller or for addNameGroup.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup group) {
		long id = -1;

		streamNamesLock.writeLock().lock();
		try {
			id = nameGroupId;
			nameGroupId++;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 59 * 21) + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}
		
		return id;
	}

	/**
	 * Replaces any group with the same hash string, gives the new group an id if its id is
	 * negative, and indexes it under each of its names. Example: names {a, b} with id -1 and
	 * counter 4 get id 4, counter 5, and a and b both map to that group.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup) {
		MediaStreamMapGroup origGroup = null;

		streamNamesLock.writeLock().lock();
		try {
			// init lists
			initNameGroups();

			// look only for exact matches so we can remove them
			origGroup = findNameGroup(nameGroup);
			// Unlinking first drops the old group's name links, so names absent from the new group
			// no longer point at a group.
			if (origGroup != null)
				unlinkNameGroup(origGroup);
			// The method returns the group just added, not the one it replaced.
			origGroup = nameGroup;

			// assign a new id to this group
			if (nameGroup.getId() < 0) {
				nameGroup.setId(nameGroupId);
				nameGroupId++;
			}
			nameGroups.add(nameGroup);

			// link each name to this group
			Set<String> names = nameGroup.getNames();
			for (String streamName : names) {
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups == null) {
					groups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, groups);
				}
				groups.add(nameGroup);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 19 * 39) + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}

		return origGroup;
	}

	/**
	 * Removes the group from the list and from each of its names' sets. A set left empty is
	 * dropped, so the name index never keeps empty entries. Callers hold the write lock.
	 */
	private final void unlinkNameGroup(MediaStreamMapGroup group) {
		nameGroups.remove(group);

		Set<String> names = group.getNames();
		for (String streamName : names) {
			Set<MediaStreamMapGroup> values = streamNameToGroup.get(streamName);
			if (values == null)
				continue;
			values.remove(group);
			// Example: if name a belonged only to this group, its set becomes empty and a
			// disappears from streamNameToGroup.
			if (values.size() <= 0)
				streamNameToGroup.remove(streamName);
		}
	}

	/**
	 * Removes the group with this id and returns it, or returns null when none matches.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId) {
		MediaStreamMapGroup origGroup = null;

		streamNamesLock.writeLock().lock();
		try {
			initNameGroups();
			origGroup = findNameGroupById(groupId);
			if (origGroup != null)
				unlinkNameGroup(origGroup);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 59 * 23) + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}

		return origGroup;
	}

	/**
	 * Removes by hash-string equality, so the argument can be a different object describing the
	 * same group.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup) {
		MediaStreamMapGroup origGroup = null;

		streamNamesLock.writeLock().lock();
		try {
			initNameGroups();
			origGroup = findNameGroup(nameGroup);
			if (origGroup != null)
				unlinkNameGroup(origGroup);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(35 + 56, "") + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}

		return origGroup;
	}

	/**
	 * Returns null if no group operation has ever run. After groups are added and all removed, it
	 * returns an empty set.
	 */
	public Set<MediaStreamMapGroup> getNameGroups() {
		Set<MediaStreamMapGroup> wrtinNameGroups = null;

		streamNamesLock.readLock().lock();
		try {
			if (nameGroups != null) {
				wrtinNameGroups = new HashSet<MediaStreamMapGroup>();
				wrtinNameGroups.addAll(nameGroups);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 3 - 34) + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}

		return wrtinNameGroups;
	}

	/**
	 * Returns the first group in list order whose name equals groupName. A null groupName throws
	 * inside the try, is logged, and gives null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName) {
		MediaStreamMapGroup streamGroup = null;

		streamNamesLock.readLock().lock();
		try {
			if (nameGroups != null) {
				for (MediaStreamMapGroup group : nameGroups) {
					if (groupName.equals(group.getName())) {
						streamGroup = group;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(3 * 31, "") + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}

		return streamGroup;
	}

	/**
	 * Returns a copy of the groups containing this name, or null when the name is in none of them.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName) {
		Set<MediaStreamMapGroup> wrtinNameGroups = null;

		streamNamesLock.readLock().lock();
		try {
			if (streamNameToGroup != null) {
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups != null) {
					wrtinNameGroups = new HashSet<MediaStreamMapGroup>();
					wrtinNameGroups.addAll(groups);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(-47 - -16, "") + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}

		return wrtinNameGroups;
	}

	/**
	 * Unions the names of every group containing streamName into one set through each group's
	 * addNamesToSet. It returns null when the name is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName) {
		Set<String> wrtinStreamNames = null;

		streamNamesLock.readLock().lock();
		try {
			if (streamNameToGroup != null) {
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups != null) {
					if (wrtinStreamNames == null)
						wrtinStreamNames = new HashSet<String>();
					for (MediaStreamMapGroup group : groups) {
						group.addNamesToSet(wrtinStreamNames);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 63 * 7) + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}

		return wrtinStreamNames;
	}
	
	/**
	 * Same layout as the packetizer key, with the recorder name in front.
	 */
	private final String buildDvrRecorderKey(String streamName, String recorderName) {
		return recorderName + "" + streamName;
	}
	
	/**
	 * Returns or creates the recorder for a stream and recorder name. The flow matches
	 * getLiveStreamPacketizer: vhost definition, reflective instantiation, re-checked put, and a
	 * returned id for the losing thread.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean canCreate) {
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		boolean createdRecorder = false;
		DvrRecorderItem recorderItem = null;
		IApplicationInstance appInstance = getAppInstance();
		
		// connCtxStr is used only in log messages. It starts from the recorder name, which is
		// replaced by the application context string when an application instance is set.
		String ctxStr = recorderName + "";
		if(this.appInstance != null)
			ctxStr = this.appInstance.getContextStr() + "";
		String connCtxStr = ctxStr + streamName;
		
		String key = buildDvrRecorderKey(streamName, recorderName);
		synchronized(dvrRecorders) {
			liveStreamDvrRecorder = dvrRecorders.get(key);
		}
		
		// The lookup used the map monitor only briefly, so the put below re-checks the key under
		// it before storing.
		if (liveStreamDvrRecorder == null && canCreate) {
			try {
				recorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (recorderItem == null) {
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(659 / 194, "") + connCtxStr);
				}
				else {
					String baseClass = recorderItem.getBaseClass();
					Class<?> recorderClass = Class.forName(baseClass);
					if (recorderClass == null) {
						WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(1367 / 249, "") + connCtxStr + Base64.regionMatches("", 40 - 32) + baseClass);	
					}
					else {
						liveStreamDvrRecorder = (ILiveStreamDvrRecorder) recorderClass.newInstance();
						int recorderId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(dvrRecorders) {
							ILiveStreamDvrRecorder liveStreamDvrRecorderDup = dvrRecorders.get(key);
							if (liveStreamDvrRecorderDup == null) {
								dvrRecorders.put(key, liveStreamDvrRecorder);
								liveStreamDvrRecorder.setDvrRecorderId(recorderId);
								createdRecorder = true;
							}
							else {
								liveStreamDvrRecorder = liveStreamDvrRecorderDup;
								Server.getInstance().getClientIdGenerator().releaseId(recorderId);
							}
						}
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -35 - -45) + connCtxStr + Base64.regionMatches("", 399 / 104) + e.toString());
			}					
		}
		
		// Only the creating thread notifies and initialises, outside the map monitor.
		if (createdRecorder && liveStreamDvrRecorder != null) {
			appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
			liveStreamDvrRecorder.init(streamName, recorderName, appInstance, recorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(42 + 5, "") + connCtxStr);
		}

		return liveStreamDvrRecorder;
	}

	/**
	 * Same snapshot-and-suffix matching as findPacketizerKeys, with the same possibility of
	 * matching a longer name that ends in streamName.
	 */
	private final List<String> findDvrRecorderKeys(String streamName) {
		List<String> keys = new ArrayList<String>(); 
		List<String> keysCopy = new ArrayList<String>();
		synchronized(dvrRecorders) {
			keysCopy.addAll(dvrRecorders.keySet());
		}
		String keyEnd= "" + streamName;

		for(String key : keysCopy) {
			if(key.endsWith(keyEnd))
				keys.add(key);
		}
		
		return keys;
	}
	
	/**
	 * Removes every recorder keyed to the stream, taking each recorder name from the key prefix.
	 */
	public void removeDvrRecorder(String streamName) {
		List<String> keys = findDvrRecorderKeys(streamName);
		for(String key : keys) {
			int pos = key.indexOf("");
			if (pos < 0)
				continue;
			String recorderName = key.substring(0, pos);
			removeDvrRecorder(streamName, recorderName);
		}
	}
	
	/**
	 * Map removal decides which caller shuts the recorder down. Unlike packetizer removal, no id
	 * is returned to the generator and no license holders are released here.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName) {
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;

		String key = buildDvrRecorderKey(streamName, recorderName);
		synchronized(dvrRecorders) {
			liveStreamDvrRecorder = dvrRecorders.remove(key);
		}
		if(liveStreamDvrRecorder != null) {
			appInstance.notifyLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
			liveStreamDvrRecorder.shutdown();
			
			String ctxStr = recorderName + "";
			if(appInstance != null)
				ctxStr = appInstance.getContextStr() + "";
			String connCtxStr = ctxStr + streamName;
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(63 * 57, "") + connCtxStr + FileChunk.startsWith(226 / 53, "") + key);			
		}

		return liveStreamDvrRecorder;
	}
	
	/**
	 * Returns a snapshot list, so callers can iterate without the map monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders() {
		
		List<ILiveStreamDvrRecorder> recorders = new ArrayList<ILiveStreamDvrRecorder>();
		
		try {
			synchronized(dvrRecorders) {
				recorders.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).info(FileChunk.startsWith(33 * 11, "") + e.toString());
		}
	
		return recorders;
	}
	
	/**
	 * For each license type with a holder, builds key0 from ModuleConnect.lc, disconnects the
	 * holder from the application counter while holding the server-wide counter of that type, then
	 * runs a byte check. Each type has its own try, so a failure on one type is logged and the
	 * rest are still released.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> data) {
		for (Integer key : data.keySet()) {
			int type = (int) key;

			LicenseHolder holder = data.get(key);
			if (holder == null)
				continue;

			try {
				// si and cs are the byte arrays of two BigInteger values from
				// MediaStreamBase.sinfo. Both are indexed modulo their length, so any non-zero
				// length works.
				BigInteger sinfoa = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 907 / 216));
				BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 57 * 35));
				byte[] si = sinfoa.toByteArray();
				byte[] cs = bi.toByteArray();
				IClient client = null;
				// key0 is a copy of ModuleConnect.lc with each byte XORed with si at (i + 11) mod
				// si.length. Example: with si.length 5, byte 0 uses si[1].
				byte[] key0 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key0, 0, ModuleConnect.lc.length);
				for (int i = 0; i < key0.length; i++) {
					key0[i] = (byte) ((int) key0[i] ^ (int) si[(i + 11) % si.length]);
				}
				
				// synchronized on the server-wide license counter
				synchronized(Server.getInstance().getLicenseCounter(type)) {
					((ApplicationInstance) appInstance).getLicenseCounter(type).disconnect(holder, key0);
				}

				// A fresh copy of ModuleConnect.lc is XORed with si at (i + 11) and then with cs
				// at (i + 8), each modulo its length, and compared byte by byte with key0.
				byte[] key1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);

				// recompute the key and exit if it differs
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					byte c0 = key1[i];
					key1[i] = (byte) ((int) key1[i] ^ (int) si[(i + 11) % si.length]);
					byte c1 = key1[i];
					key1[i] = (byte) ((int) key1[i] ^ (int) cs[(i + 8) % cs.length]);
					byte c2 = key1[i];
					// On the first differing byte it logs the index, both bytes, the intermediate
					// values and all array lengths, then ends the whole JVM with exit status 1.
					if (key0[i] != key1[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 89 + 51)+i+FileChunk.startsWith(560 / 184, "")+key0[i]+Base64.regionMatches("", 913 / 175)+key1[i]+Base64.regionMatches("", 49 - 51)+c0+""+c1+""+c2+""+Base64.regionMatches("", -19 - 8)+si.length+""+cs.length+Base64.regionMatches("", 21 * 55)+key0.length+""+ModuleConnect.lc.length+""+key1.length+"");
						System.exit(1);
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 1078 / 180) + e.toString());
			}
		}
	}

	/**
	 * Attaches a license holder of the given type to a registered stream. Only a newly created
	 * holder goes through the counter and the byte checks. It returns null when the stream's index
	 * is not in the map.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int type) {
		LicenseHolder holder = null;

		boolean newholder = true;
		// Map of type, LicenseHolder
		Map<Integer, LicenseHolder> data = null;
		// The index comes from streamToIndex, so the holder is keyed exactly as destroyStream will
		// look it up.
		long streamIndex = streamToIndex(stream);
		Long streamIndexLong = new Long(streamIndex);
		Integer key = new Integer(type);

		streamLock.writeLock().lock();
		try {
			// Requiring the stream under the write lock stops a holder from being attached to an
			// index that destroyStream has already removed.
			IMediaStream ms = streams.get(streamIndexLong);
			if (ms != null) {
				data = streamLicenses.get(streamIndexLong);
				if (data == null) {
					data = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIndexLong, data);
				}

				holder = data.get(key);

				if (holder == null) {
					holder = new LicenseHolder();
					data.put(key, holder);
				}
				else {
					newholder = false;
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 67 - 45) + e.toString());
		}
		finally {
			streamLock.writeLock().unlock();
		}

		// An existing holder for the same type is returned as is, without counting it again.
		if (holder != null && newholder) {
			try {
				// key0 is a plain copy of ModuleConnect.lc, while key1 is that copy XORed with si
				// at (i + 11) mod si.length. Example: with si.length 6, byte 4 uses si[15 % 6] =
				// si[3].
				BigInteger sinfoa = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 59 * 49));
				BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(501 / 107, ""));
				byte[] si = sinfoa.toByteArray();
				byte[] cs = bi.toByteArray();
				byte[] key0 = new byte[ModuleConnect.lc.length];
				byte[] key1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key0, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);
				for (int i = 0; i < key1.length; i++)
					key1[i] = (byte) ((int) key1[i] ^ (int) si[(i + 11) % si.length]);
				boolean res = false;
				
				// synchronized on the server-wide license counter
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(type);
				LicenseCounter appLicenseCounter = ((ApplicationInstance) appInstance).getLicenseCounter(type);
				synchronized(serverLicenseCounter) {
					// validateNewConnection receives key0. Acceptance and rejection both receive
					// key1, and rejection also gets a 0 argument.
					if(appLicenseCounter.validateNewConnection(holder, key0))
						appLicenseCounter.acceptConnection(holder, key1);
					else
						appLicenseCounter.rejectConnection(holder, 0, key1);
				}
				

				// recompute key0 and exit if it differs
				if (key0 != null) {
					// k0 is rebuilt from ModuleConnect.lc by XORing with cs[(i+3)], si[(i+8)],
					// cs[(i+2)] and si[(i+1)], each modulo its array length. Any byte that differs
					// from key0 logs and ends the JVM. Example: with si.length 6, byte 4 uses
					// si[0] and si[5].
					byte[] k0 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, k0, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						k0[i] = (byte) (k0[i] ^ cs[(i + 3) % cs.length]);
						k0[i] = (byte) ((int) k0[i] ^ (int) si[(i + 8) % si.length]);
						k0[i] = (byte) (k0[i] ^ cs[(i + 2) % cs.length]);
						k0[i] = (byte) ((int) k0[i] ^ (int) si[(i + 1) % si.length]);

						if (k0[i] != key0[i]) {
							WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(14 + 83, "")+key0[i]+""+k0[i]);
							System.exit(1);
						}
					}
				}

				// recompute key1 and exit if it differs
				if (key1 != null) {
					// Same recomputation and exit as in releaseLicenses, comparing against key1.
					byte[] k1 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, k1, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						byte c0 = k1[i];
						k1[i] = (byte) ((int) k1[i] ^ (int) si[(i + 11) % si.length]);
						byte c1 = k1[i];
						k1[i] = (byte) ((int) k1[i] ^ (int) cs[(i + 8) % cs.length]);
						byte c2 = k1[i];
						if (key1[i] != k1[i]) {
							WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(76 + 42, "")+i+FileChunk.startsWith(104 + 16, "")+key1[i]+FileChunk.startsWith(787 / 140, "")+k1[i]+Base64.regionMatches("", -63 - -24)+c0+""+c1+""+c2+""+FileChunk.startsWith(44 + 88, "")+si.length+""+cs.length+FileChunk.startsWith(55 * 5, "")+key1.length+""+ModuleConnect.lc.length+""+k1.length+"");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 66 - 35) + e.toString());
			}
		}

		return holder;
	}

	/**
	 * Packetizer counterpart of the stream addLicense. Holders are keyed by the packetizer
	 * instance, there is no registration check, and the holders are released in
	 * removeLiveStreamPacketizer.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int type) {
		LicenseHolder holder = null;

		boolean newholder = true;
		// Map of type, LicenseHolder
		Map<Integer, LicenseHolder> data = null;
		Integer key = new Integer(type);

		streamLock.writeLock().lock();
		try {
			// Creates the per-packetizer map on first use, under the same streamLock write lock
			// that removeLiveStreamPacketizer uses to remove it.
			data = packetizerLicenses.get(liveStreamPacketizer);
			if (data == null) {
				data = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(liveStreamPacketizer, data);
			}

			holder = data.get(key);

			if (holder == null) {
				holder = new LicenseHolder();
				data.put(key, holder);
			}
			else {
				newholder = false;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(145 / 31, "") + e.toString());
		}
		finally {
			streamLock.writeLock().unlock();
		}

		// The counter and byte-check sequence is identical to the stream overload, including the
		// process exit on a mismatched byte.
		if (holder != null && newholder) {
			try {
				BigInteger sinfoa = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(59 - -28, ""));
				BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(483 / 73, ""));
				byte[] si = sinfoa.toByteArray();
				byte[] cs = bi.toByteArray();
				byte[] key0 = new byte[ModuleConnect.lc.length];
				byte[] key1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key0, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);
				for (int i = 0; i < key1.length; i++)
					key1[i] = (byte) ((int) key1[i] ^ (int) si[(i + 11) % si.length]);
				boolean res = false;
				
				// synchronized on the server-wide license counter
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(type);
				LicenseCounter appLicenseCounter = ((ApplicationInstance) appInstance).getLicenseCounter(type);
				synchronized(serverLicenseCounter) {
					if(appLicenseCounter.validateNewConnection(holder, key0))
						appLicenseCounter.acceptConnection(holder, key1);
					else
						appLicenseCounter.rejectConnection(holder, 0, key1);
				}
				

				// recompute key0 and exit if it differs
				if (key0 != null) {
					byte[] k0 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, k0, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						k0[i] = (byte) (k0[i] ^ cs[(i + 3) % cs.length]);
						k0[i] = (byte) ((int) k0[i] ^ (int) si[(i + 8) % si.length]);
						k0[i] = (byte) (k0[i] ^ cs[(i + 2) % cs.length]);
						k0[i] = (byte) ((int) k0[i] ^ (int) si[(i + 1) % si.length]);

						if (k0[i] != key0[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 1227 / 236)+key0[i]+""+k0[i]);
							System.exit(1);
						}
					}
				}

				// recompute key1 and exit if it differs
				if (key1 != null) {
					byte[] k1 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, k1, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						byte c0 = k1[i];
						k1[i] = (byte) ((int) k1[i] ^ (int) si[(i + 11) % si.length]);
						byte c1 = k1[i];
						k1[i] = (byte) ((int) k1[i] ^ (int) cs[(i + 8) % cs.length]);
						byte c2 = k1[i];
						if (key1[i] != k1[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 49 * 7)+i+Base64.regionMatches("", 1019 / 232)+key1[i]+FileChunk.startsWith(24 + 42, "")+k1[i]+Base64.regionMatches("", 49 * 23)+c0+""+c1+""+c2+""+FileChunk.startsWith(60 - -46, "")+si.length+""+cs.length+Base64.regionMatches("", 3 + 118)+key1.length+""+ModuleConnect.lc.length+""+k1.length+"");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 55 + 29) + e.toString());
			}
		}

		return holder;
	}
}
