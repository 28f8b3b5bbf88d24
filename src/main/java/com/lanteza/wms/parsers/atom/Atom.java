package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public static final int HEADERSIZE = 8;

	public Atom(String atomId)
	{
		super(atomId);
	}

	public int getAtomLength()
	{
		return HEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}
