/*
 * Keeps one named shared object: an ordered map of slots, a version counter and the attached
 * clients, each with its own event buffer. setProperty, setSlotValue, deleteSlot and sendInternal
 * append events to the clients' buffers under the object's lock; the slot changes and deletions
 * also bump the version. getClientUpdates later drains one client's buffer into a message queued
 * on that client. Persistent objects read "<name>.rso" from the storage directory at construction
 * and write it back in flush, which also runs when the last client leaves. Listener callbacks and
 * sends happen outside the lock.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Event type codes, written as the first byte of each queued event; addClient, the slot
	 * methods and the error writers choose among them.
	 */
	public static final int EVENT_USE = 1;
	public static final int EVENT_RELEASE = 2;
	public static final int EVENT_REQUEST_CHANGE = 3;
	public static final int EVENT_CHANGE = 4;
	public static final int EVENT_SUCCESS = 5;
	public static final int EVENT_SEND_MESSAGE = 6;
	public static final int EVENT_STATUS = 7;
	public static final int EVENT_CLEAR = 8;
	public static final int EVENT_REMOVE = 9;
	public static final int EVENT_REQUEST_REMOVE = 10;
	public static final int EVENT_USE_SUCCESS = 11;

	private String name = null;
	private boolean persistent = false;
	private String storageDir = null;
	/**
	 * Incremented once per slot change or deletion, carried in every message header, and saved by
	 * flush.
	 */
	private int version = 1;
	private SharedObjects parent = null;
	private List<SharedObjectClient> clients = new ArrayList<SharedObjectClient>();
	private Map<String, SharedObjectSlot> slots = new LinkedHashMap<String, SharedObjectSlot>();
	/**
	 * Set by any slot change or deletion; flush writes only while it is set.
	 */
	private boolean dirty = false;

	public SharedObject(String name, boolean persistent, String storageDir)
	{
		this.name = name;
		this.persistent = persistent;
		this.storageDir = storageDir;
		if (persistent && storageDir != null)
			load();
	}

	// restores the version and the slots from the file that flush() writes
	private void load()
	{
		File file = new File(storageDir, name + ".rso");
		// A missing file is not an error: the object simply starts empty at version 1.
		if (!file.isFile())
			return;
		// Any exception, including a missing or non-numeric Version, is only logged and keeps
		// whatever was read before it.
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			version = Integer.parseInt(XMLUtils.getNodeValueByTagName(root, "Version").trim());
			NodeList slotNodes = root.getElementsByTagName("Slot");
			for (int i = 0; i < slotNodes.getLength(); i++)
			{
				SharedObjectSlot slot = SharedObjectSlot.load((Element)slotNodes.item(i));
				// Slots the slot loader cannot read come back null and are skipped.
				if (slot != null)
					slots.put(slot.getName(), slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.load: " + e.toString());
		}
	}

	public String getName()
	{
		return name;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public synchronized int getVersion()
	{
		return version;
	}

	public void setParent(SharedObjects parent)
	{
		this.parent = parent;
	}

	/**
	 * Grants access when any comma-separated entry is "*" or "/", or when the entry, after one
	 * leading "/" is removed, is a prefix of the name. A null list grants nothing and blank
	 * entries are ignored. Example: "/chat, game" against "chatRoom" matches through "chat".
	 */
	private static boolean matchAccess(String access, String name)
	{
		if (access == null)
			return false;
		String[] paths = access.split(",");
		for (int i = 0; i < paths.length; i++)
		{
			String path = paths[i].trim();
			if (path.length() == 0)
				continue;
			if (path.equals("*") || path.equals("/"))
				return true;
			if (path.startsWith("/"))
				path = path.substring(1);
			if (name.startsWith(path))
				return true;
		}
		return false;
	}

	/**
	 * Index 0 holds read access and index 1 holds write access, each taken from the client's own
	 * list.
	 */
	public static boolean[] getAccess(IClient client, String name)
	{
		boolean[] access = new boolean[2];
		access[0] = matchAccess(client.getSharedObjectReadAccess(), name);
		access[1] = matchAccess(client.getSharedObjectWriteAccess(), name);
		return access;
	}

	/**
	 * Writes a two-byte length followed by the UTF-8 bytes; null is written as length zero.
	 */
	private static void writeUTF(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value == null ? new byte[0] : value.getBytes("UTF-8");
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	private static byte[] utfBytes(String value)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writeUTF(new DataOutputStream(bos), value);
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			return new byte[0];
		}
	}

	/**
	 * Encodes one slot as its length-prefixed name followed by its serialized value; a null value
	 * is sent as a default AMFDataItem.
	 */
	private static byte[] slotBytes(String slotName, AMFData data)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bos);
			writeUTF(out, slotName);
			out.write(data == null ? new AMFDataItem().serialize() : data.serialize());
		}
		catch (IOException e)
		{
		}
		return bos.toByteArray();
	}

	/**
	 * The status payload is two AMF values in order: the code, then the level.
	 */
	private static byte[] statusBytes(String code, String level)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bos);
			out.write(new AMFDataItem(code).serialize());
			out.write(new AMFDataItem(level).serialize());
		}
		catch (IOException e)
		{
		}
		return bos.toByteArray();
	}

	/**
	 * Header layout: a zero byte only when the object encoding is above 0, then the name, the
	 * version, a flags int (2 for persistent, otherwise 0), a zero int, and finally the
	 * concatenated events.
	 */
	private static byte[] createMessage(String name, int version, boolean persistent, int objectEncoding, byte[] events)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bos);
			if (objectEncoding > 0)
				out.writeByte(0);
			writeUTF(out, name);
			out.writeInt(version);
			out.writeInt(persistent ? 2 : 0);
			out.writeInt(0);
			out.write(events);
		}
		catch (IOException e)
		{
		}
		return bos.toByteArray();
	}

	/**
	 * Nothing is written here; the built function is appended to the client's response list for
	 * later sending.
	 */
	private static void sendEvents(IClient client, String name, int version, boolean persistent, byte[] events)
	{
		int objectEncoding = client.getObjectEncoding();
		ResponseFunction function = new ResponseFunction(client);
		function.createSOMessage(createMessage(name, version, persistent, objectEncoding, events), objectEncoding);
		client.getRespFunctions().add(function);
	}

	/**
	 * Static error path that sends version 0; when clear is set, a CLEAR event goes ahead of the
	 * error status.
	 */
	public static void writeError(IClient client, String name, boolean persistent, String code, boolean clear)
	{
		SharedObjectClient temp = new SharedObjectClient(client);
		if (clear)
			temp.addEvent(EVENT_CLEAR, null);
		temp.addEvent(EVENT_STATUS, statusBytes(code, "error"));
		sendEvents(client, name, 0, persistent, temp.takeEvents());
	}

	/**
	 * The status is followed by a SUCCESS event naming the slot, and the header carries the
	 * current version.
	 */
	public void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String code)
	{
		SharedObjectClient temp = new SharedObjectClient(client);
		temp.addEvent(EVENT_STATUS, statusBytes(code, "error"));
		temp.addEvent(EVENT_SUCCESS, utfBytes(slotName));
		sendEvents(client, name, getVersion(), persistent, temp.takeEvents());
	}

	public void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String code)
	{
		SharedObjectClient temp = new SharedObjectClient(client);
		temp.addEvent(EVENT_STATUS, statusBytes(code, "error"));
		sendEvents(client, name, getVersion(), persistent, temp.takeEvents());
	}

	/**
	 * Matches by identity, not equals; callers hold the object's lock.
	 */
	private SharedObjectClient findClient(IClient client)
	{
		for (SharedObjectClient soClient : clients)
		{
			if (soClient.getClient() == client)
				return soClient;
		}
		return null;
	}

	/**
	 * A client that is already attached is not added twice but still gets a full resync. Example:
	 * with slots a and b, its queue gains USE_SUCCESS, CLEAR, CHANGE a and CHANGE b.
	 */
	public void addClient(IClient client)
	{
		boolean added = false;
		synchronized (this)
		{
			SharedObjectClient soClient = findClient(client);
			if (soClient == null)
			{
				soClient = new SharedObjectClient(client);
				clients.add(soClient);
				added = true;
			}
			soClient.addEvent(EVENT_USE_SUCCESS, null);
			soClient.addEvent(EVENT_CLEAR, null);
			for (SharedObjectSlot slot : slots.values())
				soClient.addEvent(EVENT_CHANGE, slotBytes(slot.getName(), slot.getData()));
		}
		// Registration and the connect notification happen only for a newly added client, and
		// outside the lock.
		if (added)
		{
			client.registerSharedObject(this);
			if (parent != null)
				parent.notifySharedObjectConnect(this, client);
		}
	}

	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean empty = false;
		synchronized (this)
		{
			SharedObjectClient soClient = findClient(client);
			if (soClient != null)
			{
				clients.remove(soClient);
				removed = true;
			}
			empty = clients.isEmpty();
		}
		if (removed)
		{
			client.unregisterSharedObject(this);
			if (parent != null)
				parent.notifySharedObjectDisconnect(this, client);
			// When the last client leaves, a persistent object is written out, while a transient
			// one is removed from its parent by name.
			if (empty)
			{
				if (persistent)
					flush();
				else if (parent != null)
					parent.remove(name);
			}
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	/**
	 * Returns a copy, so callers can iterate while clients join or leave.
	 */
	public synchronized List<SharedObjectClient> getClients()
	{
		return new ArrayList<SharedObjectClient>(clients);
	}

	/**
	 * The caller must hold the lock. Creates the slot if absent, then bumps the object version and
	 * stamps it on the slot. Example: at version 5, a write leaves the object at version 6 and the
	 * slot's soVersion at 6.
	 */
	private final SharedObjectSlot updateSlot(String slotName, int clientId)
	{
		SharedObjectSlot slot = slots.get(slotName);
		if (slot == null)
		{
			slot = new SharedObjectSlot(slotName);
			slots.put(slotName, slot);
		}
		version++;
		slot.incSlotVersion();
		slot.setSoVersion(version);
		slot.setLastOperation(EVENT_REQUEST_CHANGE);
		slot.setLastClientId(clientId);
		dirty = true;
		return slot;
	}

	public synchronized void setProperty(String slotName, AMFData value)
	{
		// Client id -1 marks a server-side change, and every attached client receives CHANGE.
		SharedObjectSlot slot = updateSlot(slotName, -1);
		slot.setData(value);
		byte[] data = slotBytes(slotName, slot.getData());
		for (SharedObjectClient soClient : clients)
			soClient.addEvent(EVENT_CHANGE, data);
	}

	public synchronized void setSlotValue(IClient client, String slotName, byte[] value, AMFDataContextDeserialize context)
	{
		SharedObjectSlot slot = updateSlot(slotName, client.getClientId());
		slot.setData(value, context);
		byte[] data = slotBytes(slotName, slot.getData());
		for (SharedObjectClient soClient : clients)
		{
			// The writer gets a SUCCESS acknowledgement naming the slot, while every other client
			// gets the new value as CHANGE.
			if (soClient.getClient() == client)
				soClient.addEvent(EVENT_SUCCESS, utfBytes(slotName));
			else
				soClient.addEvent(EVENT_CHANGE, data);
		}
	}

	public synchronized void deleteSlot(IClient client, String slotName)
	{
		// Deleting a slot that does not exist changes nothing: no version bump and no events.
		if (slots.remove(slotName) == null)
			return;
		version++;
		dirty = true;
		byte[] data = utfBytes(slotName);
		// Every client, including the one that asked, gets REMOVE with the slot name.
		for (SharedObjectClient soClient : clients)
			soClient.addEvent(EVENT_REMOVE, data);
	}

	/**
	 * The payload is the handler name as an AMF string followed by the raw argument bytes, if any.
	 * It goes to all clients and touches neither slots nor the version.
	 */
	public synchronized void sendInternal(IClient client, String handlerName, byte[] value, AMFDataContextDeserialize context)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bos);
			out.write(new AMFDataItem(handlerName).serialize());
			if (value != null)
				out.write(value);
		}
		catch (IOException e)
		{
		}
		byte[] data = bos.toByteArray();
		for (SharedObjectClient soClient : clients)
			soClient.addEvent(EVENT_SEND_MESSAGE, data);
	}

	public void getClientUpdates(IClient client)
	{
		byte[] events = null;
		int currentVersion = 0;
		// Events and version are captured together under the lock and sent outside it. A client
		// that is not attached or has nothing queued gets no message.
		synchronized (this)
		{
			SharedObjectClient soClient = findClient(client);
			if (soClient == null || !soClient.hasEvents())
				return;
			events = soClient.takeEvents();
			currentVersion = version;
		}
		sendEvents(client, name, currentVersion, persistent, events);
	}

	public void flush()
	{
		// Transient objects, or ones without a storage directory, are never written.
		if (!persistent || storageDir == null)
			return;
		List<SharedObjectSlot> slotList = null;
		synchronized (this)
		{
			if (!dirty)
				return;
			// The flag is cleared and the slots copied before writing, so a change made during the
			// write sets it again and is saved by the next flush. A failed write is only logged.
			dirty = false;
			slotList = new ArrayList<SharedObjectSlot>(slots.values());
		}
		PrintWriter out = null;
		try
		{
			File file = new File(storageDir, name + ".rso");
			// Creates any missing parent directories before opening the file.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			out = new PrintWriter(new FileOutputStream(file));
			out.println("<SharedObject>");
			out.println("\t<Version>" + version + "</Version>");
			out.println("\t<Slots>");
			for (SharedObjectSlot slot : slotList)
			{
				out.println("\t\t<Slot>");
				slot.flush(out, "\t\t\t");
				out.println("\t\t</Slot>");
			}
			out.println("\t</Slots>");
			out.println("</SharedObject>");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.flush: " + e.toString());
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}
}
