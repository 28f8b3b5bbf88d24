/*
 * Base for a track's sample tables, which write fixed-size rows into one in-memory block and spill
 * each full block to the context's temporary file. flushBlock appends a type-and-size header plus
 * the payload at the end of that file and records where the payload starts. getBlock then serves
 * saved blocks by reading them back and the unfinished block from memory, so a writer can read
 * indices 0 to getBlockCount()-1 in order. Access to the temporary file is synchronized on the
 * file object because all tracks and tables of a context share it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	/**
	 * Spilled blocks in file order; each record holds the payload offset and size.
	 */
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	/**
	 * currRow counts rows filled in the current block, while count is the total number of rows
	 * written.
	 */
	protected int currRow = 0;
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		// For CTTS this is 4096 rows of 8 bytes, a 32768-byte block.
		block = new byte[rowsPerBlock * bytesPerRow];
	}
	
	/**
	 * Records a block that is already in the temporary file without writing anything; inserting at
	 * index shifts later blocks up by one.
	 */
	public void insertBlock(int index, String type, long offset, int size) {
		QTWriterTmpItem savedBlock = new QTWriterTmpItem(type, offset, size);
		savedBlocks.add(index, savedBlock);
	}
	
	protected void flushBlock(byte[] buffer, String typeStr, int size) {
		try {
			byte[] atomBuffer = new byte[8];
			// Copies the first four bytes of typeStr; a shorter string throws, which is logged,
			// and no block is recorded.
			System.arraycopy(typeStr.getBytes(), 0, atomBuffer, 0, 4);
			BufferUtils.intToByteArray(size, atomBuffer, 4, 4);
			long offset = 0;
			RandomAccessFile tmpOut = this.track.getContext().getTmpOut();
			synchronized(tmpOut) {
				// Seeks to the end every time because getSavedBlock moves the shared file pointer.
				tmpOut.seek(tmpOut.length());
				tmpOut.write(atomBuffer);
				// The offset is taken after the 8-byte header, so reading a block back returns
				// only the payload.
				offset = tmpOut.getFilePointer();
				tmpOut.write(buffer, 0, size);
				// Forces the data to disk before the block is recorded as saved.
				tmpOut.getFD().sync();
			}
			QTWriterTmpItem savedBlock = new QTWriterTmpItem(typeStr, offset, size);
			savedBlocks.add(savedBlock);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.regionMatches("", 1137 / 182)+e.toString());
		}
	}
	
	protected byte[] getSavedBlock(int index) {
		byte[] outBuffer = null;
		// An index past the saved blocks returns null.
		if (index < savedBlocks.size()) {
			QTWriterTmpItem savedBlock = savedBlocks.get(index);
			try {
				outBuffer = new byte[savedBlock.getSize()];
				RandomAccessFile tmpOut = this.track.getContext().getTmpOut();
				synchronized(tmpOut) {
					tmpOut.seek(savedBlock.getOffset());
					tmpOut.readFully(outBuffer);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.startsWith(15 * 59, "")+e.toString());
			}
		}
		return outBuffer;
	}
	
	public byte[] getBlock(int index) {
		byte[] outBuffer = null;
		if (index < savedBlocks.size()) {
			outBuffer = getSavedBlock(index);
		} else {
			// An index past the saved blocks returns a copy of the filled rows of the current
			// block, or null if it has none.
			if (currRow > 0) {
				outBuffer = new byte[currRow * bytesPerRow];
				System.arraycopy(block, 0, outBuffer, 0, currRow * bytesPerRow);
			}
		}
		return outBuffer;
	}
	
	public int getBlockCount() {
		// Adds one for a partly filled block still in memory.
		return savedBlocks.size() + (currRow > 0 ? 1 : 0);
	}
	
	public int getItemCount() {
		return count;
	}
	
	/**
	 * Does nothing here; subclasses override it to write their pending rows.
	 */
	public void flush() {
		
	}
	
	public int getAppendCount() {
 		return appendCount;
	}
	
	public void setAppendCount(int appendCount) {
		this.appendCount = appendCount;
	}
	
	public int getAppendBlockCount() {
 		return appendBlockCount;
	}
	
	public void setAppendBlockCount(int appendBlockCount) {
		this.appendBlockCount = appendBlockCount;
	}
}
