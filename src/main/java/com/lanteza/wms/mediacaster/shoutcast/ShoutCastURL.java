/*
 * Mutable holder for a ShoutCast endpoint: IP, port, path, optional query and optional authority.
 * getPathWithQuery and toString rebuild request text from these fields and add the query only when
 * it is non-null.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;

public class ShoutCastURL
{
	private String ip = null;
	/**
	 * Stays -1 unless a constructor or setPort supplies a port; toString prints it unchanged.
	 */
	private int port = -1;
	private String path = null;
	private String query = null;
	private String authority = null;
	
	public ShoutCastURL(String ip,int port,String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}
	
	/**
	 * This is the only constructor that sets an authority; the other leaves it null unless
	 * setAuthority is called.
	 */
	public ShoutCastURL(String ip,int port,String path,String authority)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
		this.authority = authority;
	}
	
	public String getIp()
	{
		return ip;
	}
	public void setIp(String host)
	{
		this.ip = host;
	}
	public String getPath()
	{
		return path;
	}
	
	/**
	 * With path "/live" and query "a=1" this returns "/live?a=1"; with a null query it returns
	 * just "/live".
	 */
	public String getPathWithQuery()
	{
		return this.path + ((query==null)?"":"?"+this.query);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	public String toString()
	{
		StringBuffer strOut = new StringBuffer();
		strOut.append(FileChunk.startsWith(39*63,""));
		strOut.append(this.ip);
		strOut.append(":");
		strOut.append(this.port);
		strOut.append(this.path);
		strOut.append((query==null)?"":"?"+query);
		return strOut.toString();
	}
	public String getQuery()
	{
		return query;
	}
	public void setQuery(String query)
	{
		this.query = query;
	}
	public String getAuthority()
	{
		return this.authority;
	}
	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
}
