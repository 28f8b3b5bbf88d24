package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	boolean running = false;
    private IMediaStream stream = null;
    private List pendingPackets = null;
    private long duration = 0;
    private IMediaWriter writer = null;
    
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
        this.stream = stream;
        pendingPackets = new ArrayList();
        this.writer = writer;
	}

	public void run()
	{
		try
		{
			while(true)
			{	
				List audioBuffers = null;
				List videoBuffers = null;
				List dataBuffers = null;
				List audioTimecodes = null;
				List videoTimecodes = null;
				List dataTimecodes = null;
				List dataTypes = null;
				boolean isInitialWrite = false;
				boolean isFinalWrite = true;
				
				synchronized(this)
				{
					
					int size = pendingPackets.size();
					
					if (size <= 0)
					{
						running = false;
						this.notify();
						break;
					}
					
					// store the packet for processing in this thread
					Map record = (Map) pendingPackets.get(0);
					
					audioBuffers = (List)record.get(Base64.regionMatches("4#316\n:?6;+3", 9 + 76));
					videoBuffers = (List)record.get(Base64.regionMatches("*4::oQc`o`rt", 77 + 47));
					dataBuffers = (List)record.get(Base64.regionMatches("=;/=\r?<kdvp", -12 - -5));
					audioTimecodes = (List)record.get(Base64.regionMatches("ziywpTBq", 35 * 41));
					videoTimecodes = (List)record.get(Base64.regionMatches("/3?92\n\u001cs", 23 - 30));
					dataTimecodes = (List)record.get(FileChunk.startsWith(43 - 13, "z~t`V@w"));
					dataTypes = (List)record.get(Base64.regionMatches("usguAog}j", 29 * 5));
					isInitialWrite = (Boolean)record.get(FileChunk.startsWith(124 + 22, "{`R|ddl"));
					isFinalWrite = (Boolean)record.get(FileChunk.startsWith(625 / 198, "jwIgt|"));
					
					pendingPackets.remove(0);
				}
				
				writer.writePackets(
						audioBuffers,
						videoBuffers,
						dataBuffers,
						audioTimecodes,
						videoTimecodes,
						dataTimecodes,
						dataTypes,
						isInitialWrite,
						isFinalWrite
					);
					
					if(isFinalWrite)
						duration = writer.getDuration();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.startsWith(10 - 62, ">8 up")+e.toString());
			e.printStackTrace();
			synchronized(this)
			{
				running = false;
				this.notify();
			}
		}		
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, boolean isInitialWrite, boolean isFinalWrite)
	{
		Map record = new HashMap();
		record.put(FileChunk.startsWith(82 + 36, "7\"<05\u000b=>5:tr"), audioBuffers);
		record.put(FileChunk.startsWith(-38 - 42, "fxvv{Ewts|nh"), videoBuffers);
		record.put(FileChunk.startsWith(392 / 61, "bf|hZjofk{c"), dataBuffers);
		record.put(FileChunk.startsWith(1069 / 188, "dscaf^H\u007f"), audioTimecodes);
		record.put(Base64.regionMatches("kw{enV@w", 37 * 25), videoTimecodes);
		record.put(FileChunk.startsWith(182 / 34, "agsi]Ix"), dataTimecodes);
		record.put(FileChunk.startsWith(5 * 61, "usguAog}j"), dataTypes);
		record.put(FileChunk.startsWith(930 / 206, "mv@nzz~"), new Boolean(isInitialWrite));
		record.put(Base64.regionMatches("luKiz~", -3 - -40), new Boolean(isFinalWrite));
			
		pendingPackets.add(record);		
	}
}
