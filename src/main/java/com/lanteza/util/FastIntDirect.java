/*
 * Int view of FastBufferBase; each read keeps the low 32 bits of the field.
 */
package com.lanteza.util;

public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public FastIntDirect()
	{
	}

	public int get(int entryIndex, int fieldIndex)
	{
		return (int)readValue(entryIndex, fieldIndex);
	}
}
