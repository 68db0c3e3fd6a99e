/*
 * Drives the screens for writing a post under Robolectric (the drawer, WritePostActivity,
 * MyAccountActivity's drafts, CameraActivity, CropActivity and the photo editor) against the HTTP
 * backend that TestSupport serves, checking toasts, started intents and the lists the server then
 * holds. Each test signs in first, and list() sends that token to read back posts or drafts. A
 * screen is followed by waiting with next() for the intent it starts, then opening that intent
 * with TestSupport.open. handBack feeds one screen's result to the screen that started it.
 * FrameCamera replaces Camera.takePicture so the camera tests get a real JPEG frame.
 */
package com.teltaria.spotlight;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.teltaria.spotlight.TestSupport.name;
import static com.teltaria.spotlight.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import co.vuid.spotlight.R;

import com.aviary.android.feather.FeatherActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teltaria.models.Draft;
import com.teltaria.views.CameraViewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Writing and publishing posts, drafts, and the camera, crop and editor steps of a post's picture. */
@RunWith(RobolectricTestRunner.class)
public class WritePostTest {

	@Test
	public void postWrittenFromTheDrawerIsPublishedAndShownOnHome() {
		// Two users are needed: the friend must exist on the server so the "@" mention in the
		// content can come back in the post's tags.
		String me = name("writer"), friend = name("friend");
		// The token is what list() later sends to read this user's own posts.
		String token = TestSupport.signIn(me);
		TestSupport.register(friend);
		HomeActivity home = open(HomeActivity.class, new Intent());
		// Opening the drawer and waiting for slide() lets the item click land on laid-out rows.
		// Sliding again after the click lets the drawer finish before next() looks for the started
		// screen.
		home.findViewById(R.id.ab_nav_button).performClick();
		slide(home);
		ListView nav = (ListView) home.findViewById(R.id.nav_list_view_top);
		// Position 1 of the drawer's top list is the entry that starts WritePostActivity, as the
		// next() wait below requires.
		nav.performItemClick(nav.getChildAt(1), 1, 1);
		slide(home);
		WritePostActivity write = open(WritePostActivity.class, next(home, WritePostActivity.class));

		type(write, R.id.write_post_title, "Sunset walk");
		type(write, R.id.write_post_content, "Golden hour #sunset with @" + friend);
		type(write, R.id.write_post_location, "Brighton");
		write.findViewById(R.id.write_post_publish).performClick();
		// A new user's first post of the day leaves 4 of the 5 daily posts; the quota test below
		// fills it with exactly five.
		TestSupport.await(() -> "You have 4 posts remaining today.".equals(ShadowToast.getTextOfLatestToast()));
		HomeActivity feeds = open(HomeActivity.class, next(write, HomeActivity.class));
		// The post is looked for under the "Everyone" feed, so this tab is selected first.
		click(feeds, "Everyone");
		TestSupport.await(() -> TestSupport.texts(feeds.getWindow().getDecorView()).contains("Sunset walk"));

		// The server parsed the typed text: "#sunset" becomes the hashtag "sunset" and "@friend"
		// becomes a tag holding the bare username.
		JsonObject post = list("/profile/posts", token).get(0).getAsJsonObject();
		assertEquals("Brighton", post.get("location").getAsString());
		assertEquals("[\"sunset\"]", post.get("hashtags").toString());
		assertEquals("[\"" + friend + "\"]", post.get("tags").toString());
	}

