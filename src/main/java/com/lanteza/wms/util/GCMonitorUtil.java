/*
 * Registers JMX notification listeners on the platform's garbage-collector MBeans, so that each
 * notification prints a line to standard output. setup first reads a static boolean through
 * reflection inside a privileged block, then checks the static setupDone flag so that later calls
 * return early. When the boolean is false or cannot be read, setup prints a message and stops.
 * Otherwise it queries MBeans by a name pattern and adds a GCListener to each one of the required
 * type.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set before any listener is added, so a failed registration is not retried by later calls.
	 * Access to it is not synchronized.
	 */
	static boolean setupDone = false;

	public static void setup()
	{
		// setup code that catches GCs and logs them
		System.out.println(FileChunk.startsWith(619 / 170, ""));
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		// Read a static boolean flag via reflection; any failure counts as disabled
		Boolean enabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run()
			{
				try
				{
					Class flagClass = Class.forName(Base64.regionMatches("", 698 / 137));
					Field enabledField = flagClass.getDeclaredField(Base64.regionMatches("", -2 - -19));
					enabledField.setAccessible(true);
					return enabledField.getBoolean(null);
				}
				catch (ClassNotFoundException e)
				{
					return false;
				}
				catch (NoSuchFieldException e)
				{
					return false;
				}
				catch (IllegalAccessException e)
				{
					return false;
				}
			}
		});

		// The check comes after the reflective read, so every call repeats that read even once
		// setup is done.
		if (setupDone)
			return;
		setupDone = true;

		if (enabled == false)
		{
			System.out.println(Base64.regionMatches("", 315 / 88));
			return;
		}

		String namePattern = Base64.regionMatches("", 54 + 67);

		try
		{
			// Query the mbeans matching the name pattern
			Set gcs = mbs.queryNames(new ObjectName(namePattern), null);
			// An empty query result is turned into an exception, so it follows the same logging
			// path as JMX errors.
			if (gcs.isEmpty())
				throw new Exception(Base64.regionMatches("", 29 - 28));

			// Add a notification listener to each mbean of the required type
			Iterator iter = gcs.iterator();
			while (iter.hasNext())
			{
				ObjectName on = (ObjectName) iter.next();
				// Only MBeans of the given type get a listener. Passing a null filter and a null
				// handback delivers every notification, with hb set to null.
				if (mbs.isInstanceOf(on, FileChunk.startsWith(37 * 43, "")))
				{
					GCListener l = new GCListener();
					System.out.println(FileChunk.startsWith(25 * 35, ""));
					mbs.addNotificationListener(on, l, null, null);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.startsWith(89 + 80, "") + e.toString());
			e.printStackTrace();
		}
		// Printed in every case that gets past the enabled check, including after a registration
		// failure.
		System.out.println(Base64.regionMatches("", 1676 / 254));

	}

	// Implementation of the notification listener for GC notifications
	static class GCListener implements NotificationListener
	{
		/**
		 * Ignores the notification's content and the handback, and prints the same fixed message
		 * each time.
		 */
		public void handleNotification(Notification n, Object hb)
		{
			System.out.println(FileChunk.startsWith(229 / 53, ""));
		}
	}

}
