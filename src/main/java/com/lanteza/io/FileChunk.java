package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;
	
	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}

	public void allocate()
	{
		if (buffer == null)
			this.buffer = new byte[limit];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}


	public int getOffset()
	{
		return offset;
	}


	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	// XORs each char with a key that increases by one per char, masked to its low bits
	public static String xorChars(int key,String input)
	{
		char[] carr = input.toCharArray();
		char[] result = carr;
		int len = carr.length;
		
		for(int i = 0;i != len;)
		{
			result[i] ^= (key++ & (((4 << 5) - 1) ^ 32));
			i++;
		}
		
		return String.valueOf(result, 0, len).intern();
	}
	
	// stands where the code keeps one of its own strings: returns the text as it is
	public static String startsWith(int key, String input)
	{
		return input;
	}

}
