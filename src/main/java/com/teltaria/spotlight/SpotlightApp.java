package com.teltaria.spotlight;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.strongloop.android.loopback.RestAdapter;
import com.teltaria.fragments.NotificationList;
import com.teltaria.models.Count;
import com.teltaria.networking.InstallationManager;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.networking.NotifManager;
import com.teltaria.volleyhelper.ImageCacheManager;
import com.teltaria.volleyhelper.RequestManager;

/**
 * The Application: the session, the current activity and the app-wide services. It restores the
 * saved token at start, so a relaunch after a login stays logged in.
 */
public class SpotlightApp extends Application {

	public static String AuthToken = "";
	public static final String USER_AGENT = "Spotlight/1.7.1 (Android " + android.os.Build.VERSION.RELEASE + ")";
	public static boolean gcmEnabled;
	public static boolean hasIdentified;
	public static int numNotifs;
	public static int width;

	public static final int red = Color.rgb(229, 57, 53);
	public static final int white = Color.WHITE;
	public static final int lightBlue = Color.rgb(136, 194, 226);
	public static final int lightGrey = Color.rgb(204, 204, 204);
	public static final int darkGrey = Color.rgb(72, 72, 72);
	public static final int notifBlue = Color.rgb(225, 240, 250);

	public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
	public static final int COMPRESS_QUALITY = 90;

	// Drawer rows, in the order BaseActivity's DrawerItemClickListener switches on.
	public static final String[] navTitles = {"Backstage", "Write Post", "Search", "My Account", "Settings", "Invite Friends"};
	public static final int[] navIcons = {R.drawable.spotlight_logo_icon, R.drawable.posts, R.drawable.keyword,
			R.drawable.person, R.drawable.nav_button, R.drawable.follow};

	private static Context context;
	private static Activity currentActivity;
	private static RestAdapter notifsAdapter;
	private static InstallationManager installationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		width = getResources().getDisplayMetrics().widthPixels;
		AuthToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SPOTLIGHT.TOKEN", "");
		RequestManager.init(context);
		ImageCacheManager.init();
		installationManager = new InstallationManager();
	}

	public static Context getContext() {
		return context;
	}

	public static Activity getActivity() {
		return currentActivity;
	}

	public static void setActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * Ends the session: the token and the stored user go, the installation is marked inactive and
	 * the welcome screen opens with "logout", so it neither resumes a sign-up nor registers again.
	 */
	public static void logOut(Activity activity) {
		AuthToken = "";
		// before USER_ID goes: the installation is saved with the user it was
		installationManager.setInstallationInactive();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove("SPOTLIGHT.TOKEN").remove("username").remove("USER_ID").apply();
		Intent intent = new Intent(activity, WelcomeActivity.class);
		intent.putExtra("logout", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	public static void hideKeyboard() {
		Activity a = currentActivity;
		View focus = a == null ? null : a.getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Asks for the number of unseen notifications. Volley answers on the UI thread, so the push
	 * service may call this from its worker thread.
	 */
	public static void updateNotifCount() {
		NotifManager.getNumNew(new Response.Listener<com.teltaria.models.Response<Count>>() {
			@Override
			public void onResponse(com.teltaria.models.Response<Count> response) {
				numNotifs = response.getData().getCount();
				if (currentActivity instanceof BaseActivity) {
					BaseActivity.updateNotifCount();
				}
			}
		}, null);
	}

	public static void markNotifsOld() {
		NotifManager.markAllOld(null);
	}

	public static Fragment getNotifsList() {
		return new NotificationList();
	}

	public static RestAdapter getNotifsAdapter() {
		if (notifsAdapter == null) {
			notifsAdapter = new RestAdapter(context, NetworkConfig.NOTIFICATIONS_ROOT);
		}
		return notifsAdapter;
	}

	/**
	 * Empty while the installation has no id: the value is sent as a form param, which can't be
	 * null.
	 */
	public static String getInstallationId() {
		String id = installationManager.getInstallationId();
		return id == null ? "" : id;
	}

	public static void registerDevice(int active) {
		installationManager.registerDevice(active);
	}
}
