/*
 * Each test sets up server state through TestSupport's calls, opens a screen with Robolectric, and
 * waits with await for the asynchronous answers. Usernames end in a nanoTime-derived suffix, so
 * repeated runs register fresh accounts. List rows are found by their text among the laid-out
 * children, so their indexes only hold while the list stays scrolled where they were read. push
 * replays a receive broadcast through the manifest's receiver and then runs the service that
 * receiver started by hand, so each message is handled before the next assertion.
 */
package com.teltaria.spotlight;

import static com.teltaria.spotlight.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import co.vuid.spotlight.R;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The bell and the notification list, push messages and the device's push installation. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	@Test
	public void bellShowsUnseenAndTheListPagesMarksSeenOpensOnTapAndArchivesOnSwipe() {
		// nanoTime modulo 100000 gives a suffix from 0 to 99999, which keeps these names fresh
		// from run to run.
		String other = "bello" + System.nanoTime() % 100000;
		String token = signIn("bell" + System.nanoTime() % 100000), otherToken = register(other);
		photo(otherToken);
		int post = call("POST", "/post", token, "title", "Dusk").get("id").getAsInt();
		// Ten comments come from other accounts, the tenth from a third account registered here.
		// With the follow and the like below, the list is expected to reach 12 rows over two
		// pages.
		for (int i = 0; i < 10; i++) call("POST", "/post/" + post + "/comment", i == 9 ? register(other + "p") : otherToken, "comment", "Nice " + i);
		call("POST", "/user/" + id(token) + "/follow", otherToken);
		call("POST", "/post/" + post + "/like", otherToken);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View bell = home.findViewById(R.id.ab_icon_notification);
		// Robolectric records which resource each drawable was created from, so the bell's state
		// is read as the resource id of its background.
		await(() -> shadowOf(bell.getBackground()).getCreatedFromResId() == R.drawable.notification_alert);
		ListView list = openList(home);
		// Opening the list marks the notifications seen on the server, so the unseen count drops
		// to 0.
		assertEquals(0, call("GET", "/notifications/api/snotifications/unseen/count", token).get("count").getAsInt());
		assertEquals(10, list.getAdapter().getCount());
		assertReusedRowKeepsItsPlaceholder(list, R.id.notification_photo, o -> ((com.teltaria.models.Notification) o).getSrcImg());
		// a page lost to the network is asked for again at the next scroll to the end
		offline(() -> {
			// Offline, the scroll to the end asks for the second page, and that request fails with
			// the Network Error toast.
			list.setSelection(9);
			await(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
		});
		// Going back to the top and then to the end again makes the list reach its end a second
		// time, and it retries the lost page, taking the count from 10 to 12.
		list.setSelection(0);
		await(() -> list.getFirstVisiblePosition() == 0);
		list.setSelection(9);
		await(() -> list.getAdapter().getCount() == 12);
		list.setSelection(0);
		await(() -> list.getFirstVisiblePosition() == 0);
		// row returns a child index, which equals the adapter position here only because the list
		// is back at its top.
		int liked = row(list, other + " liked your post"), followed = row(list, other + " started following you");

		list.performItemClick(list.getChildAt(liked), liked, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(ViewPostActivity.class.getName(), open.getComponent().getClassName());
		// A like notification opens the post and passes its id as an int extra.
		assertEquals(post, open.getIntExtra("id", 0));
		list.performItemClick(list.getChildAt(followed), followed, 0);
		open = shadowOf(home).getNextStartedActivity();
		assertEquals(PublicProfileActivity.class.getName(), open.getComponent().getClassName());
		// A follow notification opens the follower's profile, passing the id as a string and type
		// "id" so it is read as an id.
		assertEquals(String.valueOf(id(otherToken)), open.getStringExtra("username"));
		assertEquals("id", open.getStringExtra("type"));

		// Swiping the follow row archives it, and the adapter drops from 12 to 11.
		swipe(list, followed);
		await(() -> list.getAdapter().getCount() == 11);
		bell.performClick();
		ListView again = openList(home);
		assertFalse(texts(again).contains(other + " started following you"));
		// The liked row was opened above and now has the white background, while comment rows that
		// were never opened keep the blue one.
		assertEquals(SpotlightApp.white, ((ColorDrawable) again.getChildAt(row(again, other + " liked your post")).getBackground()).getColor());
		assertEquals(SpotlightApp.notifBlue, ((ColorDrawable) again.getChildAt(row(again, other + " commented on your post")).getBackground()).getColor());
	}

	@Test
	public void aNewUserSeesNoNotificationsYet() {
		signIn("bellnew" + System.nanoTime() % 100000);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.ab_icon_notification).performClick();
		// The container is checked for null first, because findViewById finds nothing until the
		// empty state has been put on screen.
		await(() -> home.findViewById(R.id.no_notifications_container) != null
				&& home.findViewById(R.id.no_notifications_container).getVisibility() == View.VISIBLE);
		assertTrue(texts(home.findViewById(R.id.no_notifications_container)).contains("No notifications yet"));
	}

	@Test
	public void pushRefreshesTheBellOrPostsANotificationThatOpensThePostOrProfile() {
		String token = signIn("push" + System.nanoTime() % 100000);
		String otherToken = register("pusho" + System.nanoTime() % 100000);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View bell = home.findViewById(R.id.ab_icon_notification);
		await(() -> true);
		assertEquals(R.drawable.notification_circle, shadowOf(bell.getBackground()).getCreatedFromResId());
		call("POST", "/user/" + id(token) + "/follow", otherToken);

		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// A message whose text is "refresh" posts no system notification (the manager stays empty)
		// and only turns the bell to its alert state.
		push("text", "refresh");
		await(() -> shadowOf(bell.getBackground()).getCreatedFromResId() == R.drawable.notification_alert);
		assertEquals(0, shadowOf(nm).size());

		// Other messages post a notification under GcmIntentService.NOTIFICATION_ID, and the
		// action picks the target: "post" opens the post with messageFrom as an int id, "user"
		// opens the profile with messageFrom as the username, and "contest" opens the home screen.
		push("text", "Someone liked your post", "messageFrom", "42", "action", "post");
		Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Someone liked your post", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ViewPostActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(42, open.getIntExtra("id", 0));
		push("text", "Someone followed you", "messageFrom", "7", "action", "user");
		// Each push reuses the same notification id and replaces the previous one, so the
		// notification is fetched again after every push.
		open = shadowOf(shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent();
		assertEquals(PublicProfileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("7", open.getStringExtra("username"));
		push("text", "A contest starts today", "messageFrom", "3", "action", "contest");
		open = shadowOf(shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void theFirstScreenRegistersTheDeviceAndALoginLinksItsInstallation() {
		String me = "inst" + System.nanoTime() % 100000;
		String token = register(me);
		Context app = RuntimeEnvironment.getApplication();
		Activity intro = Robolectric.buildActivity(IntroActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// Opening the launcher screen gives the app an installation id. The server record for it
		// holds a device token but no userId before anyone logs in.
		await(() -> !SpotlightApp.getInstallationId().isEmpty());
		JsonObject installation = call("GET", "/notifications/api/installations/" + SpotlightApp.getInstallationId(), null);
		assertFalse(installation.get("deviceToken").getAsString().isEmpty());
		assertFalse(installation.has("userId"));

		intro.findViewById(R.id.intro_login).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.login_user)).setText(me);
		((EditText) login.findViewById(R.id.login_password)).setText("password1");
		login.findViewById(R.id.register_submit).performClick();
		// The wait ends when the login screen starts its next screen, and by then the same
		// installation record carries the user's id.
		await(() -> shadowOf(login).getNextStartedActivity() != null);
		installation = call("GET", "/notifications/api/installations/" + SpotlightApp.getInstallationId(), null);
		assertEquals(String.valueOf(id(token)), installation.get("userId").getAsString());
	}

	/** Taps the bell and waits for the list's rows. */
	private static ListView openList(Activity activity) {
		// The list view appears only after the bell is clicked and is filled asynchronously, so
		// the first wait is for the view and the second for its rows.
		activity.findViewById(R.id.ab_icon_notification).performClick();
		await(() -> activity.findViewById(R.id.swipe_list_view) != null);
		ListView list = (ListView) activity.findViewById(R.id.swipe_list_view);
		await(() -> list.getChildCount() > 0);
		return list;
	}

	/**
	 * Looks only through the laid-out children and returns a child index, not an adapter position.
	 * It throws if no visible row has the text.
	 */
	private static int row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) return i;
		}
		throw new AssertionError("no row " + text);
	}

	/** Drags a row sideways across most of the list, as a finger does. */
	private static void swipe(ListView list, int position) {
		View row = list.getChildAt(position);
		// The drag starts at 10% of the width and moves right by 8% per step, reaching 90% after
		// ten moves; the up event at 0.1 plus 0.8 of the width lands at the same 90%.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.1f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * list.getWidth() * 0.08f, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + list.getWidth() * 0.8f, y, 0));
	}

	/** A GCM message reaches the app: the receiver starts the service, which handles it as Android would. */
	private static void push(String... extras) {
		// The action and the package category match a GCM receive broadcast, so the receiver
		// declared in the manifest gets it.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("co.vuid.spotlight");
		// extras are read as key, value pairs, so they must come in an even count; an odd count
		// throws on the last key.
		for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(message);
		// Idling delivers the broadcast, and the receiver starts the service; Robolectric records
		// that start without running the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent is called directly on a created service, so the message is fully handled
		// before push returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
	}
}
