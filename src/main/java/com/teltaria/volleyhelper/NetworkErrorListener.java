/*
 * Reacts to failed Volley requests on behalf of an activity. A 401 shows a toast and logs the user
 * out, and a 404 closes a public profile screen. A failure that carries no HTTP response shows a
 * generic network error toast.
 */
package com.teltaria.volleyhelper;

import android.app.Activity;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltaria.spotlight.PublicProfileActivity;
import com.teltaria.spotlight.SpotlightApp;

public class NetworkErrorListener implements Response.ErrorListener{
	private Activity activity;
	private final static String LOG_TAG					= "NetworkErrorListener";

	public NetworkErrorListener(Activity activity){
		this.activity 	= activity;
	}

	@Override
	public void onErrorResponse(VolleyError error) {

		if(activity != null){
			
			if((error != null) && (error.networkResponse != null)){
				int statusCode = error.networkResponse.statusCode;
				
				// Any other status code, such as 500, is ignored without a message.
				if (statusCode == 401){
					Toast.makeText(activity, "Unauthorized access", Toast.LENGTH_SHORT).show();
					SpotlightApp.logOut(activity);
				}
				else if(statusCode == 404){
					if (activity instanceof PublicProfileActivity){
						Toast.makeText(activity, "User not found", Toast.LENGTH_SHORT).show();
						activity.finish();
					}
				}

			}
			else{
				Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