	@Test
	public void draftIsSavedOpenedUpdatedPublishedAndDeleted() {
		String token = TestSupport.signIn(name("drafter"));
		WritePostActivity write = open(WritePostActivity.class, new Intent());
		type(write, R.id.write_post_title, "Beach day");
		type(write, R.id.write_post_content, "Waves #sea");
		type(write, R.id.write_post_location, "Hove");
		((Switch) write.findViewById(R.id.write_post_anonymous)).setChecked(true);
		click(write, "Save draft");
		TestSupport.await(() -> "Draft saved".equals(ShadowToast.getTextOfLatestToast()));
		// Saving a draft closes the editor rather than leaving it open.
		assertTrue(write.isFinishing());

		MyAccountActivity account = open(MyAccountActivity.class, new Intent());
		account.findViewById(R.id.profile_drafts_button).performClick();
		ListView drafts = (ListView) account.findViewById(R.id.my_account_listview);
		row(drafts, "Beach day").performClick();
		Intent open = next(account, WritePostActivity.class);
		write = open(WritePostActivity.class, open);
		// The drafts row opens the editor with the draft as a Parcelable under "DRAFT"; its id is
		// what the direct server call below updates.
		int id = ((Draft) open.getParcelableExtra("DRAFT")).getId();
		assertEquals("Waves #sea", ((EditText) write.findViewById(R.id.write_post_content)).getText().toString());
		// another device moves the draft meanwhile: the update sends only the title, which changed here
		TestSupport.call("PUT", "/draft/" + id, token, "location", "Worthing");
		type(write, R.id.write_post_title, "Beach evening");
		// The adapter in place now is kept so that a later change of adapter shows the drafts list
		// was reloaded.
		Object list = drafts.getAdapter();
		click(write, "Save draft");
		TestSupport.await(() -> "Draft updated".equals(ShadowToast.getTextOfLatestToast()));
		// the My Account screen that is still listening re-selects its Drafts tab
		TestSupport.await(() -> list != drafts.getAdapter());
		Intent refreshed = next(write, MyAccountActivity.class);
		// After an update, the editor starts My Account with SHOW_DRAFTS set, so that screen opens
		// on its Drafts tab.
		assertTrue(refreshed.getBooleanExtra("SHOW_DRAFTS", false));
		account = open(MyAccountActivity.class, refreshed);
		ListView shown = (ListView) account.findViewById(R.id.my_account_listview);
		JsonObject draft = list("/profile/drafts", token).get(0).getAsJsonObject();
		assertEquals("Beach evening", draft.get("title").getAsString());
		// "Worthing" surviving the save shows the location field was left out of the update.
		assertEquals("Worthing", draft.get("location").getAsString());

		row(shown, "Beach evening").performClick();
		write = open(WritePostActivity.class, next(account, WritePostActivity.class));
		write.findViewById(R.id.write_post_publish).performClick();
		TestSupport.await(() -> "You have 4 posts remaining today.".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject post = list("/profile/posts", token).get(0).getAsJsonObject();
		assertEquals("Beach evening", post.get("title").getAsString());
		assertEquals("Worthing", post.get("location").getAsString());
		assertEquals("[\"sea\"]", post.get("hashtags").toString());
		// The anonymous flag came from the draft, since this second editor never touched the
		// switch.
		assertEquals("Anonymous", post.get("username").getAsString());
		// the published draft is gone, from the server and from the Drafts tab
		TestSupport.await(() -> list("/profile/drafts", token).size() == 0);
		// A second draft is made on the server directly ("anonymous" 0), giving the long-press
		// delete below a row to act on.
		TestSupport.call("POST", "/draft", token, "title", "Beach night", "anonymous", "0");
		// SHOW_DRAFTS opens My Account straight on the Drafts tab, without the button click used
		// earlier.
		account = open(MyAccountActivity.class, new Intent().putExtra("SHOW_DRAFTS", true));
		ListView left = (ListView) account.findViewById(R.id.my_account_listview);
		View night = row(left, "Beach night");
		assertFalse(TestSupport.texts(left).contains("Beach evening"));

		// held and let go: the long press asks to delete, and the release opens no editor
		shadowOf(account).clearNextStartedActivities();
		long t = SystemClock.uptimeMillis();
		night.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Idling past the tap timeout plus the long-press timeout, with 100 ms to spare, lets the
		// long press fire before the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		night.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(account).getNextStartedActivity());
		// Item 0 of the dialog that the long press raised deletes the draft. The two waits check
		// the server and then the list on screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.await(() -> list("/profile/drafts", token).size() == 0);
		TestSupport.await(() -> !TestSupport.texts(left).contains("Beach night"));
	}

	@Test
	public void unchangedDraftIsLeftWithoutSendingIt() {
		String token = TestSupport.signIn(name("keeper"));
		// The draft is created with every field the editor shows, including an empty location, so
		// opening it fills the form with exactly what the server holds.
		TestSupport.call("POST", "/draft", token, "title", "Same", "content", "Nothing new #here", "location", "", "anonymous", "0", "hashtags", "here");
		Draft draft = new Gson().fromJson(list("/profile/drafts", token).get(0), Draft.class);
		// The Gson-parsed Draft is passed as the "DRAFT" extra, as the My Account row does when it
		// opens a draft.
		WritePostActivity write = open(WritePostActivity.class, new Intent().putExtra("DRAFT", draft));
		click(write, "Save draft");
		assertTrue(write.isFinishing());
		// AsyncTasks run one after another: once this one has answered, any update sent before it has too
		boolean[] done = {false};
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) { return null; }
			protected void onPostExecute(Void none) { done[0] = true; }
		}.execute();
		TestSupport.await(() -> done[0]);
		// Without an update, no My Account refresh is started and no "Draft updated" toast
		// appears.
		assertNull(shadowOf(write).getNextStartedActivity());
		assertFalse("Draft updated".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void draftTextsBeyondLatinReachTheServerAsTyped() throws Exception {
		String token = TestSupport.signIn(name("kyoto"));
		// This file is handed to the editor as if the photo editor had returned it, so no camera
		// is needed.
		File picture = TestSupport.picture("edited.jpg", 0xff000000);
		Intent edited = new Intent().setData(Uri.fromFile(picture)); // the photo editor's answer (EDIT_PICTURE is 3)
		// a new draft with a picture goes up in parts
		WritePostActivity write = open(WritePostActivity.class, new Intent());
		type(write, R.id.write_post_title, "Ночь в Киото");
		// Giving the editor's result straight to onActivityResult attaches the picture to this new
		// draft.
		write.onActivityResult(3, Activity.RESULT_OK, edited);
		click(write, "Save draft");
		TestSupport.await(() -> "Draft saved".equals(ShadowToast.getTextOfLatestToast()));
		// The Cyrillic title coming back unchanged shows that text sent in the multipart upload
		// survives as UTF-8.
		assertEquals("Ночь в Киото", list("/profile/drafts", token).get(0).getAsJsonObject().get("title").getAsString());

		// its update goes as a form, or in parts again with a new picture
		String[] places = {"東京", "Αθήνα"};
		// On the first pass only the location changes. On the second pass a new picture is
		// attached too, so the update also carries the picture.
		for (int i = 0; i < places.length; i++) {
			Draft draft = new Gson().fromJson(list("/profile/drafts", token).get(0), Draft.class);
			write = open(WritePostActivity.class, new Intent().putExtra("DRAFT", draft));
			type(write, R.id.write_post_location, places[i]);
			if (i == 1) write.onActivityResult(3, Activity.RESULT_OK, edited);
			// Without this reset, the second pass would find the first pass's "Draft updated"
			// toast and stop waiting too early.
			ShadowToast.reset();
			click(write, "Save draft");
			TestSupport.await(() -> "Draft updated".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(places[i], list("/profile/drafts", token).get(0).getAsJsonObject().get("location").getAsString());
		}
	}

	@Test
	public void publishingIsRefusedWithoutTitleAndOverTheDailyQuota() {
		String token = TestSupport.signIn(name("busy"));
		WritePostActivity write = open(WritePostActivity.class, new Intent());
		type(write, R.id.write_post_content, "No title here");
		write.findViewById(R.id.write_post_publish).performClick();
		TestSupport.await(() -> "Check Necessary Fields".equals(ShadowToast.getTextOfLatestToast()));
		// A post with no title is refused before anything is sent, and the editor stays open.
		assertFalse(write.isFinishing());

		// Five posts made through the API use up the day's quota, so the editor opened next shows
		// the quota message and disables publishing.
		for (int i = 0; i < 5; i++) TestSupport.call("POST", "/post", token, "title", "Post " + i, "anonymous", "0");
		WritePostActivity full = open(WritePostActivity.class, new Intent());
		TestSupport.await(() -> TestSupport.texts(full.getWindow().getDecorView()).contains("You've reached your post quota for the day."));
		assertFalse(full.findViewById(R.id.write_post_publish).isEnabled());
	}

	/**
	 * The camera's sensor: a shot hands the picture callback a real 1280x960 JPEG frame once it is
	 * taken; until then the camera refuses another shot, as Android's does.
	 */
	@Implements(Camera.class)
	public static class FrameCamera extends ShadowCamera {
		/**
		 * The Camera being shadowed, handed back to the picture callback as the camera that took
		 * the shot.
		 */
		@RealObject Camera real;
		/**
		 * True from a takePicture call until its posted callback runs. A second takePicture in
		 * that window throws.
		 */
		private boolean shooting;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (shooting) throw new RuntimeException("takePicture failed");
			shooting = true;
			Bitmap frame = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.rgb(200, 120, 40));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The picture is delivered later on the main looper, as a real capture would be. The
			// flag is cleared first, so the callback itself may shoot again.
			new Handler(Looper.getMainLooper()).post(() -> {
				shooting = false;
				jpeg.onPictureTaken(out.toByteArray(), real);
			});
		}
	}

