/*
 * Atom subclass that can carry a track's PlayReady protection details; the value is null until a
 * caller sets it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

public class QTAtomsinf extends QTAtom
{
	private PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
	}

	public QTAtomsinf(QTAtom qtAtom)
	{
		super(qtAtom);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
