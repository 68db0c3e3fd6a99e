/*
 * Robolectric tests drive HomeActivity, ViewPostActivity and the drawer screens against the
 * backend reached through TestSupport. Each test seeds users and posts with HTTP calls, builds an
 * activity, presses its views, then checks the widgets and also the server's own record through
 * activity() and following(). Time is advanced by hand. frames() idles the main looper in 16 ms
 * steps and runs computeScroll so scrolls and slides move. settle() waits until Volley has no
 * request in flight. TestSupport.await polls a condition. Data must be seeded before home() loads
 * the feeds, and settle() must run before the latest toast is read.
 */
package com.teltaria.spotlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.JsonObject;
import com.teltaria.adapters.HomePagerAdapter;
import com.teltaria.fragments.CommentsLikesFragment;
import com.teltaria.fragments.ImageFragment;
import com.teltaria.fragments.NotificationList;
import com.teltaria.fragments.UnauthFragment;
import com.teltaria.models.Comment;
import com.teltaria.models.Like;
import com.teltaria.models.MiniUser;
import com.teltaria.models.Post;
import com.teltaria.volleyhelper.RequestManager;

import uk.co.senab.photoview.PhotoView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** Home, its drawer and action bar, and the post card, comments, sharing and one post, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own prefix: "home"
	 * plus the nanosecond clock modulo 100000. It is used in usernames (with suffixes such as "a",
	 * "a0", "s") and in post titles, so rows can be found by their text.
	 */
	private final String me = "home" + System.nanoTime() % 100000;

	@Test
	public void feedsAreTabsAndSwipesThatPageAtTheEndOfAListAndRefreshOnPull() throws Exception {
		// The token is kept for server-side checks. Three authors with four posts each are
		// followed, which gives Following twelve posts; its first page shows ten of them (checked
		// below).
		String token = TestSupport.signIn(me);
		String[] authors = new String[3];
		for (int a = 0; a < 3; a++) {
			authors[a] = TestSupport.register(me + "a" + a);
			for (int i = 0; i < 4; i++) post(authors[a], me + "a" + a + " post " + i);
			TestSupport.call("POST", "/user/" + TestSupport.call("GET", "/profile", authors[a]).getAsJsonObject("user").get("id").getAsInt() + "/follow", token);
		}
		// A fifth user, who is not followed, writes the post liked by all three authors; the first
		// tab must list it.
		int top = post(TestSupport.register(me + "s"), "Spotlit " + me);
		for (String a : authors) TestSupport.call("POST", "/post/" + top + "/like", a);
		HomeActivity home = home();
		assertTrue(TestSupport.texts(page(home, 0)).contains("Spotlit " + me));

		// Tapping the "Following" label in the indicator must move the pager to item 1.
		click(home.findViewById(R.id.home_indicator), "Following");
		ListView following = page(home, 1);
		assertEquals(1, ((ViewPager) home.findViewById(R.id.home_viewpager)).getCurrentItem());
		assertEquals(10, following.getAdapter().getCount());
		// a page that fails once the user has moved to another tab leaves the tab that asked free to ask again
		SpotlightApp.AuthToken = "expired";
		// Selecting row 9 of 10 and forcing a measure and layout at the list's current size makes
		// the list reach its end. It then asks for the next page while the token is still bad.
		following.setSelection(9);
		following.measure(View.MeasureSpec.makeMeasureSpec(following.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(following.getHeight(), View.MeasureSpec.EXACTLY));
		following.layout(following.getLeft(), following.getTop(), following.getRight(), following.getBottom());
		// The good token is back before the tab switch, so only the page already asked for fails.
		SpotlightApp.AuthToken = token;
		click(home.findViewById(R.id.home_indicator), "Everyone");
		settle();
		// settle() waits for the failed answer, and this toast proves that the request did fail.
		assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
		click(home.findViewById(R.id.home_indicator), "Following");
		// The same end of list must ask again. The frames let the selection land, and the count
		// goes from 10 to 12.
		following.setSelection(9);
		frames(home, 5);
		TestSupport.await(() -> following.getAdapter().getCount() == 12);
		// This post is written after both pages loaded, so it can reach the list only through the
		// pull to refresh below, not through paging.
		post(authors[1], "Fresh " + me);
		following.setSelection(11);
		frames(home, 5);
		settle();
		assertEquals("the end of the feed asks for no more", 12, following.getAdapter().getCount());
		following.setSelection(0);
		frames(home, 5);
		SwipeRefreshLayout pull = home.findViewById(R.id.home_ptr_layout);
		// The drag goes down 400 px from near the top of the refresh layout, in ten steps.
		drag(pull, 0, 10, 0, 400);
		assertTrue(pull.isRefreshing());
		// Robolectric never ends view animations; Android calls this when the spinner settles.
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		// The spinner is whichever child of the refresh layout is not the ViewPager: index 1 when
		// the pager comes first, otherwise 0.
		end.invoke(pull.getChildAt(pull.getChildAt(0) instanceof ViewPager ? 1 : 0));
		// The home progress view must be visible while the refresh runs.
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_progress).getVisibility());
		TestSupport.await(() -> !pull.isRefreshing());
		frames(home, 5);
		// Once the refresh ends, the newest post heads the Following list.
		assertEquals("Fresh " + me, title(following.getChildAt(0)));

		ViewPager pager = home.findViewById(R.id.home_viewpager);
		// The swipe starts at 90% of the width and moves left by 80% of it, taking the pager from
		// item 1 to item 2.
		drag(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2f, -pager.getWidth() * 0.8f, 0);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(page(home, 2).getAdapter().getCount() > 0);
	}

	@Test
	public void firstRunShowsTheTutorialLaterRunsWhatsNewAndTheFifthAsksForARating() {
		// The activity is built without home(), so the tutorial preference is unset and the
		// showcase runs.
		TestSupport.signIn(me);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The tutorial must point at the indicator, then the bell, then the nav button, in that
		// order. Sixty frames let each step appear. Its centre is compared with the point
		// ViewTarget computes for the same view before the step's button is clicked.
		for (int target : new int[] {R.id.home_indicator, R.id.ab_icon_notification, R.id.ab_nav_button}) {
			frames(home, 60);
			ShowcaseView tutorial = find(home.getWindow().getDecorView(), ShowcaseView.class);
			assertEquals(new ViewTarget(target, home).getPoint(), new Point(tutorial.getShowcaseX(), tutorial.getShowcaseY()));
			tutorial.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
		}
		frames(home, 60);
		// find() skips views that are not VISIBLE, so null means no showcase is left on screen.
		assertNull(find(home.getWindow().getDecorView(), ShowcaseView.class));

		// Removing the "1.7.1" key makes the next launch show the What's new dialog.
		PreferenceManager.getDefaultSharedPreferences(home).edit().remove("1.7.1").apply();
		Robolectric.buildActivity(HomeActivity.class).setup();
		AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What's new?", shadowOf(whatsNew).getTitle().toString());
		whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> !whatsNew.isShowing());
		// The third and fourth launches open no dialog, so the latest dialog is still the
		// dismissed What's new.
		for (int launch = 3; launch <= 4; launch++) {
			Robolectric.buildActivity(HomeActivity.class).setup();
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
		// Counting the first launch as one, this fifth launch must show the rating prompt.
		Robolectric.buildActivity(HomeActivity.class).setup();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		assertTrue(shadowOf(rate).getMessage().toString().contains("write a review"));
	}

	@Test
	public void aGuestSeesTheFeedsButMustSignUpToLikeFollowOrComment() {
		String author = me + "a";
		// Nobody signs in here, so the feed is seen as a guest.
		int id = post(TestSupport.register(author), "For guests " + me);
		HomeActivity home = home(); // no one signed in, as after Try
		View row = row(home, "For guests " + me);
		// Liking and following must each open the sign-up prompt instead of sending.
		for (int button : new int[] {R.id.plist_item_num_likes, R.id.plist_follow}) {
			assertUnauthorized(home, () -> row.findViewById(button).performClick());
			// one Back closes the prompt and shows the feed
			home.onBackPressed();
			TestSupport.await(() -> top(home) == null);
			assertEquals(View.GONE, home.findViewById(R.id.fragment_container).getVisibility());
			assertFalse(home.isFinishing());
		}
		// The like count is unchanged. The card writes its counts with a leading space.
		assertEquals(" 0", ((TextView) row.findViewById(R.id.plist_item_num_likes)).getText().toString());
		// A guest may open the comments; only sending is blocked.
		row.findViewById(R.id.plist_item_num_comments).performClick();
		TestSupport.await(() -> top(home) instanceof CommentsLikesFragment);
		((TextView) home.findViewById(R.id.frag_comment_input)).setText("hello");
		assertUnauthorized(home, () -> click(home.findViewById(R.id.fragment_container), "Send"));
		settle();
		// With a null token the server is read as a guest, and it must show that no like, comment
		// or follower was recorded.
		assertEquals(0, activity(id, null).getAsJsonObject("likes").get("num_likes").getAsInt());
		assertEquals(0, activity(id, null).getAsJsonObject("comments").get("num_comments").getAsInt());
		assertEquals(0, TestSupport.call("GET", "/profile/" + author, null).getAsJsonObject("user").get("num_followers").getAsInt());
	}

	@Test
	public void drawerRowsBellContestsAndBackOpenTheirScreens() {
		TestSupport.signIn(me);
		// These are the screens expected from the first six drawer rows, in row order.
		Class<?>[] rows = {HomeActivity.class, WritePostActivity.class, SearchActivity.class, MyAccountActivity.class, SettingsActivity.class, ContactsActivity.class};
		// Starting from SearchActivity means the first row, Home, must start a new activity.
		Activity from = Robolectric.buildActivity(SearchActivity.class).setup().get();
		for (int i = 0; i < rows.length; i++) {
			from.findViewById(R.id.ab_nav_button).performClick();
			frames(from, 30);
			assertTrue(((DrawerLayout) from.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
			ListView drawer = from.findViewById(R.id.nav_list_view_top);
			// Each row is clicked with its child view, position i and id i.
			drawer.performItemClick(drawer.getChildAt(i), i, i);
			frames(from, 30);
			assertEquals(rows[i].getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
			// After the Home row, the remaining rows and the checks below run from a HomeActivity.
			if (i == 0) from = Robolectric.buildActivity(HomeActivity.class).setup().get();
		}
		HomeActivity home = (HomeActivity) from;
		home.findViewById(R.id.ab_icon_notification).performClick();
		TestSupport.await(() -> true);
		assertTrue(top(home) instanceof NotificationList);
		assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_container).getVisibility());
		home.onBackPressed();
		TestSupport.await(() -> true);
		assertEquals(View.GONE, home.findViewById(R.id.fragment_container).getVisibility());
		home.findViewById(R.id.ab_container_contests).performClick();
		assertEquals(ContestListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// With no fragment left on screen, Back finishes Home.
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void theCardLikesFollowsAndOpensTheProfileTheImageAndItsLinks() {
		String token = TestSupport.signIn(me), author = me + "a";
		// The content holds a hashtag, a mention of the signed-in user and a web link, which must
		// become three URLSpans. full_img points to an image on the backend.
		int id = post(TestSupport.register(author), "Card " + me, "content", "At #sunset with @" + me + " see http://example.com/page",
				"full_img", TestSupport.backend().url() + "/images/none.jpg");
		HomeActivity home = home();
		View row = row(home, "Card " + me);
		TextView likes = row.findViewById(R.id.plist_item_num_likes);
		// The count changes on the card at once; await then checks that the server recorded the
		// like for this viewer.
		likes.performClick();
		assertEquals(" 1", likes.getText().toString());
		TestSupport.await(() -> activity(id, token).getAsJsonObject("likes").get("liked").getAsInt() == 1);
		likes.performClick();
		assertEquals(" 0", likes.getText().toString());
		TestSupport.await(() -> activity(id, token).getAsJsonObject("likes").get("liked").getAsInt() == 0);
		// Follow toggles. following() reads is_following from the author's profile as seen with
		// the viewer's token.
		row.findViewById(R.id.plist_follow).performClick();
		TestSupport.await(() -> following(author, token) == 1);
		row.findViewById(R.id.plist_follow).performClick();
		TestSupport.await(() -> following(author, token) == 0);
		settle();
		// After settle(), a missing Network Error toast shows that both follow requests succeeded.
		assertNotEquals("Network Error", ShadowToast.getTextOfLatestToast());

		row.findViewById(R.id.plist_item_username).performClick();
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(PublicProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(author, profile.getStringExtra("username"));

		TextView content = row.findViewById(R.id.plist_content);
		// The expected handlers in text order: the hashtag opens Search, the mention opens a
		// profile, the link opens WebActivity.
		String[] screens = {SearchActivity.class.getName(), PublicProfileActivity.class.getName(), WebActivity.class.getName()};
		Spanned text = (Spanned) content.getText();
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		// getSpans gives no promised order, so the links are sorted by where they start in the
		// text.
		java.util.Arrays.sort(links, java.util.Comparator.comparingInt(text::getSpanStart));
		assertEquals(3, links.length);
		for (int i = 0; i < 3; i++) {
			links[i].onClick(content);
			Intent link = shadowOf(home).getNextStartedActivity();
			// Resolving through the package manager checks the target screen whether the link
			// names its class or only an action and data.
			assertEquals(screens[i], home.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		}

		row.findViewById(R.id.plist_item_thumb).performClick();
		TestSupport.await(() -> top(home) instanceof ImageFragment);
		assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_container).getVisibility());
	}

	@Test
	public void theFullImageTurnsWithTheDeviceAfterAPauseAndStaysOpenWhenTheScreenIsRecreated() {
		TestSupport.signIn(me);
		// The preferences are set here by hand, not through home(), because the test needs the
		// ActivityController to pause and recreate the screen.
		post(TestSupport.register(me + "a"), "Photo " + me, "full_img", TestSupport.backend().url() + "/images/none.jpg");
		// The accelerometer is added to the shadow sensor manager before the activity starts, so
		// the image screen can find it.
		Sensor tilt = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(tilt);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Tutorial", true).putBoolean("1.7.1", false).apply();
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
		settle();
		row(screen.get(), "Photo " + me).findViewById(R.id.plist_item_thumb).performClick();
		TestSupport.await(() -> top(screen.get()) instanceof ImageFragment);
		// The fragment must be listening to the sensor again after a pause and resume.
		screen.pause().resume();
		// the device held on its side turns the photo a quarter
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(tilt).setValues(new float[] {9.8f, 0, 0}).build());
		// A 90 degree rotation puts cos 0 and sin ±1 into the matrix, so the skew-X slot holds ±1
		// after a quarter turn.
		float[] turn = new float[9];
		((PhotoView) screen.get().findViewById(R.id.fragment_imageview)).getDisplayMatrix().getValues(turn);
		assertEquals(1, Math.abs(turn[Matrix.MSKEW_X]), 0.01);

		// recreate() destroys and rebuilds the activity, and the image fragment must come back as
		// the top fragment.
		screen.recreate();
		TestSupport.await(() -> top(screen.get()) instanceof ImageFragment);
		assertNotNull(top(screen.get()).getView().findViewById(R.id.fragment_imageview));
	}

	@Test
	public void aPostsCommentsAndLikersLoadAfterAStopInTheMiddleAndAgainWhenThePostIsRecreated() {
		TestSupport.signIn(me);
		String authorToken = TestSupport.register(me + "a");
		int id = post(authorToken, "Stop " + me);
		// One comment and one like, so each list must end with exactly one entry.
		TestSupport.call("POST", "/post/" + id + "/comment", authorToken, "comment", "first", "hashtags", "[]", "tags", "[]");
		TestSupport.call("POST", "/post/" + id + "/like", authorToken);
		ActivityController<ViewPostActivity> screen = Robolectric.buildActivity(ViewPostActivity.class, new Intent().putExtra("id", id).putExtra("notification", true)).setup();
		ViewPostActivity view = screen.get();
		TestSupport.await(() -> view.findViewById(R.id.vp_container).getVisibility() == View.VISIBLE);
		click(view.findViewById(R.id.vp_button_bar), "Comments");
		// The fragment transaction runs now, so the fragment exists before the lifecycle calls
		// below.
		view.getFragmentManager().executePendingTransactions();
		// the screen stops before the first pages arrive
		screen.pause().stop().restart().resume();
		ListView comments = view.findViewById(R.id.frag_comments_lv);
		GridView likers = view.findViewById(R.id.frag_likes_gv);
		TestSupport.await(() -> comments.getCount() == 1 && likers.getCount() == 1);

		// After recreate, the restored fragment loads its comments again into the new activity's
		// list.
		screen.recreate();
		TestSupport.await(() -> top(screen.get()) instanceof CommentsLikesFragment);
		ListView again = screen.get().findViewById(R.id.frag_comments_lv);
		TestSupport.await(() -> again.getCount() == 1);
	}

	@Test
	public void commentsAndLikersPageAndACommentWithAMentionIsWrittenAndDeleted() throws Exception {
		String token = TestSupport.signIn(me), author = me + "a", friend = me + "zea";
		String authorToken = TestSupport.register(author);
		TestSupport.photo(authorToken);
		int id = post(authorToken, "Talk " + me);
		// Eleven comments is one more than the first page of ten, so the second page holds one
		// comment.
		for (int i = 0; i < 11; i++) TestSupport.call("POST", "/post/" + id + "/comment", authorToken, "comment", "c" + i, "hashtags", "[]", "tags", "[]");
		for (int i = 0; i < 11; i++) {
			// The last letter of friend is dropped and 'a' + i is appended: i = 0 gives friend
			// itself and i = 10 gives the "…zek" user. Only the first liker has a photo.
			String fan = TestSupport.register(friend.substring(0, friend.length() - 1) + (char) ('a' + i));
			if (i == 0) TestSupport.photo(fan);
			TestSupport.call("POST", "/post/" + id + "/like", fan);
		}
		// A post by the signed-in user puts rows from two different users in the Everyone tab for
		// the reuse check below.
		post(token, "Plain " + me);
		HomeActivity home = home();
		row(home, "Talk " + me).findViewById(R.id.plist_item_num_comments).performClick();
		TestSupport.assertReusedRowKeepsItsPlaceholder(page(home, 2), R.id.plist_user_img, o -> ((Post) o).getUserImg());
		TestSupport.await(() -> home.findViewById(R.id.frag_comments_lv) != null);
		ListView comments = home.findViewById(R.id.frag_comments_lv);
		TestSupport.await(() -> comments.getCount() >= 10);
		frames(home, 5);
		// Selecting row 9 of the first ten asks for the page that holds the eleventh comment.
		comments.setSelection(9);
		TestSupport.await(() -> comments.getCount() == 11);

		LinearLayout likers = home.findViewById(R.id.frag_likes_container);
		home.findViewById(R.id.frag_likes_header).performClick();
		// The first tap on the likes header gives its container weight 1; the second tap sets it
		// back to 0.
		assertEquals(1f, ((LinearLayout.LayoutParams) likers.getLayoutParams()).weight, 0);
		GridView grid = home.findViewById(R.id.frag_likes_gv);
		TestSupport.await(() -> grid.getCount() >= 10);
		frames(home, 5);
		grid.setSelection(9);
		TestSupport.await(() -> grid.getCount() == 11);
		TestSupport.assertReusedRowKeepsItsPlaceholder(grid, R.id.like_user_pic, o -> ((Like) o).getImgUrl());

		home.findViewById(R.id.frag_likes_header).performClick();
		assertEquals(0f, ((LinearLayout.LayoutParams) likers.getLayoutParams()).weight, 0);
		MultiAutoCompleteTextView input = home.findViewById(R.id.frag_comment_input);
		input.requestFocus();
		// The cursor must sit after the partial mention for suggestions to be looked up. Adding
		// "e" narrows them to the "…ze" likers.
		input.setText("hi @" + me + "z");
		input.setSelection(input.length());
		TestSupport.await(() -> input.getAdapter().getCount() > 0);
		input.append("e");
		frames(home, 5);
		// Robolectric reports the window GONE, so the list of suggestions is shown here.
		input.showDropDown();
		frames(home, 5);
		// The latest popup's content view holds the list of suggestions.
		ListView suggestions = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
		assertEquals(List.of("@" + friend), TestSupport.texts(suggestions.getChildAt(0)));
		TestSupport.assertReusedRowKeepsItsPlaceholder(suggestions, R.id.user_pic, o -> ((MiniUser) o).getImgUrl());
		// typed on: the filter's thread runs the next pass before the screen publishes this one
		Filter filter = ((Filterable) input.getAdapter()).getFilter();
		Method pass = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
		Method publish = Filter.class.getDeclaredMethod("publishResults", CharSequence.class, Class.forName(Filter.class.getName() + "$FilterResults"));
		pass.setAccessible(true);
		publish.setAccessible(true);
		// The results of the pass for friend alone are published only after the pass for friend
		// plus "q" has run. The adapter must then hold exactly the one match from the first pass.
		Object one = pass.invoke(filter, friend);
		pass.invoke(filter, friend + "q");
		publish.invoke(filter, friend, one);
		assertEquals(1, input.getAdapter().getCount());
		// Picking the suggestion replaces the partial mention with the full name and a trailing
		// space.
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		assertEquals("hi @" + friend + " ", input.getText().toString());
		click(home.findViewById(R.id.fragment_container), "Send");
		// The list and the server must both count twelve comments after Send.
		TestSupport.await(() -> comments.getCount() == 12);
		assertEquals(12, activity(id, token).getAsJsonObject("comments").get("num_comments").getAsInt());
		frames(home, 5);
		// The new comment must be listed first.
		comments.setSelection(0);
		frames(home, 5);
		assertTrue(TestSupport.texts(comments.getChildAt(0)).get(0).contains("hi @" + friend));
		TestSupport.assertReusedRowKeepsItsPlaceholder(comments, R.id.commenter_pic, o -> ((Comment) o).getImgUrl());
		// A long press on one's own comment opens a dialog whose first item deletes. The list
		// drops to eleven at once, and the server then agrees.
		comments.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(11, comments.getCount());
		TestSupport.await(() -> activity(id, token).getAsJsonObject("comments").get("num_comments").getAsInt() == 11);
	}

	@Test
	public void shareListsTheAppsSendsThePostRecordsAndCountsItAndSaveImageSaysWhenSaved() {
		String token = TestSupport.signIn(me), image = TestSupport.backend().url() + "/images/none.jpg";
		int id = post(TestSupport.register(me + "a"), "Share " + me, "full_img", image);
		// Four apps are registered for a plain-text share, and the dialog must list three of them.
		shareApps("com.twitter.android", "com.android.mms", "com.google.android.gm", "com.example.notes");
		HomeActivity home = home();
		TextView shares = row(home, "Share " + me).findViewById(R.id.plist_item_num_shares);
		shares.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		GridView apps = dialog.findViewById(R.id.gv_share);
		assertEquals(3, apps.getAdapter().getCount());
		// Item 0 is chosen without a view. The feed starts the share for a result with request
		// code 102; the single-post screen below uses 101.
		apps.performItemClick(null, 0, 0);
		IntentForResult sent = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(102, sent.requestCode);
		assertTrue(sent.intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/post/" + id));
		// The share is recorded only when the result comes back OK, and then the card's count
		// reads " 1".
		shadowOf(home).receiveResult(sent.intent, Activity.RESULT_OK, null);
		TestSupport.await(() -> activity(id, token).get("num_shares").getAsInt() == 1);
		frames(home, 5);
		assertEquals(" 1", shares.getText().toString());

		// The save button sits in the same dialog as the share grid.
		dialog.findViewById(R.id.gv_save).performClick();
		assertDownloadSaid(home, image);
	}

	@Test
	public void theLongPressDialogReportsUntagsAndDeletesAPost() {
		String token = TestSupport.signIn(me);
		// The post is the user's own and tags them, so the long-press dialog offers all three
		// choices.
		int id = post(token, "Mine " + me, "tags", me);
		HomeActivity home = home();
		choose(row(home, "Mine " + me), "Report", "Reported");
		assertEquals(1, activity(id, token).get("reported").getAsInt());
		choose(row(home, "Mine " + me), "Untag", "Untagged");
		assertEquals(0, TestSupport.call("GET", "/post/" + id, token).getAsJsonArray("tags").size());
		choose(row(home, "Mine " + me), "Delete", "Deleted");
		frames(home, 5);
		// After Delete, the row must leave the Everyone tab.
		assertFalse(TestSupport.texts(page(home, 2)).contains("Mine " + me));
		// TestSupport.call fails with an AssertionError whose message ends with the status, here
		// 404.
		assertTrue(assertThrows(AssertionError.class, () -> TestSupport.call("GET", "/post/" + id, token)).getMessage().endsWith("404"));
	}

	@Test
	public void onePostFromANotificationLikesCommentsSharesReportsAndOpensItsAuthorAndImage() {
		String token = TestSupport.signIn(me), author = me + "a", image = TestSupport.backend().url() + "/images/none.jpg";
		int id = post(TestSupport.register(author), "One " + me, "full_img", image);
		// A single share target is enough for this screen.
		shareApps("com.google.android.gm");
		ActivityController<ViewPostActivity> first = Robolectric.buildActivity(ViewPostActivity.class, new Intent().putExtra("id", id).putExtra("notification", true)).setup();
		ViewPostActivity view = first.get();
		TestSupport.await(() -> view.findViewById(R.id.vp_container).getVisibility() == View.VISIBLE);
		// another post's screen opens over this one and is left again
		first.pause().stop();
		// The second screen is opened without the notification extra.
		ActivityController<ViewPostActivity> other = Robolectric.buildActivity(ViewPostActivity.class, new Intent().putExtra("id", post(TestSupport.register(author + "o"), "Other " + me))).setup();
		TestSupport.await(() -> other.get().findViewById(R.id.vp_container).getVisibility() == View.VISIBLE);
		other.pause().stop().destroy();
		// The first screen, resumed, must still show its own post and not the other one.
		first.restart().resume();
		assertEquals("One " + me, ((TextView) view.findViewById(R.id.vp_title)).getText().toString());
		// The single-post screen hides the bell.
		assertEquals(View.GONE, view.findViewById(R.id.ab_icon_notification).getVisibility());

		view.findViewById(R.id.vp_like_button).performClick();
		// The like count text changes at once, before the server answers.
		assertEquals("1 likes", ((TextView) view.findViewById(R.id.vp_num_likes)).getText().toString());
		TestSupport.await(() -> activity(id, token).getAsJsonObject("likes").get("liked").getAsInt() == 1);

		click(view.findViewById(R.id.vp_button_bar), "Comments");
		TestSupport.await(() -> view.findViewById(R.id.frag_comments_lv) != null);
		ListView comments = view.findViewById(R.id.frag_comments_lv);
		assertEquals(View.VISIBLE, comments.getVisibility());
		((TextView) view.findViewById(R.id.frag_comment_input)).setText("First!");
		click(view.findViewById(R.id.fragment_container), "Send");
		// The comment counter changes as soon as Send is pressed.
		assertEquals("1 comments", ((TextView) view.findViewById(R.id.vp_num_comments)).getText().toString());
		TestSupport.await(() -> comments.getCount() == 1);
		JsonObject talk = activity(id, token).getAsJsonObject("comments");
		assertEquals("First!", talk.getAsJsonArray("sample").get(0).getAsJsonObject().get("content").getAsString());
		// Back closes only the comments fragment and leaves the post on screen.
		view.onBackPressed();
		assertEquals(View.GONE, view.findViewById(R.id.fragment_container).getVisibility());

		click(view.findViewById(R.id.vp_button_bar), "Share");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((GridView) dialog.findViewById(R.id.gv_share)).performItemClick(null, 0, 0);
		IntentForResult sent = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(101, sent.requestCode);
		shadowOf(view).receiveResult(sent.intent, Activity.RESULT_OK, null);
		TestSupport.await(() -> activity(id, token).get("num_shares").getAsInt() == 1);
		dialog.findViewById(R.id.gv_save).performClick();
		assertDownloadSaid(view, image);

		// The post is not the user's own, so More must offer only Report.
		click(view.findViewById(R.id.vp_button_bar), "More");
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(List.of("Report"), TestSupport.texts(more.getContentView()));
		find(more.getContentView(), TextView.class).performClick();
		assertEquals("Reported.", ShadowToast.getTextOfLatestToast());
		TestSupport.await(() -> activity(id, token).get("reported").getAsInt() == 1);

		view.findViewById(R.id.vp_username).performClick();
		Intent profile = shadowOf(view).getNextStartedActivity();
		assertEquals(author, profile.getStringExtra("username"));
		view.findViewById(R.id.vp_image).performClick();
		TestSupport.await(() -> top(view) instanceof ImageFragment);
		settle();
		assertNotEquals("Network Error", ShadowToast.getTextOfLatestToast());
		// Back from the image closes the fragment, shows the action bar again and keeps the screen
		// open.
		view.onBackPressed();
		assertEquals(View.GONE, view.findViewById(R.id.fragment_container).getVisibility());
		assertTrue(view.getActionBar().isShowing());
		assertFalse(view.isFinishing());
	}

	// ---- helpers ----

	/** Long-presses a row of one's own post where one is tagged and picks a choice. */
	private static void choose(View row, String choice, String toast) {
		row.performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must list exactly these three choices in this order, and the index picked
		// follows the same order: "Untag" is item 2.
		List<CharSequence> items = List.of("Report", "Delete", "Untag");
		assertEquals(items, List.of(shadowOf(dialog).getItems()));
		shadowOf(dialog).clickOnItem(items.indexOf(choice));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// After the request finishes, a Network Error toast would replace the success toast
		// checked above.
		settle();
		assertNotEquals("Network Error", ShadowToast.getTextOfLatestToast());
	}

	private static int post(String token, String title, String... more) {
		// The form is a flat list of keys and values: post(t, "X", "full_img", url) sends title,
		// X, full_img, url. The id in the answer is returned.
		List<String> form = new ArrayList<>(List.of("title", title));
		form.addAll(List.of(more));
		return TestSupport.call("POST", "/post", token, form.toArray(new String[0])).get("id").getAsInt();
	}

	/** Home with its feeds loaded, tutorial and update notes already seen. */
	private static HomeActivity home() {
		// Both preferences are marked as seen so that no showcase or dialog covers the feed.
		// settle() waits for the feed requests, and the frames lay out the rows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Tutorial", true).putBoolean("1.7.1", false).apply();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
		settle();
		frames(home, 5);
		return home;
	}

	private static ListView page(HomeActivity home, int tab) {
		// Lists come from the adapter, not from the pager's children, so a tab can be read while
		// it is off screen.
		return ((HomePagerAdapter) ((ViewPager) home.findViewById(R.id.home_viewpager)).getAdapter()).getPage(tab);
	}

	/** The row of the Everyone tab that shows the post with this title. */
	private static View row(HomeActivity home, String title) {
		// Only rows attached as children are searched, so the post must be in the first screenful.
		// The pager moves to Everyone without animation so those rows are laid out.
		ListView everyone = page(home, 2);
		TestSupport.await(() -> everyone.getAdapter().getCount() > 0);
		((ViewPager) home.findViewById(R.id.home_viewpager)).setCurrentItem(2, false);
		frames(home, 5);
		for (int i = 0; i < everyone.getChildCount(); i++) {
			if (title.equals(title(everyone.getChildAt(i)))) return everyone.getChildAt(i);
		}
		throw new AssertionError("no row " + title);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.plist_item_title)).getText().toString();
	}

	private static android.app.Fragment top(Activity activity) {
		// Returns whatever fragment occupies the container, or null when it is empty.
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static int following(String user, String token) {
		// The answer is 1 or 0, as seen with this token.
		return TestSupport.call("GET", "/profile/" + user, token).getAsJsonObject("user").get("is_following").getAsInt();
	}

	private static JsonObject activity(int post, String token) {
		// Returns the post's activity block (likes, comments, shares, reported) as seen with this
		// token; a null token reads as a guest.
		return TestSupport.call("GET", "/post/" + post, token).getAsJsonObject("activity");
	}

	/** The action shows the sign-up prompt instead of sending anything. */
	private static void assertUnauthorized(Activity activity, Runnable action) {
		// The prompt is pushed onto the back stack, so the count must grow by exactly one.
		int before = activity.getFragmentManager().getBackStackEntryCount();
		action.run();
		TestSupport.await(() -> activity.getFragmentManager().getBackStackEntryCount() == before + 1);
		assertTrue(top(activity) instanceof UnauthFragment);
		assertTrue(TestSupport.texts(activity.findViewById(R.id.fragment_container)).contains("Please sign up to do that!"));
	}

	/** Apps that take a shared text, as the device would list them. */
	private static void shareApps(String... packages) {
		for (String p : packages) {
			// Each package gets a ResolveInfo labelled with its own name, with an activity named
			// package plus ".Send", registered for a plain-text ACTION_SEND.
			ResolveInfo app = new ResolveInfo();
			app.activityInfo = new ActivityInfo();
			app.activityInfo.packageName = p;
			app.activityInfo.name = p + ".Send";
			app.nonLocalizedLabel = p;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
		}
	}

	/** The download manager got the image; when it says it is done, the screen says so. */
	private static void assertDownloadSaid(Activity activity, String image) {
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
		long id = -1;
		// The loop walks every download and keeps the id and URI of the last row in the cursor, so
		// the check is on that row.
		try (Cursor c = downloads.query(new DownloadManager.Query())) {
			String uri = null;
			while (c.moveToNext()) {
				id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
				uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
			}
			assertEquals(image, uri);
		}
		// The test sends the completion broadcast with that id, as the system would, and then
		// waits for the toast.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		TestSupport.await(() -> "Photo saved to gallery.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Clicks the view under root that shows this text. */
	private static void click(View root, String text) {
		// The walk is depth-first and does not stop at a match, so every TextView under root that
		// shows the text is clicked.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			root.performClick();
			return;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
	}

	private static <T> T find(View root, Class<T> type) {
		// Subtrees that are not VISIBLE are skipped; the first visible match in depth-first order
		// is returned.
		if (root.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(root)) return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private static void drag(View v, float x, float y, float dx, float dy) {
		// The gesture is a down at (x, y), ten moves 10 ms apart that each cover a tenth of the
		// distance, and an up at 110 ms. Sixty frames then let any settling scroll finish. For
		// example, dx = -0.8 × width starting at 0.9 × width ends at 0.1 × width.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		frames((Activity) v.getContext(), 60);
	}

	/** Lets frames pass: layout, and the scrolls and slides that Android advances as it draws. */
	private static void frames(Activity activity, int n) {
		for (int i = 0; i < n; i++) {
			// Each frame advances the looper by 16 ms and then calls computeScroll on every view,
			// since nothing draws here.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			scroll(activity.getWindow().getDecorView());
		}
	}

	private static void scroll(View v) {
		v.computeScroll();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i));
	}

	/** Waits until Volley has delivered every answer. */
	private static void settle() {
		try {
			// Volley's RequestQueue keeps every unfinished request in its private mCurrentRequests
			// set, and the queue locks that set when it changes it, so the set is read under the
			// same lock. A reflection failure fails the test.
			Field f = RequestManager.getRequestQueue().getClass().getDeclaredField("mCurrentRequests");
			f.setAccessible(true);
			Set<?> current = (Set<?>) f.get(RequestManager.getRequestQueue());
			TestSupport.await(() -> {
				synchronized (current) {
					return current.isEmpty();
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
