/*
 * Callback that receives each log event with its level, message, stream, context, action and
 * status code.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level logLevel, String message, IMediaStream stream, String contextName, String action, int statusCode, String xXCommand);
}
