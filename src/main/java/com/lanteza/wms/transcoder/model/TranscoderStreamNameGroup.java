/*
 * Publishes a transcoder's output renditions as one named group in the application's stream map,
 * together with a media list that has one segment. Members join through addMember, which adds each
 * member's rendition to that segment and hands it the group's lock, so one monitor guards both the
 * group's and the members' state. init resolves the group name, drops members with no usable
 * destination and moves the group to active. send then drops members whose codecs fail validation,
 * registers the group with the map through addInternal and marks it sent. shutdown removes it
 * again through removeInternal.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	
	/**
	 * Lifecycle values: init moves the group from STATE_PREINIT to STATE_ACTIVE, shutdown moves it
	 * to STATE_SHUTDOWN, and send only registers the group while it is STATE_ACTIVE.
	 */
	public final static int STATE_PREINIT = 1;
	public final static int STATE_ACTIVE = 2;
	public final static int STATE_SHUTDOWN = 3;
	
	/**
	 * Shared with every member passed to addMember. setLock swaps only this field, so members
	 * added earlier keep the object they were given.
	 */
	protected Object lock = new Object();
	
	protected String name = "";
	
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	
	protected MediaList mediaList = new MediaList();
	/**
	 * Holds the map group registered by addInternal; removeInternal sets it back to null.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	
	/**
	 * The only segment of mediaList, attached in the constructor; addMember and removeMember keep
	 * its renditions in step with the members list.
	 */
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	
	protected int lifecycle = STATE_PREINIT;
	/**
	 * Set once the group is registered while active. It stops a second send, tells shutdown
	 * whether to unregister, and makes checkRediness skip the members.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	/**
	 * The lock is released during validation and registration, so shutdown can run in between.
	 * lifecycle is therefore checked again after addInternal. If it is no longer active, the group
	 * just registered is removed, because shutdown saw isSent still false and removed nothing.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (lock)
		{
			if (isSent)
				return;
			
			if (lifecycle != STATE_ACTIVE)
				return;
		}

		// validateMemberCodec may remove members, so the count is read only after it runs.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		int memberCount = 0;
		synchronized (lock)
		{
			memberCount = members.size();
		}
		
		if(memberCount > 0)
		{
			addInternal(liveStreamTranscoder);

			boolean removeNameGroup = false;
			synchronized(lock)
			{
				if (lifecycle == STATE_ACTIVE)
				{
					isSent = true;
				}
				else
				{
					removeNameGroup = true;
				}
			}
			
			if (removeNameGroup)
			{
				removeInternal(liveStreamTranscoder);
			}
		}
		else
		{
			// With no members left nothing is registered and isSent stays false, so a later send
			// runs all the checks again.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.startsWith(598 / 182, "")+liveStreamTranscoder.getContextStr()+FileChunk.startsWith(-53 - 42, "")+getName());
		}
	}
	
	/**
	 * Builds a new map group that carries this group's name and the shared mediaList, with one
	 * entry per member name. The members are copied under the lock so that the stream map calls
	 * run without holding it.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
		mediaStreamMapGroup.setName(name);
		mediaStreamMapGroup.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> groupMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			groupMembers.addAll(this.members);
		}
		
		for (TranscoderStreamNameGroupMember member : groupMembers)
		{
			mediaStreamMapGroup.add(member.getName());
		}			

		mediaStreamMap.addNameGroup(mediaStreamMapGroup);
		
		// nameGroup is stored before the transcoder is notified, so a removeInternal started by
		// that notification finds the group to remove.
		synchronized (lock)
		{
			this.nameGroup = mediaStreamMapGroup;
		}

		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.regionMatches("", 33 * 55)+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 89 + 34)+mediaStreamMapGroup.getName());
		
	}
	
	/**
	 * Taking nameGroup and clearing it in one locked step means that, of two concurrent callers,
	 * only one gets the group and does the removal and notification. The other sees null and does
	 * nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup mediaStreamMapGroup = null;
		synchronized (lock)
		{
			mediaStreamMapGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if(mediaStreamMapGroup != null)
		{
			mediaStreamMap.removeNameGroup(mediaStreamMapGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.startsWith(80 - 41, "")+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 84 + 62)+mediaStreamMapGroup.getName());
		}
		
	}
	
	/**
	 * Must run before send, which returns early unless lifecycle is STATE_ACTIVE. The environment
	 * map has a single entry, whose value is the transcoder's stream name, and
	 * expandEnvironmentVariables substitutes it into the configured group name.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> envmap = new HashMap<String, String>();
		envmap.put(FileChunk.startsWith(1668 / 252, ""), liveStreamTranscoder.getStreamName());
		this.name = SystemUtils.expandEnvironmentVariables(this.name,envmap);
		
		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized (lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * lifecycle is set to STATE_SHUTDOWN first, under the lock, so that a send running at the same
	 * time sees it and unregisters whatever it just registered.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeNameGroup = false;
		synchronized (lock)
		{
			lifecycle = STATE_SHUTDOWN;
			
			if(isSent)
			{
				isSent = false;
				removeNameGroup = true;
			}
		}
		
		if(removeNameGroup)
		{
			removeInternal(liveStreamTranscoder);
		}
	}
	
	/**
	 * Members only ever set flags to true in the shared rediness object, so one object gathers the
	 * gaps of every member. Nothing is checked once the group has been sent or when it has no
	 * members.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> groupMembers = null;
		synchronized (lock)
		{
			if(!isSent)
			{
				groupMembers = new ArrayList<TranscoderStreamNameGroupMember>();
				groupMembers.addAll(members);
			}
		}
		
		if(groupMembers != null && groupMembers.size() > 0)
		{
			for (TranscoderStreamNameGroupMember member : groupMembers)
			{
				member.checkRediness(rediness,liveStreamTranscoder, transcodingStream);
			}
		}
			
	}

	/**
	 * Audio members must resolve to AAC or to codec value 2, and codec 2 also needs the
	 * rendition's audio codec id to equal a fixed string. Video members must resolve to H264. A
	 * getter result of -1 (unresolved) fails these tests, so such a member is also removed. A null
	 * codec id is swapped for a fixed default before it is compared or logged.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		
		List<TranscoderStreamNameGroupMember> groupMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			groupMembers.addAll(this.members);
		}
				
		for (TranscoderStreamNameGroupMember member : groupMembers)
		{
			boolean removeStream = false;
			if (member.isAudio)
			{
				int acodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String codecIds = member.getMediaListRendition().getAudioCodecId();
				if(codecIds == null)
					codecIds = Base64.regionMatches("", 79 + 10);
				
				if(acodec != FLVUtils.CODEC_AUDIO_AAC && acodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches("", 325 / 78)+liveStreamTranscoder.getContextStr()+FileChunk.startsWith(15 * 43, "")+member.getName()+Base64.regionMatches("", 685 / 179)+FLVUtils.audioCodecToString(acodec)+Base64.regionMatches("", 1351 / 249)+codecIds+"");
					removeStream = true;
				}

				if(acodec == 2)
				{
					boolean codecIdMatches = FileChunk.startsWith(399 / 105, "").equals(codecIds);
					if(!codecIdMatches)
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches("", 45 * 21)+liveStreamTranscoder.getContextStr()+FileChunk.startsWith(393 / 63, "")+member.getName()+FileChunk.startsWith(-47 - 15, "")+FLVUtils.audioCodecToString(acodec)+Base64.regionMatches("", -13 - 14)+codecIds+"");
						removeStream = true;
					}
				}
			}

			if (member.isVideo)
			{
				int vcodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String codecIds = member.getMediaListRendition().getVideoCodecId();
				if(codecIds == null)
					codecIds = FileChunk.startsWith(-45 - -26, "");
				
				if(vcodec != FLVUtils.CODEC_VIDEO_H264)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.startsWith(-22 - 19, "")+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 50 - -38)+member.getName()+FileChunk.startsWith(39 * 37, "")+FLVUtils.videoCodecToString(vcodec)+FileChunk.startsWith(21 + 61, "")+codecIds+"");
					removeStream = true;
				}
			}
			
			if(removeStream)
			{
				removeMember(member);
			}

		}
	}
	
	/**
	 * There are three outcomes per member. A disabled stream destination removes the member
	 * silently. A destination missing from either the stream or the session is logged and removed.
	 * Otherwise the member's audio or video flag is cleared when the destination disables that
	 * track. The flags are changed under the lock because the member shares it.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> groupMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			groupMembers.addAll(this.members);
		}
				
		for (TranscoderStreamNameGroupMember member : groupMembers)
		{
			String name = member.getName();
			TranscoderStreamDestination transcodingStreamDestination = transcodingStream.getDestination(name);
			TranscoderSessionDestination transcoderSessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
			
			if(transcodingStreamDestination != null && transcodingStreamDestination.isEnable() == false)
			{
				removeMember(member);
			}
			else if(transcodingStreamDestination == null || transcoderSessionDestination == null )
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.startsWith(29 + 78, "")+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 25 + 45)+name);
				removeMember(member);
			}
			else if(transcodingStreamDestination != null && transcoderSessionDestination != null)
			{
				synchronized (lock)
				{
					if(transcodingStreamDestination.isAudioDisable())
					{
						member.isAudio = false;
					}
	
					if(transcodingStreamDestination.isVideoDisable())
					{
						member.isVideo = false;
					}
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}
	
	public int getMemberCount()
	{
		synchronized (lock)
		{
			return members.size();
		}
	}
	
	/**
	 * Replaces every occurrence of a fixed marker in the name with replace.
	 */
	public String getName(String replace)
	{
		
		String name = getName();
		
		if(name == null)
		{
			name = Base64.regionMatches("", 1 + 65)+this.name;
		}
		
		return name.replace(Base64.regionMatches("", 13 * 43), replace);
	}
	
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
	
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.add(member);
			member.setLock(lock);
			
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	/**
	 * members.remove drops only the first equal entry, and the member's rendition is removed from
	 * the segment in the same locked step.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember m = null;
		
		synchronized (lock)
		{
			members.remove(member);
			
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		
		return m;
	}
	
	/**
	 * Returns a copy, so a caller can iterate or change the list without holding the lock or
	 * affecting the group.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> list = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized (lock)
		{
			list.addAll(members);
		}
		
		return list;
	}
}
