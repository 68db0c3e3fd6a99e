/*
 * Listens for DownloadManager's completion broadcast and toasts on the given activity only when
 * the finished download's id equals the one stored in Share.downloadId.
 */
package com.teltaria.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.teltaria.views.Share;

/**
 * Toasts on the activity when the photo the Share dialog saved has finished downloading.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
	private Activity activity;

	public DownloadCompleteReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// Completion broadcasts for other downloads arrive here too, so the id is compared
			// before toasting.
			if (downloadId == Share.downloadId)
				Toast.makeText(activity, "Photo saved to gallery.", Toast.LENGTH_SHORT).show();
		}
	}
}
