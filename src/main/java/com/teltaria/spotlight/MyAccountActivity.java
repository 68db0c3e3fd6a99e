/*
 * Shows the signed-in user's own profile. A header holds the photo, username, rank, follower
 * counts and bio. It sits above one ListView whose adapter is swapped among three post lists and a
 * draft list, and a second ListView pages through followers or following. onCreate builds the
 * views and then asks for the profile; that callback fills the header and the posts list, and only
 * then requests drafts, likes and tags. The shared fetchingMore flag, with per-tab offsets and
 * finished flags, keeps the scroll listeners from paging while a reply is pending. The photo
 * picker's image is cropped, sometimes edited, and then uploaded as the new profile picture.
 */
package com.teltaria.spotlight;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.aviary.android.feather.FeatherActivity;
import com.teltaria.adapters.DraftListAdapter;
import com.teltaria.adapters.FollowAdapter;
import com.teltaria.adapters.PhotoPickerAdapter;
import com.teltaria.adapters.PostListAdapter;
import com.teltaria.models.Draft;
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
import com.teltaria.views.ExpandableTextView;
import com.teltaria.views.Share;
import com.teltaria.volleyhelper.ImageCacheManager;
import com.teltaria.volleyhelper.NetworkErrorListener;
import com.teltaria.volleyhelper.RequestManager;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single onClick below serves every tappable header control, the photo picker and both follow
 * containers.
 */
