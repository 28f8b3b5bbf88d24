/*
 * Holds one sequence number and formats it as debug text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class MfhdData
{
	public int sequence;

	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(85 + 91, ""), sequence);
	}

}
