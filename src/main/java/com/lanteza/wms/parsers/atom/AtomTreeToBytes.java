package com.lanteza.wms.parsers.atom;

import java.nio.charset.StandardCharsets;

import com.lanteza.util.BufferUtils;

public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] ret = new byte[atom.getAtomLength()];
		int pos = write(atom, ret, 0);
		if (pos != ret.length)
		{
			byte[] trimmed = new byte[pos];
			System.arraycopy(ret, 0, trimmed, 0, pos);
			ret = trimmed;
		}
		return ret;
	}

	private static int write(IAtom atom, byte[] buffer, int pos)
	{
		if (atom instanceof EmptyAtomHolder)
		{
			for (IAtom child : atom.getAtoms())
				pos = write(child, buffer, pos);
			return pos;
		}
		int start = pos;
		pos += Atom.HEADERSIZE;
		byte[] data = atom.getData();
		if (data != null && data.length > 0)
		{
			System.arraycopy(data, 0, buffer, pos, data.length);
			pos += data.length;
		}
		for (IAtom child : atom.getAtoms())
			pos = write(child, buffer, pos);
		int size = pos - start;
		BufferUtils.intToByteArray(size, buffer, start, 4);
		byte[] id = atom.getId().getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 4; i++)
			buffer[start + 4 + i] = i < id.length ? id[i] : (byte)' ';
		return pos;
	}
}
