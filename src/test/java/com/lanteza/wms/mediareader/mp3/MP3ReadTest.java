package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v2Frame;
import org.junit.Test;

import com.lanteza.io.FileRandomAccessReader;

/**
 * Reads an MP3 file made here (ID3v2 tag, MPEG-1 layer III frames, ID3v1 tag) the way the MP3
 * reader does: frames through its Bitstream/Header, tags through jid3lib.
 */
public class MP3ReadTest
{
	static byte[] frame(int index)
	{
		boolean padded = index % 3 == 2;
		byte[] frame = new byte[padded ? 418 : 417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)(padded ? 0x92 : 0x90);
		frame[3] = (byte)0x40;
		for (int i = 4; i < frame.length; i++)
			frame[i] = (byte)(index + i);
		return frame;
	}

	static byte[] id3v2(String title)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] text = title.getBytes();
		int frameSize = text.length + 1;
		body.write('T');
		body.write('I');
		body.write('T');
		body.write('2');
		body.write(0);
		body.write(0);
		body.write(frameSize >> 8);
		body.write(frameSize);
		body.write(0);
		body.write(0);
		body.write(0);
		body.write(text, 0, text.length);
		for (int i = 0; i < 20; i++)
			body.write(0);
		int size = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('I');
		out.write('D');
		out.write('3');
		out.write(3);
		out.write(0);
		out.write(0);
		out.write((size >> 21) & 0x7f);
		out.write((size >> 14) & 0x7f);
		out.write((size >> 7) & 0x7f);
		out.write(size & 0x7f);
		out.write(body.toByteArray(), 0, size);
		return out.toByteArray();
	}

	static byte[] id3v1(String title)
	{
		byte[] tag = new byte[128];
		tag[0] = 'T';
		tag[1] = 'A';
		tag[2] = 'G';
		System.arraycopy(title.getBytes(), 0, tag, 3, title.length());
		tag[127] = (byte)0xff;
		return tag;
	}

	@Test
	public void readsFramesAndTags() throws Exception
	{
		File mp3 = File.createTempFile("media-mp3", ".mp3");
		mp3.deleteOnExit();
		byte[] head = id3v2("Test Song");
		int frames = 12;
		FileOutputStream out = new FileOutputStream(mp3);
		out.write(head);
		for (int i = 0; i < frames; i++)
			out.write(frame(i));
		out.write(id3v1("Old Title"));
		out.close();

		FileRandomAccessReader reader = new FileRandomAccessReader(mp3.getPath());
		reader.open();
		Bitstream bitstream = new Bitstream(reader);
		assertEquals(head.length, bitstream.header_pos());
		assertEquals(128, bitstream.tail_size());

		Header header = bitstream.readFrame();
		assertEquals(44100, header.frequency());
		assertEquals(128000, header.bitrate());
		assertEquals(1152, header.samples_per_frame());
		assertEquals(Header.JOINT_STEREO, header.mode());
		assertEquals(3, header.layer());
		assertFalse(header.vbr());
		long streamSize = reader.length() - bitstream.header_pos() - bitstream.tail_size();
		assertEquals(12, header.max_number_of_frames((int)streamSize));

		byte[] sync = new byte[4];
		for (int i = 0; i < frames; i++)
		{
			if (i > 0)
				header = bitstream.readFrame();
			byte[] expected = frame(i);
			header.getSyncHeader(sync);
			assertArrayEquals(new byte[]{expected[0], expected[1], expected[2], expected[3]}, sync);
			assertEquals(expected.length - 4, bitstream.framesize);
			for (int j = 4; j < expected.length; j++)
				assertEquals(expected[j], bitstream.frame_bytes[j - 4]);
			bitstream.closeFrame();
		}
		assertNull(bitstream.readFrame());

		bitstream.rewind();
		assertArrayEquals(frame(0), concat(bitstream.readFrame(), bitstream));
		reader.close();

		MP3File mp3File = new MP3File(mp3, false);
		assertTrue(mp3File.hasID3v2Tag());
		String title = null;
		Iterator iterator = mp3File.getID3v2Tag().iterator();
		while (iterator.hasNext())
		{
			AbstractID3v2Frame frame = (AbstractID3v2Frame)iterator.next();
			if (frame.getIdentifier().startsWith("TIT2"))
				title = frame.getBody().getBriefDescription();
		}
		assertEquals("Test Song", title);
		assertEquals("Old Title", mp3File.getID3v1Tag().getSongTitle());
	}

	static byte[] concat(Header header, Bitstream bitstream)
	{
		byte[] ret = new byte[4 + bitstream.framesize];
		byte[] sync = new byte[4];
		header.getSyncHeader(sync);
		System.arraycopy(sync, 0, ret, 0, 4);
		System.arraycopy(bitstream.frame_bytes, 0, ret, 4, bitstream.framesize);
		return ret;
	}
}
