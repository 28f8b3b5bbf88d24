/*
 * Holds one track's parsed child boxes (media, user data and track header), its edit list, and a
 * set of PlayReady sample indexes keyed by first sample, and answers questions about the track
 * from them. The media type and language come from the mdia child: the minf type is matched
 * against QTAtommoov's video and audio lists, and the language code is either looked up in a table
 * or unpacked from 5-bit letters. getPlayReadySampleInfo reads each sample's IV and subsample data
 * through the caller's reader. It keeps a cursor (current sample, file position and index) so that
 * consecutive sample numbers are read without searching again, and a miss or the end of an index
 * region resets that cursor.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * getLanguageStr indexes this table directly with a language code of 138 or less. The entries
	 * are built once, at class load, and a code at or past the end of the array yields an empty
	 * string.
	 */
	static String[] languageCodes = {
		Base64.regionMatches("aka", 4),
		FileChunk.startsWith(-7, "?(:"),
		FileChunk.startsWith(3, "daw"),
		FileChunk.startsWith(1485, "$:."),
		FileChunk.startsWith(-40, "<,."),
		FileChunk.startsWith(-19, ">8*"),
		Base64.regionMatches("dhx", 1591),
		FileChunk.startsWith(10, "njb"),
		Base64.regionMatches("vhz", 6),
		Base64.regionMatches("gey", 169),
		Base64.regionMatches(".\"*", -26),
		Base64.regionMatches("-8'", 1127),
		FileChunk.startsWith(14, "o}q"),
		FileChunk.startsWith(663, "qqw"),
		Base64.regionMatches("dv`", 3),
		Base64.regionMatches(".+,", 999),
		Base64.regionMatches("aaz", 44),
		FileChunk.startsWith(-32, "440"),
		FileChunk.startsWith(3, "kv%"),
		FileChunk.startsWith(19, "p||"),
		Base64.regionMatches("qwb", 4),
		FileChunk.startsWith(31, "wio"),
		FileChunk.startsWith(12, "xeo"),
		Base64.regionMatches("hkw", 3),
		FileChunk.startsWith(6, "jn|"),
		FileChunk.startsWith(148, "dzz"),
		Base64.regionMatches("jvj", 34),
		Base64.regionMatches("xmk", 157),
		FileChunk.startsWith(295, "ki\u007f"),
		"",
		FileChunk.startsWith(2457, "\u007fu;"),
		"",
		FileChunk.startsWith(5, "wst"),
		FileChunk.startsWith(5, "fnn"),
		"",
		Base64.regionMatches(";!=", 114),
		FileChunk.startsWith(50, "s\u007fv"),
		FileChunk.startsWith(-10, "$86"),
		Base64.regionMatches("rw`", 145),
		FileChunk.startsWith(1911, "$42"),
		Base64.regionMatches("phs", 3),
		Base64.regionMatches("gvd", 158),
		Base64.regionMatches("pv%", 3),
		Base64.regionMatches("nef", 3),
		Base64.regionMatches("yiq", 315),
		Base64.regionMatches("1.4", 68),
		FileChunk.startsWith(6, "dbd"),
		Base64.regionMatches("p|e", 5),
		FileChunk.startsWith(1175, "|yc"),
		FileChunk.startsWith(1829, "d|b"),
		FileChunk.startsWith(1357, ",4*"),
		Base64.regionMatches("nb|", 3087),
		Base64.regionMatches("daj", 931),
		Base64.regionMatches("khd", 6),
		Base64.regionMatches("x}g", -77),
		Base64.regionMatches("qal", 5),
		FileChunk.startsWith(35, "wqn"),
		FileChunk.startsWith(35, "nkk"),
		"",
		FileChunk.startsWith(-36, ",(-"),
		FileChunk.startsWith(4, "opt"),
		Base64.regionMatches("hev", 3),
		Base64.regionMatches(":$/", -23),
		FileChunk.startsWith(4, "pld"),
		Base64.regionMatches(".$2", -32),
		FileChunk.startsWith(5, "vgi"),
		Base64.regionMatches("3>2", 94),
		FileChunk.startsWith(41, "koe"),
		Base64.regionMatches("|mr", 2205),
		Base64.regionMatches("arb", 6),
		Base64.regionMatches("3%e", 67),
		FileChunk.startsWith(-11, ":$>"),
		FileChunk.startsWith(2021, "('+"),
		FileChunk.startsWith(92, "7<0"),
		FileChunk.startsWith(555, "\u007fm`"),
		Base64.regionMatches("sme", 167),
		"",
		FileChunk.startsWith(56, "zlh"),
		Base64.regionMatches("%'=", -18),
		Base64.regionMatches("/%*", 2499),
		Base64.regionMatches("jt{", 60),
		Base64.regionMatches("wq$", 62),
		Base64.regionMatches("r`d", 6),
		Base64.regionMatches("?2-", -14),
		Base64.regionMatches("jip", 7),
		FileChunk.startsWith(102, "'* "),
		Base64.regionMatches("plt", 4),
		FileChunk.startsWith(1325, "b|b"),
		FileChunk.startsWith(-68, "ors"),
		Base64.regionMatches("psd", 163),
		"",
		Base64.regionMatches("qqk", 35),
		"",
		Base64.regionMatches("nhb", 1155),
		Base64.regionMatches("eqm", 32),
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		Base64.regionMatches("tai", 3),
		Base64.regionMatches("%)8", 231),
		Base64.regionMatches("gdr", 4),
		FileChunk.startsWith(6, "jf|"),
		Base64.regionMatches("tsb", 5),
		Base64.regionMatches("*<!", -51),
		FileChunk.startsWith(165, "d\u007fj"),
		FileChunk.startsWith(3, "weq"),
		FileChunk.startsWith(76, "9$)"),
		FileChunk.startsWith(-15, "5(<"),
		FileChunk.startsWith(192, "* 4"),
	};

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Maps the first sample number covered by each PlayReady index to that index. The sorted order
	 * is what lets getPlayReadySampleInfo use tailMap and headMap to find the nearest index at or
	 * below a sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private int trackIndex = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	/**
	 * Cursor for sequential reads: currentSample is the sample whose entry starts at
	 * currentFilePos inside currentIndex, or -1 when there is no cursor.
	 */
	private long currentSample = -1L;
	private long currentFilePos = -1L;
	private PlayReadySampleIndex currentIndex = null;

	public QTAtomtrak(String type, long len, long pos, long offset)
	{
		super(type, len, pos, offset);
	}

	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
		
	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}
	
	public String getMinfType()
	{
		if(mdiaAtom != null)
			return mdiaAtom.getMinfType();
		// Fallback minf type when no mdia child has been set, so isVideo and isAudio still have a
		// string to match.
		return FileChunk.startsWith(1505,"4,(*");
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	public boolean isVideo()
	{
		// True only if the minf type from the mdia child, or the fallback, appears in QTAtommoov's
		// video list.
		return java.util.Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType());
	}

	public boolean isAudio()
	{
		return java.util.Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType());
	}
	
	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}
	
	public long getTrackId()
	{
		// The id comes from the track header, not from the trackId field; -1 means no header has
		// been attached.
		if(tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}
	
	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}
	
	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	
	public void addPlayReadyIndex(long firstSample,PlayReadySampleIndex index)
	{
		if (playReadyIndexes == null) 
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		
		// A second index with the same first sample replaces the earlier one.
		playReadyIndexes.put(new Long(firstSample), index);
	}	
	
	private final void resetSampleState()
	{
		// Setting currentSample to -1 makes the next request miss the cursor and search the index
		// map again.
		currentSample = -1;
		currentFilePos = -1;
		currentIndex = null;
	}
	
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		
		if (playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}
	
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader,long sampleNum)
	{
		if (playReadyIndexes == null)
			return null;
		
		if (playReadyIndexes.size() <= 0)
			return null;
		
		PlayReadySampleInfo sampleInfo = null;
		try
		{
			byte[] buf = new byte[4];
			PlayReadySampleIndex index = null;
			long firstSample = -1;
			
			// A cursor hit skips the search. After sample n is read the cursor points at n+1, so
			// reading 10, 11 and 12 in order searches the map only once.
			if (sampleNum != currentSample)
			{
				// Prefer an index that starts exactly at sampleNum, otherwise the one with the
				// largest first sample below it. If sampleNum comes before every index, the first
				// index is used; its walk then runs to the end of its region without a match and
				// lands in the warning branch.
				SortedMap<Long, PlayReadySampleIndex> map = playReadyIndexes.tailMap(sampleNum);
				if (map.size() > 0 && map.firstKey() == sampleNum)
				{
					firstSample = map.firstKey();
					index = map.get(map.firstKey());
				}
				else
				{
					map = playReadyIndexes.headMap(sampleNum);
					if (map.size() > 0)
					{
						firstSample = map.lastKey();
						index = map.get(map.lastKey());							
					}		
					else
					{
						firstSample = playReadyIndexes.firstKey();
						index = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}

				if (index != null)
				{
					currentSample = firstSample;
					currentIndex = index;
					currentFilePos = currentIndex.getFilePos();
					
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
					long pos = 0;
					
					reader.seek(currentFilePos);
					
					// skip forward entry by entry until the requested sample is reached
					while(currentSample != sampleNum)
					{
						// Each entry is ivSize IV bytes, then, when flag 0x02 is set, a 2-byte
						// subsample count and 6 bytes per subsample. For example, ivSize 8 with 3
						// subsamples spans 8 + 2 + 18 = 28 bytes.
						pos += ivSize;
						reader.seek(currentFilePos + pos);
						
						if ((flags & 0x02) == 0x02)
						{
							reader.read(buf, 0, 2);
							int numSubSamples = BufferUtils.byteArrayToInt(buf, 0, 2);
							pos = pos + 2 + (numSubSamples * 6);
						}

						reader.seek(currentFilePos + pos);
						// Stops at the end of this index's region (filePos + size) so the walk
						// does not step into bytes past it; currentSample then stays short of
						// sampleNum.
						if (reader.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize())
							break;

						currentSample += 1;
					}

					// pos is relative to the index start, so this turns it into the absolute
					// offset of the requested sample's entry.
					currentFilePos += pos;
				}
			}
			
			if (sampleNum == currentSample)
			{
				sampleInfo = new PlayReadySampleInfo();
				sampleInfo.algorithmID = currentIndex.getAlgorithmID();
				sampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				sampleInfo.ivSize = currentIndex.getIvSize();
				 
				sampleInfo.keyID = currentIndex.getKeyID();

				sampleInfo.iv = new byte[sampleInfo.ivSize];
				// The seek is needed here because a cursor hit arrives without the search above
				// having positioned the reader.
				reader.seek(currentFilePos);
				reader.read(sampleInfo.iv, 0, sampleInfo.iv.length);

				if ((currentIndex.getFlags() & 0x02) == 0x02)
				{
					reader.read(buf, 0, 2);
					int numSubSamples = BufferUtils.byteArrayToInt(buf, 0, 2);
					if (numSubSamples > 0)
					{
						sampleInfo.subSample = new PlayReadySubSampleInfo[numSubSamples];
						for(int subSample = 0; subSample < numSubSamples; subSample++)
						{
							sampleInfo.subSample[subSample] = new PlayReadySubSampleInfo();
							reader.read(buf, 0, 2);
							// Each subsample record is a 2-byte clear count followed by a 4-byte
							// encrypted count, the same 6 bytes the skip loop steps over.
							sampleInfo.subSample[subSample].bytesClear = BufferUtils.byteArrayToInt(buf, 0, 2);
							reader.read(buf, 0, 4);								
							sampleInfo.subSample[subSample].bytesEncrypted = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
					}
				}
				
				// Once the entry is read, the reader sits at the next sample's entry. If that is
				// at or past the end of the index region the cursor is dropped; otherwise it
				// advances by one sample.
				if (reader.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize())
				{
					resetSampleState();
				}
				else
				{
					currentFilePos = reader.getFilePointer();
					currentSample += 1;
				}
			}
			else
			{
				// Reached when the walk ran out of entries before sampleNum; the cursor is cleared
				// and null is returned.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(FileChunk.startsWith(3,"RPCtfodoexY|n{Usgu;qrlIvzeO{~dxQbiujbAgldW")+sampleNum+FileChunk.startsWith(275,"N.5Evuiv~<tm?mhqpmka)"));
				resetSampleState();
			}
		}
		catch(Exception e)
		{
			// Failures are logged instead of thrown. The caller gets whatever sampleInfo holds at
			// this point, which is null if the failure came before it was created.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.regionMatches("TRAzhmficz[bpyWuaw9\u007f|nKp|gMe`fzWdkwdlCejb4/", 5)+e.toString());
			e.printStackTrace();
		}
		return sampleInfo;
	}
	
	public String getLanguageStr()
	{
		String languageStr = "";
		int languageCode = this.getMdiaAtom().getLanguage();
		// Codes up to 138 are table indexes; larger values hold packed letters.
		if (languageCode <= 138)
		{
			if (languageCode < languageCodes.length)
				languageStr = languageCodes[languageCode];
		}
		else
		{				
			// packed code: three 5-bit letters, each offset from '`'
			byte[] buf = new byte[3];
			int code = languageCode;
			for(int i = 2; i >= 0; i--)
			{
				// For example, 5575: its low 5 bits are 7, giving 'g'; then 174 & 31 = 14 gives
				// 'n'; then 5 gives 'e', so the result is "eng".
				buf[i] = (byte) ('`' + (code & 0x1f));
				code >>= 5;
			}				
			languageStr = new String(buf);
		}
		return languageStr;
	}

}
