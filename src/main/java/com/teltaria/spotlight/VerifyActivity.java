/*
 * Second step of the phone sign-up. submitCode sends the typed code with the "vToken" extra. On
 * success it reads data.authentication_code, tracks the verification, stores the code under
 * VERIFIED while removing REGISTERED, then starts CreateProfActivity with the code as "loginToken"
 * and finishes. resendCode asks for a new SMS for the same vToken, and createErrorListener turns
 * any failure into a toast.
 */
package com.teltaria.spotlight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.teltaria.networking.AuthManager;
import com.teltaria.util.Constants;
import com.teltaria.volleyhelper.RequestManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the code sent by SMS for the "vToken" of the phone sign-up, then hands the authentication
 * code it gets back to CreateProfActivity.
 */
public class VerifyActivity extends Activity {

	private EditText code;
	private String vToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);

		code = (EditText)findViewById(R.id.verify_code);
		vToken = getIntent().getStringExtra("vToken");
	}

	public void submitCode(View v) {
		// The code is trimmed, so spaces pasted around it are not sent.
		AuthManager.sendVerificationCode(code.getText().toString().trim(), vToken, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					String authCode = response.getJSONObject("data").getString("authentication_code");

					MixpanelAPI.getInstance(getApplicationContext(), Constants.MIXPANEL_TOKEN).track(Constants.MP_VERIFIED_PHONE_NUMBER, null);

					// so WelcomeActivity resumes at CreateProfActivity instead of here
					PreferenceManager.getDefaultSharedPreferences(VerifyActivity.this).edit()
							.remove(Constants.REGISTERED)
							.putString(Constants.VERIFIED, authCode)
							.commit();

					Intent i = new Intent(VerifyActivity.this, CreateProfActivity.class);
					i.putExtra("loginToken", authCode);
					startActivity(i);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, createErrorListener(this), this);
	}

	public void resendCode(View v) {
		AuthManager.requestVerificationCode(vToken, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Toast.makeText(VerifyActivity.this, "A new code is on its way", Toast.LENGTH_SHORT).show();
			}
		}, createErrorListener(this), this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels requests queued with this activity as tag, so a reply that arrives after the
		// screen stops is not delivered.
		RequestManager.getRequestQueue().cancelAll(this);
	}

	/**
	 * Toasts the server's {"data":{"description":...}}, or "Network Error" for anything else.
	 * CreateProfActivity uses it too.
	 */
	static Response.ErrorListener createErrorListener(final Activity activity) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String message = "Network Error";
				// Each link is checked in turn, because a timeout or a missing connection produces
				// no networkResponse or no body.
				if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
					try {
						// The body is parsed as UTF-8 JSON; if it is not JSON or lacks
						// data.description, message keeps "Network Error".
						message = new JSONObject(new String(error.networkResponse.data, "utf-8")).getJSONObject("data").getString("description");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		};
	}
}
