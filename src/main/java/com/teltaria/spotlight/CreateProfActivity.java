/*
 * Finishes the phone sign-up. onCreate exchanges the "loginToken" extra for a session, stores the
 * user id, username and access token in the default preferences and in SpotlightApp.AuthToken, and
 * only then enables the save button. saveProfile checks the inputs locally, then asks the server
 * whether the username and then the email are free. updateProfile then sends them with any cropped
 * photo and opens HomeActivity. A photo goes from the gallery through CropActivity into imgPath.
 */
package com.teltaria.spotlight;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.teltaria.networking.AuthManager;
import com.teltaria.networking.ProfileManager;
import com.teltaria.util.Constants;
import com.teltaria.volleyhelper.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of the phone sign-up: trades the "loginToken" for a session, then saves the chosen
 * username, email and optional photo.
 */
public class CreateProfActivity extends Activity {

	private EditText username;
	private EditText email;
	private ImageView profilePic;
	private View saveButton;
	/**
	 * Path of the cropped photo; it stays null until a crop returns, and while it is null no photo
	 * is sent.
	 */
	private String imgPath;
	private SharedPreferences prefs;
	private Response.ErrorListener errorListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_prof);

		username = (EditText)findViewById(R.id.create_prof_username);
		email = (EditText)findViewById(R.id.create_prof_email);
		profilePic = (ImageView)findViewById(R.id.create_prof_image);
		saveButton = findViewById(R.id.create_prof_save);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		errorListener = VerifyActivity.createErrorListener(this);

		// The installation id is sent only when GCM is on; otherwise an empty string goes in its
		// place.
		String objectId = SpotlightApp.gcmEnabled ? SpotlightApp.getInstallationId() : "";
		AuthManager.loginSpotlight(getIntent().getStringExtra("loginToken"), objectId, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// stored as WelcomeActivity does after a login
					JSONObject data = response.getJSONObject("data");
					String accessToken = data.getString("access_token");
					prefs.edit()
							.putInt("USER_ID", data.getInt("id"))
							.putString("username", data.getString("username"))
							.putString("SPOTLIGHT.TOKEN", accessToken)
							.commit();
					SpotlightApp.AuthToken = accessToken;

					// the profile can be saved only with a session
					saveButton.setEnabled(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, errorListener, this);
	}

	public void chooseProfilePicture(View v) {
		Intent photoPicker = new Intent(Intent.ACTION_PICK);
		photoPicker.setType("image/*");
		startActivityForResult(photoPicker, Constants.SELECT_PHOTO);
	}

	// checks the username, then the email, then saves both
	public void saveProfile(View v) {
		// Both values are trimmed and lowercased before checking, so "  Jo.Doe " is checked and
		// saved as "jo.doe".
		final String name = username.getText().toString().trim().toLowerCase();
		final String mail = email.getText().toString().trim().toLowerCase();

		// Two tests apply: the shared username pattern, and at least one letter anywhere, so a
		// name of only digits and symbols such as "1234" fails the second.
		if (!name.matches(Constants.usernameRegex) || !name.matches(".*[a-zA-Z]+.*")) {
			Toast.makeText(this, "username must be 3-20 letters, digits, '.', '_' or '-', with at least 1 alphabet letter", Toast.LENGTH_LONG).show();
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
			Toast.makeText(this, "please enter a valid email address", Toast.LENGTH_SHORT).show();
		}
		else {
			// The email check starts only from the username check's success callback, and
			// updateProfile only from the email check's, so a taken username never sends the email
			// request.
			AuthManager.checkUsername(name, createCheckCallback("username is taken", new Runnable() {
				@Override
				public void run() {
					AuthManager.checkEmail(mail, createCheckCallback("email is already in use", new Runnable() {
						@Override
						public void run() {
							updateProfile(name, mail);
						}
					}), errorListener, CreateProfActivity.this);
				}
			}), errorListener, this);
		}
	}

	// runs next when the answer is {"data":{"available":true}}
	private Response.Listener<JSONObject> createCheckCallback(final String takenMessage, final Runnable next) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// optJSONObject and optBoolean give null and false instead of throwing, so a reply
				// without "data" or "available" is treated as taken.
				JSONObject data = response.optJSONObject("data");
				if (data != null && data.optBoolean("available")) {
					next.run();
				}
				else {
					Toast.makeText(CreateProfActivity.this, takenMessage, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private void updateProfile(String name, String mail) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", name);
		params.put("email", mail);
		// The first call sends the text params with a null image path; when a photo was cropped, a
		// second call sends null params with its path.
		ProfileManager.updateProfile(params, null, errorListener);
		if (imgPath != null) {
			ProfileManager.updateProfile(null, imgPath, errorListener);
		}

		// WelcomeActivity stops resuming the sign-up here
		prefs.edit().remove(Constants.VERIFIED).putString("username", name).commit();
		MixpanelAPI.getInstance(getApplicationContext(), Constants.MIXPANEL_TOKEN).track(Constants.MP_CREATED_PROFILE, null);

		Intent homeIntent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP removes any activities above an existing HomeActivity in this task, and
		// finish() drops this screen, so back does not return to the sign-up form.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == Constants.SELECT_PHOTO) {
			// The picked URI is resolved to a file path through the MediaStore DATA column,
			// because CropActivity takes a "path" extra.
			Cursor cursor = getContentResolver().query(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			cursor.moveToFirst();
			Intent cropIntent = new Intent(this, CropActivity.class);
			cropIntent.putExtra("path", cursor.getString(0));
			cropIntent.putExtra("aspect_ratio", Constants.SQUARE_IMAGE);
			cursor.close();
			// The crop result comes back as CROP_PHOTO with the new file in "croppedImagePath".
			startActivityForResult(cropIntent, Constants.CROP_PHOTO);
		}
		else if (requestCode == Constants.CROP_PHOTO) {
			imgPath = data.getStringExtra("croppedImagePath");
			profilePic.setImageBitmap(CropActivity.decodeScaledBitmapFromSdCard(imgPath, profilePic.getWidth(), profilePic.getHeight()));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels requests queued with this activity as tag, so their replies are not delivered
		// after the screen stops.
		RequestManager.getRequestQueue().cancelAll(this);
	}
}
