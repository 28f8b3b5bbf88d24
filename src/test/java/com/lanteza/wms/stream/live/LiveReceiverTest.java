package com.lanteza.wms.stream.live;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.instance;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/**
 * H.264 frames a publisher sends, as the live receiver mends them before it passes them on.
 */
public class LiveReceiverTest
{
	static class Capture extends LiveReceiver
	{
		AMFPacket last = null;

		protected void newPacket(AMFPacket packet)
		{
			last = packet;
		}
	}

	/** A frame whose NAL unit starts with a start code gets it replaced, and then an access unit delimiter put in front (its property name is hidden, so the flag is set here). */
	@Test
	public void delimiterAddedToFrameWithStartCodeReplaced() throws Exception
	{
		MediaStreamMap streams = new MediaStreamMap(instance("live", answers(), answers()));
		Capture receiver = new Capture();
		receiver.init(stub(IMediaStream.class, answers("getStreams", streams, "isVideoH264SEIListenerEmpty", true)));
		Field insertAUD = LiveReceiver.class.getDeclaredField("insertH264AUDAndParameterSets");
		insertAUD.setAccessible(true);
		insertAUD.setBoolean(receiver, true);

		byte[] frame = {0x27, 1, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 1, 0x41, (byte)0x9a};
		receiver.addVideoData(frame, 0, frame.length, frame.length, 0);

		byte[] expected = {0x27, 1, 0, 0, 0, 0, 0, 0, 2, 9, 0x30, 0, 0, 0, 2, 0x41, (byte)0x9a};
		assertArrayEquals(expected, Arrays.copyOf(receiver.last.getData(), receiver.last.getSize()));
	}
}
