package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.instance;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.ioScheduler;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.mp3File;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * A seek on a file stream: the seeker asks the reader for the position, then hands the
 * result to the playlist cursor, which the player reads on its next pass.
 */
public class PlaylistSeekerTest
{
	static final List<String> calls = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	static <T> T stub(Class<T> iface, final Object result)
	{
		return (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				calls.add(method.getName() + (args != null && args.length == 2 ? "(" + args[0] + "," + args[1] + ")" : ""));
				if (method.getName().equals("seek"))
					return result;
				if (method.getReturnType() == boolean.class)
					return Boolean.FALSE;
				return null;
			}
		});
	}

	@Test
	public void seekMovesCursorToReaderResult()
	{
		calls.clear();
		PlaylistSeekResult result = new PlaylistSeekResult(5000);
		result.setResults(null, 4800, 8, 1);
		IMediaReader reader = stub(IMediaReader.class, result);
		IMediaStream stream = stub(IMediaStream.class, null);
		PlaylistCursor cursor = new PlaylistCursor();

		PlaylistSeeker seeker = new PlaylistSeeker(stream, reader, cursor);
		seeker.seek(5000, 2);
		assertTrue(cursor.isBreakLoop());
		seeker.run();

		assertTrue(calls.contains("seek(5000,1)"));
		assertFalse(cursor.isBreakLoop());
		assertEquals(5000, cursor.getSeekReqLocation());
		assertEquals(4800, cursor.getSeekResLocation());
		assertEquals(2, cursor.getSeekType());
		assertEquals(1, cursor.getSeekTypes().size());
		assertTrue(cursor.isStartPlaying());
		assertTrue(cursor.isFillBuffer());
		assertTrue(cursor.isSendAbsVideoTC());
	}

	@Test
	public void seekPastEndRewindsToStart()
	{
		calls.clear();
		IMediaReader reader = stub(IMediaReader.class, null);
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(stub(IMediaStream.class, null), reader, cursor);
		seeker.seek(90000, 0);
		seeker.run();

		assertTrue(calls.contains("seek(90000,3)"));
		assertTrue(calls.contains("rewind"));
		assertEquals(0, cursor.getSeekResLocation());
	}

	/** A seek asked for while the seeker runs an earlier one: the seeker starts over and the cursor gets the later one. */
	@Test
	public void seekDuringSeekRestartsWithLaterSeek()
	{
		calls.clear();
		final PlaylistSeekResult result = new PlaylistSeekResult(7000);
		result.setResults(null, 6900, 8, 1);
		final PlaylistCursor cursor = new PlaylistCursor();
		final PlaylistSeeker[] seeker = new PlaylistSeeker[1];
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(IMediaReader.class.getClassLoader(), new Class<?>[]{IMediaReader.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (!method.getName().equals("seek"))
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				calls.add("seek(" + args[0] + ")");
				if (calls.size() == 1)
					seeker[0].seek(7000, 2);
				return result;
			}
		});
		seeker[0] = new PlaylistSeeker(stub(IMediaStream.class, null), reader, cursor);
		seeker[0].seek(5000, 0);
		seeker[0].run();

		assertEquals("[seek(5000), seek(7000)]", calls.toString());
		assertEquals(7000, cursor.getSeekReqLocation());
		assertEquals(6900, cursor.getSeekResLocation());
		assertEquals(2, cursor.getSeekType());
	}

	/** The MP3 reader with a plain file reader: its own file reader class is named by a hidden string. */
	public static class PlainMP3Reader extends MediaReaderMP3
	{
		public void init(IApplicationInstance appInstance, IMediaStream stream, String baseName, String basePath, String mediaName)
		{
			randomAccessReaderClass = FileRandomAccessReader.class.getName();
			super.init(appInstance, stream, baseName, basePath, mediaName);
		}
	}

	/** A file stream of an RTMP client as the program makes it: its file player, and its Play.Reset statuses counted. */
	public static class FileStream extends MediaStreamDisconnected
	{
		int playResets = 0;

		public int sendPlayReset(OutputStream s, String streamName)
		{
			playResets++;
			return super.sendPlayReset(s, streamName);
		}
	}

	@After
	public void stopIOSchedulers()
	{
		CupertinoTestSupport.terminateIOSchedulers();
	}

	/**
	 * An RTMP client plays an MP3 file with reset, and its pending streams are written out as the request adapter does:
	 * the Play.Reset status goes out once, and the metadata and 1 s of audio (40 frames of 426 bytes) that the player
	 * counts reach the stream's and the client's counters.
	 */
	@Test(timeout = 20000)
	public void playWithResetSendsPlayResetAndCounts() throws Exception
	{
		FileStream stream = playMP3(0);
		assertEquals(1, stream.playResets);
		IOPerformanceCounter[] counters = {stream.getMediaIOPerformance(), ((Client)stream.getClient()).getMediaIOPerformanceCounter()};
		for (IOPerformanceCounter counter : counters)
		{
			assertEquals(41, counter.getMessagesOutCount());
			assertEquals(40 * 426 + 30, counter.getMessagesOutBytes());
		}
	}

	/** A play that starts 10 s into the file, past the player's longest send-ahead (8 s), fills the buffer as one from the start does. */
	@Test(timeout = 20000)
	public void playFromLaterStartFillsBuffer() throws Exception
	{
		FileStream stream = playMP3(10000);
		assertEquals(41, stream.getMediaIOPerformance().getMessagesOutCount());
	}

	/** An RTMP client plays the MP3 file from playStart with reset, and its pending streams are written out as the request adapter does. */
	static FileStream playMP3(double playStart) throws Exception
	{
		File mp3 = mp3File("playlist");
		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem mp3Reader = new MediaReaderItem("mp3", PlainMP3Reader.class.getName());
		mp3Reader.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", mp3Reader);
		Map<String, Object> vhost = answers("getMediaReaders", readers, "getIOScheduler", ioScheduler(), "getMp3TagMap", new HashMap<Object, Object>());
		IApplicationInstance appInstance = instance("vod", vhost, answers("getStreamStoragePath", mp3.getParent(), "getMediaReaderProperties", new WMSProperties(), "getStreamProperties", new WMSProperties()));
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		Client client = new Client(CupertinoTestSupport.stub(IVHost.class, vhost), 1);
		client.setIsConnected(true);
		FileStream stream = new FileStream();
		stream.init(streams, 1, new WMSProperties());
		stream.setClient(client);
		stream.setOpen(true);
		client.addPlayStreams(stream);
		MediaStreamFilePlay player = new MediaStreamFilePlay();
		player.init(stream, streams);
		stream.setPlayer(player);
		// as setName does for a play with reset (the node's file URL needs a hidden prefix, so the node is added here)
		player.reset(true);
		PlaylistNode node = new PlaylistNode();
		node.setName(mp3.getName());
		node.setStreamExt("mp3");
		node.setPlayStart(playStart);
		node.setPlayLen(-1);
		node.setPlayReset(1);
		player.getPlaylist().add(node);
		player.startPlay();

		client.getRespStreams().addStreamResponse(stream);
		client.getRespStreams().output(new ByteArrayOutputStream(), client);
		return stream;
	}
}
