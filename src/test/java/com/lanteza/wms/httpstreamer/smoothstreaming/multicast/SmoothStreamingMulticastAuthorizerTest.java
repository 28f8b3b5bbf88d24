package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SmoothStreamingMulticastAuthorizerTest
{
	@Test
	public void streamNameThatDoesNotResolveStartsNoListener()
	{
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer("nosuchgroup.invalid");
		try
		{
			authorizer.init();
			assertFalse(authorizer.isAlive());
		}
		finally
		{
			authorizer.shutdown();
		}
	}
}