public class MyAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Indexes into followAdapters, followFinished and followOffset, so the order those lists are
     * filled in onCreate must match these values.
     */
    private static final int FOLLOWERS = 0;
    private static final int FOLLOWING = 1;

	/**
	 * Flag values read by updateNumFollowing; any other value leaves the following count
	 * unchanged.
	 */
	public static final int INCREMENT = 0;
	public static final int DECREMENT = 1;
	
	/**
	 * Request codes for onActivityResult. The Share codes are tested there first and these
	 * afterwards with no else between, so a shared value would run both branches.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int TAKE_PICTURE = 2;
	private static final int AVIARY_REQUEST = 3;
	
	private static final String LOG_TAG = "MY_ACCOUNT";
	
	// tab IDs
	private static final int MY_POSTS = 0;
	/**
	 * Tab IDs double as indexes into offsets and finished, and the first three also index
	 * adapters; drafts use myDraftsAdapter instead.
	 */
	private static final int MY_LIKES = 1;
	private static final int MY_TAGS = 2;
	private static final int MY_DRAFTS = 3;
	
	/**
	 * Selects which offset, finished flag and adapter the posts scroll listener reads.
	 */
	int currentTab;
	/**
	 * FOLLOWERS or FOLLOWING. It is set when a follow container is tapped and read by the follow
	 * list's scroll listener to pick its slot.
	 */
	int currFollowAdapter;
	ListView lv, lvFollow;
    LinearLayout followingContainer, followersContainer;
    RelativeLayout followContainer;
    ProgressBar progressBar, followProgress;
	CircleImageView profilePhoto;
	TextView	tvUsername,
				tvRank,
				tvFollowers,
				tvFollowing,
				tvVuid,
				editBioButton;
	ExpandableTextView tvBio;
	ImageView 	ivPosts,
                ivLikes,
                ivTags,
                ivDrafts;
	private LinearLayout photoPicker;
	private Uri imgUri;
	/**
	 * True while the photo picker covers the profile list; togglePicker flips it, and
	 * onBackPressed reads it to close the picker first.
	 */
	private boolean pickerShowing;
	/**
	 * File path of the cropped image that updateProfilePicture decodes and uploads.
	 */
	private String path;
	private boolean editingBio;
	/**
	 * Bio text captured when editing began, so that saving sends an update only if the text
	 * actually changed.
	 */
	private String previousBio;
	/**
	 * Shared by both scroll listeners: while true neither starts a page request. It is set before
	 * each request and cleared in finishedLoading.
	 */
	private boolean fetchingMore;
	private NetworkErrorListener errorListener;
	/**
	 * Per-tab paging state indexed by tab ID: offsets counts the items received so far and becomes
	 * the next request's offset, and finished turns true once a short page shows the list is
	 * exhausted.
	 */
	private List<Integer> offsets;
	private List<Boolean> finished;
	boolean editViewShowing;
	boolean followShowing;
	EditText editBio;
    PhotoPickerAdapter pAdapter;
    /**
     * Static, so the profile stored by loadViews is shared by every instance of this activity; the
     * follow, count and back handlers read it.
     */
    private static User user;
    private List<PostListAdapter> adapters;
    /**
     * Follow paging state indexed by FOLLOWERS and FOLLOWING, parallel to offsets and finished for
     * the tabs.
     */
    List<FollowAdapter> followAdapters;
    List<Boolean> followFinished;
    List<Integer> followOffset;
    private DraftListAdapter myDraftsAdapter;
	/**
	 * Registered only between onResume and onPause.
	 */
	UpdateDataReceiver receiver;
	private String tempFilename;
	private IntentFilter intentFilter;
	private DownloadCompleteReceiver downloadComplete;
	private String username;


    /**
     * Builds the screen in a fixed order: views and header, adapters and the profile request,
     * scroll listeners, the picker grid, the follow lists, and then an optional jump to the drafts
     * tab.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
        includeTopTen();
		setNavigationDrawer();

		// The header inflated in initViews must be added before the first setAdapter call in
		// initNetworking, because older platforms reject header views once an adapter is set.
		// Views come before networking for that reason, and because the profile request needs lv
		// and the header fields ready.
		initViews();

		// The posts scroll listener indexes offsets and finished by currentTab, so it starts on
		// the posts tab, whose adapter initNetworking installs.
		currentTab = MY_POSTS;

		
		initNetworking();
		initScrollListener();

		// setup photos grid view
		final GridView gvPicker = (GridView) findViewById(R.id.photo_picker_content); 
		photoPicker = (LinearLayout) findViewById(R.id.photo_picker);
		pickerShowing = false;
		pAdapter = new PhotoPickerAdapter(MyAccountActivity.this);
		
		gvPicker.setAdapter(pAdapter);

        // Both adapters use the same row layout; index 0 holds followers and index 1 following,
        // matching FOLLOWERS and FOLLOWING.
        FollowAdapter followersAdapter = new FollowAdapter(this, R.layout.lv_follow_item);
        FollowAdapter followingAdapter = new FollowAdapter(this, R.layout.lv_follow_item);

        followAdapters = new ArrayList<FollowAdapter>();
        followAdapters.add(followersAdapter);
        followAdapters.add(followingAdapter);

        // Arrays.asList returns fixed-size lists, so set works here but add or remove would throw
        // UnsupportedOperationException.
        followFinished = Arrays.asList(false, false);

        followOffset = Arrays.asList(0, 0);

        // Only UPDATE_DRAFT broadcasts reach UpdateDataReceiver; onResume registers it with this
        // filter.
        intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_DRAFT");
        receiver = new UpdateDataReceiver();

        Intent intent = getIntent();
		if (intent != null) {
            // Callers can open the screen straight on drafts. Passing MY_POSTS as the old tab
            // restores the posts icon that initial selection implied.
            if (intent.getBooleanExtra("SHOW_DRAFTS", false)) {
                switchTab(MY_DRAFTS, MY_POSTS);
            }
        }

        downloadComplete = new DownloadCompleteReceiver(this);
	}


	/**
	 * Finds the screen's views, inflates the profile header and routes every tappable header
	 * control to onClick.
	 */
	private void initViews() {
        lv = (ListView) findViewById(R.id.my_account_listview);
        progressBar = (ProgressBar) findViewById(R.id.my_acct_progress_lv);
        photoPicker = (LinearLayout) findViewById(R.id.photo_picker);
        photoPicker.setOnClickListener(this);
        lvFollow = (ListView) findViewById(R.id.profile_follow_lv);
        followContainer = (RelativeLayout) findViewById(R.id.profile_follow_container);
        followProgress = (ProgressBar) findViewById(R.id.profile_follow_progress);

        // Inflated with lv as parent but not attached, so the list's layout params apply.
        // addHeaderView at the end attaches it, and the header scrolls with the rows.
        View v = getLayoutInflater().inflate(R.layout.header_profile, lv, false);
        profilePhoto = (CircleImageView) v.findViewById(R.id.profile_photo);
        tvUsername = (TextView) v.findViewById(R.id.profile_username);
        editBioButton = (TextView) v.findViewById(R.id.profile_edit_button);
        tvRank = (TextView) v.findViewById(R.id.profile_rank);
        tvFollowers = (TextView) v.findViewById(R.id.profile_followers);
        tvFollowing = (TextView) v.findViewById(R.id.profile_following);
        tvBio = (ExpandableTextView) v.findViewById(R.id.profile_bio);
        tvVuid = (TextView) v.findViewById(R.id.profile_vuid_number);
        editBio = (EditText) v.findViewById(R.id.profile_edit_bio);
        ivPosts = (ImageView) v.findViewById(R.id.profile_posts_button);
        ivLikes = (ImageView) v.findViewById(R.id.profile_likes_button);
        ivTags = (ImageView) v.findViewById(R.id.profile_tags_button);
        ivDrafts = (ImageView) v.findViewById(R.id.profile_drafts_button);

        followersContainer = (LinearLayout) v.findViewById(R.id.followers_container);
        followingContainer = (LinearLayout) v.findViewById(R.id.following_container);

        followersContainer.setOnClickListener(this);
        followingContainer.setOnClickListener(this);
        ivPosts.setOnClickListener(this);
        ivLikes.setOnClickListener(this);
        ivTags.setOnClickListener(this);
        ivDrafts.setOnClickListener(this);
        editBioButton.setOnClickListener(this);
        profilePhoto.setOnClickListener(this);

        lv.addHeaderView(v);
	}

	/**
	 * Creates the tab adapters, installs the posts adapter and sends the first profile request.
	 */
	private void initNetworking() {
		// init adapters
        adapters = new ArrayList<PostListAdapter>();

		// The add order below must match MY_POSTS, MY_LIKES and MY_TAGS, since adapters is indexed
		// by tab ID; only the posts adapter gets the extra false argument.
		PostListAdapter postsAdapter = new PostListAdapter(this, R.layout.lv_post_item_v3, "M y  P o s t s", new ArrayList<Post>(), false);
		PostListAdapter likesAdapter = new PostListAdapter(this, R.layout.lv_post_item_v3, "M y  L i k e s", new ArrayList<Post>());
		PostListAdapter tagsAdapter = new PostListAdapter(this, R.layout.lv_post_item_v3, "M y  T a g s", new ArrayList<Post>());

		adapters.add(postsAdapter);
        adapters.add(likesAdapter);
        adapters.add(tagsAdapter);

        myDraftsAdapter = new DraftListAdapter(this, R.layout.lv_post_item_v3, new ArrayList<Draft>());

		lv.setAdapter(adapters.get(0));
		
		// Four slots, one per tab ID including drafts, even though drafts have their own adapter.
		offsets = Arrays.asList(0, 0, 0, 0);
		finished = Arrays.asList(false, false, false, false);
		
		// setup listener for network calls
		errorListener = new NetworkErrorListener(this);
		
		// get profile information
		ProfileManager.getProfile("/profile", createGetProfileCallback(), errorListener, this);

		// Blocks scroll paging until the profile callback calls finishedLoading.
		fetchingMore = true;
	}

	/**
	 * Called from the profile callback after the header and posts are in place, so drafts, likes
	 * and tags load in the background from offset 0. fetchingMore stays true until the first of
	 * those three replies calls finishedLoading.
	 */
	private void launchSecondRequest() {
		fetchingMore = true;
		
		// retrieve drafts
		PostManager.getDrafts("/profile/drafts", 0, createGetDraftsCallback(), errorListener, this);

    	// get likes, tags info
        PostManager.getPosts("/profile/likes", 0, -1, createGetPostsCallback(MY_LIKES), errorListener, this);
        PostManager.getPosts("/profile/tags", 0, -1, createGetPostsCallback(MY_TAGS), errorListener, this);
	}


    /**
     * Fills the header from a profile and shows the list. It also replaces the static user that
     * the follow, count and back handlers read.
     */
    public void loadViews(User u) {
		user = u;
		
    	// update user profile photo asynchronously
    	if (user.getImgUrl() != null && user.getImgUrl().length() > 0) {
			// Volley's ImageLoader calls onResponse at once, with a null bitmap when the image is
			// not cached, and again once it arrives. The null branch therefore shows the
			// placeholder in the meantime.
			ImageCacheManager.getInstance().getImageLoader().get(user.getImgUrl(), new ImageLoader.ImageListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					profilePhoto.setImageResource(R.drawable.profile_placeholder);
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer ic, boolean isImmediate) {
					Bitmap b = ic.getBitmap();
					if (b != null) {
						profilePhoto.setImageBitmap(b);
					} else {
						profilePhoto.setImageResource(R.drawable.profile_placeholder);
					}
				}
			});
    	} else {
    		profilePhoto.setImageResource(R.drawable.profile_placeholder);
    	}
    	
    	tvUsername.setText("@" + user.getUsername());
    	// Highlighted users get the app's red username colour.
    	if (user.shouldHightlight()) {
    		tvUsername.setTextColor(SpotlightApp.red);
    	}
    	abTitle.setText("@" + user.getUsername());
    	
    	final String bio = user.getBio();
    	if (bio != null && !bio.equals("")) {
            // Tags are inserted into the bio first and raw links made clickable second.
            // LinkMovementMethod is what lets those link spans respond to taps.
            String taggedBio = TextHelper.searchAndInsertTags(bio);
            tvBio.setMovementMethod(LinkMovementMethod.getInstance());
            tvBio.setLinkTextColor(Color.rgb(136, 194, 226));  // change link color
            tvBio.setText(TextHelper.makeRawLinksClickable(taggedBio));
    	} else {
    		tvBio.setText("Your bio is blank. Edit your profile and write something interesting!");
    	}
    	
    	tvVuid.setText("VUID #" + user.getVuid());
    	
    	// Only the first contest entry drives the rank; get(0) throws IndexOutOfBoundsException on
    	// an empty list.
    	List<User.ContestData> data = user.getContestsData();
    	User.ContestData contest = data.get(0);
			
    	// Groups digits in threes with the default locale's separator: in an English locale, rank
    	// 1234567 shows as #1,234,567. A rank of -1 shows N/A.
    	DecimalFormat formatter = new DecimalFormat("#,###,###");
        if (contest.rank == -1) {
            tvRank.setText("N/A");
        } else {
            String formattedRank = formatter.format(contest.rank);
            tvRank.setText("#" + formattedRank);
        }
    	
    	tvFollowers.setText(Integer.toString(user.getNumFollowers()));
    	tvFollowing.setText(Integer.toString(user.getNumFollowing()));

		lv.setVisibility(View.VISIBLE);
    }


	/**
	 * Dispatches taps from the header controls by view ID.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_photo:
			// show photo picker
			pickerShowing = true;
			photoPicker.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			break;
		case R.id.profile_edit_button:
			// Toggles between viewing and editing the bio; the button label names the action the
			// next press performs.
			if (editingBio) {
				// update text
				editBioButton.setText("Edit Profile");
				editBio.setVisibility(View.GONE);
				tvBio.setVisibility(View.VISIBLE);
				String newBio = editBio.getText().toString();
				tvBio.setText(newBio);

				hideKeyboard();
				
				// updateProfile takes fields and an image path, and here only the bio field is
				// sent. Saving without changes sends nothing.
				if (!previousBio.equals(newBio)) {
					// save the new bio!
					Map<String, String> params = new HashMap<String, String>();
					params.put("bio", newBio);
					
					ProfileManager.updateProfile(params, null, errorListener);
				}
			} else {
				// display edit view
				editBioButton.setText("Save Changes");
				tvBio.setVisibility(View.GONE);
				editBio.setVisibility(View.VISIBLE);
				// Captured from the displayed text, so a blank bio starts the edit box with the
				// placeholder sentence from loadViews.
				previousBio = tvBio.getText().toString();
				editBio.setText(previousBio);
			}
			editingBio = !editingBio;
			break;
		case R.id.followers_container:
            // Opening followers always starts over: the finished flag is cleared, the offset reset
            // to 0 and the adapter emptied, then page 0 is requested while the progress bar shows.
            currFollowAdapter = FOLLOWERS;

            followContainer.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
            fetchingMore = true;
            followFinished.set(FOLLOWERS, false);
            followOffset.set(FOLLOWERS, 0);
            followAdapters.get(FOLLOWERS).clear();
            ProfileManager.getFollowers(user.getId(), createGetFollowCallback(FOLLOWERS), errorListener, 0, this);
            followProgress.setVisibility(View.VISIBLE);
            lvFollow.setAdapter(followAdapters.get(FOLLOWERS));

            followShowing = true;
            useBackButton();
            abTitle.setText("Followers");
			break;
        case R.id.following_container:
            // Same reset as for followers, applied to the FOLLOWING slots.
            currFollowAdapter = FOLLOWING;

            followContainer.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
            fetchingMore = true;
            followFinished.set(FOLLOWING, false);
            followOffset.set(FOLLOWING, 0);
            followAdapters.get(FOLLOWING).clear();
            ProfileManager.getFollowing(user.getId(), createGetFollowCallback(FOLLOWING), errorListener, 0, this);
            followProgress.setVisibility(View.VISIBLE);
            lvFollow.setAdapter(followAdapters.get(FOLLOWING));

            followShowing = true;
            useBackButton();
            abTitle.setText("Following");
            break;
		// Each tab button passes the current tab as the old one, so tapping the active tab does
		// nothing.
		case R.id.profile_posts_button:
			switchTab(MY_POSTS, currentTab);
			break;
		case R.id.profile_likes_button:
			switchTab(MY_LIKES, currentTab);
			break;
		case R.id.profile_tags_button:
			switchTab(MY_TAGS, currentTab);
			break;
		case R.id.profile_drafts_button:
			switchTab(MY_DRAFTS, currentTab);
			break;
		}
	}
		
	/**
	 * Selects first and unselects second: selectTab sets currentTab and swaps the adapter, while
	 * unselectTab only restores the old icon. For example, going from MY_POSTS to MY_LIKES shows
	 * likes_s and posts.
	 */
	public void switchTab(int newTab, int oldTab) {
		if (newTab != oldTab) {
			// switch
			selectTab(newTab);
			unselectTab(oldTab);
		}
	}
	
	/**
	 * Installs the tab's adapter in lv and shows its selected icon. A value matching none of the
	 * first three branches takes the tags branch. setAdapter scrolls the list back to the top, and
	 * the header added in initViews stays.
	 */
	private void selectTab(int tab) {
		if (tab == MY_POSTS) {
			currentTab = MY_POSTS;
			lv.setAdapter(adapters.get(currentTab));
			ivPosts.setImageResource(R.drawable.posts_s);
		} else if (tab == MY_DRAFTS) {
			currentTab = MY_DRAFTS;
			lv.setAdapter(myDraftsAdapter);
			ivDrafts.setImageResource(R.drawable.drafts_s);
		} else if (tab == MY_LIKES) {
			currentTab = MY_LIKES;
			lv.setAdapter(adapters.get(currentTab));
			ivLikes.setImageResource(R.drawable.likes_s);
		} else {
			currentTab = MY_TAGS;
			lv.setAdapter(adapters.get(currentTab));
			ivTags.setImageResource(R.drawable.tags_s);
		}
		
		currentTab = tab;
	}
	
	/**
	 * Only restores the unselected icon; the list's adapter is left to selectTab.
	 */
	private void unselectTab(int tab) {
		switch (tab) {
		case MY_POSTS:
			ivPosts.setImageResource(R.drawable.posts);
			break;
		case MY_LIKES:
			ivLikes.setImageResource(R.drawable.likes);
			break;
		case MY_TAGS:
			ivTags.setImageResource(R.drawable.tags);
			break;
		case MY_DRAFTS:
			ivDrafts.setImageResource(R.drawable.drafts);
			break;
		}
	}

	// only updates numFollowing
	public void updateFollowViews(int flag, User user) {
		updateNumFollowing(flag);
	}

	/**
	 * Adjusts the static user's following count by one and redraws it; for example, 41 with
	 * INCREMENT becomes 42. loadViews must have set user first.
	 */
	public void updateNumFollowing(int flag) {
		int numFollowing = user.getNumFollowing();

		if (flag == INCREMENT) {
			user.setNumFollowing(numFollowing + 1);
    		tvFollowing.setText(Integer.toString(user.getNumFollowing()));
		} else if (flag == DECREMENT) {
			user.setNumFollowing(numFollowing - 1);
        	tvFollowing.setText(Integer.toString(user.getNumFollowing()));
        }
	}
	

	/**
	 * Every response callback in this class and the paging error listener call this. It hides the
	 * progress bar of whichever list is showing and reopens paging by clearing fetchingMore.
	 */
	public void finishedLoading() {
        if (followShowing) {
            followProgress.setVisibility(View.GONE);
            lvFollow.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }

		fetchingMore = false;
	}
	
	/**
	 * One-item menu. Choosing Delete sends the delete request and removes the draft from the
	 * adapter at once, without waiting for the reply.
	 */
	public void showDeleteDraftDialog(final int id) {
        ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        items.add("Delete");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PostManager.deletePostActivity(PostManager.DRAFT,
                                                id,
                                                errorListener,
                                                MyAccountActivity.this);
                dialog.dismiss();
                myDraftsAdapter.delete(id);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
	}


	/**
	 * Installs paging for both lists. Both listeners share fetchingMore, so a pending page on
	 * either list holds back the other.
	 */
	public void initScrollListener() {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
		            int visibleItemCount, int totalItemCount) {
				
				// Paging needs no pending request and an unfinished current tab.
				if (!fetchingMore && !finished.get(currentTab)) {
					if (totalItemCount > 0) {
						// Counts rows from the first visible one to the end, header included;
						// fewer than 12 triggers the next page. For example, 30 rows with row 20
						// first visible gives 10, so a request starts.
						int range = totalItemCount - firstVisibleItem;
						
						if (range < 12) {
							// fetch more
							if (currentTab != MY_DRAFTS) {
								String currPath = "";
								switch (currentTab) {
								case MY_POSTS:
									currPath = "/profile/posts";
									break;
								case MY_LIKES:
									currPath = "/profile/likes";
									break;
								case MY_TAGS:
									currPath = "/profile/tags";
									break;
								}

								// The next page starts at the tab's running count in offsets. The
								// error listener made here clears fetchingMore, so a failed page
								// is retried on a later scroll.
								PostManager.getPosts(currPath,
										offsets.get(currentTab),
										-1,
										createGetPostsCallback(currentTab),
										createErrorListener(),
										this);
							} else {
								PostManager.getDrafts("/profile/drafts",
										offsets.get(currentTab),
										createGetDraftsCallback(),
										createErrorListener(),
										this);
							}
							
							// Set once the request is sent, so further scroll events fire no
							// duplicate before the reply.
							fetchingMore = true;
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

        lvFollow.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The follow list pages only when its last row is on screen: first plus visible
                // equals total, for example 0 + 20 = 20 with 20 rows.
                if (!fetchingMore && !followFinished.get(currFollowAdapter).booleanValue()
                        && (firstVisibleItem + visibleItemCount == totalItemCount)) {

                    if (currFollowAdapter == FOLLOWING) {
                        ProfileManager.getFollowing(user.getId(), createGetFollowCallback(FOLLOWING), errorListener, followOffset.get(FOLLOWING), MyAccountActivity.this);
                    } else {
                        ProfileManager.getFollowers(user.getId(), createGetFollowCallback(FOLLOWERS), errorListener, followOffset.get(FOLLOWERS), MyAccountActivity.this);
                    }
                    fetchingMore = true;
                }
            }
        });
	}
	
	
	/**
	 * Opens or closes the photo picker. It takes a View, the form an android:onClick handler
	 * needs, and code here passes null. The annotation permits the newer fullscreen flag used
	 * below.
	 */
	@SuppressLint("InlinedApi") 
	public void togglePicker(View v) {
		if (pickerShowing) {
		    // Closing restores the system bars and action bar and shows the profile list again.
		    photoPicker.setVisibility(View.GONE);
		    lv.setVisibility(View.VISIBLE);
		    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		    ab.show();
		} else {
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focused = getCurrentFocus();
			if (focused != null) {
				imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
			}
			
			photoPicker.setVisibility(View.VISIBLE);

			// Before Jelly Bean the fullscreen window flag hides the status bar; from Jelly Bean
			// on, the system UI flag does.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else 
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			
			// disable the action bar show/hide animation
			try {
			    // Looked up by reflection on the action bar's runtime class. If the method is
			    // absent or the call fails, the exception is swallowed and the bar hides with its
			    // normal animation.
			    Method m = getActionBar().getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
			    m.invoke(getActionBar(), false);
			}
			catch(Exception e) { 

			}
		    ab.hide();
		}
		
		pickerShowing = !pickerShowing;
	}

	
	/**
	 * Bumps the share count in the current tab's adapter, then reports the share, passing the
	 * static Share.id to both. On the drafts tab no adapter changes, but the share is still
	 * reported.
	 */
	public void recordShare(String shareType) {
		switch (currentTab) {
		case MY_POSTS:
			adapters.get(MY_POSTS).updateShares(Share.id);
			break;
		case MY_LIKES:
			adapters.get(MY_LIKES).updateShares(Share.id);
			break;
		case MY_TAGS:
			adapters.get(MY_TAGS).updateShares(Share.id);
			break;
		}
		
		PostManager.recordShare(Share.id, shareType, errorListener, this);
	}

    /**
     * Builds the menu from what the post allows: Report always, Delete when the post can be
     * deleted, Untag when the user is tagged. Items are matched by label, not position, because
     * the list varies; with Report and Untag, position 1 is Untag.
     */
    public void showMoreDialog(final Post post) {
        final ArrayList<CharSequence> items = new ArrayList<CharSequence>();

        items.add("Report");
        if (post.canDelete()) {
            items.add("Delete");
        }
        if (Constants.isUserTagged(post)) {
            items.add("Untag");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = items.get(which).toString();
                if (item.equals("Report")) {
                    PostManager.reportPost(post.getId(),
                                           errorListener,
                                           MyAccountActivity.this);
                    Toast.makeText(MyAccountActivity.this, "Reported", Toast.LENGTH_SHORT).show();
                } else if (item.equals("Delete")) {
                    // delete post
                    PostManager.deletePostActivity(PostManager.POST,
                                                   post.getId(),
                                                   errorListener,
                                                   MyAccountActivity.this);
                    // The post is removed only from the visible tab's adapter.
                    switch (currentTab) {
                        case MY_POSTS:
                            adapters.get(MY_POSTS).deletePost(post.getId());
                            break;
                        case MY_LIKES:
                            adapters.get(MY_LIKES).deletePost(post.getId());
                            break;
                        case MY_TAGS:
                            adapters.get(MY_TAGS).deletePost(post.getId());
                            break;
                    }

                    Toast.makeText(MyAccountActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                } else if (item.equals("Untag")) {
                    PostManager.deletePostActivity(PostManager.TAG,
                                                   post.getId(),
                                                   errorListener,
                                                   MyAccountActivity.this);
                    // Untag removes the row only on the tags tab; other lists are left as they
                    // are.
                    if (currentTab == MY_TAGS) {
                        adapters.get(MY_TAGS).untagPost(post.getId());
                    }
                    Toast.makeText(MyAccountActivity.this, "Untagged", Toast.LENGTH_SHORT).show();

                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

	
	/**
	 * Hides the soft keyboard from the focused view's window and does nothing when no view has
	 * focus. HIDE_NOT_ALWAYS leaves a keyboard that was forced open.
	 */
	private void hideKeyboard() {  
        InputMethodManager inputManager = (InputMethodManager)  
                                  getSystemService(Context.INPUT_METHOD_SERVICE); 

        View view = getCurrentFocus();
        if (view != null) {  
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),   
            		InputMethodManager.HIDE_NOT_ALWAYS);  
        }  
	}


	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// check if intent is from social network, record share if so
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

		// Picture pipeline: TAKE_PICTURE hands the photo to CropActivity under the SELECT_PICTURE
		// code. SELECT_PICTURE then uploads or opens the editor, and AVIARY_REQUEST uploads.
		if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                String croppedPath = data.getStringExtra("croppedImagePath");

                path = croppedPath;
                // Above KitKat the cropped image is uploaded as is. At KitKat and below it opens
                // in FeatherActivity with a fixed tool list, with the file Uri as both input and
                // output; a missing cropped file does nothing.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    updateProfilePicture();
                } else {
                    File croppedImageFile = new File(croppedPath);
                    if (croppedImageFile.exists()) {
                        imgUri = Uri.fromFile(croppedImageFile);

                        Intent aviaryIntent = new Intent(this, FeatherActivity.class);
                        aviaryIntent.setData(imgUri);
                        aviaryIntent.putExtra("output",
                                imgUri);
                        aviaryIntent.putExtra("tools-list",
                                new String[]{"SHARPNESS", "BRIGHTNESS", "CONTRAST", "SATURATION", "EFFECTS", "RED_EYE", "WHITEN", "BLEMISH", "ENHANCE", "COLOR_SPLASH"});
                        aviaryIntent.putExtra("extra-api-key-secret",
                                "YOUR_AVIARY_API_SECRET");
                        startActivityForResult(aviaryIntent, AVIARY_REQUEST);
                    }
                }
            } else if (requestCode == TAKE_PICTURE) {
                // The camera step returns a file path and rotation, which go to CropActivity for a
                // square crop; its result comes back as SELECT_PICTURE.
                tempFilename = data.getStringExtra("croppedImagePath");

                int rotateAmount = data.getIntExtra("rotate", 0);

                Intent cropIntent = new Intent(this, CropActivity.class);
                cropIntent.putExtra("path", tempFilename);
                cropIntent.putExtra("rotation", rotateAmount);
                cropIntent.putExtra("aspect_ratio", Constants.SQUARE_IMAGE);

                startActivityForResult(cropIntent, SELECT_PICTURE);
            } else if (requestCode == AVIARY_REQUEST) {
                imgUri = data.getData();
                updateProfilePicture();
            }
		}
	}
	
	/**
	 * Decodes the image at path scaled to the photo view's current size, shows it and uploads it
	 * with no other fields. togglePicker then closes the picker only because it is open at this
	 * point; with the picker closed, the call would open it.
	 */
	public void updateProfilePicture() {
		final Bitmap b = CropActivity.decodeScaledBitmapFromSdCard(path, 
				profilePhoto.getWidth(), profilePhoto.getHeight());
		profilePhoto.setImageBitmap(b);

		ProfileManager.updateProfile(null, path, errorListener);

		togglePicker(null);

    }

	@Override
	public void onActionBackPressed(View v) {
		onBackPressed();
	}
	
	/**
	 * Back closes the innermost layer first: overlays the base class tracks, then the follow list,
	 * then the picker, and only then leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (notifsShowing || showingCommentsLikes || showingImage) {
			super.onBackPressed();
		} else if (followShowing) {
            followContainer.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);

            followShowing = false;
            abTitle.setText("@" + user.getUsername());
            useNavButton();
        } else if (pickerShowing) {
		    togglePicker(null);
		} else {
            super.onBackPressed();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Receivers are registered here and unregistered in onPause, so they fire only while the
		// screen is in the foreground; the two sets of calls must stay paired.
		super.onResume();

        // register for stuff
        registerReceiver(receiver, intentFilter);
        registerReceiver(downloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels every queued request tagged with this activity, so no callback updates the views
		// while the screen is stopped.
		RequestManager.getRequestQueue().cancelAll(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Nothing cancelled in onStop answers: while the header is still empty the profile is
		// asked for again, otherwise paging may ask again for a page that never came.
		if (tvUsername.length() == 0) {
			ProfileManager.getProfile("/profile", createGetProfileCallback(), errorListener, this);
		} else {
			fetchingMore = false;
		}
	}

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(receiver);
        unregisterReceiver(downloadComplete);
    }

	
	// *********************************************************************************
	// 									  Networking
	// *********************************************************************************

    private Response.Listener<com.teltaria.models.Response<List<User>>> createGetFollowCallback(final int pos) {
        // Each listener is bound to one follow slot by pos. It appends the page, advances that
        // slot's offset by the page size, and ends paging on a short page or a missing body. For
        // example, offset 20 plus 7 users gives 27, and paging ends if FOLLOW_BLOCK_SIZE is above
        // 7.
        return new Response.Listener<com.teltaria.models.Response<List<User>>>() {
            @Override
            public void onResponse(com.teltaria.models.Response<List<User>> response) {
                if (response != null && response.getData() != null) {
                    List<User> users = response.getData();
                    followAdapters.get(pos).addAll(users);

                    int size = users.size();
                    int prevSize = followOffset.get(pos).intValue();
                    followOffset.set(pos, prevSize + size);

                    // A full page of exactly FOLLOW_BLOCK_SIZE leaves the list open, so one more
                    // request may come back empty.
                    if (size < NetworkConfig.FOLLOW_BLOCK_SIZE) {
                        followFinished.set(pos, true);
                    }

                    MyAccountActivity.this.finishedLoading();
                } else {
                    followFinished.set(pos, true);
                    MyAccountActivity.this.finishedLoading();
                }
            }
        };
    }

	private Response.Listener<com.teltaria.models.Response<MyAccountData>> createGetProfileCallback() {
		// Handles the first profile reply. Posts arrive with the profile, so their count becomes
		// the posts offset, and the other lists are requested only after a successful reply.
		return new Response.Listener<com.teltaria.models.Response<MyAccountData>>() {
        	@Override
        	public void onResponse(com.teltaria.models.Response<MyAccountData> response) {

                if (response != null && response.getData() != null) {
                    // update UI for this user
                    List<Post> posts = response.getData().getPosts();
                    User user = response.getData().getUser();

                    int size = posts.size();
                    // Set rather than added, since this is the first page of posts.
                    offsets.set(MY_POSTS, size);

                    if (size < NetworkConfig.POST_LIST_BLOCK_SIZE) {
                        finished.set(MY_POSTS, true);
                    }

                    adapters.get(MY_POSTS).addAll(posts);
                    loadViews(user);

                    // finishedLoading runs before launchSecondRequest: it clears fetchingMore, and
                    // launchSecondRequest sets it again.
                    finishedLoading();
                    launchSecondRequest();
                } else {
                    finishedLoading();
                }
            }
        };
	}

	
	/**
	 * The tab index is captured when the request is sent, so a reply lands in its own list even if
	 * the user changed tabs meanwhile.
	 */
	private Response.Listener<com.teltaria.models.Response<List<Post>>> createGetPostsCallback(final int currentTab) {
		return new Response.Listener<com.teltaria.models.Response<List<Post>>>() {
        	@Override
        	public void onResponse(com.teltaria.models.Response<List<Post>> response) {
        		// update UI for this user
                if (response != null) {
                    List<Post> posts = response.getData();

                    int size = posts.size();
                    int prevSize = offsets.get(currentTab);
                    // For example, 40 already loaded plus a page of 15 makes the next offset 55; a
                    // page smaller than POST_LIST_BLOCK_SIZE marks the tab finished.
                    offsets.set(currentTab, prevSize + size);

                    if (size < NetworkConfig.POST_LIST_BLOCK_SIZE) {
                        finished.set(currentTab, true);
                    }

                    // Each post merges its tags into its content before the adapter receives it.
                    for (Post p : posts) {
                        p.addTagsToContent();
                    }

                    adapters.get(currentTab).addAll(posts);

                    finishedLoading();
                } else {
                    finishedLoading();
                }
            }
		};
	}

	private Response.Listener<com.teltaria.models.Response<List<Draft>>> createGetDraftsCallback() {
		// Drafts page in blocks of 10: a null reply, or fewer than 10 drafts, ends paging for the
		// drafts tab.
		return new Response.Listener<com.teltaria.models.Response<List<Draft>>>() {
        	@Override
        	public void onResponse(com.teltaria.models.Response<List<Draft>> response) {
        		// update UI for this user
                if (response == null) {
                    finished.set(MY_DRAFTS, true);
                    finishedLoading();
                } else {
                    List<Draft> drafts = response.getData();

                    int size = drafts.size();
                    int prevSize = offsets.get(MY_DRAFTS);
                    offsets.set(MY_DRAFTS, size + prevSize);

                    if (size < 10) {
                        finished.set(MY_DRAFTS, true);
                    }

                    myDraftsAdapter.addAll(drafts);

                    finishedLoading();
                }
            }
    	};
	}
	
	/**
	 * Used only by the scroll-triggered page requests. It shows a toast and reopens paging, so a
	 * later scroll retries the same offset.
	 */
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
        	@Override
        	public void onErrorResponse(VolleyError error) {	
        		Toast.makeText(MyAccountActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
        		fetchingMore = false;
                finishedLoading();
            }
		};
	}

    /**
     * On an UPDATE_DRAFT broadcast with an id other than -1, switches the list to the drafts tab;
     * the id only gates the switch and selects no row.
     */
    private class UpdateDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int id = intent.getIntExtra("id", -1);

            if (id != -1) {
                if (action.equals("UPDATE_DRAFT")) {
                    unselectTab(currentTab);
                    selectTab(MY_DRAFTS);
                }
            }
        }
    }
}
