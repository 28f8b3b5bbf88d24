package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TfhdData;
import com.lanteza.wms.parsers.atom.TrunData;

/**
 * Writes the fragment header atoms of a video fragment as the HTTP streamers do and parses them
 * back with the atom tree reader.
 */
public class MP4FragmentWriterTest
{
	static IMP4MediaPacket packet(final long timecode, final int size, final long ctts, final int frameType)
	{
		return new IMP4MediaPacket()
		{
			public int getSize()
			{
				return size;
			}

			public long getTimecode()
			{
				return timecode;
			}

			public long getCTTS()
			{
				return ctts;
			}

			public int getFrameType()
			{
				return frameType;
			}

			public PacketFragmentList getFragmentList()
			{
				return new PacketFragmentList();
			}
		};
	}

	@Test
	public void fragmentHeaderAtomsParseBack()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = new ArrayList<IMP4MediaPacket>();
		int[] sizes = {1200, 300, 280, 310};
		for (int i = 0; i < sizes.length; i++)
			media.packets.add(packet(i * 40L, sizes[i], i == 0 ? 0 : 80, i == 0 ? 1 : 2));
		media.lastTimecode = 160;
		media.sequenceNumber = 7;
		media.trackId = 1;
		media.tfhdDefaultSampleFlags = 0x01010000;

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		byte[] buf = new byte[1024];
		int offset = 0;
		offset = MP4FragmentWriter.writeAtomMFHD(buf, offset, context, media);
		offset = MP4FragmentWriter.writeAtomTFHD(buf, offset, context, media);
		offset = MP4FragmentWriter.writeAtomTRUN(buf, offset, context, media);
		offset = MP4FragmentWriter.writeAtomSDTP(buf, offset, context, media);
		assertEquals(0, context.getDepth());
		assertEquals(16 + 20 + MP4FragmentWriter.getTRUNSize(media) + 12 + sizes.length, offset);

		byte[] data = new byte[offset];
		System.arraycopy(buf, 0, data, 0, offset);
		List<IAtom> atoms = new AtomBytesToTree().bytesToAtoms(data).getAtoms();
		assertEquals(4, atoms.size());

		assertEquals(7, AtomDetailParser.parseMfhdAtom(atoms.get(0)).sequence);
		TfhdData tfhd = AtomDetailParser.parseTfhdAtom(atoms.get(1));
		assertEquals(1, tfhd.trackId);
		assertEquals(0x20, tfhd.flags);

		TrunData trun = AtomDetailParser.parseTrunAtom(atoms.get(2));
		assertEquals(sizes.length, trun.records.size());
		for (int i = 0; i < sizes.length; i++)
		{
			assertEquals(40 * 10000, trun.records.get(i).duration);
			assertEquals(sizes[i], trun.records.get(i).size);
			assertEquals(i == 0 ? 0 : 80 * 10000, trun.records.get(i).ctts);
		}

		byte[] sdtp = AtomDetailParser.parseSdtpAtom(atoms.get(3)).data;
		assertEquals(0x24, sdtp[0]);
		assertEquals(0x14, sdtp[3]);
	}

	@Test
	public void trackHeaderSizesFollowTheirOwnVersion()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		byte[] buf = new byte[256];
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(buf, 0, context, media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(buf, 0, context, media));
	}
}
