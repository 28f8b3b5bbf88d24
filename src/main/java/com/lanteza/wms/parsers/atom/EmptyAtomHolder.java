/*
 * Tree root with no payload, whose length is the sum of its children's lengths.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(FileChunk.startsWith(62 - -15, ""));
	}
	
	@Override
	public byte[] getData()
	{
		return null;
	}
	
	@Override
	public int getDataLen()
	{
		return 0;
	}
	
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}

}
