/*
 * Builds Volley requests for account and user endpoints and puts them on the shared queue from
 * RequestManager, returning at once; results reach the caller only through the listeners it passes
 * in. Each typed call builds a Gson TypeToken so the generic Response wrapper is parsed together
 * with its inner type. Most calls tag the request with the caller object, and cancelAllRequests
 * later cancels every request on the queue that carries that tag. resendVerification and
 * updateProfile set no tag, and a profile picture is sent through WebAppConnector on an AsyncTask
 * rather than through the queue.
 */
package com.teltaria.networking;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.teltaria.models.AuthUser;
import com.teltaria.models.MiniUser;
import com.teltaria.models.MyAccountData;
import com.teltaria.models.User;
import com.teltaria.models.UsernameCheckResponse;
import com.teltaria.spotlight.BaseActivity;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.volleyhelper.GsonRequest;
import com.teltaria.volleyhelper.RequestManager;

import org.apache.http.NameValuePair;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileManager
{
    public static void createUser(Response.Listener<com.teltaria.models.Response<User>> listener,
                                       Response.ErrorListener errorListener,
                                       Map<String, String> params,
                                       Object caller)
    {
        // An anonymous TypeToken subclass keeps the full generic type Response<User>, which a
        // plain class literal would erase to the raw Response.
        Type type = new TypeToken<com.teltaria.models.Response<User>>(){}.getType();
        GsonRequest<com.teltaria.models.Response<User>> request = new GsonRequest<>(
                Request.Method.POST, "/user", type, listener, errorListener);

        // Tagging with caller is what allows cancelAllRequests(caller) to cancel this request
        // later; requests from the same caller share one tag and are cancelled together.
        request.setTag(caller);
        // The caller's map supplies the form fields of the POST body.
        request.setParams(params);
        RequestManager.getRequestQueue().add(request);
    }

    public static void verifyUser(Response.Listener<com.teltaria.models.Response<AuthUser>> listener,
                                       Response.ErrorListener errorListener,
                                       Map<String, String> params,
                                       Object caller)
    {
        Type type = new TypeToken<com.teltaria.models.Response<AuthUser>>() {}.getType();
        GsonRequest<com.teltaria.models.Response<AuthUser>> request = new GsonRequest<>(
                Request.Method.POST, "/account/verify", type, listener, errorListener);

        request.setTag(caller);
        request.setParams(params);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * this call is async
     */
    public static void resendVerification(Response.ErrorListener errorListener,
                                          Map<String, String> params)
    {
        // No success listener is passed, so the caller can learn only of errors. No tag is set, so
        // cancelAllRequests cannot cancel this request.
        GsonRequest<Object> request = new GsonRequest<>(Request.Method.POST, "/account/resend_verify",
                Object.class, null, errorListener);

        request.setParams(params);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * url is sent exactly as given, so the caller builds the full path and any query for the name
     * being checked.
     */
    public static void checkUsernameAvailability(String url,
                                                 Response.Listener<com.teltaria.models.Response<UsernameCheckResponse>> listener,
                                                 Response.ErrorListener errorListener,
                                                 Object caller)
    {
        Type type = new TypeToken<com.teltaria.models.Response<UsernameCheckResponse>>(){}.getType();
        GsonRequest<com.teltaria.models.Response<UsernameCheckResponse>> request =
                new GsonRequest<>(Request.Method.GET, url, type, listener, errorListener);

        request.setTag(caller);
        RequestManager.getRequestQueue().add(request);
    }


    public static void login(Response.Listener<com.teltaria.models.Response<AuthUser>> listener,
                             Response.ErrorListener errorListener,
                             Map<String, String> params,
                             Object caller)
    {
        Type type = new TypeToken<com.teltaria.models.Response<AuthUser>>(){}.getType();
        GsonRequest<com.teltaria.models.Response<AuthUser>> request = new GsonRequest<>(
                Request.Method.POST, "/account/login", type, listener, errorListener);

        request.setParams(params);
        request.setTag(caller);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * url comes from the caller, so one method serves any profile path that answers with
     * MyAccountData.
     */
    public static void getProfile(String url,
                                  Response.Listener<com.teltaria.models.Response<MyAccountData>> listener,
                                  Response.ErrorListener errorListener,
                                  Object caller)
    {
        Type type = new TypeToken<com.teltaria.models.Response<MyAccountData>>(){}.getType();
        GsonRequest<com.teltaria.models.Response<MyAccountData>> request = new GsonRequest<>(
                Request.Method.GET, url, type, listener, errorListener);

        request.setTag(caller);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * The fields go out as a PUT form request. With an image path, the picture is also
     * uploaded through WebAppConnector on a background thread, outside the Volley queue, so that
     * upload cannot be cancelled by tag.
     */
    public static void updateProfile(Map<String, String> params, String imgPath, Response.ErrorListener errorListener)
    {
        // A null params map skips the field update, so a call can send only a picture. When both
        // arguments are null, nothing is sent.
        if (params != null)
        {
            // A PUT to /user with no success listener and no tag, so only errors reach the caller
            // and cancelAllRequests cannot cancel it.
            GsonRequest<Object> request = new GsonRequest<>(Request.Method.PUT, "/user", Object.class, null, errorListener);

            request.setParams(params);
            RequestManager.getRequestQueue().add(request);
        }

        // The picture upload starts independently of the PUT above, so the two requests can reach
        // the server in either order.
        if (imgPath != null)
            new UpdateProfilePicture(imgPath).execute();
    }

    public static void getUsers(String query,
                                int offset,
                                Response.Listener<com.teltaria.models.Response<List<MiniUser>>> listener,
                                Response.ErrorListener errorListener,
                                Object caller)
    {
        // query is appended to the path as typed; this method does no URL encoding of it.
        String url = "/search/users/" + query;
        Type type = new TypeToken<com.teltaria.models.Response<List<MiniUser>>>(){}.getType();
        GsonRequest<com.teltaria.models.Response<List<MiniUser>>> request = new GsonRequest<>(
                Request.Method.POST, url, type, listener, errorListener);

        // A negative offset sends no form fields at all. Zero or more is sent as text, so 20
        // becomes "20".
        if (offset >= 0)
        {
            Map<String, String> params = new HashMap<>();
            params.put("offset", Integer.toString(offset));
            request.setParams(params);
        }

        request.setTag(caller);
        RequestManager.getRequestQueue().add(request);
    }

    public static void followUser(int uid, Response.ErrorListener errorListener, Object caller)
    {
        // uid 42 gives /user/42/follow. Follow uses POST and unfollow uses DELETE on this same
        // path.
        String url = "/user/" + Integer.toString(uid) + "/follow";

        GsonRequest<Object> request = new GsonRequest<>(Request.Method.POST, url, Object.class, null, errorListener);

        request.setTag(caller);
        RequestManager.getRequestQueue().add(request);

        // Runs right after queueing, before any response arrives, so the event is recorded even if
        // the request later fails.
        BaseActivity.mp.track("Followed", null);
    }

    public static void unfollowUser(int uid, Response.ErrorListener errorListener, Object caller)
    {
        String url = "/user/" + Integer.toString(uid) + "/follow";

        GsonRequest<Object> request = new GsonRequest<>(Request.Method.DELETE, url, Object.class, null, errorListener);

        request.setTag(caller);
        RequestManager.getRequestQueue().add(request);

        // As in followUser, this runs before the DELETE completes and regardless of its outcome.
        BaseActivity.mp.track("Unfollowed", null);
    }

    public static void getFollowers(int uid,
                                    Response.Listener<com.teltaria.models.Response<List<User>>> listener,
                                    Response.ErrorListener errorListener,
                                    int offset,
                                    Object caller)
    {
        String url = "/user/" + Integer.toString(uid) + "/followers";

        Type type = new TypeToken<com.teltaria.models.Response<List<User>>>(){}.getType();
        GsonRequest<com.teltaria.models.Response<List<User>>> request = new GsonRequest<>(
                Request.Method.POST, url, type, listener, errorListener);

        // Unlike getUsers, offset is always sent here, even when it is negative.
        Map<String, String> params = new HashMap<>();
        params.put("offset", Integer.toString(offset));
        request.setParams(params);

        request.setTag(caller);
        RequestManager.getRequestQueue().add(request);
    }

    public static void getFollowing(int uid,
                                    Response.Listener<com.teltaria.models.Response<List<User>>> listener,
                                    Response.ErrorListener errorListener,
                                    int offset,
                                    Object caller)
    {
        String url = "/user/" + Integer.toString(uid) + "/following";

        Type type = new TypeToken<com.teltaria.models.Response<List<User>>>(){}.getType();
        GsonRequest<com.teltaria.models.Response<List<User>>> request = new GsonRequest<>(
                Request.Method.POST, url, type, listener, errorListener);

        Map<String, String> params = new HashMap<>();
        params.put("offset", Integer.toString(offset));
        request.setParams(params);

        request.setTag(caller);
        RequestManager.getRequestQueue().add(request);
    }

    public static void cancelAllRequests(Object caller)
    {
        // Only requests whose tag is caller are affected. Untagged requests and picture uploads
        // already started on the AsyncTask keep running.
        RequestManager.getRequestQueue().cancelAll(caller);
    }

    /**
     * Holds the image path and runs the blocking multipart PUT off the main thread. The result
     * tuple is dropped, so success and failure both go unreported.
     */
    private static class UpdateProfilePicture extends AsyncTask<Void, Void, Void>
    {
        String imagePath;

        UpdateProfilePicture(String imgPath)
        {
            imagePath = imgPath;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The empty field list makes the multipart body carry only the image part. The token
            // is read from SpotlightApp.AuthToken when the task runs, not when it was created.
            WebAppConnector.multipartPutFile("/user", new ArrayList<NameValuePair>(),
                    imagePath, SpotlightApp.AuthToken);

            return null;
        }
    }

}
