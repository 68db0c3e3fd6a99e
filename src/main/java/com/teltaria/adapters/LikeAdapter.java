/*
 * Shows the users who liked something as cells with a round photo and a username, and a tap opens
 * that user's public profile. Rows live in the base ArrayAdapter's list, filled by addLikes and
 * emptied by reset. getView reuses cells through a LikeHolder, which keeps the pending photo
 * request so it can be cancelled on reuse, and loads a resized picture through the shared image
 * cache. finishedLoading passes the end of loading on to the host when it is one of five activity
 * types; any other host is ignored.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.teltaria.models.Like;
import com.teltaria.spotlight.HomeActivity;
import com.teltaria.spotlight.MyAccountActivity;
import com.teltaria.spotlight.PublicProfileActivity;
import com.teltaria.spotlight.SearchActivity;
import com.teltaria.spotlight.ViewPostActivity;
import com.teltaria.util.TextHelper;
import com.teltaria.views.CircleImageView;
import com.teltaria.volleyhelper.ImageCacheManager;

import java.util.List;

public class LikeAdapter extends ArrayAdapter<Like> {
	
	private final String LOG_TAG = "LIKE_ADAPTER";
	
	/**
	 * Static, so the adapter built last sets it for all instances. It is 70dp in pixels, for
	 * example 140 at density 2.
	 */
	private static int PIC_SIZE;
	
	/**
	 * The host activity, kept so that finishedLoading can call back into it.
	 */
	private Activity a;

	public LikeAdapter(Activity context, int resource) {
		super(context, resource);
		a = context;
		PIC_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, context.getResources().getDisplayMetrics());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fetched before the view is prepared, and captured by the click listener below.
		final Like current = getItem(position);
		LikeHolder h;
		if(convertView == null) {
			convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.gv_like_item, null);
			h = new LikeHolder();
			h.picture = (CircleImageView)convertView.findViewById(R.id.like_user_pic);
			h.username = (TextView)convertView.findViewById(R.id.like_user_username);
			convertView.setTag(h);
		} else {
			h = (LikeHolder)convertView.getTag();
			// Clear the recycled picture so the previous user's photo does not show while this one
			// loads, and drop the previous user's request so its late answer can't land here.
			h.picture.setImageDrawable(null);
			if(h.request != null) h.request.cancelRequest();
		}
		if(getCount() > 0) {
			if(current != null) {
				if(h.picture != null) {
					// A null or empty URL shows the placeholder with no network request.
					if(current.getImgUrl() == null || current.getImgUrl().equals("")) {
						h.picture.setImageResource(R.drawable.profile_placeholder);
					} else { 
						final String newUrl = TextHelper.getResizeUrl(current.getImgUrl(), PIC_SIZE);
						final LikeHolder holder = h;
						// The handle goes into the holder so that the next reuse of this cell can
						// cancel it.
						h.request = ImageCacheManager.getInstance().getImageLoader().get(
								newUrl,
								new ImageListener()
	                	        {
	                	            @Override
	                	            public void onErrorResponse(VolleyError error) {
	                	            		holder.picture.setImageResource(R.drawable.profile_placeholder);
	                	            }

	                	            @Override
	                	            public void onResponse(ImageContainer response, boolean isImmediate) {
	                	                Bitmap b = response.getBitmap();
	                	                // A null bitmap, as on Volley's first call for an uncached
	                	                // image, shows the placeholder until the real picture
	                	                // arrives.
	                	                if(b != null) {
	                	                		holder.picture.setImageBitmap(b);
	                	                } else {
	                	                		holder.picture.setImageResource(R.drawable.profile_placeholder);
	                	                }
	                	            }
	                	        }
	                	    );
					}
				}
				if(h.username != null) {
					h.username.setText(current.getUsername());
				}

				// Replaced on every bind so that a recycled cell opens the profile of the user it
				// now shows.
				convertView.setOnClickListener(new OnClickListener() {
		        		@Override
					public void onClick(View v) {
		        			Intent publicProfileIntent = new Intent(v.getContext(), PublicProfileActivity.class);
		            		publicProfileIntent.putExtra("username", current.getUsername());
		            		v.getContext().startActivity(publicProfileIntent);
					}
		        		});
			}
		}
		return convertView;
	}
	
	public void addLikes(List<Like> likes) {
		addAll(likes);
		notifyDataSetChanged();
	}

	static class LikeHolder {
		CircleImageView picture;
		TextView username;
		ImageContainer request;
	}
	
	/**
	 * Does nothing when the host is null or is none of the listed activity types. Otherwise it
	 * calls that activity's own finishedLoadingLikes.
	 */
	public void finishedLoading() {
		if(a != null) {
			if(a instanceof HomeActivity) {
				((HomeActivity)a).finishedLoadingLikes();
			} else if (a instanceof ViewPostActivity) {
				((ViewPostActivity)a).finishedLoadingLikes();
			} else if (a instanceof MyAccountActivity) {
				((MyAccountActivity)a).finishedLoadingLikes();
			} else if (a instanceof SearchActivity) {
				((SearchActivity)a).finishedLoadingLikes();
			} else if (a instanceof PublicProfileActivity) {
				((PublicProfileActivity)a).finishedLoadingLikes();
			}
		}
	}
	
	public void reset() {
		// Empties the rows only. The host's loading state is not touched.
		clear();
	}
}
