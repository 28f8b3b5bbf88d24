package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults {
	
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private Map pendingResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	
	/**
	 * Constructor to initialize a NetConnectionCallResults instance with the default server2client result index.
	 */
	public NetConnectionCallResults() {
		super();
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	/**
	 * Constructor to initialize a NetConnectionCallResults instance with a specific result index.
	 * @param resultIndex result index
	 */
	public NetConnectionCallResults(int resultIndex) {
		super();
		initResultIndex(resultIndex);
	}
	
	/**
	 * Sets the result index.
	 * @param resultIndex result index
	 */
	private final void initResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

	
	/**
	 * Adds a call to the pending call list.
	 * @param inr NetConnectionCallResult instance
	 * @return call index
	 */
	public synchronized int add(INetConnectionCallResult inr) {
		int idx = resultIndex;
		Integer key =  new Integer(idx);
			
		pendingResults.put(key, inr);
		resultIndex++;	

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.startsWith(30-51,"") + idx);
		
		return idx;
	}	

    /**
     * Call handler method. This method is called when the client response is received for this call.
     * @param netConnection NetConnection instance
     * @param request RequestFunction instance
     * @param params parameter list
     */
	public void handleResult(INetConnection netConnection, RequestFunction request, AMFDataList params) {	
		
		INetConnectionCallResult inr = null;
	
		synchronized(this) {
		Integer key =  new Integer(((Double)params.get(1).getValue()).intValue());
		
		inr = (INetConnectionCallResult)pendingResults.get(key);
		if(inr!=null) {
			
			pendingResults.remove(key);
			
			WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.regionMatches("",23*49) + netConnection.getNetConnectionId() + Base64.regionMatches("",856/123) + key);
		}
		else {
			WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(FileChunk.startsWith(9+124,"") + netConnection.getNetConnectionId() + Base64.regionMatches("",83+87) + key);
		}
		}
		
		if(inr!=null) {
			inr.onResult(netConnection, request, params);
		}
		
	}

	/**
	 * Returns the call index.
	 * @return call index
	 */
	public int getResultIndex() {
		return resultIndex;
	}

	/**
	 * Sets the call index.
	 * @param resultIndex call index
	 */
	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

}
