/*
 * Shows one post, fetched by the id in the launching intent, and handles the actions a user can
 * take on it. onCreate reads the intent first, and only when the id is positive does it bind the
 * views and ask PostManager for the post. The response listener adds tags to the content and
 * passes the post to loadPost, which stores it in the post field that every later action (like,
 * share, more, comment counts) reads. Comments/likes and the full-screen image are added as
 * fragments into one container, and the showingCommentsLikes/showingImage flags tell onBackPressed
 * which one to remove. Share results come back through onActivityResult and the Facebook
 * UiLifecycleHelper, whose lifecycle calls are forwarded from this activity, and a download
 * receiver is registered only between onResume and onPause.
 */
package com.teltaria.spotlight;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.teltaria.adapters.ShareAdapter;
import com.teltaria.fragments.CommentsLikesFragment;
import com.teltaria.fragments.ImageFragment;
import com.teltaria.models.Post;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.networking.PostManager;
import com.teltaria.util.Constants;
import com.teltaria.views.OnPopupItemClickListener;
import com.teltaria.views.PopupItem;
import com.teltaria.views.PopupMenu;
import com.teltaria.views.Share;
import com.teltaria.volleyhelper.ImageCacheManager;
import com.teltaria.volleyhelper.NetworkErrorListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/*
 * Creates a page that displays one post.
 * 
 * Currently Displays: 
 * 1) Image
 * 2) Title
 * 3) Content
 * 4) Uploader info (username/date/loc/)
 * 5) Buttons (like/comment/share)
 * 6) Like/Comment/Share counts
 * 
 * Buttons:
 * Like, updates UI and sends a like/unlike request to the server
 * Comment, opens the comments/likes section
 * Share, post can be shared via facebook or via twitter/mms/email
 *      apps on the device; the image can also be saved to the device.
 *      
 * More, shows more options for post: Delete if the post can be deleted,
 *      Untag if the user is tagged in the post, and Report if the post
 *      has not been reported yet.
 */

