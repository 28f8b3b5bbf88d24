package com.lanteza.wms.transcoder.model;

import com.lanteza.stubs.TranscoderEngineStub;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Shared set-up for the transcoder tests: interface stand-ins made with proxies, a live stream transcoder
 * made behind its licence gate (its constructor is the gate and is not run), and small H.264/AAC packets.
 */
public class TranscoderTestSupport
{
	public static final byte[] SPS = {(byte)0x67, (byte)0x42, (byte)0xC0, (byte)0x0D, (byte)0xDA, (byte)0x05, (byte)0x07, (byte)0xE4};
	public static final byte[] PPS = {(byte)0x68, (byte)0xCE, (byte)0x38, (byte)0x80};

	public static boolean installEngine()
	{
		return TranscoderEngineStub.install();
	}

	/** Records the calls made on an interface stand-in and answers them from a map (else with a default value). */
	public static class Recorder implements InvocationHandler
	{
		public final Map<String, Object> answers;
		public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

		public Recorder(Map<String, Object> answers)
		{
			this.answers = answers;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("hashCode"))
				return System.identityHashCode(proxy);
			if (name.equals("equals"))
				return proxy == args[0];
			if (name.equals("toString"))
				return "stub";
			calls.add(new Object[]{name, args});
			if (answers.containsKey(name))
				return answers.get(name);
			Class<?> type = method.getReturnType();
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type == int.class)
				return Integer.valueOf(0);
			if (type == long.class)
				return Long.valueOf(-1);
			if (type == double.class)
				return Double.valueOf(0);
			return null;
		}

		public List<Object[]> calls(String name)
		{
			List<Object[]> ret = new ArrayList<Object[]>();
			synchronized(calls)
			{
				for(Object[] call : calls)
				{
					if (call[0].equals(name))
						ret.add((Object[])call[1]);
				}
			}
			return ret;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> iface, Recorder recorder)
	{
		return (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, recorder);
	}

	public static <T> T stub(Class<T> iface, Map<String, Object> answers)
	{
		return stub(iface, new Recorder(answers));
	}

	/** The application instance, vhost and stream map a live transcoder runs in; published streams are recorded. */
	public static class Host
	{
		public final Map<String, Object> appAnswers = new HashMap<String, Object>();
		public final Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		public final List<Recorder> publishedStreams = Collections.synchronizedList(new ArrayList<Recorder>());
		public final IApplicationInstance appInstance;
		public final IVHost vhost;
		public final MediaStreamMap streams;

		public Host()
		{
			vhostAnswers.put("getName", "_defaultVHost_");
			vhostAnswers.put("getHomePath", ".");
			vhostAnswers.put("getApplicationLock", new WMSReentrantReadWriteLock());
			vhost = stub(IVHost.class, vhostAnswers);
			ThreadPool handlerThreadPool = new ThreadPool(vhost, "handler");
			handlerThreadPool.init(2);
			vhostAnswers.put("getHandlerThreadPool", handlerThreadPool);

			Map<String, Object> appAnswers2 = new HashMap<String, Object>();
			appAnswers2.put("getName", "live");
			appAnswers.put("getApplication", stub(IApplication.class, appAnswers2));
			appAnswers.put("getName", "_definst_");
			appAnswers.put("getContextStr", "live/_definst_");
			appAnswers.put("getVHost", vhost);
			appAnswers.put("getTranscoderProperties", new WMSProperties());
			appInstance = stub(IApplicationInstance.class, appAnswers);
			appAnswers.put("getTranscoderApplicationContext", new LiveStreamTranscoderApplicationContext(appInstance));

			streams = new MediaStreamMap(appInstance)
			{
				public IMediaStream getStreamClientless(int src, String streamType)
				{
					Recorder recorder = new Recorder(new HashMap<String, Object>());
					publishedStreams.add(recorder);
					return stub(IMediaStream.class, recorder);
				}

				public int getNextStreamIndex()
				{
					return publishedStreams.size() + 1;
				}
			};
			appAnswers.put("getStreams", streams);
		}

		public IMediaStream sourceStream(String name)
		{
			Map<String, Object> answers = new HashMap<String, Object>();
			answers.put("getName", name);
			answers.put("getStreams", streams);
			answers.put("getPublishAudioCodecId", Integer.valueOf(-1));
			answers.put("getPublishVideoCodecId", Integer.valueOf(-1));
			return stub(IMediaStream.class, answers);
		}
	}

	/**
	 * A LiveStreamTranscoder made behind the licence gate: its constructor (the gate) is not run, its
	 * fields get the values that their declarations give, and its base is initialized as init() would.
	 */
	public static LiveStreamTranscoder newTranscoderBehindGate(Host host, String streamName, IMediaStream stream) throws Exception
	{
		Class<?> factoryClass = Class.forName("sun.reflect.ReflectionFactory");
		Object factory = factoryClass.getMethod("getReflectionFactory").invoke(null);
		Constructor<?> baseConstructor = LiveStreamTranscoderBase.class.getDeclaredConstructor();
		Constructor<?> constructor = (Constructor<?>)factoryClass.getMethod("newConstructorForSerialization", Class.class, Constructor.class).invoke(factory, LiveStreamTranscoder.class, baseConstructor);
		LiveStreamTranscoder transcoder = (LiveStreamTranscoder)constructor.newInstance();

		set(transcoder, "transcoderSession", new TranscoderSession());
		set(transcoder, "transcoderStream", new TranscoderStream());
		set(transcoder, "videoDecodingBuffers", Integer.valueOf(1));
		set(transcoder, "videoEncodingBuffers", Integer.valueOf(2));
		set(transcoder, "audioDecodingBuffers", Integer.valueOf(1));
		set(transcoder, "audioEncodingBuffers", Integer.valueOf(2));
		set(transcoder, "streamNameGroupDelayStartTimeout", Long.valueOf(5000));
		set(transcoder, "sortPackets", Boolean.TRUE);
		set(transcoder, "sortBufferSize", Integer.valueOf(750));
		set(transcoder, "sortFlushInterval", Integer.valueOf(75));
		set(transcoder, "actionListeners", new HashSet<ILiveStreamTranscoderActionNotify>());
		set(transcoder, "sourceStreamFrameRate", Double.valueOf(29.97));
		set(transcoder, "sourceStreamMaxFrameRate", Double.valueOf(80.0));
		set(transcoder, "addTranscoderInfoToOnMetadata", Boolean.TRUE);
		set(transcoder, "stream", stream);

		Field base = LiveStreamTranscoderBase.class.getDeclaredField("streamName");
		base.setAccessible(true);
		base.set(transcoder, streamName);
		base = LiveStreamTranscoderBase.class.getDeclaredField("appInstance");
		base.setAccessible(true);
		base.set(transcoder, host.appInstance);
		return transcoder;
	}

	/** A transcoder session set up as LiveStreamTranscoder.init sets it up, for the given template destinations. */
	public static LiveStreamTranscoder startLive(Host host, IMediaStream source, TranscoderStreamDestination... destinations) throws Exception
	{
		LiveStreamTranscoder transcoder = newTranscoderBehindGate(host, source.getName(), source);
		transcoder.setSortBufferSize(40);
		transcoder.setSortFlushInterval(10);
		TranscoderStream transcoderStream = transcoder.getTranscodingStream();
		for(TranscoderStreamDestination destination : destinations)
			transcoderStream.putDestination(destination.getName(), destination);
		transcoder.getTranscodingSession().init(transcoder, transcoderStream);
		transcoderStream.init(transcoder, transcoderStream);
		return transcoder;
	}

	private static void set(Object target, String name, Object value) throws Exception
	{
		Field field = LiveStreamTranscoder.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public static TranscoderStreamDestination h264Destination(String name, String streamName, int width, int height)
	{
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName(name);
		destination.setStreamName(streamName);
		TranscoderStreamDestinationVideo video = destination.addVideo();
		video.setCodec(7);
		video.setBitrate(400000);
		video.setFrameSizeWidth(width);
		video.setFrameSizeHeight(height);
		video.setFrameSizeFitMode(TranscoderStream.FRAMESIZE_FITMODE_STRETCH);
		video.init(destination);
		TranscoderStreamDestinationAudio audio = destination.addAudio();
		audio.setCodec(TranscoderStream.TRANSCODING_PASSTHROUGH);
		audio.init(destination);
		return destination;
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	public static AMFPacket videoConfigPacket(long timecode)
	{
		List<byte[]> ppss = new ArrayList<byte[]>();
		ppss.add(PPS);
		byte[] avcc = H264Utils.encodeAVCC(SPS, ppss, 4);
		byte[] data = new byte[5 + avcc.length];
		data[0] = 0x17;
		System.arraycopy(avcc, 0, data, 5, avcc.length);
		return packet(9, timecode, data);
	}

	/** An H.264 frame in FLV form: one length-prefixed NAL unit (IDR for a key frame), its bytes given by seed. */
	public static AMFPacket videoFramePacket(long timecode, boolean keyFrame, int seed)
	{
		byte[] nal = new byte[24];
		nal[0] = (byte)(keyFrame ? 0x65 : 0x41);
		for(int i = 1; i < nal.length; i++)
			nal[i] = (byte)(seed + i);
		byte[] data = new byte[5 + 4 + nal.length];
		data[0] = (byte)(keyFrame ? 0x17 : 0x27);
		data[1] = 1;
		data[8] = (byte)nal.length;
		System.arraycopy(nal, 0, data, 9, nal.length);
		return packet(9, timecode, data);
	}

	/** An AAC frame in FLV form (AAC LC, 44.1 kHz, stereo). */
	public static AMFPacket audioFramePacket(long timecode, boolean config)
	{
		byte[] data = config ? new byte[]{(byte)0xAF, 0, 0x12, 0x10} : new byte[]{(byte)0xAF, 1, 0x21, 0x10, 0x04, 0x60, (byte)0x8C, 0x1C};
		return packet(8, timecode, data);
	}

	public static void waitFor(long timeoutMillis, java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end && !condition.call().booleanValue())
			Thread.sleep(20);
	}
}
