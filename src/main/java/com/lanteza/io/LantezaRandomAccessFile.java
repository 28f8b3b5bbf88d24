/*
 * Extends RandomAccessFile without adding behavior. Both constructors pass the file or path and
 * the access mode to the superclass, which throws FileNotFoundException if the file cannot be
 * opened.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class LantezaRandomAccessFile extends RandomAccessFile
{
	public LantezaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public LantezaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
