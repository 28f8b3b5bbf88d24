package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DefaultDvrStreamVersionHandler;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeMap;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Publishes packets of a live stream through the DVR packet handler into a recording store on disk,
 * then reads the store's manifest and plays a range back as packets.
 */
public class DvrLiveRecordingTest
{
	private File storageDir;
	private RecordingManager manager;

	@SuppressWarnings("unchecked")
	static <T> T stub(Class<T> iface, final Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				if (method.getName().equals("toString"))
					return "stub";
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				if (r == int.class)
					return Integer.valueOf(0);
				if (r == long.class)
					return Long.valueOf(0);
				if (r == short.class)
					return Short.valueOf((short)0);
				if (r == byte.class)
					return Byte.valueOf((byte)0);
				if (r == double.class)
					return Double.valueOf(0);
				if (r == float.class)
					return Float.valueOf(0);
				return null;
			}
		});
	}

	static IApplicationInstance appInstance()
	{
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getName", "dvrapp");
		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getName", "_definst_");
		inst.put("getContextStr", "dvrapp/_definst_");
		inst.put("getApplication", stub(IApplication.class, app));
		inst.put("getDvrApplicationContext", new DvrApplicationContext(null));
		inst.put("getDvrProperties", new WMSProperties());
		return stub(IApplicationInstance.class, inst);
	}

	/**
	 * Stream manager set up in code as the application's DVR configuration would set it up.
	 */
	static class RecordingManager extends DvrLiveStreamManager
	{
		RecordingManager(IApplicationInstance app, File dir)
		{
			this.appInstance = app;
			this.streamName = "myStream";
			this.isRecorder = true;
			this.hasStorage = true;
			this.dvrFileSystemClass = DvrDefaultFileSystem.class.getName();
			this.dvrStorageDirectory = dir.getAbsolutePath();
			setStreamVersionHandler(new DefaultDvrStreamVersionHandler());
		}

		/**
		 * Does what startRecording does, with the store named "myStream.0": the name format
		 * startRecording uses is one of the code's hidden strings.
		 */
		void setDvrStorageWindowSeconds(int seconds)
		{
			this.dvrWindowSeconds = seconds;
		}

		IDvrStreamStore startRecordingStore()
		{
			IDvrStreamStore store = createStreamStore(streamName + ".0");
			store.startRecording();
			setRecordingStreamStore(store);
			setDefaultStreamingStore(store);
			return store;
		}
	}

	static RecordingManager recordingManager(IApplicationInstance app, File dir)
	{
		return new RecordingManager(app, dir);
	}

	static DvrAMFPacket packet(int type, long timecode, long utc, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecode(0);
		packet.setAbsTimecode(timecode);
		return new DvrAMFPacket(packet, utc);
	}

	static byte[] videoFrame(boolean key, int n)
	{
		return new byte[]{(byte)(key ? 0x17 : 0x27), 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, (byte)(key ? 0x65 : 0x41), (byte)n};
	}

	static byte[] audioFrame(int n)
	{
		return new byte[]{(byte)0xAF, 0x01, 0x21, (byte)n, 0x00};
	}

	/**
	 * Packet writer standing where the licensed recorder stands: it groups the holders of each chunk
	 * and stores them through the stream manager.
	 */
	static class ManagerChunkWriter implements IDvrPacketWriter
	{
		DvrLiveStreamManager manager;
		DvrPacketHolder video;
		DvrPacketHolder audio;
		MediaCodecInfoVideo videoInfo;
		int stored = 0;

		ManagerChunkWriter(DvrLiveStreamManager manager)
		{
			this.manager = manager;
		}

		public boolean canRecordAudio()
		{
			return true;
		}

		public boolean canRecordVideo()
		{
			return true;
		}

		public boolean canRecordData()
		{
			return false;
		}

		public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
		{
		}

		public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
		{
			this.videoInfo = videoInfo;
		}

		public void sendOnMetadata(long timestamp, AMFPacket metaDataPacket)
		{
		}

		public void startChunk(int chunkIndex, int videoLicense, int audioLicense, long audioStartTime, long videoStartTime)
		{
			video = new DvrPacketHolder();
			video.setType(9);
			video.setCodec(videoLicense);
			video.setCodecInfo(videoInfo);
			audio = new DvrPacketHolder();
			audio.setType(8);
			audio.setCodec(audioLicense);
		}

		public void addToChunk(DvrPacketHolder holder)
		{
			if (holder.getType() == 9)
				video.addHolder(holder);
			else if (holder.getType() == 8)
				audio.addHolder(holder);
		}

		public void endChunk(long endVideoTimecode, long endAudioTimecode)
		{
			if (video == null || video.getPacketCount() == 0)
				return;
			long audioEnd = DvrPacketHolder.getLastPacket(audio).getAbsTimecode() + 23;
			int videoDuration = (int)(endVideoTimecode - video.getPacketTimecode());
			int audioDuration = (int)(audioEnd - audio.getPacketTimecode());
			if (manager.storeChunks(videoDuration, video, audioDuration, audio.getPacketCount() > 0 ? audio : null, 0, null).index >= 0)
				stored++;
			video = null;
			audio = null;
		}
	}

	@Before
	public void setUp() throws Exception
	{
		storageDir = Files.createTempDirectory("dvrtest").toFile();
		manager = recordingManager(appInstance(), storageDir);
	}

	@After
	public void tearDown()
	{
		deleteAll(storageDir);
	}

	static void deleteAll(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteAll(c);
		f.delete();
	}

	static int publish(DvrLiveStreamManager manager, long startTimecode, int seconds)
	{
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getName", "myStream");
		s.put("getPublishVideoCodecId", Integer.valueOf(7));
		s.put("getPublishAudioCodecId", Integer.valueOf(10));
		IMediaStream stream = stub(IMediaStream.class, s);

		ManagerChunkWriter writer = new ManagerChunkWriter(manager);
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(writer);
		handler.setChunkDurationMinimum(1500);
		handler.setChunkTargetDuration(2000);
		handler.initCapabilities(true, true, false);
		handler.startStream(stream);

		long utcBase = 1700000000000L;
		byte[] avcc = CupertinoTestSupport.avcc();
		byte[] config = new byte[5 + avcc.length];
		config[0] = 0x17;
		System.arraycopy(avcc, 0, config, 5, avcc.length);
		handler.handlePacket(stream, packet(9, startTimecode, utcBase + startTimecode, config));
		int frame = 0;
		long audioTime = startTimecode;
		for (long t = startTimecode; t < startTimecode + seconds * 1000L; t += 40, frame++)
		{
			handler.handlePacket(stream, packet(9, t, utcBase + t, videoFrame(frame % 25 == 0, frame)));
			while (audioTime <= t)
			{
				handler.handlePacket(stream, packet(8, audioTime, utcBase + audioTime, audioFrame(frame)));
				audioTime += 23;
			}
		}
		return writer.stored;
	}

	@Test
	public void recordsLiveStreamIntoStoreOnDiskAndPlaysRangeBack()
	{
		IDvrStreamStore store = manager.startRecordingStore();
		assertTrue(manager.isRecording());
		assertTrue(store.isRecording());

		int stored = publish(manager, 10000, 9);
		assertTrue("chunks stored: " + stored, stored >= 3);

		// store on disk: one file per recorded chunk
		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> videoEntries = manifest.getRecordedEntries(9);
		assertEquals(stored, videoEntries.size());
		for (DvrManifestEntry entry : videoEntries)
		{
			DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
			File file = new File(store.getFileSystem().getAbsolutePath(chunkEntry.getDvrArtifact().getPath()));
			assertTrue(file.getPath(), file.isFile());
			assertEquals(file.length(), chunkEntry.getDvrArtifact().size);
		}
		assertTrue(manifest.hasAudio());
		assertTrue(manifest.hasVideo());

		// manifest: contiguous entries in DVR time starting at 0, a time map from packet time
		DvrChannelManifest videoChannel = manifest.getManifestChannel(9);
		long expectedStart = 0;
		for (DvrManifestEntry entry : videoEntries)
		{
			assertEquals(expectedStart, entry.getStartTimecode());
			expectedStart = entry.getStopTimecode();
		}
		assertEquals(expectedStart, videoChannel.getDvrTime());
		List<TimeMapRecord> timeMap = manifest.getTimeMap().getTimeMap();
		assertEquals(1, timeMap.size());
		assertEquals(0, timeMap.get(0).dvrTime);
		assertEquals(10000, timeMap.get(0).packetTimecode);
		assertEquals(2000, manifest.getTimeMap().toDvr(12000, IDvrConstants.DvrTimeScale.PACKET_TIME));

		// the manifest read back from its serialized form holds the same entries
		DvrInternalManifest readBack = new DvrInternalManifest();
		readBack.deserialize(manifest.serialize(false));
		assertEquals(videoEntries.size(), readBack.getRecordedEntries(9).size());
		assertEquals(manifest.getRecordedEntries(8).size(), readBack.getRecordedEntries(8).size());
		assertEquals(1, readBack.getTimeMap().getTimeMap().size());

		// play a range back: packet times 12500..15500, through the player adapter, chunks read from disk
		PlaybackAdapter adapter = new PlaybackAdapter();
		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		request.setPlaylistStart(12500);
		request.setPlaylistEnd(15500);
		assertTrue(adapter.isPlaylistReady(store, request));
		List<DvrManifestEntry> range = adapter.entries(store, request);
		assertEquals(videoEntries.subList(1, 3), range);

		long last = -1;
		int played = 0;
		for (DvrManifestEntry entry : range)
		{
			DvrChunk chunk = store.getDvrChunkByIndex(9, entry.getIndex());
			assertNotNull(chunk);
			assertEquals(entry.getStartTimecode(), chunk.getDvrStart());
			List<AMFPacket> packets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(chunk, 0);
			assertEquals(0x17, packets.get(0).getData()[0] & 0xFF);
			assertEquals(entry.getPacketStartTime(), packets.get(0).getAbsTimecode());
			for (AMFPacket p : packets)
			{
				assertEquals(9, p.getType());
				assertTrue(p.getAbsTimecode() > last);
				assertTrue(p.getAbsTimecode() < entry.getPacketStartTime() + entry.getDuration());
				last = p.getAbsTimecode();
				played++;
			}
		}
		assertEquals(12000, videoEntries.get(1).getPacketStartTime());
		assertEquals(100, played);
	}

	@Test
	public void videoUtcIsAuthoritativeWhenChunkHoldsAudioAndVideo()
	{
		IDvrStreamStore store = manager.startRecordingStore();
		long utc = 1700000010000L;
		DvrPacketHolder video = new DvrPacketHolder();
		video.setType(9);
		video.setCodec(7);
		video.addHolder(new DvrPacketHolder(packet(9, 10000, utc, videoFrame(true, 0)), 9, 7, false, 10000, 10000 * 90));
		video.setUtcTimecode(utc);
		DvrPacketHolder audio = new DvrPacketHolder();
		audio.setType(8);
		audio.setCodec(10);
		audio.addHolder(new DvrPacketHolder(packet(8, 10000, utc + 500, audioFrame(0)), 8, 10, false, 10000, 10000 * 90));
		audio.setUtcTimecode(utc + 500);

		assertTrue(manager.storeChunks(2000, video, 2000, audio, 0, null).index >= 0);

		List<TimeMapRecord> timeMap = store.getManifest().getTimeMap().getTimeMap();
		assertEquals(1, timeMap.size());
		assertEquals(utc, timeMap.get(0).utcTimecode);
		assertEquals(utc, store.getManifest().getRecordedEntries(8).get(0).getUtcStartTime());
	}

	@Test
	public void timeResetNotificationCarriesNewMapping()
	{
		manager.startRecordingStore();
		final List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
		manager.addDvrRecordingListener((IDvrRecordingListener)Proxy.newProxyInstance(IDvrRecordingListener.class.getClassLoader(),
				new Class<?>[]{IDvrRecordingListener.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("timeReset"))
					records.add((TimeMapRecord)args[3]);
				return null;
			}
		}));
		DvrPacketHolder video = new DvrPacketHolder();
		video.setType(9);
		video.setCodec(7);
		video.addHolder(new DvrPacketHolder(packet(9, 10000, 1700000010000L, videoFrame(true, 0)), 9, 7, false, 10000, 10000 * 90));

		assertTrue(manager.storeChunks(2000, video, 0, null, 0, null).index >= 0);

		assertEquals(1, records.size());
		assertNotNull(records.get(0));
		assertEquals(0, records.get(0).dvrTime);
		assertEquals(10000, records.get(0).packetTimecode);
	}

	@Test
	public void emptyTimeMapConvertsNoDvrTime()
	{
		IDvrStreamStore store = manager.startRecordingStore();
		DvrTimeMap timeMap = (DvrTimeMap)store.getManifest().getTimeMap();
		assertFalse(timeMap.containsTime(0, IDvrConstants.DvrTimeScale.DVR_TIME));
		assertEquals(-1, timeMap.dvrToUtc(0));
		assertEquals(-1, timeMap.dvrToPt(0));
	}

	static class PlaybackAdapter extends DvrPlayerAdapterBase
	{
		List<DvrManifestEntry> entries(IDvrStreamStore store, DvrPlaylistRequest request)
		{
			return getEntries(store, request, true);
		}
	}

	@Test
	public void chunksAreRefusedWhileRecordingIsPaused()
	{
		IDvrStreamStore store = manager.startRecordingStore();
		assertTrue(store.pauseRecording());
		assertEquals(0, publish(manager, 0, 5));
		assertTrue(store.getManifest().getRecordedEntries(9).isEmpty());
		assertEquals(0, store.getFileSystem().listContainerArtifacts("").length);
	}

	@Test
	public void dataPacketsFlowAgainAfterStreamResetWithLowerTimecodes()
	{
		final List<Long> data = new ArrayList<Long>();
		DvrPacketHandler handler = new DvrPacketHandler()
		{
			public void handleHolder(DvrPacketHolder holder)
			{
				if (holder.getType() == 18)
					data.add(Long.valueOf(holder.getPacketTimecode()));
			}
		};
		IMediaStream stream = CupertinoTestSupport.stub(IMediaStream.class, CupertinoTestSupport.answers());
		handler.initCapabilities(false, false, true);
		handler.startStream(stream);
		byte[] text = new byte[]{0x02, 0x00, 0x01, 'x'};
		handler.handlePacket(stream, packet(18, 50000, 1700000050000L, text));

		// republished: timecodes restart from 0
		handler.resetStream(stream);
		handler.handlePacket(stream, packet(18, 1000, 1700000051000L, text));
		assertEquals(2, data.size());
		assertEquals(1000, data.get(1).longValue());
	}
}
