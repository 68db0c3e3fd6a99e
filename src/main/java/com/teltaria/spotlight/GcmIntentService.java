/*
 * Handles GCM broadcasts on the IntentService worker thread and ignores send-error, deleted and
 * empty messages. For a regular message with a "text" extra, "refresh" only refreshes the app's
 * notification count. Any other text posts a system notification and then refreshes the count.
 * sendNotification picks the activity to open from "action" and bumps the shared
 * Constants.NUM_NOTIFS counter shown as the badge number.
 */
package com.teltaria.spotlight;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import co.vuid.spotlight.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.teltaria.util.Constants;

public class GcmIntentService extends IntentService {
	private static final String LOG_TAG = "GCM_INTENT_SERVICE";

	/**
	 * Every notification reuses this id, so each new one replaces the one before.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	
	public GcmIntentService() {
		super("Spotlight::GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    Bundle extras = intent.getExtras();
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	    // The getMessageType() intent parameter must be the intent you received
	    // in your BroadcastReceiver.
	    String messageType = gcm.getMessageType(intent);	    

	    if (!extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) &&
	            !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	    	if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {	        	
	        	if (extras.getString("text") != null) {
	        		// The count is refreshed in both branches, even when sendNotification returns
	        		// early because of missing extras.
	        		if (extras.getString("text").equals("refresh")) {
	        			// Refresh the notifications!
	        			SpotlightApp.updateNotifCount();
	        		} else {
	        			// Process the message
	                    sendNotification(extras.getString("text"), extras.getString("messageFrom"), extras.getString("action"));
	                    SpotlightApp.updateNotifCount();
	        		}	        		
	        	}	        	            
	        }
	    }
	}
	
	private void sendNotification(String PNText, String id, String action) {
		// A missing text, "messageFrom" or "action" means no notification is shown.
		if (PNText == null || id == null || action == null) {
			return;
		}
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent restartIntent = null;
		if (action.equals("post")) {
			restartIntent = new Intent().setClassName("co.vuid.spotlight", "com.teltaria.spotlight.ViewPostActivity");
			// For "post", messageFrom must parse as an int, or parseInt throws
			// NumberFormatException and the notification is not shown.
			restartIntent.putExtra("id", Integer.parseInt(id));
			restartIntent.putExtra("push_notification", true);
		} else if (action.equals("user")) {
			restartIntent = new Intent().setClassName("co.vuid.spotlight", "com.teltaria.spotlight.PublicProfileActivity");
			restartIntent.putExtra("username", id);
			restartIntent.putExtra("type", "id");
		} else {
			// Any other action opens the home screen.
			restartIntent = new Intent().setClassName("co.vuid.spotlight", "com.teltaria.spotlight.HomeActivity");
		}

		// Request code 1000 is the same every time, and FLAG_CANCEL_CURRENT cancels the previous
		// PendingIntent, so only the latest notification's target stays valid.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 1000, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// A static count shared across the app; it is incremented once per shown notification and
		// never reset here.
		Constants.NUM_NOTIFS++;
		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.spotlight_logo_icon)
				.setContentTitle("Spotlight")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(PNText))
				.setContentText(PNText)
				.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
				.setVibrate(new long[]{400, 400, 200})
				.setAutoCancel(true)
				.setNumber(Constants.NUM_NOTIFS)
				.setContentIntent(contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
