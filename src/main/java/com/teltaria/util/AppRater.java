/*
 * Tracks launches and a rated flag in the app's default shared preferences to decide when to ask
 * for a store review. A caller increments the count on each launch, checks hasRated and
 * shouldDisplay, and shows the dialog from getAlertDialog. Either button sets the flag, so the
 * prompt is meant to appear once.
 */
package com.teltaria.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class AppRater {
	
	private final static String PACKAGE_NAME = "co.vuid.spotlight";
	public final static String LAUNCH_COUNT = "LAUNCH_COUNT";
	public final static String HAS_RATED = "HAS_RATED";
	public final static int COUNT_LIMIT = 5;
	
	private SharedPreferences prefs;
	private Context context;
	
	public AppRater(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean hasRated() {
		return prefs.getBoolean(HAS_RATED, false);
	}
	
	public void incrementLaunchCount() {
		int count = prefs.getInt(LAUNCH_COUNT, 0);
		prefs.edit().putInt(LAUNCH_COUNT, count + 1).apply();
	}
	
	/**
	 * True only when the stored count equals the limit exactly, so with a limit of 5 it is true
	 * after the fifth increment and false again from the sixth on.
	 */
	public boolean shouldDisplay() {
		int count = prefs.getInt(LAUNCH_COUNT, 0);
		return (count == COUNT_LIMIT);
	}
	
	public AlertDialog getAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Please visit our app store and write a review! We would love to hear your feedback.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//go to android store
				String marketUri = "market://details?id=" + PACKAGE_NAME;
				Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
				context.startActivity(appStore);
				dialog.dismiss();
				prefs.edit().putBoolean(HAS_RATED, true).apply();
			}
		});
		
		builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				prefs.edit().putBoolean(HAS_RATED, true).apply();
				
			}
		});	
		AlertDialog dialog = builder.create();
		// Touches outside the dialog don't close it, but a back-press cancel closes it without
		// setting the flag.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}
