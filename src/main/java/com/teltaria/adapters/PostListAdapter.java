/*
 * Turns a list of Post objects into feed rows for an Android ListView, filling each row with the
 * post's title, author, age, location, first media item, text, and like, comment and share counts.
 * getView inflates the row layout once, caches its child views in a ListPostHolder stored as the
 * view's tag, and resets each field on every call so a recycled row does not keep the previous
 * post's content. Taps and long presses are passed to the hosting activity, which the follow and
 * like handlers cast to BaseActivity; most other handlers act only for four known activity types.
 * The public update methods find a post by id in the shared items list, change or remove it, and
 * call notifyDataSetChanged so the list redraws.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.teltaria.models.Post;
import com.teltaria.networking.PostManager;
import com.teltaria.networking.ProfileManager;
import com.teltaria.spotlight.BaseActivity;
import com.teltaria.spotlight.HomeActivity;
import com.teltaria.spotlight.MyAccountActivity;
import com.teltaria.spotlight.PublicProfileActivity;
import com.teltaria.spotlight.SearchActivity;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.spotlight.WritePostActivity;
import com.teltaria.util.Constants;
import com.teltaria.util.TextHelper;
import com.teltaria.views.CircleImageView;
import com.teltaria.views.ExpandableTextView;
import com.teltaria.volleyhelper.ImageCacheManager;
import com.teltaria.volleyhelper.NetworkErrorListener;

import java.util.ArrayList;
import java.util.List;

public class PostListAdapter extends ArrayAdapter<Post>{


    private final String LOG_TAG = "POST_LIST_ADAPTER";
    private final boolean DEBUG = false;

    /**
     * The same list object is passed to ArrayAdapter's constructor, so adding to or removing from
     * it here also changes what getItem returns; getCount below also reads this list.
     */
    private ArrayList<Post> items;
    private Activity activity;
    /**
     * Read once when the adapter is built and used only to hide the follow button on the user's
     * own posts; a later change to the stored username is not picked up by this adapter.
     */
    private String myUsername;
    private final int PIC_SIZE;

    /**
     * Compared in setListener to decide whether a row tap opens the post as a draft or a long
     * press opens the options dialog.
     */
    private String actionBarTitle;

    private boolean showFollowButton = true;

    /**
     * One listener shared by every follow, unfollow, like and unlike request that this adapter
     * sends.
     */
    private NetworkErrorListener errorListener;

    public PostListAdapter(Context context,
            int textViewResourceId,
            String detailActionBar,
            ArrayList<Post> objects) {
        super(context, textViewResourceId, objects);
        actionBarTitle = detailActionBar;
        items = objects;
        // The context must be an Activity, or this cast throws ClassCastException and the adapter
        // is not created.
        activity = (Activity) context;

        errorListener = new NetworkErrorListener(activity);

        // Falls back to an empty string when no username is stored.
        myUsername = PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
        // 20dp converted to pixels; used as the size asked for when building the avatar resize
        // URL.
        PIC_SIZE = Constants.convertDPtoPX(20);
    }

    public PostListAdapter(Context context,
                           int textViewResourceId,
                           String detailActionBar,
                           ArrayList<Post> objects,
                           boolean showFollowButton) {
        // This runs the field initializer and the other constructor first, so the assignment below
        // replaces the default true.
        this(context, textViewResourceId, detailActionBar, objects);

        this.showFollowButton = showFollowButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ListPostHolder holder;

        final Post post = getItem(position);

        if (v == null){
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.lv_post_item_v3, null);

            holder = new ListPostHolder();

            holder.imageContainer = (RelativeLayout) v.findViewById(R.id.plist_image_container);
            holder.picture = (NetworkImageView) v.findViewById(R.id.plist_item_thumb);
            holder.tvTitle = (TextView) v.findViewById(R.id.plist_item_title);
            holder.tvUsername = (TextView) v.findViewById(R.id.plist_item_username);
            holder.tvAge = (TextView) v.findViewById(R.id.plist_item_date);
            holder.tvLikes = (TextView) v.findViewById(R.id.plist_item_num_likes);
            holder.tvComments = (TextView) v.findViewById(R.id.plist_item_num_comments);
            holder.tvShares = (TextView) v.findViewById(R.id.plist_item_num_shares);
            holder.content = (ExpandableTextView) v.findViewById(R.id.plist_content);
            holder.locationSeparator = v.findViewById(R.id.plist_location_separator);
            holder.location = (TextView) v.findViewById(R.id.plist_location);
            holder.follow = (ImageView) v.findViewById(R.id.plist_follow);

            holder.profilePhoto = (CircleImageView) v.findViewById(R.id.plist_user_img);

            // Storing the holder as the tag lets later calls that receive this recycled view skip
            // the findViewById lookups.
            v.setTag(holder);
        } else {
            holder = (ListPostHolder) v.getTag();
            // The profile photo asked for the post this row showed before must not land here.
            if (holder.photoRequest != null) holder.photoRequest.cancelRequest();
        }

        // Binding happens only when there is a non-null post; otherwise the view is returned
        // without changes.
        if (getCount() > 0) {
            if (post != null) {
                // Row-level tap and long-press listeners are set again on each bind because the
                // recycled row may have shown another post.
                setListener(v, position, post);

                // follow
                if (showFollowButton &&
                        !post.getUsername().equals(myUsername) &&
                        !post.getUsername().equals("Anonymous")) {
                    // Shown only when the feature is on and the author is neither the logged-in
                    // user nor "Anonymous"; the icon shows the post's current isFollowing state.
                    holder.follow.setVisibility(View.VISIBLE);

                    if (post.isFollowing()) {
                        holder.follow.setImageResource(R.drawable.following);
                    } else {
                        holder.follow.setImageResource(R.drawable.follow);
                    }

                    holder.follow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Does nothing when the activity reports that the user is not
                            // authorized.
                            if (!((BaseActivity) activity).userIsAuthorized()) return;
                            if (post.isFollowing()) {
                                // The request is sent, then the local flag and icon change at once
                                // without waiting for the server's reply; updateFollowView then
                                // sets the same flag on every other listed post by this author.
                                ProfileManager.unfollowUser(post.getUid(), errorListener, activity);
                                post.setFollowing(false);
                                holder.follow.setImageResource(R.drawable.follow);
                                updateFollowView(post.getUsername(), false);
                            } else {
                                ProfileManager.followUser(post.getUid(), errorListener, activity);
                                post.setFollowing(true);
                                holder.follow.setImageResource(R.drawable.following);
                                updateFollowView(post.getUsername(), true);
                            }
                        }
                    });
                } else {
                    holder.follow.setVisibility(View.GONE);
                }

                // title with tags and clickable links
                holder.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
                // Tags are inserted first and raw links are made clickable after that; the
                // LinkMovementMethod set just above lets those links respond to taps.
                String taggedText = TextHelper.searchAndInsertTags(post.getTitle());
                holder.tvTitle.setText(TextHelper.makeRawLinksClickable(taggedText));

                // pull username and image
                if (post.getUsername().equals("Anonymous") || post.getUserImg().equals("")) {
                    // Anonymous authors, and authors with an empty image URL, get the placeholder
                    // and no network request.
                    holder.profilePhoto.setImageResource(R.drawable.profile_placeholder);
                }
                else {
                    String imgUrl = post.getUserImg();

                    // Asks for an image sized to PIC_SIZE instead of the full avatar.
                    String url = TextHelper.getResizeUrl(imgUrl, PIC_SIZE);

                    // The request handle is kept in the holder so the next bind of this recycled
                    // row can cancel it.
                    holder.photoRequest = ImageCacheManager.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.profilePhoto.setImageResource(R.drawable.profile_placeholder);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean b) {
                            // Volley can call onResponse right away with a null bitmap when the
                            // image is not cached yet, so the placeholder shows until a second
                            // call brings the loaded bitmap.
                            Bitmap resp = response.getBitmap();

                            if (resp != null) {
                                holder.profilePhoto.setImageBitmap(resp);
                            } else {
                                holder.profilePhoto.setImageResource(R.drawable.profile_placeholder);
                            }
                        }
                    });
                }

                final String user = post.getUsername();
                if (user.equals("Anonymous")) {
                    holder.tvUsername.setText("Anonymous");
                    // Anonymous names are drawn in black and cannot be tapped to open a profile.
                    holder.tvUsername.setTextColor(Color.rgb(0, 0, 0));

                    holder.tvUsername.setClickable(false);
                }
                else {
                    // Highlighted posts show the author name in the app's red; other posts use a
                    // light blue.
                    if (post.shouldHighlight())
                        holder.tvUsername.setTextColor(SpotlightApp.red);
                    else
                        holder.tvUsername.setTextColor(Color.rgb(136, 194, 226));

                    holder.tvUsername.setText("@" + user);
                    holder.tvUsername.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the author's public profile, passing the username without the
                            // "@" shown in the row.
                            Intent i = new Intent(getContext(), PublicProfileActivity.class);
                            i.putExtra("username", user);
                            getContext().startActivity(i);
                        }
                    });
                }

                // An empty date string hides the age line.
                if (post.getDate().equals("")) {
                    holder.tvAge.setVisibility(View.GONE);
                } else {
                    String date = Constants.getPostAge(post.getDate());
                    // The age is drawn dark grey and the word "ago" lighter; for example, if
                    // getPostAge returns "5m", the row reads "5m ago" in two colors.
                    String dateCS = "<font color=#484848>" + date + " </font> <font color=#ABADAF> ago</font>";
                    holder.tvAge.setText(Html.fromHtml(dateCS));
                    holder.tvAge.setVisibility(View.VISIBLE);
                }

                String userLoc = post.getLocation();

                // A null, empty or whitespace-only location hides both the location text and its
                // separator, so no stray separator is left.
                if (userLoc != null && !userLoc.equals("") && !userLoc.trim().equals(""))
                {
                    holder.location.setText(userLoc);
                    holder.location.setVisibility(View.VISIBLE);
                    holder.locationSeparator.setVisibility(View.VISIBLE);

                }
                else {
                    holder.location.setVisibility(View.GONE);
                    holder.locationSeparator.setVisibility(View.GONE);
                }

                // show photo
                List<Post.Media> postMedia = post.getMedia();
                // With no media, both the container and the picture are hidden; the content keeps
                // a top margin of 5 pixels.
                if (postMedia.size() == 0){
                    holder.imageContainer.setVisibility(View.GONE);
                    holder.picture.setVisibility(View.GONE);

                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) holder.content.getLayoutParams();
                    marginParams.topMargin = 5;
                    holder.content.setLayoutParams(marginParams);
                }
                else {
                    // Only the first media item is ever shown, even when a post has more than one.
                    final Post.Media media = postMedia.get(0);

                    final String imgUrl = media.getUrl();

                    // x and y are the aspect ratio's width and height parts; the float cast below
                    // keeps y/x from being cut down by integer division.
                    int x = media.getAspectRatio().getX();
                    int y = media.getAspectRatio().getY();

                    // width should a little bit smaller
                    float extraMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            20,
                            getContext().getResources().getDisplayMetrics());

                    // The 20dp margin is subtracted from both sides. For example, with a screen
                    // width of 1080, a margin of 60 pixels (density 3) and a ratio of 4:3, the
                    // height is 1080 * 0.75 - 60 = 750 and the width is 1020.
                    holder.picture.getLayoutParams().height = (int) (SpotlightApp.width * ((float) y/x) - extraMargin);

                    holder.picture.getLayoutParams().width = (int) (SpotlightApp.width - extraMargin);

                    // The full image viewer opens only when the host is one of the four listed
                    // activities; a tap anywhere else does nothing.
                    holder.picture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity instanceof HomeActivity || activity instanceof MyAccountActivity
                                    || activity instanceof SearchActivity || activity instanceof PublicProfileActivity) {
                                ((BaseActivity) activity).showImageFragment(imgUrl);
                            }
                        }
                    });
                    holder.picture.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View view) {
                            if (activity instanceof HomeActivity) {
                                ((HomeActivity) activity).showMoreDialog(post);
                            } else if (activity instanceof MyAccountActivity) {
                                ((MyAccountActivity) activity).showMoreDialog(post);
                            } else if (activity instanceof SearchActivity) {
                                ((SearchActivity) activity).showMoreDialog(post);
                            } else if (activity instanceof PublicProfileActivity) {
                                ((PublicProfileActivity) activity).showMoreDialog(post);
                            }
                            // Consumed, so the picture's ordinary click doesn't also open the
                            // image viewer when the finger lifts.
                            return true;
                        }
                    });

                    holder.imageContainer.setVisibility(View.VISIBLE);
                    holder.picture.setVisibility(View.VISIBLE);

                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) holder.content.getLayoutParams();
                    marginParams.topMargin = 5;
                    holder.content.setLayoutParams(marginParams);

                    // NetworkImageView drops its earlier request when it is given a new URL, so
                    // the picture needs no manual cancel like the profile photo does.
                    holder.picture.setImageUrl(imgUrl, ImageCacheManager.getInstance().getImageLoader());
                }

                // Guards against a layout with no content view, so the long-press and text binding
                // are skipped there.
                if (holder.content != null) {
                    holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View view) {
                            if (activity instanceof HomeActivity) {
                                ((HomeActivity) activity).showMoreDialog(post);
                            } else if (activity instanceof MyAccountActivity) {
                                ((MyAccountActivity) activity).showMoreDialog(post);
                            } else if (activity instanceof SearchActivity) {
                                ((SearchActivity) activity).showMoreDialog(post);
                            } else if (activity instanceof PublicProfileActivity) {
                                ((PublicProfileActivity) activity).showMoreDialog(post);
                            }
                            // Consumed here too, so the content's click doesn't also expand or
                            // collapse the text after the dialog.
                            return true;
                        }
                    });

                    // Null or empty content hides the text view; otherwise the tagged form of the
                    // content is shown, not the raw text.
                    String postText = post.getContent();
                    if (postText != null) {
                        if (postText.length() == 0) {
                            holder.content.setVisibility(View.GONE);
                        } else {
                            holder.content.setText(post.getTaggedContent());
                            holder.content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.content.setVisibility(View.GONE);
                    }
                }

                // The leading space keeps the number apart from the icon drawn on its left.
                holder.tvLikes.setText(" " + Integer.toString(post.getNumLikes()));
                if (post.isLiked()) {
                    holder.tvLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_icon_bstge, 0, 0, 0);
                    holder.tvLikes.setTextColor(Color.RED);
                }
                else {
                    holder.tvLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_button, 0, 0, 0);
                    holder.tvLikes.setTextColor(SpotlightApp.getContext().getResources().getColor(R.color.dark_grey));
                }
                holder.tvLikes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unauthorized users cannot like, and nothing changes for them.
                        if (!((BaseActivity) activity).userIsAuthorized()) return;
                        if (post.isLiked()) {
                            // The server call is sent first; the count text is then read again
                            // after setUserLike, so it shows whatever count the post holds after
                            // that call.
                            PostManager.deletePostActivity(PostManager.LIKE, post.getId(), errorListener, activity);
                            holder.tvLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_button, 0, 0, 0);
                            post.setUserLike(Post.UNLIKE);
                            holder.tvLikes.setText(" " + Integer.toString(post.getNumLikes()));
                            holder.tvLikes.setTextColor(SpotlightApp.getContext().getResources().getColor(R.color.dark_grey));
                        }
                        else {
                            PostManager.likePost(post.getId(), errorListener, activity);
                            // An analytics event is recorded only for likes, not for unlikes.
                            BaseActivity.mp.track("Liked", null);

                            holder.tvLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_icon_bstge, 0, 0, 0);
                            post.setUserLike(Post.LIKE);
                            holder.tvLikes.setText(" " + Integer.toString(post.getNumLikes()));
                            holder.tvLikes.setTextColor(Color.RED);
                        }
                    }
                });

                holder.tvComments.setText(" " + Integer.toString(post.getNumComments()));
                holder.tvComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter passes itself along with the post to the comments and likes
                        // screen.
                        if (activity instanceof HomeActivity || activity instanceof MyAccountActivity
                                || activity instanceof SearchActivity || activity instanceof PublicProfileActivity) {
                            ((BaseActivity) activity).showCommentsLikesFrag(post, PostListAdapter.this);
                        }
                    }
                });

                holder.tvShares.setText(" " + Integer.toString(post.getNumShares()));
                holder.tvShares.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sharing is handed to whichever of the four activity types hosts the
                        // list; any other host ignores the tap.
                        if (activity instanceof HomeActivity) {
                            ((HomeActivity) activity).sharePost(post);
                        } else if (activity instanceof MyAccountActivity) {
                            ((MyAccountActivity) activity).sharePost(post);
                        } else if (activity instanceof SearchActivity) {
                            ((SearchActivity) activity).sharePost(post);
                        } else if (activity instanceof PublicProfileActivity) {
                            ((PublicProfileActivity) activity).sharePost(post);
                        }
                    }
                });
            }
        }
        return v;
    }

    // helper functions, listeners for list items
    // -------------------------------------------------------------------------------------------
    private void setListener(View v, final int position, final Post post) {
        // Only a list whose title is exactly "M y D r a f t s" treats a row tap as opening the
        // post in WritePostActivity under the "DRAFT" extra; every other list gets the long-press
        // dialog instead.
        if (actionBarTitle.equals("M y D r a f t s")) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent wpIntent = new Intent(v.getContext(), WritePostActivity.class);
                    wpIntent.putExtra("DRAFT", post);
                    v.getContext().startActivity(wpIntent);
                }
            });
        }
        else {
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).showMoreDialog(post);
                    } else if (activity instanceof MyAccountActivity) {
                        ((MyAccountActivity) activity).showMoreDialog(post);
                    } else if (activity instanceof SearchActivity) {
                        ((SearchActivity) activity).showMoreDialog(post);
                    } else if (activity instanceof PublicProfileActivity) {
                        ((PublicProfileActivity) activity).showMoreDialog(post);
                    }
                    // Returning false leaves the long press unconsumed, unlike the picture and
                    // content handlers, which return true.
                    return false;
                }
            });
        }
    }

    @Override
    public int getCount() {
        // Counts the shared items list, so it changes as soon as the update methods below add or
        // remove posts.
        return items.size();
    }

    // helpful functions

    public void addPosts(List<Post> moreItems){
        // New posts go at the end, and the list redraws to show them.
        items.addAll(moreItems);
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list, so the ListView shows no rows after the redraw.
     */
    public void clearPosts(){
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Only the first post with a matching id changes; a flag of "LIKE_POST" likes it and any other
     * value unlikes it.
     */
    public void updateLike(int itemId, String flag) {
        for (int i = 0; i < getCount(); i++) {
            Post post = items.get(i);

            if (post.getId() == itemId) {
                if (flag.equals("LIKE_POST"))
                    post.setUserLike(Post.LIKE);
                else
                    post.setUserLike(Post.UNLIKE);

                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Removes the first post with a matching id; stopping right after the removal means no index
     * is skipped after the list shifts.
     */
    public void removeLikedPost(int itemId) {
        for (int i = 0; i < getCount(); i++) {
            Post post = items.get(i);
            if (post.getId() == itemId){
                items.remove(i);
                notifyDataSetChanged();
                break;
            }
        }

    }

    /**
     * "increase" adds one comment to the post's count and any other value takes one away; only the
     * first matching post changes.
     */
    public void updateComment(int itemId, String type) {
        for (int i = 0; i < getCount(); i++) {
            Post post = items.get(i);

            if (post.getId() == itemId) {
                if (type.equals("increase"))
                    post.incrementComments();
                else
                    post.decrementComments();

                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Despite its name, this removes the matching post from the list instead of changing its tags.
     */
    public void updateUserTags(int itemId) {
        for (int i = 0; i < getCount(); i++) {
            Post post = items.get(i);

            if (post.getId() == itemId) {
                items.remove(i);

                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Removes the first post with the given id; if no id matches, nothing happens and the list
     * does not redraw.
     */
    public void deletePost(int itemId) {
        for (int i = 0; i < getCount(); i++) {
            Post post = items.get(i);

            if (post.getId() == itemId) {
                items.remove(i);

                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Adds one share to the first post with a matching id and redraws.
     */
    public void updateShares(int itemId) {
        for (int i = 0; i < getCount(); i++) {
            Post post = items.get(i);

            if (post.getId() == itemId) {
                post.incrementShares();

                notifyDataSetChanged();

                break;
            }
        }
    }

    /**
     * Removes the matching post from the list, the same way deletePost does.
     */
    public void untagPost(int itemId) {
        for (int i = 0; i < getCount(); i++) {
            Post post = items.get(i);

            if (post.getId() == itemId) {
                items.remove(i);

                notifyDataSetChanged();

                break;
            }
        }
    }

    /**
     * There is no break, so every listed post by this author gets the new follow state; the redraw
     * happens even when no post matches.
     */
    private void updateFollowView(String username, boolean followed) {
        for (int i = 0; i < getCount(); i++) {
            Post post = items.get(i);

            if (post.getUsername().equals(username))
                post.setFollowing(followed);
        }

        notifyDataSetChanged();
    }

    // nested view holder
    // -------------------------------------------------------------------------------------------
    static class ListPostHolder {
        /**
         * The child views are looked up once per inflated row and reused each time the row is
         * recycled.
         */
        TextView tvTitle, tvUsername, tvAge,
                tvLikes, tvComments, tvShares, location;
        NetworkImageView picture;
        RelativeLayout imageContainer;
        CircleImageView profilePhoto;
        /**
         * The most recent profile-photo request for this row; it may still be running when the row
         * is rebound.
         */
        ImageLoader.ImageContainer photoRequest;
        ExpandableTextView content;
        ImageView follow;
        View locationSeparator;
    }
}
