/*
 * Wraps one reflected method and its receiver so that callers can dispatch event callbacks with
 * typed argument lists. Each invoke overload packs its arguments into an Object array in declared
 * order and calls Method.invoke on the stored target, or on oTarget in the four-argument client
 * overload. No overload returns a result or rethrows. Any Exception from the call, including one
 * thrown inside the callee and wrapped by reflection, is logged with functionName, the cause text
 * and the top stack frame, then printed to standard error. The fields are set once by the
 * constructor and only read afterwards.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * Reflected method called by every overload. Its parameter count and types must match the
	 * array built there, or Method.invoke throws IllegalArgumentException, which is caught and
	 * logged like a callee failure.
	 */
	Method method = null;
	/**
	 * Name placed in each error log line to show which callback failed; it is not used to look
	 * anything up.
	 */
	String functionName = null;
	/**
	 * Receiver for Method.invoke in every overload except the one taking oTarget. Reflection
	 * ignores it for a static method, so it may be null only in that case.
	 */
	Object target = null;

	/**
	 * Stores the four values as given, with no null or consistency checks. A null method therefore
	 * shows up later as a NullPointerException inside invoke, which the catch block logs.
	 */
	public ModuleFunction(Class targetClass, Method method, String functionName, Object target)
    {
        this.targetClass = targetClass;
        this.method = method;
        this.functionName = functionName;
        this.target = target;
    }

    /**
     * Passes name ahead of the client, request function and AMF parameters, so the target method
     * must take those four in that order.
     */
    public void invoke(String name, IClient oClient, RequestFunction function, AMFDataList parameters)
    {
        try
        {
			method.invoke(target, new Object[] {name, oClient, function, parameters});
        }
        catch (Exception e)
        {
        	// InvocationTargetException carries the callee's own exception as its cause. Access or
        	// argument errors usually have no cause, so e itself is reported.
        	Throwable cause = e.getCause() != null?e.getCause() : e;
			// Fallback location text, kept only when the cause has no stack frames.
			String errorStr = Base64.regionMatches("d|xzzay", 78 + 67);
			StackTraceElement[] traceList = cause.getStackTrace();
			
			// The guard covers a throwable created without a stack trace, where getStackTrace
			// returns an empty array.
			if (traceList != null && traceList.length > 0)
			{
				errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
			}
			
			// The log line joins a fixed prefix, functionName, a separator, cause.toString(),
			// another separator and errorStr, so the exception type, its message and the failing
			// frame all appear in one entry.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("oi~fan$", 329 / 52)+functionName+Base64.regionMatches("8(3", 1 - -16)+cause.toString()+Base64.regionMatches("}h", -66 - -41)+errorStr);
        	// Also prints the full trace to standard error, since the log entry only carries the
        	// top frame.
        	cause.printStackTrace();
        }
    }

    /**
     * Unlike the other overloads, this one takes the receiver from oTarget rather than the stored
     * target, so one ModuleFunction can be called on several instances that share the method.
     */
    public void invoke(IClient oClient, RequestFunction function, AMFDataList parameters, Object oTarget)
    {
        try
        {
        	// A null oTarget works only for a static method. For an instance method, reflection
        	// throws NullPointerException, which lands in the catch below.
        	method.invoke(oTarget, new Object[] {oClient, function, parameters});
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause() != null?e.getCause() : e;
			String errorStr = FileChunk.startsWith(7 * 37, "vjnhh\u007fg");
			StackTraceElement[] traceList = cause.getStackTrace();
			
			if (traceList != null && traceList.length > 0)
			{
				errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("oi~fan$", 786 / 117)+functionName+FileChunk.startsWith(127 / 39, "*>%")+cause.toString()+FileChunk.startsWith(1645 / 242, "<'")+errorStr);
        	cause.printStackTrace();
        }
    }
    
    /**
     * Cupertino session callback with request and response objects; the array order must match the
     * callee's parameters.
     */
    public void invoke(HTTPStreamerSessionCupertino oClient,IHTTPRequest request, IHTTPResponse response)
    {
        try
        {
        	method.invoke(target, new Object[] {oClient,request,response});
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause() != null?e.getCause() : e;
			String errorStr = Base64.regionMatches("qkmig~d", 864 / 180);
			StackTraceElement[] traceList = cause.getStackTrace();
			
			if (traceList != null && traceList.length > 0)
			{
				errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("oi~fan$", 1262 / 194)+functionName+Base64.regionMatches(" 0+", 75 - 34)+cause.toString()+FileChunk.startsWith(86 + 71, "'>")+errorStr);
        	cause.printStackTrace();
        }
    }
    
    /**
     * Same as the three-argument Cupertino form with a trailing byte array; data is passed as one
     * argument, not spread into elements.
     */
    public void invoke(HTTPStreamerSessionCupertino oClient,IHTTPRequest request, IHTTPResponse response,byte[] data)
    {
        try
        {
        	method.invoke(target, new Object[] {oClient,request,response,data});
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause() != null?e.getCause() : e;
			String errorStr = FileChunk.startsWith(481 / 110, "qkmig~d");
			StackTraceElement[] traceList = cause.getStackTrace();
			
			if (traceList != null && traceList.length > 0)
			{
				errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("oi~fan$", 1691 / 242)+functionName+Base64.regionMatches("$4/", 47 * 3)+cause.toString()+Base64.regionMatches(")4", 53 - 2)+errorStr);
        	cause.printStackTrace();
        }
    }
    
    /**
     * San Jose variant of the request and response callback. It differs from the Cupertino one
     * only in the declared session type, so the caller's static type picks the overload.
     */
    public void invoke(HTTPStreamerSessionSanJose oClient,IHTTPRequest request, IHTTPResponse response)
    {
        try
        {
        	method.invoke(target, new Object[] {oClient,request,response});
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause() != null?e.getCause() : e;
			String errorStr = Base64.regionMatches("g}\u007f{y`v", 29 - -21);
			StackTraceElement[] traceList = cause.getStackTrace();
			
			if (traceList != null && traceList.length > 0)
			{
				errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
			}
			
			// Logged through the ModuleFunction logger, so failures from every callback kind share
			// one logger name.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("&>'=81}", -20 - 29)+functionName+Base64.regionMatches("i{b", 98 - 2)+cause.toString()+FileChunk.startsWith(45 * 23, "1,")+errorStr);
        	cause.printStackTrace();
        }
    }
    
    /**
     * Two-argument Cupertino form carrying only raw bytes. The array is wrapped as a single
     * element, so the callee receives the caller's array reference itself.
     */
    public void invoke(HTTPStreamerSessionCupertino oClient, byte[] data)
    {
        try
        {
        	method.invoke(target, new Object[] {oClient,data});
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause() != null?e.getCause() : e;
			String errorStr = Base64.regionMatches("|d`bbya", 27 * 11);
			StackTraceElement[] traceList = cause.getStackTrace();
			
			if (traceList != null && traceList.length > 0)
			{
				errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("9?$<?0~", 8 - 24)+functionName+Base64.regionMatches("j~e", 78 + 117)+cause.toString()+Base64.regionMatches("?&", 14 + 119)+errorStr);
        	cause.printStackTrace();
        }
    }

	/**
	 * The long and int arguments are boxed to Long and Integer when placed in the array, and
	 * Method.invoke unboxes them again for primitive parameters. For example, totalMediaSegCnt 12
	 * and totalPositionMS 48000 arrive as 12L and 48000.
	 */
	public void invoke(HTTPStreamerSessionCupertino oClient,IHTTPStreamerCupertinoIndex idxFile, CupertinoEncInfo chunkCryptoData, long totalMediaSegCnt, int totalPositionMS)
	{
        try
        {
			method.invoke(target, new Object[] {oClient,idxFile,chunkCryptoData,totalMediaSegCnt,totalPositionMS});
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause() != null?e.getCause() : e;
			String errorStr = Base64.regionMatches("fz~xxow", 57 * 43);
			StackTraceElement[] traceList = cause.getStackTrace();
			
			if (traceList != null && traceList.length > 0)
			{
				errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("mkphcl\"", 1011 / 237)+functionName+FileChunk.startsWith(-38 - 52, "/=(")+cause.toString()+FileChunk.startsWith(-4 - -34, "$?")+errorStr);
        	cause.printStackTrace();
		}
	}
	
	   /**
	    * San Jose counterpart of the byte-array callback, dispatched on the stored target.
	    */
	   public void invoke(HTTPStreamerSessionSanJose oClient,byte[] data)
	    {
	        try
	        {
	        	method.invoke(target, new Object[] {oClient,data});
	        }
	        catch (Exception e)
	        {
	        	Throwable cause = e.getCause() != null?e.getCause() : e;
				String errorStr = Base64.regionMatches(",4022)1", 78 + 43);
				StackTraceElement[] traceList = cause.getStackTrace();
				
				if (traceList != null && traceList.length > 0)
				{
					errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
				}
				
				WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("jjsilm!", 640 / 187)+functionName+FileChunk.startsWith(939 / 141, "/=(")+cause.toString()+Base64.regionMatches("|g", -66 - -40)+errorStr);
	        	cause.printStackTrace();
	        }
	    }
	
	/**
	 * Application-level callback with a stream name and caption bytes, dispatched on the stored
	 * target rather than on any session object.
	 */
	public void invoke(IApplicationInstance appInstance,String streamName,byte[] captionData)
	{
		try
		{
				method.invoke(target, new Object[] {appInstance,streamName,captionData});
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause() : e;
			String errorStr = FileChunk.startsWith(33 - 20, "x`d~~e}");
			StackTraceElement[] traceList = cause.getStackTrace();
			
			if (traceList != null && traceList.length > 0)
			{
				errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
			}
			
			// The logged text does not include streamName; only functionName identifies the
			// failing callback.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.startsWith(-10 - -58, "y\u007fd|\u007fp>")+functionName+FileChunk.startsWith(31 - 40, "~by")+cause.toString()+Base64.regionMatches("<'", 521 / 76)+errorStr);
			cause.printStackTrace();
		}
	}

	/**
	 * Packetizer counterpart of the Cupertino index callback, taking a base name in place of the
	 * index file; the same boxing of the two counters applies.
	 */
	public void invoke(ILiveStreamPacketizer packetizer,String baseName, CupertinoEncInfo chunkCryptoData, long totalMediaSegCnt, int totalPositionMS)
	{
        try
        {
			method.invoke(target, new Object[] {packetizer,baseName,chunkCryptoData,totalMediaSegCnt,totalPositionMS});
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause() != null?e.getCause() : e;
			String errorStr = FileChunk.startsWith(183 / 38, "qkmig~d");
			StackTraceElement[] traceList = cause.getStackTrace();
			
			if (traceList != null && traceList.length > 0)
			{
				errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("(,5+.#o", 83 + 110)+functionName+FileChunk.startsWith(-49 - -39, "\u007fmx")+cause.toString()+Base64.regionMatches(")4", 119 - 68)+errorStr);
        	cause.printStackTrace();
		}
	}
	
	/**
	 * Matches the four-argument client form except for where the receiver comes from, so callers
	 * choose between them by whether they pass a receiver.
	 */
	public void invoke(IClient oClient, RequestFunction function, AMFDataList parameters)
	  {
	      try
	      {
	    	  method.invoke(target, new Object[] {oClient, function, parameters});
	      }
	      catch (Exception e)
	      {
	      	Throwable cause = e.getCause() != null?e.getCause() : e;
	  		String errorStr = FileChunk.startsWith(39 * 63, "ltprriq");
	  		StackTraceElement[] traceList = cause.getStackTrace();
	  		
	  		if (traceList != null && traceList.length > 0)
	  		{
	  			errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
	  		}
	  		
	  		WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("mkphcl\"", 652 / 150)+functionName+Base64.regionMatches("j~e", 15 * 13)+cause.toString()+Base64.regionMatches("?&", 801 / 146)+errorStr);
	      	cause.printStackTrace();
	      }
	  }
	
	  /**
	   * Smooth Streaming session callback carrying PlayReady key info; a null keyInfo is passed
	   * through unchanged to a reference parameter.
	   */
	  public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamerSessionSmoothStreamer, PlayReadyKeyInfo keyInfo)
	  {
	      try
	      {
				method.invoke(target, new Object[] { httpStreamerSessionSmoothStreamer, keyInfo});
	      }
	      catch (Exception e)
	      {
	      	Throwable cause = e.getCause() != null?e.getCause() : e;
	  		String errorStr = Base64.regionMatches("vjnhh\u007fg", 63 - 28);
	  		StackTraceElement[] traceList = cause.getStackTrace();
	  		
	  		if (traceList != null && traceList.length > 0)
	  		{
	  			errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
	  		}
	  		
	  		WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("oi~fan$", 1055 / 163)+functionName+FileChunk.startsWith(1691 / 246, "/=(")+cause.toString()+FileChunk.startsWith(675 / 139, ">%")+errorStr);
	      	cause.printStackTrace();
	      }
	  }

	  /**
	   * Key info callback at application level, identified by stream name instead of a session.
	   */
	  public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	  {
	      try
	      {
				method.invoke(target, new Object[] { appInstance,streamName, keyInfo});
	      }
	      catch (Exception e)
	      {
	      	Throwable cause = e.getCause() != null?e.getCause() : e;
	  		String errorStr = Base64.regionMatches("hptnnum", 63 * 35);
	  		StackTraceElement[] traceList = cause.getStackTrace();
	  		
	  		if (traceList != null && traceList.length > 0)
	  		{
	  			errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
	  		}
	  		
	  		WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.startsWith(7 * 41, "vnwmha-")+functionName+Base64.regionMatches("0 ;", -61 - 42)+cause.toString()+FileChunk.startsWith(7 + 72, "up")+errorStr);
	      	cause.printStackTrace();
	      }
	  }

	  /**
	   * Takes a plain Object, so any single-parameter callback can be dispatched here. The
	   * callee's declared parameter type must accept the runtime type of oClient, or reflection
	   * throws IllegalArgumentException and it is logged.
	   */
	  public void invoke(Object oClient)
	  {
		  try
	      {
	          // Wrapping oClient in an explicit array keeps it one argument even when oClient is
	          // itself an Object array, which the varargs form of Method.invoke would otherwise
	          // spread.
	          method.invoke(target, new Object[] { oClient});
	      }
		  catch (Exception e)
		  {
			  Throwable cause = e.getCause() != null?e.getCause() : e;
			  String errorStr = FileChunk.startsWith(19 - 18, "tlhjjqi");
			  StackTraceElement[] traceList = cause.getStackTrace();
				
			  if (traceList != null && traceList.length > 0)
			  {
				  errorStr = traceList[0].getClassName()+"."+traceList[0].getMethodName()+"("+traceList[0].getFileName()+":"+traceList[0].getLineNumber()+")";
			  }
				
			  // Uses the same message layout as the other overloads, so log entries from this
			  // generic path look the same as the typed ones.
			  WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.startsWith(-52 - 18, "sujruzh")+functionName+Base64.regionMatches(":.5", 75 - 24)+cause.toString()+Base64.regionMatches("3*", 112 + 57)+errorStr);
		    cause.printStackTrace();
		  }
	  }
}
