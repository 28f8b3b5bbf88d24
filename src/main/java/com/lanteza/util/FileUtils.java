/*
 * Static helpers over java.io.File for walking a tree, copying, deleting recursively, sanitizing
 * names, and moving a file aside under a numbered name.
 */
package com.lanteza.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	public static void traverseDirectory(File dir, IFileProcess fileProcess)
	{
		if (dir == null || !dir.exists())
			return;
		File[] files = dir.listFiles();
		// listFiles gives null for a non-directory or on an I/O error, and the walk then skips
		// that entry.
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
				traverseDirectory(file, fileProcess);
			else
				fileProcess.onFile(file);
		}
	}

	public static void copyFile2(File src, File dst) throws IOException
	{
		File parent = dst.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		// The copy overwrites an existing dst and carries over file attributes such as the
		// modification time.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	public static boolean deleteDirectory(File dir)
	{
		if (dir == null || !dir.exists())
			return false;
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		// Children are deleted first because a non-empty directory cannot be deleted; the return
		// value comes from this final delete alone.
		return dir.delete();
	}

	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Control characters and each of \ / : * ? " < > | become an underscore, so a:b turns
			// into a_b.
			if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0)
				ret.append('_');
			else
				ret.append(c);
		}
		String value = ret.toString();
		// A name of "." or ".." becomes "_" or "__".
		if (value.equals(".") || value.equals(".."))
			value = value.replace('.', '_');
		return value;
	}

	public static File versionFile(File file)
	{
		if (file == null || !file.exists())
			return null;
		String name = file.getName();
		String base = name;
		String ext = "";
		int dot = name.lastIndexOf('.');
		// Requiring dot > 0 keeps a leading dot in the base, so .profile gets no extension.
		if (dot > 0)
		{
			base = name.substring(0, dot);
			ext = name.substring(dot);
		}
		File parent = file.getAbsoluteFile().getParentFile();
		int version = 0;
		File versioned;
		do
		{
			versioned = new File(parent, base + "_" + version + ext);
			version++;
		}
		while (versioned.exists());
		if (!file.renameTo(versioned))
			return null;
		return versioned;
	}
}
