/*
 * Shared base for the app's screens: it sets up Mixpanel, Crashlytics, the Facebook lifecycle
 * helper and a custom action bar, and manages overlay fragments (notifications, comments/likes,
 * full-screen image, sign-up prompt) that are all added to one fragment_container and tracked by
 * boolean flags. Many fields are static, so every subclass instance shares them.
 * SpotlightApp.getActivity() is set to the running screen, and the static helpers such as
 * setNavigationDrawer and the start methods act on it. A drawer item click only records a
 * position, and the navigation runs in onDrawerClosed once the drawer has closed. onPause pops the
 * notifications and comments/likes fragments and unregisters the activity; onResume registers it
 * again, re-fetches views and refreshes the notification icon.
 */
package com.teltaria.spotlight;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.crashlytics.android.Crashlytics;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.teltaria.adapters.NavDrawerAdapter;
import com.teltaria.adapters.PostListAdapter;
import com.teltaria.fragments.CommentsLikesFragment;
import com.teltaria.fragments.ImageFragment;
import com.teltaria.fragments.UnauthFragment;
import com.teltaria.models.Post;
import com.teltaria.views.HackyDrawerLayout;
import com.teltaria.views.Share;

public class BaseActivity extends Activity {
	
	private static final String LOG_TAG = "BASE_ACTIVITY";

	/**
	 * Static drawer views are shared by all instances and are overwritten by setNavigationDrawer,
	 * toggleNav and resumeActivity for whichever activity is current.
	 */
	private static ListView drawerList;

	private static HackyDrawerLayout mDrawerLayout;
	private static ActionBarDrawerToggle mDrawerToggle;
	private static NavDrawerAdapter drawerAdapter;

	protected static TextView abTitle;
	protected static ImageView iconNotifs;

	/**
	 * True while the drawer is open; set by the toggle's open/close callbacks and read by
	 * toggleNav to choose between opening and closing.
	 */
	protected static boolean navShowing;
	/**
	 * Static, so the notifications-open state is shared across instances; freeFragments and the
	 * back handling reset it when they pop that fragment.
	 */
	static boolean notifsShowing;

	/**
	 * Per-instance overlay flags; onBackPressed checks them to decide which fragment to pop, and
	 * onResume uses them to re-show the container.
	 */
	protected boolean showingCommentsLikes;
	protected boolean showingImage;

	protected ImageView navIcon;
	protected ImageView backButton;

	protected View abView;

	private static DrawerItemClickListener navDrawerListener;

	protected ActionBar ab;

	protected LinearLayout containerContests;

	public UiLifecycleHelper uiHelper;

	/**
	 * Set by the Facebook dialog callback in onActivityResult and consumed, then cleared, in the
	 * following onResume.
	 */
	private boolean needToRecordShare;

	public static MixpanelAPI mp;

	/**
	 * A pending navigation: the click listener sets both values, and onDrawerClosed reads and
	 * clears them after the close animation.
	 */
	private static boolean exitSet;
	private static int exitPos;

