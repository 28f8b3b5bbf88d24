/*
 * Holds one playlist entry: a name plus integer start, length and position index, all set by the
 * constructor. Only the index can change later, through setIndex, and toString joins the four
 * values with label text taken from helper lookups.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String	name;
	private int		start;
	private int		length;
	private int		index	= 0;

	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String toString()
	{
		// Builds the text in a fixed order: index, then name, then start, then length, each after
		// its own label.
		StringBuffer result = new StringBuffer();
		result.append(Base64.regionMatches("", 14 + 122) );
		result.append(Base64.regionMatches("", 86 - 5) + index + "");
		result.append(Base64.regionMatches("", 2709) + name + FileChunk.startsWith(57, ""));
		result.append(FileChunk.startsWith(615, "") + start + "");
		result.append(Base64.regionMatches("", 917 / 192) + length + "");
		result.append("");
		return result.toString();
	}
}
