/*
 * Builds the fixtures the HTTP live streaming tests share: proxies of server interfaces answering
 * from name-keyed maps, application instances made from them, and audio and video packets with
 * reproducible random payloads. It also writes an MP3 file and provides an MPEG-TS reader that
 * splits a chunk into per-PID payloads while asserting the packet structure. Tests feed generated
 * packets to the code under test, then look for the same generators' frames in the readTS output.
 * Schedulers handed out here keep running until terminateIOSchedulers is called.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import com.lanteza.io.IOScheduler;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

/** Stand-ins, media packets and an MPEG-TS reader shared by the HTTP live streaming tests. */
public class CupertinoTestSupport
{
	/** Baseline SPS for 320x240 and its PPS. */
	public static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xDA, 0x05, 0x0F, (byte)0xC8};
	public static final byte[] PPS = {0x68, (byte)0xCE, 0x38, (byte)0x80};
	/** AAC LC, 44.1 kHz, stereo. */
	public static final byte[] AAC_CONFIG = {0x12, 0x10};

	/**
	 * Every scheduler handed out since the last terminateIOSchedulers, guarded by the class lock
	 * that both synchronized methods take.
	 */
	private static final List<IOScheduler> ioSchedulers = new ArrayList<IOScheduler>();

	/** A started IO scheduler for the read-ahead of the media readers; stopped by {@link #terminateIOSchedulers()}. */
	public static synchronized IOScheduler ioScheduler()
	{
		IOScheduler ioScheduler = new IOScheduler();
		ioScheduler.init(2);
		ioSchedulers.add(ioScheduler);
		return ioScheduler;
	}

	/** Stops the schedulers' threads so that none outlives the test. */
	public static synchronized void terminateIOSchedulers()
	{
		for (IOScheduler ioScheduler : ioSchedulers)
			ioScheduler.terminate();
		ioSchedulers.clear();
	}

	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> iface, final Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				if (r == int.class)
					return Integer.valueOf(0);
				if (r == long.class)
					return Long.valueOf(0);
				if (r == double.class)
					return Double.valueOf(0);
				if (r == String.class && method.getName().equals("toString"))
					return iface.getSimpleName();
				return null;
			}
		});
	}

	/** The answers of a stand-in: method names and their values in turn. */
	public static Map<String, Object> answers(Object... pairs)
	{
		// Pairs are read as a name and then its value. A later pair with the same name replaces
		// the earlier one, and an odd count fails with ArrayIndexOutOfBoundsException.
		Map<String, Object> answers = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			answers.put((String)pairs[i], pairs[i + 1]);
		return answers;
	}

	/** The instance _definst_ of the named application on a stand-in vhost, with empty properties and the further answers. */
	public static IApplicationInstance instance(String application, Map<String, Object> vhost, Map<String, Object> more)
	{
		// putAll writes into the caller's map and overrides any getVHost, getApplication, getName
		// or getProperties answer it held. The proxy reads that map on each call, so later changes
		// to it still take effect.
		more.putAll(answers("getVHost", stub(IVHost.class, vhost), "getApplication", stub(IApplication.class, answers("getName", application)), "getName", "_definst_", "getProperties", new WMSProperties()));
		return stub(IApplicationInstance.class, more);
	}

	/** A VOD application instance whose vhost has a started IO scheduler for the read-ahead of the media readers. */
	public static IApplicationInstance vodInstance(Object... more)
	{
		Map<String, Object> inst = answers(more);
		// Each call starts and registers a new scheduler, which only terminateIOSchedulers stops.
		inst.put("getHTTPStreamerProperties", new WMSProperties());
		return instance("vod", answers("getIOScheduler", ioScheduler()), inst);
	}

	/** A stream of the instance, as a media reader's. */
	public static IMediaStream fileStream(IApplicationInstance appInstance)
	{
		return stub(IMediaStream.class, answers("getStreams", new MediaStreamMap(appInstance)));
	}

	/**
	 * The edge of a live repeater: an instance whose stream map makes the named packetizer, its stream myStream, and
	 * the receiver's fields set as its init would set them for that name (init parses the stream name with hidden
	 * delimiters and stops there). Returns the edge's stream map.
	 */
	public static MediaStreamMap repeaterEdge(Object receiver, String packetizer, Class<?> packetizerClass, String streamKeyPath) throws Exception
	{
		// the stream map numbers a new packetizer with the server's id generator, which server start initialises
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		// The definition is keyed by the same name the edge stream reports from
		// getLiveStreamPacketizer.
		packetizers.getLiveStreamPacketizerDefs().put(packetizer, new LiveStreamPacketizerItem(packetizer, packetizerClass.getName()));
		IApplicationInstance edgeApp = instance("live", answers("getIdleWorkers", new IdleWorkersUtil(), "getLiveStreamPacketizerList", packetizers), answers("getLiveStreamPacketizerProperties", new WMSProperties(), "getHTTPStreamerProperties", new WMSProperties(), "getStreamKeyPath", streamKeyPath));
		MediaStreamMap edgeStreams = new MediaStreamMap(edgeApp);
		IMediaStream edgeStream = stub(IMediaStream.class, answers("getName", "myStream", "getStreams", edgeStreams, "getLiveStreamPacketizer", packetizer));
		Object[] fields = {"mediaStream", edgeStream, "appInstance", edgeApp, "streamName", "myStream", "packetizerName", packetizer};
		for (int i = 0; i < fields.length; i += 2)
		{
			// getDeclaredField searches only the receiver's own class, so all four fields must be
			// declared there and not in a superclass, or NoSuchFieldException is thrown.
			java.lang.reflect.Field f = receiver.getClass().getDeclaredField((String)fields[i]);
			f.setAccessible(true);
			f.set(receiver, fields[i + 1]);
		}
		return edgeStreams;
	}

	/** A serialized repeater item as the repeater player sends it: its header, then its data. */
	public static byte[] message(byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen)
	{
		// Example: a 4-byte header slice and 3 data bytes give a 7-byte message. When dlen is 0
		// the data array is never read.
		byte[] message = new byte[hlen + dlen];
		System.arraycopy(header, hoffset, message, 0, hlen);
		if (dlen > 0)
			System.arraycopy(data, doffset, message, hlen, dlen);
		return message;
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		// These helpers use type 9 for video and type 8 for audio, the same type 8 the DVR test
		// checks for audio.
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	public static byte[] avcc()
	{
		List<byte[]> ppss = new ArrayList<byte[]>();
		ppss.add(PPS);
		return H264Utils.encodeAVCC(SPS, ppss, 4);
	}

	public static AMFPacket videoConfigPacket(long timecode)
	{
		byte[] avcc = avcc();
		// The first byte's high nibble 1 is what the DVR test reads as a key frame, and byte 1
		// stays 0, which that test reads as config.
		byte[] data = new byte[5 + avcc.length];
		data[0] = 0x17;
		System.arraycopy(avcc, 0, data, 5, avcc.length);
		return packet(9, timecode, data);
	}

	/** The NAL unit of video frame n: an IDR slice for a key frame, else a non-IDR slice. */
	public static byte[] videoNAL(int n, boolean key)
	{
		// The length runs from 30 to 36 bytes and the content is fixed by seed n, so a test can
		// regenerate frame n to search for it.
		byte[] nal = new byte[30 + n % 7];
		new Random(n).nextBytes(nal);
		nal[0] = (byte)(key ? 0x65 : 0x41);
		for (int i = 1; i < nal.length; i++)
		{
			// With no zero bytes, no 00 00 01 start code can appear inside a NAL, so a search for
			// a start-code-prefixed NAL cannot match at the wrong place.
			if (nal[i] == 0)
				nal[i] = 1;
		}
		return nal;
	}

	/** The NAL unit with a 4-byte length prefix, as an MP4 sample. */
	public static byte[] lengthPrefixed(byte[] nal)
	{
		byte[] sample = new byte[4 + nal.length];
		// Only the lowest length byte is set, which is enough while NAL lengths stay below 256, as
		// videoNAL's do.
		sample[3] = (byte)nal.length;
		System.arraycopy(nal, 0, sample, 4, nal.length);
		return sample;
	}

	public static AMFPacket videoFramePacket(long timecode, int n, boolean key)
	{
		byte[] nal = videoNAL(n, key);
		// Layout: a flag byte, then 1 for a frame rather than config, three zero bytes, a 4-byte
		// length with only byte 8 set, and the NAL from byte 9. For n = 3 the NAL has 33 bytes and
		// data has 42.
		byte[] data = new byte[5 + 4 + nal.length];
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		data[8] = (byte)nal.length;
		System.arraycopy(nal, 0, data, 9, nal.length);
		return packet(9, timecode, data);
	}

	public static AMFPacket audioConfigPacket(long timecode)
	{
		// Byte 1 being 0 marks the audio config, followed by the two AAC_CONFIG bytes.
		return packet(8, timecode, new byte[]{(byte)0xAF, 0, AAC_CONFIG[0], AAC_CONFIG[1]});
	}

	/** The raw AAC frame n. */
	public static byte[] audioFrame(int n)
	{
		byte[] raw = new byte[12 + n % 5];
		// Seeds start at 1000000 so audio frame n never shares a seed with video frame n; the
		// length runs from 12 to 16 bytes.
		new Random(1000000 + n).nextBytes(raw);
		return raw;
	}

	public static AMFPacket audioFramePacket(long timecode, int n)
	{
		byte[] raw = audioFrame(n);
		byte[] data = new byte[2 + raw.length];
		data[0] = (byte)0xAF;
		data[1] = 1;
		System.arraycopy(raw, 0, data, 2, raw.length);
		return packet(8, timecode, data);
	}

	public static final int VIDEO_FRAME_MS = 40;
	public static final int KEY_INTERVAL = 50;

	public static long audioTimecode(int n)
	{
		// Frame n starts at n times 1024 samples at 44100 Hz, rounded to milliseconds. Frame 1
		// lands at 23 ms and frame 173 at 4017 ms.
		return Math.round(n * 1024 * 1000.0 / 44100.0);
	}

	/** A published stream of 25 fps with a key frame each 2 s and AAC: config packets, then frames in time order up to durationMillis. */
	public static List<AMFPacket> publishedPackets(AMFPacket videoConfig, long durationMillis)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(videoConfig);
		packets.add(audioConfigPacket(0));
		int v = 0;
		int a = 0;
		// The loop runs until both streams reach durationMillis, and it never adds a frame at or
		// past that time. Once video is done, the next audio timecode is below both the duration
		// and v times VIDEO_FRAME_MS, so audio is taken; the reverse holds once audio is done.
		while (v * VIDEO_FRAME_MS < durationMillis || audioTimecode(a) < durationMillis)
		{
			// Ties go to audio, so the order starts with audio 0 and video 0 at 0 ms, then audio 1
			// at 23 ms, video 1 at 40 ms and audio 2 at 46 ms.
			if (audioTimecode(a) <= v * VIDEO_FRAME_MS)
			{
				packets.add(audioFramePacket(audioTimecode(a), a));
				a++;
			}
			else
			{
				// With 40 ms frames and KEY_INTERVAL 50, a key frame falls every 2000 ms, at
				// frames 0, 50, 100 and so on.
				packets.add(videoFramePacket(v * VIDEO_FRAME_MS, v, v % KEY_INTERVAL == 0));
				v++;
			}
		}
		return packets;
	}

	public static final int MP3_FRAMES = 700;

	/** MP3 frame n: MPEG-1 layer III, 128 kbit/s, 44.1 kHz. */
	public static byte[] mp3Frame(int n)
	{
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0x40;
		byte[] body = new byte[frame.length - 4];
		new Random(n).nextBytes(body);
		System.arraycopy(body, 0, frame, 4, body.length);
		return frame;
	}

	/** An MP3 file of MP3_FRAMES frames (18.3 s). */
	public static File mp3File(String prefix) throws Exception
	{
		File mp3 = File.createTempFile(prefix, ".mp3");
		mp3.deleteOnExit();
		FileOutputStream out = new FileOutputStream(mp3);
		// Frames are written back to back with nothing between them, so the file has 700 times 417
		// bytes, 291900 in all.
		for (int i = 0; i < MP3_FRAMES; i++)
			out.write(mp3Frame(i));
		out.close();
		return mp3;
	}

	public static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Blocks are joined in list order, each taken as the offset and length window of its
		// buffer.
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	public static boolean contains(byte[] data, byte[] part)
	{
		// Returns at the first match. An empty part matches at index 0, and a part longer than
		// data never matches.
		outer:
		for (int i = 0; i + part.length <= data.length; i++)
		{
			for (int j = 0; j < part.length; j++)
			{
				if (data[i + j] != part[j])
					continue outer;
			}
			return true;
		}
		return false;
	}

	/** A transport stream split into its elementary streams: PES payloads per PID, first PTS per PID, table PIDs. */
	public static class TransportStream
	{
		public Map<Integer, ByteArrayOutputStream> payloads = new TreeMap<Integer, ByteArrayOutputStream>();
		/**
		 * Holds the PTS of every PES unit per PID in stream order, not only the first one.
		 */
		public Map<Integer, List<Long>> pts = new TreeMap<Integer, List<Long>>();
		public int packetCount = 0;
		public int patCount = 0;
		/**
		 * pmtPid is the PMT PID named by the latest PAT, and -1 until one has been read.
		 */
		public int pmtPid = -1;
		public Map<Integer, Integer> streamTypes = new TreeMap<Integer, Integer>();

		public byte[] payload(int pid)
		{
			ByteArrayOutputStream out = payloads.get(pid);
			return out == null ? new byte[0] : out.toByteArray();
		}
	}

	static long readTimestamp(byte[] b, int o)
	{
		// Joins the 33-bit PTS from five bytes and drops the marker bits: 3 bits from the first
		// byte, 15 from the next two and 15 from the last two. Bytes 21 00 01 00 03 in hex give 1.
		return (((long)(b[o] & 0x0e)) << 29) | ((b[o + 1] & 0xffL) << 22) | (((long)(b[o + 2] & 0xfe)) << 14) | ((b[o + 3] & 0xffL) << 7) | ((b[o + 4] & 0xfeL) >> 1);
	}

	/** Reads a transport stream: checks packet size, sync bytes and continuity, and collects PES payloads. */
	public static TransportStream readTS(byte[] ts)
	{
		TransportStream out = new TransportStream();
		assertEquals(0, ts.length % 188);
		Map<Integer, Integer> counters = new TreeMap<Integer, Integer>();
		Map<Integer, ByteArrayOutputStream> pes = new TreeMap<Integer, ByteArrayOutputStream>();
		for (int p = 0; p < ts.length; p += 188)
		{
			assertEquals(0x47, ts[p] & 0xff);
			out.packetCount++;
			boolean start = (ts[p + 1] & 0x40) != 0;
			// Example: bytes 41 00 after the sync byte give a set start flag and PID 256.
			int pid = ((ts[p + 1] & 0x1f) << 8) | (ts[p + 2] & 0xff);
			int afc = (ts[p + 3] >> 4) & 0x03;
			int cc = ts[p + 3] & 0x0f;
			Integer last = counters.get(pid);
			// The 4-bit counter must rise by one from the PID's previous packet, wrapping from 15
			// to 0, and this is checked for every packet, with or without payload.
			if (last != null)
				assertEquals("continuity of pid " + pid, (last + 1) & 0x0f, cc);
			counters.put(pid, cc);
			int pos = p + 4;
			if ((afc & 0x02) != 0)
				pos += 1 + (ts[pos] & 0xff);
			if ((afc & 0x01) == 0)
				continue;
			int end = p + 188;
			if (pid == 0)
			{
				out.patCount++;
				// Skips the pointer field and takes the PMT PID from the first program entry of
				// the PAT section, so only one program is read.
				int sec = pos + 1 + (ts[pos] & 0xff);
				out.pmtPid = ((ts[sec + 10] & 0x1f) << 8) | (ts[sec + 11] & 0xff);
				continue;
			}
			if (pid == out.pmtPid)
			{
				int sec = pos + 1 + (ts[pos] & 0xff);
				int sectionLength = ((ts[sec + 1] & 0x0f) << 8) | (ts[sec + 2] & 0xff);
				int infoLen = ((ts[sec + 10] & 0x0f) << 8) | (ts[sec + 11] & 0xff);
				int e = sec + 12 + infoLen;
				// The end excludes the 4-byte CRC, and each stream entry takes 5 bytes plus its
				// descriptor length.
				int sectionEnd = sec + 3 + sectionLength - 4;
				while (e < sectionEnd)
				{
					int type = ts[e] & 0xff;
					int esPid = ((ts[e + 1] & 0x1f) << 8) | (ts[e + 2] & 0xff);
					int esInfo = ((ts[e + 3] & 0x0f) << 8) | (ts[e + 4] & 0xff);
					out.streamTypes.put(esPid, type);
					e += 5 + esInfo;
				}
				continue;
			}
			ByteArrayOutputStream unit = pes.get(pid);
			// A start flag closes the PID's open unit and begins a new one. Packets of a PID
			// before its first start flag are dropped, because unit stays null for them.
			if (start)
			{
				if (unit != null)
					addPES(out, pid, unit.toByteArray());
				unit = new ByteArrayOutputStream();
				pes.put(pid, unit);
			}
			if (unit != null)
				unit.write(ts, pos, end - pos);
		}
		// Units still open at the end are completed in ascending PID order.
		for (Map.Entry<Integer, ByteArrayOutputStream> e : pes.entrySet())
			addPES(out, e.getKey(), e.getValue().toByteArray());
		return out;
	}

	static void addPES(TransportStream out, int pid, byte[] unit)
	{
		assertEquals(0, unit[0]);
		assertEquals(0, unit[1]);
		assertEquals(1, unit[2]);
		// Byte 8 gives the length of the header data after the fixed nine bytes, so a value of 5
		// puts the payload at offset 14.
		int headerLen = 9 + (unit[8] & 0xff);
		int pesLen = ((unit[4] & 0xff) << 8) | (unit[5] & 0xff);
		// A length of 0 skips the check; any other length must count every byte after the first
		// six.
		if (pesLen != 0)
			assertEquals(unit.length - 6, pesLen);
		List<Long> list = out.pts.get(pid);
		if (list == null)
		{
			list = new ArrayList<Long>();
			out.pts.put(pid, list);
		}
		// The PTS is always read at offset 9, so every unit must carry one.
		list.add(readTimestamp(unit, 9));
		ByteArrayOutputStream payload = out.payloads.get(pid);
		if (payload == null)
		{
			payload = new ByteArrayOutputStream();
			out.payloads.put(pid, payload);
		}
		payload.write(unit, headerLen, unit.length - headerLen);
	}
}
