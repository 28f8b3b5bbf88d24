package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		if (address == null)
			return false;
		String host = address.trim();
		if (host.startsWith("["))
			host = host.substring(1, host.indexOf(']') > 0 ? host.indexOf(']') : host.length());
		int slash = host.indexOf('/');
		if (slash >= 0)
			host = host.substring(0, slash);
		if (host.indexOf(':') >= 0 && host.indexOf(':') == host.lastIndexOf(':'))
			host = host.substring(0, host.indexOf(':'));
		if (host.length() == 0)
			return false;
		boolean literal = host.indexOf(':') >= 0 || host.matches("[0-9.]+");
		if (!literal)
			return false;
		try
		{
			return InetAddress.getByName(host).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
