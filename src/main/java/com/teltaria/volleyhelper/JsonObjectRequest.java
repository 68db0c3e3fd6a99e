/*
 * Sends one Volley request and parses the answer as a JSONObject, which deliverResponse hands to
 * the success listener. The constructor fills the auth and user-agent headers from SpotlightApp
 * when the request is built. When a JSONObject was given, it is sent as a UTF-8 JSON body.
 * Otherwise Volley's default body encoding takes over, built from the params set through
 * setParams.
 */
package com.teltaria.volleyhelper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.teltaria.spotlight.SpotlightApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request to an absolute url that answers a JSONObject. It sends setParams as a form, or
 * the given JSONObject as a JSON body, with the auth and user-agent headers.
 */
public class JsonObjectRequest extends Request<JSONObject> {
	private Response.Listener<JSONObject> listener;
	private Map<String,String> headers;
	private Map<String,String> params;
	private JSONObject body;

	public JsonObjectRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
		headers = new HashMap<String,String>();
		// The token is read when the request is constructed, so later changes to
		// SpotlightApp.AuthToken do not reach a request that already exists.
		headers.put("X-Spotlight-Auth", SpotlightApp.AuthToken);
		headers.put("User-Agent", SpotlightApp.USER_AGENT);
	}

	public JsonObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		this(method, url, listener, errorListener);
		this.body = body;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}

	/**
	 * This replaces the whole map, so the auth and user-agent entries are gone unless the caller's
	 * map carries them too.
	 */
	public void setHeader(Map<String,String> headers) {
		this.headers = headers;
	}

	@Override
	public Map<String,String> getParams() throws AuthFailureError {
		return params;
	}

	public void setParams(Map<String,String> params) {
		this.params = params;
	}

	@Override
	public String getBodyContentType() {
		// With no JSON body, the content type stays Volley's form-encoded default, which matches
		// the params body.
		return body != null ? "application/json; charset=utf-8" : super.getBodyContentType();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// Volley's own getBody encodes getParams as a form. params is null until setParams is
		// called.
		if (body == null) {
			return super.getBody();
		}
		try {
			return body.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the response's Content-Type, or UTF-8 when it names none. An
			// unknown charset or text that is not a JSON object both end up as a ParseError for
			// the error listener.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// The cache entry is built from the response headers, so Volley's caching follows what
			// the server sends.
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
