/*
 * Runs the app's entry screen: it sends a returning user straight on to verification or profile
 * setup, or else animates an intro and offers signup and login forms shown with top popups. A
 * viewState field decides what the back button and the shared submit button do. Submits are
 * checked against regex rules, the password is sent only as a SHA-256 hex digest, and a
 * requestInFlight flag with a progress dialog blocks repeated submits. Signup ends by saving a
 * verification token and opening VerifyActivity. Login takes two requests, whose results are
 * stored in shared preferences before HomeActivity opens.
 */
package com.teltaria.spotlight;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.teltaria.networking.AuthManager;
import com.teltaria.networking.InstallationManager;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.volleyhelper.RequestManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
	
	private final String LOG_TAG = "WELCOME_ACTIVITY";
	
	ActionBar ab;
	
	View redColumn;
	View greyColumn;
	
	Animation redSlideDown;
	Animation greySlideUp;
	
	RelativeLayout whiteBox;
	RelativeLayout blueBox;
	
	Animation blueSlideLeft;
	Animation blueSlideUp;
	Animation fadeIn;
	Animation fadeOut;
	
	LinearLayout bottomBox;
    TextView tvGetStarted;
    TextView tvHaveAcct;
    
    TextView tvAppName;
    TextView tvTagLine;
    
    TextView tvDescription;
    TextView tvVuidText;
    
    LinearLayout signupForm;
    LinearLayout loginForm;

    TextView whyPhoneLink;
    
    TextView forgotPassword;
    TextView loginError;
    TextView signupError;
    TextView submitButton;
    
    EditText signupPhone;
    EditText signupPass;
    
    EditText loginEmailVuid;
    EditText loginPass;
    
    PopupWindow pwCreate;
    PopupWindow pwLogin;
    int pwOffset;
    
    boolean new_user;
    
    /**
     * These hold the same values as View.VISIBLE and View.GONE, so the toggle methods can pass
     * them straight to setVisibility.
     */
    final private int VISIBLE = 0;
    final private int GONE = 8;
    
    /**
     * viewState starts at WELCOME_STATE, and the enter/leave methods switch it. onBackPressed and
     * submitForm branch on it, so it must change before any form can be submitted.
     */
    private final static int WELCOME_STATE = 1;
    private final static int LOGIN_STATE = 2;
    private final static int SIGNUP_STATE = 3;
    
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * The lookaheads require at least one upper-case letter, one lower-case letter and one digit,
     * and ".{6,}" sets a minimum length of six. "Abc123" passes; "abc123" fails because it has no
     * capital.
     */
    private static final String PASSWORD_PATTERN = "^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{6,}$";
    /**
     * Used both compiled, as vuidPattern, and as a raw string in checkIsEmail. Both forms match
     * the whole input, so an empty string does not count as a VUID.
     */
    private static final String VUID_PATTERN = "[0-9]+";
    
    private final String SIGNUP_PHONE_ERROR = "Only primary carriers allowed";
    private final String SIGNUP_PASSWORD_ERROR = "Use 6+ characters for password";
    
    private final String LOGIN_ID_ERROR = "Incorrect phonenumber/email";
    private final String LOGIN_PASSWORD_ERROR = "Incorrect password";
    
    /**
     * Built once in initializeDialogs and shown again by the validators each time input fails a
     * check.
     */
    AlertDialog pwSignupDialog;
    AlertDialog phoneSignupDialog;
    AlertDialog pwLoginDialog;
    AlertDialog badLoginDialog;
    AlertDialog pwIncorrectDialog;
    AlertDialog phoneExistsDialog;
    AlertDialog userNotFoundDialog;
    
    int viewState;
    
    /**
     * Compiled in onCreate, so the validators can only run after onCreate has finished.
     */
    static Pattern emailPattern;
    static Pattern passwordPattern;
    static Pattern vuidPattern;
    
    String vToken;
    /**
     * Set by isValidSignupData and read by sendSignup, so validation must run before the signup
     * request is built.
     */
    String strippedPhone;
    String errorMessage;
    /**
     * Created only when a request is submitted, which is why onStop checks for null before
     * dismissing it.
     */
    ProgressDialog mProgressDialog;
    
    /**
     * Holds the resume tokens ("RegisterSuccess", "VerifySuccess") that onCreate reads, and the
     * user id, name and access token saved after login.
     */
    SharedPreferences prefs;
    /**
     * True while a signup or login request is in flight; blocks a second submit. Cleared by the
     * error listener, the register callback and onStop.
     */
    boolean requestInFlight;
    
	MixpanelAPI mp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SpotlightApp.setActivity(this);
		  
		mp = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
		
		setContentView(R.layout.activity_welcome);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A caller waiting on this screen sees a cancel unless the result is changed later.
		setResult(RESULT_CANCELED);
		
		// A missing key reads as "", and any non-empty value counts as a saved step. A register
		// token takes precedence over a verify token.
		String registered = prefs.getString("RegisterSuccess", "");
		String verified = prefs.getString("VerifySuccess", "");
		
		if(!registered.equals(""))
		{
			Intent i = new Intent(this, VerifyActivity.class);
			i.putExtra("vToken", registered);
			startActivity(i);
			finish();
		}
		else if(!verified.equals(""))
		{
			Intent i = new Intent(this, CreateProfActivity.class);
			i.putExtra("loginToken", verified);
			startActivity(i);
			finish();
		}
		
		// The welcome layout is shown full screen with no action bar.
		ab = getActionBar();
		ab.hide();
		
		viewState = WELCOME_STATE;
		
		// initializeViews must run first, because initializeAnimations attaches animations to the
		// columns and blue box that it finds.
		initializeViews();
		initializeAnimations();
		initializePopupWindows();
		initializeDialogs();
		
		emailPattern = Pattern.compile(EMAIL_PATTERN);
		passwordPattern = Pattern.compile(PASSWORD_PATTERN);
		vuidPattern = Pattern.compile(VUID_PATTERN);
		
		// Arriving from a logout skips the screen-view event and device registration.
		boolean fromLogout = getIntent().getBooleanExtra("logout", false);
		
		if(!fromLogout)
		{
			mp.track("Welcome Screen", null);

			// gcmEnabled is later read by the first login callback to decide whether to send the
			// installation id.
			if(NetworkConfig.checkPlayServices())
			{
				SpotlightApp.gcmEnabled = true;
				SpotlightApp.registerDevice(InstallationManager.INACTIVE);
			}
		}
	}
	
	/**
	 * Caches the views from activity_welcome, so it must run after setContentView. submitButton is
	 * shared by the signup and login forms.
	 */
	private void initializeViews() {
		redColumn = findViewById(R.id.red_column);
    	greyColumn = findViewById(R.id.grey_column);
    	
    	whiteBox = (RelativeLayout) findViewById(R.id.white_box);
    	blueBox = (RelativeLayout) findViewById(R.id.blue_box);
    	
    	bottomBox = (LinearLayout) findViewById(R.id.bottom_box);
        tvAppName = (TextView) findViewById(R.id.app_name);
        tvTagLine = (TextView) findViewById(R.id.tag_line);
        tvDescription = (TextView) findViewById(R.id.app_description);
        
        tvGetStarted = (TextView) findViewById(R.id.get_started);
        tvHaveAcct = (TextView) findViewById(R.id.already_have_account);
        
        tvVuidText = (TextView) findViewById(R.id.powered_by_vuid);
        
        signupForm = (LinearLayout) findViewById(R.id.signup_form);
        signupPhone = (EditText) findViewById(R.id.signup_phone);
        signupPass = (EditText) findViewById(R.id.signup_pass);
        
        whyPhoneLink = (TextView) findViewById(R.id.why_phone_link);
        
        submitButton = (TextView) findViewById(R.id.signup_login_submit);
        
        loginForm = (LinearLayout) findViewById(R.id.login_form);
        loginEmailVuid = (EditText) findViewById(R.id.login_email_vuid);
        loginPass = (EditText) findViewById(R.id.login_pass);
        
        forgotPassword = (TextView) findViewById(R.id.forgot_password_welcome);
        
	}
	
	private void initializeAnimations() {
		redSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.welcome_red_slide_down);
		greySlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.welcome_grey_slide_up);
		blueSlideLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.welcome_blue_slide_left);
		blueSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.welcome_blue_slide_up);
		fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.welcome_fade_in);
		fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.welcome_fade_out);
		
		// Only the upward slide keeps its final position; the other animations return their views
		// to where they started.
		blueSlideUp.setFillAfter(true);
		
		// setAnimation only schedules these to start on the next draw, so the intro plays when the
		// layout first appears.
		redColumn.setAnimation(redSlideDown);
		greyColumn.setAnimation(greySlideUp);
		blueBox.setAnimation(blueSlideLeft);
	}
	
	/**
	 * Both popups span the full display width and are not focusable.
	 */
	private void initializePopupWindows() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        
        // Popups are as tall as the theme's action bar
        TypedValue tv = new TypedValue();
        // resolveAttribute returns a resource id, which is then converted to a size in pixels.
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int height = getResources().getDimensionPixelSize(tv.resourceId);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        pwCreate = new PopupWindow(inflater.inflate(R.layout.welcome_popup_create, null, false),width, height, false);
        pwLogin = new PopupWindow(inflater.inflate(R.layout.welcome_popup_login, null, false), width, height, false);
        
        pwCreate.setAnimationStyle(R.style.AnimationPopup);
        pwLogin.setAnimationStyle(R.style.AnimationPopup);
        
        // pwOffset is the status bar height found through the system dimension lookup, or 0 if
        // that lookup fails. It is used as the y offset in showAtLocation so the popups sit just
        // below the status bar.
        pwOffset = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        	pwOffset = getResources().getDimensionPixelSize(resourceId);
    }
	
	private void initializeDialogs() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The listed rules describe PASSWORD_PATTERN. %n makes String.format insert the platform
		// line separator.
		String message = String.format("1. At least six characters in length%n2. At least one upper-case letter%n3. At least one lower-case letter%n4. At least one number");
		builder.setMessage(message)
				.setTitle("Password Requirements");
		
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
			
		});
		
		pwSignupDialog = builder.create();
		
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		// Matches the ten-digit rule applied by isUSOrCanadianPhone to the digits-only number.
		String message2 = String.format("Invalid phone number%n%nEnter your 3 digit area code, followed by your 7 digit phone number (10 digits total).");
		builder2.setMessage(message2)
				.setTitle("Signup Error");
		
		builder2.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
			
		});
		
		phoneSignupDialog = builder2.create();
		
		AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
		
		builder3.setMessage("Phone number is already registered")
				.setTitle("Signup Error");
		
		builder3.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
			
		});
		
		phoneExistsDialog = builder3.create();
		
		AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
		
		builder4.setMessage("Invalid password")
				.setTitle("Login Error");
		
		builder4.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
			
		});
		
		pwLoginDialog = builder4.create();
		
		AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
		
		builder5.setMessage("Invalid VUID # or Email")
				.setTitle("Login Error");
		
		builder5.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
			
		});
		
		badLoginDialog = builder5.create();
		
		AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
		
		builder6.setMessage("Incorrect password")
				.setTitle("Login Error");
		
		builder6.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
			
		});
		
		phoneExistsDialog = builder6.create();
		
		AlertDialog.Builder builder7 = new AlertDialog.Builder(this);
		
		builder7.setMessage("Email address was not found")
				.setTitle("Login Error");
		
		builder7.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
			
		});
		
		userNotFoundDialog = builder7.create();
	}
	
	/**
	 * Height is initialHeight minus that times the interpolated time. For a 200px view at time
	 * 0.25 that gives 200 - 50 = 150, and at 1.0 it gives 0.
	 */
	public static void collapse(final View v)
	{
		final int initialHeight = v.getMeasuredHeight();

	    Animation a = new Animation()   
	    {   
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t)   
	        {
	            v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
	        }  

	        @Override   
	        public boolean willChangeBounds() {   
	            return super.willChangeBounds();
	        }
	    };
	}

	/**
	 * Branches on the clicked view's id; an id not listed does nothing.
	 */
	public void buttonOnClick(View v) {
		
		int id = v.getId();
		
		switch(id)
		{
	    	case R.id.get_started:
	    		mp.track("Getting Started", null);
	    		enterSignupState();
	    		break;
	    	case R.id.already_have_account:
	    		enterLoginState();
	    		break;
	    	case R.id.forgot_password_welcome:
	    		// The "type" extra tells WebActivity which page to show.
	    		Intent i = new Intent(this, WebActivity.class);
				i.putExtra("type", "forgot");
				startActivity(i);
	    		break;
	    	case R.id.signup_login_submit:
	    		submitForm();
	    		break;
		}
	}

	/**
	 * While a form is open, back closes it and returns to the welcome state; only the welcome
	 * state passes back to the default behaviour and leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		switch(viewState)
		{
			case WELCOME_STATE:
				super.onBackPressed(); 
	            break;
	        case LOGIN_STATE:
	        	leaveLoginState();
	        	break;
	        case SIGNUP_STATE:
	        	leaveSignupState();
	        	break;
		}
	}
	
	/**
	 * The popup is placed at the top of welcome_layout, lowered by pwOffset to clear the status
	 * bar.
	 */
	public void enterSignupState() {
		pwCreate.showAtLocation((View) findViewById(R.id.welcome_layout), Gravity.TOP, 0, pwOffset);
		viewState = SIGNUP_STATE;
		toggleWelcomeViews(GONE);
		toggleSignupViews(VISIBLE);
	}
	
	/**
	 * Clearing both fields means the form opens empty next time.
	 */
	public void leaveSignupState() {
		pwCreate.dismiss();
		viewState = WELCOME_STATE;
		toggleSignupViews(GONE);
		toggleWelcomeViews(VISIBLE);
		
		signupPhone.setText("");
		signupPass.setText("");
	}
	
	public void enterLoginState() {
		pwLogin.showAtLocation((View) findViewById(R.id.welcome_layout), Gravity.TOP, 0, pwOffset);
		viewState = LOGIN_STATE;
		toggleWelcomeViews(GONE);
		toggleLoginViews(VISIBLE);
	}
	
	public void leaveLoginState() {
		pwLogin.dismiss();
		viewState = WELCOME_STATE;
		toggleLoginViews(GONE);
		toggleWelcomeViews(VISIBLE);
		loginEmailVuid.setText("");
		loginPass.setText("");
	}
	
	/**
	 * Plays a fade on the welcome texts rather than changing their visibility. Only tvGetStarted
	 * has its clickability switched.
	 */
	public void toggleWelcomeViews(int flag) {
		Animation animation;
		if(flag == VISIBLE)
		{
			animation = fadeIn;
			tvGetStarted.setClickable(true);
		}
		else
		{
			animation = fadeOut;
			tvGetStarted.setClickable(false);
		}
		tvDescription.startAnimation(animation);
		tvGetStarted.startAnimation(animation);
		tvHaveAcct.startAnimation(animation);
		tvVuidText.startAnimation(animation);
        tvTagLine.startAnimation(animation);
        tvAppName.startAnimation(animation);
	}
	
	/**
	 * flag goes straight to setVisibility, so callers pass VISIBLE or GONE.
	 */
	public void toggleSignupViews(int flag) {
		signupForm.setVisibility(flag);
		whyPhoneLink.setVisibility(flag);
		submitButton.setVisibility(flag);
	}
	
	public void toggleLoginViews(int flag) {
		loginForm.setVisibility(flag);
		forgotPassword.setVisibility(flag);
		submitButton.setVisibility(flag);
	}
	
	/**
	 * Any state other than LOGIN_STATE, welcome included, goes to signup.
	 */
	public void submitForm() {
		
		if(viewState == LOGIN_STATE)
		{
			sendLogin();
		}
		else
		{
			sendSignup();
		}
	}
	
	public void sendSignup() {
		// Validation is evaluated first, so a tap during a pending request still shows the input
		// dialogs but sends nothing.
		if(isValidSignupData() && !requestInFlight)
		{
			// Only the hex digest leaves the device; the plain password is never passed to
			// AuthManager.
			String passHash = hashPassword(signupPass.getText().toString());
			
			mProgressDialog = ProgressDialog.show(WelcomeActivity.this, "Please wait...", "Validating...", true);
			requestInFlight = true;
			
			AuthManager.sendPhoneAndPassword(strippedPhone, passHash, createRegisterCallback(), createErrorListener(), this);
		}
	}
	
	public void sendLogin() {
		
		// checkIsEmail decides which pattern the identifier must match. Either way, the typed text
		// is passed unchanged to loginVuid.
		if(isValidLoginData(checkIsEmail() ? "email" : "vuid") && !requestInFlight)
		{
			String passHash = hashPassword(loginPass.getText().toString());
			
			AuthManager.loginVuid(loginEmailVuid.getText().toString(), passHash, createVuidLoginCallback(), createErrorListener(), this);
			
			mProgressDialog = ProgressDialog.show(WelcomeActivity.this, "Please wait...", "Logging in...", true);
			requestInFlight = true;
		}
	}
	
	/**
	 * Any input that is not all digits is treated as an email. "12345" counts as a VUID, but
	 * "12a45" and "" count as emails and then fail the email pattern, which brings up
	 * badLoginDialog.
	 */
	public boolean checkIsEmail() {
		return !loginEmailVuid.getText().toString().matches(VUID_PATTERN);
	}
	
	public boolean matchesPattern(Pattern ptrn, String str) {
		Matcher matcher = ptrn.matcher(str);
		return matcher.matches();
	}
	
	public boolean isGlobalPhone(String phoneNumber) {
		return PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);
	}
	
	//REGEX assumes 10 digit phone with no characters except decimal digits
	public boolean isUSOrCanadianPhone(String phoneNumber) {
		// The pattern is compiled again on each call. "(555) 123-4567" stripped to "5551234567"
		// passes, while "15551234567" fails at eleven digits.
		Pattern phonePattern = Pattern.compile("[0-9]{10}");
		return matchesPattern(phonePattern, phoneNumber);
	}
	
	/**
	 * Returns the SHA-256 of the UTF-8 bytes as 64 lower-case hex characters. Checked exceptions
	 * from the digest lookup or the encoding are rethrown unchecked.
	 */
	public String hashPassword(String password) {
		
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			
			byte[] hash = digest.digest(password.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < hash.length; ++i) {
				// Masking with 0xFF turns the signed byte into 0..255, so -1 gives "ff" rather
				// than "ffffffff". A single-digit result such as "a" for 10 is padded to "0a".
				String hex = Integer.toHexString(hash[i] & 0xFF);
				if (hex.length() == 1) hexString.append('0');
				hexString.append(hex);
			}

			return hexString.toString();
		} catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * The identifier is checked first. If it fails, badLoginDialog shows and the password is not
	 * checked, so at most one dialog appears per submit.
	 */
	public boolean isValidLoginData(String loginCredential) {
		boolean result = false;
		
		if(loginCredential.equals("email"))
		{
			if(!matchesPattern(emailPattern, loginEmailVuid.getText().toString())) {
				badLoginDialog.show();
				return result;
			}
		}
		else
		{
			if(!matchesPattern(vuidPattern, loginEmailVuid.getText().toString())) {
				badLoginDialog.show();
				return result;
			}
		}
		
		if(!matchesPattern(passwordPattern, loginPass.getText().toString())) {
			pwLoginDialog.show();
		}
		else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Strips every non-digit before checking, so "555-123-4567" becomes "5551234567" and passes.
	 * The phone is checked before the password, and only the first failure shows a dialog.
	 */
	public boolean isValidSignupData() {
		boolean result = false;
		
		strippedPhone = signupPhone.getText().toString().replaceAll("[^0-9]+", "");
		
		if(isUSOrCanadianPhone(strippedPhone)) {
			
			if(matchesPattern(passwordPattern, signupPass.getText().toString())) {
				result = true;
			}
			else {
				pwSignupDialog.show();
			}
		}
		else {
			phoneSignupDialog.show();
		}
		
		return result;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels queued requests tagged with this activity, so their callbacks aren't delivered
		// after the screen stops. Those callbacks would have ended the wait, so it ends here and
		// the user can submit again on return.
		RequestManager.getRequestQueue().cancelAll(this);
		requestInFlight = false;
		// Null until the first submit creates a progress dialog.
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
	}
	
	@Override
	public void onDestroy() {
		// Flushes queued Mixpanel events before the activity goes away.
		super.onDestroy();
		
		if(mp != null)
			mp.flush();
	}
	
	/**
	 * First login step: reads data.authentication_code from the reply and uses it to start the
	 * second request. The installation id is sent only when GCM was enabled in onCreate, and is ""
	 * otherwise.
	 */
	private Response.Listener<JSONObject> createVuidLoginCallback() {
		return new Response.Listener<JSONObject>() 
		{

			@Override
			public void onResponse(JSONObject response) {

				try {
					String authCode = response.getJSONObject("data").getString("authentication_code");
					
					String objectId = "";
					
					if(SpotlightApp.gcmEnabled)
						objectId = SpotlightApp.getInstallationId();
					
					AuthManager.loginSpotlight(authCode, objectId, createSpotlightLoginCallback(), createErrorListener(), WelcomeActivity.this);
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply is sent to a new error listener as a ParseError, so the
					// spinner and flag are cleared the same way as after a network failure.
					createErrorListener().onErrorResponse(new ParseError(e));
				}
			}
		};
	}
	
	/**
	 * Second login step: closes the spinner and popup, then reads the id, username and access
	 * token from data.
	 */
	private Response.Listener<JSONObject> createSpotlightLoginCallback() {
		return new Response.Listener<JSONObject>() 
		{

			@Override
			public void onResponse(JSONObject response) {
				
				mp.track("Login", null);
				
				mProgressDialog.dismiss();
				pwLogin.dismiss();
				
				try {
					
					JSONObject data = response.getJSONObject("data");
					
					String username = data.getString("username");
					int id = data.getInt("id");
					String accessToken = data.getString("access_token");
					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("USER_ID", id);
					edit.putString("username", username);
					edit.putString("SPOTLIGHT.TOKEN", accessToken);
					// commit writes synchronously, so HomeActivity's prefs already hold the token.
					// The static AuthToken gives the same value to in-process code.
					edit.commit();
					SpotlightApp.AuthToken = accessToken;
					
					Intent loginIntent = new Intent(WelcomeActivity.this, HomeActivity.class);
					startActivity(loginIntent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					createErrorListener().onErrorResponse(new ParseError(e));
				}
			}
		};
	}
	
	/**
	 * Saving the verification token under "RegisterSuccess" makes a later onCreate skip straight
	 * to VerifyActivity.
	 */
	private Response.Listener<JSONObject> createRegisterCallback() {
		return new Response.Listener<JSONObject>() 
		{

			@Override
			public void onResponse(JSONObject response) {
				
				requestInFlight = false;
				mProgressDialog.dismiss();
				pwCreate.dismiss();
				
				try {
					
					mp.track("Sent Phone Number", null);
					
					// This local shadows the unused vToken field.
					String vToken = response.getJSONObject("data").getString("verification_token");
					
					Intent verifyIntent = new Intent(WelcomeActivity.this, VerifyActivity.class);
					
					verifyIntent.putExtra("vToken", vToken);
					prefs.edit().putString("RegisterSuccess", vToken).apply();
					
					startActivity(verifyIntent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					createErrorListener().onErrorResponse(new ParseError(e));
				}
			}
		};
	}
	
	/**
	 * Expects an error body shaped like {"data":{"description":...}} and toasts that description.
	 * Any decode or JSON failure, or an error with no response body (such as the ParseError built
	 * from a JSONException), shows "Network Error" instead.
	 */
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() 
		{

			@Override
			public void onErrorResponse(VolleyError error) {
				requestInFlight = false;
				mProgressDialog.dismiss();
				
				// Each link is checked in turn, because timeouts and locally built errors carry no
				// networkResponse.
				if(error != null && error.networkResponse != null && error.networkResponse.data != null) {
					try {
						String json = new String(error.networkResponse.data, "utf-8");
						JSONObject resp = new JSONObject(json);
						
						String errorDescription = resp.getJSONObject("data").getString("description");
						
						Toast.makeText(WelcomeActivity.this, errorDescription, Toast.LENGTH_SHORT).show();
					} catch (UnsupportedEncodingException e) {
						Toast.makeText(WelcomeActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (JSONException e) {
						Toast.makeText(WelcomeActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
				else {
					Toast.makeText(WelcomeActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
}