	/*
	 * shared setup: analytics, crash reporting, facebook helper and the custom action bar
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered first because later steps in onCreate, such as the WritePostActivity check,
		// read SpotlightApp.getActivity().
		SpotlightApp.setActivity(this);

		// mixpanel init
		String projToken = "YOUR_MIXPANEL_TOKEN";
		mp = MixpanelAPI.getInstance(getApplicationContext(), projToken);

		Crashlytics.start(this);

		// SpotlightApp.hasIdentified is a shared flag, so the stored username is passed to
		// identify only on the first onCreate that finds the flag false.
		if (!SpotlightApp.hasIdentified) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String u = prefs.getString("username", "");
			mp.identify(u);
			SpotlightApp.hasIdentified = true;
		}

		// The helper must see every lifecycle event; onResume, onPause, onStop, onDestroy and
		// onActivityResult below each forward to it.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		// set up the google style actionbar
		ab = getActionBar();
		ab.setDisplayShowTitleEnabled(false); // replaced ap title w/ custom text view
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowHomeEnabled(false); // disable acitonbar icon press function
		// setDisplayOptions(int) replaces the whole option mask, so after this call only
		// DISPLAY_SHOW_CUSTOM is set, whatever the setters above chose.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		navShowing = false;

		// WritePostActivity gets no custom bar view, so abView and the view fields are not
		// assigned here for it.
		if (!(SpotlightApp.getActivity() instanceof WritePostActivity)) {
			// custom action bar view
			abView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
			ab.setCustomView(abView);

			// views for everything on left of ab
			abTitle = (TextView)abView.findViewById(R.id.ab_title);
			navIcon = (ImageView)abView.findViewById(R.id.ab_nav_button);

			backButton = (ImageView)abView.findViewById(R.id.ab_back_button);
			iconNotifs = (ImageView)abView.findViewById(R.id.ab_icon_notification);

			containerContests = (LinearLayout)abView.findViewById(R.id.ab_container_contests);

			// Runs after iconNotifs is assigned, because updateNotifCount writes to that static
			// view.
			updateNotifCount();
		}

		// Stored statically so the static setNavigationDrawer can attach it; subclasses must call
		// setNavigationDrawer after this onCreate, or the list would get a null listener.
		navDrawerListener = new DrawerItemClickListener();

		notifsShowing = false;
	}

	/**
	 * Needs the current activity's layout to contain drawer_layout and nav_list_view_top, so it
	 * must run after setContentView and after registration in SpotlightApp.
	 */
	public static void setNavigationDrawer() {
		Activity a = SpotlightApp.getActivity();

		mDrawerLayout = (HackyDrawerLayout)a.findViewById(R.id.drawer_layout);
		drawerList = (ListView)a.findViewById(R.id.nav_list_view_top);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		drawerAdapter = new NavDrawerAdapter(a, SpotlightApp.navTitles, SpotlightApp.navIcons);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(navDrawerListener);

		mDrawerToggle = new ActionBarDrawerToggle(
				a,
				mDrawerLayout,
				R.drawable.nav_button, 
				R.string.app_name,
				R.string.app_name) {

			// Positions 0 to 5 map to screens and any other position does nothing. For example,
			// tapping row 2 stores exitPos 2, and once the drawer has closed startSearch runs.
			public void onDrawerClosed(View view) {
				navShowing = false;

				if (exitSet) {
					exitSet = false;
					switch(exitPos) {
					case 0:
						startBackstage();
						break;
					case 1:
						startWritePost();
						break;
					case 2:
						startSearch();
						break;
					case 3:
						startMyAccount();
						break;
					case 4:
						startSettings();
						break;
					case 5:
						inviteFriends();
						break;
					}
				}
			}
			public void onDrawerOpened(View drawerView) {
				navShowing = true;

				// The keyboard is hidden so it does not sit over the opened drawer.
				SpotlightApp.hideKeyboard();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	public void useBackButton() {
		navIcon.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
	}

	public void useNavButton() {
		navIcon.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.GONE);
	}

	/*
	 * if comment btn or view comments btn clicked on postCard in any activity
	 */
	public void showCommentsLikesFrag(Post post, PostListAdapter pAdapter) {
		// The transaction goes on the back stack so a later popBackStack in onBackPressed or
		// freeFragments removes it; the flag set below is what lets back know to do that.
		FrameLayout container = (FrameLayout)SpotlightApp.getActivity().findViewById(R.id.fragment_container);

		useBackButton();

		CommentsLikesFragment frag = new CommentsLikesFragment(post, pAdapter);

		getFragmentManager().beginTransaction()
		.add(R.id.fragment_container, frag)
		.addToBackStack(null)
		.commit();

		showingCommentsLikes = true;

		container.setVisibility(View.VISIBLE);
	}

	// onClick handler -- forward to the frag's submitComment
	public void submitComment(View v) {
		// Relies on the fragment currently in the container being a CommentsLikesFragment, since
		// findFragmentById returns the one most recently added there.
		CommentsLikesFragment frag = (CommentsLikesFragment)getFragmentManager().findFragmentById(R.id.fragment_container);
		frag.submitComment();
	}

	/*
	 * if comment input or likes button clicked, change views in frag
	 */
	public void switchView(View v) {
		CommentsLikesFragment frag = (CommentsLikesFragment)getFragmentManager().findFragmentById(R.id.fragment_container);
		// The comment input passes its view on, and any other caller (the likes button) passes
		// null so the fragment shows likes.
		if (v.getId() == R.id.frag_comment_input) { // the comment input was clicked
			frag.switchView(v);
		}
		else { // the likes btn was clicked
			frag.switchView(null);
		}
	}

	/* 
	 * actions to be taken when json for comments is delivered to frag
	 */
	public void finishedLoadingComments() {
		// Reads static views that CommentsLikesFragment exposes, swapping its spinner for the
		// loaded comment list.
		ProgressBar p = CommentsLikesFragment.progressComments;
		ListView commentList = CommentsLikesFragment.commentList;

		p.setVisibility(View.GONE);
		commentList.setVisibility(View.VISIBLE);
	}

	/*
	 * actions to be taken when json for profiles of likers is delivered to the frag
	 */
	public void finishedLoadingLikes() {
		ProgressBar p = CommentsLikesFragment.progressLikes;
		GridView gvLikes = CommentsLikesFragment.gvLikes;

		p.setVisibility(View.GONE);
		gvLikes.setVisibility(View.VISIBLE);
	}

	/**
	 * With a single item, the chosen index is ignored and any selection deletes the comment with
	 * the given id.
	 */
	public void showCommentDelete(final int id) {
		String[] items = {"Delete"};

		AlertDialog.Builder builder = new AlertDialog.Builder(SpotlightApp.getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommentsLikesFragment frag = (CommentsLikesFragment)getFragmentManager().findFragmentById(R.id.fragment_container);
				frag.deleteComment(id);
				dialog.dismiss();
			}
		});

		AlertDialog d = builder.create();
		d.setCanceledOnTouchOutside(true);
		d.show();
	}

