/*
 * Run-length encodes a track's composition time offsets as one row per run of equal offsets, each
 * row being a 4-byte sample count followed by a 4-byte offset. addOffset is called once per sample
 * and closes the open run into a row whenever the offset changes, and flush writes the run that is
 * still open. Full blocks of 4096 rows are spilled through flushBlock.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public final static int ROWSPERBLOCK = 4096;
	public final static int BYTESPERROW = 8;
	public final static String TYPESTR = "";
	
	/**
	 * True at the start and after each flush, so the next offset opens a new run instead of being
	 * compared with an old one.
	 */
	private boolean firstOffset 			= true;
	private long currentOffset 				= 0;
	private long currentRunLength 			= 0;
	
	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	@Override
	public void flush()
	{
		// When no row exists and the open run has offset 0, nothing is written, so a track whose
		// offsets are all zero ends with no rows.
		if( count > 0 || currentOffset != 0 )
		{
			BufferUtils.longToByteArray(currentRunLength, block, currRow*bytesPerRow + 0, 4);
			BufferUtils.longToByteArray(currentOffset, block, currRow*bytesPerRow + 4, 4);
			currRow++;
			count++;
			// A full block is spilled to the temporary file and the in-memory rows start again at
			// 0.
			if( currRow >= rowsPerBlock )
			{
				flushBlock(block, FileChunk.startsWith(66 + 59, ""), currRow*bytesPerRow);
				currRow = 0;
			}
			firstOffset = true;
		}
	}
	
	public boolean isAllZero()
	{
		// True when no rows were written, or when the only row has offset 0.
		return (count <= 0 || (count == 1 && currentOffset == 0));
	}
	
	public void addOffset(long offset)
	{
		// Offsets 0, 0, 1500, 1500, 0 write rows (2, 0) and (2, 1500) here, and flush writes the
		// open run (1, 0).
		if( firstOffset )
		{
			currentOffset = offset;
			currentRunLength = 1;
			firstOffset = false;
		}
		else if( offset != currentOffset )
		{
			BufferUtils.longToByteArray(currentRunLength, block, currRow*bytesPerRow + 0, 4);
			BufferUtils.longToByteArray(currentOffset, block, currRow*bytesPerRow + 4, 4);
			currRow++;
			count++;
			if( currRow >= rowsPerBlock )
			{
				flushBlock(block, FileChunk.startsWith(1409 / 202, ""), currRow*bytesPerRow);
				currRow = 0;
			}
			currentOffset = offset;
			currentRunLength = 1;
		}
		else
			currentRunLength++;
	}
}
