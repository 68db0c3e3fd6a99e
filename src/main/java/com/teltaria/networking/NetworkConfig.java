/*
 * Holds the server roots, paths, page sizes and client keys that the networking classes read, plus
 * small helpers for Play Services and path checks. The roots are fixed when the class is loaded.
 * Each root uses the spotlight.backend system property with its own suffix if that property is
 * set, and its default otherwise.
 */
package com.teltaria.networking;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.teltaria.spotlight.SpotlightApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkConfig {

    // Gcm
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Not final, unlike its neighbours. InstallationManager reads it on each registration and in
     * setInstallationInactive, so a value assigned at runtime takes effect from the next save.
     */
    public static String LOOPBACK_APP_ID = "YOUR_LOOPBACK_APP_ID";

    // Aviary
    public static final String AVIARY_SECRET = "YOUR_AVIARY_SECRET";

    // Roots. The system property spotlight.backend (e.g. http://127.0.0.1:8080) points them all at
    // one server; without it they keep these values.
    private static final String BACKEND = System.getProperty("spotlight.backend");
    /**
     * Static finals are computed once at class load, so spotlight.backend must be set before
     * NetworkConfig is first used. With it set to B, API_ROOT is B, VUID_ROOT is B + "/vuid",
     * NOTIFICATIONS_ROOT is B + "/notifications/api" and WEB_ROOT is B + "/web".
     */
    public static final String API_ROOT = BACKEND == null ? "https://api.photoshare.example" : BACKEND;
    public static final String VUID_ROOT = BACKEND == null ? "https://accounts-api.example" : BACKEND + "/vuid";
    public static final String NOTIFICATIONS_ROOT = BACKEND == null ? "https://notifications.photoshare.example/api" : BACKEND + "/notifications/api";

    // Paths
    public static final String HOME_EVERYONE = "/backstage/recent";
    public static final String HOME_FOLLOWING = "/backstage/following";
    public static final String HOME_SPOTLIGHTS = "/backstage/spotlighted";
    public static final String POST_PATH = "/post";
    public static final String MY_ACCOUNT_PATH="/profile";
    public static final String MY_LIKES_PATH="/profile/likes";
    public static final String MY_POSTS_PATH="/profile/posts";
    public static final String MY_DRAFTS_PATH="/profile/drafts";
    public static final String MY_TAGS_PATH="/profile/tags";
    public static final String DRAFTS_PATH="/draft";
    public static final String UPDATE_PROFILE_PATH="/user";
    public static final String LEADERBOARD = "/lists/topten";
    public static final String CAN_POST="/post/auth";

    // Websites
    public static final String WEB_ROOT = BACKEND == null ? "http://www.photoshare.example" : BACKEND + "/web";
    public static final String RESET_PASSWORD = WEB_ROOT + "/accounts/password_reset";
    public static final String FORGOT_PASSWORD = WEB_ROOT + "/accounts/forgot_password";

    // Block Sizes
    public static final int POST_LIST_BLOCK_SIZE = 10;
    public static final int COMMENT_BLOCK_SIZE = 10;
    public static final int LIKE_BLOCK_SIZE = 10;
    public static final int HASHTAG_BLOCK_SIZE = 10;

    public static final int USER_BLOCK_SIZE = 10;
    public static final int FOLLOW_BLOCK_SIZE = 10;
    public static final int NOTIF_BLOCK_SIZE = 10;
    /**
     * ContestManager sends this as the limit for both the contest list and each leaderboard page.
     */
    public static final int LEADER_BLOCK_SIZE = 100;

    // Other
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String UNEXPECTED_ERROR = "Something Unexpected Happened =(";
    /**
     * A regex character class matching '%', '^' or a backslash. The caret is literal because it is
     * not first in the class.
     */
    private static final String INVALID_CHARS = "[%^\\\\]";
    private static Pattern invalidPattern;



    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows the resolution
     * dialog on SpotlightApp.getActivity() for recoverable errors, or finishes the context
     * activity for other errors, and returns false in both cases.
     */
    public static boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(SpotlightApp.getContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, SpotlightApp.getActivity(),
                        InstallationManager.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                ((Activity) SpotlightApp.getContext()).finish();
            }
            return false;
        }
        return true;
    }

    /**
     * True when the path holds none of the INVALID_CHARS characters: "photos/12" passes, while
     * "a%20b" fails on '%'.
     */
    public static boolean isValidServerPath(String path){
        invalidPattern = Pattern.compile(INVALID_CHARS);
        Matcher matcher = invalidPattern.matcher(path);
        return !matcher.find();
    }

    public static String replaceChars(String path){
        return path.replace("@", "").replace("#", "");
    }






}
