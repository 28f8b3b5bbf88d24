package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String name);

	public AMFData remove(String name);

	public void put(String name, String value);

	public void put(String name, AMFDataObj value);

	public void put(String name, AMFDataArray value);

	public void put(String name, AMFDataItem value);

	public void put(String name, AMFData value);
}
