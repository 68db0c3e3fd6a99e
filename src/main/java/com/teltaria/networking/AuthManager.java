/*
 * Builds and queues the account requests for phone sign-up, verification codes, username and email
 * checks and two logins. Each method composes a URL from VUID_ROOT or API_ROOT, creates a
 * JsonObjectRequest, attaches any fields through setParams, sets the caller's tag and adds the
 * request to the shared queue from RequestManager. Nothing is returned. Results and failures
 * arrive only through listener and errorListener, and the tag lets the caller drop its pending
 * requests with cancelAll(tag).
 */
package com.teltaria.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.teltaria.volleyhelper.JsonObjectRequest;
import com.teltaria.volleyhelper.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthManager {

    /**
     * Posts the phone number and password to VUID_ROOT + "/user". Unlike the verify and VUID login
     * calls, it sends no client_id.
     */
    public static void sendPhoneAndPassword(String phoneNum, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Object tag) {
        String url = NetworkConfig.VUID_ROOT + "/user";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, listener, errorListener);
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phoneNum);
        params.put("password", password);
        request.setParams(params);
        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Posts the user's code together with the verification_token and CLIENT_ID.
     * requestVerificationCode takes the same token but sends neither a code nor a client_id.
     */
    public static void sendVerificationCode(String code, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Object tag) {
        String url = NetworkConfig.VUID_ROOT + "/user/verify/phone";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, listener, errorListener);
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", NetworkConfig.CLIENT_ID);
        params.put("verification_token", token);
        params.put("code", code);
        request.setParams(params);
        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Asks for the code to be sent again for the given verification_token, which is the only field
     * sent.
     */
    public static void requestVerificationCode(String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Object tag) {
        String url = NetworkConfig.VUID_ROOT + "/user/verify/phone/resend_code";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, listener, errorListener);
        Map<String, String> params = new HashMap<String, String>();
        params.put("verification_token", token);
        request.setParams(params);
        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }


    /**
     * A GET with no body: the value is concatenated straight into the path, so "ann" gives
     * API_ROOT + "/users/username/ann".
     */
    public static void checkUsername(String value, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener, Object tag) {
        String url = NetworkConfig.API_ROOT + "/users/username/" + value;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, listener, errorListener);
        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Unlike checkUsername, the address travels as the "email" POST field rather than in the path.
     */
    public static void checkEmail(String value, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener, Object tag){
        String url = NetworkConfig.API_ROOT + "/users/email";
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url, listener, errorListener);
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", value);
        request.setParams(params);
        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Logs in against VUID_ROOT with username, password and CLIENT_ID. loginSpotlight uses the
     * same "/user/login" path, but under API_ROOT.
     */
    public static void loginVuid(String username, String password, Response.Listener<JSONObject>
            listener, Response.ErrorListener errorListener, Object tag){
        String url = NetworkConfig.VUID_ROOT + "/user/login";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, listener, errorListener);
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", NetworkConfig.CLIENT_ID);
        params.put("username", username);
        params.put("password", password);
        request.setParams(params);
        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Posts auth_code and objectid to API_ROOT + "/user/login". Both values are sent exactly as
     * given, with no client_id.
     */
    public static void loginSpotlight(String auth, String oid, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener, Object tag){
        String url = NetworkConfig.API_ROOT + "/user/login";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, listener, errorListener);
        Map<String, String> params = new HashMap<String, String>();
        params.put("auth_code", auth);
        params.put("objectid", oid);
        request.setParams(params);
        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }


}
