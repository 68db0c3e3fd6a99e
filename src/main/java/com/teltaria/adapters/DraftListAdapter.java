/*
 * Shows the user's saved drafts in the same post-item layout as the feed, hiding the follow
 * button, user picture and button bar. Each row shows the draft's title, optional location, first
 * media image sized to its aspect ratio, the author label, its age and its text. Tapping the row
 * or its text opens WritePostActivity with the draft passed under DRAFT. A long press asks
 * MyAccountActivity to confirm deleting it by id. addDrafts appends and delete removes by id, both
 * through the list shared with ArrayAdapter.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.android.volley.toolbox.NetworkImageView;
import com.teltaria.models.Draft;
import com.teltaria.models.Post;
import com.teltaria.spotlight.MyAccountActivity;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.spotlight.WritePostActivity;
import com.teltaria.util.Constants;
import com.teltaria.views.CircleImageView;
import com.teltaria.views.ExpandableTextView;
import com.teltaria.volleyhelper.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class DraftListAdapter extends ArrayAdapter<Draft>{
	private final String LOG_TAG = "DRAFT_LIST_ADAPTER";
	private Context context;
	/**
	 * The context is cast to Activity once here, so construction needs an Activity; the long press
	 * later casts it further to MyAccountActivity.
	 */
	private Activity activity;
	/**
	 * The same list given to ArrayAdapter, so getItem reads what addDrafts and delete change.
	 */
	private List<Draft> items;
	static class DraftViewHolder{
		ImageView followButton;

        NetworkImageView picture; // Real image
        RelativeLayout imageContainer;

        TextView tvTitle;
        TextView tvAge;
        TextView location;
        View locationSeparator;

        CircleImageView userImg;
        TextView tvUsername;
        ExpandableTextView content;
    }
	
	public DraftListAdapter(Context context, int resource, List<Draft> items){
		super(context, resource, items);
		this.context = context;
		this.activity = (Activity) context;
		this.items = items;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DraftViewHolder h;

        // A fresh row caches every view it will touch in a holder kept as its tag, and recycled
        // rows read that holder back.
        if(convertView == null){
            // First let's verify the convertView is not null
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.lv_post_item_v3, null);
            h = new DraftViewHolder();
            h.imageContainer = (RelativeLayout)convertView.findViewById(R.id.plist_image_container);
            h.picture = (NetworkImageView)convertView.findViewById(R.id.plist_item_thumb);
            h.tvTitle = (TextView)convertView.findViewById(R.id.plist_item_title);

            h.tvUsername = (TextView)convertView.findViewById(R.id.plist_item_username);

            h.tvAge = (TextView)convertView.findViewById(R.id.plist_item_date);

            h.content = (ExpandableTextView)convertView.findViewById(R.id.plist_content);

            h.locationSeparator = convertView.findViewById(R.id.plist_location_separator);
            h.location = (TextView)convertView.findViewById(R.id.plist_location);

            h.followButton = (ImageView) convertView.findViewById(R.id.plist_follow);
            h.userImg = (CircleImageView)convertView.findViewById(R.id.plist_user_img);
            convertView.setTag(h);
        }
        else{
            h = (DraftViewHolder) convertView.getTag();
        }

        if(getCount() > 0){
            // The draft is final so that the click and long-press listeners can capture it.
            final Draft draft = this.getItem(position);

            // No follow button or user image to show in MyAccount
            h.followButton.setVisibility(View.GONE);
            h.userImg.setVisibility(View.GONE);
            convertView.findViewById(R.id.plist_button_bar).setVisibility(View.GONE);
            
            convertView.setOnClickListener(new View.OnClickListener(){
            	@Override
            	public void onClick(View v){
            		Intent wpIntent = new Intent(v.getContext(), WritePostActivity.class);
            		wpIntent.putExtra("DRAFT", draft);
            		v.getContext().startActivity(wpIntent);
            	}
            });
            
            // Long press assumes the list is hosted by MyAccountActivity. Returning true consumes
            // the press, so the row's click doesn't also open the editor when the finger lifts.
            convertView.setOnLongClickListener(new View.OnLongClickListener(){
            	@Override
        		public boolean onLongClick(View v){
            		((MyAccountActivity) activity).showDeleteDraftDialog(draft.getId());
            		return true;
            	}
            });
            
            if (draft != null) {
                // Set location
                if (h.location != null) {
                    // Set location if it exists
                    String location = draft.getLocation();
                    // A null or empty location hides both the text and its separator. Otherwise
                    // both are shown, which also undoes any hiding left on a recycled row.
                    if (location != null) {
                        if (location.equals("")) {
                            h.location.setVisibility(View.GONE);
                            h.locationSeparator.setVisibility(View.GONE);
                        }
                        else {
                            h.location.setText(location);
                            h.location.setVisibility(View.VISIBLE);
                            h.locationSeparator.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        h.location.setVisibility(View.GONE);
                        h.locationSeparator.setVisibility(View.GONE);
                    }
                }

                // Set media, if it exists
                int postX = 0, postY = 0;
                String imgUrl = "";

                // Only the first media item is shown, and with none the image area is hidden.
                List<Post.Media> mediaList = draft.getMedia();
                // Check if the post has a media
                if (mediaList.size() == 0){
                    h.imageContainer.setVisibility(android.view.View.GONE);
                    h.picture.setVisibility(android.view.View.GONE);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)h.content.getLayoutParams();
                    // The top margin is set in raw pixels, the same 5 whether or not an image is
                    // shown.
                    params.topMargin = 5;
                    h.content.setLayoutParams(params);
                }
                else{
                    Post.Media media = mediaList.get(0);
                    imgUrl = media.getUrl();
                    postX = media.getAspectRatio().getX();
                    postY = media.getAspectRatio().getY();

                    // 20dp in pixels is taken off both dimensions of the image. For example, on a
                    // 1080-pixel screen at density 3.0, a 4:3 image (x 4, y 3) gets 1080 × 0.75 −
                    // 60 = 750 high and 1020 wide.
                    float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics());
                    h.picture.getLayoutParams().height = (int)(SpotlightApp.width * ((float)postY / (float)postX) - marginPx);
                    h.picture.getLayoutParams().width = (int)(SpotlightApp.width - marginPx);
                    h.imageContainer.setVisibility(android.view.View.VISIBLE);
                    h.picture.setVisibility(android.view.View.VISIBLE);

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)h.content.getLayoutParams();
                    params.topMargin = 5;
                    h.content.setLayoutParams(params);

                    // Loads through the shared Volley image loader, falling back to the launcher
                    // image on error.
                    h.picture.setImageUrl(imgUrl, ImageCacheManager.getInstance().getImageLoader());
                    h.picture.setErrorImageResId(R.drawable.launcher_image);
                }

                // Set title
                h.tvTitle.setText(draft.getTitle());

                // Set username
                if(draft.isAnonymous()){
                    // Anonymous drafts show a fixed label in black.
                    h.tvUsername.setText("Anonymous");
                    h.tvUsername.setTextColor(Color.rgb(0, 0, 0));
                }
                // Actual username
                else{
                    // Other drafts show the signed-in user's stored name with @ in front, or @Me
                    // if none is stored.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpotlightApp.getContext());
                    String username = prefs.getString("username", "Me");
                    h.tvUsername.setText("@" + username);
                }

                // Set date and age
                h.tvAge.setText(Constants.getPostAge(draft.getTimestamp()) + " ago");

                // Null or empty text hides the content view. Other text is shown and given its own
                // click handler that opens the same editor, so a tap on the text also edits the
                // draft.
                final String postText = draft.getContent();
                if(postText != null){
                    if(postText.length() == 0){
                        h.content.setVisibility(View.GONE);
                    }
                    else{
                        h.content.setText(draft.getContent());
                        h.content.setVisibility(View.VISIBLE);
                        h.content.setOnClickListener(new View.OnClickListener(){
                        	@Override
                        	public void onClick(View v){
                        		Intent wpIntent = new Intent(v.getContext(), WritePostActivity.class);
                        		wpIntent.putExtra("DRAFT", draft);
                        		v.getContext().startActivity(wpIntent);
                        	}
                        });
                    }
                }
                else{
                    h.content.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Appends the batch and refreshes once.
     */
    public void addDrafts(ArrayList<Draft> newDrafts){
        items.addAll(newDrafts);
        notifyDataSetChanged();
    }

    public void delete(int id){
        // Scans the whole list, removing entries whose id matches and refreshing after each
        // removal.
        for(int i = 0; i < items.size(); i++){
            int draftId = items.get(i).getId();
            if(draftId == id){
                items.remove(i);
                notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
}
