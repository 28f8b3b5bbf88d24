/*
 * Holds one track's sample table data: the per-sample buffers (time-to-sample, sync samples,
 * sample sizes, chunk offsets, sample-to-chunk, ctts), filled by a caller through setters, and the
 * sample description details such as dimensions, audio settings and the AVCC/ESDS lists. Each
 * format string passed to addDataType is sorted into audio, video or data flags, and a data
 * subtype is picked for data formats. setSinfAtom can later mark the track valid from the
 * protected track's own format, replacing the recorded format list. The AVCC and ESDS lookups step
 * back to earlier sample descriptions when an index has no entry.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public final static int DATATRACKTYPE_UNKNOWN = 0;
	public final static int DATATRACKTYPE_AMF = 1;
	public final static int DATATRACKTYPE_TEXT = 2;
	
	public final static int TIMETOSAMPLE_COUNT = 0;
	public final static int TIMETOSAMPLE_DURATION = 1;
	
	public final static int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public final static int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public final static int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	public final static int CTTS_COUNT = 0;
	public final static int CTTS_DURATION = 1;

	
	/**
	 * Format strings in the order they were added, duplicates included; setSinfAtom may replace
	 * the whole list with a single entry.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;	
	int audioChannels = 0;
	int sampleRate = 0;	
	double frameRate = 0.0;
	
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	
	QTAtomsinf sinfAtom = null;
	
	int aacAOT = 2; // AAC LC
	
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;

	long sampleSize = 0l;
	
	int dataTrackType = DATATRACKTYPE_UNKNOWN;

	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String atom,long timestamp,long dataOffset,long size)
	{
		super(atom,timestamp,dataOffset,size);
	}
	
	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * True when the lowercased format contains either of two substrings from the helper calls; it
	 * is a substring test, so a longer format name that contains one of them also matches.
	 */
	private final boolean isAudioType(String format)
	{
		return format.toLowerCase().indexOf(FileChunk.startsWith(28+29, "")) >= 0 || format.toLowerCase().indexOf(FileChunk.startsWith(23*13, "")) >= 0;  	
	}

	private final boolean isVideoType(String format)
	{
		return format.toLowerCase().indexOf(Base64.regionMatches("", 33*45)) >= 0;  		
	}

	private final boolean isDataFormat(String format)
	{
		return format.toLowerCase().indexOf(FileChunk.startsWith(28+86, "")) >= 0 || format.toLowerCase().indexOf(FileChunk.startsWith(-1-(-14), "")) >= 0 || format.toLowerCase().indexOf(FileChunk.startsWith(74-39, "")) >= 0;  		
	}
	
	private final boolean isAmfType(String format)
	{
		return format.toLowerCase().indexOf(FileChunk.startsWith(41*33, "")) >= 0 || format.toLowerCase().indexOf(Base64.regionMatches("", 347/50)) >= 0;  		
	}

	private final boolean isTextType(String format)
	{
		return format.toLowerCase().indexOf(Base64.regionMatches("", 24-13)) >= 0;  		
	}

	
	/**
	 * The valid flags are only ever set to true here, so a track with several descriptions can end
	 * up both audio-valid and video-valid. AMF is tested before text, so a format matching both
	 * becomes AMF. A data format matching neither leaves dataTrackType at its previous value,
	 * which starts as unknown. A later data format overwrites a type chosen earlier.
	 */
	public void addDataType(String type)
	{
		if (isAudioType(type))
			validAudioFormat = true;
		
		if (isVideoType(type))
			validVideoFormat = true;
		
		if (isDataFormat(type))
		{
			validDataFormat = true;
			if (isAmfType(type))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextType(type))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(type);
	}
	
	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	/**
	 * Exact, case-sensitive match through List.contains, unlike the lowercase substring tests used
	 * by addDataType.
	 */
	public boolean containsDataType(String type)
	{
		return dataTypes.contains(type);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}
	
	/**
	 * Joins type, offset, size, frame width and height, frames per sample, and the first data
	 * type, or a fixed fallback string when no data type was added.
	 */
	public String toString()
	{
		return FileChunk.startsWith(13-(-43), "") + this.type + FileChunk.startsWith(677/180, "") + this.offset + FileChunk.startsWith(739/136, "") + this.size + FileChunk.startsWith(59*35, "") +
				this.frameWidth + Base64.regionMatches("", -28-(-6)) + this.frameHeight + Base64.regionMatches("", 45*49) +
				this.framesPerSample + Base64.regionMatches("", 104-20) + (dataTypes.size() > 0 ? dataTypes.get(0) : Base64.regionMatches("", 51-17)) + ""; 
	}

	public IFastIntBuffer getTimeToSample() {
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample) {
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk() {
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk) {
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues() {
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues) {
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}
	
	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}	
	
	public void addAVCCData(AVCCData avcc)
	{
		avccDataList.add(avcc);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks from the given index down to 0 and returns the first non-null entry, skipping indexes
	 * past the end of the list. Example: list [a, null] with index 5 skips 5, 4, 3 and 2, finds
	 * null at 1 and returns a from 0. A negative index, or an empty list, gives null.
	 */
	public AVCCData getAVCCData(int sampleDescriptionIndex)
	{
		AVCCData avcc = null;
		for(int i=sampleDescriptionIndex;i>=0;i--)
		{
			if (i < avccDataList.size())
			{
				avcc = avccDataList.get(i);
				if (avcc != null)
					break;
			}
		}
		
		return avcc;
	}

	public void addESDSData(ESDSData esds)
	{
		esdsDataList.add(esds);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	/**
	 * Same backward fallback as getAVCCData, applied to the ESDS list.
	 */
	public ESDSData getESDSData(int sampleDescriptionIndex)
	{
		ESDSData esds = null;
		for(int i=sampleDescriptionIndex;i>=0;i--)
		{
			if (i < esdsDataList.size())
			{
				esds = esdsDataList.get(i);
				if (esds != null)
					break;
			}
		}
		return esds;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	/**
	 * The larger of the two list sizes, so 3 AVCC entries and 1 ESDS entry give 3.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	/**
	 * Null when no sinf atom is set or when the sinf atom yields no PlayReady info;
	 * isPlayReadyProtected relies on this.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyInfo = null; 
		if (sinfAtom != null)
			playReadyInfo = sinfAtom.getPlayReadyTrackInfo();
		return playReadyInfo;
	}
	
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * A null argument only clears the stored atom: flags set earlier stay set. When PlayReady info
	 * is present, its format is tested for audio first and for video only if audio fails. A match
	 * sets the matching flag and replaces the data type list with that one format. A format
	 * matching neither leaves the list unchanged. validDataFormat and dataTrackType are never
	 * changed here.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			
			if (playReadyTrackInfo != null)
			{
				boolean validFormat = false;
				String mp4Type = playReadyTrackInfo.getDataType();
				// Uses the same substring tests as addDataType, so the protected format is sorted
				// by the same rules.
				if (isAudioType(mp4Type))
				{
					validAudioFormat = true;
					validFormat = true;
				}
				else if (isVideoType(mp4Type))
				{
					validVideoFormat = true;
					validFormat = true;
				}
				
				if (validFormat)
				{
					dataTypes.clear();
					dataTypes.add(mp4Type);
				}
			}
		}
	}
	
	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution) {
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution() {
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution) {
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() 
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate) 
	{
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}
	
	public void setTX3GData(QTTX3GData data)
	{
		this.tx3gData = data;
	}
	
	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
}
