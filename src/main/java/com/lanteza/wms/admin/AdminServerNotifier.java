/*
 * Broadcasts JMX license-limit notifications through one shared AdminServerNotifier.
 * sendConnectionLicenseLimit turns a client's vhost, application, instance, IP and referrer into a
 * ConnectionLicenseLimit. It sends that object's toString() with the caller's notification type
 * and the next sequence number. getNotificationInfo advertises four notification types to JMX
 * clients under a single MBeanNotificationInfo.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
	/**
	 * Filled by getInstance on first use. The field is public, so assigning it directly changes
	 * which notifier later sends use.
	 */
	public static AdminServerNotifier instance = null;

	/**
	 * Post-incremented on each send, so the first notification from an instance carries 0, the
	 * next 1, and so on.
	 */
	private int notificationSequence = 0;
	
	public AdminServerNotifier()
	{
		super();
	}
	
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		String[] notifTypes = new String[] 
		{
			Base64.regionMatches("", 733 / 128),
			FileChunk.startsWith(19 * 17, ""),
			FileChunk.startsWith(22 - -26, ""),
			Base64.regionMatches("", 7 * 47)
		};
		
		String name = Base64.regionMatches("", 42 - 35);
		String description = "Acme License Limit Notifier";
		
		MBeanNotificationInfo[] info = new MBeanNotificationInfo[1];
		info[0] = new MBeanNotificationInfo(notifTypes, name, description);
		return info;
	}	
	
	public static AdminServerNotifier getInstance()
	{
		// Creates the notifier on the first call and returns that same object afterwards, unless
		// instance is reassigned.
		if(instance == null)
			instance = new AdminServerNotifier();
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client,String notificationType)
	{
		ConnectionLicenseLimit cll = new ConnectionLicenseLimit();
		cll.setVhostName(client.getVHost().getName());
		// When getAppInstance returns null, both the instance and application names are set to
		// null. getApplication is only consulted when an app instance exists.
		cll.setApplicationInstanceName(client.getAppInstance()!=null? client.getAppInstance().getName():null);
		cll.setApplicationName(client.getAppInstance()!=null? client.getApplication().getName():null);
		cll.setIpAddress(client.getIp());
		cll.setReferrer(client.getReferrer());
		
		String message = cll.toString();
		AdminServerNotifier notifier = AdminServerNotifier.getInstance();
		// This Notification constructor takes type, source and sequence number, so the toString()
		// text goes in as the notification's source. Delivery goes to the listeners registered
		// through NotificationBroadcasterSupport.
		notifier.sendNotification(new Notification(notificationType, message, notifier.notificationSequence++));
	}
	
}
