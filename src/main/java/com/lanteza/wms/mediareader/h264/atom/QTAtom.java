/*
 * Base record for one node of a QuickTime-style atom tree: its type string, its byte offset in the
 * file, its total size and its header size. Subclasses add child links and decoded fields, and
 * copy these four values through the copying constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom 
{
	public static final String ATOM_UNKNOWN = "";

	String type = ATOM_UNKNOWN;
	long offset = 0;
	long size = 0;
	long headerSize = 0;
	
	public QTAtom(String type,long offset,long size,long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}
	
	public QTAtom(QTAtom qtAtom)
	{
		this.type = qtAtom.type;
		this.offset = qtAtom.offset;
		this.size = qtAtom.size;
		this.headerSize = qtAtom.headerSize;
	}
	
	public String getType() 
	{
		return type;
	}
	public void setType(String type) 
	{
		this.type = type;
	}
	public long getSize() 
	{
		return size;
	}
	public void setSize(long size) 
	{
		this.size = size;
	}
	public long getOffset() 
	{
		return offset;
	}
	public void setOffset(long offset) 
	{
		this.offset = offset;
	}
	
	public long getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(long headerSize) {
		this.headerSize = headerSize;
	}
	
	/**
	 * Payload length without the header; for example, size 1024 with headerSize 8 gives 1016.
	 */
	public long getDataSize(){
		return size - headerSize;
	}

	public String toString()
	{
		return FileChunk.startsWith(6, "")+type+Base64.regionMatches("", 529)+offset+Base64.regionMatches("", 24)+size+"";
	}
	
	/**
	 * Compares with equals on the stored type, so matching is by string value.
	 */
	public boolean isType(String atomType)
	{
		return type.equals(atomType);
	}
}
