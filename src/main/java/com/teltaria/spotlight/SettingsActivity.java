/*
 * Runs the settings screen: it fetches the user's settings, then shows a yes/no tagging switch.
 * Each change repaints the switch, updates the user's flag and sends the choice to the profile
 * update. Other handlers open text dialogs, an email chooser, a password reset page and logout.
 * The user field stays null until the settings answer arrives, and onRestart fetches again if
 * onStop cancelled the request first.
 */
package com.teltaria.spotlight;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.teltaria.dialogs.SettingsDialog;
import com.teltaria.models.User;
import com.teltaria.networking.MiscManager;
import com.teltaria.networking.ProfileManager;
import com.teltaria.volleyhelper.NetworkErrorListener;
import com.teltaria.volleyhelper.RequestManager;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends BaseActivity {
	
	private static final String LOG_TAG = SettingsActivity.class.getSimpleName();
	
	private static final String SUPPORT_EMAIL = "support@mail.example";
	/**
	 * Sent as the p_taggable value: 1 for yes, 0 for no.
	 */
	private static final int YES = 1;
	private static final int NO = 0;

	private SettingsDialog tosDialog, ppDialog, orDialog, cgDialog, faqDialog;
	/**
	 * Being static and public, it is shared by every instance; moreInfoOnClick opens no dialog
	 * while it is true and sets it after each click.
	 */
	public static boolean loadingDialog;
	private TextView taggingYes, taggingNo;
	private LinearLayout taggableSwitchContainer;
	private NetworkErrorListener errorListener;
	private User user;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpotlightApp.setActivity(this);
        setContentView(R.layout.activity_settings);
        abTitle.setText("S e t t i n g s");
        
        taggingYes = (TextView) findViewById(R.id.privacy_tagging_yes);
        taggingNo = (TextView) findViewById(R.id.privacy_tagging_no);
        taggableSwitchContainer = (LinearLayout) findViewById(R.id.taggable_switch_container);
        
        setNavigationDrawer();
        
        tosDialog = new SettingsDialog(this, "Terms Of Service", "terms_of_service.txt");
	    ppDialog = new SettingsDialog(this, "Privacy Policy", "privacy_policy.txt");
	    orDialog = new SettingsDialog(this, "Official Rules", "official_rules.txt");
	    cgDialog = new SettingsDialog(this, "Content Guidelines", "content_guidelines.txt");
	    faqDialog = new SettingsDialog(this, "F.A.Q.", "faq.txt");
	    loadingDialog = false;
		errorListener = new NetworkErrorListener(this);
	    // Tagged with this activity, so onStop can cancel it.
	    MiscManager.getSettings(createGetSettingsCallback(), errorListener, this);
	}
	
	
	private void loadViews(User u) {
		user = u;
		if (!user.isTaggable()) {
			// Only a non-taggable user changes the colours here, and webFlag is false because the
			// value just mirrors what the server sent.
			updateTaggingPrivacy(NO, false);
		}
		
		taggableSwitchContainer.setVisibility(View.VISIBLE);
	}
	
	
	public void taggingPrivacyOnClick(View v) {
		// A tap on the option already chosen does nothing, so the current value is never sent
		// again.
		if (user.isTaggable() && v.getId() == R.id.privacy_tagging_no) {
			updateTaggingPrivacy(NO, true);
		} else if (!user.isTaggable() && v.getId() == R.id.privacy_tagging_yes) {
			updateTaggingPrivacy(YES, true);
		}
	}

	
	private void updateTaggingPrivacy(int noYesFlag, boolean webFlag) {
		setTaggingPrivacy(noYesFlag);
		if (webFlag) {
			Map<String, String> params = new HashMap<String, String>();
			// E.g. choosing no sends privacy[p_taggable]=0.
			params.put("privacy[p_taggable]", Integer.toString(noYesFlag));
			ProfileManager.updateProfile(params, null, errorListener);
		}
	}
	
	
	private void setTaggingPrivacy(int flag) {
		if (flag == YES) {
			taggingYes.setBackgroundColor(SpotlightApp.lightBlue);
			taggingYes.setTextColor(SpotlightApp.white);
			taggingNo.setBackgroundColor(SpotlightApp.lightGrey);
			taggingNo.setTextColor(SpotlightApp.darkGrey);
		} else {
			taggingYes.setBackgroundColor(SpotlightApp.lightGrey);
			taggingYes.setTextColor(SpotlightApp.darkGrey);
			taggingNo.setBackgroundColor(SpotlightApp.lightBlue);
			taggingNo.setTextColor(SpotlightApp.white);
		}
		user.setTaggablePrivacy(flag);
	}
	
	
	public void moreInfoOnClick(View v) {
		// Blocks a second dialog while one is loading; the flag is set even when the view id
		// matches no case.
		if (!loadingDialog) {
			switch (v.getId()) {
		    	case R.id.terms_of_service_tv:
		    		tosDialog.show();
		    		break;
		    	case R.id.privacy_policy_tv:
		    		ppDialog.show();
		    		break;
		    	case R.id.official_rules_tv:
		    		orDialog.show();
		    		break;
		    	case R.id.content_guidelines_tv:
		    		cgDialog.show();
		    		break;
		    	case R.id.faq_tv:
		    		faqDialog.show();
		    		break;
		    	}
			loadingDialog = true;
		}
		
	}
	
	
	public void emailUsOnClick(View v) {
		String uriText = "mailto:" + SUPPORT_EMAIL;
		Uri uri = Uri.parse(uriText);
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(uri);
		startActivity(Intent.createChooser(emailIntent, "Email Us"));
	}	

	
	public void resetPassword(View v) {
		Intent reset = new Intent(this, WebActivity.class);
		reset.putExtra("type", "reset");
		startActivity(reset);
	}

	
	public void logoutOnClick(View v) {
		SpotlightApp.logOut(this);
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		// Drops requests tagged with this activity, the settings fetch included.
		RequestManager.getRequestQueue().cancelAll(this);
	}
	
	
	@Override
	public void onRestart() {
		super.onRestart();
		// The settings request cancelled in onStop is sent again if its answer never came.
		if (user == null) {
			MiscManager.getSettings(createGetSettingsCallback(), errorListener, this);
		}
	}
	
	
	private Response.Listener<com.teltaria.models.Response<User>> createGetSettingsCallback() {
		return new Response.Listener<com.teltaria.models.Response<User>>() {
			@Override
			public void onResponse(com.teltaria.models.Response<User> response) {
				loadViews(response.getData());
			}
		};
	}
}
