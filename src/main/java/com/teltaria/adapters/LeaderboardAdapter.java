/*
 * Renders a contest leaderboard in two row layouts: the first three positions use a larger top
 * layout with a follow button, and the rest use a compact layout with a grouped score. Rows come
 * from the base ArrayAdapter's list, filled by addLeaders, and each rank is the position plus one.
 * Top rows cancel the earlier photo request kept in their holder. Compact rows instead tag the
 * photo view with its position, and BitmapListener drops any answer meant for another position.
 * Tapping a row opens the entry's post when it has a post id, otherwise the user's public profile.
 * setPointType must be called before a top row is bound, since the score label lowercases
 * pointType.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.teltaria.models.Contest;
import com.teltaria.models.LeaderboardItem;
import com.teltaria.networking.ProfileManager;
import com.teltaria.spotlight.BaseActivity;
import com.teltaria.spotlight.PublicProfileActivity;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.spotlight.ViewPostActivity;
import com.teltaria.util.TextHelper;
import com.teltaria.views.CircleImageView;
import com.teltaria.volleyhelper.ImageCacheManager;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class LeaderboardAdapter extends ArrayAdapter<LeaderboardItem> {
	
	private static final String LOG_TAG = "LEADERBOARD_ADAPTER";
	
	/**
	 * getViewTypeCount returns 2, and ListView needs each type in the range 0 to count minus one,
	 * so these two values are the only ones allowed.
	 */
	private static final int TOP_TYPE = 0;
	private static final int NORMAL_TYPE = 1;
	
	/**
	 * Static, so the adapter built last sets it for all instances. It is 25dp in pixels, for
	 * example 50 at density 2.
	 */
	private static int PIC_SIZE;
	private String pointType;
	private String myUsername;
	private Activity activity;
	private Contest contest;

	/**
	 * Reads the signed-in name from default preferences once. contest must not be null, because
	 * top rows call getType on it.
	 */
	public LeaderboardAdapter(Activity c, int resource, Contest contest) {
		super(c, resource);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpotlightApp.getContext());
		myUsername = prefs.getString("username", "");
		PIC_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, c.getResources().getDisplayMetrics());
		activity = c;
		this.contest = contest;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final int layoutType = getItemViewType(position);
		String name;
		if(layoutType == TOP_TYPE) {
			final TopLeaderHolder h;
			if(v == null) {
				LayoutInflater vi = ((Activity)getContext()).getLayoutInflater();
				v = vi.inflate(R.layout.lv_leader_item_top, parent, false);
				h = new TopLeaderHolder();
				h.rootView = (LinearLayout)v.findViewById(R.id.leader_top_item);
				h.username = (TextView)v.findViewById(R.id.leader_top_username);
				h.rank = (TextView)v.findViewById(R.id.leader_top_rank);
				h.score = (TextView)v.findViewById(R.id.leader_top_score);
				h.photo = (CircleImageView)v.findViewById(R.id.leader_top_photo);
				h.followButton = (TextView)v.findViewById(R.id.leader_top_follow);
				v.setTag(h);
			} else {
				h = (TopLeaderHolder)v.getTag();
				// The photo asked for the leader this row showed before must not land here.
				if(h.request != null) h.request.cancelRequest();
			}
			if(getCount() > 0) {
				final LeaderboardItem leader = getItem(position);
				name = leader.name;
				// The signed-in user's own name is red, and other names are light blue.
				if(name.equals(myUsername)) {
					h.username.setTextColor(Color.rgb(255, 0, 0));
				} else {
					h.username.setTextColor(Color.rgb(136,194,226));
				}
				h.username.setText(name);
				h.rank.setText(Integer.toString(position + 1));
				String imgUrl = leader.user_img;
				// The photo shrinks by place: 50dp for first, 40 for second and 35 for third. Only
				// positions 0 to 2 reach this branch, so the 0 default is never used.
				int sizeInDp = 0;
				if(position == 0) {
					sizeInDp = 50;
				} else if(position == 1) {
					sizeInDp = 40;
				} else if(position == 2) {
					sizeInDp = 35;
				}
				Resources r = activity.getResources();
				// For example, 40dp at density 3 gives 120px. That one size is used for both the
				// view's layout and the resize request.
				int picSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, r.getDisplayMetrics());
				ViewGroup.LayoutParams params = h.photo.getLayoutParams();
				params.height = picSize;
				params.width = picSize;
				h.photo.setLayoutParams(params);
				if(imgUrl == null || imgUrl.equals("")) {
					h.photo.setImageResource(R.drawable.profile_placeholder);
				} else {
					final String newUrl = TextHelper.getResizeUrl(imgUrl, picSize);
					h.request = ImageCacheManager.getInstance().getImageLoader().get(
						newUrl,
						new ImageListener()
						{
							@Override
							public void onErrorResponse(VolleyError error) {
								h.photo.setImageResource(R.drawable.profile_placeholder);
							}
	
							@Override
							public void onResponse(ImageContainer response,
								boolean isImmediate) {
								Bitmap b = response.getBitmap();
								if(b != null) {
									h.photo.setImageBitmap(b);
								} else {
									h.photo.setImageResource(R.drawable.profile_placeholder);
								}
							}
						}
					);
				}
				int score = leader.score;
				// For example, a score of 12 with point type "Likes" shows "12 likes".
				h.score.setText(Integer.toString(score) + " " + pointType.toLowerCase(Locale.US));
				// Hidden for the user's own entry and for contests of type "post". INVISIBLE keeps
				// the button's space, so every top row keeps the same layout.
				if(myUsername.equals(leader.name) || contest.getType().equals("post")) {
					h.followButton.setVisibility(View.INVISIBLE);
				} else {
					h.followButton.setVisibility(View.VISIBLE);
					if(leader.isFollowing()) {
						h.followButton.setText("Following");
					} else {
						h.followButton.setText("Follow");
					}
				}
				// The tap reads the leader's current state, so taps alternate. The label and the
				// model, set with 1 or 0, change before the request returns.
				h.followButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!((BaseActivity) activity).userIsAuthorized()) return;
						if(leader.isFollowing()) {
							h.followButton.setText("Follow");
							ProfileManager.unfollowUser(leader.uid, createErrorListener(), activity);
							leader.setFollowing(0);
						} else {
							h.followButton.setText("Following");
							ProfileManager.followUser(leader.uid, createErrorListener(), activity);
							leader.setFollowing(1);
						}
					}
				});
				
				h.rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						// A positive postid opens that post. Otherwise the public profile opens,
						// keyed by name.
						if(leader.postid > 0) {
					        	intent.setClass(getContext(), ViewPostActivity.class);
					        	intent.putExtra("id", leader.postid);
						} else {
							intent.setClass(getContext(), PublicProfileActivity.class);
							intent.putExtra("username", leader.name);
						}
				        getContext().startActivity(intent);
					}
				});
			}
		} else {
			final LeaderHolder h;
			if(v == null) {
				LayoutInflater vi = ((Activity)getContext()).getLayoutInflater();
				v = vi.inflate(R.layout.lv_leader_item, parent, false);
				h = new LeaderHolder();
				h.rootView = (LinearLayout)v.findViewById(R.id.leader_item);
				h.username = (TextView)v.findViewById(R.id.leader_username);
				h.rank = (TextView)v.findViewById(R.id.leader_rank);
				h.likeTotal = (TextView)v.findViewById(R.id.leader_like_total);
				h.photo = (CircleImageView)v.findViewById(R.id.leader_photo);
				v.setTag(h);
			} else {
				h = (LeaderHolder)v.getTag();
				// Clears the reused photo so the previous position's image doesn't show while this
				// one loads.
				h.photo.setImageDrawable(null);
			}
			// BitmapListener compares this tag with its own position. A late answer for an older
			// position sees a different tag and is dropped.
			h.photo.setTag(position);
			final LeaderboardItem leader = getItem(position);
			if(leader != null) {
				if(h.username != null) {
					name = leader.name;
					if(name.equals(myUsername)){
			            h.username.setTextColor(Color.rgb(255, 0, 0));
			        } else {
			            h.username.setTextColor(Color.rgb(136,194,226));  //color for other usernames in list
			        }
					h.username.setText(name);
				}
				if(h.likeTotal != null) {
					// Groups digits by threes using the default locale's separator. For example,
					// 1234567 shows as 1,234,567 in an English locale.
					DecimalFormat formatter = new DecimalFormat("#,###,###");
					String score = formatter.format(leader.score);
					h.likeTotal.setText(score);
				}
				// Position 999 is rank 1000, so every rank from 1000 up shows "1k+". Below that,
				// position 41 shows 42.
				if(position >= 999) {
					h.rank.setText("1k+");
				} else {
					h.rank.setText(Integer.toString(position + 1));
				}
				String imgUrl = leader.user_img;
				
				
				if(imgUrl == null || imgUrl.equals("")) {
					h.photo.setImageResource(R.drawable.profile_placeholder);
				} else {
					final String newUrl = TextHelper.getResizeUrl(imgUrl, PIC_SIZE);
					// The returned container is not kept. Stale answers are filtered by
					// BitmapListener rather than cancelled.
					ImageCacheManager.getInstance().getImageLoader().get(
						newUrl,
						new BitmapListener(position, h.photo)
					);
				}
				h.rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						// Any non-zero postid opens the post.
						if(leader.postid != 0) {
					        	intent.setClass(getContext(), ViewPostActivity.class);
					        	intent.putExtra("id", leader.postid);
						} else {
							intent.setClass(getContext(), PublicProfileActivity.class);
							intent.putExtra("username", leader.name);
						}
				        getContext().startActivity(intent);
					}
				});
			}
		}
		
		return v;
	}

	public void addLeaders(List<LeaderboardItem> leaders) {
		// Appends after the rows already shown, so ranks continue from the current count.
		addAll(leaders);
		notifyDataSetChanged();
	}
	

	@Override
	public int getItemViewType(int position) {
		// Positions 0, 1 and 2 get the top layout. Every other position, including an adapter with
		// fewer than three rows, uses only what applies.
		if(position == 0 || position == 1 || position == 2) {
			return TOP_TYPE;
		} else {
			return NORMAL_TYPE;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	public void setPointType(String type) {
		// Kept as given and lowercased with Locale.US only when a top row shows its score.
		this.pointType = type;
	}
	
	// Only applies the image if the view still shows the same position
	private class BitmapListener implements ImageListener {
		int position;
		CircleImageView iv;
		
		public BitmapListener(int position, CircleImageView iv) {
			this.position = position;
			this.iv = iv;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Unboxes the Integer tag that getView put on the view. Equal means the view still
			// shows the position this request was made for.
			if(position == (Integer)iv.getTag()) {
				iv.setImageResource(R.drawable.profile_placeholder);
			}
		}
		
		@Override
		public void onResponse(ImageContainer response, boolean isImmediate) {
			if(position == (Integer)iv.getTag()) {
				Bitmap b = response.getBitmap();
				// Unlike the top rows, a null bitmap here clears the view rather than showing the
				// placeholder. That happens, for example, on Volley's first immediate call for an
				// uncached image.
				iv.setImageBitmap(b);
			}
		}
	}
	
	static class LeaderHolder {
		LinearLayout rootView;
		CircleImageView photo;
		TextView username;
		TextView likeTotal;
		TextView rank;
	}
	
	/**
	 * request holds the pending top-row photo load so that a reuse of the row can cancel it.
	 */
	static class TopLeaderHolder {
		LinearLayout rootView;
		CircleImageView photo;
		TextView username;
		TextView score;
		TextView rank;
		TextView followButton;
		ImageContainer request;
	}
	
	/**
	 * Each follow call gets a fresh listener that only shows a short "Network Error" toast. The
	 * label and the model changed before the call are left as they are.
	 */
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT).show();
            }
        };
	}

}
