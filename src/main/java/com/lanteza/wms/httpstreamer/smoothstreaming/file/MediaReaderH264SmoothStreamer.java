/*
 * Serves MP4 files with H.264 video as Smooth Streaming fragments. indexEntry reads each track's
 * info into the entry and splits the track into fragments of about fragmentDurationMillis, keyed
 * by start time in 100 ns ticks; video fragments start only at keyframes, audio fragments at any
 * sample. A fragment request looks up that table by exact timecode, reads the fragment's samples
 * through the cursor and wraps them in a moof/mdat pair built by MP4FragmentWriter. Indexing and
 * reading both move the same cursor, so each holds lock while using it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Ticks per second in the 100 ns units used for every timecode and duration produced here.
	 */
	public static final long SMOOTHTIMESCALE = 10000000L;

	protected boolean smoothVideo = false;
	protected boolean smoothAudio = false;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target fragment span; 2000 ms becomes 20,000,000 ticks.
	 */
	protected int fragmentDurationMillis = 2000;
	/**
	 * NAL length-prefix size taken from the avcC. Video samples are rewritten to 4-byte prefixes
	 * when it differs from 4.
	 */
	protected int nalUnitLengthSize = 4;
	/**
	 * Counter for moof sequence numbers. It starts at 1 and is incremented under lock for each
	 * fragment built.
	 */
	protected int fragmentSequence = 1;

	public void setSmoothVideo(boolean smoothVideo)
	{
		this.smoothVideo = smoothVideo;
	}

	public void setSmoothAudio(boolean smoothAudio)
	{
		this.smoothAudio = smoothAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
		this.smoothStreamingMediaMajorVersion = majorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
		this.smoothStreamingMediaMinorVersion = minorVersion;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	@Override
	public void open(String path, String name)
	{
		setCursorType(0);
		super.open(path, name);
	}

	/**
	 * Converts track units to ticks. For example, 90000 at timescale 90000 gives 10,000,000. A
	 * non-positive timescale treats the value as milliseconds (×10000). The product trackTimecode
	 * × 10,000,000 must fit in a long.
	 */
	private static long to100ns(long trackTimecode, long timescale)
	{
		if (timescale <= 0)
			return trackTimecode * 10000L;
		return (trackTimecode * SMOOTHTIMESCALE) / timescale;
	}

	/**
	 * Falls back to 1000 when the track reports no positive timescale, so calls through here never
	 * reach the non-positive branch of to100ns.
	 */
	private final long trackTimescale(QTAtomtrak track)
	{
		long timescale = track.getMdiaAtom().getTimescale();
		return timescale > 0 ? timescale : 1000;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		synchronized(lock)
		{
			try
			{
				// With no open file, the entry is marked as having neither track.
				if (container == null || cursor == null)
				{
					indexEntry.setVideo(false);
					indexEntry.setAudio(false);
					return;
				}

				QTAtommoov moov = container.getMoovAtom();
				// The play window is scaled by 10000 into ticks. A non-positive duration leaves
				// playStop at -1, meaning there is no stop bound.
				long playStart = indexEntry.getPlayStart() * 10000L;
				long playStop = indexEntry.getPlayDuration() > 0 ? playStart + indexEntry.getPlayDuration() * 10000L : -1;

				if (indexEntry.isVideo())
				{
					// A track that is requested but absent from the file clears the entry's flag
					// instead of failing.
					QTAtomtrak videoTrack = cursor.containsVideo() ? moov.getVideoTrack(trackIndexVideo) : null;
					if (videoTrack == null)
						indexEntry.setVideo(false);
					else
						indexEntry.setVideoFrags(indexVideo(indexEntry, videoTrack, playStart, playStop));
				}

				if (indexEntry.isAudio())
				{
					QTAtomtrak audioTrack = cursor.containsAudio() ? moov.getAudioTrack(trackIndexAudio) : null;
					if (audioTrack == null)
						indexEntry.setAudio(false);
					else
						indexEntry.setAudioFrags(indexAudio(indexEntry, audioTrack, playStart, playStop));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.indexEntry: " + e.toString());
				// Any failure during indexing leaves both tracks disabled, even one already
				// indexed.
				indexEntry.setVideo(false);
				indexEntry.setAudio(false);
			}
		}
	}

	private final SortedMap<Long, SmoothStreamerIndexBaseFrag> indexVideo(HTTPStreamerSmoothStreamerIndexEntry indexEntry, QTAtomtrak videoTrack, long playStart, long playStop)
	{
		long timescale = trackTimescale(videoTrack);
		long trackDuration = to100ns(videoTrack.getMdiaAtom().getDuration(), timescale);

		SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntry.getMediaInfoVideo();
		mediaInfoVideo.setVideoTrackDuration(trackDuration);
		// Average bitrate is total bytes × 8 × ticks per second / duration in ticks. For example,
		// 5,000,000 bytes over 100,000,000 ticks (10 s) gives 4,000,000 bit/s. It is skipped for
		// zero duration.
		if (trackDuration > 0)
			mediaInfoVideo.setVideoBitrate((int)((cursor.videoGetTotalTrackSize() * 8L * SMOOTHTIMESCALE) / trackDuration));

		QTAtomstbl stbl = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		mediaInfoVideo.setVideoWidth(stbl.getFrameWidth());
		mediaInfoVideo.setVideoHeight(stbl.getFrameHeight());
		// The display size is used only when useDisplaySize is on and the stored value is
		// positive; otherwise the frame size is used.
		mediaInfoVideo.setDisplayWidth(useDisplaySize && stbl.getDisplayWidth() > 0 ? stbl.getDisplayWidth() : stbl.getFrameWidth());
		mediaInfoVideo.setDisplayHeight(useDisplaySize && stbl.getDisplayHeight() > 0 ? stbl.getDisplayHeight() : stbl.getFrameHeight());
		AVCCData avccData = stbl.getAVCCData();
		if (avccData != null && avccData.getAvccBytes() != null)
		{
			byte[] avcc = avccData.getAvccBytes();
			// The codec private data is built from the split avcC parts, and nalUnitLengthSize is
			// updated from the same record for the later sample rewriting.
			H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
			if (parts != null)
				mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(parts));
			H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(avcc, 0);
			if (configInfo != null)
				nalUnitLengthSize = configInfo.nalUnitLen;
			mediaInfoVideo.setVideoFourCC(Base64.regionMatches("", 13 * 41));
		}

		// Negative key samples are skipped, and sample 0 is inserted at the front when missing, so
		// the first fragment always starts at the track start.
		List<Long> keySamples = new ArrayList<Long>();
		int keyFrameCount = cursor.getVideoKeyFrameCount();
		for (int i = 0; i < keyFrameCount; i++)
		{
			long sample = cursor.getVideoKeyFrameSample(i);
			if (sample >= 0)
				keySamples.add(Long.valueOf(sample));
		}
		if (keySamples.isEmpty() || keySamples.get(0).longValue() != 0)
			keySamples.add(0, Long.valueOf(0));

		long sampleCount = cursor.getVideoSampleCount();
		long targetDuration = fragmentDurationMillis * 10000L;
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		SmoothStreamerIndexBaseFrag frag = null;
		// A new fragment starts at the first keyframe that is at least targetDuration after the
		// current fragment's start. For example, with a 2 s target and keyframes at 0, 1.5, 2.5
		// and 4 s, the result is 0–2.5 s and then 2.5 s to the end, because 1.5 s and 4 s fall
		// short.
		for (Long keySample : keySamples)
		{
			long sample = keySample.longValue();
			long timecode = to100ns(cursor.videoSampleToTimecode(sample), timescale);
			if (frag != null && timecode - frag.timecode < targetDuration)
				continue;
			if (frag != null)
			{
				frag.endTimecode = timecode;
				frag.endSample = sample;
				addFrag(frags, frag, playStart, playStop);
			}
			frag = new SmoothStreamerIndexBaseFrag(timecode, -1);
			frag.startSample = sample;
		}
		// The last fragment runs to the track duration, or to its own start if that is later, and
		// ends at sampleCount. It is dropped when its start sample is not before the sample count.
		if (frag != null && frag.startSample < sampleCount)
		{
			frag.endTimecode = Math.max(trackDuration, frag.timecode);
			frag.endSample = sampleCount;
			addFrag(frags, frag, playStart, playStop);
		}
		return frags;
	}

	private final SortedMap<Long, SmoothStreamerIndexBaseFrag> indexAudio(HTTPStreamerSmoothStreamerIndexEntry indexEntry, QTAtomtrak audioTrack, long playStart, long playStop)
	{
		long timescale = trackTimescale(audioTrack);
		long trackDuration = to100ns(audioTrack.getMdiaAtom().getDuration(), timescale);

		SmoothStreamingMediaInfoAudio mediaInfoAudio = indexEntry.getMediaInfoAudio();
		mediaInfoAudio.setAudioTrackDuration(trackDuration);
		if (trackDuration > 0)
			mediaInfoAudio.setAudioBitrate((int)((cursor.audioGetTotalTrackSize() * 8L * SMOOTHTIMESCALE) / trackDuration));

		QTAtomstbl stbl = audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		// Defaults are 2 channels when the sample table reports none and the track timescale as
		// the sample rate. A decodable AAC config overrides both.
		int channels = stbl.getAudioChannels() > 0 ? stbl.getAudioChannels() : 2;
		int sampleRate = (int)timescale;
		ESDSData esdsData = stbl.getESDSData();
		byte[] audioConfig = esdsData == null ? null : esdsData.getSpecData();
		if (audioConfig != null)
		{
			AACFrame frame = AACUtils.decodeAACCodecConfig(audioConfig, 0);
			if (frame != null)
			{
				channels = frame.getChannels();
				sampleRate = frame.getSampleRate();
			}
			mediaInfoAudio.setAudioFourCC(Base64.regionMatches("", 27 * 3));
			mediaInfoAudio.setAudioTag(FileChunk.startsWith(116 + 48, ""));
			mediaInfoAudio.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(audioConfig, 0, audioConfig.length));
		}
		mediaInfoAudio.setAudioSamplingRate(sampleRate);
		mediaInfoAudio.setAudioChannels(channels);
		// 16 bits per sample, so the packet size is channels × 2 bytes; for example, 4 bytes for
		// stereo.
		mediaInfoAudio.setAudioBitsPerSample(16);
		mediaInfoAudio.setAudioPacketSize(channels << 1);

		long sampleCount = cursor.getAudioSampleCount();
		long targetDuration = fragmentDurationMillis * 10000L;
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		SmoothStreamerIndexBaseFrag frag = null;
		// Any audio sample may start a fragment, so every sample is converted and tested against
		// the current fragment's start.
		for (long sample = 0; sample < sampleCount; sample++)
		{
			long timecode = to100ns(cursor.audioSampleToTimecode(sample), timescale);
			if (frag != null && timecode - frag.timecode < targetDuration)
				continue;
			if (frag != null)
			{
				frag.endTimecode = timecode;
				frag.endSample = sample;
				addFrag(frags, frag, playStart, playStop);
			}
			frag = new SmoothStreamerIndexBaseFrag(timecode, -1);
			frag.startSample = sample;
		}
		// The trailing fragment exists whenever there is at least one sample; with none, frag
		// stays null and no fragment is added.
		if (frag != null)
		{
			frag.endTimecode = Math.max(trackDuration, frag.timecode);
			frag.endSample = sampleCount;
			addFrag(frags, frag, playStart, playStop);
		}
		return frags;
	}

	/**
	 * Keeps fragments that overlap the play window. It drops those ending at or before playStart
	 * and those starting at or after playStop, and a zero or negative bound disables that side.
	 * Entries are keyed by start tick, so a later fragment with the same start replaces the
	 * earlier one.
	 */
	private static void addFrag(SortedMap<Long, SmoothStreamerIndexBaseFrag> frags, SmoothStreamerIndexBaseFrag frag, long playStart, long playStop)
	{
		if (playStart > 0 && frag.endTimecode <= playStart)
			return;
		if (playStop > 0 && frag.timecode >= playStop)
			return;
		frags.put(Long.valueOf(frag.timecode), frag);
	}

	/**
	 * The timecode must equal a fragment start stored by indexing; any other value, or a missing
	 * table, returns null.
	 */
	public List<IMP4MediaPacket> getFragmentPackets(HTTPStreamerSmoothStreamerIndexEntry indexEntry, int packetType, long timecode)
	{
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = packetType == 9 ? indexEntry.getVideoFrags() : indexEntry.getAudioFrags();
		if (frags == null)
			return null;
		SmoothStreamerIndexBaseFrag frag = frags.get(Long.valueOf(timecode));
		if (frag == null)
			return null;

		List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
		synchronized(lock)
		{
			if (container == null || cursor == null)
				return null;
			try
			{
				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak track = packetType == 9 ? moov.getVideoTrack(trackIndexVideo) : moov.getAudioTrack(trackIndexAudio);
				long timescale = trackTimescale(track);

				// The other track is set to its sample count and this track to the fragment start,
				// so the loop below reads only this track's samples in order.
				cursor.setDataAtEnd();
				if (packetType == 9)
				{
					cursor.setAudioSample(cursor.getAudioSampleCount());
					cursor.setVideoSample(frag.startSample);
				}
				else
				{
					cursor.setVideoSample(cursor.getVideoSampleCount());
					cursor.setAudioSample(frag.startSample);
				}

				while (!cursor.isAtEnd())
				{
					long sample = cursor.getSample();
					// Stops at the fragment's end sample, or as soon as the cursor yields a sample
					// of the other type.
					if (cursor.getCurrentType() != packetType || sample >= frag.endSample)
						break;

					// The reused header array is filled with the type, the millisecond time and
					// the first byte before getFramePacket reads the sample.
					chunkHeaderValues[0] = packetType;
					chunkHeaderValues[2] = (int)cursor.getTimeMillis();
					chunkHeaderValues[3] = getFirstByte(cursor);
					boolean isKeyFrame = packetType == 9 && cursor.isKeyFrame();
					// Composition offset in ticks for video; audio always uses 0.
					long ctts = packetType == 9 ? cursor.getCTTSMillis() * 10000L : 0;
					long sampleTimecode = packetType == 9 ? cursor.videoSampleToTimecode(sample) : cursor.audioSampleToTimecode(sample);

					AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
					if (packet != null)
					{
						// Skips the FLV tag header so only the sample payload goes into mdat: 5
						// bytes for video, audioExtraSize bytes for audio.
						int headerSize = packetType == 9 ? 5 : audioExtraSize;
						byte[] data = packet.getData();
						int offset = headerSize;
						int length = packet.getSize() - headerSize;
						// Rewriting the prefixes yields a new array, so the payload then starts at
						// offset 0 and spans the whole array.
						if (packetType == 9 && nalUnitLengthSize != 4)
						{
							data = H264Utils.fixNALUnitSizeLen(data, offset, length, nalUnitLengthSize, 4);
							offset = 0;
							length = data.length;
						}

						SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
						mediaPacket.setType(packetType);
						mediaPacket.setTimecode(to100ns(sampleTimecode, timescale));
						mediaPacket.setCTTS(ctts);
						// Frame type 1 marks keyframes and all audio samples; type 2 marks other
						// video frames.
						mediaPacket.setFrameType(packetType == 9 ? (isKeyFrame ? 1 : 2) : 1);
						mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, offset, length));
						packets.add(mediaPacket);
					}
					cursor.moveNextSample();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getFragmentPackets: " + e.toString());
				return null;
			}
		}
		return packets;
	}

	/**
	 * Gathers the packets first, then sizes the header atoms and writes them into one array. The
	 * sample payloads follow that array as separate fragments and are not copied into it.
	 */
	private final PacketFragmentList getFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, int packetType, long timecode)
	{
		List<IMP4MediaPacket> packets = getFragmentPackets(indexEntry, packetType, timecode);
		if (packets == null || packets.isEmpty())
			return null;
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = packetType == 9 ? indexEntry.getVideoFrags() : indexEntry.getAudioFrags();
		SmoothStreamerIndexBaseFrag frag = frags.get(Long.valueOf(timecode));

		try
		{
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = packets;
			// Start, end and duration are already in ticks, so the timescale adjustment factor is
			// 1.
			media.lastTimecode = frag.endTimecode;
			media.timescaleAdjust = 1;
			media.startTimecode = frag.timecode;
			media.duration = frag.endTimecode - frag.timecode;
			media.trackType = packetType;
			synchronized(lock)
			{
				// The sequence number is taken under lock so concurrent requests get distinct
				// values.
				media.sequenceNumber = fragmentSequence++;
			}

			// The array is exactly getFragmentSize bytes. The writes must follow the order moof,
			// mfhd, traf, tfhd, trun, sdtp, uuid, close traf, close moof, then the mdat header,
			// whose size counts atomMediaSize bytes of payload appended after it.
			int atomDataSize = MP4FragmentWriter.getFragmentSize(media, false);
			int atomMediaSize = MP4FragmentWriter.getMediaSize(media);
			byte[] atomData = new byte[atomDataSize];

			int pos = 0;
			pos = MP4FragmentWriter.writeStartMOOF(atomData, pos, ctx);
			pos = MP4FragmentWriter.writeAtomMFHD(atomData, pos, ctx, media);
			pos = MP4FragmentWriter.writeStartTRAF(atomData, pos, ctx);
			pos = MP4FragmentWriter.writeAtomTFHD(atomData, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomTRUN(atomData, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomSDTP(atomData, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomUUID(atomData, pos, ctx, media);
			pos = MP4FragmentWriter.writeStopTRAF(atomData, pos, ctx);
			pos = MP4FragmentWriter.writeStopMOOF(atomData, pos, ctx);
			pos = MP4FragmentWriter.writeStartMDAT(atomData, pos, ctx);
			MP4FragmentWriter.writeStopMDAT(atomData, pos, ctx, atomMediaSize);

			PacketFragmentList ret = new PacketFragmentList();
			ret.addPacketFragment(new PacketFragment(atomData, 0, atomDataSize));
			for (IMP4MediaPacket packet : packets)
				ret.addPacketFragments(packet.getFragmentList());
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getFragment: " + e.toString());
		}
		return null;
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode)
	{
		// Audio and video fragments take the same path and differ only in packet type, 8 or 9.
		return getFragment(indexEntry, 8, timecode);
	}

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode)
	{
		return getFragment(indexEntry, 9, timecode);
	}
}
