/*
 * Drives the account screens end to end against the backend replacement that TestSupport.backend
 * provides: logging in from the intro screen, registering with a picture and a phone code, the
 * phone sign-up on Welcome, logging in on Welcome, and logging out. Each test fills fields with
 * type, clicks views, and opens each newly started activity with follow. It waits with await
 * because the app's Volley answers arrive asynchronously. The session is checked in the default
 * shared preferences, in SpotlightApp.AuthToken, and on the server through call. Usernames get a
 * nanoTime suffix so they stay distinct on the shared backend.
 */
package com.teltaria.spotlight;

import static com.teltaria.spotlight.TestSupport.await;
import static com.teltaria.spotlight.TestSupport.backend;
import static com.teltaria.spotlight.TestSupport.call;
import static com.teltaria.spotlight.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.aviary.android.feather.FeatherActivity;
import com.google.gson.JsonObject;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.util.Constants;
import com.teltaria.volleyhelper.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs: log in, register with its phone step, the phone sign-up, log in on Welcome, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Counts every request the shared queue finishes, whether it succeeded or failed. A test reads
	 * it before an action and waits for it to grow, because a refused login starts no activity
	 * that could be awaited instead.
	 */
	private final AtomicInteger answered = new AtomicInteger();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		backend();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Volley calls this listener once per finished request on the queue the application
		// created. This is what lets answered track the app's own traffic.
		RequestManager.getRequestQueue().addRequestFinishedListener(r -> answered.incrementAndGet());
	}

	@Test
	public void logInFromIntroStoresTheSessionWhichARelaunchRestores() {
		// nanoTime modulo 100000 gives a suffix of at most five digits, e.g. "login4217".
		String me = "login" + System.nanoTime() % 100000;
		TestSupport.register(me);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		intro.findViewById(R.id.intro_login).performClick();
		LoginActivity login = follow(intro, LoginActivity.class);

		// a wrong password: the server refuses, NetworkErrorListener shows nothing for a 403
		type(login, R.id.login_user, me);
		type(login, R.id.login_password, "password2");
		// Reading the counter before the click ties the wait below to this login's answer rather
		// than to an earlier request.
		int before = answered.get();
		login.findViewById(R.id.register_submit).performClick();
		await(() -> answered.get() > before);
		// A refused login starts nothing, shows no toast, stores no token, and brings the submit
		// button back so the user can try again.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("SPOTLIGHT.TOKEN"));
		assertEquals(View.VISIBLE, login.findViewById(R.id.register_submit).getVisibility());

		// byText takes the first view whose text contains the string, ignoring case, as
		// findViewsWithText matches.
		byText(login, "Forgot your password?").performClick();
		WebActivity web = follow(login, WebActivity.class);
		assertEquals(NetworkConfig.FORGOT_PASSWORD, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

		// The second attempt starts again from the intro screen on a fresh LoginActivity.
		intro.findViewById(R.id.intro_login).performClick();
		LoginActivity again = follow(intro, LoginActivity.class);
		type(again, R.id.login_user, me);
		type(again, R.id.login_password, "password1");
		again.findViewById(R.id.register_submit).performClick();
		// Waiting for the start first matters: follow reads the started intent at once and would
		// find nothing before the answer arrives.
		awaitStart(again);
		follow(again, HomeActivity.class);
		String token = prefs.getString("SPOTLIGHT.TOKEN", "");
		assertEquals(token, SpotlightApp.AuthToken);
		assertEquals(me, prefs.getString("username", ""));
		// Asking the server for the profile with the stored token proves the token is a live
		// session for this user.
		assertEquals(me, call("GET", "/profile", token).getAsJsonObject("user").get("username").getAsString());

		// a new process starts with no token in memory; the Application restores it
		SpotlightApp.AuthToken = "";
		// Running the Application's onCreate again repeats its startup, which has to read the
		// stored token back into memory.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(token, SpotlightApp.AuthToken);
	}

	@Test
	public void registerChecksTheFieldsTakesAPictureThenVerifiesThePhoneAndSignsIn() throws Exception {
		// The taken name gets its own suffix and is registered first, so the form's username check
		// has a known clash.
		String taken = "taken" + System.nanoTime() % 100000, me = "reg" + System.nanoTime() % 100000, phone = phone();
		TestSupport.register(taken);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		intro.findViewById(R.id.intro_register).performClick();
		// The controller is kept so the test can later drive the activity through pause, stop,
		// restart and resume.
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
		RegisterActivity reg = screen.get();
		TextView submit = (TextView) reg.findViewById(R.id.register_submit);

		type(reg, R.id.register_username, taken);
		// The "taken" message comes from an asynchronous server check, hence the wait. Meanwhile
		// the submit button is not clickable.
		await(() -> text(reg, R.id.register_username_error).equals("username is taken"));
		assertFalse(submit.isClickable());
		type(reg, R.id.register_username, me);
		type(reg, R.id.register_email, taken + "@example.com");
		type(reg, R.id.register_password, "password1");
		type(reg, R.id.register_password_confirm, "password2");
		// The mismatch message appears with no wait, so the password comparison is done on the
		// device as the text changes.
		assertEquals("passwords do not match", text(reg, R.id.register_password_confirm_error));
		type(reg, R.id.register_password_confirm, "password1");
		// This is awaited because the new username's check is answered asynchronously.
		await(submit::isClickable);
		// a password changed after its confirmation no longer matches it
		type(reg, R.id.register_password, "password3");
		assertFalse(submit.isClickable());
		assertEquals("passwords do not match", text(reg, R.id.register_password_confirm_error));
		// Retyping both fields restores the match, and the button is clickable again at once.
		type(reg, R.id.register_password, "password1");
		type(reg, R.id.register_password_confirm, "password1");
		assertTrue(submit.isClickable());

		// the picture: picked from the gallery, cropped, then through the editor
		File picture = new File(reg.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Gallery reads this static path on every query, so it has to be set before the pick
		// result is handled.
		Gallery.path = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		reg.findViewById(R.id.register_image).performClick();
		Intent pick = shadowOf(reg).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Results are fed back by hand with receiveResult, and the pick's own intent identifies
		// which request the result answers.
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// Peeking leaves the crop intent queued for follow while keeping it to match the crop's
		// result to its request.
		Intent cropping = shadowOf(reg).peekNextStartedActivity();
		CropActivity crop = follow(reg, CropActivity.class);
		byText(crop, "Done").performClick();
		// "Done" finishes the crop screen asynchronously, so its result is read only once it is
		// finishing.
		await(crop::isFinishing);
		shadowOf(reg).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		Intent editing = shadowOf(reg).peekNextStartedActivity();
		FeatherActivity editor = follow(reg, FeatherActivity.class);
		shadowOf(reg).receiveResult(editing, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// Once the edited picture arrives, the placeholder text is cleared and the image view
		// holds a bitmap.
		assertEquals("", text(reg, R.id.register_image_text));
		assertTrue(((ImageView) reg.findViewById(R.id.register_image)).getDrawable() instanceof BitmapDrawable);

		// an email already registered: the server refuses the account and the button comes back
		submit.performClick();
		// The first submit reuses the taken account's email. When the server refuses, the button
		// becomes visible again.
		await(() -> submit.getVisibility() == View.VISIBLE);
		type(reg, R.id.register_email, me + "@example.com");
		submit.performClick();
		// With a fresh email the account is created. The next line confirms that the username is
		// no longer available on the server.
		await(() -> reg.findViewById(R.id.register_cancel).getVisibility() == View.VISIBLE);
		assertFalse(call("GET", "/profile/username/" + me, null).get("available").getAsBoolean());

		// the phone step: a code is texted, "resend" texts a new one, which signs the user in
		type(reg, R.id.register_phone_number, phone);
		submit.performClick();
		// The backend records the last code texted to each number. It is null until one is sent.
		await(() -> backend().lastCode(phone) != null);
		String first = backend().lastCode(phone);
		reg.findViewById(R.id.register_resend).performClick();
		// A code different from the first one proves that "resend" made the server issue a new
		// code.
		await(() -> !first.equals(backend().lastCode(phone)));
		// a code sent as the user leaves: its answer is dropped and the button is back on return
		type(reg, R.id.register_verify, backend().lastCode(phone).equals("000000") ? "111111" : "000000");
		submit.performClick();
		// The lifecycle round trip happens while that code's check is pending. Afterwards the
		// button must be visible, not stuck hidden.
		screen.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, submit.getVisibility());
		type(reg, R.id.register_verify, backend().lastCode(phone));
		submit.performClick();
		awaitStart(reg);
		follow(reg, HomeActivity.class);
		assertEquals(me, prefs.getString("username", ""));
		assertEquals(SpotlightApp.AuthToken, prefs.getString("SPOTLIGHT.TOKEN", ""));
		JsonObject user = call("GET", "/profile", SpotlightApp.AuthToken).getAsJsonObject("user");
		assertEquals(me, user.get("username").getAsString());
		// The server gives the new account a positive vuid once it is verified.
		assertTrue(user.get("vuid").getAsInt() > 0);
		// the picked picture, as the editor handed it back, is the new account's profile picture
		await(() -> !call("GET", "/profile", SpotlightApp.AuthToken).getAsJsonObject("user").get("user_img").getAsString().isEmpty());
		String img = call("GET", "/profile", SpotlightApp.AuthToken).getAsJsonObject("user").get("user_img").getAsString();
		try (InputStream in = new URL(img).openStream()) {
			// The served image must equal, byte for byte, the file the editor's result points at.
			assertArrayEquals(Files.readAllBytes(new File(shadowOf(editor).getResultIntent().getData().getPath()).toPath()), in.readAllBytes());
		}
	}

	@Test
	public void phoneSignUpVerifiesCreatesTheProfileAndResumesWhereItStopped() {
		String phone = phone(), taken = "taken" + System.nanoTime() % 100000, me = "phone" + System.nanoTime() % 100000;
		TestSupport.register(taken);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.get_started).performClick();
		type(welcome, R.id.signup_phone, phone);
		type(welcome, R.id.signup_pass, "Secret12");
		welcome.findViewById(R.id.signup_login_submit).performClick();
		// Submitting starts the verify screen. Its vToken extra equals the "RegisterSuccess"
		// preference, which is the saved progress; the "?" default keeps a missing key from
		// passing as a match.
		awaitStart(welcome);
		assertEquals(prefs.getString("RegisterSuccess", "?"), shadowOf(welcome).getNextStartedActivity().getStringExtra("vToken"));

		// reopened, Welcome resumes at the code
		VerifyActivity verify = follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), VerifyActivity.class);
		// Reading the code only now works because the first Welcome's submit already had it
		// texted.
		String first = backend().lastCode(phone);
		type(verify, R.id.verify_code, first.equals("000000") ? "111111" : "000000");
		byText(verify, "Verify").performClick();
		// A wrong code is reported in a toast and leaves the user on the verify screen.
		await(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
		byText(verify, "Send a new code").performClick();
		await(() -> "A new code is on its way".equals(ShadowToast.getTextOfLatestToast()));
		assertNotEquals(first, backend().lastCode(phone));
		type(verify, R.id.verify_code, backend().lastCode(phone));
		byText(verify, "Verify").performClick();
		awaitStart(verify);
		assertEquals(CreateProfActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
		// Verifying clears the "RegisterSuccess" mark, so a later Welcome no longer resumes at the
		// code.
		assertFalse(prefs.contains("RegisterSuccess"));

		// reopened, Welcome resumes at the profile
		CreateProfActivity prof = follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), CreateProfActivity.class);
		// Save stays disabled until the screen is ready, so the test waits for it before typing.
		await(() -> prof.findViewById(R.id.create_prof_save).isEnabled());
		type(prof, R.id.create_prof_username, taken);
		type(prof, R.id.create_prof_email, me + "@example.com");
		prof.findViewById(R.id.create_prof_save).performClick();
		// A taken username on this screen is reported in a toast.
		await(() -> "username is taken".equals(ShadowToast.getTextOfLatestToast()));
		type(prof, R.id.create_prof_username, me);
		prof.findViewById(R.id.create_prof_save).performClick();
		awaitStart(prof);
		follow(prof, HomeActivity.class);
		// Saving the profile clears "VerifySuccess", so a later Welcome does not resume at the
		// profile.
		assertFalse(prefs.contains("VerifySuccess"));
		String token = prefs.getString("SPOTLIGHT.TOKEN", "");
		assertEquals(token, SpotlightApp.AuthToken);
		// The username change reaches the server asynchronously, so the profile is polled until it
		// shows the new name.
		await(() -> me.equals(call("GET", "/profile", token).getAsJsonObject("user").get("username").getAsString()));
		assertEquals(me + "@example.com", call("GET", "/profile", token).getAsJsonObject("user").get("email").getAsString());
		assertEquals(me, prefs.getString("username", ""));
	}

	@Test
	public void logInOnWelcomeStoresTheTokenUserIdAndUsername() {
		String me = "welcome" + System.nanoTime() % 100000;
		// The account is created directly on the backend, with the password stored in the form
		// Constants.hashPassword gives it. The returned id is what the app must save as USER_ID.
		int id = call("POST", "/user", null, "username", me, "email", me + "@example.com", "password", Constants.hashPassword("Secret12")).get("id").getAsInt();
		ActivityController<WelcomeActivity> screen = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity welcome = screen.get();
		welcome.findViewById(R.id.already_have_account).performClick();
		type(welcome, R.id.login_email_vuid, me + "@example.com");
		type(welcome, R.id.login_pass, "Secret12");
		// left before the answer came, the screen lets the user log in again on return
		welcome.findViewById(R.id.signup_login_submit).performClick();
		// The round trip runs before any answer is handled. Afterwards no progress dialog is
		// showing, and the second submit is the one that logs in.
		screen.pause().stop().restart().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		welcome.findViewById(R.id.signup_login_submit).performClick();
		awaitStart(welcome);
		follow(welcome, HomeActivity.class);
		assertEquals(id, prefs.getInt("USER_ID", -1));
		assertEquals(me, prefs.getString("username", ""));
		assertEquals(SpotlightApp.AuthToken, prefs.getString("SPOTLIGHT.TOKEN", ""));
		assertEquals(me, call("GET", "/profile", SpotlightApp.AuthToken).getAsJsonObject("user").get("username").getAsString());
	}

	@Test
	public void logOutFromSettingsOrOnA401EndsTheSession() {
		// signIn leaves a stored session, whose USER_ID is read next to check the installation
		// record.
		TestSupport.signIn("logout" + System.nanoTime() % 100000);
		int id = prefs.getInt("USER_ID", -1);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		byText(settings, "Log out").performClick();
		loggedOut(settings);
		// The installation id is filled asynchronously, and the lookup below needs it.
		await(() -> !SpotlightApp.getInstallationId().isEmpty());
		JsonObject installation = call("GET", "/notifications/api/installations/" + SpotlightApp.getInstallationId(), null);
		// Logging out marks this device's notification installation inactive and keeps the user id
		// it belonged to.
		assertEquals("Inactive", installation.get("status").getAsString());
		assertEquals(String.valueOf(id), installation.get("userId").getAsString());

		// a session the server doesn't know: the 401 logs out
		prefs.edit().putString("SPOTLIGHT.TOKEN", "stale").commit();
		SpotlightApp.AuthToken = "stale";
		SettingsActivity stale = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The screen's first request carries the stale token. The server answers 401, which shows
		// the toast and starts Welcome.
		awaitStart(stale);
		assertEquals("Unauthorized access", ShadowToast.getTextOfLatestToast());
		loggedOut(stale);
	}

	/**
	 * A logout must start Welcome with the "logout" extra, finish the screen, clear the in-memory
	 * token, and remove all three session keys.
	 */
	private void loggedOut(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("logout", false));
		assertTrue(from.isFinishing());
		assertEquals("", SpotlightApp.AuthToken);
		assertFalse(prefs.contains("SPOTLIGHT.TOKEN") || prefs.contains("username") || prefs.contains("USER_ID"));
	}

	/**
	 * Peeking leaves the intent in place for follow or getNextStartedActivity to take.
	 */
	private static void awaitStart(Activity a) {
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
	}

	/** Opens the activity the given one started last, as the system would. */
	private static <T extends Activity> T follow(Activity from, Class<T> next) {
		// getNextStartedActivity removes the intent from the queue, so each started activity is
		// followed once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		// Building with the started intent passes its extras, such as vToken or the picture uri,
		// to the new activity.
		return Robolectric.buildActivity(next, intent).setup().get();
	}

	private static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	private static View byText(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// If no view matches, get(0) throws IndexOutOfBoundsException, which fails the test.
		return found.get(0);
	}

	private static String phone() {
		// Gives "55" plus eight digits from the microsecond clock modulo 10^8, zero padded. For
		// example, 12345 gives "5500012345".
		return String.format("55%08d", System.nanoTime() / 1000 % 100000000);
	}

	/** The phone's gallery, holding one picture. */
	public static class Gallery extends ContentProvider {
		/**
		 * This is static because Robolectric instantiates the provider itself. The test sets it
		 * before the pick is handled.
		 */
		static String path;

		@Override
		public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query, whatever its uri or selection, answers one row whose DATA column is the
			// path.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}

		@Override
		public String getType(Uri uri) { return "image/jpeg"; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
