/*
 * Supplies usernames and passwords to the username/password provider base from a plain text file.
 * The file is parsed into a map when the object is built. Each synchronized lookup first checks
 * the file's modification time and length, and reparses the whole file if either has changed.
 * Lookups therefore see edits without a restart.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
	private long fileLastModified = -1;
	private long fileLength = -1;
	private File passwordFile = null;
	private Map<String, String> passwordMap = new HashMap<String, String>();
	
	public AuthenticationPasswordFile(File passwordFile)
	{
		this.passwordFile = passwordFile;  	
		loadFile();
	}
	
	/**
	 * Clears the map before reading, so a read that fails partway leaves only the lines parsed so
	 * far. The failure is logged, not thrown.
	 */
	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(FileChunk.startsWith(53, "") + passwordFile.getAbsolutePath());
		
		passwordMap.clear();
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(passwordFile));
			String str;
			while( (str = br.readLine()) != null) 
			{
				str = str.trim();
				if (str.startsWith(""))
					continue;
				
				if (str.length() == 0)
					continue;
				
				String user = null;
				String password = null;
				
				// A space is tried as the separator first and a tab only if there is no space. For
				// "bob  secret", the user is "bob" and the trimmed remainder, "secret", is the
				// password.
				int sep = str.indexOf(" ");
				if (sep < 0)
					sep = str.indexOf("\t");
				
				if (sep >= 0)
				{
					user = str.substring(0, sep).trim();
					password = str.substring(sep + 1).trim();
				}
				else
					user = str.trim();
				
				// A repeated user name overwrites the earlier entry, so the last line for that
				// name wins.
				passwordMap.put(user, password);
			}
			
			br.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(FileChunk.startsWith(47, "") + e.toString());
		}
		
		// Recorded even after a failed read, so a broken file is not reread on every lookup, only
		// after it changes again.
		fileLastModified = passwordFile.lastModified();
		fileLength = passwordFile.length();
	}
	
	private final void reloadIfChanged()
	{
		// Either difference triggers a full reload. An edit that keeps both the same length and
		// the same timestamp is not noticed.
		if (fileLastModified != passwordFile.lastModified() || fileLength != passwordFile.length())
			loadFile();
	}
	
	public synchronized boolean userExists(String user)
	{
		reloadIfChanged();
		return passwordMap.containsKey(user);
	}
	
	public synchronized String getPassword(String user)
	{
		reloadIfChanged();
		return passwordMap.get(user);
	}
}
