/*
 * Shows another user's public profile: a header with photo, rank, bio and counts, the user's posts
 * below it, and swappable follower and following lists. The username comes from an intent extra or
 * a data URI, and the user's own name redirects to the account screen. One profile request returns
 * the user and the first page of posts; its callback fills the list and header and only then wires
 * the follow lists. The post list and both follow lists page on scroll, each with its own offset
 * and finished flag, but they share one fetchingMore guard. Requests tagged with this activity are
 * cancelled on stop, and onRestart makes up for a profile request lost that way.
 */
package com.teltaria.spotlight;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.teltaria.adapters.FollowAdapter;
import com.teltaria.adapters.PostListAdapter;
import com.teltaria.models.MyAccountData;
import com.teltaria.models.Post;
import com.teltaria.models.User;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.networking.PostManager;
import com.teltaria.networking.ProfileManager;
import com.teltaria.util.Constants;
import com.teltaria.util.DownloadCompleteReceiver;
import com.teltaria.util.TextHelper;
import com.teltaria.views.CircleImageView;
import com.teltaria.views.Share;
import com.teltaria.volleyhelper.ImageCacheManager;
import com.teltaria.volleyhelper.NetworkErrorListener;
import com.teltaria.volleyhelper.RequestManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PublicProfileActivity extends BaseActivity {

    private final String LOG_TAG = "PublicProfile";
    /**
     * Cleaned user name: trimmed, with every "@" removed, so it can be appended to networkPath.
     */
    private String username;
    private ListView postList;

    private User user;

    private PostListAdapter pAdapter;

    /**
     * Count of posts loaded so far, sent as the paging offset for the next page.
     */
    private int offset;
    private NetworkErrorListener errorListener;
    /**
     * True once a posts response has no data or a page is shorter than POST_LIST_BLOCK_SIZE; stops
     * scroll paging of posts.
     */
    private boolean finished;
    /**
     * Single in-flight guard shared by the post list and both follow lists; set before a request
     * and cleared by the callbacks, loadViews and onRestart.
     */
    private boolean fetchingMore;

    private DownloadCompleteReceiver receiver;

    private ProgressBar progressBar;

    private String imgUrl;
    private CircleImageView profilePhoto;
    private TextView tvUsername;
    private TextView followButton;
    private TextView tvRank;
    private TextView tvFollowers;
    private TextView tvFollowing;
    private TextView tvBio;
    private TextView tvVuid;
    /**
     * Path prefix for the profile request, "/profile/" or "/user/", chosen in getIntentData.
     */
    private String networkPath = "";

    private ListView lvFollow;
    /**
     * True while lvFollow replaces postList; onBackPressed uses it to go back to the posts first.
     */
    private boolean followShowing;

    /**
     * These lists hold two entries indexed by FOLLOWERS and FOLLOWING, and stay null until
     * initFollowViews runs after the profile loads.
     */
    private List<FollowAdapter> followAdapters;
    /**
     * Which follow list is shown; the lvFollow scroll listener pages only this one.
     */
    private int currFollowAdapter;
    private List<Integer> followOffset;
    private List<Boolean> followFinished;

    private LinearLayout followersContainer;
    private LinearLayout followingContainer;

    /**
     * Index constants into followAdapters, followOffset and followFinished.
     */
    private static final int FOLLOWERS = 0;
    private static final int FOLLOWING = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_profile);

        // getIntentData and initViews run before the adapter is set, because postList is only
        // assigned in initViews.
        useBackButton();
        getIntentData();
        initViews();

        this.errorListener = new NetworkErrorListener(this);
        // The adapter starts empty; the profile callback adds the first page of posts.
        this.pAdapter = new PostListAdapter(this, R.layout.lv_post_item_v3, "", new ArrayList<Post>(), false);
        postList.setAdapter(pAdapter);
        this.offset = 0;
        this.finished = false;
        // Builds the request path from the prefix and name, e.g. "/profile/" + "someuser" gives
        // "/profile/someuser".
        ProfileManager.getProfile(networkPath + username, createGetProfileCallback(), errorListener, this);
        // Created here but registered only in onResume, which always runs after onCreate.
        receiver = new DownloadCompleteReceiver(this);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        username = intent.getStringExtra("username");
        if (username == null) username = intent.getDataString().replace("PublicProfileActivity://", "");
        username = username.trim();
        // replace removes every "@" in the name, not only a leading one.
        if (username.contains("@")) username = username.replace("@", "");

        // Compared with the name saved in default shared preferences, which defaults to "" when
        // none is stored.
        String myUsername = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
        if (username.equals(myUsername)) {
            Intent myProfile = new Intent(this, MyAccountActivity.class);
            startActivity(myProfile);
            // finish() only asks for the activity to close; the rest of this method and of
            // onCreate still runs.
            finish();
        }

        // Any non-null "type" extra, whatever its value, selects "/user/".
        String type = intent.getStringExtra("type");
        if (type == null) networkPath = "/profile/";
        else networkPath = "/user/";
    }

    private void initViews() {
        postList = (ListView) findViewById(R.id.pp_listview);
        lvFollow = (ListView) findViewById(R.id.pp_listview_follow);
        progressBar = (ProgressBar) findViewById(R.id.pp_progress);

        // The header is inflated against postList without attaching it, so it gets list layout
        // params, and is added as a header view below. It reuses the own-profile layout: the edit
        // button and slide bar are hidden and the follow button is shown.
        View v = getLayoutInflater().inflate(R.layout.header_profile, postList, false);
        profilePhoto = (CircleImageView) v.findViewById(R.id.profile_photo);
        tvUsername = (TextView) v.findViewById(R.id.profile_username);
        TextView editBioButton = (TextView) v.findViewById(R.id.profile_edit_button);
        editBioButton.setVisibility(View.GONE);
        followButton = (TextView) v.findViewById(R.id.profile_follow_button);
        followButton.setVisibility(View.VISIBLE);
        tvRank = (TextView) v.findViewById(R.id.profile_rank);
        tvFollowers = (TextView) v.findViewById(R.id.profile_followers);
        tvFollowing = (TextView) v.findViewById(R.id.profile_following);
        tvBio = (TextView) v.findViewById(R.id.profile_bio);
        tvVuid = (TextView) v.findViewById(R.id.profile_vuid_number);
        LinearLayout buttonBar = (LinearLayout) v.findViewById(R.id.profile_slide_bar);
        buttonBar.setVisibility(View.GONE);
        followersContainer = (LinearLayout) v.findViewById(R.id.followers_container);
        followingContainer = (LinearLayout) v.findViewById(R.id.following_container);

        // The header counts toward totalItemCount, so the scroll listener sees at least one item
        // even with no posts.
        postList.addHeaderView(v);

        postList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pages only when no request is pending, more posts may exist and the list has
                // items.
                if (!fetchingMore && !finished && (totalItemCount > 0)) {
                    int last = firstVisibleItem + visibleItemCount;
                    // The bottom row is visible when first plus visible equals total, e.g. rows 5
                    // to 8 shown with 4 visible and 9 in all.
                    if (last == totalItemCount) {
                        fetchingMore = true;
                        // Always pages under "/profile/" with the loaded user's name, whatever
                        // networkPath was, starting at the number of posts already loaded.
                        PostManager.getPosts("/profile/" + user.getUsername(),
                                offset, -1, createGetPostsCallback(), errorListener, PublicProfileActivity.this);
                    }
                }
            }
        });
    }

    private void initFollowViews() {
        followersContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currFollowAdapter = FOLLOWERS;
                // The first page is fetched only if this list has never loaded (offset 0) and is
                // not finished; later clicks show what the adapter already holds.
                if (!followFinished.get(currFollowAdapter) && followOffset.get(currFollowAdapter) == 0) {
                    ProfileManager.getFollowers(user.getId(), createGetFollowCallback(FOLLOWERS), errorListener, 0,
                            PublicProfileActivity.this);
                    // Blocks the lvFollow scroll listener from asking again while this first page
                    // is pending.
                    fetchingMore = true;
                }

                // Swaps the post list for the follow list; onBackPressed reverses this.
                postList.setVisibility(View.GONE);
                lvFollow.setVisibility(View.VISIBLE);
                lvFollow.setAdapter(followAdapters.get(currFollowAdapter));
                followShowing = true;
                abTitle.setText("Followers");
            }
        });

        followingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currFollowAdapter = FOLLOWING;
                if (!followFinished.get(currFollowAdapter) && followOffset.get(currFollowAdapter) == 0) {
                    ProfileManager.getFollowing(user.getId(), createGetFollowCallback(FOLLOWING), errorListener, 0,
                            PublicProfileActivity.this);
                    fetchingMore = true;
                }

                postList.setVisibility(View.GONE);
                lvFollow.setVisibility(View.VISIBLE);
                lvFollow.setAdapter(followAdapters.get(currFollowAdapter));
                followShowing = true;
                abTitle.setText("Following");
            }
        });

        followAdapters = new ArrayList<>();
        followAdapters.add(new FollowAdapter(this, R.layout.lv_follow_item));
        followAdapters.add(new FollowAdapter(this, R.layout.lv_follow_item));

        // Arrays.asList gives fixed-size lists backed by an array: set works, add would throw.
        followFinished = Arrays.asList(false, false);
        followOffset = Arrays.asList(0, 0);

        lvFollow.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Uses the same fetchingMore as the post list, so a pending posts request also
                // holds back follow paging.
                if (!fetchingMore && !followFinished.get(currFollowAdapter) && (totalItemCount > 0)) {
                    int last = firstVisibleItem + visibleItemCount;
                    if (last == totalItemCount) {
                        // Passes the count already loaded for that list as its offset.
                        if (currFollowAdapter == FOLLOWING) {
                            ProfileManager.getFollowing(user.getId(), createGetFollowCallback(FOLLOWING),
                                    errorListener, followOffset.get(FOLLOWING), PublicProfileActivity.this);
                        } else {
                            ProfileManager.getFollowers(user.getId(), createGetFollowCallback(FOLLOWERS),
                                    errorListener, followOffset.get(FOLLOWERS), PublicProfileActivity.this);
                        }
                        fetchingMore = true;
                    }
                }
            }
        });
    }

    /**
     * Called from the profile callback with the loaded user; it is the first point where user is
     * non-null.
     */
    public void loadViews(final User user) {
        this.user = user;

        imgUrl = user.getImgUrl();
        if (imgUrl != null && imgUrl.length() > 0) {
            // Asks for the image resized to 150dp converted to pixels.
            String resizeUrl = TextHelper.getResizeUrl(imgUrl, Constants.convertDPtoPX(150));
            ImageLoader mImageLoader = ImageCacheManager.getInstance().getImageLoader();
            mImageLoader.get(resizeUrl, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    profilePhoto.setImageResource(R.drawable.profile_placeholder);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap b = response.getBitmap();
                    if (b != null) profilePhoto.setImageBitmap(b);
                    else profilePhoto.setImageResource(R.drawable.profile_placeholder);
                }
            });
            // Tapping the photo opens it full size only when a URL exists; otherwise the
            // placeholder gets no listener.
            profilePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageFragment(imgUrl);
                }
            });
        }
        else profilePhoto.setImageResource(R.drawable.profile_placeholder);
        tvUsername.setText("@" + user.getUsername());
        if (user.shouldHightlight()) {
            tvUsername.setTextColor(SpotlightApp.red);
        }
        abTitle.setText("@" + user.getUsername());

        List<User.ContestData> data = user.getContestsData();
        // Only the first contest entry is used; a rank of -1 shows "N/A", otherwise the format
        // groups digits, so 1234567 shows "#1,234,567".
        User.ContestData contest = data.get(0);
        int uRank = contest.rank;
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        if (uRank == -1) tvRank.setText("N/A");
        else {
            String formattedRank = formatter.format(uRank);
            tvRank.setText("#" + formattedRank);
        }

        String bio = user.getBio();
        // A null or empty bio gets italic placeholder text instead.
        if (bio == null || bio.equals("")) {
            tvBio.setText("This user has not filled out their bio. How boring.");
            tvBio.setTypeface(null, Typeface.ITALIC);
        } else {
            // Tags are inserted first, then raw links made clickable; LinkMovementMethod is what
            // lets those links respond to taps.
            String taggedBio = TextHelper.searchAndInsertTags(bio);
            tvBio.setMovementMethod(LinkMovementMethod.getInstance());
            tvBio.setLinkTextColor(Color.rgb(136, 194, 226));
            tvBio.setText(TextHelper.makeRawLinksClickable(taggedBio));
        }

        tvFollowers.setText(Integer.toString(user.getNumFollowers()));
        tvFollowing.setText(Integer.toString(user.getNumFollowing()));

        if (user.isFollowing()) followButton.setText("Following");
        else followButton.setText("Follow");

        // The toggle updates the label, count and flag right after sending the request, without
        // waiting for a reply, e.g. 10 followers while not following becomes "Following" and 11 on
        // one tap.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the user is not authorized nothing changes and no request is sent.
                if (!userIsAuthorized()) return;
                int numFollowers = user.getNumFollowers();
                if (user.isFollowing()) {
                    followButton.setText("Follow");
                    ProfileManager.unfollowUser(user.getId(), errorListener, PublicProfileActivity.this);
                    user.setNumFollowers(numFollowers - 1);
                    user.setFollowing(false);
                }
                else {
                    followButton.setText("Following");
                    ProfileManager.followUser(user.getId(), errorListener, PublicProfileActivity.this);
                    user.setNumFollowers(numFollowers + 1);
                    user.setFollowing(true);
                }
                tvFollowers.setText(Integer.toString(user.getNumFollowers()));
            }
        });

        tvVuid.setText("VUID #" + user.getVuid());

        // Reveals the posts and clears fetchingMore so scroll paging can begin.
        progressBar.setVisibility(View.GONE);
        postList.setVisibility(View.VISIBLE);
        fetchingMore = false;

        // Follow views are wired only now because their listeners need user.getId(); each call
        // makes fresh adapters and resets both offsets to 0.
        initFollowViews();
    }

    public void showMoreDialog(final Post post) {
        // Options are built per post, so a tap is matched by its label, not its index.
        final ArrayList<CharSequence> items = new ArrayList<>();
        items.add("Report");
        if (post.canDelete()) items.add("Delete");
        if (Constants.isUserTagged(post)) items.add("Untag");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                String messageItem = items.get(item).toString();
                if (messageItem.equals("Report")) {
                    PostManager.reportPost(post.getId(), errorListener, PublicProfileActivity.this);
                    Toast.makeText(PublicProfileActivity.this, "Reported", Toast.LENGTH_SHORT).show();
                } else if (messageItem.equals("Delete")) {
                    PostManager.deletePostActivity(PostManager.POST, post.getId(), errorListener, PublicProfileActivity.this);
                    // The post leaves the list at once, without waiting for the delete reply.
                    pAdapter.deletePost(post.getId());
                    Toast.makeText(PublicProfileActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                } else if (messageItem.equals("Untag")) {
                    PostManager.deletePostActivity(PostManager.TAG, post.getId(), errorListener, PublicProfileActivity.this);
                    Toast.makeText(PublicProfileActivity.this, "Untagged", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    protected void recordShare(String type) {
        // Records the share for the post id held in Share.id and bumps that post's share count in
        // the adapter.
        PostManager.recordShare(Share.id, type, errorListener, this);
        pAdapter.updateShares(Share.id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EMAIL_SHARE and GMAIL_SHARE both record "email" and SMS_SHARE records "sms", whatever the
        // result code. TWITTER_SHARE records "twitter" only when the result is RESULT_OK.
        if (requestCode == Share.EMAIL_SHARE) {
            recordShare("email");
        } else if (requestCode == Share.SMS_SHARE) {
            recordShare("sms");
        } else if (requestCode == Share.GMAIL_SHARE) {
            recordShare("email");
        } else if (requestCode == Share.TWITTER_SHARE) {
            if (resultCode == RESULT_OK) {
                recordShare("twitter");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so the receiver listens only while
        // in the foreground and each unregister has a matching register.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request in the shared queue tagged with this activity; Volley then
        // delivers no callback for them.
        RequestManager.getRequestQueue().cancelAll(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Nothing cancelled in onStop answers: a profile that never came is asked for again, and
        // paging may ask again for a page that never came.
        if (user == null) ProfileManager.getProfile(networkPath + username, createGetProfileCallback(), errorListener, this);
        else fetchingMore = false;
    }

    @Override
    public void onBackPressed() {
        // The flags come from the base class; only when none of those overlays is shown does back
        // first close an open follow list.
        if (!notifsShowing && !showingCommentsLikes && !showingImage) {
            if (followShowing) {
                followShowing = false;
                // Restores the title that the follow list replaced.
                abTitle.setText("@" + user.getUsername());
                lvFollow.setVisibility(View.GONE);
                postList.setVisibility(View.VISIBLE);
            } else super.onBackPressed();
        } else super.onBackPressed();
    }

    @Override
    public void onActionBackPressed(View v) {
        // The action bar back button follows the same path as the hardware back key.
        onBackPressed();
    }

    private Response.Listener<com.teltaria.models.Response<MyAccountData>> createGetProfileCallback() {
        return new Response.Listener<com.teltaria.models.Response<MyAccountData>>() {
            @Override
            public void onResponse(com.teltaria.models.Response<MyAccountData> response) {
                // A response with no data marks posts finished and skips loadViews, so the
                // progress bar stays.
                if (response == null || response.getData() == null) {
                    finished = true;
                    return;
                }

                List<Post> posts = response.getData().getPosts();
                User user = response.getData().getUser();
                int size = posts.size();
                // Set rather than added, because this is the first page; a page shorter than
                // POST_LIST_BLOCK_SIZE means no more exist.
                offset = size;
                if (size < NetworkConfig.POST_LIST_BLOCK_SIZE) finished = true;

                // Posts are added before loadViews reveals the list, so the rows are ready when it
                // appears.
                pAdapter.addAll(posts);
                loadViews(user);
            }
        };
    }

    private Response.Listener<com.teltaria.models.Response<List<Post>>> createGetPostsCallback() {
        return new Response.Listener<com.teltaria.models.Response<List<Post>>>() {
            @Override
            public void onResponse(com.teltaria.models.Response<List<Post>> response) {
                // fetchingMore is not cleared here, but finished alone already stops further post
                // paging.
                if (response == null || response.getData() == null) {
                    finished = true;
                    return;
                }

                List<Post> posts = response.getData();
                int size = posts.size();
                // Accumulates, e.g. a first page of 20 and then 5 gives offset 25, and if 5 is
                // under the block size, finished becomes true.
                offset += size;
                if (size < NetworkConfig.POST_LIST_BLOCK_SIZE) finished = true;

                pAdapter.addAll(posts);
                fetchingMore = false;
            }
        };
    }

    private Response.Listener<com.teltaria.models.Response<List<User>>> createGetFollowCallback(final int pos) {
        return new Response.Listener<com.teltaria.models.Response<List<User>>>() {
            @Override
            public void onResponse(com.teltaria.models.Response<List<User>> response) {
                // No data ends paging for that list and frees the shared guard so the other lists
                // can page.
                if (response == null || response.getData() == null) {
                    followFinished.set(pos, true);
                    fetchingMore = false;
                    return;
                }

                List<User> users = response.getData();
                followAdapters.get(pos).addAll(users);
                int size = users.size();
                // Each list keeps its own offset, e.g. 0 plus a page of 15 gives 15 for the next
                // request.
                int prevSize = followOffset.get(pos);
                followOffset.set(pos, prevSize + size);
                if (size < NetworkConfig.FOLLOW_BLOCK_SIZE) followFinished.set(pos, true);

                fetchingMore = false;
            }
        };
    }
}
