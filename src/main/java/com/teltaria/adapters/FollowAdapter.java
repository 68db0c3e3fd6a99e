/*
 * Shows a list of users as rows with a round photo, an @-prefixed name and a follow toggle,
 * keeping them in its own users list rather than the base adapter's storage. getView reuses rows
 * through a FollowHolder, which also keeps the pending photo request, and loads a resized picture
 * through the shared image cache. The toggle is hidden on the signed-in user's own row, and that
 * name is read once from default preferences. Tapping the toggle flips the user's state at once,
 * sends the follow or unfollow call and tells a MyAccountActivity host which way its counts moved.
 * Tapping the row opens that user's public profile.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.teltaria.models.User;
import com.teltaria.networking.ProfileManager;
import com.teltaria.spotlight.BaseActivity;
import com.teltaria.spotlight.MyAccountActivity;
import com.teltaria.spotlight.PublicProfileActivity;
import com.teltaria.util.Constants;
import com.teltaria.util.TextHelper;
import com.teltaria.views.CircleImageView;
import com.teltaria.volleyhelper.ImageCacheManager;
import com.teltaria.volleyhelper.NetworkErrorListener;

import java.util.ArrayList;
import java.util.List;

public class FollowAdapter extends ArrayAdapter<User> {
	
	/**
	 * getView and getCount read rows straight from this list, so rows must come in through this
	 * class's add and addAll overrides.
	 */
	private List<User> users = new ArrayList<User>();
	private Context context;
	/**
	 * Empty when no name is stored. Because it is read only in the constructor, a later change of
	 * account is not seen by an existing adapter.
	 */
	private String myUsername;
	NetworkErrorListener errorListener;

	public FollowAdapter(Context context, int resource) {
		super(context, resource);
		this.context = context;
		// The cast requires the context to be an Activity. This one listener is passed to every
		// follow and unfollow call the rows make.
		this.errorListener = new NetworkErrorListener((Activity)context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.myUsername = prefs.getString("username", "");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		FollowHolder h;

		if (v == null) {
			h = new FollowHolder();
			LayoutInflater vi = ((Activity) getContext()).getLayoutInflater();
			v = vi.inflate(R.layout.lv_follow_item, null);
			h.profilePhoto = (CircleImageView) v
					.findViewById(R.id.follow_photo);
			h.username = (TextView) v.findViewById(R.id.follow_username);
			h.followButton = (ImageView) v.findViewById(R.id.follow_button);
			v.setTag(h);
		} else {
			h = (FollowHolder) v.getTag();
			// Drop the recycled row's old picture so it does not show while this row's image
			// loads, and its request so a late answer can't land here.
			h.profilePhoto.setImageDrawable(null);
			if (h.request != null) h.request.cancelRequest();
		}
		
		// position indexes users directly, so it must be below getCount, which reads the same
		// list.
		final User user = users.get(position);
		final String imgUrl = user.getImgUrl();
		final String username = user.getUsername();
		final boolean isFollowing = user.isFollowing();
		// An empty URL shows the placeholder without any network request. equals is called on the
		// URL, so it is expected to be non-null.
		if (imgUrl.equals("")) {
			h.profilePhoto.setImageResource(R.drawable.profile_placeholder);
		} else {
			int size = Constants.convertDPtoPX(40);
			final String resizeUrl = TextHelper.getResizeUrl(imgUrl, size);
			final FollowHolder holder = h;
			// The handle is kept in the holder so that the next reuse of this row can cancel the
			// request.
			h.request = ImageCacheManager.getInstance()
					.getImageLoader()
					.get(resizeUrl, new ImageListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							holder.profilePhoto
									.setImageResource(R.drawable.profile_placeholder);
						}

						@Override
						public void onResponse(ImageContainer response,
								boolean isImmediate) {
							Bitmap b = response.getBitmap();
							// Volley's ImageLoader first calls onResponse with a null bitmap when
							// the image is not cached, so the placeholder shows until the second
							// call brings the picture.
							if (b != null) {
								holder.profilePhoto.setImageBitmap(b);
							} else {
								holder.profilePhoto
										.setImageResource(R.drawable.profile_placeholder);
							}
						}
					});
		}
		h.username.setText("@" + username);
		// Both branches set visibility because a recycled row may come from the user's own row or
		// from another user's row.
		if (username.equals(myUsername)) {
			h.followButton.setVisibility(View.GONE);
		} else {
			h.followButton.setVisibility(View.VISIBLE);
			if (isFollowing) {
				h.followButton.setImageResource(R.drawable.following);
			} else {
				h.followButton.setImageResource(R.drawable.follow);
			}
			final FollowHolder holder = h;
			// A new listener is set on each bind so the tap acts on this position's user, not on
			// the user the recycled row showed before.
			h.followButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing changes when the host's authorization check fails. The cast needs
					// the context to be a BaseActivity.
					if (!((BaseActivity) context).userIsAuthorized()) return;
					int flag;
					// Reads the state at tap time rather than the isFollowing captured at bind, so
					// repeated taps alternate. The icon and the model change without waiting for
					// the server.
					if (user.isFollowing()) {
						holder.followButton.setImageResource(R.drawable.follow);
						ProfileManager.unfollowUser(user.getId(), errorListener, this);
						user.setFollowing(false);
						flag = MyAccountActivity.DECREMENT;
					} else {
						holder.followButton.setImageResource(R.drawable.following);
						user.setFollowing(true);
						ProfileManager.followUser(user.getId(), errorListener, this);
						flag = MyAccountActivity.INCREMENT;
					}
					// Only a MyAccountActivity host is told: DECREMENT after an unfollow,
					// INCREMENT after a follow.
					Activity activity = (Activity)context;
					if(activity instanceof MyAccountActivity) {
						((MyAccountActivity)activity).updateFollowViews(flag, user);
					}
				}
			});
		}
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile screen is keyed by username, not by id.
				Intent intent = new Intent(v.getContext(),
						PublicProfileActivity.class);
				intent.putExtra("username", username);
				v.getContext().startActivity(intent);
			}
		});
		return v;
	}
	
	@Override
	public void clear() {
		this.users.clear();
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return users.size();
	}
	
	public void addAll(List<User> collection) {
		this.users.addAll(collection);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Removes only the first row whose name matches and refreshes once. If no row matches, the
	 * list and the view are left untouched.
	 */
	private void removeUser(String username) {
		for(int i=0; i<users.size(); i++) {
			User user = users.get(i);
			if(user.getUsername().equals(username)) {
				users.remove(i);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	@Override
	public void add(User user) {
		users.add(user);
		notifyDataSetChanged();
	}
	
	/**
	 * Matches by username, not object identity, so a different User instance with the same name
	 * removes the row.
	 */
	public void removeUser(User user) {
		String username = user.getUsername();
		for(int i=0; i<users.size(); i++) {
			User myUser = users.get(i);
			if(myUser.getUsername().equals(username)) {
				users.remove(i);
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Stored as the row's tag. request is the photo load still pending for the row's current user,
	 * if any.
	 */
	class FollowHolder {
		CircleImageView profilePhoto;
		TextView username;
		ImageView followButton;
		ImageContainer request;
	}

}
