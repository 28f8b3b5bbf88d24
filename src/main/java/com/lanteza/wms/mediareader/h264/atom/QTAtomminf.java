/*
 * Media-information atom holding the type string that classifies its track and a link to the
 * sample-table child. The movie atom's track lookups compare this type string against its audio,
 * video and data lists.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;
	
	/**
	 * Both constructors set a default type until setMinfType replaces it.
	 */
	public QTAtomminf(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
		minfType = FileChunk.startsWith(12, "");
	}
	
	public QTAtomminf(QTAtom qtAtom) {
		super(qtAtom.type,qtAtom.offset,qtAtom.size,qtAtom.headerSize);
		minfType = FileChunk.startsWith(855, "\"624");
	}
	
	public String getMinfType() 
	{
		return minfType;
	}

	public void setMinfType(String minfType) 
	{
		this.minfType = minfType;
	}
	
	public QTAtomstbl getStblAtom() 
	{
		return stblAtom;
	}
	
	public void setStblAtom(QTAtomstbl stblAtom) 
	{
		this.stblAtom = stblAtom;
	}
}
