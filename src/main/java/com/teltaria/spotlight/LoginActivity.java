/*
 * Logs a user in with a username, email or numeric id and a password. submitForm checks the
 * lengths locally, then sends the map built by getFormInput through ProfileManager and swaps the
 * action-bar button for a spinner. On success the returned token goes into SpotlightApp.AuthToken
 * and the default shared preferences before HomeActivity opens and this screen finishes. On
 * failure the button comes back and the error is handed to NetworkErrorListener.
 */
package com.teltaria.spotlight;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltaria.models.AuthUser;
import com.teltaria.networking.ProfileManager;
import com.teltaria.util.Constants;
import com.teltaria.volleyhelper.NetworkErrorListener;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {

    private static final String LOG_TAG = "LoginActivity";

    private TextView loginButton;
    private ProgressBar progressBar;

    private EditText usernameForm;
    private EditText passwordForm;

    private TextView errorMessage;

    private NetworkErrorListener errorListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
        errorListener = new NetworkErrorListener(this);
    }

    private void initViews() {
        View abView = getLayoutInflater().inflate(R.layout.custom_action_bar2, null);

        ActionBar ab = getActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        // setDisplayOptions with the single custom flag replaces the whole option set, so only the
        // custom view shows whatever the setters above chose.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(abView);

        // The progress bar and submit button live inside the inflated action-bar view, so they are
        // found through abView, while the form fields come from the activity layout.
        progressBar = (ProgressBar) abView.findViewById(R.id.register_progress);
        loginButton = (TextView) abView.findViewById(R.id.register_submit);
        loginButton.setText("Log In");

        ImageView backButton = (ImageView) abView.findViewById(R.id.register_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        usernameForm = (EditText) findViewById(R.id.login_user);
        passwordForm = (EditText) findViewById(R.id.login_password);
        errorMessage = (TextView) findViewById(R.id.login_error);

        // set password form to not cause problems when we hide password using dots
        passwordForm.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Takes the tapped view. The username must have at least 3 characters and the password 8 to
     * 64, checked in that order so only the first failure shows; for example, "ab" shows
     * "incorrect username" before the password is looked at.
     */
    public void submitForm(View v) {
        errorMessage.setText("");

        // validate form input
        String username = usernameForm.getText().toString();
        if(username.length() < 3) {
            errorMessage.setText("incorrect username");
        }
        else {
            String password = passwordForm.getText().toString();
            if(password.length() < 8 || password.length() > 64) {
                errorMessage.setText("incorrect password");
            }
            else {
                Map<String, String> params = getFormInput();
                ProfileManager.login(createLoginCallback(), createLoginErrorListener(), params, this);

                // show progress bar animation
                loginButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The password is sent only as the result of Constants.hashPassword, and data[objectid]
     * carries the installation id only when SpotlightApp.gcmEnabled is set.
     */
    private Map<String, String> getFormInput() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "user-auth");

        // add device type and user information to post params
        params.put("data[device_type]", "android");
        params.put("data[password]", Constants.hashPassword(passwordForm.getText().toString()));
        params.put("data[user]", usernameForm.getText().toString());
        params.put("data[type]", getLoginType());

        if(SpotlightApp.gcmEnabled)
            params.put("data[objectid]", SpotlightApp.getInstallationId());

        return params;
    }

    /**
     * The checks run in order, and matches needs the whole string to be digits: "a@b" gives email,
     * "12345" gives vuid, "12a" gives username, and "1@2" gives email because the "@" test comes
     * first.
     */
    private String getLoginType() {
        String username = usernameForm.getText().toString();

        if(username.contains("@"))
            return "email";
        else if(username.matches("[0-9]+"))
            return "vuid";
        else
            return "username";
    }

    public void forgotPassword(View v) {
        Intent intent = new Intent(LoginActivity.this, WebActivity.class);
        intent.putExtra("type", "forgot");
        startActivity(intent);
    }

    /*
     *  LISTENERS
     */
    private Response.Listener<com.teltaria.models.Response<AuthUser>> createLoginCallback() {
        return new Response.Listener<com.teltaria.models.Response<AuthUser>>() {
            @Override
            public void onResponse(com.teltaria.models.Response<AuthUser> response) {
                AuthUser user = response.getData();

                //setup globals
                SpotlightApp.AuthToken = user.getToken();

                // save authentication information to shared preferences
                String returnedUser = user.getUsername();
                SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(LoginActivity.this);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("username", returnedUser);
                editor.putString("SPOTLIGHT.TOKEN", user.getToken());
                // commit writes synchronously, so the username and token are stored before
                // HomeActivity is started.
                editor.commit();

                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                // CLEAR_TOP removes any activities above an existing HomeActivity in the task, and
                // finish drops the login screen, so back from home does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        };
    }

    private Response.ErrorListener createLoginErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // the button comes back so the user can try again
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                errorListener.onErrorResponse(error);
            }
        };
    }
}
