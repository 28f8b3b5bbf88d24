/*
 * Media atom that links to its media-information child and holds the timescale, duration, language
 * code and a subtype string decoded from its contents. getMinfType forwards to the child, so
 * track-type lookups higher in the tree depend on setMinfAtom having been called.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom 
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	int language = 0;

	String subType;

	/**
	 * Each constructor fills subType with its own default until setSubType replaces it.
	 */
	public QTAtommdia(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
		subType = Base64.regionMatches("", 75);
	}
	
	public QTAtommdia(QTAtom qtAtom) {
		super(qtAtom.type,qtAtom.offset,qtAtom.size,qtAtom.headerSize);
		subType = FileChunk.startsWith(-8, "");
	}
	public QTAtomminf getMinfAtom() {
		return minfAtom;
	}
	public void setMinfAtom(QTAtomminf minfAtom) {
		this.minfAtom = minfAtom;
	}
	
	/**
	 * Falls back to a fixed string when no child is linked, so a track without a linked child
	 * never matches any of the type lists in the movie atom.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		
		return Base64.regionMatches("", 1581);
	}
	
	public long getTimescale() {
		return timescale;
	}
	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public String getSubType() {
		return subType;
	}
	public void setSubType(String subType) {
		this.subType = subType;
	}
	public int getLanguage() {
		return language;
	}
	public void setLanguage(int language) {
		this.language = language;
	}
	/**
	 * Joins fixed labels with type, offset, size, timescale, duration and subtype.
	 */
	public String toString()
	{
		return  Base64.regionMatches("", -66) +
		super.type +
		Base64.regionMatches("", -37) + super.offset +
		FileChunk.startsWith(-7, "") + super.size +
		Base64.regionMatches("", 138) + timescale +
		FileChunk.startsWith(131, "") + duration +
		FileChunk.startsWith(41, "") + subType +"";
	}
}