public class ViewPostActivity extends BaseActivity {
    private TextView title, username, date, location, numLikes, numComments;
    private TextView numShares, likeText, content, contentNoImage;
    private LinearLayout buttonBar, infoContainer;
    private RelativeLayout likeButton, postContainer;
    private ImageView likeIcon;
    private ProgressBar progressBar;
    private NetworkImageView image;
    private View locationSeparator;
    private NetworkErrorListener errorListener;
    /**
     * showingCommentsLikes and showingImage record which fragment sits in fragment_container, and
     * fromPushNotif records how the activity was opened; onBackPressed branches on all three.
     */
    private boolean showingCommentsLikes, showingImage, fromPushNotif;
    private FrameLayout fragContainer;
    /**
     * UNLIKE and LIKE are passed both to Post.setUserLike and, for UNLIKE, as the activity type to
     * PostManager.deletePostActivity.
     */
    private static final int UNLIKE = 0;
    private static final int LIKE = 1;
    private static final String LOG_TAG = "ViewPostActivity";
    private int postId;
    /**
     * Null until loadPost runs; the click handlers and createShareView read it and expect a post
     * to be loaded.
     */
    public Post post;
    private FragmentManager fm;
    public UiLifecycleHelper uiHelper;
    /**
     * Built once by createShareView on the first share click and reused afterwards, so its Save
     * button and app list reflect the post as it was then.
     */
    AlertDialog shareView;
    private DownloadCompleteReceiver downloadComplete;
    /**
     * Holds the id returned by the last Constants.saveToDevice call; DownloadCompleteReceiver
     * compares incoming broadcasts against it.
     */
    private long downloadId;
    private String myUsername;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_post);
        
        // Must run before the postId check below, because it sets postId from the intent.
        getIntentData();
        useBackButton();
        errorListener = new NetworkErrorListener(this);
        fm = getFragmentManager();
        
        // get post and initialize the views
        if (postId > 0) {
            initViews();
            getPost();
        } else {
            Toast.makeText(SpotlightApp.getContext(), "Error Loading Post.", Toast.LENGTH_SHORT).show();
        }
        
        fragContainer = (FrameLayout)findViewById(R.id.fragment_container);
        
        // The helper gets no session callback; onActivityResult, onResume, onPause,
        // onSaveInstanceState and onDestroy forward to it so Facebook share dialogs can report
        // back.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
        
        // Only created here; onResume registers it and onPause unregisters it.
        downloadComplete = new DownloadCompleteReceiver();
    }
    
    // checks the intent for data passed to the activity
    private void getIntentData() {
        Intent i = getIntent();
        // The -1 default makes a missing id fail every postId > 0 test in this class.
        postId = i.getIntExtra("id", -1);
        
        // depending on type of click hide the correct notification item
        boolean notifClick = i.getBooleanExtra("notification", false);
        if (notifClick) {
            hideNotifications();
        }
        
        // Reset notification count
        fromPushNotif = i.getBooleanExtra("push_notification", false);
        if (fromPushNotif) {
            hideNotifications();
            // A push-notification launch also clears the shared notification counter kept in
            // Constants.
            Constants.NUM_NOTIFS = 0;
        }
    }
    
    // inits the views
    private void initViews() {
        title = (TextView)findViewById(R.id.vp_title);
        username = (TextView)findViewById(R.id.vp_username);
        date = (TextView)findViewById(R.id.vp_date);
        locationSeparator = findViewById(R.id.vp_location_separator);
        location = (TextView)findViewById(R.id.vp_location);
        numLikes = (TextView)findViewById(R.id.vp_num_likes);
        numComments = (TextView)findViewById(R.id.vp_num_comments);
        numShares = (TextView)findViewById(R.id.vp_num_shares);
        image = (NetworkImageView)findViewById(R.id.vp_image);
        contentNoImage = (TextView)findViewById(R.id.vp_content_no_image);
        buttonBar = (LinearLayout)findViewById(R.id.vp_button_bar);
        likeButton = (RelativeLayout)findViewById(R.id.vp_like_button);
        likeIcon = (ImageView)findViewById(R.id.vp_like_icon);
        likeText = (TextView)findViewById(R.id.vp_like_text);
        content = (TextView)findViewById(R.id.vp_content);
        postContainer = (RelativeLayout)findViewById(R.id.vp_container);
        progressBar = (ProgressBar)findViewById(R.id.vp_progress);
    }
    

    public void getPost() {
        if (postId > 0) {
            PostManager.getPost(postId, createGetPostCallback(), errorListener, this);
        } else {
            Toast.makeText(this, "Cannot find post.", Toast.LENGTH_SHORT).show();
        }
    }
    
    // attach the new post to the global variable 
    // and fill views with information
    public void loadPost(final Post newPost) {
        post = newPost;
        title.setText(newPost.getTitle());
        
        // If not Anonymous, show username
        if (!newPost.getUsername().equals("Anonymous")) {
            username.setText("@" + newPost.getUsername());
            // Highlighted posters get the app red, everyone else the same light blue used for
            // links in the content.
            if (post.shouldHighlight()) {
                username.setTextColor(SpotlightApp.red);
            } else {
                username.setTextColor(Color.rgb(136, 194, 226));
            }
            
            username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ViewPostActivity.this, PublicProfileActivity.class);
                    i.putExtra("username", newPost.getUsername());
                    startActivity(i);
                }
            });
        } else {
            username.setText("Anonymous");
        }
        
        // correctly wrap the date text to only
        // have the timeframe in color
        String timeAgo = "<font color=#484848>";
        timeAgo += Constants.getPostAge(newPost.getDate());
        timeAgo += " </font> <font color=#ABADAF> ago</font>";
        // Html.fromHtml turns the two font tags into coloured spans, so the age text is dark grey
        // and the trailing "ago" is light grey.
        date.setText(Html.fromHtml(timeAgo));
        
        // A null or empty location removes the separator entirely (GONE) but only hides the
        // location text (INVISIBLE), so the location still takes up its space in the layout.
        if (newPost.getLocation() != null && newPost.getLocation().length() > 0) {
            location.setText(newPost.getLocation());
        } else {
            locationSeparator.setVisibility(View.GONE);
            location.setVisibility(View.INVISIBLE);
        }
        
        if (newPost.isLiked()) {
            likeIcon.setImageResource(R.drawable.like_button_s);
            likeText.setText("Liked");
        } else {
            likeIcon.setImageResource(R.drawable.like_button);
            likeText.setText("Like");
        }
        
        numLikes.setText(newPost.getNumLikes() + " likes");
        numComments.setText(newPost.getNumComments() + " comments");
        numShares.setText(newPost.getNumShares() + " shares");
        
        List<Post.Media> mediaList = post.getMedia();
        // Only the first media item is shown; any others are ignored here.
        if (mediaList.size() > 0) {
            Post.Media media = mediaList.get(0);
            int x = media.getAspectRatio().getX();
            int y = media.getAspectRatio().getY();
            
            // controls the size of the imageView with regard to the aspect ratio of the media
            // subtract 20dp for the margins of the layout
            float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            image.getLayoutParams().height = (int)(SpotlightApp.width * (y/(float)x) - marginPx);
            image.getLayoutParams().width = (int)(SpotlightApp.width - marginPx);
            
            // Copied into a final local so the click listener can open the full-screen image for
            // this URL.
            final String imgUrl = media.getUrl();
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageFragment(imgUrl);
                }
            });
            
            // The image is fetched through the shared Volley ImageLoader from ImageCacheManager.
            image.setImageUrl(imgUrl, ImageCacheManager.getInstance().getImageLoader());
            
            // With an image, an empty content string hides the content view; otherwise the tagged
            // content is shown with clickable links.
            if (newPost.getContent().length() == 0) {
                content.setVisibility(View.GONE);
            } else {
                content.setText(newPost.getTaggedContent());
                content.setLinkTextColor(Color.rgb(136, 194, 226));
                content.setMovementMethod(LinkMovementMethod.getInstance());
                content.setVisibility(View.VISIBLE);
            }
        } else {
            image.setVisibility(View.INVISIBLE);
            contentNoImage.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            
            contentNoImage.setMovementMethod(LinkMovementMethod.getInstance());
            contentNoImage.setText(newPost.getTaggedContent());
            contentNoImage.setLinkTextColor(Color.rgb(136, 194, 226));
            
            RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parm.addRule(RelativeLayout.BELOW, R.id.vp_content_no_image);
            buttonBar.setLayoutParams(parm);
            
            // The cast works because the params just set are RelativeLayout.LayoutParams, a
            // subclass of MarginLayoutParams; the 10 is in pixels, not dp.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)buttonBar.getLayoutParams(); 
            params.topMargin = 10; 
            buttonBar.setLayoutParams(params);
        }

        // The spinner is replaced by the post only after a successful load, so a failed request
        // leaves the progress bar showing.
        progressBar.setVisibility(View.GONE);
        postContainer.setVisibility(View.VISIBLE);
    }
    
    public void likePost(View v) {
        // When userIsAuthorized() is false, nothing is sent and the UI is left as is.
        if (!userIsAuthorized()) return;
        // on click determine like or unlike and update UI accordingly
        if (post.isLiked()) {
            PostManager.deletePostActivity(UNLIKE, post.getId(), errorListener, this);
            post.setUserLike(UNLIKE);
            
            likeIcon.setImageResource(R.drawable.like_button);
            likeText.setText("Like");
            numLikes.setText(post.getNumLikes() + " likes");
        } else {
            PostManager.likePost(post.getId(), errorListener, this);
            post.setUserLike(LIKE);
            
            likeIcon.setImageResource(R.drawable.like_button_s);
            likeText.setText("Liked");
            numLikes.setText(post.getNumLikes() + " likes");
        }
    }
    
    // set image full screen
    @Override
    public void showImageFragment(String url) {
        // Reflection turns off the action bar hide animation; any failure is swallowed and the bar
        // is simply hidden with its default behaviour.
        try {
            Method mHideShowMethod = getActionBar().getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
            mHideShowMethod.invoke(getActionBar(), false);
        } catch (Exception e) {}
        
        ab.hide();
        ImageFragment frag = new ImageFragment(url);
        
        // Added to the back stack so onBackPressed can remove it with popBackStack.
        fm.beginTransaction().add(R.id.fragment_container, frag)
                           .addToBackStack(null).commit();
        showingImage = true;
        fragContainer.setVisibility(View.VISIBLE);
    }
    
    // called on comment button click
    // Initializes the comment section
    public void showCommentsLikesFrag(View v) {
        useBackButton();
        
        // The fragment gets the currently loaded post, so this must not run before loadPost.
        CommentsLikesFragment frag = new CommentsLikesFragment(post);
        
        getFragmentManager().beginTransaction().add(R.id.fragment_container, frag)
                            .addToBackStack(null).commit();
        showingCommentsLikes = true;
        fragContainer.setVisibility(View.VISIBLE);
    }
    
    // passes the view switch on to the comments/likes fragment
    @Override
    public void switchView(View v) {
        // Casts whatever fragment is in the container, so this expects the comments/likes fragment
        // to be open; the clicked view is passed on only for the comment input, otherwise null.
        CommentsLikesFragment frag = (CommentsLikesFragment)(getFragmentManager().findFragmentById(R.id.fragment_container));
        
        if (v.getId() == R.id.frag_comment_input)
            frag.switchView(v);
        else
            frag.switchView(null);
    }
    
    // updates the new comment count
    public void updatePostComment(String flag) {
        // Any flag other than "increase" decrements, and the label is refreshed from the post's
        // count.
        if (flag.equals("increase")) {
            post.incrementComments();
        } else {
            post.decrementComments();
        }
        numComments.setText(post.getNumComments() + " comments");
    }
    
    // popup menu for clicking in comment fragment
    @Override
    public void showCommentDelete(final int id) {
        // A one-item menu; choosing Delete asks the open comments fragment to delete the comment
        // with this id.
        String[] items = new String[1];
        items[0] = "Delete";
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommentsLikesFragment frag = (CommentsLikesFragment)(getFragmentManager().findFragmentById(R.id.fragment_container));
                frag.deleteComment(id);
                dialog.dismiss();
            }
        });
        
        AlertDialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }
    
    
    public void sharePost(View v) {
        if (shareView == null) {
            createShareView();
        }
        shareView.show();
    }
    
    private void createShareView() {
        final int id = post.getId();
        // Example: post id 42 gives WEB_ROOT + "/post/42", which is the link sent to every share
        // target.
        final String url = NetworkConfig.WEB_ROOT + "/post/" + id;
        
        LayoutInflater inflater = (LayoutInflater) getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.gv_share, null);
        
        TextView save = (TextView)view.findViewById(R.id.gv_save);
        // Posts with an empty full-size URL get no Save option.
        if (!post.getFullUrl().equals("")) {
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadId = Constants.saveToDevice(post.getFullUrl());
                }
            });
        } else {
            save.setVisibility(View.GONE);
        }
       
        GridView lv = (GridView)view.findViewById(R.id.gv_share);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Lists every activity that accepts a text/plain ACTION_SEND, then keeps only those whose
        // package name contains one of the five substrings below.
        List<ResolveInfo> resInfoTemp = getPackageManager().queryIntentActivities(sendIntent, 0);
        
        List<ResolveInfo> resInfo = new ArrayList<ResolveInfo>();
        
        for (ResolveInfo resolveInfo: resInfoTemp) {
            String name = resolveInfo.activityInfo.packageName;
            
            if (name.contains("facebook") || 
                name.contains("twitter") || 
                name.contains("mms") || 
                name.contains("android.gm") || 
                name.contains("email")) 
            {
                resInfo.add(resolveInfo);
            }
        }
        
        final ShareAdapter adapter = new ShareAdapter(this, resInfo);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo info = adapter.getItem(position);
                String packageName = info.activityInfo.packageName;
                // Facebook shares go through FacebookDialog instead of the send intent; the helper
                // tracks the call so its result arrives in the callback in onActivityResult.
                if (packageName.contains("facebook")) {
                    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(ViewPostActivity.this)
                            .setLink(url)
                            .setPicture(post.getFullUrl())
                            .setDescription(post.getUntaggedContent())
                            .setName(post.getTitle())
                            .build();
                    uiHelper.trackPendingDialogCall(shareDialog.present());
                } else {
                    // The request code tells onActivityResult which share type to record; checks
                    // run in order twitter, mms, email, android.gm, so the first substring found
                    // wins.
                    int requestCode = -1;
                    if (packageName.contains("twitter")) {
                        requestCode = Share.TWITTER_SHARE;
                    } else if (packageName.contains("mms")){
                        requestCode = Share.SMS_SHARE;
                    } else if (packageName.contains("email")) {
                        requestCode = Share.EMAIL_SHARE;
                    } else if (packageName.contains("android.gm")) {
                        requestCode = Share.GMAIL_SHARE;
                    }
                    
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    i.setType("text/plain");
                    // Only the post URL is sent as text; title and content are used only for
                    // Facebook.
                    i.putExtra(Intent.EXTRA_TEXT, url);
                    startActivityForResult(i, requestCode);
                }
            };
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        shareView = builder.create();
        shareView.setCanceledOnTouchOutside(true);
    }
    
    public void moreOnClick(View v) {
        PopupMenu morePopup = new PopupMenu(this);
        morePopup.setOnItemClickListener(new MoreClickListener());
        boolean optionsExist = false;
        
        // Each option is added only when the post state allows it; with none, a toast replaces the
        // popup.
        if (post.canDelete()) {
            PopupItem deleteOption = new PopupItem(Post.DELETE, "Delete");
            morePopup.addItem(deleteOption);
            optionsExist = true;
        }
        
        if (isUserTagged()) {
            PopupItem untagOption = new PopupItem(Post.UNTAG, "Untag");
            morePopup.addItem(untagOption);
            optionsExist = true;
        }
        
        if (!post.isReported()) {
            PopupItem reportOption = new PopupItem(Post.REPORT, "Report");
            morePopup.addItem(reportOption);
            optionsExist = true;
        }
        
        if (optionsExist) {
            morePopup.show(v);
        } else {
            Toast.makeText(this, "No Other Options", Toast.LENGTH_SHORT).show();
        }
    }
    
    private class MoreClickListener implements OnPopupItemClickListener {
        @Override
        public void onItemClick(int itemId) {
            // Delete and untag both use deletePostActivity with a different type; report also
            // marks the post locally so Report is not offered the next time the menu opens.
            switch (itemId) {
            case Post.DELETE:
                PostManager.deletePostActivity(PostManager.POST, post.getId(), errorListener, ViewPostActivity.this);
                break;
            case Post.UNTAG:
                PostManager.deletePostActivity(PostManager.TAG, post.getId(), errorListener, ViewPostActivity.this);
                break;
            case Post.REPORT:
                PostManager.reportPost(post.getId(), errorListener, ViewPostActivity.this);
                post.markReported();
                Toast.makeText(ViewPostActivity.this, "Reported.", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
    
    public void recordShare(String shareType) {
        PostManager.recordShare(post.getId(), shareType, errorListener, ViewPostActivity.this);
        // Updates the local share count only; the numShares label is not refreshed here.
        post.incrementShares();
    }
    
    private boolean isUserTagged() {
        List<String> userTags = post.getTags();
        boolean isTagged = false;
        // Reads the signed-in username from default SharedPreferences on each call, falling back
        // to an empty string, and stores it in myUsername.
        myUsername = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
        
        // A linear scan that stops at the first match.
        for (String user : userTags) {
            if (user.equals(myUsername)) {
                isTagged = true;
                break;
            }
        }
        return isTagged;
    }
    
    /*
     * Once all requests for comments/likes are finished,
     * update the UI.  This is a callback for when requests
     * complete in the fragments.
     */
    @Override
    public void finishedLoadingComments() {
        // Reaches the fragment's views through its static fields.
        CommentsLikesFragment.progressComments.setVisibility(View.GONE);
        CommentsLikesFragment.commentList.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void finishedLoadingLikes() {
        CommentsLikesFragment.progressLikes.setVisibility(View.GONE);
        CommentsLikesFragment.gvLikes.setVisibility(View.VISIBLE);
    }
    
    /*
     * If viewing comments or the full screen image, back will remove
     * the current section.  If a push notification brought up the
     * activity, back will go to HomeActivity.  Otherwise back
     * will just return to the previous screen.
     */
    @Override
    public void onBackPressed() {
        // Order matters: an open notification panel is closed first, then the comments fragment,
        // then the full-screen image, and only then is the activity left.
        if (notifsShowing) {
            super.onBackPressed();
        } else if (showingCommentsLikes) {
            getFragmentManager().popBackStack(); 
            showingCommentsLikes = false;
            fragContainer.setVisibility(View.GONE);
        } else if (showingImage) {
            getFragmentManager().popBackStack();
            fragContainer.setVisibility(View.GONE);
            showingImage = false;
            // The action bar hidden by showImageFragment is shown again.
            getActionBar().show();
        } else if (fromPushNotif) {
            // When opened from a push notification, back goes to HomeActivity and this activity
            // finishes.
            Intent home = new Intent(this, HomeActivity.class);
            fromPushNotif = false;
            startActivity(home);
            finish();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onActionBackPressed(View v) {
        // The custom action bar back button follows the same steps as the system back key.
        onBackPressed();
    }
    
    //method to listen for image download completion
    public class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Toasts only for the download started by the last Save tap; other downloads
                // finishing are ignored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == ViewPostActivity.this.downloadId)
                    Toast.makeText(ViewPostActivity.this, "Photo saved to gallery.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Email, SMS and Gmail shares are recorded whatever the result code, Gmail as "email";
        // Twitter is recorded only on RESULT_OK.
        if (requestCode == Share.EMAIL_SHARE) {
            recordShare("email");
        } else if (requestCode == Share.SMS_SHARE) {
            recordShare("sms");
        } else if (requestCode == Share.GMAIL_SHARE) {
            recordShare("email");
        } else if (requestCode == Share.TWITTER_SHARE) {
            if (resultCode == RESULT_OK)
                recordShare("twitter");
        }
        
        // Every result is also passed to the Facebook helper; only a completed native share dialog
        // records "facebook", and errors are ignored.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {}

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                boolean status = FacebookDialog.getNativeDialogDidComplete(data);
                if (status) {
                    recordShare("facebook");
                }
            }
        });
    }
        
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Pairs with the registerReceiver call in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(downloadComplete);
        uiHelper.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Asks PostManager to cancel requests made for this activity once it is no longer visible.
        PostManager.cancelAllRequests(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    
        registerReceiver(downloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        uiHelper.onResume();
        // Refreshes the notification count on every return to the activity.
        updateNotifCount();
    }
    
    private Response.Listener<com.teltaria.models.Response<Post>> createGetPostCallback() {
        return new Response.Listener<com.teltaria.models.Response<Post>>() {
            @Override
            public void onResponse(com.teltaria.models.Response<Post> response) {
                // A null response is ignored, leaving the progress bar up; otherwise tags are
                // merged into the content before the views are filled.
                if (response != null) {
                    Post post = response.getData();
                    post.addTagsToContent();
                    loadPost(post);
                }
            }
        };
    }
}
