/*
 * Shows a dialog for sharing a post, with a save button and a grid of installed text-send targets
 * narrowed to Facebook, Twitter, messaging and mail apps. Tapping a Facebook target opens a
 * Facebook share dialog whose pending call is handed to the hosting activity's uiHelper. Any other
 * target gets a plain-text send intent carrying the post's web link, started with a request code
 * that tells the caller which app was picked. The post id and the last download id are static
 * fields, so they are shared by every instance and outlive the dialog.
 */
package com.teltaria.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.facebook.widget.FacebookDialog;
import com.teltaria.adapters.ShareAdapter;
import com.teltaria.models.Post;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.spotlight.BaseActivity;
import com.teltaria.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class Share {
	private Activity activity;
	private Post post;

	private static final String LOG_TAG = "Share";
	
	/**
	 * Holds the value Constants.saveToDevice returned for the most recent save tap.
	 */
	public static long downloadId;

	public static int id;

	// request codes
	public static final int EMAIL_SHARE = 100;
	public static final int GMAIL_SHARE = 101;
	public static final int TWITTER_SHARE = 102;
	public static final int SMS_SHARE = 103;

	public Share(Activity activity, Post post){
		this.activity = activity;
		this.post = post;

	}

	public void displayDialog(){
		id = post.getId();
		// Built once here and captured by the grid's click handler, so post 42 gives WEB_ROOT +
		// "/post/42".
		final String url = NetworkConfig.WEB_ROOT + "/post/"+id;

		LayoutInflater lInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = lInflater.inflate(R.layout.gv_share, null);

		TextView save = (TextView) view.findViewById(R.id.gv_save);
		// Posts with an empty full URL get no save option at all.
		if(!post.getFullUrl().equals("")){
			save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					downloadId = Constants.saveToDevice(post.getFullUrl());
				}
			});
		}
		else{
			save.setVisibility(View.GONE);
		}
		
		final GridView gridView = (GridView) view.findViewById(R.id.gv_share);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// Keeps only targets whose package name contains one of five fragments; the same fragments
		// choose the branch when an entry is tapped.
		List<ResolveInfo> resInfoTemp = activity.getPackageManager().queryIntentActivities(sendIntent, 0);
		List<ResolveInfo> resInfo = new ArrayList<ResolveInfo> ();
		for(ResolveInfo resolveInfo:resInfoTemp){
			String name = resolveInfo.activityInfo.packageName;
			if(name.contains("facebook") || name.contains("twitter") || name.contains("mms") || name.contains("android.gm") || name.contains("email")){
				resInfo.add(resolveInfo);
			}
		}

		final ShareAdapter adapter = new ShareAdapter(activity, resInfo);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				ResolveInfo info = (ResolveInfo) adapter.getItem(position);
				String packageName = info.activityInfo.packageName;

				if((packageName.contains("facebook"))){
					// Requires the activity to be a BaseActivity, because its uiHelper is given
					// the pending dialog call.
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
							.setLink(url)
							.setPicture(post.getFullUrl())
							.setApplicationName("Spotlight")
							.setDescription(post.getUntaggedContent())
							.setName(post.getTitle())
							.build();
					((BaseActivity) activity).uiHelper.trackPendingDialogCall(shareDialog.present());
				}
				else{
					// The checks run in this order and the first match wins; the value stays -1
					// when none match, and Android then returns no result.
					int requestCode = -1;
					if(packageName.contains("twitter")){
						requestCode = TWITTER_SHARE;
					}
					else if(packageName.contains("mms")){
						requestCode = SMS_SHARE;
					}
					else if(packageName.contains("email")){
						requestCode = EMAIL_SHARE;
					}
					else if(packageName.contains("android.gm")){
						requestCode = GMAIL_SHARE;
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, url);
					activity.startActivityForResult(intent, requestCode);
				}
				// Recorded once per tap on any target, whichever branch ran.
				BaseActivity.mp.track("Shared", null);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		final AlertDialog shareView = builder.create();
		shareView.setCanceledOnTouchOutside(true);
		shareView.show();
	}
}
