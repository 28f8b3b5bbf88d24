/*
 * Movie atom that owns the file's tracks twice over: as an ordered list used for type searches and
 * as a map keyed by track id. Tracks are classified by the media-information type found through
 * mdia and minf and matched against three fixed type lists. The get…Track methods then walk down
 * to the sample table and drop a track whose format check fails. The atom also holds the user-data
 * child and optional PlayReady media information.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	/**
	 * Type strings that classify a track as audio, video or data; the data list accepts two
	 * values.
	 */
	public static final String [] MINFTYPES_AUDIO = {Base64.regionMatches("",5)};
	public static final String [] MINFTYPES_VIDEO = {FileChunk.startsWith(-65,"")};
	public static final String [] MINFTYPES_DATA = {Base64.regionMatches("",999),Base64.regionMatches("",4)};
	
	/**
	 * Tracks in the order they were added; trackById is filled separately through putTrack, and
	 * removeTrak does not touch it.
	 */
	List<QTAtomtrak> trakList = new ArrayList<QTAtomtrak>();
	Map<Integer,QTAtomtrak> trackById = new HashMap<Integer,QTAtomtrak>();
	
	QTAtomudta udtaAtom = null;
	
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
	}
	
	public QTAtommoov(QTAtom qtAtom) {
		super(qtAtom.type,qtAtom.offset,qtAtom.size,qtAtom.headerSize);
	}
	
	public void putTrack(int trackId,QTAtomtrak qtAtom)
	{
		// Integer keys compare by value, so a fresh boxed key finds an existing entry.
		trackById.put(new Integer(trackId), qtAtom);
	}
	
	public QTAtomtrak getTrackById(int trackId)
	{
		return trackById.get(new Integer(trackId));
	}
	
	public void addTrak(QTAtomtrak qtAtom)
	{
		trakList.add(qtAtom);
	}
	
	public QTAtomtrak removeTrak(int i)
	{
		return trakList.remove(i);
	}
	
	/**
	 * Returns null when the index is at or past the end; a negative index still throws from the
	 * list.
	 */
	public QTAtomtrak getTrak(int i)
	{
		if (i < trakList.size())
			return trakList.get(i);
		
		return null;
	}
	
	public int getTrakCount()
	{
		return trakList.size();
	}
	
	public QTAtomudta getUdtaAtom() {
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Returns the trackNumber-th matching track, counting from 0 in list order. If fewer tracks
	 * match, it returns the last match, or null when none match; for example, with matches A and
	 * B, trackNumber 5 gives B.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes,int trackNumber)
	{
		Set<String> minfTypeSet = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			minfTypeSet.add(minfTypes[i]);
		
		QTAtomtrak trackByMinf = null;
		
		for(QTAtomtrak qtTrack : trakList)
		{
			if (qtTrack != null && minfTypeSet.contains(qtTrack.getMinfType()))
			{
				trackByMinf = qtTrack;
				if (trackNumber == 0)
					break;
				trackNumber--;
			}
		}
		
		return trackByMinf;
	}
	
	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> minfTypeSet = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			minfTypeSet.add(minfTypes[i]);
		
		int trackCount = 0;
		for(QTAtomtrak qtTrack : trakList)
		{
			if (qtTrack != null && minfTypeSet.contains(qtTrack.getMinfType()))
				trackCount++;
		}
		
		return trackCount;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * Returns an empty string when no track is found or its sample table rejects the audio format.
	 */
	public String getAudioTrackLanguage(int trackNumber)
	{
		QTAtomtrak audioTrack = getTrackByMinf(MINFTYPES_AUDIO, trackNumber);
		
		QTAtomstbl stblAtom = null;
		
		try
		{
			// If any link in the mdia, minf, stbl chain is null, the exception is caught and the
			// track is kept without the format check.
			stblAtom = audioTrack == null?null:audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				audioTrack = null;
		}catch(Exception e){}

		return audioTrack == null?"":audioTrack.getLanguageStr();
	}
	
	public String getDataTrackLanguage(int trackNumber)
	{
		QTAtomtrak dataTrack = getTrackByMinf(MINFTYPES_DATA, trackNumber);
		
		QTAtomstbl stblAtom = null;
		
		try
		{
			stblAtom = dataTrack == null?null:dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				dataTrack = null;
		}catch(Exception e){}

		return dataTrack == null?"":dataTrack.getLanguageStr();
	}


	/**
	 * Applies the same lookup, chain walk and format check as the audio and data variants, but
	 * returns the track itself, or null when the check rejects it.
	 */
	public QTAtomtrak getVideoTrack(int trackNumber)
	{
		QTAtomtrak videoTrack = getTrackByMinf(MINFTYPES_VIDEO, trackNumber);
		
		QTAtomstbl stblAtom = null;
		
		try
		{
			stblAtom = videoTrack == null?null:videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidVideoFormat())
				videoTrack = null;
		}catch(Exception e){}
		
		return videoTrack;
	}
	
	public QTAtomtrak getAudioTrack(int trackNumber)
	{
		QTAtomtrak audioTrack = getTrackByMinf(MINFTYPES_AUDIO, trackNumber);
		
		QTAtomstbl stblAtom = null;
		
		try
		{
			stblAtom = audioTrack == null?null:audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				audioTrack = null;
		}catch(Exception e){}
		
		return audioTrack;
	}
	
	public QTAtomtrak getDataTrack(int trackNumber)
	{
		QTAtomtrak dataTrack = getTrackByMinf(MINFTYPES_DATA, trackNumber);
		
		QTAtomstbl stblAtom = null;
		
		try
		{
			stblAtom = dataTrack == null?null:dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				dataTrack = null;
		}catch(Exception e){}
		
		return dataTrack;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return this.playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}
}
