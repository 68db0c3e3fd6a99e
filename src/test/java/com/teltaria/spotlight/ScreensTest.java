/*
 * Opens each listed activity under Robolectric with the intent extras it reads, and checks that a
 * view of its layout is found. Setup comes first: a user is signed in through TestSupport, which
 * stores the token and user id in shared preferences. A post is then created on the backend
 * replacement for ViewPostActivity, a JPEG is written for CropActivity, and the camera feature is
 * marked present. Each screen then goes through opens, which builds it, runs the main looper and
 * asserts.
 */
package com.teltaria.spotlight;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import co.vuid.spotlight.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every activity of the manifest opens, with the extras its callers give it, on its own layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyActivityOpensOnItsOwnLayout() throws Exception {
		String token = TestSupport.signIn(TestSupport.name("screens"));
		// The answer's "data" object carries the new post's id, which ViewPostActivity receives
		// below.
		int post = TestSupport.call("POST", "/post", token, "title", "Sunset", "content", "At the beach", "location", "", "anonymous", "0").get("id").getAsInt();
		// An opaque black 60×40 JPEG in the cache folder, whose path CropActivity gets with
		// aspect_ratio 0.
		File picture = TestSupport.picture("picture.jpg", 0xff000000);
		// Set on the shadow package manager before any screen opens, so it holds when
		// CameraActivity opens last.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

		opens(IntroActivity.class, new Intent(), R.id.intro_pager);
		opens(WelcomeActivity.class, new Intent().putExtra("logout", true), R.id.welcome_layout);
		opens(LoginActivity.class, new Intent(), R.id.login_user);
		opens(RegisterActivity.class, new Intent(), R.id.register_form_1);
		opens(VerifyActivity.class, new Intent().putExtra("vToken", "token"), R.id.verify_code);
		opens(CreateProfActivity.class, new Intent().putExtra("loginToken", "code"), R.id.create_prof_username);
		opens(HomeActivity.class, new Intent(), R.id.home_ptr_layout);
		opens(WritePostActivity.class, new Intent(), R.id.write_post_title);
		opens(SearchActivity.class, new Intent(), R.id.search_category_bar);
		// SearchActivity is opened a second time, from a view intent whose URI names a hashtag.
		opens(SearchActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("SearchActivity://hashtag/sunset")), R.id.search_category_bar);
		opens(PublicProfileActivity.class, new Intent().putExtra("username", "screens"), R.id.pp_listview);
		opens(MyAccountActivity.class, new Intent(), R.id.my_account_listview);
		opens(ViewPostActivity.class, new Intent().putExtra("id", post).putExtra("notification", true), R.id.vp_title);
		opens(SettingsActivity.class, new Intent(), R.id.privacy_tagging_yes);
		opens(ContactsActivity.class, new Intent(), R.id.contact_lv);
		opens(ContestListActivity.class, new Intent(), R.id.contests_lv);
		opens(WebActivity.class, new Intent().putExtra("type", "forgot"), R.id.web_view);
		opens(CropActivity.class, new Intent().putExtra("path", picture.getPath()).putExtra("aspect_ratio", 0), R.id.crop_view);
		opens(CameraActivity.class, new Intent().putExtra("type", 0), R.id.camera_top_button);
	}

	private static void opens(Class<? extends Activity> screen, Intent intent, int viewOfItsLayout) {
		Activity activity = TestSupport.open(screen, intent);
		// The condition is already true, so this idles the main looper once and returns without
		// waiting for network answers.
		TestSupport.await(() -> true);
		// The message names the screen whose view was missing.
		assertNotNull(screen.getSimpleName(), activity.findViewById(viewOfItsLayout));
	}
}
