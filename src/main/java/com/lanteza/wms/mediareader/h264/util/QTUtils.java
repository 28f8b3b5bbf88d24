/*
 * Parses a QuickTime-style atom tree from an IRandomAccessReader into a QTMediaContainer, starting
 * at parseQTMediaContainer and descending through parseAtommoov, parseAtomtrak, parseAtommdia,
 * parseAtomminf and parseAtomstbl, with parseAtommoof and parseAtomtraf handling fragments. Each
 * parser is entered with the file pointer just past the header that readAtomHeader consumed, and
 * most finish by seeking back to the body start and skipping the declared data size, so a partial
 * read cannot shift the next sibling. A QTParseContext is shared through every call: it filters
 * tracks, hands out track indexes, supplies the optional index reader and buffer size, and counts
 * index references. Fragment parsing accumulates per-track sample counts, chunks and sync samples
 * in the container's fragment data and looks tracks up in the moov result, so those lookups only
 * succeed when moov was parsed earlier in the same pass.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils
{
	public static final boolean debug = false;
	/**
	 * Key id length in bytes; it equals the literal 16 used by the key id reads in parseAtomtraf
	 * and parseAtomsinf.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	
	/**
	 * Compared with Arrays.equals in parseAtomsinf against the 16 bytes read after a nested atom
	 * header, to decide whether algorithm id, IV size and key id follow.
	 */
	public static final byte[] UUID_TRACKBOX = new byte[] { };
	/**
	 * Compared in parseAtomtraf against the 16 bytes that open a fragment-level extension atom, to
	 * decide whether a PlayReadySampleIndex is built for it.
	 */
	public static final byte[] UUID_FRAGBOX = new byte[] {  };
	/**
	 * Compared in parseAtommoov against the 16 bytes that open an extension atom, to decide
	 * whether a system id and extra data are read into PlayReadyMediaInfo.
	 */
	public static final byte[] UUID_PROTECTIONBOX = new byte[] { };
	
	/**
	 * Moves the pointer nbytes from its current position with a single seek, so a negative count
	 * moves backward. Any exception is printed to standard output rather than thrown, so a caller
	 * carries on from wherever the pointer was left.
	 */
	public static void skipBytesLong(IRandomAccessReader ioFile, long nbytes)
	{
		try
		{
			ioFile.seek(ioFile.getFilePointer()+nbytes);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.startsWith(8 - -23, "")+e.toString());
		}
	}

	/**
	 * Same relative seek for a plain RandomAccessFile; failures are likewise printed and
	 * swallowed.
	 */
	public static void skipBytesLong(RandomAccessFile ioFile, long nbytes)
	{
		try
		{
			ioFile.seek(ioFile.getFilePointer()+nbytes);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.startsWith(45 - -36, "")+e.toString());
		}
	}
	
	/**
	 * Reads one atom header and leaves the pointer at the first body byte. The returned QTAtom
	 * keeps the header's start offset, the stored size (which counts the header itself) and the
	 * header length, 8 or 16. A size of 0 gets no special handling here; the parse loops reject
	 * any size at or below zero so they cannot spin in place.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader ioFile) throws Exception
	{
		QTAtom atom = null;
		
		try
		{
			long offset = ioFile.getFilePointer();
			long size = 0;
			int headerSize = 0;
			byte[] buf = new byte[4];
			// The byte count returned by read is not checked; the value is replaced by the decoded
			// length on the next line.
			size = ioFile.read(buf,0,4);
			size = BufferUtils.byteArrayToLong(buf,0,4);
			headerSize += 4;
			
			int rsize = ioFile.read(buf,0,4);
			headerSize += 4;
			
			String type = new String(buf,Base64.regionMatches("", 55 * 37));
			
			// a size of 1 means a 64 bit size follows the type
			if (size == 1)
			{
				// Worked example: a stored size of 1 followed by the 8-byte value 4294967312 gives
				// a size of 4294967312 and a headerSize of 16, so the body starts 16 bytes past
				// offset.
				buf = new byte[8];
				rsize = ioFile.read(buf,0,8);
				size = BufferUtils.byteArrayToLong(buf,0,8);
				headerSize += 8;
			}
			
			atom = new QTAtom(type, offset, size, headerSize);
		}
		catch(Exception e)
		{
			throw e;
		}

		return atom;
	}

	/**
	 * Same header layout as the IRandomAccessReader overload, but readFully throws an EOFException
	 * when fewer bytes remain than a field needs, instead of returning a short count.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile ioFile) throws Exception
	{
		QTAtom atom = null;
		
		try
		{
			long offset = ioFile.getFilePointer();
			long size = 0;
			int headerSize = 0;
			byte[] buf = new byte[4];
			ioFile.readFully(buf,0,4);
			size = BufferUtils.byteArrayToLong(buf,0,4);
			headerSize += 4;
			
			ioFile.readFully(buf,0,4);
			headerSize += 4;
			
			String type = new String(buf,FileChunk.startsWith(41 + 90, ""));
			
			// a size of 1 means a 64 bit size follows the type
			if (size == 1)
			{
				buf = new byte[8];
				ioFile.readFully(buf,0,8);
				size = BufferUtils.byteArrayToLong(buf,0,8);
				headerSize += 8;
			}
			
			atom = new QTAtom(type, offset, size, headerSize);
		}
		catch(Exception e)
		{
			throw e;
		}

		return atom;
	}

	/**
	 * Walks the top-level atoms of a region of bufferLength bytes that starts at the current
	 * pointer. The moov atom is fully parsed, each moof is parsed and tied to the file offset of
	 * its mdat body, and every other atom, mdat bodies included, is skipped. Throws if no moov was
	 * found, then calls flush on the container once every fragment has been registered.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader ioFile, long bufferLength, QTParseContext parseContext) throws Exception
	{
		QTMediaContainer mediaContainer = null;

		try
		{
			mediaContainer = new QTMediaContainer(Base64.regionMatches("", 92 - 38), ioFile.getFilePointer(), bufferLength, 0L);
			
			QTAtom atom;
			long bytesLeft = bufferLength;
			long atomSize = 0;
			
			boolean foundMoov = false;
			QTAtommoof moofAtom = null;
			// Body start of the most recent mdat, or -1 until one has been seen.
			long mdatFilePos = -1;
			boolean foundMoof = false;
			// set at the first moof: true if an mdat came before it
			boolean mdatFirst = false;
			
			// Fewer than 8 remaining bytes cannot hold even a short header, so the loop ends there
			// rather than reading past the region.
			while (bytesLeft >= 8 && (atom=readAtomHeader(ioFile)) != null)
			{
				if (atom.isType(FileChunk.startsWith(-46 - -60, "")))
				{
					QTAtommoov moovAtom = parseAtommoov(ioFile, atom, parseContext);
					mediaContainer.setMoovAtom(moovAtom);
					
					foundMoov = true;
				}
				else if (atom.isType(Base64.regionMatches("", 561 / 123)))
				{
					moofAtom = parseAtommoof(ioFile, atom, parseContext, mediaContainer);
					if (!foundMoof)
					{
						// Fixed at the first moof only: if an mdat body was already recorded, the
						// file is treated as mdat-before-moof for the rest of the pass.
						mdatFirst = mdatFilePos>=0;
					}
					foundMoof = true;
						
					// Example with the order mdat, moof, mdat, moof: mdatFirst is true, so the
					// first moof takes the first mdat's body offset here and the second moof takes
					// the second mdat's.
					if (mdatFirst && moofAtom!=null)
					{
						moofAtom.setMdatFileOffset(mdatFilePos, mediaContainer);	
					}
					
					mediaContainer.setFragmented(true);
				}
				else if (atom.isType(Base64.regionMatches("", 95 + 5)))
				{
					// Example with the order moof, mdat, moof, mdat: mdatFirst stays false, so
					// each mdat body offset recorded here is handed to the moof parsed just before
					// it.
					mdatFilePos = ioFile.getFilePointer();
					if (!mdatFirst && moofAtom!=null)
					{
						moofAtom.setMdatFileOffset(mdatFilePos, mediaContainer);
					}
					
					skipBytesLong(ioFile, atom.getDataSize());
				}
				else
				{
					skipBytesLong(ioFile, atom.getDataSize());
				}
				
				atomSize = atom.getSize();
				
				// A zero or negative size would leave bytesLeft unchanged or growing and loop
				// forever, so it aborts the parse.
				if (atomSize<=0)
					throw new Exception(FileChunk.startsWith(33 * 49, "")+atomSize);
					
				bytesLeft-=atomSize;
			}
			
			if (!foundMoov)
				throw new Exception(Base64.regionMatches("", 49 * 63));
			
			// Runs only after the loop, so flush sees every moof and its mdat offset.
			mediaContainer.flush();
			
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return mediaContainer;
	}
	
	/**
	 * Scans the children of a user-data atom by reading each 4-byte size and 4-byte type directly
	 * instead of through readAtomHeader. Nested entries of one type are stored with addHinfData, a
	 * payload-type entry sets the payload type and string, and one child type supplies the name.
	 * Whatever the inner counters reach, the method ends by seeking to the body start and skipping
	 * the whole data size.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader ioFile, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomudta udtaAtom = null;
		
		try
		{
			udtaAtom = new QTAtomudta(atom);
			
			byte[] buf = new byte[4];
			long startPos = ioFile.getFilePointer();
			long atomSize = atom.getDataSize();
			long pos = 0;
			// pos counts body bytes consumed; each branch adds the child's size minus the 8 header
			// bytes, so pos moves by the child's full size.
			while (pos < atomSize)
			{
				int rsize = ioFile.read(buf, 0, 4);
				pos+=4;
				
				int size = BufferUtils.byteArrayToInt(buf);
				// A child whose size cannot cover its own size field ends the scan; the bytes left
				// over are passed over by the final seek.
				if (size<=4)
					break;

				rsize = ioFile.read(buf, 0, 4);
				pos+=4;
				
				String type = new String(buf, FileChunk.startsWith(288 / 72, ""));
				if (type.equals(Base64.regionMatches("", -60 - -25)))
				{
					int offset = 0;

					// skip metadata entries
					while (offset < size-8)
					{
						rsize = ioFile.read(buf, 0, 4);
						offset+=4;

						int hsize = BufferUtils.byteArrayToInt(buf);
						rsize = ioFile.read(buf, 0, 4);
						offset+=4;

						String hinfType = new String(buf, FileChunk.startsWith(61 * 37, ""));
						// hsize is checked against the whole user-data body, not this child,
						// before it is used as a skip length.
						if (hsize < 0 || hsize > atom.getDataSize())
						{
							throw new Exception(Base64.regionMatches("", 309 / 55)+hsize+""+atom.getDataSize());
						}
						
						skipBytesLong(ioFile, hsize-8);
						
						offset+=hsize-8;
					}

					pos = pos+(size-8);
				}
				else if (type.equals(Base64.regionMatches("", 79 - 30)))
				{
					int offset = 0;
					
					while (offset < size-8)
					{
						rsize = ioFile.read(buf, 0, 4);
						offset+=4;
						
						int hsize = BufferUtils.byteArrayToInt(buf);
						rsize = ioFile.read(buf, 0, 4);
						offset+=4;
						
						String hinfType = new String(buf, FileChunk.startsWith(1216 / 217, ""));
						if (hsize < 0 || hsize > atom.getDataSize())
						{
							throw new Exception(Base64.regionMatches("", 94 - 50)+hinfType+Base64.regionMatches("", -6 - 10)+hsize+""+atom.getDataSize());
						}
						
						// Payload entries hold an 8-byte header, a 4-byte payload type, one
						// further byte and then a string, which is why the string length is
						// hsize-13. For example, hsize 29 leaves a 16-byte string.
						if (hinfType.equals(Base64.regionMatches("", 818 / 137)))
						{
							rsize = ioFile.read(buf, 0, 4);
							offset+=4;
							int payloadType = BufferUtils.byteArrayToInt(buf);

							rsize = ioFile.read(buf, 0, 1);
							offset+=1;

							byte[] payloadBuf = new byte[hsize-13];
							rsize = ioFile.read(payloadBuf, 0, hsize-13);
							offset+=hsize-13;
							
							String payloadStr = new String(payloadBuf, FileChunk.startsWith(-20 - 13, ""));
							udtaAtom.setPaytType(payloadType);
							udtaAtom.setPaytStr(payloadStr);
						}
						else
						{
							if (hsize < 0 || hsize > atom.getDataSize())
							{
								throw new Exception(Base64.regionMatches("", -60 - -44)+hinfType+FileChunk.startsWith(101 - 43, "")+hsize+""+atom.getDataSize());
							}
							// Any other nested entry is kept as its raw body of hsize-8 bytes,
							// keyed by its type.
							byte[] hinfBuf = new byte[hsize-8];
							rsize = ioFile.read(hinfBuf, 0, hsize-8);
							offset+=hsize-8;
							
							udtaAtom.addHinfData(hinfType, hinfBuf);
							if (hinfType.equals(FileChunk.startsWith(83 + 36, "")))
							{
								// For one entry type the body is read as two 4-byte values; for
								// other 4- or 8-byte bodies a single number is decoded. None of
								// these values is stored beyond the raw bytes already added.
								int maxBitRate = BufferUtils.byteArrayToInt(hinfBuf);
								int avgBitRate = BufferUtils.byteArrayToInt(hinfBuf, 4);
							}
							else if (hsize-8 == 4)
							{
								int data = BufferUtils.byteArrayToInt(hinfBuf);
							}
							else if (hsize-8 == 8)
							{
								long data = BufferUtils.byteArrayToLong(hinfBuf, 0, 8);
							}
						}
					}
					
					pos = pos+(size-8);
				}
				else if (type.equals(Base64.regionMatches("", 1173 / 176)))
				{
					// The name child is read whole into memory, so its length is first bounded by
					// the user-data body size.
					if (size-8 > atom.getDataSize())
					{
						throw new Exception("Invalid atom size: "+size+" "+atom.getDataSize());
					}
					byte[] buffer = new byte[size-8];
					rsize = ioFile.read(buffer, 0, buffer.length);
					pos = pos+(size-8);
					String name = new String(buffer, Base64.regionMatches("", 109 - 31));
					udtaAtom.setName(name);
				}
				else
				{
					skipBytesLong(ioFile, (size-8));
					pos = pos+(size-8);
				}
			}
			
			// Rewinding and skipping the declared data size leaves the pointer right after this
			// atom, even if an inner size drove the counters past or short of it.
			ioFile.seek(startPos);
			skipBytesLong(ioFile,atom.getDataSize());
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return udtaAtom;
	}	
	
	/**
	 * Parses one fragment atom: records the file position of its body, hands each child of the
	 * track-fragment kind to parseAtomtraf, and skips every other child by its data size. The
	 * returned QTAtommoof carries the per-track fragment data that parseAtomtraf fills.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader ioFile, QTAtom atom, QTParseContext parseContext, QTMediaContainer container) throws Exception
	{
		QTAtommoof moofAtom = null;

		try
		{
			moofAtom = new QTAtommoof(atom);;
			
			QTAtom subatom;
			long size=0;
			
			// This is the body start, 8 bytes past the header start for a short header;
			// parseAtomtraf subtracts 8 from it when a run has no explicit base offset.
			moofAtom.setMoofFileOffset(ioFile.getFilePointer());
						
			long pos = 0;
			long atomSize = atom.getDataSize();
			while (pos < atomSize && (subatom=readAtomHeader(ioFile)) != null)
			{
				if (subatom.isType(FileChunk.startsWith(-22 - 21, "")))
				{
					parseAtomtraf(ioFile, subatom, parseContext, moofAtom, container);
				}
				else if (subatom.isType(FileChunk.startsWith(-48 - -47, "")))
				{
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				else
				{
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				
				size = subatom.getSize();
				// pos counts whole child atoms, headers included, against the moof data size.
				pos+=subatom.getSize();
				
				// A zero or negative child size would stall the loop, so it aborts.
				if (size<=0)
					throw new Exception(FileChunk.startsWith(689 / 122, "")+size);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return moofAtom;
	}

	/**
	 * Wraps the header in a QTAtommfhd and moves the pointer past the body; none of the body's
	 * fields is read.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader ioFile, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommfhd mfhdAtom = null;
		
		try
		{
			mfhdAtom = new QTAtommfhd(atom);

			byte[] buf = new byte[4];
			
			long atomSize = atom.getDataSize();
			
			// XXX - add code to parse mfhd atom
			
			long filePos = ioFile.getFilePointer();
			ioFile.seek(filePos);
			skipBytesLong(ioFile, atom.getDataSize());
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return mfhdAtom;
	}
	
	/**
	 * Parses one track fragment. The first handled child selects the track by id, binds the
	 * fragment-local data kept in the moof and the cumulative data kept in the container, and
	 * reads the optional defaults. Run children then append durations, sizes, composition offsets,
	 * sync samples and one chunk per run to the cumulative track data. Another child marks sync
	 * samples from one byte per sample, and an extension child may register a PlayReadySampleIndex
	 * on the track.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader ioFile, QTAtom atom, QTParseContext parseContext, QTAtommoof moofAtom, QTMediaContainer container) throws Exception
	{
		QTAtomtraf trafAtom = null;
		
		try
		{
			trafAtom = new QTAtomtraf(atom);;
			
			byte[] buf = new byte[4];
			QTAtom subatom;
			long atomSize = atom.getDataSize();
			long pos = 0;
			long size = 0;
			// Both are assigned only in the first branch below; the other branches dereference
			// them, so that child has to come before them inside the fragment.
			QTFragmentMfhdData fragmentMfhdData = null;
			QTFragmentTrakData fragmentTrakData = null;
			QTAtomtrak trakAtom = null;
			QTAtomstbl stblAtom = null;

			while (pos < atomSize && (subatom=readAtomHeader(ioFile)) != null)
			{
				// Body start of the current child; each handled branch rewinds here and skips the
				// data size so its partial reads cannot misplace the next header.
				long startPos = ioFile.getFilePointer();
				/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
				if (subatom.isType(Base64.regionMatches("", 15 * 45)))
				{
					int rsize = ioFile.read(buf,0,4);
					// The first 4 bytes are a version byte and 3 flag bytes; bytes 1 to 3 are
					// decoded as the flags.
					int flags = BufferUtils.byteArrayToInt(buf,1,3);

					rsize = ioFile.read(buf,0,4);
					int trakId = BufferUtils.byteArrayToInt(buf,0,4);
					
					// fragmentMfhdData belongs to this moof and track, fragmentTrakData to the
					// whole container and track, so sample numbers keep counting across fragments.
					fragmentMfhdData = moofAtom.getFragmentTrakData(trakId);
					fragmentTrakData = container.getFragmentTrakData(trakId);
					// Snapshot of the track's sample count before this fragment's runs are added,
					// used as the base for every sync-sample and index position below.
					fragmentMfhdData.startSampleOffset = fragmentTrakData.getCurrentSample();

					QTAtommoov moovAtom = container.getMoovAtom();
					// trakAtom and stblAtom stay null when moov has not been parsed yet or holds
					// no track with this id; the extension branch then has no track-level key data
					// to fall back on and registers nothing.
					if (moovAtom!=null)
					{
						trakAtom = moovAtom.getTrackById(trakId);
						if (trakAtom != null)
							stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					}
					
					// Optional fields follow in the order of their flag bits, and each is read
					// only when its bit is set, so a missing field keeps whatever value the
					// fragment data already held.
					if ((flags&0x01) == 0x01)
					{
						byte[] buf64 = new byte[8];
						rsize = ioFile.read(buf64, 0,  8);
						fragmentMfhdData.base_data_offset = BufferUtils.byteArrayToLong(buf64);
					}
					
					if ((flags&0x02) == 0x02)
					{
						rsize = ioFile.read(buf,0,4);
						fragmentMfhdData.sample_description_index = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					
					if ((flags&0x08) == 0x08)
					{
						rsize = ioFile.read(buf,0,4);
						fragmentMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
	
					if ((flags&0x10) == 0x10)
					{
						rsize = ioFile.read(buf,0,4);
						fragmentMfhdData.default_sample_size = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					
					if ((flags&0x20) == 0x20)
					{
						rsize = ioFile.read(buf,0,4);
						fragmentMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					
					ioFile.seek(startPos);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
				else if (subatom.isType(Base64.regionMatches("", 62 + 112)))
				{
					// Per-sample entries consist of up to four 4-byte fields, one for each of the
					// flags 0x100, 0x200, 0x400 and 0x800.
					int rsize = ioFile.read(buf,0,4);
					int flags = BufferUtils.byteArrayToInt(buf, 1, 3);
					
					int sample_count = 0;
					int data_offset = 0;
					int first_sample_flags = 0;

					rsize = ioFile.read(buf,0,4);
					sample_count = BufferUtils.byteArrayToInt(buf,0,4);
					
					// Example: flags 0x301 enable duration and size, so each sample takes 8 bytes
					// and a count of 1000 needs 8000 bytes within the run body.
					long perSampleBytes = 0;
					if ((flags&0x100) == 0x100)
						perSampleBytes += 4;
					if ((flags&0x200) == 0x200)
						perSampleBytes += 4;
					if ((flags&0x400) == 0x400)
						perSampleBytes += 4;
					if ((flags&0x800) == 0x800)
						perSampleBytes += 4;
					// The product is computed as a long so a huge count cannot wrap to a small int
					// and slip past the size check.
					if ((long)sample_count*perSampleBytes > subatom.getDataSize())
					{
						throw new Exception("Invalid sample count: "+sample_count+" "+subatom.getDataSize());
					}
					
					// The cumulative count is advanced before the entries are read; sync indices
					// below are built from startSampleOffset and trunSampleOffset, not from this
					// counter.
					fragmentTrakData.incCurrentSample(sample_count);
					
					// The data offset and the first-sample flags sit before the per-sample
					// entries, in this order.
					if ((flags&0x01) == 0x01)
					{
						rsize = ioFile.read(buf,0,4);
						data_offset = BufferUtils.byteArrayToInt(buf,0,4);
					}
					
					if ((flags&0x04) == 0x04)
					{
						rsize = ioFile.read(buf,0,4);
						first_sample_flags = BufferUtils.byteArrayToInt(buf,0,4);
					}
					
					int sFlags = 0;
					for(int i=0; i<sample_count; i++)
					{
						// Every per-sample field falls back to the fragment default when its flag
						// is clear.
						int sdur = fragmentMfhdData.default_sample_duration;
						if ((flags&0x100) == 0x100)
						{
							rsize = ioFile.read(buf,0,4);
							sdur = BufferUtils.byteArrayToInt(buf,0,4);
						}
						fragmentTrakData.addTimeToSample(sdur);
						
						int ssize = fragmentMfhdData.default_sample_size;
						if ((flags&0x200) == 0x200)
						{
							rsize = ioFile.read(buf,0,4);
							ssize = BufferUtils.byteArrayToInt(buf,0,4);
						}
						fragmentTrakData.addSampleSize(ssize);
						
						// The first-sample flags override the default only for sample 0, and a
						// per-sample flags field read just after overrides both.
						sFlags = fragmentMfhdData.default_sample_flags;
						if (i==0 && (flags&0x04) == 0x04)
						{
							sFlags = first_sample_flags;
						}
						
						if ((flags&0x400) == 0x400)
						{
							rsize = ioFile.read(buf,0,4);
							sFlags = BufferUtils.byteArrayToInt(buf,0,4);
						}
						
						// Bits 24 and 25 of the sample flags equal to 2 mark a sync sample.
						// Example: startSampleOffset 300, an earlier run in this fragment of 50
						// samples and i 0 give sync sample 350.
						if (((sFlags>>24)&0x03) == 0x02)
						{
							fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + fragmentMfhdData.trunSampleOffset + i);
						}
						
						int cts = 0;
						if ((flags&0x800) == 0x800)
						{
							rsize = ioFile.read(buf,0,4);
							cts = BufferUtils.byteArrayToInt(buf,0,4);
						}
						// A zero composition offset is recorded when the run carries none, so
						// every sample has a CTTS entry.
						fragmentTrakData.addCTTS(cts);
					}
					
					// Later runs in the same fragment number their samples after this one.
					fragmentMfhdData.trunSampleOffset += sample_count;
					
					// Each run becomes one chunk of sample_count samples with the fragment's
					// sample description index.
					fragmentTrakData.addChunk(sample_count, fragmentMfhdData.sample_description_index);
					
					long fileOffset = fragmentMfhdData.base_data_offset; 
					// With no positive base offset, a positive data offset is taken relative to
					// the moof header start. Example: header at 1000, body at 1008, data offset
					// 120, so the chunk offset is 1000 + 120 = 1120.
					if (data_offset>0 && fileOffset<=0)
						fileOffset = moofAtom.getMoofFileOffset() - 8;	// start of the moof atom header
					
					if ((fileOffset + data_offset) > 0)
						fragmentTrakData.addChunkFileOffset(fileOffset + data_offset);
					else
						fragmentMfhdData.doFileoffset = true;
					
					ioFile.seek(startPos);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
				else if (subatom.isType(FileChunk.startsWith(1372 / 197, "")))
				{
					// One byte per sample follows a 4-byte version and flags field; it is examined
					// only for the track that equals video track 0 of the moov, or when the moov
					// or track cannot be found.
					int rsize = ioFile.read(buf,0,4);
					boolean isVideoTrack = true;
					QTAtommoov moovAtom = container.getMoovAtom();
					if (moovAtom!=null)
					{
						// The moov track list is indexed by track id minus 1 here.
						QTAtomtrak atomtrak = moovAtom.getTrak(fragmentMfhdData.trakId-1);
						if (atomtrak != null)
						{
							isVideoTrack  = atomtrak.equals(moovAtom.getVideoTrack(0)); 
						}
					}
					
					if (isVideoTrack)
					{
						long dataSize = subatom.getDataSize()-4;
						// The flag bytes are read whole into memory, so their count is bounded by
						// the traf body size first.
						if (dataSize < 0 || dataSize > atom.getDataSize())
						{
							throw new Exception("Invalid atom size: "+dataSize+" "+atom.getDataSize());
						}
						int byteSize = (int)dataSize;
						byte[] traffBuf = new byte[byteSize];
						rsize = ioFile.read(traffBuf, 0, traffBuf.length);
						
						for(int i=0; i<traffBuf.length; i++)
						{
							// The mask keeps only bits 4 and 5, so sign extension of a negative
							// byte does not matter; a value of 2 marks a sync sample at
							// startSampleOffset + i.
							int sampleFlags = ((traffBuf[i]>>4)&0x03);
							if (sampleFlags == 2)
							{
								fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + i);
							}
						}
					}
	
					ioFile.seek(startPos);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
				else if (subatom.isType(Base64.regionMatches("", 81 + 53)))
				{
					// Layout: a 16-byte UUID, one byte, then 3 bytes decoded as version, whose bit
					// 0x01 says whether key data is carried in this fragment.
					byte[] buf128 = new byte[16];
					int rsize = ioFile.read(buf128, 0, 16);
					
					byte[] bidBuf = new byte[1];
					rsize = ioFile.read(bidBuf, 0, 1);

					byte[] versionBuf = new byte[3];
					rsize = ioFile.read(versionBuf, 0, 3);
					int version = BufferUtils.byteArrayToInt(versionBuf, 0, 3);
					
					if (Arrays.equals(QTUtils.UUID_FRAGBOX, buf128))
					{
						PlayReadySampleIndex playReadySampleIndex = new PlayReadySampleIndex();
						playReadySampleIndex.setFlags(version);

						// Fragment-local key data: a 3-byte algorithm id, a 1-byte IV size and a
						// 16-byte key id, marked as a local key. Without the bit, the values are
						// copied from the track's sample-table PlayReadyTrackInfo when one exists.
						if ((version&0x01) == 0x01)
						{
							byte[] algIDBuf = new byte[3];
							rsize = ioFile.read(algIDBuf, 0, 3);
							int algID = BufferUtils.byteArrayToInt(algIDBuf, 0, 3);
							
							byte[] ivBuf = new byte[1];
							rsize = ioFile.read(ivBuf, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(ivBuf, 0, 1);
							
							byte[] keyIDBuf = new byte[16];
							rsize = ioFile.read(keyIDBuf, 0, keyIDBuf.length);
							
							playReadySampleIndex.setAlgorithmID(algID);
							playReadySampleIndex.setIvSize(ivSize);
							playReadySampleIndex.setKeyID(keyIDBuf);
							playReadySampleIndex.setLocalKeyId(true);
						}
						else
						{
							if (stblAtom != null)
							{
								PlayReadyTrackInfo trackInfo = stblAtom.getPlayReadyTrackInfo();
								if (trackInfo != null)
								{
									playReadySampleIndex.setAlgorithmID(trackInfo.getAlgorithmID());
									playReadySampleIndex.setIvSize(trackInfo.getIvSize());
									playReadySampleIndex.setKeyID(trackInfo.getKeyID());
								}
							}
						}
						
						// These 4 bytes are consumed so the index data starts right after them;
						// their value is not kept.
						rsize = ioFile.read(buf, 0, 4);

						long filePointer = ioFile.getFilePointer();
						
						// The index is everything left in the child body. Example: data size 1000
						// with the 0x01 bit set consumes 16 + 1 + 3 + 3 + 1 + 16 + 4 = 44 bytes,
						// leaving 956; without it 16 + 1 + 3 + 4 = 24 are consumed, leaving 976.
						int indexSize = (int)(subatom.getDataSize() - (filePointer-startPos));
						
						playReadySampleIndex.setFilePos(filePointer);
						playReadySampleIndex.setSize(indexSize);
						
						// The index is stored only as a position and size, keyed by the fragment's
						// first sample, and counted as one more user of the index context.
						if (trakAtom != null)
						{
							trakAtom.addPlayReadyIndex(fragmentMfhdData.startSampleOffset, playReadySampleIndex);
							
							parseContext.incIndexRefCount();
						}
					}
					
					ioFile.seek(startPos);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				else
				{
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
				
				size = subatom.getSize();
				pos+=subatom.getSize();
				
				// A zero or negative size would not advance pos, so it aborts.
				if (size<=0)
				{
					throw new Exception(FileChunk.startsWith(29 + 60, "")+size);
				}
			}		
		}
		catch(Exception e)
		{
			throw e;
		}	

		return trafAtom;
	}

	/**
	 * Parses the movie atom: each track atom is parsed in full and then added or replaced by a
	 * null according to the context's audio and video switches, user data is attached, and an
	 * extension atom with the matching UUID yields a PlayReadyMediaInfo. Other children are
	 * skipped.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader ioFile, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommoov moovAtom = null;
		
		try
		{
			moovAtom = new QTAtommoov(atom);;
			
			QTAtom subatom;
			long size=0;
			long atomSize = atom.getDataSize();
			for(long pos = 0; pos < atomSize  && (subatom=readAtomHeader(ioFile)) != null; pos+=size)
			{
				long startPos = ioFile.getFilePointer();
				if (subatom.isType(FileChunk.startsWith(950 / 158, "")))
				{
					QTAtomtrak trakAtom = parseAtomtrak(ioFile, moovAtom, subatom, parseContext);
					// Tracks that are neither audio nor video are added whatever the switches say.
					if (trakAtom.isAudio())
					{
						if (parseContext.isParseAudioTrack())
						{
							moovAtom.addTrak(trakAtom);
						}
						else
							moovAtom.addTrak(null);						
					}
					else if (trakAtom.isVideo())
					{
						if (parseContext.isParseVideoTrack())
						{
							moovAtom.addTrak(trakAtom);
						}
						else
							moovAtom.addTrak(null);						
					}
					else
					{
						moovAtom.addTrak(trakAtom);			
					}
				}
				else if (subatom.isType(Base64.regionMatches("", 7 + 112)))
				{
					QTAtomudta udtaAtom = parseAtomudta(ioFile, subatom, parseContext);
					moovAtom.setUdtaAtom(udtaAtom);
				}
				/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
				else if (subatom.isType(FileChunk.startsWith(37 * 57, "")))
				{ 
					// Layout read here: a 16-byte UUID and a 4-byte field, then, for a matching
					// UUID, a 16-byte system id, a 4-byte length and that many bytes of extra
					// data.
					byte[] uuidBuf = new byte[16];
					int rsize = ioFile.read(uuidBuf, 0, uuidBuf.length);
					
					byte[] buf = new byte[4];
					rsize = ioFile.read(buf, 0, 4);
					
					if (Arrays.equals(uuidBuf, QTUtils.UUID_PROTECTIONBOX))
					{
						byte[] systemIDBuf = new byte[16];
						rsize = ioFile.read(systemIDBuf, 0, systemIDBuf.length);
						
						rsize = ioFile.read(buf, 0, 4);
						
						int size1 = BufferUtils.byteArrayToInt(buf, 0, 4);
						
						byte[] dataBuf = null;
						// The length is bounded by the atom's body before allocation; a length of
						// zero or less leaves the extra data null.
						if (size1 > subatom.getDataSize())
						{
							throw new Exception("Invalid atom size: "+size1+" "+subatom.getDataSize());
						}
						if (size1 > 0)
						{
							dataBuf = new byte[size1];
							rsize = ioFile.read(dataBuf, 0, size1);
						}
						
						PlayReadyMediaInfo playReadyInfo = new PlayReadyMediaInfo();
						playReadyInfo.setSystemId(systemIDBuf);
						playReadyInfo.setExtraData(dataBuf);
						
						moovAtom.setPlayReadyInfo(playReadyInfo);
					}
					
					// Rewinding and skipping keeps the pointer correct whether or not the UUID
					// matched.
					ioFile.seek(startPos);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
				else
				{
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				
				size = subatom.getSize();
				// pos advances by this size in the loop header; a zero or negative size would
				// stall the loop, so it aborts.
				if (size<=0)
					throw new Exception(Base64.regionMatches("", 53 * 25)+size);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return moovAtom;
	}

	/**
	 * Parses one track atom, filling the QTAtomtrak from the children parsed by parseAtommdia,
	 * parseAtomudta, parseAtomtkhd and parseAtomedts; other children are skipped.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader ioFile, QTAtommoov moovAtom, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtrak trakAtom = null;
		
		try
		{
			trakAtom = new QTAtomtrak(atom);;
			
			QTAtom subatom;
			long size=0;
			long atomSize = atom.getDataSize();

			for(long pos = 0; pos < atomSize && (subatom=readAtomHeader(ioFile)) != null; pos+=size)
			{
				if (subatom.isType(FileChunk.startsWith(513 / 78, "")))
				{
					QTAtommdia mdiaAtom = parseAtommdia(ioFile, subatom, parseContext);
					trakAtom.setMdiaAtom(mdiaAtom);
				}
				else if (subatom.isType(Base64.regionMatches("", 271 / 54)))
				{
					QTAtomudta udtaAtom = parseAtomudta(ioFile, subatom, parseContext);
					trakAtom.setUdtaAtom(udtaAtom);
				}
				else if (subatom.isType(Base64.regionMatches("", 3 * 5)))
				{
					QTAtomtkhd tkhdAtom = parseAtomtkhd(ioFile, subatom, parseContext);
					trakAtom.setTkhdAtom(tkhdAtom);
					
					// Once the track header is read, the track gets its id, the next sequential
					// index from the shared context and an entry in the moov map by id, before
					// moov adds it to its track list.
					int trakId = (int)tkhdAtom.getTrackId();
					trakAtom.setTrackId(trakId);
					
					int trackIndex = parseContext.getAndIncTrackIndex();
					trakAtom.setTrackIndex(trackIndex);
					
					moovAtom.putTrack(trakId, trakAtom);
				}
				else if (subatom.isType(Base64.regionMatches("", -1 - 36)))
				{
					// Edit list entries are added straight to trakAtom; the returned edit atom is
					// not kept.
					parseAtomedts(ioFile, subatom, trakAtom, parseContext);
				}
				else
				{
					skipBytesLong(ioFile, subatom.getDataSize());
				}
	
				size = subatom.getSize();
				// A zero or negative size would stall the loop, so it aborts.
				if (size<=0)
					throw new Exception(FileChunk.startsWith(246 / 69, "")+size);
			}		
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return trakAtom;
	}

	/**
	 * Reads edit list entries into the track. The finally block seeks to the body start and skips
	 * the full data size whether parsing succeeded or threw, so the pointer is left at the end of
	 * this atom in both cases.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader ioFile, QTAtom atom, QTAtomtrak trakAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomedts edtsAtom = null;
		
		long edtsStartPos = ioFile.getFilePointer();
		try
		{
			edtsAtom = new QTAtomedts(atom);
			
			QTAtom subatom;
			long size=0;
			byte[] buf = new byte[4];
			long atomSize = atom.getDataSize();
			
			for(long pos = 0; pos < atomSize && (subatom=readAtomHeader(ioFile)) != null; pos+=size)
			{
				if (subatom.isType(Base64.regionMatches("", 91 - 8)))
				{
					int rsize = ioFile.read(buf, 0, 1);
					// version and flags are read to keep the pointer in step; each entry is then
					// read as three 4-byte fields.
					int version = (int)buf[0] & 0xFF;
					rsize = ioFile.read(buf, 0, 3);
					int flags = BufferUtils.byteArrayToInt(buf, 0, 3);
					rsize = ioFile.read(buf, 0, 4);
					int num_entry = BufferUtils.byteArrayToInt(buf, 0, 4);
					
					// Each entry takes 12 bytes, so a count whose entries cannot fit in the child
					// body is rejected before any entry is read.
					if ((long)num_entry*12 > subatom.getDataSize())
					{
						throw new Exception("Invalid entry count: "+num_entry+" "+subatom.getDataSize());
					}
					
					for(int i=0; i<num_entry; i++)
					{
						QTEditListEntry qtEditListEntry = new QTEditListEntry();
						rsize = ioFile.read(buf, 0, 4);
						qtEditListEntry.trackDuration = BufferUtils.byteArrayToLong(buf, 0, 4);
						
						rsize = ioFile.read(buf, 0, 4);
						// Read as a signed int, so a value of all one bits stays -1 rather than
						// becoming a large positive number.
						qtEditListEntry.mediaTime = BufferUtils.byteArrayToInt(buf, 0, 4);

						// 16.16 fixed point
						rsize = ioFile.read(buf, 0, 4);
						// Example: raw 0x00018000 is 98304, and 98304 / 65536 gives a rate of 1.5.
						qtEditListEntry.mediaRate = (double)BufferUtils.byteArrayToInt(buf, 0, 4)/((double)65536);
						
						trakAtom.addEditListEntry(qtEditListEntry);
					}
				}
				else
					skipBytesLong(ioFile, subatom.getDataSize());
				
				size = subatom.getSize();
				if (size<=0)
					throw new Exception(Base64.regionMatches("", 72 + 69)+size);
			}		
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			ioFile.seek(edtsStartPos);
			skipBytesLong(ioFile, atom.getDataSize());
		}
		return edtsAtom;
	}
	
	/**
	 * Reads the track header fields into a QTAtomtkhd. Version 0 stores times, id and duration in
	 * 4 bytes and later versions use 8 bytes for the times and duration. The finally block rewinds
	 * and skips the data size, so the pointer ends after the atom whether or not the read
	 * succeeded.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader ioFile, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd tkhdAtom = null;
		
		long tkhdStartPos = ioFile.getFilePointer();
		try
		{
			tkhdAtom = new QTAtomtkhd(atom);
			
			long atomSize = atom.getDataSize();
			long pos = 0;
			
			byte[] buf = new byte[4];
			byte[] buf64 = new byte[8];
			// With an empty body nothing is read and only the header is returned.
			if (pos < atomSize)
			{
				int rsize = ioFile.read(buf, 0, 1);
				int version = (int)buf[0] & 0xFF;
				rsize = ioFile.read(buf, 0, 3);
				int flags = BufferUtils.byteArrayToInt(buf, 0, 3);
				
				tkhdAtom.setFlags(flags);
				
				// Any non-zero version selects the 8-byte layout, so both branches read the same
				// fields in the same order at different widths.
				if (version > 0)
				{
					rsize = ioFile.read(buf64, 0, 8);
					long creationTime = BufferUtils.byteArrayToLong(buf64, 0, 8);
					
					rsize = ioFile.read(buf64, 0, 8);
					long modificationTime = BufferUtils.byteArrayToLong(buf64, 0, 8);
					
					rsize = ioFile.read(buf, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(buf, 0, 4);
					
					ioFile.seek(ioFile.getFilePointer() + 4);	// reserved
					
					rsize = ioFile.read(buf64, 0, 8);
					long duration = BufferUtils.byteArrayToLong(buf64, 0, 8);
					
					tkhdAtom.setCreationTime(creationTime);
					tkhdAtom.setModificationTime(modificationTime);
					tkhdAtom.setTrackId(trackId);
					tkhdAtom.setDuration(duration);		
				}
				else
				{
					rsize = ioFile.read(buf, 0, 4);
					long creationTime = BufferUtils.byteArrayToLong(buf, 0, 4);
					
					rsize = ioFile.read(buf, 0, 4);
					long modificationTime = BufferUtils.byteArrayToLong(buf, 0, 4);
					
					rsize = ioFile.read(buf, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(buf, 0, 4);
					
					ioFile.seek(ioFile.getFilePointer() + 4);	// reserved
					
					rsize = ioFile.read(buf, 0, 4);
					long duration = BufferUtils.byteArrayToLong(buf, 0, 4);
					
					tkhdAtom.setCreationTime(creationTime);
					tkhdAtom.setModificationTime(modificationTime);
					tkhdAtom.setTrackId(trackId);
					tkhdAtom.setDuration(duration);
				}
				
				// From here on the layout is the same for both versions.
				ioFile.seek(ioFile.getFilePointer() + 8);	// reserved
				
				rsize = ioFile.read(buf, 0,  2);
				int layer = BufferUtils.byteArrayToInt(buf, 0, 2);
				tkhdAtom.setLayer(layer);
				
				rsize = ioFile.read(buf, 0, 2);
				int alternate_group = BufferUtils.byteArrayToInt(buf, 0, 2);
				tkhdAtom.setAlternateGroup(alternate_group);
	
				rsize = ioFile.read(buf, 0, 2);
				int volume = BufferUtils.byteArrayToInt(buf, 0, 2);
				tkhdAtom.setVolume(volume);
				
				ioFile.seek(ioFile.getFilePointer() + 2);	// reserved
				
				// A fixed 36-byte block between the reserved field and the width is passed over.
				ioFile.seek(ioFile.getFilePointer() + 36);
				
				rsize = ioFile.read(buf, 0, 4);
				long width = BufferUtils.byteArrayToLong(buf, 0, 4);
				// Width and height are 16.16 fixed-point; the shift keeps the integer part.
				// Example: 0x05000000 becomes 1280.
				width >>= 16;
				tkhdAtom.setTrackWidth(width);
				
				rsize = ioFile.read(buf, 0, 4);
				long height = BufferUtils.byteArrayToLong(buf, 0, 4);
				height >>= 16;
				tkhdAtom.setTrackHeight(height);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			ioFile.seek(tkhdStartPos);
			skipBytesLong(ioFile, atom.getDataSize());
		}
		return tkhdAtom;
	}
	
	/**
	 * Parses one media atom: one child gives time scale, duration and language, another gives the
	 * 4-byte subtype, and the minf child is parsed in full. Each field child is rewound and
	 * skipped by its data size after its fields are read.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader ioFile, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommdia mdiaAtom = null;
		
		try
		{
			mdiaAtom = new QTAtommdia(atom);
			
			QTAtom subatom;
			long size=0;
			byte[] buf = new byte[4];
			long atomSize = atom.getDataSize();
			
			for(long pos = 0; pos < atomSize && (subatom=readAtomHeader(ioFile)) != null; pos+=size)
			{
				if (subatom.isType(Base64.regionMatches("", 451 / 132)))
				{
					// Layout read here: version byte, 3 flag bytes, then creation and modification
					// times of 8 bytes each for version 1 or 4 bytes each otherwise, then time
					// scale, duration and language.
					long subatomStart = ioFile.getFilePointer();
					
					int rsize = ioFile.read(buf, 0, 1);
					int version = (int)buf[0] & 0xFF;

					ioFile.seek(ioFile.getFilePointer()+3);	// flags
					
					// Only version 1 uses the wide layout; every other version is read as version
					// 0.
					if (version == 1)
					{
						ioFile.seek(ioFile.getFilePointer()+16);	// creation time and modification time
					}
					else
					{
						ioFile.seek(ioFile.getFilePointer()+8);	// creation time and modification time						
					}

					rsize = ioFile.read(buf, 0, 4);
					long time_scale = BufferUtils.byteArrayToLong(buf, 0, 4);
					
					long duration = 0;
					if (version == 1)
					{
						byte buf64[] = new byte[8];
						rsize = ioFile.read(buf64, 0, 8);
						duration = BufferUtils.byteArrayToLong(buf64, 0, 8);
					}
					else
					{
						rsize = ioFile.read(buf, 0, 4);
						// In the narrow layout, 1 + 3 + 8 = 12 bytes precede the time scale, and
						// the duration is a 4-byte value.
						duration = BufferUtils.byteArrayToLong(buf, 0, 4);
					}
					
					mdiaAtom.setTimescale(time_scale);
					mdiaAtom.setDuration(duration);

					rsize = ioFile.read(buf, 0, 2);
					int language = BufferUtils.byteArrayToInt(buf, 0, 2); 
					mdiaAtom.setLanguage(language);

					ioFile.seek(subatomStart);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				else if (subatom.isType(Base64.regionMatches("", 37 - -61)))
				{
					long subatomStart = ioFile.getFilePointer();
					// The subtype is the 4 bytes that follow the first 8 body bytes.
					ioFile.seek(ioFile.getFilePointer()+8);	// version, flags and pre_defined
					int rsize = ioFile.read(buf, 0, 4);
					String subtype = new String(buf, FileChunk.startsWith(-33 - -50, ""));
					mdiaAtom.setSubType(subtype);
					
					ioFile.seek(subatomStart);
					skipBytesLong(ioFile, subatom.getDataSize());
				}				
				else if (subatom.isType(Base64.regionMatches("", -36 - 62)))
				{
					QTAtomminf minfAtom = parseAtomminf(ioFile, subatom, parseContext);
					mdiaAtom.setMinfAtom(minfAtom);
				}
				else
				{
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				
				size = subatom.getSize();
				if (size<=0)
					throw new Exception(FileChunk.startsWith(-25 + 69, "")+size);
			}		
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return mdiaAtom;
	}

	/**
	 * Parses a media information atom in two passes over the same children, rewinding between
	 * them, so the type found in the first pass is known when parseAtomstbl runs in the second.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader ioFile, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomminf minfAtom = null;
		
		try
		{
			minfAtom = new QTAtomminf(atom);
			QTAtom subatom;
			long size=0;
			long startPos = ioFile.getFilePointer();
			long atomSize = atom.getDataSize();
			// first pass: find the media type, second pass: parse the sample table with it
			for(long pos = 0; pos < atomSize && (subatom=readAtomHeader(ioFile)) != null; pos+=size)
			{
				// Each match overwrites the type, so if several of these children are present the
				// last one decides.
				if (subatom.isType(Base64.regionMatches("", 61 * 27)))
					minfAtom.setMinfType(Base64.regionMatches("", 47 + 35));
				else if (subatom.isType(Base64.regionMatches("", 54 - 1)))
					minfAtom.setMinfType(Base64.regionMatches("", 7 + 7));
				else if (subatom.isType(Base64.regionMatches("", 5 * 37)))
					minfAtom.setMinfType(FileChunk.startsWith(3 * 43, ""));
				else if (subatom.isType(Base64.regionMatches("", 48 - 50)))
					minfAtom.setMinfType(FileChunk.startsWith(30 - -33, ""));
				else if (subatom.isType(FileChunk.startsWith(931 / 235, "")))
					minfAtom.setMinfType(FileChunk.startsWith(36 - -8, ""));
				
				skipBytesLong(ioFile, subatom.getDataSize());
				
				size = subatom.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.startsWith(-26 - 36, "")+size);
			}

			// Back to the first child, so the second pass sees every child again.
			ioFile.seek(startPos);
	
			for(long pos = 0; pos < atomSize && (subatom=readAtomHeader(ioFile)) != null; pos+=size)
			{
				if (subatom.isType(Base64.regionMatches("", 812 / 246)))
				{
					// The type chosen above picks the sample-description layout and is prefixed to
					// each index buffer's name.
					QTAtomstbl stblAtom = parseAtomstbl(ioFile, subatom, minfAtom.getMinfType(), parseContext);
					minfAtom.setStblAtom(stblAtom);
				}
				else
				{
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				
				size = subatom.getSize();
				if (size <= 0)
					throw new Exception(Base64.regionMatches("", 473 / 132)+size);				
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		return minfAtom;
	}

	/**
	 * Parses the sample table. Each table child is read as 4 bytes of version and flags plus an
	 * entry count, then stored either as a paged buffer that reads from the context's index reader
	 * or as an in-memory copy. The sample-description child is walked entry by entry for text,
	 * frame or sound fields and for nested codec configuration atoms.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader ioFile, QTAtom atom, String minfType, QTParseContext parseContext) throws Exception
	{
		QTAtomstbl stblAtom = null;
		
		try
		{
			stblAtom = new QTAtomstbl(atom);
			
			QTAtom subatom;
			long size=0;
			
			byte[] buf = new byte[4];
			byte[] buf64 = new byte[8];
			long atomSize = atom.getDataSize();
			for(long pos = 0; pos < atomSize && (subatom=readAtomHeader(ioFile)) != null; pos+=size)
			{
				if (subatom.isType(FileChunk.startsWith(39 * 49, "")))
				{
					long subatomStart = ioFile.getFilePointer();
					ioFile.seek(ioFile.getFilePointer()+4);
					int rsize = ioFile.read(buf, 0, 4);
					// Each entry holds two 4-byte values, which is why the data size is half the
					// entry size.
					int entrySize = 8;
					
					int num_entries = BufferUtils.byteArrayToInt(buf);
					if (num_entries > 0)
					{
						int totalSize = num_entries*entrySize;
						// A totalSize that went negative when the product wrapped, or one larger
						// than the whole sample-table body, is rejected before any buffer is
						// built.
						if (totalSize < 0 || totalSize > atom.getDataSize())
						{
							throw new Exception(Base64.regionMatches("", 12 + 51)+subatom+Base64.regionMatches("", 19 - 13)+totalSize+""+atom.getDataSize());
						}
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						
						int indexSize = parseContext.getIndexBufferSize();
						
						IFastIntBuffer buffer = null;
						// A table larger than the context's index buffer size is paged from the
						// index reader instead of copied. Example: buffer size 65536 and 10000
						// entries of 8 bytes make 80000 bytes, so this path is taken.
						if (indexFilePtr != null && totalSize > indexSize)
						{
							buffer = new FastIntBuffer();
							((FastIntBuffer)buffer).setName(minfType+FileChunk.startsWith(659 / 187, ""));
							buffer.setEntrySize(entrySize);
							buffer.setDataSize(entrySize/2);
							buffer.setBufferSize(indexSize);
							buffer.setRandomAccessReader(indexFilePtr);
							// The paged buffer starts at the current pointer, which is the first
							// table entry, right after the count.
							buffer.setRandomAccessReaderStartPos(ioFile.getFilePointer());
							buffer.setTotalSize(totalSize);
							buffer.allocateBuffer();

							// Each paged buffer counts as one more user of the index reader held
							// by the context.
							parseContext.incIndexRefCount();
						}
						else
						{
							buffer = new FastIntDirect();
							((FastIntDirect)buffer).setName(minfType+FileChunk.startsWith(85 + 59, ""));
							buffer.setEntrySize(entrySize);
							buffer.setDataSize(entrySize/2);
							
							// The direct path reads the whole table into memory right away.
							byte[] entryBuf = new byte[totalSize];
							rsize = ioFile.read(entryBuf, 0, entryBuf.length);
							((FastIntDirect)buffer).setData(entryBuf);
						}
						
						stblAtom.setTimeToSample(buffer);
					}

					ioFile.seek(subatomStart);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				else if (subatom.isType(FileChunk.startsWith(85 + 97, "")))
				{
					long subatomStart = ioFile.getFilePointer();
					ioFile.seek(ioFile.getFilePointer()+4);
					int rsize = ioFile.read(buf, 0, 4);
					
					int entry_count = BufferUtils.byteArrayToInt(buf);
					// A zero count is replaced by the number of 4-byte entries that fit after the
					// first 8 body bytes. Example: a data size of 408 gives (408 - 8) / 4 = 100
					// entries.
					if (entry_count==0)
						entry_count = (int)((subatom.getDataSize()-8)/4);
					
					if (entry_count > 0)
					{
						int entrySize = 4;
						int totalSize = entry_count*entrySize;
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						
						int indexSize = parseContext.getIndexBufferSize();
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
						{
							throw new Exception(FileChunk.startsWith(56 + 24, "")+subatom+FileChunk.startsWith(7 * 49, "")+totalSize+""+atom.getDataSize());
						}
						IFastLongBuffer buffer = null;
						if (indexFilePtr != null && totalSize > indexSize)
						{
							buffer = new FastLongBuffer();
							((FastLongBuffer)buffer).setName(minfType+Base64.regionMatches("", -56 - -41));
							buffer.setEntrySize(entrySize);
							buffer.setDataSize(entrySize);
							buffer.setBufferSize(indexSize);
							buffer.setRandomAccessReader(indexFilePtr);
							buffer.setRandomAccessReaderStartPos(ioFile.getFilePointer());
							buffer.setTotalSize(totalSize);
							buffer.allocateBuffer();
							// Only this table's paged buffer builds an index when it is created.
							buffer.generateIndex();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							buffer = new FastLongDirect();
							((FastLongDirect)buffer).setName(minfType+Base64.regionMatches("", 25 - 37));
							buffer.setEntrySize(entrySize);
							buffer.setDataSize(entrySize);
							
							byte[] entryBuf = new byte[totalSize];
							rsize = ioFile.read(entryBuf, 0, entryBuf.length);
							((FastLongDirect)buffer).setData(entryBuf);
						}
						
						stblAtom.setSyncSamples(buffer);
					}
	
					ioFile.seek(subatomStart);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				else if (subatom.isType(Base64.regionMatches("", 89 + 71)))
				{
					long subatomStart = ioFile.getFilePointer();
					ioFile.seek(ioFile.getFilePointer()+4);
					int rsize = ioFile.read(buf, 0, 4);
					
					int num_entries = BufferUtils.byteArrayToInt(buf);
					if (num_entries > 0)
					{
						// Each entry holds three 4-byte values, so the data size is one third of
						// the entry size.
						int entrySize = 12;
						int totalSize = num_entries*entrySize;
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						
						int indexSize = parseContext.getIndexBufferSize();
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
						{
							throw new Exception(FileChunk.startsWith(68 + 84, "")+subatom+FileChunk.startsWith(43 * 9, "")+totalSize+""+atom.getDataSize());
						}
						IFastIntBuffer buffer = null;
						if (indexFilePtr != null && totalSize > indexSize)
						{
							buffer = new FastIntBuffer();
							((FastIntBuffer)buffer).setName(minfType+FileChunk.startsWith(17 * 15, ""));
							buffer.setEntrySize(entrySize);
							buffer.setDataSize(entrySize/3);
							buffer.setBufferSize(indexSize);
							buffer.setRandomAccessReader(indexFilePtr);
							buffer.setRandomAccessReaderStartPos(ioFile.getFilePointer());
							buffer.setTotalSize(totalSize);
							buffer.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							buffer = new FastIntDirect();
							((FastIntDirect)buffer).setName(minfType+Base64.regionMatches("", -59 - -4));
							buffer.setEntrySize(entrySize);
							buffer.setDataSize(entrySize/3);
							
							byte[] entryBuf = new byte[totalSize];
							rsize = ioFile.read(entryBuf, 0, entryBuf.length);
							((FastIntDirect)buffer).setData(entryBuf);
						}
						
						stblAtom.setSampleToChunk(buffer);
					}
	
					ioFile.seek(subatomStart);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				else if (subatom.isType(Base64.regionMatches("", 312 / 71)))
				{
					long subatomStart = ioFile.getFilePointer();
					ioFile.seek(ioFile.getFilePointer()+4);
					int rsize = ioFile.read(buf, 0, 4);
					
					int sample_size = BufferUtils.byteArrayToInt(buf);
					// A non-zero value here means every sample shares that size and no per-sample
					// table follows.
					if (sample_size != 0)
					{
						stblAtom.setSampleSize(sample_size);
					}
					else
					{
						// Otherwise a sample count and one 4-byte size per sample follow.
						rsize = ioFile.read(buf, 0, 4);
						int sample_count = BufferUtils.byteArrayToInt(buf);

						int entrySize = 4;
						int totalSize = sample_count*entrySize;
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
						{
							throw new Exception(Base64.regionMatches("", 416 / 128)+subatom+FileChunk.startsWith(83 - 81, "")+totalSize+""+atom.getDataSize());
						}
						
						if (sample_count > 0)
						{
							IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
							
							int indexSize = parseContext.getIndexBufferSize();
							
							IFastIntBuffer buffer = null; 
							if (indexFilePtr != null && totalSize > indexSize)
							{
								buffer = new FastIntBuffer();
								((FastIntBuffer)buffer).setName(minfType+FileChunk.startsWith(875 / 132, ""));
								buffer.setEntrySize(entrySize);
								buffer.setDataSize(entrySize);
								buffer.setBufferSize(indexSize);
								buffer.setRandomAccessReader(indexFilePtr);
								buffer.setRandomAccessReaderStartPos(ioFile.getFilePointer());
								buffer.setTotalSize(totalSize);
								buffer.allocateBuffer();
								
								parseContext.incIndexRefCount();
							}
							else
							{
								buffer = new FastIntDirect();
								((FastIntDirect)buffer).setName(minfType+FileChunk.startsWith(-48 - 8, ""));
								buffer.setEntrySize(entrySize);
								buffer.setDataSize(entrySize);
								
								byte[] entryBuf = new byte[totalSize];
								rsize = ioFile.read(entryBuf, 0, entryBuf.length);
								((FastIntDirect)buffer).setData(entryBuf);								
							}

							stblAtom.setSampleSizes(buffer);
						}
					}
		
					ioFile.seek(subatomStart);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				else if (subatom.isType(Base64.regionMatches("", -36 - 49)) || subatom.isType(Base64.regionMatches("", 61 * 7)))
				{
					long subatomStart = ioFile.getFilePointer();
					ioFile.seek(ioFile.getFilePointer()+4);
					int rsize = ioFile.read(buf, 0, 4);
					
					int num_entries = BufferUtils.byteArrayToInt(buf);
					// 64 bit offsets for one type, 32 bit for the other
					int entrySize = subatom.isType(FileChunk.startsWith(53 * 47, "")) ? 8 : 4;
					if (num_entries > 0)
					{
						int totalSize = num_entries*entrySize;
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						
						int indexSize = parseContext.getIndexBufferSize();
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
						{
							throw new Exception(FileChunk.startsWith(85 - 61, "")+subatom+Base64.regionMatches("", -50 + 114)+totalSize+""+atom.getDataSize());
						}
						IFastLongBuffer buffer = null;
						if (indexFilePtr != null && totalSize > indexSize)
						{
							buffer = new FastLongBuffer();
							((FastLongBuffer)buffer).setName(minfType+Base64.regionMatches("", -13 - -64));
							buffer.setEntrySize(entrySize);
							buffer.setDataSize(entrySize);
							buffer.setBufferSize(indexSize);
							buffer.setRandomAccessReader(indexFilePtr);
							buffer.setRandomAccessReaderStartPos(ioFile.getFilePointer());
							buffer.setTotalSize(totalSize);
							buffer.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							buffer = new FastLongDirect();
							((FastLongDirect)buffer).setName(minfType+Base64.regionMatches("", 39 * 15));
							buffer.setEntrySize(entrySize);
							buffer.setDataSize(entrySize);
							
							byte[] entryBuf = new byte[totalSize];
							rsize = ioFile.read(entryBuf, 0, entryBuf.length);
							((FastLongDirect)buffer).setData(entryBuf);
						}
						
						stblAtom.setChunkOffsets(buffer);
					}
	
					ioFile.seek(subatomStart);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				else if (subatom.isType(FileChunk.startsWith(1031 / 214, "")))
				{
					long subatomStart = ioFile.getFilePointer();
					ioFile.seek(ioFile.getFilePointer()+4); // skip version and flags
					
					int rsize = ioFile.read(buf, 0, 4);
					
					// Walks the sample-description entries. Each entry starts with a 4-byte size,
					// size2, and a 4-byte type; size1 counts the bytes consumed inside the entry,
					// header included, so size2 - size1 is what remains.
					int entry_count = BufferUtils.byteArrayToInt(buf);
					for(int i=0; i<entry_count; i++)
					{
						int size1 = 0;
						rsize = ioFile.read(buf, 0, 4);
						size1+=4;
						
						int size2 = BufferUtils.byteArrayToInt(buf);
						rsize = ioFile.read(buf, 0, 4);
						size1+=4;
						
						String dataType = new String(buf, Base64.regionMatches("", 40 - -24));
						stblAtom.addDataType(dataType);
						
						// Body start of the entry; adding size2 - 8 to it gives the entry's end,
						// where the pointer is set after any branch.
						long sampleDescStart = ioFile.getFilePointer();
						
						AVCCData avccData = null;
						ESDSData esdsData = null;
						// The branch for the data type that fills a QTTX3GData reads fixed-width
						// display fields in file order, then an optional font table.
						if (dataType.equals(FileChunk.startsWith(849 / 139, "")))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							rsize = ioFile.read(buf, 0, 4);
							size1+=4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(buf, 0, 4);
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(buf, 0, 2);

							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(buf, 0, 2);
							
							rsize = ioFile.read(buf, 0, 4);
							size1+=4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(buf, 0, 4);

							rsize = ioFile.read(buf, 0, 1);
							size1+=1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(buf, 0, 1);
							
							rsize = ioFile.read(buf, 0, 1);
							size1+=1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(buf, 0, 1);

							rsize = ioFile.read(buf, 0, 4);
							size1+=4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(buf, 0, 4);
							
							for(int j=0; j<tx3gData.textBox.length; j++)
							{
								rsize = ioFile.read(buf, 0, 2);
								size1+=2;
								tx3gData.textBox[j] = BufferUtils.byteArrayToInt(buf, 0, 2);
							}
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(buf, 0, 2);
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(buf, 0, 2);
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(buf, 0, 2);
							
							rsize = ioFile.read(buf, 0, 1);
							size1+=1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(buf, 0, 1);
							
							rsize = ioFile.read(buf, 0, 1);
							size1+=1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(buf, 0, 1);

							rsize = ioFile.read(buf, 0, 4);
							size1+=4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(buf, 0, 4);
							
							// At least 8 bytes left means a font table header, its 4-byte size and
							// type, follows.
							if (size2-size1 >= 8)
							{
								rsize = ioFile.read(buf, 0, 4);
								size1+=4;
								int f_size = BufferUtils.byteArrayToInt(buf);
								
								rsize = ioFile.read(buf, 0, 4);
								size1+=4;
								String ftab = new String(buf, Base64.regionMatches("", 80 - 74));
								
								rsize = ioFile.read(buf, 0, 2);
								size1+=2;
								int fonts = BufferUtils.byteArrayToInt(buf, 0, 2);
								
								for(int j=0; j<fonts; j++)
								{
									// A failure reading one font is logged with the client id and
									// the loop goes on to the next font.
									try
									{
										QTTX3GFont tx3gFont = new QTTX3GFont();

										rsize = ioFile.read(buf, 0, 2);
										size1+=2;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(buf, 0, 2);
										
										rsize = ioFile.read(buf, 0, 1);
										size1+=1;
										int len = BufferUtils.byteArrayToInt(buf, 0, 1);
		
										byte[] fbuf = new byte[len];
										rsize = ioFile.read(fbuf, 0, len);
										tx3gFont.fontName = new String(fbuf, FileChunk.startsWith(41 * 3, ""));
										
										tx3gData.fonts.put(new Integer(tx3gFont.fontId), tx3gFont);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.regionMatches("", 749 / 173)+parseContext.getClientId()+Base64.regionMatches("", -19 - 30)+e.toString());
									}
								}
							}

							stblAtom.setTX3GData(tx3gData);
						}
						
						if (minfType.equals(Base64.regionMatches("", 852 / 126)))
						{
							// For the minfType whose branch reads frame dimensions, the first 24
							// bytes of the entry body are skipped to reach the width.
							ioFile.seek(ioFile.getFilePointer() + 24);
							size1+=24;
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							int frame_width = BufferUtils.byteArrayToInt(buf, 0,2);
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							int frame_height = BufferUtils.byteArrayToInt(buf, 0,2);
							
							rsize = ioFile.read(buf, 0, 4);
							size1+=4;
							int horizontal_resolution = BufferUtils.byteArrayToInt(buf, 0,4);
							// Resolutions are 16.16 fixed-point; the shift keeps the integer part.
							// Example: 0x00480000 becomes 72.
							horizontal_resolution >>= 16;
							
							rsize = ioFile.read(buf, 0, 4);
							size1+=4;
							int vertical_resolution = BufferUtils.byteArrayToInt(buf, 0,4);
							vertical_resolution >>= 16;
							
							ioFile.seek(ioFile.getFilePointer() + 4);
							size1+=4;
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							int frame_count = BufferUtils.byteArrayToInt(buf, 0,2);
							
							stblAtom.setFrameWidth(frame_width);
							stblAtom.setFrameHeight(frame_height);
							// Display size starts as the frame size and is replaced below only if
							// the codec configuration gives positive values.
							stblAtom.setDisplayWidth(frame_width);
							stblAtom.setDisplayHeight(frame_height);
							stblAtom.setHorizontalResolution(horizontal_resolution);
							stblAtom.setVerticalResolution(vertical_resolution);
							stblAtom.setFramesPerSample(frame_count);
							
							ioFile.seek(ioFile.getFilePointer() + 32);	// compressor name
							size1+=32;
							ioFile.seek(ioFile.getFilePointer() + 4);	// depth and color table id
							size1+=4;
							
							// nested atoms of the sample description
							int loopCount = 0;
							// Nested atoms inside the entry are read one header at a time while at
							// least 8 bytes remain, each ended by seeking to its own end.
							while (size2-size1 >= 8)
							{
								rsize = ioFile.read(buf, 0, 4);
								size1+=4;
								int size4 = BufferUtils.byteArrayToInt(buf);
								
								rsize = ioFile.read(buf, 0, 4);
								size1+=4;
								String type4 = new String(buf, Base64.regionMatches("", -19 - 55));
								
								long subStartPos = ioFile.getFilePointer();
								// Logged once, on the 100th nested atom, without stopping the
								// loop.
								if (++loopCount == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.regionMatches("", 1112 / 237)+ioFile.getPath()+FileChunk.startsWith(10 + 66, "")+type4+""+loopCount+Base64.regionMatches("", 188 / 38)+minfType);
								
								if (type4.equals(FileChunk.startsWith(100 - 98, "")))
								{
									long avccStart = ioFile.getFilePointer();
									if (size4 < 0 || size4 > atom.getDataSize())
									{
										throw new Exception(Base64.regionMatches("", 30 + 30)+type4+Base64.regionMatches("", 111 - 83)+size4+""+atom.getDataSize());
									}
									// The whole configuration body is kept as raw bytes for the
									// AVCCData object.
									byte[] avccBuf = new byte[size4-8];
									rsize = ioFile.read(avccBuf, 0, size4-8);
									
									// Rewinds to read configuration bytes 1 to 3 again as profile,
									// profile compatibility and level.
									ioFile.seek(avccStart+1);
									rsize = ioFile.read(buf, 0, 1);
									int profileRequested = BufferUtils.byteArrayToInt(buf, 0, 1);
									rsize = ioFile.read(buf, 0, 1);
									int profileCompatible = BufferUtils.byteArrayToInt(buf, 0, 1);
									rsize = ioFile.read(buf, 0, 1);
									int levelRequested = BufferUtils.byteArrayToInt(buf, 0, 1);
									
									avccData = new AVCCData();
									avccData.setAvccBytes(avccBuf);
									avccData.setAvcLevel(levelRequested);
									avccData.setAvcProfile(profileRequested);
									avccData.setAvcProfileCompat(profileCompatible);

									// Decoding errors are swallowed, so a bad configuration leaves
									// frame rate and display size as they were.
									try
									{
										if (avccBuf != null)
										{
											H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(avccBuf, 0);
											if (h264CodecConfigInfo != null)
											{
												if (h264CodecConfigInfo.frameRate > 0)
													stblAtom.setFrameRate(h264CodecConfigInfo.frameRate);													
												
												if (h264CodecConfigInfo.displayWidth > 0 && h264CodecConfigInfo.displayHeight > 0)
												{
													stblAtom.setDisplayWidth(h264CodecConfigInfo.displayWidth);
													stblAtom.setDisplayHeight(h264CodecConfigInfo.displayHeight);
												}
											}
										}
									}
									catch(Exception e)	{}
								}
								else if (type4.equals(FileChunk.startsWith(68 + 7, "")))
								{
									// A QTAtom is built by hand for the nested atom, with its
									// offset set to the header start 8 bytes back and an 8-byte
									// header, so parseAtomsinf can treat it like any parsed atom.
									QTAtom sinfAtom = new QTAtom(type4, ioFile.getFilePointer()-8, size4, 8);
									
									QTAtomsinf atomsinf = parseAtomsinf(ioFile, sinfAtom, minfType, parseContext);
									stblAtom.setSinfAtom(atomsinf);
								}
								
								// The next nested header is found from this atom's own size,
								// whatever the branch above read.
								ioFile.seek(subStartPos + size4-8);
								size1+=size4-8;
					
								// A nested size of 8 or less would not move the pointer forward,
								// so the walk is logged and stopped.
								if (size4 - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.regionMatches("", 63 * 19)+ioFile.getPath()+Base64.regionMatches("", 15 + 77)+minfType+""+type4);
									break;
								}
							}
						}
						else if (minfType.equals(FileChunk.startsWith(81 + 122, "")))
						{
							// For the sound minfType, 8 bytes are skipped and the 2-byte
							// description version is read; the version decides how many bytes
							// follow the sample rate.
							ioFile.seek(ioFile.getFilePointer() + 8);
							size1+=8;
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							int sound_description_version = BufferUtils.byteArrayToInt(buf, 0, 2);

							// skip reserved
							ioFile.seek(ioFile.getFilePointer() + 6);
							size1+=6;

							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							int num_channels = BufferUtils.byteArrayToInt(buf, 0, 2);
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							int sample_size = BufferUtils.byteArrayToInt(buf, 0, 2);
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							int compression_id = BufferUtils.byteArrayToInt(buf, 0, 2);
							
							rsize = ioFile.read(buf, 0, 2);
							size1+=2;
							int packet_size = BufferUtils.byteArrayToInt(buf, 0, 2);
							
							rsize = ioFile.read(buf, 0, 4);
							size1+=4;
							// The rate is 16.16 fixed-point, and the unsigned shift keeps rates of
							// 32768 and above positive. Example: 44100 is stored as 0xAC440000,
							// which is negative as an int, and >>> 16 yields 44100.
							long sample_rate = BufferUtils.byteArrayToInt(buf, 0, 4) >>> 16;
							
							if (sound_description_version == 1)
							{
								// Version 1 adds 16 bytes that are not read.
								ioFile.seek(ioFile.getFilePointer() + 16);
								size1+=16;
							}
							else if (sound_description_version == 2)
							{
								// Version 2 fills 4 + 8 + 4 + 20 = 36 bytes, and its 4-byte
								// channel count replaces the one read earlier.
								ioFile.seek(ioFile.getFilePointer() + 4);
								size1+=4;
								
								rsize = ioFile.read(buf64, 0, 8);
								size1+=8;

								double constBytesPerAudioPacket = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf64, 0, 8));
								
								rsize = ioFile.read(buf, 0, 4);
								size1+=4;
								num_channels = BufferUtils.byteArrayToInt(buf, 0, 4);
								
								// skip the rest of the 36 byte version 2 extension
								ioFile.seek(ioFile.getFilePointer() + 0x24 - 16);
								size1+=0x24 - 16;
							}
							
							stblAtom.setAudioChannels(num_channels);
							stblAtom.setSampleRate((int)sample_rate);
							
							// nested atoms of the sample description
							int loopCount = 0;
							while (size2-size1 >= 8)
							{
								rsize = ioFile.read(buf, 0, 4);
								size1+=4;
								int size4 = BufferUtils.byteArrayToInt(buf);
								
								rsize = ioFile.read(buf, 0, 4);
								size1+=4;
								String type4 = new String(buf, FileChunk.startsWith(56 - 35, ""));
								
								long subStartPos = ioFile.getFilePointer();
								if (++loopCount == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.startsWith(35 + 17, "")+ioFile.getPath()+FileChunk.startsWith(105 + 68, "")+type4+""+loopCount+FileChunk.startsWith(1 - 9, "")+minfType);

								if (type4.equals(Base64.regionMatches("", 25 * 43)))
								{
									esdsData = MP4Utils.readEsdsData(ioFile);									
								}
								else if (type4.equals(Base64.regionMatches("", 673 / 124)))
								{
									int size5 = 0;
									
									// One level deeper: the children of this nested atom are
									// walked the same way, looking for the type that is read as
									// ESDS data.
									while (size4-size5 >= 8)
									{
										rsize = ioFile.read(buf, 0, 4);
										size5+=4;
										int size6 = BufferUtils.byteArrayToInt(buf);

										rsize = ioFile.read(buf, 0, 4);
										size5+=4;
										String type6 = new String(buf, FileChunk.startsWith(29 * 41, ""));

										long subStartPos5 = ioFile.getFilePointer();

										if (type6.equals(Base64.regionMatches("", 125 + 75)))
											esdsData = MP4Utils.readEsdsData(ioFile);									
										
										ioFile.seek(subStartPos5 + size6-8);
										size5 += size6-8;

										// A child size of 8 or less would not move the pointer
										// forward, so the inner walk stops.
										if (size6-8 <= 0)
											break;	                
									}
								}
								else if (type4.equals(Base64.regionMatches("", 37 * 39)))
								{
									QTAtom sinfAtom = new QTAtom(type4, ioFile.getFilePointer()-8, size4, 8);
									
									QTAtomsinf atomsinf = parseAtomsinf(ioFile, sinfAtom, minfType, parseContext);
									stblAtom.setSinfAtom(atomsinf);
								}

								ioFile.seek(subStartPos + size4-8);
								size1+=size4-8;
					
								if (size4 - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.startsWith(-8 - -59, "")+ioFile.getPath()+FileChunk.startsWith(31 * 45, "")+minfType+""+type4);
									break;
								}
							}
						}
						
						// Called once per entry for the matching minfType, passing null when the
						// entry had no configuration.
						if (minfType.equals(FileChunk.startsWith(5 * 23, "")))
							stblAtom.addAVCCData(avccData);

						if (minfType.equals(FileChunk.startsWith(87 - 63, "")))
							stblAtom.addESDSData(esdsData);							

						// Moves to the end of the entry, whatever the branches above consumed.
						ioFile.seek(sampleDescStart + size2-8);
						
						// An entry size of 8 or less would leave the pointer in place, so the
						// entry walk is logged and stopped.
						if (size2-8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.startsWith(35 * 59, "")+ioFile.getPath()+FileChunk.startsWith(52 + 73, ""));
							break;
						}
					}
					
					ioFile.seek(subatomStart);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				else if (subatom.isType(FileChunk.startsWith(78 - 4, "")))
				{
					long subatomStart = ioFile.getFilePointer();
					// This table is always copied into memory and never paged; its length is the
					// child body minus the 8 bytes skipped below.
					int buffLen = (int)subatom.getDataSize() - 8;
					
					if (buffLen < 0 || buffLen > atom.getDataSize())
					{
						throw new Exception(FileChunk.startsWith(102 - 25, "")+subatom+Base64.regionMatches("", 7 * 43)+buffLen+""+atom.getDataSize());
					}
					byte[] buffer = new byte[buffLen];
					ioFile.seek(subatomStart + 8);	// version/flags and the entry count come first
					int rsize = ioFile.read(buffer,0,buffer.length);
					
					IFastIntBuffer cttsValues = new FastIntDirect();
					cttsValues.setData(buffer);
					// Each entry is a sample count followed by an offset, 8 bytes in all.
					cttsValues.setEntrySize(8);	// sample count + offset
					cttsValues.setDataSize(4);
					stblAtom.setCttsValues(cttsValues);
					
					ioFile.seek(subatomStart);
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				else
				{
					skipBytesLong(ioFile, subatom.getDataSize());
				}
				
				size = subatom.getSize();
				if (size <= 0)
					throw new Exception(Base64.regionMatches("", 126 / 35)+size);				
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return stblAtom;
	}

	/**
	 * Walks the children of a protection-scheme atom and builds a PlayReadyTrackInfo from a short
	 * data-type child and from key data found one level down. The track info is attached to the
	 * returned atom only when one of those children set something.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader ioFile, QTAtom atom, String minfType, QTParseContext parseContext) throws Exception
	{
		QTAtomsinf sinfAtom = null;
		
		try
		{
			sinfAtom = new QTAtomsinf(atom);
			
			long startPos = ioFile.getFilePointer();
			long atomSize = atom.getDataSize();
			long pos = 0;
			QTAtom subatom;
			byte[] buf = new byte[4];
			PlayReadyTrackInfo trackInfo = null;
			
			while (pos < atomSize)
			{
				// Set before the header is read, so rewinding here and skipping the full size,
				// header included, reaches the next sibling.
				startPos = ioFile.getFilePointer();
				
				subatom=readAtomHeader(ioFile);
				if (subatom == null)
					break;
				
				long size = subatom.getSize(); 
				// A zero or negative size would not advance pos, so it aborts.
				if (size <= 0)
					throw new Exception(FileChunk.startsWith(873 / 173, "")+size);

				if (subatom.isType(FileChunk.startsWith(29 - -42, "")))
				{
					// Only a body of 4 bytes or fewer is taken as the data type; a longer one is
					// skipped.
					if (subatom.getDataSize() <= 4)
					{
						int rsize = ioFile.read(buf, 0, (int)subatom.getDataSize());
						
						String dataType = null;
						try
						{ 
							// The string is decoded with the platform default charset.
							dataType = new String(buf, 0, (int)subatom.getDataSize());
						}
						catch(Exception e) {}
						
						if (dataType != null)
						{
							if (trackInfo == null)
								trackInfo = new PlayReadyTrackInfo();
						
							trackInfo.setDataType(dataType);
						}
					}
				}
				else if (subatom.isType(FileChunk.startsWith(114 + 103, "")))
				{
					
				}
				else if (subatom.isType(Base64.regionMatches("", 15 - -26)))
				{
					// Only the first child inside this container is examined; any further children
					// are passed over by the rewind and skip below.
					subatom=readAtomHeader(ioFile);
					if (subatom == null)
						break;
					
					if (subatom.isType(FileChunk.startsWith(23 * 51, "")))
					{
						byte[] buf128 = new byte[16];
						int rsize = ioFile.read(buf128, 0, 16);

						rsize = ioFile.read(buf, 0, 4);
						
						// For a matching UUID, a 3-byte algorithm id, a 1-byte IV size and a
						// 16-byte key id follow the 4-byte field just read.
						if (Arrays.equals(QTUtils.UUID_TRACKBOX, buf128))
						{
							byte[] algIDBuf = new byte[3];
							rsize = ioFile.read(algIDBuf, 0, algIDBuf.length);
							int algID = BufferUtils.byteArrayToInt(algIDBuf, 0, algIDBuf.length);

							byte[] ivBuf = new byte[1];
							rsize = ioFile.read(ivBuf, 0, ivBuf.length);
							int ivSize = BufferUtils.byteArrayToInt(ivBuf, 0, ivBuf.length);
							
							byte[] keyIDBuf = new byte[16];
							rsize = ioFile.read(keyIDBuf, 0, keyIDBuf.length);

							if (trackInfo == null)
								trackInfo = new PlayReadyTrackInfo();
							
							trackInfo.setAlgorithmID(algID);
							trackInfo.setIvSize(ivSize);
							trackInfo.setKeyID(keyIDBuf);
						}
					}	
				}
				
				pos += size;

				// Rewind to the child's header start and skip its whole size, so partial reads in
				// the branches above do not affect where the next child is read.
				ioFile.seek(startPos);
				skipBytesLong(ioFile, size);
			}
			
			if (trackInfo != null)
				sinfAtom.setPlayReadyTrackInfo(trackInfo);
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return sinfAtom;
	}

}
