/*
 * Session for DVR chunk streaming that fixes its connection type, session protocol and timeout in
 * the constructor. It adds one global log value on top of the base logging values; shutdown and
 * clearing of logging values go straight to the base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
    private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;

    public HTTPStreamerSessionDvrChunk()
	{
		super();
		// These codes and the 20000 timeout are fixed for every session made by this constructor.
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Runs after the base update, so this entry is added on top of the base values.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("",21-18),"");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}
