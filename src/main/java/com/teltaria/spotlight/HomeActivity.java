/*
 * Shows a home screen of three post feeds, Spotlights, Following and Everyone, each a ListView
 * page in a ViewPager under a tab indicator. Each feed has its own slot, by tab index 0 to 2, in
 * the adapters, offsets, finished and fetchingMore lists, and currentTab with serverPath selects
 * which slot and endpoint refresh and paging act on. onCreate builds the views, starts all three
 * first loads, then runs the first-launch tutorial or the update notice. Pull-to-refresh reloads
 * the current tab from offset 0, and scrolling near a list's end fetches the next block. Every
 * successful reply passes through createGetPostsCallback, which appends posts, advances the offset
 * and ends the loading UI.
 */
package com.teltaria.spotlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.viewpagerindicator.TabPageIndicator;
import com.teltaria.adapters.HomePagerAdapter;
import com.teltaria.adapters.PostListAdapter;
import com.teltaria.models.Post;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.networking.PostManager;
import com.teltaria.util.AppRater;
import com.teltaria.util.Constants;
import com.teltaria.util.DownloadCompleteReceiver;
import com.teltaria.views.Share;
import com.teltaria.volleyhelper.NetworkErrorListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class HomeActivity extends BaseActivity implements OnRefreshListener, View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Tutorial step that the next click on the showcase advances from: 0 and 1 move to the next
     * target, 2 hides it, and -1 after that makes further clicks do nothing.
     */
    public int currentStep;
    private static final String LOG_TAG = "BackstageActivity";

    /**
     * Tab indices; they index the per-tab lists below and match the page order of the ViewPager
     * and of the titles.
     */
    private static final int SPOTLIGHTS = 0;
    private static final int FOLLOWING = 1;
    private static final int EVERYONE = 2;

    private LinearLayout loadingView;

    private ViewPager viewPager;
    private HomePagerAdapter homeAdapter;
    private TabPageIndicator indicator;

    private PullToRefreshLayout mPullToRefreshLayout;

    private DownloadCompleteReceiver downloadReceiver;
    private View loadingFooter;

    /**
     * Per-tab state, each list indexed by SPOTLIGHTS, FOLLOWING and EVERYONE. offsets counts the
     * posts already loaded and is sent as the next request's start, finished turns true once a
     * reply returns a short block, and fetchingMore blocks a second request for a tab while one is
     * in flight.
     */
    private List<PostListAdapter> adapters;
    private List<Integer> offsets;
    private List<Boolean> finished;
    private List<Boolean> fetchingMore;
    /**
     * currentTab and serverPath must change together; onPageSelected keeps them in step, and both
     * refresh and paging read them.
     */
    private int currentTab;
    private String serverPath;

    private NetworkErrorListener errorListener;
    private ShowcaseView sv;
    private Target viewTarget;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        abTitle.setText("H o m e");
        includeTopTen();

        initViews();
        setNavigationDrawer();
        initNetworking();
        initTutorial();

        // Launches are counted only until the user has rated, and the rating dialog shows once
        // AppRater says the count calls for it.
        AppRater rater = new AppRater(this);
        if (!rater.hasRated()) {
            rater.incrementLaunchCount();
            if (rater.shouldDisplay()) {
                rater.getAlertDialog().show();
            }
        }
    }

    private void initViews() {
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.home_ptr_layout);
        ActionBarPullToRefresh.from(this)
            .allChildrenArePullable()
            .listener(this)
            .useViewDelegate(ViewPager.class, new ViewDelegate() {
                // A pull starts a refresh only when the list of the visible tab is scrolled to its
                // top, so pulling down inside a scrolled list scrolls it instead.
                @Override
                public boolean isReadyForPull(View v, float x, float y) {
                    ViewPager pager = (ViewPager) v;
                    HomePagerAdapter adapter = (HomePagerAdapter) pager.getAdapter();
                    return adapter.isAtTop(currentTab);
                }
            })
            .setup(mPullToRefreshLayout);

        loadingView = (LinearLayout) findViewById(R.id.home_progress);

        PostListAdapter spotlightAdapter = new PostListAdapter(this, R.layout.lv_post_item_v3,
                getResources().getString(R.string.backstage_title), new ArrayList<Post>());

        PostListAdapter followingAdapter = new PostListAdapter(this, R.layout.lv_post_item_v3,
                getResources().getString(R.string.backstage_title), new ArrayList<Post>(), false);

        PostListAdapter everyoneAdapter = new PostListAdapter(this, R.layout.lv_post_item_v3,
                getResources().getString(R.string.backstage_title), new ArrayList<Post>());

        adapters = new ArrayList<>();
        adapters.add(spotlightAdapter);
        adapters.add(followingAdapter);
        adapters.add(everyoneAdapter);

        // Arrays.asList gives fixed-size lists: set works, but add or remove would throw
        // UnsupportedOperationException.
        offsets = Arrays.asList(0, 0, 0);
        finished = Arrays.asList(false, false, false);
        fetchingMore = Arrays.asList(false, false, false);

        currentTab = SPOTLIGHTS; // default to spotlights tab
        serverPath = "/backstage/spotlighted";

        // create a scroll listener to listen to reaching the bottom of the
        // listview and then incrementally load new feed posts
        loadingFooter = getLayoutInflater().inflate(R.layout.lv_loading_footer, null, false);

        List<ListView> pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ListView page = new ListView(this);
            page.setOnScrollListener(new ScrollListener());
            // Adding the footer before setAdapter and removing it straight away makes the ListView
            // wrap its adapter, so the footer can be added again later while paging; on older
            // Android versions addFooterView after setAdapter throws otherwise. One footer view is
            // shared by all three pages.
            page.addFooterView(loadingFooter);
            page.setAdapter(adapters.get(i));
            page.removeFooterView(loadingFooter);
            pages.add(page);
        }
        List<String> titles = Arrays.asList("Spotlights", "Following", "Everyone");
        homeAdapter = new HomePagerAdapter(this, pages, titles);
        viewPager = (ViewPager) findViewById(R.id.home_viewpager);
        viewPager.setAdapter(homeAdapter);
        viewPager.setPageMargin(20);
        viewPager.setPageMarginDrawable(R.color.lv_grey);

        indicator = (TabPageIndicator) findViewById(R.id.home_indicator);
        indicator.setViewPager(viewPager);
        // The indicator holds the page-change listener and passes page changes on, so
        // onPageSelected runs when the user swipes or taps a tab.
        indicator.setOnPageChangeListener(this);
    }

    private void initNetworking() {
        errorListener = new NetworkErrorListener(this);
        // Marking all three tabs as fetching before the first loads keeps the scroll listener from
        // starting paging requests while those loads are in flight.
        for (int i = 0; i < 3; i++) {
            fetchingMore.set(i, true);
        }
        // These three paths are the same ones onPageSelected assigns to tabs 0, 1 and 2.
        PostManager.getPosts("/backstage/spotlighted", 0, -1, createGetPostsCallback(SPOTLIGHTS), errorListener, this);
        PostManager.getPosts("/backstage/following", 0, -1, createGetPostsCallback(FOLLOWING), errorListener, this);
        PostManager.getPosts("/backstage/recent", 0, -1, createGetPostsCallback(EVERYONE), errorListener, this);
    }

    private void initTutorial() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean tutorialFinished = prefs.getBoolean(Constants.TUTORIAL, false);
        // On the first launch the tutorial starts at step 0 and both flags are written at once, so
        // the tutorial never shows again and a fresh install skips the what's-new dialog.
        if (! tutorialFinished) {
            viewTarget = new ViewTarget(R.id.home_indicator, this);
            sv = new ShowcaseView.Builder(this, true)
                    .setTarget(viewTarget)
                    .setContentTitle(R.string.tut_welcome)
                    .setContentText(R.string.tut_spotlight)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .singleShot(302)
                    .setOnClickListener(this)
                    .build();
            currentStep = 0;

            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean(Constants.TUTORIAL, true).apply();
            prefs.edit().putBoolean(Constants.NEW_UPDATE, false).apply();
        }
        else {
            // NEW_UPDATE defaults to true, so an installation that finished the tutorial but never
            // stored this flag sees the update notice.
            boolean newUpdate = prefs.getBoolean(Constants.NEW_UPDATE, true);
            if (newUpdate) {
                if (Constants.NEW_UPDATE.equals("1.5.4")) {
                    prefs.edit().putBoolean(Constants.NEW_UPDATE, false).apply();
                    Toast.makeText(this, "You need to login again to access new features", Toast.LENGTH_LONG).show();
                    SpotlightApp.logOut(this);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("What's new?").setMessage(R.string.update_text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    prefs.edit().putBoolean(Constants.NEW_UPDATE, false).apply();
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog d = builder.create();
                    // A touch outside does not close the dialog; only OK clears the flag, so a
                    // dialog closed any other way, such as with back, shows again the next time
                    // the activity is created.
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                }
            }
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // The full-screen spinner replaces the pager until the reply reaches setRefreshFinished.
        loadingView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);

        // Clearing the posts and resetting offset and finished makes the current tab start over
        // from the first block, and the reload goes to serverPath, the endpoint of currentTab.
        adapters.get(currentTab).clearPosts();
        offsets.set(currentTab, 0);
        finished.set(currentTab, false);
        PostManager.getPosts(serverPath, 0, -1, createGetPostsCallback(currentTab), errorListener, this);
    }
    
    /**
     * Ends every loading state: the pull indicator, the full-screen spinner and the paging footer
     * on the page of the tab that asked.
     */
    public void setRefreshFinished(int tab) {
        mPullToRefreshLayout.setRefreshComplete();
        loadingView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        homeAdapter.getPage(tab).removeFooterView(loadingFooter);
    }
    
    /**
     * The menu holds only the actions that apply to the post, so positions vary and the click
     * handler matches the chosen item by its text, not its index. For example, a post the user
     * cannot delete but is tagged in gives Report at 0 and Untag at 1.
     */
    public void showMoreDialog(final Post post) {
        final ArrayList<CharSequence> items = new ArrayList<>();
        items.add("Report");
        if (post.canDelete()) items.add("Delete");
        if (Constants.isUserTagged(post)) items.add("Untag");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items.toArray(new CharSequence[items.size()]), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = items.get(which).toString();
                        if (item.equals("Report")) {
                            PostManager.reportPost(post.getId(), errorListener, this);
                            Toast.makeText(HomeActivity.this, "Reported", Toast.LENGTH_SHORT).show();
                        }
                        else if (item.equals("Delete")) {
                            PostManager.deletePostActivity(PostManager.POST, post.getId(), errorListener, this);
                            // The post leaves the current tab's list at once, without waiting for
                            // the server's reply.
                            adapters.get(currentTab).deletePost(post.getId());
                            Toast.makeText(HomeActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                        }
                        else if (item.equals("Untag")) {
                            PostManager.deletePostActivity(PostManager.TAG, post.getId(), errorListener, this);
                            Toast.makeText(HomeActivity.this, "Untagged", Toast.LENGTH_SHORT).show();
                        }

                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Share.id holds the id of the post being shared; the share is sent to the server and only the
     * current tab's adapter is told to update that post's shares.
     */
    public void recordShare(String shareType) {
        PostManager.recordShare(Share.id, shareType, errorListener, this);
        adapters.get(currentTab).updateShares(Share.id);
    }

    @Override
    public void onActionBackPressed(View v){
        super.onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
        if (notifsShowing || showingCommentsLikes || showingImage) super.onBackPressed();
        else super.onBackPressed();
    }

    /**
     * Clicks come from the showcase views, each built with this activity as its listener; each
     * click hides the showing showcase and, for steps 0 and 1, builds the next one on the
     * notification icon and then on the navigation button.
     */
    @Override
    public void onClick(View v) {
        switch(currentStep) {
            case 0:
                currentStep++;
                viewTarget = new ViewTarget(R.id.ab_icon_notification, this);
                sv.hide();
                sv = new ShowcaseView.Builder(this)
                        .setTarget(viewTarget)
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setContentTitle(R.string.tut_notif_title)
                        .setOnClickListener(this)
                        .setContentText(R.string.tut_notif_content)
                        .build();
                break;
                
            case 1:
                currentStep++;
                viewTarget = new ViewTarget(R.id.ab_nav_button, this);
                sv.hide();
                sv = new ShowcaseView.Builder(this)
                        .setTarget(viewTarget)
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setContentTitle(R.string.tut_nav_title)
                        .setOnClickListener(this)
                        .setContentText(R.string.tut_nav_content)
                        .build();
                break;
                
            case 2:
                sv.hide();
                // -1 falls to the default branch, so any later click does nothing.
                currentStep = -1;
                break;
                
            default:
                break;
        }
    }

    // To get result of sharing via email, sms or twitter
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // EMAIL_SHARE and GMAIL_SHARE record an email share and SMS_SHARE records an SMS share,
        // whatever the result.
        if (requestCode == Share.EMAIL_SHARE)
            recordShare("email");
        else if (requestCode == Share.SMS_SHARE)
            recordShare("sms");
        else if (requestCode == Share.GMAIL_SHARE)
            recordShare("email");
        else if (requestCode == Share.TWITTER_SHARE) {
            // A Twitter share is recorded only when the share activity reports RESULT_OK.
            if (resultCode == Activity.RESULT_OK) {
                recordShare("twitter");
            }
        }
    }

    /*
     *	ACTIVITY LIFECYCLE METHODS
     */
    
    @Override
    public void onPause() {
        super.onPause();

        if(downloadReceiver != null) unregisterReceiver(downloadReceiver);
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Asks PostManager to cancel the requests made for this activity once it is no longer
        // visible.
        PostManager.cancelAllRequests(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // A new receiver is made on each resume and pairs with the unregister in onPause, so
        // download-complete broadcasts are received only while the activity is in the foreground.
        downloadReceiver = new DownloadCompleteReceiver(this);
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /*
     *  LISTENERS
     */
    private Response.Listener<com.teltaria.models.Response<List<Post>>> 
            createGetPostsCallback(final int tab) {
        // Each callback is bound to the tab that made the request, not to currentTab, so a reply
        // that arrives after the user switched tabs still lands in that tab's list and state.
        return new Response.Listener<com.teltaria.models.Response<List<Post>>> () {
            @Override
            public void onResponse(final com.teltaria.models.Response<List<Post>> response) {
                // An empty or null body ends the loading UI and lets the tab ask again. Posts and
                // offset stay unchanged.
                if(response==null || response.getData()==null) {
                    fetchingMore.set(tab, false);
                    setRefreshFinished(tab);
                }
                else {
                    List<Post> data = response.getData();
                    adapters.get(tab).addAll(data);
                    // The offset grows by the number of posts received; for example, an offset of
                    // 0 and a reply of 7 posts makes the next paging request start at 7.
                    offsets.set(tab, offsets.get(tab) + data.size());

                    // A reply shorter than a full block is taken as the end of the feed, so paging
                    // stops for this tab until a refresh resets the flag.
                    if (data.size() < NetworkConfig.POST_LIST_BLOCK_SIZE)
                        finished.set(tab, true);

                    fetchingMore.set(tab, false);
                    setRefreshFinished(tab);
                }
            }
        };
    }
    
    /**
     * Used only for paging requests. On failure the tab that asked may request again on the next
     * scroll.
     */
    private Response.ErrorListener createErrorListener(final int tab) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(HomeActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                fetchingMore.set(tab, false);
                setRefreshFinished(tab);
            }
        };
    }

    /*
     * ViewPager change listeners
     */

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pos) {
        // currentTab decides which per-tab state refresh and paging act on, and serverPath the
        // endpoint they call.
        currentTab = pos;
        if (pos == SPOTLIGHTS) {
            serverPath = "/backstage/spotlighted";
        } else if (pos == FOLLOWING) {
            serverPath = "/backstage/following";
        } else {
            serverPath = "/backstage/recent";
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    
    /**
     * Each page gets its own instance, but it reads currentTab rather than the page it is attached
     * to, so it pages the tab on screen.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // An empty list never pages; its first block comes from initNetworking or a refresh.
            if (totalItemCount > 0) {
                // Paging starts when fewer than 12 items remain from the first visible one to the
                // end: with 30 items and item 20 first visible, 30 minus 20 is 10, so the next
                // block is fetched. The count includes the footer while it is shown.
                if (totalItemCount - firstVisibleItem  < 12) {
                    // fetchingMore stops a second request while one is in flight, and finished
                    // stops requests after a short block.
                    if (!fetchingMore.get(currentTab) && !finished.get(currentTab)) {
                        fetchingMore.set(currentTab, true);

                        ListView lv = homeAdapter.getPage(currentTab);
                        // The footer stays until the callback or the error listener calls
                        // setRefreshFinished for this tab.
                        lv.addFooterView(loadingFooter);
                        PostManager.getPosts(serverPath, offsets.get(currentTab), -1,
                                createGetPostsCallback(currentTab), createErrorListener(currentTab), this);
                    }
                }
            }
        }
    }
}
