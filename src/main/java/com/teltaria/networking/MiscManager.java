/*
 * Queues search, settings and invite requests on the shared Volley queue. The hashtag and settings
 * calls use GsonRequest with relative paths and a TypeToken for the models' Response wrapper. The
 * invite calls use JsonObjectRequest with full API_ROOT URLs. Callers receive results only through
 * the listeners they pass in.
 */
package com.teltaria.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.teltaria.models.Hashtag;
import com.teltaria.models.User;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.volleyhelper.JsonObjectRequest;
import com.teltaria.volleyhelper.GsonRequest;
import com.teltaria.volleyhelper.RequestManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MiscManager {


    public static void getHashtags(String value, int offset, Response.Listener<com.teltaria.models.Response<List<Hashtag>>> listener, Response.ErrorListener errorListener, Object tag) {

        // Every '#' is removed before the path is built, so "#sunset" gives
        // "/search/hashtag/sunset" and "a#b" gives "/search/hashtag/ab".
        String url = "/search/hashtag/" + value.replace("#", "");
        Type responseType = new TypeToken<com.teltaria.models.Response<List<Hashtag>>>() {}.getType();

        GsonRequest<com.teltaria.models.Response<List<Hashtag>>> request = new GsonRequest<com.teltaria.models.Response<List<Hashtag>>>(Request.Method.POST, url, responseType, listener, errorListener);

        Map<String, String> params = new HashMap<>();

        // offset pages the results. date_filter is the current time in epoch milliseconds, taken
        // when the request is built, not when it is sent.
        params.put("offset", Integer.toString(offset));
        params.put("date_filter", Long.toString(System.currentTimeMillis()));

        request.setParams(params);
        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Reads the current user's settings with a GET and parses them into Response<User>.
     */
    public static void getSettings(Response.Listener<com.teltaria.models.Response<User>> listener, Response.ErrorListener errorListener, Object tag){

        String url = "/settings";
        Type responseType = new TypeToken<com.teltaria.models.Response<User>>() {}.getType();
        GsonRequest<com.teltaria.models.Response<User>> request = new GsonRequest<com.teltaria.models.Response<User>>(Request.Method.GET, url, responseType, listener, errorListener);
        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }


    /**
     * Uses JsonObjectRequest with params as the JSON body, and sets the auth and
     * User-Agent headers here. No tag is set, so a cancelAll(tag) call does not reach this
     * request.
     */
    public static void sendInvites(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = NetworkConfig.API_ROOT +"/invites";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, listener, errorListener);
        Map<String, String> h = new HashMap<>();
        // AuthToken and USER_AGENT are read when this method runs, so the header values are fixed
        // at that moment.
        h.put("X-Spotlight-Auth", SpotlightApp.AuthToken);
        h.put("User-Agent", SpotlightApp.USER_AGENT);
        request.setHeader(h);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * A GET to API_ROOT + "/user/invite_link" with no body, whose JSON reply is handed to listener
     * unchanged.
     */
    public static void getInviteLink(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Object tag){
        String url = NetworkConfig.API_ROOT + "/user/invite_link";
        com.teltaria.volleyhelper.JsonObjectRequest request = new com.teltaria.volleyhelper.JsonObjectRequest(Request.Method.GET, url, listener, errorListener);
        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);

    }


}
