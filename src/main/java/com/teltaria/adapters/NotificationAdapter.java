/*
 * Binds a list of Notification models to rows of a SwipeListView and reuses row views through a
 * holder kept in each view's tag. Each row shows a background colour that depends on whether the
 * notification is unread, a round photo loaded by URL through the shared image cache, text built
 * from the notification's type list, and the notification's age. The read and archive actions
 * report to the server through NotifManager with one shared error listener. Marking a notification
 * read also updates the local model, and checkEmpty shows the supplied empty view when the list
 * has no items.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.teltaria.models.Notification;
import com.teltaria.networking.NotifManager;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.util.Constants;
import com.teltaria.util.TextHelper;
import com.teltaria.views.CircleImageView;
import com.teltaria.volleyhelper.ImageCacheManager;
import com.teltaria.volleyhelper.NetworkErrorListener;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {
	private final String LOG_TAG = "NOTIFICATION_ADAPTER";
	/**
	 * Pixel size of 30dp on this display, used to request resized photos, so a density of 2.0
	 * gives 60 pixels; being static, every instance shares the value set by the last constructor.
	 */
	private static int PIC_SIZE;
	/**
	 * Only checkEmpty touches this view, and it only ever makes it visible; nothing here hides it
	 * again.
	 */
	private LinearLayout noNotifsView;
	private NetworkErrorListener errorListener;
	
	public NotificationAdapter(Activity context, List<Notification> notifications, SwipeListView slv, LinearLayout emptyView) {
		super(context, R.layout.slv_notification_item, notifications);
		Log.i(LOG_TAG, "creating adapter");
		this.noNotifsView = emptyView;
		PIC_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());
		errorListener = new NetworkErrorListener(context);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Notification notif = getItem(position);
		
		NotifHolder holder;
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent with attachToRoot false gives the row the parent's layout params
			// without adding it to the parent.
			convertView = inflater.inflate(R.layout.lv_notification, parent, false);
			
			holder = new NotifHolder();
			holder.front = (RelativeLayout)convertView.findViewById(R.id.notification_front);
			holder.photo = (CircleImageView)convertView.findViewById(R.id.notification_photo);
			holder.notifText = (TextView)convertView.findViewById(R.id.notification_text);
			holder.notifDate = (TextView)convertView.findViewById(R.id.notification_date);
			
			convertView.setTag(holder);
		} else {
			holder = (NotifHolder)convertView.getTag();
			// Clears the previous row's photo so a reused view does not show it while this row's
			// image loads, and drops its request so a late answer can't land here.
			holder.photo.setImageDrawable(null);
			if(holder.request != null) holder.request.cancelRequest();
		}
		((SwipeListView)parent).recycle(convertView, position);
		convertView.setTranslationX(0);
		
		if(notif.isUnread()) 
			 holder.front.setBackgroundColor(SpotlightApp.notifBlue);
		else 
			 holder.front.setBackgroundColor(SpotlightApp.white);
		
		String imgUrl = notif.getSrcImg();
		// A null or empty URL skips the network and shows the placeholder at once.
		if(imgUrl != null && !imgUrl.equals("")) { 
			String newUrl = TextHelper.getResizeUrl(imgUrl, PIC_SIZE);
			// Final copy for the listener; the returned container is kept in the holder so the
			// next reuse of this view can cancel it.
			final NotifHolder notifHolder = holder;
			holder.request = ImageCacheManager.getInstance().getImage(newUrl, new ImageLoader.ImageListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					notifHolder.photo.setImageResource(R.drawable.profile_placeholder);
				}
				
				@Override
				public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
					Bitmap img = container.getBitmap();
					// A null bitmap shows the placeholder until a call with a bitmap replaces it.
					if(img != null) {
						notifHolder.photo.setImageBitmap(img);
					} else {
						notifHolder.photo.setImageResource(R.drawable.profile_placeholder);
					}
				}
			});
		} else {
			holder.photo.setImageResource(R.drawable.profile_placeholder);
		}
		
		List<?> notifDesc = notif.getType();
		// Element 1 comes first, then element 0, joined by a space, so the list needs at least two
		// entries; for ["b", "a"] the text is "a b".
		holder.notifText.setText(notifDesc.get(1) + " " + notifDesc.get(0));
		holder.notifDate.setText(Constants.getPostAge(notif.getTimestamp()) + " ago");
		return convertView;
	}
	
	/**
	 * New notifications are appended after the existing ones, and then the rows are redrawn.
	 */
	public void add(List<Notification> newNotifs) {
		this.addAll(newNotifs);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Only the server is told; the notification stays in this adapter's list.
	 */
	public void archiveNotification(String id) {
		NotifManager.updateNotification(NotifManager.ARCHIVE, id, errorListener);
	}
	
	public void markNotificationRead(int position, String id) {
		Notification notif = getItem(position);
		// The model is changed first so the redraw shows the read colour without waiting for the
		// server; the id is passed separately and is not checked against the item at this
		// position.
		notif.markRead();
		notifyDataSetChanged();
		NotifManager.updateNotification(NotifManager.VIEWED, id, errorListener);
	}
	
	public void checkEmpty() {
		if(getCount() == 0) {
			this.noNotifsView.setVisibility(View.VISIBLE);
		}
	}
	
	static class NotifHolder {
		RelativeLayout front;
		TextView archive;
		TextView notifText;
		TextView notifDate;
		CircleImageView photo;
		/**
		 * Pending photo load for the row that currently owns this holder.
		 */
		ImageLoader.ImageContainer request;
	}
}
