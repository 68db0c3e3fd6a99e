/*
 * Runs a step-by-step sign-up screen. On the first form, text watchers check username, email and
 * password as they are typed, and the server checks whether the username is free; shared validity
 * flags decide when submit is enabled. submitForm acts on currentState: FIRST_FORM creates the
 * user, and its success callback slides in the phone form; SECOND_FORM requests a texted code and
 * moves to THIRD_FORM; THIRD_FORM sends the code back with verifyUser. After verification the
 * token and username are stored, any picked profile picture is uploaded, and HomeActivity replaces
 * this screen. The picture comes from onActivityResult, which chains three steps: pick, crop, then
 * edit.
 */
package com.teltaria.spotlight;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aviary.android.feather.FeatherActivity;
import com.teltaria.models.AuthUser;
import com.teltaria.models.User;
import com.teltaria.models.UsernameCheckResponse;
import com.teltaria.networking.ProfileManager;
import com.teltaria.util.Constants;
import com.teltaria.volleyhelper.NetworkErrorListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity {

	/**
	 * Half alpha (128 of 255) dims the submit text to show it is disabled; disallowSubmission
	 * pairs this colour with setClickable(false), and ENABLED_SUBMIT restores full opacity.
	 */
	private static final int DISABLED_SUBMIT = Color.argb(
			128, 255, 255, 255);

	private static final int ENABLED_SUBMIT = Color.rgb(255, 255, 255);
	
	/**
	 * Tag on username availability requests, so each new keystroke can cancel the previous check
	 * and onStop can cancel any still pending.
	 */
	private static final String USERNAME_CHECK_REQUEST = "USERNAME_CHECK_REQUEST";

	private static final String AVIARY_API_KEY = "YOUR_AVIARY_API_SECRET";

	private NetworkErrorListener errorListener;

	private EditText username;
	private EditText email;
	private EditText password;
	private EditText passwordConfirm;

	private EditText verifyNumber;
	private EditText phoneNumber;

	private ImageView backButton;
	private ImageView profilePic;

	private TextView usernameError;
	private TextView emailError;
	private TextView profilePicText;
	private TextView pwError;
	private TextView pwConfirmError;
	private TextView submitButton;
	private TextView cancel;
	private TextView phoneNumberError;
	private TextView resend;
	private TextView phoneNumberCaption;

	private LinearLayout form1;
	private LinearLayout form2;

	private ProgressBar progressBar;
	AlertDialog cancelDialog;

	/**
	 * Screen width in pixels, set in onCreate; the first-form callback slides form1 to x = -width
	 * and brings form2 in from x = width.
	 */
	int width;

	/**
	 * Set only from the editor's result in onActivityResult, and read after verification to upload
	 * the picture when profilePicSet is true.
	 */
	private Uri imageUri;
	
	private static final String LOG_TAG = "RegisterActivity";

	/**
	 * submitForm branches on these. FIRST to SECOND happens only in the createUser success
	 * callback; SECOND to THIRD happens at once on submit, before any response.
	 */
	private static final int FIRST_FORM 	= 0;
	private static final int SECOND_FORM 	= 1;
	private static final int THIRD_FORM		= 2;
	private int currentState = FIRST_FORM;

	/**
	 * True only after the edited image has decoded and is shown; a failed decode leaves it
	 * unchanged.
	 */
	private boolean profilePicSet;
	/**
	 * One flag per first-form field. checkCompletion enables submit only when all four are true,
	 * and every failing path in a watcher clears its flag and disables submit.
	 */
	private boolean usernameIsValid = false;
	private boolean emailIsValid = false;
	private boolean passwordIsValid = false;
	private boolean passwordConfirmIsValid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// initViews must run first because the watchers attach to fields it looks up;
		// errorListener is created afterwards but is only read inside click and network callbacks.
		initViews();
		initTextWatchers();
		initCancelDialog();
		errorListener = new NetworkErrorListener(this);

		// Only the width is kept, for the slide animation between forms.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
	}

	/* View Methods */
	private void initViews() {

		// A custom action bar replaces the title; it holds the submit text, the progress bar and
		// the back arrow, which are looked up from this inflated view rather than the content
		// layout.
		View abView = getLayoutInflater().inflate(R.layout.custom_action_bar2,
				null);
		ActionBar ab = getActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(abView);

		submitButton = (TextView) abView.findViewById(R.id.register_submit);
		progressBar = (ProgressBar) abView.findViewById(R.id.register_progress);
		backButton = (ImageView) abView.findViewById(R.id.register_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		profilePic = (ImageView) findViewById(R.id.register_image);
		profilePicText = (TextView) findViewById(R.id.register_image_text);
		form1 = (LinearLayout) findViewById(R.id.register_form_1);

		/* initializing edit texts */
		username = (EditText) findViewById(R.id.register_username);
		email = (EditText) findViewById(R.id.register_email);
		password = (EditText) findViewById(R.id.register_password);
		passwordConfirm = (EditText) findViewById(R.id.register_password_confirm);
		// Puts both password fields on the default typeface, like the other fields.
		password.setTypeface(Typeface.DEFAULT);
		passwordConfirm.setTypeface(Typeface.DEFAULT);

		/* initializing text views */
		usernameError = (TextView) findViewById(R.id.register_username_error);
		emailError 	= (TextView) findViewById(R.id.register_email_error);
		pwError = (TextView) findViewById(R.id.register_password_error);
		pwConfirmError = (TextView) findViewById(R.id.register_password_confirm_error);

		form2 = (LinearLayout) findViewById(R.id.register_form_2);
		phoneNumber = (EditText) findViewById(R.id.register_phone_number);
		phoneNumberError = (TextView) findViewById(R.id.register_phone_error);
		resend = (TextView) findViewById(R.id.register_resend);
		// Resend sends the current username, email, hashed password and phone again, so the server
		// texts a new code.
		resend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProfileManager.resendVerification(errorListener, getPhoneInput());
			}
		});
		cancel = (TextView) findViewById(R.id.register_cancel);
		verifyNumber = (EditText) findViewById(R.id.register_verify);
		phoneNumberCaption = (TextView) findViewById(R.id.register_phone_description);
	}

	/**
	 * Both buttons only dismiss the dialog, and a touch outside it also closes it.
	 */
	private void initCancelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("By pressing OK, all of your registration data will be deleted");
		builder.setTitle("Cancel Registration");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("Nevermind",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});

		cancelDialog = builder.create();
		cancelDialog.setCanceledOnTouchOutside(true);
	}

	private void initTextWatchers() {
		setUsernameTextWatcher();
		setEmailTextWatcher();
		setPasswordTextWatcher();
		setPasswordConfirmTextWatcher();
		setPhoneNumberTextWatcher();
	}

	/* Data Methods */
	public void submitForm(View v) {
		// The View parameter lets this serve as a click handler. Example: on the first form the
		// map goes to createUser; the button then hides until the callback, a failure or onStop
		// brings it back.
		if (currentState == FIRST_FORM) {
			Map<String, String> params = getFormInput();
			ProfileManager.createUser(
					createFirstFormCallback(), createSubmitErrorListener(), params, this);
		}
		else if (currentState == SECOND_FORM) {
			// The code is texted to the phone; the next submit sends it back
			ProfileManager.resendVerification(errorListener, getPhoneInput());
			// SECOND_FORM returns early, so the button stays visible and no progress bar appears;
			// the code field and the resend link appear for the third step.
			currentState = THIRD_FORM;
			verifyNumber.setVisibility(View.VISIBLE);
			resend.setVisibility(View.VISIBLE);
			return;
		}
		else {
			Map<String, String> params = getPhoneInput();
			// The typed code is trimmed and added to the same map as the account fields and phone.
			params.put("code", verifyNumber.getText().toString().trim());
			ProfileManager.verifyUser(createVerifyUserCallback(), createSubmitErrorListener(), params, this);
		}

		// The button is hidden while a request is in flight. The first-form callback, a failed
		// request or onStop shows it again and hides the progress bar.
		submitButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private Map<String, String> getFormInput() {
		// Username and email are trimmed and lower-cased. The password goes through
		// Constants.hashPassword, so only the hashed value is put in the map.
		String usernameInput = username.getText().toString().trim()
				.toLowerCase();
		String emailInput = email.getText().toString().trim().toLowerCase();
		String hashedPassword = Constants.hashPassword(password.getText()
				.toString());

		Map<String, String> params = new HashMap<String, String>();
		params.put("username", usernameInput);
		params.put("email", emailInput);
		params.put("password", hashedPassword);
		return params;
	}

	// The new account is named by its username and password until the phone is verified
	private Map<String, String> getPhoneInput() {
		// The phone is sent as typed, not trimmed; its watcher enables submit only for exactly ten
		// digits.
		Map<String, String> params = getFormInput();
		params.put("phone", phoneNumber.getText().toString());
		return params;
	}

	private void checkCompletion() {
		// This only ever enables submit. Disabling is left to disallowSubmission, so each watcher
		// must call it whenever its field becomes invalid.
		if (usernameIsValid && emailIsValid && passwordIsValid && passwordConfirmIsValid) {
			submitButton.setTextColor(ENABLED_SUBMIT);
			submitButton.setClickable(true);
		}
	}

	private void disallowSubmission() {
		submitButton.setTextColor(DISABLED_SUBMIT);
		submitButton.setClickable(false);
	}

	private boolean isValidPhoneNumber(String phoneNumber) {
		// matches() needs the whole string to be digits, exactly ten of them: "0123456789" passes,
		// while "012-345-6789" or an eleventh digit fails.
		Pattern phonePattern = Pattern.compile("[0-9]{10}");
		Matcher matcher 	 = phonePattern.matcher(phoneNumber);
		return matcher.matches();
	}
	
	/* Interaction Methods */
	public void cancelRegistration(View v) {
		cancelDialog.show();
	}

	private void setUsernameTextWatcher() {
		username.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String tempUsername = s.toString().trim();

				// Rules run in order on the trimmed text. "ab" fails on length; "a b c" fails on
				// characters; "123" fails the letter rule; "abc" goes to the server. Over 20
				// characters gives the illegal-characters message, because the pattern caps length
				// at 20.
				if (tempUsername.length() >= 3) {
					usernameError.setText("");

					if (tempUsername.matches("^[a-zA-Z0-9._-]{3,20}$")) {

						if (tempUsername.matches(".*[a-zA-Z]+.*")) {
							// Cancelling the earlier check stops a late reply for an older name
							// from marking the current one valid. The path is lower-cased, like
							// the username that getFormInput sends.
							ProfileManager.cancelAllRequests(USERNAME_CHECK_REQUEST);
							// The new name counts only once the server finds it free.
							disallowSubmission();
							usernameIsValid = false;
							ProfileManager.checkUsernameAvailability(
									"/profile/username/"
											+ tempUsername.toLowerCase(),
									createCheckUsernameCallback(),
									errorListener,
									USERNAME_CHECK_REQUEST);
						} 
						else {
							disallowSubmission();
							usernameError.setText("username requires at least 1 alphabet letter");
							usernameIsValid = false;
						}
					} 
					else {
						disallowSubmission();
						usernameError.setText("username contains illegal characters");
						usernameIsValid = false;
					}
				} 
				else {
					disallowSubmission();
					usernameError.setText("username must be at least 3 characters");
					usernameIsValid = false;
				}
			}
		});
	}
	
	private void setEmailTextWatcher() {
		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The email is not trimmed here, so a trailing space fails the pattern even though
				// getFormInput would trim it.
				String tempEmail = s.toString();

				if (tempEmail != null
						&& Patterns.EMAIL_ADDRESS.matcher(tempEmail).matches()) {
					emailError.setText("");
					emailIsValid = true;
					checkCompletion();
				} 
				else {
					disallowSubmission();
					emailError.setText("please enter a valid email address");
					emailIsValid = false;
				}
			}
		});

	}

	private void setPasswordTextWatcher() {
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// A confirmation typed for the previous password no longer counts.
				if (passwordConfirmIsValid && !s.toString().equals(passwordConfirm.getText().toString())) {
					disallowSubmission();
					passwordConfirmIsValid = false;
					pwConfirmError.setText("passwords do not match");
				}

				// Lengths 8 to 64 inclusive pass. A 65-character password still shows the "at
				// least 8" message, because both limits share the else branch.
				if (s.toString().length() >= 8 &&
					s.toString().length() <= 64) {
					passwordIsValid = true;
					checkCompletion();
					pwError.setText("");
					// The confirmation field accepts touch focus only while the password is valid,
					// and loses focus ability whenever the password becomes invalid.
					passwordConfirm.setFocusableInTouchMode(true);
				} 
				else {
					disallowSubmission();
					pwError.setText("password must be at least 8 characters");
					passwordIsValid = false;
					passwordConfirm.setFocusable(false);
				}
			}
		});
	}

	private void setPasswordConfirmTextWatcher() {
		passwordConfirm.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Exact string equality: two empty fields match, but submit still stays off
				// because passwordIsValid is false below 8 characters.
				if (s.toString().equals(password.getText().toString())) {
					passwordConfirmIsValid = true;
					checkCompletion();
					pwConfirmError.setText("");
				} 
				else {
					disallowSubmission();
					passwordConfirmIsValid = false;
					pwConfirmError.setText("passwords do not match");
				}
			}
		});
	}

	private void setPhoneNumberTextWatcher() {
		phoneNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {

				// This enables submit directly instead of through checkCompletion, and the same
				// message text turns white for a prompt or red for an error.
				if (isValidPhoneNumber(s.toString())) {
					submitButton.setTextColor(ENABLED_SUBMIT);
					submitButton.setClickable(true);
					phoneNumberError.setText("Hit 'Submit' to receive the code!");
					phoneNumberError.setTextColor(SpotlightApp.white);
				}
				else {
					phoneNumberError.setTextColor(SpotlightApp.red);
					phoneNumberError.setText("enter a valid phone number");
					disallowSubmission();
				}
			}
		});
	}

	public void chooseProfilePicture(View v) {
		// The chosen image comes back to onActivityResult under SELECT_PHOTO and starts the crop
		// step.
		Intent photoPicker = new Intent(Intent.ACTION_PICK);
		photoPicker.setType("image/*");
		startActivityForResult(photoPicker, Constants.SELECT_PHOTO);
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes with a
	 * power-of-two sample size. For 1000x800, halves are 500 and 400; scale grows 1, 2, 4, and
	 * stops when 125 and 100 fall to 160 or below, giving roughly 250x200. For 300x300, halves are
	 * 150, so scale stays 1.
	 */
	public Bitmap decodeUri(Uri selectedImage) throws IOException {

		BitmapFactory.Options optionsOrig = new BitmapFactory.Options();
		optionsOrig.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(in, null, optionsOrig);
		in.close();
		int origWidth 	= optionsOrig.outWidth;
		int origHeight	= optionsOrig.outHeight;
		
		int scale = 1;

		if (origHeight > 160 || origWidth > 160) {
			final int heightRatio 	= origHeight / 2;
			final int widthRatio 	= origWidth / 2;

			while (heightRatio / scale > 160 &&
				   widthRatio  / scale > 160) {
				scale *= 2;
			}
		}

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = scale;
		in = getContentResolver().openInputStream(selectedImage);
		Bitmap decoded = BitmapFactory.decodeStream(in, null, option);
		in.close();
		return decoded;
	}

	public String getPath(Uri uri) {
		// Reads the MediaStore DATA column, the file path, from the first row for the uri.
		// loadInBackground runs here on the calling thread rather than through a loader callback.
		String[] projection = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(this, uri, projection, null,
				null, null);
		Cursor cursor 		= loader.loadInBackground();
		int column_index 	= cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

	/* Response Methods */
	private Response.Listener<com.teltaria.models.Response<UsernameCheckResponse>> createCheckUsernameCallback() {

		return new Response.Listener<com.teltaria.models.Response<UsernameCheckResponse>>() {

			@Override
			public void onResponse(com.teltaria.models.Response<UsernameCheckResponse> response) {

				// A free name sets the flag and may enable submit; a taken name clears it, so the
				// earlier cleared state holds until a later check succeeds.
				if (response.getData().isAvailable()) {
					usernameError.setText("");
					usernameIsValid = true;
					checkCompletion();
				} 
				else {
					disallowSubmission();
					usernameError.setText("username is taken");
					usernameIsValid = false;
				}
			}
		};
	}

	private Response.Listener<com.teltaria.models.Response<User>> createFirstFormCallback() {

		return new Response.Listener<com.teltaria.models.Response<User>>() {

			@Override
			public void onResponse(com.teltaria.models.Response<User> response) {

				// Animate first screen out and second screen in
				User user = response.getData();
				
				// Both slides run together over 500 ms: form1 from its current x to -width, and
				// form2 from width to 0. form2 is made visible before start so it is drawn while
				// it slides in.
				ObjectAnimator anim1 = ObjectAnimator.ofFloat(form1, "x",
						-width);
				ObjectAnimator anim2 = ObjectAnimator.ofFloat(form2, "x",
						width, 0);
				
				anim1.setDuration(500);
				anim2.setDuration(500);

				AnimatorSet as = new AnimatorSet();
				as.playTogether(anim1, anim2);
				form2.setVisibility(View.VISIBLE);
				as.start();
				
				// Back is swapped for cancel, and submit stays disabled until the phone watcher
				// sees ten digits.
				currentState = SECOND_FORM;
				submitButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				backButton.setVisibility(View.GONE);
				cancel.setVisibility(View.VISIBLE);
				
				disallowSubmission();
			}
		};
	}
	
	private Response.Listener<com.teltaria.models.Response<AuthUser>> createVerifyUserCallback() {
		
		return new Response.Listener<com.teltaria.models.Response<AuthUser>>() {
			
			@Override
			public void onResponse(com.teltaria.models.Response<AuthUser> response) {
				// signed in as LoginActivity does
				AuthUser user = response.getData();
				// The token goes to the static SpotlightApp.AuthToken and, with the username, to
				// default shared preferences; commit writes synchronously before the screen
				// changes.
				SpotlightApp.AuthToken = user.getToken();
				PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this).edit()
						.putString("username", user.getUsername())
						.putString("SPOTLIGHT.TOKEN", user.getToken())
						.commit();
				// the picture picked on the first form becomes the new account's profile picture
				if (profilePicSet) {
					// The upload uses the path of the editor's returned file URI.
					ProfileManager.updateProfile(null, imageUri.getPath(), errorListener);
				}

				Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
				// CLEAR_TOP with NEW_TASK, plus finish, means back from HomeActivity does not
				// return to registration.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		};
	}

	private Response.ErrorListener createSubmitErrorListener() {

		// Wraps the shared errorListener so it also restores the button hidden by submitForm.
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// the button comes back so the user can submit again
				submitButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				errorListener.onErrorResponse(error);
			}
		};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_CANCELED continues. Request codes chain as follows:
		// SELECT_PHOTO is the picked image, CROP_PHOTO is the cropped file, and AVIARY_REQUEST is
		// the edited image returned for display.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {

				case Constants.SELECT_PHOTO: {
					// Each step re-enters this method with the next request code. Here the picked
					// URI is turned into a file path for CropActivity, with a square aspect.
					Uri selectedImage = data.getData();
					Intent cropIntent = new Intent(this, CropActivity.class);
					// send path to cropintent
					cropIntent.putExtra("path", getPath(selectedImage));
					// send aspect ratio
					cropIntent.putExtra("aspect_ratio", Constants.SQUARE_IMAGE);
					startActivityForResult(cropIntent, Constants.CROP_PHOTO);
					break;
				}

				// after profile image is cropped
				case Constants.CROP_PHOTO: {
					// The crop step returns a file path; the editor starts only if that file
					// exists, and a missing file shows the toast.
					String croppedPath = data.getStringExtra("croppedImagePath");
					File croppedImageFile = new File(croppedPath);

					// receive path to file from cropintent - pass to aviary
					if (croppedImageFile.exists()) {
						Uri imgUri = Uri.fromFile(croppedImageFile);
						Intent aviaryIntent = new Intent(this, FeatherActivity.class);
						aviaryIntent.setData(imgUri);
						// The editor output is written back to the same file URI it was given, and
						// case AVIARY_REQUEST reads the result from the returned data.
						aviaryIntent.putExtra("output", imgUri);
						// Restricts the editor to the listed tools.
						aviaryIntent.putExtra("tools-list", new String[] {
								"SHARPNESS",
								"BRIGHTNESS",
								"CONTRAST",
								"SATURATION",
								"EFFECTS",
								"RED_EYE",
								"WHITEN", "BLEMISH",
								"ENHANCE",
								"COLOR_SPLASH" });
						aviaryIntent.putExtra("extra-api-key-secret",
								AVIARY_API_KEY);
						startActivityForResult(aviaryIntent, Constants.AVIARY_REQUEST);
					} 
					else {
						Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT)
							 .show();
					}
					break;
				}

				// edited image returned by aviary
				case Constants.AVIARY_REQUEST: {
					// The decoded bitmap only affects the on-screen preview; imageUri and
					// profilePicSet keep the selection for the upload once the phone is verified.
					imageUri = data.getData();

					Bitmap b;
					try {
						// A decode failure shows a toast and leaves the previous preview and
						// profilePicSet as they were; imageUri is already replaced.
						b = decodeUri(imageUri);
						profilePic.setImageBitmap(b);
						profilePicText.setText("");
						profilePicSet = true;

					} 
					catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
					}

					break;
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Requests tagged with this activity and pending username checks are cancelled here so
		// their callbacks do not update views after the activity stops. A submit cancelled here
		// gets its button back, so the user can send it again on return.
		ProfileManager.cancelAllRequests(this);
		// Username checks carry their own tag, so tagging by this activity alone would not reach
		// them.
		ProfileManager.cancelAllRequests(USERNAME_CHECK_REQUEST);
		submitButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

}
