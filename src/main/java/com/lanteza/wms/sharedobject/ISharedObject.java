/*
 * Contract for a named shared object. It covers attaching, detaching and listing clients, setting
 * or deleting slots, and flushing to storage. It also sends set-value or delete error statuses to
 * one client.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObject
{
	public String getName();
	public boolean isPersistent();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public void disconnect(IClient client);
	public List<SharedObjectClient> getClients();
	public void setProperty(String name, AMFData value);
	public void deleteSlot(IClient client, String slotName);
	public void flush();
	public void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String code);
	public void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String code);
}
