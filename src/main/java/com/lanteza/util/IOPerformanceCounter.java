/*
 * Counts messages and bytes in three groups (incoming, outgoing and lost) and turns the running
 * totals into per-second rates. Each group has its own lock object, so updates in one group never
 * wait on another. Every increment, getter and rate getter takes only its group's lock, and clone,
 * add, addDifference, doSet and clear visit the groups one at a time, so totals from different
 * groups may come from slightly different moments. Rates are not sampled in the background: they
 * advance only when a rate getter calls computeRate, which keeps a moving start marker for each of
 * eight slots.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter {
	
	/**
	 * When true, several increment methods print a line to standard output before updating; the
	 * total they print is computed outside the lock.
	 */
	private boolean debugLog = false;
	
    /**
     * Message counts for each group; the increment methods with a count argument add that count,
     * and the others add one.
     */
    private long messagesInCount = 0;
    private long messagesOutCount = 0; 
    private long messagesLossCount = 0;
    
    private long messagesInBytes = 0;
    /**
     * Kept apart from messagesInBytes and changed only by incrementFileIn, add, addDifference,
     * doSet and clear, but guarded by the incoming lock together with the message totals.
     */
    private long fileInBytes = 0;
    private long messagesOutBytes = 0;
    private long fileOutBytes = 0; 
    private long messagesLossBytes = 0;
    
    /**
     * One lock per group; a field must be read or written only under its own group's lock, because
     * a long is not guaranteed to be read or written whole without synchronization.
     */
    private Object messagesInLock = new Object();
    private Object messagesOutLock = new Object();
    private Object messagesLossLock = new Object();
    
    /**
     * Minimum age, in milliseconds, of a rate marker before computeRate records or moves it.
     */
    private long rateIntervalMillis = 2000;
    /**
     * Rate slots, as the rate getters use them: 0, 1 and 2 for incoming, outgoing and lost counts,
     * 3, 4 and 5 for the matching byte totals, 6 for fileInBytes and 7 for fileOutBytes. A start
     * or end time of -1 means that marker is not set.
     */
    private long[] rateStartValues = new long[8];
    private long[] rateEndValues = new long[8];
    private long[] rateStartTimes = new long[8];
    private long[] rateEndTimes = new long[8];

    /**
     * Every slot starts its window at construction time with a start value of 0 and no end marker,
     * so the first rate reading is measured from creation.
     */
    public IOPerformanceCounter()
    {
    	long ms = System.currentTimeMillis();
    	for(int i=0;i<8;i++)
    	{
    		rateStartValues[i] = 0;
    		rateEndValues[i] = 0;
    		rateStartTimes[i] = ms;
    		rateEndTimes[i] = -1;
    	}
    }
    
    /**
     * Copies one rate slot into ret; the caller must hold the lock of the group that owns slot i.
     */
    final private void copyRateState(int i,IOPerformanceCounter ret)
    {
		ret.rateStartValues[i] = this.rateStartValues[i];
		ret.rateEndValues[i] = this.rateEndValues[i];
		ret.rateStartTimes[i] = this.rateStartTimes[i];
		ret.rateEndTimes[i] = this.rateEndTimes[i];    	
    }
    
    @Override
    @NoMBean
    public IOPerformanceCounter clone()
    {
    	// The copy is built by the constructor, then each group's totals and the rate slots listed
    	// below are copied under that group's lock, so each group in the copy is consistent with
    	// itself.
    	IOPerformanceCounter ret = new IOPerformanceCounter();
    	
    	synchronized(messagesInLock)
    	{
    		ret.messagesInCount = this.messagesInCount;
    		ret.messagesInBytes = this.messagesInBytes;
    		ret.fileInBytes = this.fileInBytes;
    		copyRateState(0,ret);
    		copyRateState(3,ret);
    	}
    	
    	synchronized(messagesOutLock)
    	{
    		ret.messagesOutCount = this.messagesOutCount;
    		ret.messagesOutBytes = this.messagesOutBytes;
    		ret.fileOutBytes = this.fileOutBytes;
    		copyRateState(1,ret);
    		copyRateState(4,ret);
    	}
    	
    	synchronized(messagesLossLock)
    	{
    		ret.messagesLossCount = this.messagesLossCount;
    		ret.messagesLossBytes = this.messagesLossBytes;
    		copyRateState(2,ret);
    		copyRateState(5,ret);
    	}
    	return ret;
    }
    
	/**
	 * Adds the growth of value since oldValue, treating a null oldValue as all zeros; for example,
	 * if value has 150 incoming messages and oldValue had 100, this counter gains 50. The fields
	 * of value and oldValue are read directly, without their locks.
	 */
	@NoMBean
    public void addDifference(IOPerformanceCounter value,IOPerformanceCounter oldValue)
    {
    	synchronized(messagesInLock)
    	{
    		messagesInCount += value.messagesInCount-(oldValue==null?0:oldValue.messagesInCount);
    		messagesInBytes += value.messagesInBytes-(oldValue==null?0:oldValue.messagesInBytes);
    		fileInBytes += value.fileInBytes-(oldValue==null?0:oldValue.fileInBytes);
    	}

    	synchronized(messagesOutLock)
    	{
    		messagesOutCount += value.messagesOutCount-(oldValue==null?0:oldValue.messagesOutCount);
    		messagesOutBytes += value.messagesOutBytes-(oldValue==null?0:oldValue.messagesOutBytes);
    		fileOutBytes += value.fileOutBytes-(oldValue==null?0:oldValue.fileOutBytes);
    	}

    	synchronized(messagesLossLock)
    	{
    		messagesLossCount += value.messagesLossCount-(oldValue==null?0:oldValue.messagesLossCount);
    		messagesLossBytes += value.messagesLossBytes-(oldValue==null?0:oldValue.messagesLossBytes);
    	}
    }
    
    /**
     * Resets all eight totals to zero, group by group; the rate slots are left as they are.
     */
    @NoMBean
    public void clear()
    {
    	synchronized(messagesInLock)
    	{
    		messagesInCount = 0;
    		messagesInBytes = 0;
    		fileInBytes = 0;
    	}
    	synchronized(messagesOutLock)
    	{
    		messagesOutCount = 0;
    		messagesOutBytes = 0;
    		fileOutBytes = 0;
    	}

    	synchronized(messagesLossLock)
    	{
    		messagesLossCount = 0;
    		messagesLossBytes = 0;
    	}
    }    
    
	/**
	 * Adds value's totals to this counter; each getter on value takes value's lock while this
	 * counter's lock for the same group is held.
	 */
	@NoMBean
    public void add(IOPerformanceCounter value)
    {
    	synchronized(messagesInLock)
    	{
    		messagesInCount += value.getMessagesInCount();
    		messagesInBytes += value.getMessagesInBytes();
    		fileInBytes += value.getFileInBytes();
    	}
    	
    	synchronized(messagesOutLock)
    	{
    		messagesOutCount += value.getMessagesOutCount();
    		messagesOutBytes += value.getMessagesOutBytes();
    		fileOutBytes += value.getFileOutBytes();
    	}

    	synchronized(messagesLossLock)
    	{
    		messagesLossCount += value.getMessagesLossCount();
    		messagesLossBytes += value.getMessagesLossBytes();
    	}
    }
    
    /**
     * Overwrites this counter's totals with those of that, one group at a time; the rate slots are
     * not copied.
     */
    @NoMBean
    public void doSet(IOPerformanceCounter that)
    {
    	synchronized(messagesInLock)
    	{
    		messagesInCount = that.getMessagesInCount();
    		messagesInBytes = that.getMessagesInBytes();
    		fileInBytes = that.getFileInBytes();
    	}
    	
    	synchronized(messagesOutLock)
    	{
    		messagesOutCount = that.getMessagesOutCount();
    		messagesOutBytes = that.getMessagesOutBytes();
    		fileOutBytes = that.getFileOutBytes();
    	}

    	synchronized(messagesLossLock)
    	{
    		messagesLossCount = that.getMessagesLossCount();
    		messagesLossBytes = that.getMessagesLossBytes();
    	}
    }
    
    /**
     * Adds one message and newBytes bytes, and returns the new byte total, not the count; for
     * example, with 1000 bytes counted, a call with 200 returns 1200.
     */
    @NoMBean
    public long incrementMessagesIn(long newBytes)
    {
    	if(debugLog)
    		System.out.println(FileChunk.startsWith((13*59),"")+newBytes+""+(messagesInBytes+newBytes));
    	synchronized(messagesInLock)
    	{
    		messagesInCount++;
    		messagesInBytes += newBytes;
    		return messagesInBytes;
    	}
    }
    
	/**
	 * Adds to the file total only, leaving the message count and message bytes unchanged, and
	 * returns the new file total.
	 */
	@NoMBean
    public long incrementFileIn(long newBytes)
    {
    	synchronized(messagesInLock)
    	{
    		fileInBytes += newBytes;
    		return fileInBytes;
    	}
    }

    /**
     * Like the one-argument form but adds count messages at once; it also returns the byte total.
     */
    @NoMBean
    public long incrementMessagesIn(long newBytes,long count)
    {
    	if(debugLog)
    		System.out.println(Base64.regionMatches("",(78-46))+newBytes+""+(messagesInBytes+newBytes));
    	synchronized(messagesInLock)
    	{
    		messagesInCount+=count;
    		messagesInBytes += newBytes;
    		return messagesInBytes;
    	}
    }
    
    /**
     * Adds bytes without counting a message, for data that belongs to a message already counted.
     */
    @NoMBean
    public long incrementBytesIn(long newBytes)
    {
    	if(debugLog)
    		System.out.println(Base64.regionMatches("",(-66-21))+newBytes+""+(messagesInBytes+newBytes));
    	synchronized(messagesInLock)
    	{
    		messagesInBytes += newBytes;
    		return messagesInBytes;
    	}
    }

    /**
     * Counts one message with no bytes and, unlike the byte-taking forms, returns the new count.
     */
    @NoMBean
    public long incrementMessagesIn()
    {
    	synchronized(messagesInLock)
    	{
    		messagesInCount++;
    		return messagesInCount;
    	}
    }
    
    /**
     * Outgoing counterpart of incrementMessagesIn(long): adds one message and returns the new
     * outgoing byte total.
     */
    @NoMBean
    public long incrementMessagesOut(long newBytes)
    {
    	if(debugLog)
    		System.out.println(FileChunk.startsWith((1015/181),"")+newBytes+""+(messagesOutBytes+newBytes));
    	synchronized(messagesOutLock)
    	{
    		messagesOutCount++;
    		messagesOutBytes += newBytes;
    		return messagesOutBytes;
    	}
    }

    @NoMBean
    public long incrementFileOut(long newBytes)
    {
    	synchronized(messagesOutLock)
    	{
    		fileOutBytes += newBytes;
    		return fileOutBytes;
    	}
    }
    
    /**
     * Counts one lost message of newBytes bytes and returns the new lost byte total.
     */
    @NoMBean
    public long incrementMessagesLoss(long newBytes)
    {
    	synchronized(messagesLossLock)
    	{
    		messagesLossCount++;
    		messagesLossBytes += newBytes;
    		return messagesLossBytes;
    	}
    }
    
    @NoMBean
    public long incrementMessagesOut(long newBytes,long count)
    {
    	if(debugLog)
    		System.out.println(Base64.regionMatches("",(106-44))+newBytes+""+(messagesOutBytes+newBytes));
    	synchronized(messagesOutLock)
    	{
    		messagesOutCount+=count;
    		messagesOutBytes += newBytes;
    		return messagesOutBytes;
    	}
    }

    @NoMBean
    public long incrementMessagesLoss(long newBytes,long count)
    {
    	synchronized(messagesLossLock)
    	{
    		messagesLossCount+=count;
    		messagesLossBytes += newBytes;
    		return messagesLossBytes;
    	}
    }
    
    @NoMBean
    public long incrementBytesOut(long newBytes)
    {
    	if(debugLog)
    		System.out.println(FileChunk.startsWith((406/80),"")+newBytes+""+(messagesOutBytes+newBytes));
    	synchronized(messagesOutLock)
    	{
    		messagesOutBytes += newBytes;
    		return messagesOutBytes;
    	}
    }

    @NoMBean
    public long incrementBytesLoss(long newBytes)
    {
    	synchronized(messagesLossLock)
    	{
    		messagesLossBytes += newBytes;
    		return messagesLossBytes;
    	}
    }
	
    @NoMBean
    public long incrementMessagesOut()
    {
    	synchronized(messagesOutLock)
    	{
    		messagesOutCount++;
    		return messagesOutCount;
    	}
    }
    
    @NoMBean
    public long incrementMessagesLoss()
    {
    	synchronized(messagesLossLock)
    	{
    		messagesLossCount++;
    		return messagesLossCount;
    	}
    }
    
    /**
     * Each getter reads under its group's lock, so it sees the latest write and a whole 64-bit
     * value.
     */
    public long getMessagesInCount()
    {
    	synchronized(messagesInLock)
    	{
    		return messagesInCount;
    	}
    }

    public long getMessagesOutCount()
    {
    	synchronized(messagesOutLock)
    	{
    		return messagesOutCount;
    	}
    }

    public long getMessagesLossCount()
    {
    	synchronized(messagesLossLock)
    	{
    		return messagesLossCount;
    	}
    }

    public long getMessagesInBytes()
    {
    	synchronized(messagesInLock)
    	{
    		return messagesInBytes;
    	}
    }
    
    public long getFileInBytes()
    {
    	synchronized(messagesInLock)
    	{
    		return fileInBytes;
    	}
    }
    
    public long getMessagesOutBytes()
    {
    	synchronized(messagesOutLock)
    	{
    		return messagesOutBytes;
    	}
    }

    @NoMBean
    public long getFileOutBytes()
    {
    	synchronized(messagesOutLock)
    	{
    		return fileOutBytes;
    	}
    }
    
    public long getMessagesLossBytes()
    {
    	synchronized(messagesLossLock)
    	{
    		return messagesLossBytes;
    	}
    }
    
    /**
     * Returns (value minus the slot's start value) per second since the start time, and slides the
     * window. Once the start marker is more than rateIntervalMillis old, the current time and
     * value become the end marker. Once the end marker itself is more than rateIntervalMillis old,
     * it becomes the new start. Example: start (0 ms, 0); a call at 2500 ms with value 5000
     * returns 2000 and sets end (2500, 5000); a call at 4600 ms with 9000 returns
     * round(9000000/4600) = 1957 and moves start to (2500, 5000).
     */
    private final long computeRate(int rateIndex,long value)
    {
    	long retValue = 0;
    	long currentTime = System.currentTimeMillis();
    	// A slot with no start marker takes the current time and value as its start and reports 0.
    	if(rateStartTimes[rateIndex] == -1)
    	{
    		rateStartTimes[rateIndex] = currentTime;
    		rateStartValues[rateIndex] = value;
    	}
    	else
    	{
    		// A zero or negative time difference would divide by zero or give a meaningless rate,
    		// so in that case the result stays 0.
    		long timeDiff = currentTime - rateStartTimes[rateIndex];
    		if(timeDiff > 0)
    			retValue = Math.round(((double)(value-rateStartValues[rateIndex]) * 1000.0) / (double)timeDiff);
    		
    		if(rateEndTimes[rateIndex] == -1)
    		{
    			if(currentTime - rateStartTimes[rateIndex] > rateIntervalMillis)
    			{
    				rateEndTimes[rateIndex] = currentTime;
    				rateEndValues[rateIndex] = value;
    			}
    		}
    		else
    		{
    			// Moving the start to the old end marker drops older history, so later rates
    			// reflect roughly the last one to two intervals rather than the whole lifetime.
    			if(currentTime - rateEndTimes[rateIndex] > rateIntervalMillis)
    			{
    				rateStartTimes[rateIndex] = rateEndTimes[rateIndex];
    				rateStartValues[rateIndex] = rateEndValues[rateIndex];
    				rateEndTimes[rateIndex] = -1;
    				rateEndValues[rateIndex] = 0;
    			}
    		}
    	}
    	
    	return retValue;
    }

    /**
     * Held under the group lock because computeRate changes the slot arrays as well as reading the
     * total.
     */
    public long getMessagesInCountRate()
    {
    	synchronized(messagesInLock)
    	{
    		return computeRate(0,messagesInCount);
    	}
    }

    public long getMessagesOutCountRate()
    {
    	synchronized(messagesOutLock)
    	{    		
    		return computeRate(1,messagesOutCount);
    	}
    }

    public long getMessagesLossCountRate()
    {
    	synchronized(messagesLossLock)
    	{    		
    		return computeRate(2,messagesLossCount);
    	}
    }
    
    /**
     * The byte-rate getters return computeRate's long widened to double, so the result is always a
     * whole number.
     */
    public double getMessagesInBytesRate()
    {
    	synchronized(messagesInLock)
    	{
    		return computeRate(3,messagesInBytes);
    	}
    }

    public double getFileInBytesRate()
    {
    	synchronized(messagesInLock)
    	{
    		return computeRate(6,fileInBytes);
    	}
    }

    public double getMessagesOutBytesRate()
    {
    	synchronized(messagesOutLock)
    	{
    		return computeRate(4,messagesOutBytes);
    	}
    }

    @NoMBean
    public double getFileOutBytesRate()
    {
    	synchronized(messagesOutLock)
    	{
    		return computeRate(7,fileOutBytes);
    	}
    }
    
    public double getMessagesLossBytesRate()
    {
    	synchronized(messagesLossLock)
    	{
    		return computeRate(5,messagesLossBytes);
    	}
    }
    
    public void dummy()
    {
        
    }

	public boolean isDebugLog() {
		return debugLog;
	}

	/**
	 * Takes effect on the next increment call; the flag is read without a lock.
	 */
	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
}
