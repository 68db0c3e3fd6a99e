/*
 * Lists users as rows with a round photo, full name and @username, and acts as the source for
 * username autocompletion. Rows arrive through addUsers, addUserSuggestions and clearUsers. Only
 * addUserSuggestions and clearUsers replace items, the list the filter searches, so users added by
 * addUsers are shown but never matched. Each filter pass collects case-insensitive prefix matches
 * on a worker thread, then replaces the shown rows with them on the UI thread. getView loads each
 * photo through the image cache and keeps the pending request in the row's holder, so a recycled
 * row can cancel it.
 */
package com.teltaria.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.teltaria.models.MiniUser;
import com.teltaria.spotlight.PublicProfileActivity;
import com.teltaria.spotlight.SearchActivity;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.views.CircleImageView;
import com.teltaria.volleyhelper.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for user rows that also feeds username autocomplete. items holds the full list that the
 * filter searches; each filter pass gathers its matches in a new list. A filter pass replaces the
 * rows the adapter shows.
 */
public class UserListAdapter extends ArrayAdapter<MiniUser> {

    private ArrayList<MiniUser> suggestions;
    // Replaced, never changed in place, so the filter's thread can walk the list it read.
    private volatile ArrayList<MiniUser> items;
    /**
     * Returned by getFilter, so an autocomplete view using this adapter runs it against the text
     * being completed.
     */
    Filter userFilter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Gives the text inserted when a suggestion is picked. If the adapter's context is not
            // a SearchActivity, the username gets an @ prefix, so picking sam in a comment writes
            // @sam; in search it stays sam.
            String user = ((MiniUser) resultValue).getUsername();
            if (!(context instanceof SearchActivity)) {
                String username = "@" + user;
                user = username;
            }
            return user;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results;
            // A null constraint returns empty results with count 0, which publishResults ignores.
            if (constraint != null) {
                // A new list each pass, so the one the UI thread is still publishing stays as it was.
                ArrayList<MiniUser> suggestions = new ArrayList<MiniUser>();
                for (MiniUser user : items) {
                    // Case-insensitive prefix match on the username: typing Jo matches john and
                    // JOE but not mojo.
                    if (user.getUsername().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(user);
                    }
                }

                results = new FilterResults();
                results.values = suggestions;
                results.count = suggestions.size();
                return results;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constaint, FilterResults results) {

            ArrayList<MiniUser> filteredList = (ArrayList<MiniUser>) results.values;
            // Only a non-empty result replaces the rows. When nothing matches, the previous rows
            // stay on screen.
            if (results != null && results.count > 0) {
                UserListAdapter.this.clear();
                for (MiniUser u : filteredList) {
                    UserListAdapter.this.add(u);
                }
                UserListAdapter.this.notifyDataSetChanged();
            }
        }
    };

    private Context context;

    public UserListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        suggestions = new ArrayList<MiniUser>();
        items = new ArrayList<MiniUser>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final UserHolder userHolder;
        // Inflates only when there is no view to recycle. The holder stores the child views in the
        // tag so later calls skip findViewById.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.lv_user_item, null);
            userHolder = new UserHolder();

            userHolder.iv = (CircleImageView) view.findViewById(R.id.user_pic);
            userHolder.fullname = (TextView) view.findViewById(R.id.user_fullname);
            userHolder.username = (TextView) view.findViewById(R.id.user_username);
            view.setTag(userHolder);
        } else {
            userHolder = (UserHolder) view.getTag();
            // Clears the old picture so a recycled row doesn't show the previous user's photo
            // while the new one loads, and drops its request so a late answer can't land here.
            userHolder.iv.setImageDrawable(null);
            if (userHolder.request != null) userHolder.request.cancelRequest();
        }

        if (getCount() > 0) {
            final MiniUser user = getItem(position);
            // add onClickListener for standalone lv in SearchActivity
            if (SpotlightApp.getActivity() instanceof SearchActivity) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent publicProfIntent = new Intent(v.getContext(), PublicProfileActivity.class);
                        publicProfIntent.putExtra("username", user.getUsername());
                        v.getContext().startActivity(publicProfIntent);
                    }
                });
            }
            if (user != null) {
                if (userHolder.iv != null) {
                    // A missing or empty URL shows the placeholder without sending a request.
                    if (user.getImgUrl() != null && user.getImgUrl().length() > 0) {
                        // The listener writes into the holder of this row. When the row is
                        // recycled, the branch above cancels this request before the new user's
                        // photo is loaded.
                        final UserHolder holder = userHolder;
                        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed load falls back to the placeholder picture.
                                holder.iv.setImageResource(R.drawable.profile_placeholder);
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                Bitmap bitmap = response.getBitmap();
                                // A reply without a bitmap also shows the placeholder.
                                if (bitmap != null) {
                                    holder.iv.setImageBitmap(bitmap);
                                } else {
                                    holder.iv.setImageResource(R.drawable.profile_placeholder);
                                }
                            }
                        };
                        // The container is kept so the next getView on this view can cancel it.
                        userHolder.request = ImageCacheManager.getInstance().getImage(user.getImgUrl(), listener);
                    } else {
                        userHolder.iv.setImageResource(R.drawable.profile_placeholder);
                    }
                }
                if (userHolder.fullname != null) {
                    userHolder.fullname.setText(user.getFullname());
                }
                if (userHolder.username != null) {
                    userHolder.username.setText("@" + user.getUsername());
                }
            }
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return userFilter;
    }

    /**
     * Appends to the shown rows only. items, which the filter searches, is left unchanged.
     */
    public void addUsers(List<MiniUser> newUsers) {
        this.addAll(newUsers);
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the shown rows, and makes a copy of newUsers the list that later filter passes
     * search. Because it is a copy, later changes to the caller's list don't reach a pass that is
     * running.
     */
    public void addUserSuggestions(List<MiniUser> newUsers) {
        this.clear();
        this.addAll(newUsers);
        this.notifyDataSetChanged();
        items = new ArrayList<MiniUser>(newUsers);
    }

    /**
     * Empties the shown rows, suggestions and the searched list, so a filter pass after this call
     * finds nothing.
     */
    public void clearUsers() {
        this.clear();
        suggestions.clear();
        items = new ArrayList<MiniUser>();
        this.notifyDataSetChanged();
    }

    /**
     * Per-row cache of the child views, plus the row's pending image request.
     */
    static class UserHolder {
        CircleImageView iv;
        TextView username;
        TextView fullname;
        ImageLoader.ImageContainer request;
    }
}
