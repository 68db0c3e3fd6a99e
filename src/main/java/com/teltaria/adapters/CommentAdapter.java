/*
 * Fills list rows for the comments on one post: each row shows the commenter's round picture, the
 * name-and-text line with clickable links, and how long ago the comment was made. Comments come in
 * through insert, which puts one at the top, or addComments, which appends a batch. Both
 * HTML-encode the name and text and build the tagged, linkified string that getView later shows. A
 * long press on a row or its text asks the hosting activity to offer deletion, but only when the
 * signed-in user wrote the comment or owns the post. deleteComment then drops the comment by id,
 * and finishedLoading tells the host that comments are in.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.teltaria.models.Comment;
import com.teltaria.models.Post;
import com.teltaria.spotlight.BaseActivity;
import com.teltaria.spotlight.HomeActivity;
import com.teltaria.spotlight.MyAccountActivity;
import com.teltaria.spotlight.PublicProfileActivity;
import com.teltaria.spotlight.SearchActivity;
import com.teltaria.spotlight.ViewPostActivity;
import com.teltaria.util.Constants;
import com.teltaria.util.TextHelper;
import com.teltaria.views.CircleImageView;
import com.teltaria.volleyhelper.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents adapter for comments in a lv_post_item.
 */
public class CommentAdapter extends ArrayAdapter<Comment> {
    /**
     * Size in pixels of a 43dp picture on this screen, used to ask for a resized image; for
     * example, at a density of 2.0 it is 86. It is static and is rewritten by each new adapter.
     */
    private static int PIC_SIZE;

    private final String LOG_TAG = "COMMENT_ADAPTER";

    private Activity activity;
    private ArrayList<Comment> items;
    /**
     * Signed-in user's name from default shared preferences, or the empty string when none is
     * stored; it is compared with the commenter and the post owner to decide who may delete.
     */
    private String username;
    /**
     * The post these comments belong to; its owner may delete any of them.
     */
    private Post post;

    /**
     * Holds a row's views and its pending picture request, so recycled rows skip findViewById and
     * can cancel the old request.
     */
    static class CommentHolder{
        CircleImageView commenterPic;
        TextView usernameAndComment;
        TextView age;
        ImageLoader.ImageContainer request;
    }

