/*
 * Each test sets up the server through TestSupport calls, opens the profile, follow-list or search
 * screens with Robolectric, and waits until the expected rows are in and settled() finds no
 * request of the app still queued. Paging is driven by scrolling a list to its end. Several tests
 * leave and return to a screen while a page request is pending, to check that the late answer is
 * appended to the right list or dropped after a new query. The Pictures provider answers
 * MediaStore queries with the files a test lists, and it has a hook that can hold the reader
 * inside the cursor.
 */
package com.teltaria.spotlight;

import static com.teltaria.spotlight.TestSupport.id;
import static com.teltaria.spotlight.TestSupport.leftAndBack;
import static com.teltaria.spotlight.TestSupport.name;
import static com.teltaria.spotlight.TestSupport.open;
import static com.teltaria.spotlight.TestSupport.picture;
import static com.teltaria.spotlight.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.aviary.android.feather.FeatherActivity;
import com.google.gson.JsonObject;
import com.teltaria.models.Draft;
import com.teltaria.models.Post;
import com.teltaria.networking.ProfileManager;
import com.teltaria.views.ExpandableTextView;
import com.teltaria.volleyhelper.RequestManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** My account, follow lists, public profiles and search, through their screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSearchTest {

	@Test
	public void myAccountFromTheDrawerShowsItsHeaderAndPagedTabsAndSavesTheBio() throws Exception {
		String me = name("acct"), token = TestSupport.signIn(me);
		TestSupport.call("PUT", "/user", token, "bio", "Sunsets #golden");
		post(token, "Mine");
		String[] others = {TestSupport.register(name("fa")), TestSupport.register(name("fb")), TestSupport.register(name("fc"))};
		for (int i = 0; i < 11; i++) TestSupport.call("POST", "/post/" + post(others[i / 5], "Liked " + i) + "/like", token);
		// The extra tags pair names me, so this post is the one row under my tags tab.
		post(others[2], "Tagged", "tags", me);
		// Eleven drafts, again one past a first page.
		for (int i = 0; i < 11; i++) TestSupport.call("POST", "/draft", token, "title", "Draft " + i);
		// A single follower, so the header should read 1 follower and 0 following.
		TestSupport.call("POST", "/user/" + id(token) + "/follow", others[0]);

		PublicProfileActivity ownName = open(PublicProfileActivity.class, new Intent().putExtra("username", me));
		// Opening a public profile with my own name forwards to my account screen instead.
		assertEquals(MyAccountActivity.class.getName(), shadowOf(ownName).getNextStartedActivity().getComponent().getClassName());
		// Row 3 of the settings screen's drawer starts my account.
		MyAccountActivity account = open(MyAccountActivity.class, drawer(open(SettingsActivity.class, new Intent()), 3));
		ListView lv = (ListView) account.findViewById(R.id.my_account_listview);
		TestSupport.await(() -> TestSupport.texts(lv).contains("@" + me) && settled());
		int rank = TestSupport.call("GET", "/profile", token).getAsJsonObject("user").getAsJsonArray("contestsData").get(0).getAsJsonObject().get("rank").getAsInt();
		// The rank comes from the first contest entry of the profile: -1 shows as N/A, and any
		// other value as #rank, for example 4 as "#4".
		assertEquals(rank == -1 ? "N/A" : "#" + rank, text(account, R.id.profile_rank));
		assertEquals(Arrays.asList("1", "0"), Arrays.asList(text(account, R.id.profile_followers), text(account, R.id.profile_following)));
		TextView bio = (TextView) account.findViewById(R.id.profile_bio);
		assertEquals("Sunsets #golden", bio.getText().toString());
		// The hashtag in the bio becomes exactly one link span.
		assertEquals(1, ((Spanned) bio.getText()).getSpans(0, bio.length(), URLSpan.class).length);
		// rows leaves out the list's header views, so the default tab holds only my own post.
		assertEquals(1, rows(lv));
		assertTrue(TestSupport.texts(lv).contains("Mine"));

		int[] tabs = {R.id.profile_likes_button, R.id.profile_tags_button, R.id.profile_drafts_button};
		int[] counts = {11, 1, 11};
		for (int i = 0; i < tabs.length; i++) {
			account.findViewById(tabs[i]).performClick();
			// The lambda needs an effectively final copy of the loop index.
			int tab = i;
			// Each tab swaps the list's content, and the two counts of 11 can only be reached once
			// a second page has come in.
			TestSupport.await(() -> rows(lv) == counts[tab] && settled());
		}
		// Position 11 holds Draft 0, the first draft made, so drafts are listed newest first after
		// both pages.
		assertEquals("Draft 0", ((Draft) lv.getAdapter().getItem(11)).getTitle());
		account.findViewById(R.id.profile_likes_button).performClick();
		// No wait here: going back to likes shows its 11 loaded rows at once, with Liked 0, the
		// first post liked, in the same place.
		assertEquals("Liked 0", ((Post) lv.getAdapter().getItem(11)).getTitle());

		// The edit button toggles. The first click shows the edit box filled with the bio, and the
		// second copies the text into the bio view, restores the button label and sends the
		// update.
		account.findViewById(R.id.profile_edit_button).performClick();
		EditText edit = (EditText) account.findViewById(R.id.profile_edit_bio);
		assertEquals("Sunsets #golden", edit.getText().toString());
		edit.setText("Dawn person");
		account.findViewById(R.id.profile_edit_button).performClick();
		assertEquals("Dawn person", bio.getText().toString());
		assertEquals("Edit Profile", text(account, R.id.profile_edit_button));
		// The server is polled because the save answers asynchronously after the view has already
		// changed.
		TestSupport.await(() -> TestSupport.call("GET", "/profile", token).getAsJsonObject("user").get("bio").getAsString().equals("Dawn person"));
	}

	@Test
	public void myAccountChangesItsPhotoFromThePickerGridThroughCropAndEditor() throws Exception {
		String me = name("photo"), token = TestSupport.signIn(me);
		Pictures.files.clear();
		for (int i = 0; i < 2; i++) Pictures.files.add(picture("p" + i + ".jpg", 0xff2080c0 + i * 0x600000));
		// The provider is registered under MediaStore's authority, so the picker's gallery query
		// reaches Pictures.
		Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY);
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

		// The pictures finish loading only after the picker is open, as with a large gallery; while they
		// are being read, the grid counts the camera tile alone.
		List<Runnable> loading = new ArrayList<>();
		// While the account screen opens, AsyncTask work is collected into loading instead of run.
		// Resetting to null right after lets later tasks run as usual.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		MyAccountActivity account = open(MyAccountActivity.class, new Intent());
		ShadowPausedAsyncTask.overrideExecutor(null);
		TestSupport.await(() -> TestSupport.texts(account.findViewById(R.id.my_account_listview)).contains("@" + me));
		account.findViewById(R.id.profile_photo).performClick();
		TestSupport.await(() -> true);
		GridView grid = (GridView) account.findViewById(R.id.photo_picker_content);
		// Two latches hand control between threads: reading opens when the cursor first moves, and
		// read keeps the reader waiting there until the grid has been checked.
		CountDownLatch reading = new CountDownLatch(1), read = new CountDownLatch(1);
		Pictures.reading = () -> {
			reading.countDown();
			try {
				read.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		};
		try {
			// The collected tasks run on another thread so this one can look at the grid while the
			// reader waits inside the cursor.
			new Thread(() -> loading.forEach(Runnable::run)).start();
			reading.await();
			// Only the camera tile is counted while the pictures are still being read.
			assertEquals(1, grid.getAdapter().getCount());
		} finally {
			// The latch is released and the hook reset in finally, so a failed assertion leaves
			// neither a blocked reader thread nor a hook that later tests would hit.
			read.countDown();
			Pictures.reading = () -> {};
		}
		// The camera tile and the two pictures make three children.
		TestSupport.await(() -> grid.getChildCount() == 3);

		grid.getChildAt(0).performClick();
		assertEquals(CameraActivity.class.getName(), shadowOf(account).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Tile 2 is the second file, files.get(1), and its path is passed to the crop screen.
		grid.getChildAt(2).performClick();
		ShadowActivity.IntentForResult toCrop = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(Pictures.files.get(1).getPath(), toCrop.intent.getStringExtra("path"));

		CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop.intent).setup().get();
		// The crop screen's Done control is found by its label inside the action bar's custom
		// view.
		clickText(crop.getActionBar().getCustomView(), "Done");
		TestSupport.await(crop::isFinishing);
		// Up to API 19 the cropped picture goes through the photo editor before the upload (called directly:
		// Robolectric's receiveResult follows SDK_INT too).
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is set back in finally, so other tests see the real value even if the result
		// handling throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			account.onActivityResult(toCrop.requestCode, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		ShadowActivity.IntentForResult toEditor = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(FeatherActivity.class.getName(), toEditor.intent.getComponent().getClassName());
		FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, toEditor.intent).setup().get();
		// The editor's result intent comes back as RESULT_OK, and that result sends the upload.
		shadowOf(account).receiveResult(toEditor.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		TestSupport.await(() -> !TestSupport.call("GET", "/profile", token).getAsJsonObject("user").get("user_img").getAsString().isEmpty());
		// The picker is hidden once a photo has been chosen.
		assertEquals(View.GONE, account.findViewById(R.id.photo_picker).getVisibility());
		String cropped = shadowOf(crop).getResultIntent().getStringExtra("croppedImagePath");
		String url = TestSupport.call("GET", "/profile", token).getAsJsonObject("user").get("user_img").getAsString();
		try (InputStream in = new URL(url).openStream()) {
			// The bytes at the returned URL must equal the cropped file exactly, so the file is
			// uploaded unchanged.
			assertTrue(Arrays.equals(Files.readAllBytes(new File(cropped).toPath()), in.readAllBytes()));
		}
		ImageView photo = (ImageView) account.findViewById(R.id.profile_photo);
		// The profile image view holds a bitmap with the same pixels as the cropped file.
		assertTrue(BitmapFactory.decodeFile(cropped).sameAs(((BitmapDrawable) photo.getDrawable()).getBitmap()));
	}

	@Test
	public void aProfileUpdateWithFieldsAndAPictureSavesBoth() throws Exception {
		String token = TestSupport.signIn(name("both"));
		Map<String, String> fields = new HashMap<>();
		fields.put("bio", "Both at once");
		// The error callback throws, so any failure that updateProfile reports fails the test. The
		// wait below needs both the picture and the bio on the server.
		ProfileManager.updateProfile(fields, picture("both.jpg", 0xff40a060).getPath(), error -> { throw new AssertionError(error); });
		TestSupport.await(() -> {
			JsonObject user = TestSupport.call("GET", "/profile", token).getAsJsonObject("user");
			return !user.get("user_img").getAsString().isEmpty() && user.get("bio").getAsString().equals("Both at once");
		});
	}

	@Test
	public void anExpandableTextSetByItsLayoutShowsUpToItsTrimLength() {
		String words = "A text that a layout sets, of forty-odd characters";
		ExpandableTextView view = new ExpandableTextView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, words).build());
		// Measuring with specs of 0 (size 0, mode UNSPECIFIED) builds a layout without a parent.
		// The layout's text must then be the whole string, not cut.
		view.measure(0, 0);
		assertEquals(words, view.getLayout().getText().toString());
	}

	@Test
	public void aPictureWithNoThumbnailLeavesItsTileBlank() throws Exception {
		TestSupport.signIn(name("thumb"));
		Pictures.files.clear();
		Pictures.files.add(picture("t.jpg", 0xff2080c0));
		Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY);
		// no thumbnail can be made for it: the lookup answers null
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			MyAccountActivity account = open(MyAccountActivity.class, new Intent());
			account.findViewById(R.id.profile_photo).performClick();
			GridView grid = (GridView) account.findViewById(R.id.photo_picker_content);
			// Two children: the camera tile and the one picture.
			TestSupport.await(() -> grid.getChildCount() == 2);
			TestSupport.await(() -> true);
			// With no thumbnail, the picture tile's image view stays without a drawable.
			assertNull(((ImageView) grid.getChildAt(1).findViewById(R.id.gallery_photo)).getDrawable());
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	public void followListsOnBothProfilesPageFollowUnfollowAndOpenProfiles() {
		String token = TestSupport.signIn(name("fol")), star = name("star"), starToken = TestSupport.register(star), base = name("f");
		int myId = id(token), starId = id(starToken);
		// Eleven fans follow both me and the star, and the star follows back only the first fan,
		// x0, so the star's following list has one row.
		for (int i = 0; i < 11; i++) {
			String fan = TestSupport.register(base + "x" + i);
			TestSupport.call("POST", "/user/" + myId + "/follow", fan);
			TestSupport.call("POST", "/user/" + starId + "/follow", fan);
			if (i == 0) TestSupport.call("POST", "/user/" + id(fan) + "/follow", starToken);
		}

		ActivityController<MyAccountActivity> screen = leftAndBack(MyAccountActivity.class, new Intent());
		MyAccountActivity account = screen.get();
		ListView follow = (ListView) account.findViewById(R.id.profile_follow_lv);
		// Waits until the header shows all 11 followers and no request is left.
		TestSupport.await(() -> text(account, R.id.profile_followers).equals("11") && settled());
		// The followers list is opened twice. The first time, the screen is left while its second
		// page is pending; the second time, a follow button is used before paging.
		for (int time = 0; time < 2; time++) {
			account.findViewById(R.id.followers_container).performClick();
			TestSupport.await(() -> rows(follow) >= 10);
			if (time == 1) {
				// The first row is x10, the last fan to follow, as the check after the loop
				// confirms. Following from the list raises my following count to 1 at once.
				follow.getChildAt(0).findViewById(R.id.follow_button).performClick();
				assertEquals("1", text(account, R.id.profile_following));
			}
			toEnd(follow);
			if (time == 0) leftWhilePaging(screen, follow);
			TestSupport.await(() -> rows(follow) == 11 && settled());
			// Back closes the follow list and leaves the profile screen in place for the next
			// round.
			account.onBackPressed();
		}
		assertEquals(1, isFollowing(token, base + "x10"));
		account.findViewById(R.id.following_container).performClick();
		TestSupport.await(() -> rows(follow) == 1);
		// Unfollowing x10 from my following list lowers the count to 0 at once, before the server
		// is checked.
		follow.getChildAt(0).findViewById(R.id.follow_button).performClick();
		assertEquals("0", text(account, R.id.profile_following));
		TestSupport.await(() -> isFollowing(token, base + "x10") == 0);
		// Tapping a row opens that user's profile, passing the username.
		follow.getChildAt(0).performClick();
		assertEquals(base + "x10", shadowOf(account).getNextStartedActivity().getStringExtra("username"));

		PublicProfileActivity profile = open(PublicProfileActivity.class, new Intent().putExtra("username", star));
		ListView starFollow = (ListView) profile.findViewById(R.id.pp_listview_follow);
		TestSupport.await(() -> text(profile, R.id.profile_followers).equals("11") && settled());
		profile.findViewById(R.id.followers_container).performClick();
		TestSupport.await(() -> rows(starFollow) >= 10);
		// On the star's followers list, row 1 is x9, the second newest fan. Follow and then
		// unfollow are each checked on the server.
		View row = starFollow.getChildAt(1);
		row.findViewById(R.id.follow_button).performClick();
		TestSupport.await(() -> isFollowing(token, base + "x9") == 1);
		row.findViewById(R.id.follow_button).performClick();
		TestSupport.await(() -> isFollowing(token, base + "x9") == 0);
		row.performClick();
		assertEquals(base + "x9", shadowOf(profile).getNextStartedActivity().getStringExtra("username"));
		toEnd(starFollow);
		TestSupport.await(() -> rows(starFollow) == 11 && settled());
		profile.onBackPressed();
		profile.findViewById(R.id.following_container).performClick();
		TestSupport.await(() -> rows(starFollow) == 1 && settled());
		// The star's following list shows only x0, the one fan it followed back.
		assertTrue(TestSupport.texts(starFollow).contains("@" + base + "x0"));
	}

	@Test
	public void publicProfileByNameIdOrLinkShowsItsHeaderAndPagedPostsAndFollows() throws Exception {
		String token = TestSupport.signIn(name("pp")), owner = name("own"), ownerToken = TestSupport.register(owner), friend = name("frd");
		TestSupport.register(friend);
		TestSupport.call("PUT", "/user", ownerToken, "bio", "Friends with @" + friend);
		for (int i = 0; i < 11; i++) {
			if (i == 5 || i == 10) TestSupport.backend().dayLater(owner);
			post(ownerToken, "Post " + i);
		}

		ActivityController<PublicProfileActivity> screen = leftAndBack(PublicProfileActivity.class, new Intent().putExtra("username", owner));
		PublicProfileActivity profile = screen.get();
		ListView posts = (ListView) profile.findViewById(R.id.pp_listview);
		// The first page brings 10 of the owner's 11 posts.
		TestSupport.await(() -> rows(posts) == 10);
		// The header shows the handle, 0 followers, a Follow label and the bio as written.
		assertEquals(Arrays.asList("@" + owner, "0", "Follow", "Friends with @" + friend), Arrays.asList(text(profile, R.id.profile_username),
				text(profile, R.id.profile_followers), text(profile, R.id.profile_follow_button), text(profile, R.id.profile_bio)));
		toEnd(posts);
		// Leaving while the second page is pending and coming back still completes it: 11 rows,
		// with Post 0, the oldest, last.
		leftWhilePaging(screen, posts);
		TestSupport.await(() -> rows(posts) == 11 && settled());
		assertEquals("Post 0", ((Post) posts.getAdapter().getItem(11)).getTitle());

		profile.findViewById(R.id.profile_follow_button).performClick();
		// Following changes the label and the count at once, before the server confirms; a second
		// click puts the count back to 0.
		assertEquals(Arrays.asList("Following", "1"), Arrays.asList(text(profile, R.id.profile_follow_button), text(profile, R.id.profile_followers)));
		TestSupport.await(() -> isFollowing(token, owner) == 1);
		profile.findViewById(R.id.profile_follow_button).performClick();
		assertEquals("0", text(profile, R.id.profile_followers));
		TestSupport.await(() -> isFollowing(token, owner) == 0);

		// type "id" makes the screen read the username extra as a user id, and it still shows the
		// owner's handle.
		PublicProfileActivity byId = open(PublicProfileActivity.class, new Intent().putExtra("username", "" + id(ownerToken)).putExtra("type", "id"));
		TestSupport.await(() -> text(byId, R.id.profile_username).equals("@" + owner));

		TextView bio = (TextView) byId.findViewById(R.id.profile_bio);
		((Spanned) bio.getText()).getSpans(0, bio.length(), URLSpan.class)[0].onClick(bio);
		// The bio's @mention is a link span. Clicking it starts an intent that the manifest
		// resolves to PublicProfileActivity for the friend.
		PublicProfileActivity linked = follow(shadowOf(byId).getNextStartedActivity(), PublicProfileActivity.class);
		TestSupport.await(() -> text(linked, R.id.profile_username).equals("@" + friend));

		PublicProfileActivity unknown = open(PublicProfileActivity.class, new Intent().putExtra("username", name("nobody")));
		// An unknown name makes the screen finish, with a User not found toast.
		TestSupport.await(unknown::isFinishing);
		assertEquals("User not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFromTheDrawerFindsPostsPeopleAndHashtagsPagedAndOpensHashtagPosts() {
		TestSupport.signIn(name("srch"));
		String w = name("zq");
		for (int i = 0; i < 11; i++) {
			String t = TestSupport.register(w + "u" + i);
			// Each post lists two hashtags: w+"a" twice, except post 0, whose second is w+"b". So
			// w+"a" covers 11 posts and w+"b" covers one.
			post(t, w + " sunset " + i, "hashtags", w + "a", "hashtags", i == 0 ? w + "b" : w + "a");
		}

		// Drawer row 2 starts the search screen.
		SearchActivity search = open(SearchActivity.class, drawer(open(SettingsActivity.class, new Intent()), 2));
		ListView lv = (ListView) search.findViewById(R.id.search_listview);
		search(search, w + " sunset");
		TestSupport.await(() -> rows(lv) == 11 && settled());
		assertTrue(TestSupport.texts(lv).contains(w + " sunset 10"));
		search(search, w + "nothing");
		TestSupport.await(() -> settled());
		// A query with no match leaves the list with zero rows.
		assertEquals(0, rows(lv));

		// On the people tab the same word finds the 11 accounts, and the first row opens u0's
		// profile.
		search.findViewById(R.id.people_tab).performClick();
		search(search, w);
		TestSupport.await(() -> rows(lv) == 11 && settled());
		lv.getChildAt(0).performClick();
		assertEquals(w + "u0", shadowOf(search).getNextStartedActivity().getStringExtra("username"));

		search.findViewById(R.id.hashtag_tab).performClick();
		search(search, "#" + w);
		TestSupport.await(() -> rows(lv) == 2 && settled());
		// Hashtag rows show the tag and its post count, with "post" in the singular for one.
		assertEquals(Arrays.asList("#" + w + "a", "11 posts", "#" + w + "b", "1 post"), TestSupport.texts(lv));
		lv.getChildAt(0).performClick();
		TestSupport.await(() -> rows(lv) == 11 && settled());
		// Opening a hashtag lists its posts, under a header that repeats the tag and count.
		assertEquals(Arrays.asList("#" + w + "a", "11 posts"), TestSupport.texts(search.findViewById(R.id.hashtag_post_list_header)));
		search.onBackPressed();
		TestSupport.await(() -> lv.getChildCount() == 2);
		// Back shows the two hashtag rows again, and the second opens the one post tagged w+"b",
		// post 0.
		lv.getChildAt(1).performClick();
		TestSupport.await(() -> settled());
		assertEquals(1, rows(lv));
		assertEquals(w + " sunset 0", ((Post) lv.getAdapter().getItem(0)).getTitle());

		SearchActivity linked = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("SearchActivity://hashtag/#" + w + "b")), SearchActivity.class);
		ListView tags = (ListView) linked.findViewById(R.id.search_listview);
		TestSupport.await(() -> rows(tags) == 1 && settled());
		assertEquals(Arrays.asList("#" + w + "b", "1 post"), TestSupport.texts(tags));
	}

	@Test
	public void aSearchReturnedToPagesOnReadsItsOwnBoxAndANewQueryDropsThePageStillComingForTheOldOne() {
		TestSupport.signIn(name("srch"));
		String w = name("zr"), token = null;
		for (int i = 0; i < 25; i++) {
			// A new account is registered at i = 0, 5, 10, 15 and 20, so five accounts post five
			// times each. Only post 7 also carries "amber".
			if (i % 5 == 0) token = TestSupport.register(w + "u" + i);
			post(token, w + " dusk " + i + (i == 7 ? " amber" : ""));
		}
		ActivityController<SearchActivity> first = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity search = first.get();
		ListView lv = (ListView) search.findViewById(R.id.search_listview);
		search(search, w + " dusk");
		TestSupport.await(() -> rows(lv) == 20 && settled());
		// a hashtag link opens another search screen while the next page is coming, and the user comes back
		nextPage(lv);
		// Once the other screen is destroyed and this one resumes, scrolling on must page with
		// this screen's own query, up to all 25.
		first.pause().stop();
		Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("SearchActivity://hashtag/#" + w))).setup().pause().stop().destroy();
		first.restart().resume();
		toEnd(lv);
		TestSupport.await(() -> rows(lv) == 25 && settled());

		search(search, w + " dusk");
		TestSupport.await(() -> rows(lv) == 20 && settled());
		nextPage(lv);
		// A new query is sent while a page for the old one is pending. That page must not be
		// appended, so only the amber post remains.
		search(search, w + " amber");
		TestSupport.await(() -> rows(lv) == 1 && settled());
		assertEquals(w + " dusk 7 amber", ((Post) lv.getAdapter().getItem(0)).getTitle());
	}

	/**
	 * Reads from the server whether the token's user follows username; the tests compare it with 1
	 * and 0.
	 */
	private static int isFollowing(String token, String username) {
		return TestSupport.call("GET", "/profile/" + username, token).getAsJsonObject("user").get("is_following").getAsInt();
	}

	private static int post(String token, String title, String... more) {
		// The form is a flat key, value list, and more appends further pairs such as tags, or a
		// repeated hashtags key.
		List<String> form = new ArrayList<>(Arrays.asList("title", title, "content", "", "location", "", "anonymous", "0"));
		form.addAll(Arrays.asList(more));
		return TestSupport.call("POST", "/post", token, form.toArray(new String[0])).get("id").getAsInt();
	}

		/** Opens the screen the manifest gives a link intent to. */
	private static <T extends Activity> T follow(Intent link, Class<T> screen) {
		// Checks that the manifest resolves the link to the expected activity before building that
		// activity with the link.
		assertEquals(screen.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		return Robolectric.buildActivity(screen, link).setup().get();
	}

	/** The user leaves once the list has asked for its next page, before the answer, and comes back to its end. */
	private static void leftWhilePaging(ActivityController<?> screen, ListView list) {
		// Runs main-looper tasks one at a time until settled() turns false, that is, until the
		// list's page request is queued. The cap of 100 tasks fails the test if no request ever
		// appears. The screen is then paused, stopped, restarted and resumed before the answer is
		// handled.
		for (int task = 0; settled(); task++) {
			assertTrue("no page asked for", task < 100);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		screen.pause().stop().restart().resume();
		toEnd(list);
	}

	/** Opens the drawer, picks a row and answers the screen it starts once the drawer has closed (Robolectric draws no slide). */
	private static Intent drawer(BaseActivity host, int row) {
		DrawerLayout drawer = (DrawerLayout) host.findViewById(R.id.drawer_layout);
		// false opens and closes the drawer without animation, so the row can be clicked at once.
		drawer.openDrawer(Gravity.LEFT, false);
		ListView list = (ListView) host.findViewById(R.id.nav_list_view_top);
		TestSupport.await(() -> list.getChildCount() > row);
		// row is passed as both the position and the id of the click.
		list.performItemClick(list.getChildAt(row), row, row);
		drawer.closeDrawer(Gravity.LEFT, false);
		return shadowOf(host).getNextStartedActivity();
	}

	private static int rows(ListView lv) {
		// A list without an adapter counts as zero rows, and header views are taken off, so only
		// content rows count.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount();
	}

	private static void toEnd(ListView lv) {
		// The last adapter position includes headers, so this scrolls to the very end, which is
		// what asks for the next page.
		lv.setSelection(lv.getAdapter().getCount() - 1);
	}

	/** Scrolls to the end and lays the list out at once, as a frame would: its next page is asked for and not yet in. */
	private static void nextPage(ListView lv) {
		toEnd(lv);
		// Measuring and laying out at the current size runs the layout pass now instead of at a
		// frame, so the scroll reaches the end and the page request is queued.
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		assertFalse(settled());
	}

	/** No request of the app is waiting for its answer. */
	private static boolean settled() {
		int[] waiting = {0};
		// The filter is shown each queued request and raises the counter. ++waiting[0] < 0 stays
		// false for any count from 1 up, so the filter answers false and the requests are only
		// counted. The one-element array lets the lambda change it.
		RequestManager.getRequestQueue().cancelAll(r -> ++waiting[0] < 0);
		return waiting[0] == 0;
	}

	private static void search(SearchActivity search, String query) {
		EditText input = (EditText) search.findViewById(R.id.search_input);
		input.setText(query);
		// Sends the search action the keyboard would send, and that starts the query.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static void clickText(View root, String text) {
		// Walks the views depth first and clicks every TextView whose text equals the label
		// exactly, not only the first.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
		}
	}

	/** The device's pictures as MediaStore gives them, newest first. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static, so the test and the provider instance Robolectric builds share the list; tests
		 * clear it before adding files.
		 */
		static final List<File> files = new ArrayList<>();
		/** Runs as the reader moves to a picture. */
		static Runnable reading = () -> {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns) {
				@Override
				public boolean onMove(int from, int to) {
					// Each move of the cursor runs the reading hook, so a test can hold the reader
					// in the middle of a read. Returning true lets the move go ahead.
					reading.run();
					return true;
				}
			};
			for (int i = 0; i < files.size(); i++) {
				Object[] row = new Object[columns.length];
				for (int j = 0; j < columns.length; j++) {
					// _ID is the row number counted from 1 and DATA is the file's path; any other
					// column asked for gets 0.
					row[j] = columns[j].equals(MediaStore.Images.Media._ID) ? i + 1 : columns[j].equals(MediaStore.Images.Media.DATA) ? files.get(i).getPath() : 0;
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
