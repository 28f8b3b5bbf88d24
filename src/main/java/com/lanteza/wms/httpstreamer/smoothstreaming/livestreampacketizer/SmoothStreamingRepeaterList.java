/*
 * Keeps a sequence-numbered list of repeater items and groups them into fragments whose durations
 * are summed. Callers can read items from a given sequence onward, and trim old fragments together
 * with their items. addRepeaterItem stamps each item with the next sequence number and runs a
 * small state machine on its type: 1 opens the current fragment, 2 and 4 add time to it, and 4
 * parks it in pendingFragments keyed by start time. Type 3 moves the matching pending fragment
 * into fragments and totalDuration, and type 5 clears everything first. Every method locks on the
 * appInstance object, so all lists are shared under that one monitor.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList
{
	/**
	 * Monitor for every method; it must be non-null, since synchronizing on null throws
	 * NullPointerException.
	 */
	private Object appInstance = null;
	private int maxItems = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Next sequence number to hand out; a type 5 reset does not zero it, so numbering continues
	 * across resets.
	 */
	private long sequence = 0;
	/**
	 * Fragment opened by a type 1 item and closed by a type 4 item; null between them.
	 */
	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> fragments = new ArrayList<FragmentHolder>();
	private long totalDuration = 0;
	/**
	 * Fragments ended by type 4 but not yet released by type 3, keyed by start time; a second
	 * fragment with the same start time replaces the first.
	 */
	private Map<Long, FragmentHolder> pendingFragments = new HashMap<Long, FragmentHolder>();
	private int streamId = 0;
	
	public SmoothStreamingRepeaterList(Object appInstance, int maxItems)
	{
		this.appInstance = appInstance;
		this.maxItems = maxItems;
	}
	
	/**
	 * Returns the sequence of the newest item, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long sequence = -1;
		synchronized(appInstance)
		{
			int index = repeaterItems.size();
			if (index > 0)
				sequence = repeaterItems.get(index-1).getSequence();
		}
		return sequence;
	}

	/**
	 * Sequences in repeaterItems are consecutive, so the start position is startSequence minus the
	 * oldest sequence: with oldest 100 and startSequence 103, copying starts at index 3. A
	 * negative startSequence copies all items, while one older than the oldest or past the newest
	 * adds nothing.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterItemSnapshots, long startSequence) 
	{
		synchronized(appInstance)
		{	
			if (startSequence < 0)
				repeaterItemSnapshots.addAll(repeaterItems);
			else
			{
				int index = repeaterItems.size();
				if (index > 0)
				{
					long oldestRepeaterSequence = repeaterItems.get(0).getSequence();
					index = (int)(startSequence-oldestRepeaterSequence);
					
					if (index >= 0)
					{
						for(int i = index; i < repeaterItems.size();i++)
							repeaterItemSnapshots.add(repeaterItems.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Drops at most enough of the oldest fragments to bring the count down to maxFragments, for
	 * example 2 of 12 when maxFragments is 10. It stops early once a removal would leave
	 * totalDuration at or below windowDuration*10000, then removes items up to the highest dropped
	 * endSequence.
	 */
	public void trim(int maxFragments, int windowDuration, long trimLiveIndexTime)
	{
		synchronized(appInstance)
		{
			if (fragments.size() > maxFragments)
			{
				long lastTimecode = fragments.get(fragments.size()-1).endTime;
				long scaledWindowDuration = 3*windowDuration/2;
				int numToTrim = fragments.size()-maxFragments;
				
				long maxTrimSequence = -1;
				for(int i=0;i<numToTrim;i++)
				{
					FragmentHolder fragment = fragments.get(0);
				
					// don't trim unless the remaining duration stays beyond the window
					if (totalDuration-fragment.duration > windowDuration*10000)
					{
						// With totalDuration 700000, a fragment duration of 100000 and
						// windowDuration 50, 600000 exceeds 500000, so the fragment is dropped and
						// the total shrinks before the next check.
						totalDuration-=fragment.duration;
						fragments.remove(0);
						maxTrimSequence = Math.max(maxTrimSequence, fragment.endSequence);
					}
					else
						break;
				}
				if (maxTrimSequence >= 0)
				{
					int numRemoved = 0;
					// remove repeater items until at the trimmed repeater item
					do
					{
						// Items are taken from the front until one has a sequence past
						// maxTrimSequence; that one is put back at index 0, so only items up to
						// the trimmed fragments' end are dropped.
						SmoothStreamingRepeaterHolder item = repeaterItems.remove(0);
						numRemoved++;
						if (item.getSequence() > maxTrimSequence)
						{
		   					repeaterItems.add(0, item);
		   					numRemoved--;
		   					break;
						}
					}while(true);
				}
			}
		}
	}
	
	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem)
	{
		synchronized(appInstance)
		{
			int repeaterType = repeaterItem.getRepeaterType();
			
			// reset
			if (repeaterType == 5)
			{
				// The reset item is added after the clearing, so it becomes the first item of the
				// new list.
				repeaterItems.clear();
				fragments.clear();
				totalDuration = 0;
				currentFragment = null;
				pendingFragments.clear();
			}
			
			repeaterItem.setSequence(sequence);
			sequence++;

			repeaterItems.add(repeaterItem);
			long startTime = repeaterItem.getStartTime();
			
			switch(repeaterType)
			{
				// fragment start: create a new fragment holder
				case 1:
					// A new start while a fragment is open only logs a warning; the open fragment
					// is replaced without ever reaching pendingFragments.
					if (currentFragment != null)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(51 - 45, "")+startTime);
					
					currentFragment = new FragmentHolder();
					currentFragment.startTime = startTime;
					currentFragment.lastStartTime = startTime;
					// sequence was already incremented, so sequence-1 is this start item's own
					// number.
					currentFragment.startSequence = sequence-1l;

					break;
				// fragment continue
				case 2:
				{
					// A continue item with no open fragment is logged and adds no duration, but it
					// stays in repeaterItems.
					if (currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches("", 29 + 67)+startTime);
						break;
					}
					else if (currentFragment.startTime != startTime)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(-19 + 50, "")+currentFragment.startTime + ""+startTime);
					
					long nextStartTime = repeaterItem.getStartTime();
					// Duration grows by the gap between successive start times, with negative gaps
					// counted as zero: start times 1000, 3000 and 2500 add 2000, then 0.
					if (currentFragment.lastStartTime >= 0)
					{
						long startGap = nextStartTime - currentFragment.lastStartTime;
						if (startGap < 0)
							startGap = 0;
						currentFragment.duration+=startGap;
					}
					currentFragment.lastStartTime = nextStartTime;
					break;
				}
				// completed fragment becomes available
				case 3:
				{
					// Only a pending fragment whose start time equals this item's start time is
					// released; an unmatched type 3 item changes nothing else.
					FragmentHolder fragment = pendingFragments.remove(new Long(startTime));
					if (fragment != null)
					{
						fragments.add(fragment);
						totalDuration+=fragment.duration;
					}
					break;
				}
				// fragment end
				case 4:
				{
					if (currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(7 * 7, "")+startTime);
						break;
					}
					else if (currentFragment.startTime != startTime)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches("", -50 - -9)+currentFragment.startTime + ""+startTime);

					// need to add to the current duration based on the end time for the end frag packet - 
					// last frag's end time could be less than the end fragment packet
					
					long nextStartTime = repeaterItem.getStartTime();
					// The end item adds the gap from the last start plus its own span: last start
					// 3000, start 4000 and end 4500 add 1000 plus 500.
					if (currentFragment.lastStartTime >= 0)
					{
						long startGap = nextStartTime - currentFragment.lastStartTime;
						if (startGap < 0)
							startGap = 0;
						currentFragment.duration+=startGap;

						long nextEndTime = repeaterItem.getEndTime();
						long endGap = nextEndTime - nextStartTime;
						if (endGap < 0)
							endGap = 0;

						currentFragment.duration+=endGap;
					}
					if (currentFragment.duration < 0)
						currentFragment.duration = 0;
					currentFragment.endTime = repeaterItem.getEndTime();
					// trim uses endSequence to decide how far repeater items may be removed.
					currentFragment.endSequence = sequence-1l;
					
					pendingFragments.put(new Long(currentFragment.startTime), currentFragment);
					currentFragment = null;
					break;
				}
				default:
					break;
			}
		}
	}
	
	/**
	 * Timing of one fragment and the sequence numbers of its start and end items; -1 marks a value
	 * not yet set.
	 */
	class FragmentHolder
	{
		long startTime = -1;
		long lastStartTime = -1;
		long endTime = -1;
		long duration = 0;
		long startSequence = -1;
		long endSequence = -1;
	}

}