	public boolean userIsAuthorized() {
		// An empty AuthToken means no signed-in user: the sign-up fragment is shown when an
		// activity is registered, and false is returned either way so callers can stop their
		// action.
		if (SpotlightApp.AuthToken.equals("")) {
			Activity a = SpotlightApp.getActivity();
			if (a != null) {
				FrameLayout container = (FrameLayout)a.findViewById(R.id.fragment_container);

				UnauthFragment frag = new UnauthFragment();

				getFragmentManager().beginTransaction()
				.add(R.id.fragment_container, frag)
				.addToBackStack(null)
				.commit();

				container.setVisibility(View.VISIBLE);
			}

			return false;
		}
		else {
			return true;
		}
	}

	public void showImageFragment(String imgUrl) {
		// hide the action bar without its animation
		try{
			// Turns off the action bar's show/hide animation by reflection; any exception is
			// swallowed, and hide() then runs with its default animation.
			getActionBar().getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class).invoke(getActionBar(), false);
		}catch(Exception e){
		}
		ab.hide();

		// Registers this activity if nothing is registered, so the container lookup below has an
		// activity to search.
		if (SpotlightApp.getActivity() == null) {
			SpotlightApp.setActivity(this);
		}

		FrameLayout container = (FrameLayout)SpotlightApp.getActivity().findViewById(R.id.fragment_container);
		container.setVisibility(View.VISIBLE);

		ImageFragment frag = new ImageFragment(imgUrl);

		getFragmentManager().beginTransaction()
		.add(R.id.fragment_container, frag)
		.addToBackStack(null)
		.commit();

