/*
 * Holds shared keys, event names, request codes and a few static helpers that read the application
 * context from SpotlightApp. The helpers stand alone. saveToDevice queues an image download, and
 * convertDPtoPX scales sizes. isUserTagged checks the stored username against a post's user tags.
 * hashPassword builds a SHA-256 hex digest, and getPostAge turns a Unix timestamp into a short age
 * label.
 */
package com.teltaria.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import com.teltaria.models.Post;
import com.teltaria.spotlight.SpotlightApp;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

public class Constants {

	public static final int SQUARE_IMAGE = 0;
	public static final int	RECTANGULAR_IMAGE = 1;
	public static final String USERNAME = "username";
	
	// Mixpanel events //
	public static final String MP_APP_OPENED = "Welcome Screen";
	public static final String MP_SENT_PHONE_NUMBER = "Sent Phone Number";
	public static final String MP_VERIFIED_PHONE_NUMBER = "Verified Phone Number";
	public static final String MP_CREATED_PROFILE = "Created Profile";
	public static final String MP_LOGIN = "Login";
	public static final String MP_LOGOUT = "Logout";
	public static final String MP_GETTING_STARTED = "Getting Started";
	public static final String MP_CONTESTS = "Contests";
	public static final String MP_CREATED_POST = "Created Post";
	public static final String MP_LIKED = "Liked";
	public static final String MP_COMMENTED = "Commented";
	public static final String MP_FOLLOWED = "Followed";
	public static final String MP_UNFOLLOWED = "Unfollowed";
	public static final String MP_SHARED = "Shared";
	
	/**
	 * Mutable and static, so every class reading it shares one count for the life of the process.
	 */
	public static int NUM_NOTIFS = 0;
	
	public static final String NEW_UPDATE = "1.7.1";
	public static final String REGISTERED = "RegisterSuccess";
	public static final String VERIFIED = "VerifySuccess";
	public static final String TUTORIAL = "Tutorial";
	
	//mixpanel
	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	public static final boolean TRACK = true;

	//debugger
	public static final String LOG_TAG = "CONSTANTS";
	public static final boolean debug = false;
	
	//request codes
	public static final int SELECT_PHOTO = 100;
	public static final int CROP_PHOTO = 101;
	public static final int AVIARY_REQUEST = 102;
	
	//regex
	public static final String usernameRegex = "^[a-zA-Z0-9._-]{3,20}$";
	
	public final static String AUTH_TOKEN = "SPOTLIGHT.TOKEN";
	
	public final static String USER_ID = "USER_ID";
	
	public final static String NEW_COMMENT = "NEW_COMMENT";
	
	public final static String LIKE = "LIKE_POST";
	
	public final static String UNLIKE = "UNLIKE_POST";
	
	public final static String UPDATE_DRAFT = "UPDATE_DRAFT";
	
	public final static String CONTEST_PARCEL = "CONTEST_PARCEL";
	
	public final static String DELETE_POST = "DELETE_POST";
	
	public final static String INVITE_FRIENDS = "Android: https://play.google.com/store/apps/details?id=co.vuid.spotlight\niPhone: https://itunes.apple.com/us/app/spotlight-social-media/id833685908?mt=8";
	
	public final static String INVITE_LINK = "INVITE_LINK";
	
	public final static String SHARE = "SHARE";
	
	public final static String UNTAG = "UNTAG";
	
	public final static String GENERAL_ERROR = "Network Error";
	
	
	/**
	 * Creates the public Pictures/Spotlight folder if needed, then hands the URL to the system
	 * DownloadManager and returns the download id it assigns. The file name is the current time in
	 * milliseconds. The download may use Wi-Fi or mobile data, but not while roaming.
	 */
	public static long saveToDevice(String url) {
		
		String fileName = String.valueOf(System.currentTimeMillis());
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Spotlight");
		if (!dir.exists()) dir.mkdirs();
		DownloadManager dm = (DownloadManager) SpotlightApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		Uri downloadUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
			    .setAllowedOverRoaming(false).setTitle("Saving image...")
			    .setDescription("Saving Spotlight image to device")
			    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "Spotlight/" + fileName);
		return dm.enqueue(request);
	}
	
	/**
	 * applyDimension returns a float that the cast truncates. At a density of 2.0, 16 dp gives 32
	 * px, and at 1.5, 15 dp gives 22.5, returned as 22.
	 */
	public static int convertDPtoPX(int dp) { 
		Resources r = SpotlightApp.getContext().getResources();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	public static boolean isUserTagged(Post post) {
		List<String> userTags = post.getTags();
		for(String t : userTags) {
			Log.i(LOG_TAG, "tag: " + t);
		}
		List<String> hashTags = post.getHashtags();
		for(String h : hashTags) {
			Log.i(LOG_TAG, "hash: " + h);
		}
		// Every user tag and hashtag has been logged before this check. The username comes from
		// the default shared preferences under the username key and is an empty string when unset.
		// The method returns true on the first user tag equal to it, case-sensitively.
		Context c = SpotlightApp.getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String username = prefs.getString(USERNAME, "");
		boolean containsUser = false;
		for(String user : userTags) {
			if (user.equals(username)) {
				containsUser = true;
				break;
			}
		}
		return containsUser;
	}
	
	/**
	 * Hashes the UTF-8 bytes with SHA-256 and writes each of the 32 bytes as two lowercase hex
	 * digits, giving 64 characters. Checked exceptions are rethrown as RuntimeException.
	 */
	public static String hashPassword(String password) {
	  try {
		     MessageDigest digest = MessageDigest.getInstance("SHA-256");
		     byte[] hash = digest.digest(password.getBytes("UTF-8"));
		     StringBuffer hexString = new StringBuffer();
		     for (int i = 0; i < hash.length; i++) {
		       // Masking with 0xff keeps negative bytes positive, so byte -1 becomes ff rather
		       // than ffffffff.
		       String hex = Integer.toHexString(0xff & hash[i]);
		       // A byte below 16 yields one digit, e.g. 0x0a gives "a", so a leading zero keeps
		       // two digits per byte.
		       if(hex.length() == 1) hexString.append('0');
		       hexString.append(hex);
		      }
		     return hexString.toString();
		    } catch(Exception ex){
		       throw new RuntimeException(ex);
		    }
		}
	
	/**
	 * msgDate is read as Unix seconds and compared with the current time in seconds. Ages under
	 * two minutes, including timestamps in the future, give "1m". Larger ages are floored into
	 * minutes, hours, days or weeks: 150 gives "2m", 7200 gives "2h" and 700000 gives "1w". A
	 * string that is not a whole number leaves the initial "long".
	 */
	public static String getPostAge(String msgDate){
		String formattedDate = "long";
		long unixTime = System.currentTimeMillis() / 1000L;
		
		try {
			long mDate = Long.parseLong(msgDate);
			long age = unixTime - mDate;
			
			if(age < 120 ) {
				formattedDate = "1m";
			} else if(age < 3600) {
				String minutes = Long.toString(age / 60);
				formattedDate = minutes + "m";
			} else if(age < 86400) {
				String hours = Long.toString(age / 3600);
				formattedDate = hours + "h";
			} else if(age < 604800) {
				String days = Long.toString(age / 86400);
				formattedDate = days + "d";
			} else {
				String weeks = Long.toString(age / 604800);
				formattedDate = weeks + "w";
			}					
		} catch (NumberFormatException e) {
		}
		return formattedDate;
	}
}
