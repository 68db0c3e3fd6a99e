/*
 * Volley request that sends the app's auth and user-agent headers and turns a JSON response body
 * into a T with Gson. The URL passed in is a path: one containing "snotifications" is prefixed
 * with the notifications root, and every other path with the API root. One constructor takes a
 * Class for plain types and the other a reflective Type for generic ones such as lists. Parsing
 * uses the Class when one was given and falls back to the Type otherwise.
 */
package com.teltaria.volleyhelper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.spotlight.SpotlightApp;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {
	private Gson gson;
	private Response.Listener<T> listener;
	private Class<T> clazz;
	private Type type;
	private Map<String,String> headers;
	private Map<String,String> params;
	
	private static final String LOG_TAG							= "GsonRequest";
	
	public GsonRequest(
			int method,
			String url,
			Class<T> clazz,
			Response.Listener<T> listener,
			Response.ErrorListener errorListener){

		super(method,
				url.contains("snotifications")? NetworkConfig.NOTIFICATIONS_ROOT + url : NetworkConfig.API_ROOT + url,
				errorListener);

		this.clazz = clazz;
		this.listener = listener;
		gson = new Gson();

		// The token and user agent are read now, so a request built before a login or logout keeps
		// the old values.
		createHeaders();
	}

	public GsonRequest(
			int method,
			String url,
			Type type,
			Response.Listener<T> listener,
			Response.ErrorListener errorListener){

		super(method, 
				url.contains("snotifications") ? NetworkConfig.NOTIFICATIONS_ROOT + url : NetworkConfig.API_ROOT + url,
				errorListener);
		this.type = type;
		this.listener = listener;
		gson = new Gson();

		createHeaders();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	public Map<String,String> getParams() throws AuthFailureError {

		// Stays null until setParams is called, in which case Volley sends no form body.
		return params;
	}

	public void setParams(Map<String,String> params){
		this.params = params;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {

		/*Nothing to parse when no one listens for the result, but the request still succeeded*/
		if (listener == null) {
			return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
		}

		String json;
		try {
			json = new String(response.data,"UTF-8");
			// Malformed JSON and an unsupported charset both reach the error listener as a
			// ParseError instead of a thrown exception.
			return Response.success(
					(clazz == null)? (T) gson.fromJson(json, type) : gson.fromJson(json, clazz),                    
					HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		}
		catch (JsonSyntaxException e){
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		if(listener != null)listener.onResponse(response);
	}

	/*Header preparation*/
	private void createHeaders(){
		headers = new HashMap<String,String>();
		headers.put("X-Spotlight-Auth", SpotlightApp.AuthToken);
		headers.put("User-Agent", SpotlightApp.USER_AGENT);
	}
}
