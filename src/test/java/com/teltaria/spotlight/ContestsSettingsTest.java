/*
 * Tests the contest list and its leaderboards, inviting contacts, the settings screen and the web
 * screen against TestSupport's backend replacement. Data is arranged directly through call and
 * backend(). The tests drive activities with clicks, drags and main-looper time, then read results
 * back from views and from the server. Helpers find rows and views by their text, turn a
 * countdown's shown digits into seconds, list a board's leader names, and fire pull-to-refresh,
 * calling its listener through reflection. A content provider serves a fixed contact list.
 */
package com.teltaria.spotlight;

import static com.teltaria.spotlight.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.teltaria.models.LeaderboardItem;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.util.Countdown;
import com.teltaria.volleyhelper.RequestManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Contests and their leaderboards, inviting contacts, settings and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class ContestsSettingsTest {

	@Test
	public void contestsCountDownRefreshAndOpenALeaderboardToFollowOpenAndInvite() throws Exception {
		long n = System.nanoTime() % 100000;
		String token = signIn("cont" + n), leader = register("contl" + n), fan = register("contf" + n);
		// A post by the leader, liked by the fan, gives the contests something to rank.
		int post = call("POST", "/post", leader, "title", "Red sky", "hashtags", "sunset").get("id").getAsInt();
		call("POST", "/post/" + post + "/like", fan);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.ab_container_contests).performClick();
		ContestListActivity contests = Robolectric.buildActivity(ContestListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) contests.findViewById(R.id.contests_lv);
		// The list must be visible and have laid out at least two rows before row can find them by
		// text.
		await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() >= 2);
		View creator = row(list, "Most liked creator");
		// "ends" is contest 2's end in epoch seconds. The shown countdown must agree within two
		// seconds, which allows for the time between the two readings.
		long left = secondsLeft(creator), ends = call("GET", "/contest/2", null).get("ends").getAsLong();
		assertTrue(Math.abs(ends - System.currentTimeMillis() / 1000 - left) <= 2);
		// One second of main-looper time must move the row's countdown down by exactly one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(left - 1, secondsLeft(creator));
		int rows = list.getAdapter().getCount();
		SwipeRefreshLayout ptr = (SwipeRefreshLayout) contests.findViewById(R.id.contests_ptr);
		pull(ptr);
		// The refresh is over when the spinner stops, the list shows again, and it holds as many
		// rows as before.
		await(() -> !ptr.isRefreshing() && list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == rows);
		// the refresh built new rows: the clock of the row it replaced stopped
		assertTrue(row(list, "Most liked creator") != creator);
		// The replaced row's countdown must not move: after two more seconds it still shows the
		// same value.
		long stopped = secondsLeft(creator);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(stopped, secondsLeft(creator));

		ListView board = openBoard(contests, list);
		await(() -> board.getChildCount() > 1);
		// Position 0 is the board's header, so the first leader is at position 1.
		LeaderboardItem top = (LeaderboardItem) board.getItemAtPosition(1);
		assertEquals(call("GET", "/contest/2", null).getAsJsonArray("leaders").get(0).getAsJsonObject().get("name").getAsString(), top.name);
		TextView follow = (TextView) board.getChildAt(1).findViewById(R.id.leader_top_follow);
		follow.performClick();
		// The label turns to "Following" at once, and the server's is_following is then polled
		// until the request lands.
		assertEquals("Following", follow.getText().toString());
		await(() -> call("GET", "/user/" + top.uid, token).getAsJsonObject("user").get("is_following").getAsInt() == 1);
		board.getChildAt(1).performClick();
		// Tapping a leader row opens that leader's profile, passing the username as an extra.
		assertEquals(top.name, shadowOf(contests).getNextStartedActivity().getStringExtra("username"));

		String newcomer = "contn" + n;
		// A new user with one post must appear on the board after a pull, which shows the board
		// reloads from the server.
		call("POST", "/post", register(newcomer), "title", "Hello");
		pull(contests.findViewById(R.id.frag_lb_ptr));
		await(() -> names(board).contains(newcomer));

		contests.findViewById(R.id.header_invite_container).performClick();
		Dialog invite = ShadowDialog.getLatestDialog();
		invite.findViewById(R.id.dialog_invite_link).performClick();
		ClipboardManager clipboard = (ClipboardManager) contests.getSystemService(Context.CLIPBOARD_SERVICE);
		// The link is fetched before it is copied, so the clipboard is awaited.
		await(() -> clipboard.hasPrimaryClip());
		assertEquals(call("GET", "/user/invite_link", token).get("invite_link").getAsString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Link has been copied to your clipboard", ShadowToast.getTextOfLatestToast());
		invite.findViewById(R.id.dialog_invite_contacts).performClick();
		assertEquals(ContactsActivity.class.getName(), shadowOf(contests).getNextStartedActivity().getComponent().getClassName());

		contests.onBackPressed();
		row(list, "Best #sunset photo").performClick();
		// Opening a different contest replaces the board's list view, so the test waits for a new
		// one.
		await(() -> contests.findViewById(R.id.frag_lb_list) != board && contests.findViewById(R.id.frag_lb_list) != null);
		ListView posts = (ListView) contests.findViewById(R.id.frag_lb_list);
		await(() -> posts.getVisibility() == View.VISIBLE && posts.getChildCount() > 1);
		posts.getChildAt(1).performClick();
		// Post rows open the post whose id the row's item holds.
		assertEquals(((LeaderboardItem) posts.getItemAtPosition(1)).postid, shadowOf(contests).getNextStartedActivity().getIntExtra("id", -1));
	}

	@Test
	public void aLeaderboardWhoseCountdownEndsReloadsItsLeaders() {
		long n = System.nanoTime() % 100000;
		signIn("ends" + n);
		// A contest ending 30 seconds from now, with the hashtag "ends"+n, will expire during the
		// test.
		backend().addContest("Ends soon " + n, "ends" + n, System.currentTimeMillis() / 1000 + 30);
		ContestListActivity contests = Robolectric.buildActivity(ContestListActivity.class).setup().get();
		ListView list = (ListView) contests.findViewById(R.id.contests_lv);
		await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		// row only searches laid-out children, so the list is scrolled until the new last contest
		// is on screen.
		list.setSelection(list.getCount() - 1);
		await(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		row(list, "Ends soon " + n).performClick();
		await(() -> contests.findViewById(R.id.frag_lb_list) != null && contests.findViewById(R.id.frag_lb_list).getVisibility() == View.VISIBLE);
		ListView board = (ListView) contests.findViewById(R.id.frag_lb_list);
		// Nobody has posted with the hashtag yet, so the board starts empty.
		assertEquals(0, names(board).size());

		String winner = "endsw" + n, winnerToken = register(winner);
		photo(winnerToken);
		call("POST", "/post", winnerToken, "title", "Last minute", "hashtags", "ends" + n);
		call("POST", "/post", register("endsr" + n), "title", "Runner-up", "hashtags", "ends" + n);
		// 31 seconds of looper time carry the countdown past the contest's end, and the board must
		// then reload and show the winner.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		await(() -> names(board).contains(winner) && board.getVisibility() == View.VISIBLE);
		assertReusedRowKeepsItsPlaceholder(board, R.id.leader_top_photo, o -> ((LeaderboardItem) o).user_img);
		// Child 0 is the header, whose countdown has stopped at zero.
		assertEquals(0, secondsLeft(board.getChildAt(0)));
	}

	@Test
	public void aCountdownWithoutViewsStillReportsItsEnd() {
		boolean[] ended = {false};
		// Nothing is attached but the end callback. Three seconds of looper time are more than the
		// countdown needs to report its end.
		Countdown countdown = new Countdown(2000, 1000);
		countdown.setInterface(() -> ended[0] = true);
		countdown.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(ended[0]);
	}

	@Test
	public void aLeaderboardWhoseReloadFailsShowsItsListAgainAndOneLeftStopsCountingAndAnswersNothing() throws Exception {
		signIn("lbfail" + System.nanoTime() % 100000);
		List<String> done = new CopyOnWriteArrayList<>();
		// Each finished request's URL is recorded. The list's size serves as a counter to wait on.
		RequestManager.getRequestQueue().addRequestFinishedListener(r -> done.add(r.getUrl()));
		ContestListActivity contests = Robolectric.buildActivity(ContestListActivity.class).setup().get();
		ListView list = (ListView) contests.findViewById(R.id.contests_lv);
		await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() >= 2);
		ListView board = openBoard(contests, list);
		SwipeRefreshLayout ptr = (SwipeRefreshLayout) contests.findViewById(R.id.frag_lb_ptr);
		View header = board.getChildAt(0);
		// Inside offline, requests fail. The first pull ends in a "Network Error" toast with the
		// spinner stopped and the board still shown.
		offline(() -> {
			pull(ptr);
			await(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ptr.isRefreshing());
			assertEquals(View.VISIBLE, board.getVisibility());
			// the board is left while a reload is on its way, and the reload fails
			int sent = done.size();
			pull(ptr);
			leave(contests);
			// The test waits for the failed reload to finish after the board is gone, so its
			// answer arrives with no board to update.
			await(() -> done.size() > sent);
		});
		long left = secondsLeft(header);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The left board's header countdown must stay frozen over three seconds.
		assertEquals(left, secondsLeft(header));

		// the board is left while an invite link is on its way
		openBoard(contests, list);
		contests.findViewById(R.id.header_invite_container).performClick();
		// Counting before the tap lets the wait below end when the invite link's request finishes.
		int sent = done.size();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_invite_link).performClick();
		// The dialog is dismissed and the board left before the link's answer comes back.
		ShadowDialog.getLatestDialog().dismiss();
		leave(contests);
		await(() -> done.size() > sent);
	}

	private static ListView openBoard(ContestListActivity contests, ListView list) {
		row(list, "Most liked creator").performClick();
		// Running pending transactions now makes the board fragment's view exist before
		// findViewById looks for it.
		contests.getFragmentManager().executePendingTransactions();
		ListView board = (ListView) contests.findViewById(R.id.frag_lb_list);
		await(() -> board.getVisibility() == View.VISIBLE);
		return board;
	}

	private static void leave(ContestListActivity contests) {
		contests.onBackPressed();
		contests.getFragmentManager().executePendingTransactions();
	}

	@Test
	public void inviteContactsWithPhoneNumbers() {
		signIn("invite" + System.nanoTime() % 100000);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.contact_lv);
		// The test waits for three rows, then checks that the first shows Ann with her number and
		// the last shows Cy with 555-0199.
		await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
		assertEquals(List.of("Ann", "555-0101"), texts(list.getChildAt(0)).subList(0, 2));
		assertEquals(List.of("Cy", "555-0199"), texts(list.getChildAt(2)).subList(0, 2));
		// The contact numbers are also saved in preferences under ContactsActivity.CONTACTS,
		// including Cy's first number.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getString(ContactsActivity.CONTACTS, "").contains("555-0103"));

		list.getChildAt(0).findViewById(R.id.contact_checkbox).performClick();
		list.getChildAt(2).findViewById(R.id.contact_checkbox).performClick();
		screen.findViewById(R.id.ab_invite_submit).performClick();
		await(() -> "Invitations sent".equals(ShadowToast.getTextOfLatestToast()));
		// Once the invitations are sent, the ticked boxes are cleared.
		await(() -> !((CheckBox) list.getChildAt(0).findViewById(R.id.contact_checkbox)).isChecked());
	}

	@Test
	public void settingsSaveTaggingShowEachInfoDialogEveryTimeEmailResetAndLogOut() throws Exception {
		String token = signIn("set" + System.nanoTime() % 100000);
		// left before the settings came, the screen asks for them again on return
		SettingsActivity settings = leftAndBack(SettingsActivity.class, new Intent()).get();
		// The tagging controls only appear once the settings have arrived.
		await(() -> settings.findViewById(R.id.taggable_switch_container).getVisibility() == View.VISIBLE);
		settings.findViewById(R.id.privacy_tagging_no).performClick();
		await(() -> taggable(token) == 0);
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		await(() -> again.findViewById(R.id.taggable_switch_container).getVisibility() == View.VISIBLE);
		// A fresh screen shows the saved "no" choice, painted with SpotlightApp.lightBlue.
		assertEquals(SpotlightApp.lightBlue, ((ColorDrawable) again.findViewById(R.id.privacy_tagging_no).getBackground()).getColor());
		again.findViewById(R.id.privacy_tagging_yes).performClick();
		await(() -> taggable(token) == 1);

		int[] ids = {R.id.terms_of_service_tv, R.id.privacy_policy_tv, R.id.official_rules_tv, R.id.content_guidelines_tv, R.id.faq_tv};
		// Each entry pairs with the view at the same index in ids.
		String[] files = {"terms_of_service.txt", "privacy_policy.txt", "official_rules.txt", "content_guidelines.txt", "faq.txt"};
		for (int i = 0; i < ids.length; i++) {
			String text;
			try (InputStream in = settings.getAssets().open(files[i])) {
				// The "\\A" delimiter makes the Scanner return the whole asset as one token.
				text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			}
			// Each dialog is opened twice, so it must show again after being dismissed.
			for (int tap = 0; tap < 2; tap++) {
				settings.findViewById(ids[i]).performClick();
				Dialog dialog = ShadowDialog.getLatestDialog();
				assertTrue(dialog.isShowing());
				// The dialog's content must hold exactly one text, the asset's full contents.
				assertEquals(List.of(text), texts(dialog.findViewById(android.R.id.content)));
				dialog.dismiss();
				await(() -> true);
			}
		}

		view(settings, "Email us").performClick();
		// The started intent carries the mail intent in EXTRA_INTENT.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());

		view(settings, "Reset password").performClick();
		WebView web = loaded(shadowOf(settings).getNextStartedActivity());
		assertEquals(NetworkConfig.RESET_PASSWORD, shadowOf(web).getLastLoadedUrl());
		// The page is loaded with the auth header and no other extra headers.
		assertEquals(Map.of("X-Spotlight-Auth", token), shadowOf(web).getLastAdditionalHttpHeaders());
		// The server must serve the reset page, with its form, for this token.
		assertTrue(page(NetworkConfig.RESET_PASSWORD, token).contains("New password"));

		view(settings, "Log out").performClick();
		Intent welcome = shadowOf(settings).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertTrue(welcome.getBooleanExtra("logout", false));
		assertEquals("", SpotlightApp.AuthToken);
	}

	@Test
	public void webPagesLoadTheForgotPasswordPageAndLinksFromPostTexts() throws Exception {
		TestSupport.backend();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		view(login, "Forgot your password?").performClick();
		WebView web = loaded(shadowOf(login).getNextStartedActivity());
		assertEquals(NetworkConfig.FORGOT_PASSWORD, shadowOf(web).getLastLoadedUrl());
		assertTrue(page(NetworkConfig.FORGOT_PASSWORD, null).contains("Send reset link"));

		// A post whose content contains the forgot-password URL, which the post screen should make
		// clickable.
		int post = call("POST", "/post", signIn("web" + System.nanoTime() % 100000), "title", "Link", "content", "See " + NetworkConfig.FORGOT_PASSWORD).get("id").getAsInt();
		ViewPostActivity viewPost = Robolectric.buildActivity(ViewPostActivity.class, new Intent().putExtra("id", post)).setup().get();
		TextView content = (TextView) viewPost.findViewById(R.id.vp_content_no_image);
		await(() -> content.getText().toString().contains(NetworkConfig.FORGOT_PASSWORD));
		((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
		Intent link = shadowOf(viewPost).getNextStartedActivity();
		// The manifest resolves the link's intent to WebActivity.
		assertEquals(WebActivity.class.getName(), viewPost.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		assertEquals(NetworkConfig.FORGOT_PASSWORD, shadowOf(loaded(link.setClass(viewPost, WebActivity.class))).getLastLoadedUrl());

		// a link to another site opens in the browser, not in the app's page view
		WebActivity away = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("webactivity://http://elsewhere.example/page"))).setup().get();
		// A URL outside the app's pages is not loaded in the WebView. It is passed on in a new
		// intent, and the screen finishes.
		assertEquals(null, shadowOf((WebView) away.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals("http://elsewhere.example/page", shadowOf(away).getNextStartedActivity().getDataString());
		assertTrue(away.isFinishing());
	}

	/** The device's contacts: Ann and Cy have phone numbers (Cy two), Bob has none. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The contacts list gets three contacts. Any other query is answered as a phone lookup
			// for the contact id in args[0].
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
				c.addRow(new Object[] {"1", "Ann", "1"});
				c.addRow(new Object[] {"2", "Bob", "0"});
				c.addRow(new Object[] {"3", "Cy", "1"});
				return c;
			}
			// Ann's id gets one number, Cy's gets two, and Bob's gets none, so his cursor is
			// empty.
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			if (args[0].equals("1")) c.addRow(new Object[] {"555-0101"});
			if (args[0].equals("3")) {
				c.addRow(new Object[] {"555-0103"});
				c.addRow(new Object[] {"555-0199"});
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static int taggable(String token) {
		// p_taggable is 1 while tagging is allowed and 0 after "no" is chosen.
		return call("GET", "/settings", token).getAsJsonObject("privacy").get("p_taggable").getAsInt();
	}

	private static View row(ListView list, String text) {
		// Only laid-out children are searched, so a row scrolled off screen is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	/** The view under the activity's window that shows the text. */
	private static View view(Activity activity, String text) {
		// This walks the tree breadth-first by appending children as it goes. It matches the whole
		// text exactly, unlike byText's substring match.
		List<View> all = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
		for (int i = 0; i < all.size(); i++) {
			View v = all.get(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
			if (v instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) all.add(((ViewGroup) v).getChildAt(c));
		}
		throw new AssertionError("no view " + text);
	}

	/** The days, hours, minutes and seconds a contest row or leaderboard header shows, in seconds. */
	private static long secondsLeft(View contest) {
		List<String> t = texts(contest);
		int d = t.indexOf("d");
		// The numbers sit one before the "d" text and at +1, +3 and +5 after it. For example, 1,
		// 2, 3 and 4 give 86400 + 7200 + 180 + 4 = 93784.
		return Long.parseLong(t.get(d - 1)) * 86400 + Long.parseLong(t.get(d + 1)) * 3600 + Long.parseLong(t.get(d + 3)) * 60 + Long.parseLong(t.get(d + 5));
	}

	private static List<String> names(ListView board) {
		List<String> out = new ArrayList<>();
		// Header rows are skipped, so the list holds only leader names.
		for (int i = board.getHeaderViewsCount(); i < board.getCount(); i++) out.add(((LeaderboardItem) board.getItemAtPosition(i)).name);
		return out;
	}

	/**
	 * Drags the list down from its top, as a finger pulls to refresh. SwipeRefreshLayout calls its
	 * listener when its spinner's animation has been drawn, and Robolectric draws nothing: the
	 * listener is called here.
	 */
	private static void pull(View layout) throws Exception {
		float x = layout.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		// Ten moves of 60 pixels, 20 ms apart, drag from y 10 to 610, well past the distance that
		// triggers a refresh.
		for (int i = 1; i <= 10; i++) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 610, 0));
		// A release past that distance puts the layout into its refreshing state.
		assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
		// mListener is private, so it is read through reflection to call onRefresh directly.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	/** Opens the web screen with the intent its caller started and answers its WebView. */
	private static WebView loaded(Intent intent) {
		return (WebView) Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.web_view);
	}

	/** The page the backend replacement serves at a URL (with the auth header, if a token is given). */
	private static String page(String url, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (token != null) c.setRequestProperty("X-Spotlight-Auth", token);
		// Anything but 200 fails here, before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