	@Test
	@Config(shadows = FrameCamera.class)
	public void pictureIsTakenCroppedEditedAndPublished() {
		String token = TestSupport.signIn(name("shooter"));
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Both features are switched on so the camera screen offers a camera and a flash button.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		for (int facing = 0; facing < 2; facing++) { // camera 0 faces back, camera 1 front
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			info.orientation = 90;
			// Each CameraInfo is registered under its own id, so the front camera is id 1, which
			// the switch below must open.
			ShadowCamera.addCameraInfo(facing, info);
		}
		WritePostActivity write = open(WritePostActivity.class, new Intent());
		type(write, R.id.write_post_title, "Orange wall");
		// "Picture" shows the picker grid; its first cell starts CameraActivity.
		click(write, "Picture");
		GridView picker = (GridView) write.findViewById(R.id.write_post_picker);
		TestSupport.await(() -> picker.getChildCount() > 0);
		picker.getChildAt(0).performClick();

		Intent shoot = next(write, CameraActivity.class);
		CameraActivity camera = open(CameraActivity.class, shoot);
		ViewGroup screen = (ViewGroup) camera.findViewById(R.id.camera_preview);
		CameraViewer preview = (CameraViewer) screen.getChildAt(0);
		// A surface change of 480x640 is what starts the preview on the first camera.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 640);
		assertTrue(shadowOf(preview.getCam()).isPreviewing());
		// The top button switches cameras; the last opened id being 1 shows the front camera was
		// chosen.
		camera.findViewById(R.id.camera_top_button).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.camera_bottom_button).performClick();
		assertEquals("Flash on", ShadowToast.getTextOfLatestToast());
		// The viewer is fetched again from the preview container rather than reusing preview, so
		// the check reads the camera in use after the switch.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, ((CameraViewer) screen.getChildAt(0)).getCam().getParameters().getFlashMode());
		Camera.Parameters front = ((CameraViewer) screen.getChildAt(0)).getCam().getParameters();
		shadowOf(front).setSupportedFlashModes(); // a front camera with no flash of its own is left alone
		camera.findViewById(R.id.camera_bottom_button).performClick();
		// With no supported flash modes, pressing the flash button leaves the mode null.
		assertNull(front.getFlashMode());
		camera.findViewById(R.id.camera_middle_button).performClick();
		camera.findViewById(R.id.camera_middle_button).performClick(); // tapped again before the picture came
		TestSupport.await(camera::isFinishing);
		// The camera's result goes back to the editor, which then starts the crop screen with it.
		Intent cropping = handBack(write, shoot, camera, CropActivity.class);

