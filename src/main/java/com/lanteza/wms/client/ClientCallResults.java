/*
 * Matches call results to the handlers that wait for them. add stores a handler under the current
 * index, advances the index and returns the stored index so it can travel with the call.
 * handleResult takes that index from the reply's second parameter, removes the handler and runs
 * it. One constant sets the default starting index and the other is available for the constructor
 * that takes a start value.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;

	private Map results;
	private int resultIndex;
	
	public ClientCallResults()
	{
		results = new HashMap();
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int startIndex)
	{
		results = new HashMap();
		initResultIndex(startIndex);
	}
	private final void initResultIndex(int startIndex)
	{
		resultIndex = startIndex;
	}
	
	/**
	 * Successive adds return consecutive indexes; past Integer.MAX_VALUE the counter wraps to
	 * negative values.
	 */
	public synchronized int add(IModuleCallResult cr)
	{
		int callIndex = resultIndex;
		results.put(new Integer(callIndex), cr);
		resultIndex++;
		return callIndex;
	}
	
	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult cr = null;
		
		synchronized(this)
		{
			// The index arrives as a Double and is truncated by intValue, so 7.0 becomes key 7. A
			// non-Double value at position 1 throws ClassCastException.
			Integer callIndex = new Integer(((Double)params.get(1).getValue()).intValue());

			cr = (IModuleCallResult) results.get(callIndex);
			// Each handler is removed on first use, so a second reply with the same index only
			// logs an error.
			if (cr != null)
				results.remove(callIndex);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.regionMatches("", 5) + callIndex);
		}
		
		// The handler runs after the lock is released, so a slow handler does not block other adds
		// or replies.
		if (cr != null)
			cr.onResult(client, function, params);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Unsynchronized, unlike add. Moving the counter back onto an index that is still pending
	 * makes the next add replace that handler in the map.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	

}