		// onBackPressed uses this flag to pop the image and show the action bar again.
		showingImage = true;
	}

	public void sharePost(Post p) {
		Share share = new Share(SpotlightApp.getActivity(), p);
		share.displayDialog();
	}

	/*
	 * called when notifications icon is clicked in the action bar of any activity
	 */
	public void toggleNotifications(View v) {
		FrameLayout container = (FrameLayout)SpotlightApp.getActivity().findViewById(R.id.fragment_container);
		// Each call either adds the notifications fragment or pops it, so the flag must stay in
		// step with the back stack.
		if (!notifsShowing) {
			SpotlightApp.hideKeyboard();
			getFragmentManager().beginTransaction()
			.add(R.id.fragment_container, SpotlightApp.getNotifsList())
			.addToBackStack(null) // so pressing back while notifs are open will close them
			.commit();
			container.setVisibility(View.VISIBLE);
			iconNotifs.setBackgroundResource(R.drawable.notification_circle_s);

			// Clearing the count keeps updateNotifCount from showing the alert icon again until
			// new notifications arrive.
			SpotlightApp.markNotifsOld();
			SpotlightApp.numNotifs = 0;

			notifsShowing = true;
		}
		else {
			// If comments/likes sits under the notifications, the container stays visible so that
			// fragment remains on screen.
			if (!showingCommentsLikes){
				container.setVisibility(View.GONE);
			}

			iconNotifs.setBackgroundResource(R.drawable.notification_circle);
			notifsShowing = false;

			FragmentManager fm = getFragmentManager();
			// Pops the most recent transaction, which is expected to be the notifications fragment
			// added above.
			fm.popBackStack();
		}
	}

	/*
	 * called when any left nav icon is clicked
	 */
	public void toggleNav(View v) {
		// Looks up the drawer on demand if setNavigationDrawer has not yet stored it.
		if (mDrawerLayout == null) {
			Activity a = SpotlightApp.getActivity();
			if (a == null) {
				SpotlightApp.setActivity(this);
				a = this;
			}

			mDrawerLayout = (HackyDrawerLayout)a.findViewById(R.id.drawer_layout);
		}

		if (navShowing) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
		else {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	/*
	 * called in onResume:
	 * 	update number of notifications in SpotlightApp
	 */
	public void getNumNotifs() {
		SpotlightApp.updateNotifCount();
	}

	public void hideNotifications() {
		iconNotifs.setVisibility(View.GONE);
	}

	public static void updateNotifCount() {
		// update the drawable for whether or not the user has any notifications
		if (SpotlightApp.numNotifs != 0) {
			iconNotifs.setBackgroundResource(R.drawable.notification_alert);
		}
	}

	/*
	 * don't keep a dangling reference to this activity
	 */
	private void clearReferences() {
		// Clears the reference only when it still points to this activity, so a newer activity
		// that already registered is not unset.
		Activity currActivity = SpotlightApp.getActivity();
		if (currActivity != null && currActivity.equals(this)) {
			SpotlightApp.setActivity(null);
		}
	}

	public void includeTopTen() {
		containerContests.setVisibility(View.VISIBLE);
	}

	/*
	 * close the notifications and comments/likes fragments if they are open
	 */
	private void freeFragments() {
		// Registers this activity first so the container lookup and the instanceof checks below
		// refer to it.
		SpotlightApp.setActivity(this);

		if (SpotlightApp.getActivity() != null) {
			FragmentManager fm = getFragmentManager();
			FrameLayout container = (FrameLayout)SpotlightApp.getActivity().findViewById(R.id.fragment_container);

			// Each open overlay is popped separately, so with notifications above comments/likes,
			// two transactions are popped.
			if (notifsShowing) {
				fm.popBackStack();
				notifsShowing = false;

				if (container != null) {
					container.setVisibility(View.GONE);
				}

				// PublicProfileActivity keeps its back button, and other screens go back to the
				// nav icon.
				if (SpotlightApp.getActivity() instanceof PublicProfileActivity) {
					useBackButton();
				}
				else {
					useNavButton();
				}
			}
			if (showingCommentsLikes){ 
				fm.popBackStack();	
				showingCommentsLikes = false;

				if (container != null) {
					container.setVisibility(View.GONE);
				}

				if (SpotlightApp.getActivity() instanceof PublicProfileActivity) {
					useBackButton();
				}
				else {
					useNavButton();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (SpotlightApp.getActivity() == null) {
			SpotlightApp.setActivity(this);
		}
		Activity a = SpotlightApp.getActivity();

		if (a != null) {
			FrameLayout container = (FrameLayout)a.findViewById(R.id.fragment_container);

			// Back closes the topmost layer first, in this order: notifications, then
			// comments/likes, then the image, then the sign-up prompt, then the activity. The
			// container stays visible when notifications sat above an open comments/likes fragment.
			if (notifsShowing) {
				if (!showingCommentsLikes) {
					container.setVisibility(View.GONE);
				}

				iconNotifs.setBackgroundResource(R.drawable.notification_circle);

				FragmentManager fm = getFragmentManager();
				fm.popBackStack();

				notifsShowing = false;
			}
			/* if user clicks back while showing comments + likes */
			else if (showingCommentsLikes) {
				container.setVisibility(View.GONE);
				
				getFragmentManager().popBackStack();
				showingCommentsLikes = false;

				// PublicProfileActivity keeps the back button after the overlay closes.
				if (!(a instanceof PublicProfileActivity)) {
					useNavButton();
				}
			}
			else if (showingImage) {
				container.setVisibility(View.GONE);
				showingImage = false;
				
				getFragmentManager().popBackStack();

				// Restores the action bar that showImageFragment hid.
				getActionBar().show();
				
			}
			/* the sign-up prompt of userIsAuthorized closes with its container */
			else if (getFragmentManager().findFragmentById(R.id.fragment_container) instanceof UnauthFragment) {
				container.setVisibility(View.GONE);
				getFragmentManager().popBackStack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	public void onActionBackPressed(View v) {
		onBackPressed();
	}

	/*
	 * close open fragments, then leave the activity
	 * 	--> vs onBackPressed, which closes an open fragment first
	 */
	public void leaveActivity() {
		freeFragments();
		// Calls Activity's own back handling directly, skipping this class's override, so the
		// activity finishes even if a layer had been open.
		super.onBackPressed();
	}

	/* 
	 * mixpanel flushed:
	 *  ensures no data residing in the queue hangs around forever
	 */
	@Override 
	protected void onDestroy() {
		uiHelper.onDestroy();

		clearReferences();
		if (mp != null) {
			// Sends queued Mixpanel events before the activity goes away.
			mp.flush();
		}

		super.onDestroy();
	}

	@Override 
	protected void onStop() {
		uiHelper.onStop();
		super.onStop();
	}

	@Override
	protected void onPause() {
		// freeFragments registers this activity and clearReferences then unregisters it, so no
		// activity is registered between onPause and the next onResume.
		freeFragments();

		clearReferences();

		uiHelper.onPause();

		super.onPause();
	}

	/* resume:
	 * 	--> re-fetch the nav drawer and action bar views
	 */
	private void resumeActivity() {
		// Static view fields may still point to another activity's views, so they are fetched
		// again from the current activity and from this instance's abView.
		mDrawerLayout = (HackyDrawerLayout)SpotlightApp.getActivity().findViewById(R.id.drawer_layout);
		drawerList = (ListView)SpotlightApp.getActivity().findViewById(R.id.nav_list_view_top);

		if (!(SpotlightApp.getActivity() instanceof WritePostActivity)) {
			navIcon = (ImageView)abView.findViewById(R.id.ab_nav_button);
			abTitle = (TextView)abView.findViewById(R.id.ab_title);
			backButton = (ImageView)abView.findViewById(R.id.ab_back_button);
			iconNotifs = (ImageView)abView.findViewById(R.id.ab_icon_notification);
			containerContests = (LinearLayout)abView.findViewById(R.id.ab_container_contests);

			// Resets the icon to the plain circle; getNumNotifs, called afterwards in onResume,
			// refreshes the count.
			iconNotifs.setBackgroundResource(R.drawable.notification_circle); 
		}

		if (SpotlightApp.getActivity() instanceof PublicProfileActivity) {
			useBackButton();
		}
	}

	/*
	 * record a completed facebook share, re-show the fragment container if a fragment is open,
	 * FB onResume, refresh views and notification count
	 */
	@Override
	protected void onResume() {
		super.onResume();

		SpotlightApp.setActivity(this);
		Activity a = SpotlightApp.getActivity();

		// The share is credited only for the four screen types that define recordShare; on any
		// other screen the flag is simply cleared.
		if (needToRecordShare) {
			if (a instanceof MyAccountActivity) {
				((MyAccountActivity)a).recordShare("facebook");
			}
			else if (a instanceof PublicProfileActivity) {
				((PublicProfileActivity)a).recordShare("facebook");
			}
			else if (a instanceof HomeActivity) {
				((HomeActivity)a).recordShare("facebook");
			}
			else if (a instanceof SearchActivity) {
				((SearchActivity)a).recordShare("facebook");
			}
			needToRecordShare = false;
		}

		// The flags survive a pause, so if one is still set the container is made visible again.
		FrameLayout container = (FrameLayout)a.findViewById(R.id.fragment_container);
		if (notifsShowing || showingCommentsLikes || showingImage) {
			container.setVisibility(View.VISIBLE);
		}

		uiHelper.onResume();

		// Runs after the activity is registered above, because resumeActivity reads
		// SpotlightApp.getActivity().
		resumeActivity();

		if (!(a instanceof WritePostActivity)) {
			getNumNotifs();
		}
	}

	/* 
	 * onActivityResult:
	 * FB SDK callback
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// onComplete sets needToRecordShare from whether the native dialog completed, and onError
		// leaves it unchanged; Android calls onActivityResult before onResume, which records the
		// share.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				boolean status = FacebookDialog.getNativeDialogDidComplete(data);
				if (status) {
					needToRecordShare = true;
				}
				else {
					needToRecordShare = false;
				}
			}
		});
	}

	// static: also called from the nav drawer listener
	public static void startBackstage() {
		// Every start method below does nothing when that screen is already current;
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task and clears the
		// activities above it.
		if (!(SpotlightApp.getActivity() instanceof HomeActivity)) {
			Intent backstageIntent = new Intent(SpotlightApp.getActivity(), HomeActivity.class);
			backstageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SpotlightApp.getActivity().startActivity(backstageIntent);
		}
	}

	public static void startWritePost() {
		if (!(SpotlightApp.getActivity() instanceof WritePostActivity)) {
			Intent writePostIntent = new Intent(SpotlightApp.getActivity(), WritePostActivity.class);
			writePostIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SpotlightApp.getActivity().startActivity(writePostIntent);
		}
	}

	public static void startSearch() {
		if (!(SpotlightApp.getActivity() instanceof SearchActivity)) {
			Intent searchIntent = new Intent(SpotlightApp.getActivity(), SearchActivity.class);
			searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SpotlightApp.getActivity().startActivity(searchIntent);
		}
	}

	public static void startMyAccount() {
		if (!(SpotlightApp.getActivity() instanceof MyAccountActivity)) {
			Intent myAccountIntent = new Intent(SpotlightApp.getActivity(), MyAccountActivity.class);
			myAccountIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SpotlightApp.getActivity().startActivity(myAccountIntent);
		}
	}

	public void showLeaderboard(View v) {
		startLeaderboard();
	}

	public static void startLeaderboard() {
		// No CLEAR_TOP here, so the contest list opens as a new instance on top of the current
		// one.
		if (!(SpotlightApp.getActivity() instanceof ContestListActivity)) {
			Intent leaderboardIntent = new Intent(SpotlightApp.getActivity(), ContestListActivity.class);
			SpotlightApp.getActivity().startActivity(leaderboardIntent);
		}
	}

	public static void startSettings() {
		if (!(SpotlightApp.getActivity() instanceof SettingsActivity)) {
			Intent settingsIntent = new Intent(SpotlightApp.getActivity(), SettingsActivity.class);
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SpotlightApp.getActivity().startActivity(settingsIntent);
		}
	}

	public static void inviteFriends() {
		// show the contacts list
		Intent intent = new Intent(SpotlightApp.getActivity(), ContactsActivity.class);
		// No current-screen check or flags, so every call starts a new ContactsActivity.
		SpotlightApp.getActivity().startActivity(intent);
	}

	/**
	 * Closing the drawer triggers onDrawerClosed, which reads exitSet and exitPos and starts the
	 * chosen screen.
	 */
	public class DrawerItemClickListener implements AdapterView.OnItemClickListener { 
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// set exit boolean + position so that drawer listener can take the action after the close animation finishes
			exitSet = true; 
			exitPos = position;

			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	}
}