		CropActivity crop = open(CropActivity.class, cropping);
		crop.executeCrop(null);
		TestSupport.await(crop::isFinishing);
		Intent editing = handBack(write, cropping, crop, FeatherActivity.class);
		Activity editor = open(FeatherActivity.class, editing);
		// The editor's result is the last step, so null asks handBack for no next screen.
		handBack(write, editing, editor, null);
		assertNotNull(((ImageView) write.findViewById(R.id.write_post_preview)).getDrawable());

		write.findViewById(R.id.write_post_publish).performClick();
		TestSupport.await(() -> "You have 4 posts remaining today.".equals(ShadowToast.getTextOfLatestToast()));
		next(write, HomeActivity.class);
		JsonObject post = list("/profile/posts", token).get(0).getAsJsonObject();
		assertEquals("Orange wall", post.get("title").getAsString());
		// FrameCamera's frame is 1280x960, a 4:3 shape. The 1:1 ratio shows it was the cropped
		// picture that reached the post.
		JsonObject ratio = post.getAsJsonArray("media").get(0).getAsJsonObject().getAsJsonObject("aspect_ratio");
		assertEquals(1, ratio.get("x").getAsInt());
		assertEquals(1, ratio.get("y").getAsInt());
	}

	@Test
	@Config(shadows = FrameCamera.class)
	public void aPhoneWithOnlyABackCameraShowsNoneWhenSwitchedAndItsFlashButtonDoesNothing() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraActivity camera = open(CameraActivity.class, new Intent());
		camera.findViewById(R.id.camera_top_button).performClick();
		// The switch leaves the viewer without a camera (getCam gives null) instead of reopening
		// the back one.
		assertNull(((CameraViewer) ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0)).getCam());
		camera.findViewById(R.id.camera_bottom_button).performClick();
		// The flash button then does nothing and, in particular, does not close the screen.
		assertFalse(camera.isFinishing());
	}

	/** The drawer slides as frames are drawn, which Robolectric doesn't do: draw them. */
	private static void slide(Activity a) {
		View drawer = a.findViewById(R.id.drawer_layout);
		// 50 rounds of 20 ms give the drawer a second of frames; computeScroll advances its slide
		// on each one.
		for (int i = 0; i < 50; i++) {
			drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Gives the finished screen's result to the one that asked for it; answers what that one starts next. */
	private static Intent handBack(Activity to, Intent request, Activity from, Class<?> nextScreen) {
		// receiveResult delivers the result to the requesting screen's onActivityResult under the
		// request code of the intent that started the finished screen.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		return nextScreen == null ? null : next(to, nextScreen);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * findViewsWithText matches text case-insensitively as a substring, so the first view whose
	 * text contains the label is clicked. If nothing matches, get(0) throws and the test fails.
	 */
	private static void click(Activity a, String label) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Waits for the screen to start the given one, and answers its intent. */
	private static Intent next(Activity a, Class<?> screen) {
		// Intents started for other screens are taken off the queue and dropped, so an earlier,
		// unrelated start can't block the wait.
		TestSupport.await(() -> {
			Intent i = shadowOf(a).peekNextStartedActivity();
			if (i != null && !i.getComponent().getClassName().equals(screen.getName())) shadowOf(a).getNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(screen.getName());
		});
		// The matching intent is consumed here, so a later next() on the same screen waits for a
		// new start.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Waits for the list row that shows the text. */
	private static View row(ListView list, String text) {
		View[] found = {null};
		TestSupport.await(() -> {
			// Only rows that are laid out as children are searched. If several rows show the text,
			// the last one found wins.
			for (int i = 0; i < list.getChildCount(); i++) {
				if (TestSupport.texts(list.getChildAt(i)).contains(text)) found[0] = list.getChildAt(i);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** A list the backend replacement holds for the user. */
	private static JsonArray list(String path, String token) {
		try {
			// Every list is read with an empty POST; the X-Spotlight-Auth header names the user,
			// and the answer's "data" array is the list.
			HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.backend().url() + path).openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("X-Spotlight-Auth", token);
			c.setDoOutput(true);
			c.getOutputStream().close();
			return new Gson().fromJson(new InputStreamReader(c.getInputStream(), UTF_8), JsonObject.class).getAsJsonArray("data");
		} catch (IOException e) {
			// A failed request fails the test instead of requiring callers to handle IOException.
			throw new AssertionError(e);
		}
	}
}
