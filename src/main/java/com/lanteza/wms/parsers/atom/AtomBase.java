/*
 * Base for tree nodes that carry a string id, an optional byte payload and an ordered list of
 * child atoms. Lookups and removals search only direct children and act on the first match by id,
 * optionally also requiring that the payload start with given bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId;
	/**
	 * Insertion order is kept, so the first child with a given id always wins in lookups and
	 * removals.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte[] data = null;

	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}

	@Override
	public String getId()
	{
		return atomId;
	}

	@Override
	public byte[] getData()
	{
		return data;
	}

	@Override
	public int getDataLen()
	{
		return data == null ? 0 : data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int getChildrenAtomLength()
	{
		int atomLength = 0;

		for (IAtom atom : children)
		{
			atomLength += atom.getAtomLength();
		}

		return atomLength;
	}

	/**
	 * Returns the live list, so changes made by the caller change this atom's children.
	 */
	public List<IAtom> getAtoms()
	{
		return children;
	}

	@Override
	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}

	public IAtom getAtom(String id)
	{
		for (IAtom atom : children)
		{
			if (id.equals(atom.getId()))
				return atom;
		}

		return null;
	}

	/**
	 * A null prefix finds nothing, and an empty prefix falls back to matching by id alone.
	 * Otherwise a child must have the id and a payload at least as long as the prefix that starts
	 * with it.
	 */
	public IAtom getAtom(String id, byte[] data)
	{
		if (data == null)
			return null;

		int dataLen = data.length;
		if (dataLen == 0)
			return getAtom(id);

		for (IAtom atom : children)
		{
			if (id.equals(atom.getId()))
			{
				if (dataLen > atom.getDataLen())
					continue;

				if (!BufferUtils.startsWith(atom.getData(), data))
					continue;

				return atom;
			}
		}

		return null;
	}

	/**
	 * Removes only the first child with this id, and does nothing when none matches; the id must
	 * be non-null.
	 */
	public void removeAtom(String id)
	{
		int removeIndx = -1;
		for (int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				removeIndx = i;
				break;
			}
		}

		if (removeIndx != -1)
			children.remove(removeIndx);
	}

	public void removeAtom(String id, byte[] data)
	{
		if (data == null)
			return;

		int dataLen = data.length;
		if (dataLen == 0)
		{
			removeAtom(id);
			return;
		}

		int removeIndx = -1;
		for (int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				if (dataLen > atom.getDataLen())
					continue;

				if (!BufferUtils.startsWith(atom.getData(), data))
					continue;

				removeIndx = i;
				break;
			}
		}

		if (removeIndx != -1)
			children.remove(removeIndx);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", 21 * 61), getId(), this.getDataLen(), this.getDebugAtomBytes(data));
	}

	protected String getDebugAtomBytes(byte[] bytes)
	{
		if (bytes == null)
			return "";

		// At most 16 bytes are dumped, with newlines removed, so the debug text stays on one line.
		int dumpBytes = Math.min(bytes.length, 16);
		return DebugUtils.formatBytes(bytes, 0, dumpBytes).replaceAll("\n", "");
	}
}
