/*
 * Keeps a set of stream name groups keyed by name and, at init, sends each group that passes its
 * readiness check while handing the unready ones to a daemon retry thread. Every map access goes
 * through one lock object, which is also given to each added group, and readers get copies so that
 * iteration happens outside the lock. The retry thread polls every 75 ms, first waiting until the
 * transcoding session has processed enough audio or video packets. From that moment it counts a
 * timeout, after which groups with a bitrate are sent anyway and the rest are logged and left.
 * shutdown clears the thread's running flag and shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Guards members and is handed to every added group, so the groups and this collection
	 * synchronise on the same monitor.
	 */
	protected Object lock = new Object();
	/**
	 * Keyed by group name, so adding a group whose name is already present replaces the earlier
	 * entry.
	 */
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	/**
	 * Set only when init finds unready groups; cleared by shutdown and by the thread itself when
	 * its loop ends.
	 */
	protected DelayStart delayStart = null;
	
	public TranscoderStreamNameGroups()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> listToProcess = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			// copy before using
			listToProcess.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> notReadyNameGroups = new ArrayList<TranscoderStreamNameGroup>();
		
		for(TranscoderStreamNameGroup nameGroup : listToProcess)
		{
			nameGroup.init(liveStreamTranscoder, transcoderStream);
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(rediness);
			// A group with no members is initialised but neither sent nor queued for retry.
			if (nameGroup.getMemberCount() > 0)
			{
				if (!rediness.isReady())
					notReadyNameGroups.add(nameGroup);
				else
					nameGroup.send(liveStreamTranscoder);
			}
		}
		
		if (notReadyNameGroups.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(FileChunk.startsWith(717 / 120, "") + liveStreamTranscoder.getContextStr() + "");
			delayStart.setDaemon(true);
			// From here on the thread owns this list and removes each group from it once sent.
			delayStart.pendingGroups = notReadyNameGroups;
			// Replaces the thread's default of 5000 ms with the transcoder's configured value.
			delayStart.timeoutMillis = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = liveStreamTranscoder;
			delayStart.start();
		}
		
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		// The thread sees the flag at its next check, so it may finish its current pass and one
		// sleep; shutdown does not wait for it.
		if (delayStart != null)
			delayStart.running = false;
		
		delayStart = null;
			
		List<TranscoderStreamNameGroup> listToProcess = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			// copy before using
			listToProcess.addAll(members.values());
		}
		
		for(TranscoderStreamNameGroup nameGroup : listToProcess)
		{
			nameGroup.shutdown(liveStreamTranscoder);
		}
	}
	
	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			// Removes whatever group is stored under this group's name, even a different instance;
			// returns null when no group has that name.
			return members.remove(nameGroup.getName());
		}		
	}
	
	public TranscoderStreamNameGroup removeNameGroup(String nameGroupName)
	{
		synchronized(lock)
		{
			return members.remove(nameGroupName);
		}		
	}
	
	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		synchronized(lock)
		{
			return members.get(name);
		}	
	}
	
	public Set<String> getNameGroupNames()
	{
		// return copy of Set
		Set<String> nameGroupNames = new HashSet<String>();
		
		synchronized(lock)
		{
			nameGroupNames.addAll(members.keySet());
		}

		return nameGroupNames;
	}
	
	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		// return copy of List
		List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
		
		synchronized(lock)
		{
			nameGroups.addAll(members.values());
		}

		return nameGroups;
	}
	
	/**
	 * Retry loop over unready groups; it reads the session's packet counters and calls send on
	 * groups from its own thread.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> pendingGroups = null;
		int retryIntervalMillis = 75;
		long timeoutMillis = 5000;
		LiveStreamTranscoder transcoder = null;
		
		boolean running = true;
		
		public void run()
		{
			// -1 means the source has not yet been seen as connected; the timeout is measured from
			// first connection, not from thread start.
			long timeSourceConnected = -1;
			
			do
	    	{
				long currentTime = System.currentTimeMillis();
				
				if (timeSourceConnected < 0)
				{
					TranscoderSession transcoderSession = transcoder.getTranscodingSession();
					if (transcoderSession != null)
					{
						// Connected once both audio and video have passed 2 packets, or either
						// alone has passed 15, which covers a source with only one track.
						if (transcoderSession.getMediaPacketsAudioProcessed() > 2 && transcoderSession.getMediaPacketsVideoProcessed() > 2)
						{
							timeSourceConnected = currentTime;
						}
						else if (transcoderSession.getMediaPacketsAudioProcessed() > 15 || transcoderSession.getMediaPacketsVideoProcessed() > 15)
						{
							timeSourceConnected = currentTime;
						}
					}
				}
				
				// Iterates a copy because sent groups are removed from pendingGroups inside the
				// loop.
				List<TranscoderStreamNameGroup> listToProcess = new ArrayList<TranscoderStreamNameGroup>();
				
				// copy before using
				listToProcess.addAll(pendingGroups);
				
				for(TranscoderStreamNameGroup member : listToProcess)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					member.checkRediness(rediness);
					// Example: timeout 5000 ms and connection seen at t=1000; a group still not
					// ready at t=6076 is sent only if its readiness reports a bitrate.
					if (rediness.isReady() || (timeSourceConnected >= 0 && (currentTime-timeSourceConnected) > timeoutMillis && rediness.hasBitrate()))
					{
						member.send(transcoder);
						pendingGroups.remove(member);
					}
	
					if (!running)
						break;
				}

				// Once the timeout has passed, every group still pending is logged with its
				// readiness and the thread stops; those groups are not sent.
				if (timeSourceConnected >= 0 && (currentTime-timeSourceConnected) > timeoutMillis)
				{
					for(TranscoderStreamNameGroup group : pendingGroups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						group.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches("", 25 * 25)+transcoder.getContextStr()+Base64.regionMatches("", 64 + 31)+group.getName()+FileChunk.startsWith(-49 - 33, "")+rediness+"");
					}

					break;
				}
				
				// Ends early when every group has been sent or shutdown was requested.
				if (pendingGroups.size() <= 0 || !running)
					break;
					
				try{Thread.currentThread();
				// An interrupted sleep is ignored and the loop simply continues.
				Thread.sleep(retryIntervalMillis);}catch(Exception e){}
	    	}
			while(running);
			
			// Clears the outer field so a finished thread is no longer referenced.
			delayStart = null;
		}
	}
}