    /**
     * Creates a new instance of a CommentAdapter.
     * @param context The context
     * @param textViewResourceId The TextView resource id.
     * @param comments The comments stored in the ListView.
     */
    public CommentAdapter(Activity context, int textViewResourceId, ArrayList<Comment> comments, Post post) {
        super(context, textViewResourceId, comments);
        activity = context;
        this.items = comments;
        username = PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
        PIC_SIZE = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, context.getResources().getDisplayMetrics());
        this.post = post;
    }

    /**
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final Comment current = items.get(position);

        CommentHolder h;
        // A new row is inflated and its views are cached in a holder stored as the view's tag; a
        // recycled row gets its holder back from that tag.
        if (v == null) {
            LayoutInflater vi = ((Activity)getContext()).getLayoutInflater();
            v = vi.inflate(R.layout.lv_comment_item, null);
            h = new CommentHolder();
            h.age = (TextView) v.findViewById(R.id.comment_date);
            h.commenterPic = (CircleImageView) v.findViewById(R.id.commenter_pic);
            h.usernameAndComment = (TextView) v.findViewById(R.id.comment_username_and_content);
            v.setTag(h);
        }
        else {
            h = (CommentHolder)v.getTag();
            // Clears the previous commenter's picture so it doesn't show on this recycled row
            // while the new one loads, and drops its request so a late answer can't land here.
            h.commenterPic.setImageDrawable(null);
            if (h.request != null) h.request.cancelRequest();
        }

        if (getCount() > 0 && current != null) {
            // Set commenter pic
            if (h.commenterPic != null) {
                if(current.getImgUrl() != null && !current.getImgUrl().equals("")){
                    // Requests the picture at PIC_SIZE through the shared Volley image loader; the
                    // returned container is kept so that a later reuse of this row can cancel it.
                    final String newUrl = TextHelper.getResizeUrl(current.getImgUrl(), PIC_SIZE);
                    // The listener writes into this holder, which still belongs to the same
                    // comment when the answer arrives unless the row was reused and the request
                    // cancelled.
                    final CommentHolder holder = h;
                    ImageLoader imageLoader = ImageCacheManager.getInstance().getImageLoader();
                    h.request = imageLoader.get(newUrl, new ImageLoader.ImageListener(){

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.commenterPic.setImageResource(R.drawable.profile_placeholder);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // A null bitmap falls back to the placeholder, the same as an error
                            // does.
                            Bitmap b = response.getBitmap();
                            if(b != null){
                                holder.commenterPic.setImageBitmap(b);
                            }
                            else
                                holder.commenterPic.setImageResource(R.drawable.profile_placeholder);
                        }
                    });
                }
                else{
                    // With no URL, null or empty, the placeholder is shown directly without a
                    // request.
                    h.commenterPic.setImageResource(R.drawable.profile_placeholder);
                }
                // Tapping the picture opens the commenter's public profile, passing their name
                // under the key username.
                h.commenterPic.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent publicProfileIntent = new Intent(v.getContext(), PublicProfileActivity.class);
                        publicProfileIntent.putExtra("username", current.getUsername());
                        v.getContext().startActivity(publicProfileIntent);
                    }
                });
            }

            // Set comment username and content
            if(h.usernameAndComment != null){
                // Shows the string built in insert or addComments; LinkMovementMethod makes its
                // links respond to taps.
                h.usernameAndComment.setText(current.getTaggedContent());
                h.usernameAndComment.setMovementMethod(LinkMovementMethod.getInstance());
                h.usernameAndComment.setLinkTextColor(Color.rgb(136, 194, 226));
            }

            if(h.age != null){
                h.age.setText(getCommentAge(current.getDate()));
            }

            // Deletion is offered only to the comment's author or to the post's owner.
            if((username.equals(current.getUsername()) || username.equals(post.getUsername()))){
                v.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        // The home, account, search and public profile screens share
                        // BaseActivity's showCommentDelete, while ViewPostActivity has its own;
                        // other hosts do nothing. Returning false leaves the long press
                        // unconsumed.
                        if(activity instanceof HomeActivity || activity instanceof MyAccountActivity
                                || activity instanceof SearchActivity || activity instanceof PublicProfileActivity)
                            ((BaseActivity)activity).showCommentDelete(current.getId());
                        else if(activity instanceof ViewPostActivity)
                            ((ViewPostActivity)activity).showCommentDelete(current.getId());
                        return false;
                    }
                });

                // The text view gets the same handler because, once it has a movement method for
                // links, it takes its own touches, so a long press on it would not reach the row.
                h.usernameAndComment.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        if(activity instanceof HomeActivity || activity instanceof MyAccountActivity
                                || activity instanceof SearchActivity || activity instanceof PublicProfileActivity)
                            ((BaseActivity)activity).showCommentDelete(current.getId());
                        else if(activity instanceof ViewPostActivity)
                            ((ViewPostActivity)activity).showCommentDelete(current.getId());
                        return false;
                    }
                });
            }
            else{
                // Recycled views may still carry delete listeners for another comment
                v.setOnLongClickListener(null);
                if(h.usernameAndComment != null)
                    h.usernameAndComment.setOnLongClickListener(null);
            }
        }

        return v;
    }

    /**
     * Overrider for insert
     * @see android.widget.ArrayAdapter#insert(Object, int)
     */
    public void insert(Comment c, int index) {
        // The index argument is not used, and the comment always goes to the top of the list. Name
        // and text are HTML-encoded before tags and links are added, so characters such as < show
        // as text inside the font markup.
        String taggedContent = TextHelper.searchAndInsertTags(htmlEncode(c.getContent()));
        c.setTaggedContent(TextHelper.makeRawLinksClickable("<font color=#88C2E2>" + htmlEncode(c.getUsername()) + "</font> " + taggedContent));
        items.add(0, c);
        this.notifyDataSetChanged();
    }

    /**
     * Appends a batch at the end, preparing each comment exactly as insert does, and refreshes the
     * list once after the loop.
     */
    public void addComments(List<Comment> newComments) {
        for(Comment c : newComments){
            // Set up each comment and add it to list
            String taggedContent = TextHelper.searchAndInsertTags(htmlEncode(c.getContent()));
            c.setTaggedContent(TextHelper.makeRawLinksClickable("<font color=#88C2E2>" + htmlEncode(c.getUsername()) + "</font> " + taggedContent));
            items.add(c);
        }
        notifyDataSetChanged();
    }

    /**
     * Null passes through as null instead of reaching TextUtils.htmlEncode.
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Deletes the comment with the given ID.
     * @param commentId The comment ID
     */
    public void deleteComment(int commentId) {
        // Linear search by id: only the first match is removed, and the list is refreshed only
        // when something was removed.
        for(int i = 0; i < items.size(); i++){
            int currId = items.get(i).getId();
            if(currId == commentId){
                items.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Reports to the hosting activity that comments are loaded. Each known activity type has its
     * own finishedLoadingComments, and a null or other host is ignored.
     */
    public void finishedLoading() {
        if(activity != null) {
            if(activity instanceof HomeActivity) {
                ((HomeActivity)activity).finishedLoadingComments();
            } else if(activity instanceof ViewPostActivity) {
                ((ViewPostActivity)activity).finishedLoadingComments();
            } else if(activity instanceof MyAccountActivity) {
                ((MyAccountActivity)activity).finishedLoadingComments();
            } else if(activity instanceof SearchActivity) {
                ((SearchActivity)activity).finishedLoadingComments();
            } else if(activity instanceof PublicProfileActivity) {
                ((PublicProfileActivity)activity).finishedLoadingComments();
            }
        }
    }

    /**
     * Builds the age label from whatever Constants.getPostAge returns, followed by the word ago.
     */
    public String getCommentAge(String commentDate) {
        String postAge = Constants.getPostAge(commentDate);
        StringBuilder sb = new StringBuilder();
        sb.append(postAge).append(" ago");
        return sb.toString();
    }
}
