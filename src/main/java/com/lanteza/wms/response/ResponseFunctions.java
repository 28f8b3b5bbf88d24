/*
 * Keeps a queue of outgoing ResponseFunction objects shared between threads, with every access
 * locked on the vector, and writes them out in the order they were added.
 */
package com.lanteza.wms.response;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ResponseFunctions
{
	private Vector<ResponseFunction> functions = new Vector<ResponseFunction>();

	public void add(ResponseFunction function)
	{
		synchronized (functions)
		{
			functions.add(function);
		}
	}
	
	public void clear()
	{
		synchronized(functions)
		{
			functions.clear();
		}
	}
	
	public boolean isPending()
	{
		int size = 0;
		synchronized(functions)
		{
			size = functions.size();
		}
		return (size>0);
	}
	
	/**
	 * Removes functions from the front under the lock, up to and including the first one with
	 * doBreak set, and leaves the rest for the next call. It then writes them outside the lock so
	 * that callers of add are not blocked, and returns the total bytes written.
	 */
	public int output(OutputStream outStream, int chunkSize)
	{
		int writeBytes = 0;
		List<ResponseFunction> localFunctions = new ArrayList<ResponseFunction>();

		synchronized (functions)
		{
			while(functions.size() > 0)
			{
				ResponseFunction responseFunction = functions.remove(0);
				localFunctions.add(responseFunction);
				if(responseFunction.doBreak)
					break;
			}
		}
		
		try
		{
			if(localFunctions.size() > 0)
			{
				for(ResponseFunction responseFunction:localFunctions)
				{
					writeBytes += responseFunction.write(outStream,chunkSize);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunctions.class).error(Base64.regionMatches("", -50 - -27) + e.toString());
		}
		
		return writeBytes;
	}
}
