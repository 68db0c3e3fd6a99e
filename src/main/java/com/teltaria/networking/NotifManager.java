/*
 * Static helpers that queue Volley requests for notification endpoints: fetch a page of the feed,
 * set one notification's status, mark all unseen ones as seen, and count unseen ones. Each helper
 * builds a GsonRequest with a relative path, sets form parameters where needed, and adds it to the
 * shared queue from RequestManager. Results arrive through the listeners the caller passes in.
 */
package com.teltaria.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.teltaria.models.Count;
import com.teltaria.models.Notification;
import com.teltaria.volleyhelper.GsonRequest;
import com.teltaria.volleyhelper.RequestManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifManager {
    /**
     * Flags for updateNotification; they are mapped to the server's status values there, not sent
     * as they are.
     */
    public final static int ARCHIVE = 0;
    public final static int VIEWED = 1;

    /**
     * Method: Get all Notifications and return them using a Callback
     * @param offset The offset to retrieving old notifications
     */
    public static void getNotifications(int offset, Response.Listener<com.teltaria.models.Response<List<Notification>>> successListener,
                                        Response.ErrorListener errorListener, Object tag) {
        final String SNOTIFS_PATH = "/snotifications/feed";

        // The anonymous TypeToken subclass keeps the full generic type, so Gson can parse the
        // wrapped list of notifications.
        Type type  = new TypeToken< com.teltaria.models.Response<List<Notification>> >() {}.getType();
        GsonRequest<com.teltaria.models.Response<List<Notification>>> request = new GsonRequest<com.teltaria.models.Response<List<Notification>>>(
                Request.Method.POST,
                SNOTIFS_PATH,
                type,
                successListener,
                errorListener
        );

        //Add the params
        Map<String, String> params = new HashMap<String, String>();
        params.put("offset", Integer.toString(offset));
        // date_filter is the current epoch time in milliseconds, sent together with the paging
        // offset.
        params.put("date_filter", Long.toString(System.currentTimeMillis()));
        request.setParams(params);
        request.setTag(tag);

        RequestManager.getRequestQueue().add(request);
    }


    /**
     * Method: Update the status of the Notification
     * ARCHIVE = 0, VIEWED = 1
     */
    public static void updateNotification(int flag, String id, Response.ErrorListener errorListener) {
        final String SNOTIFS_PATH = "/snotifications";

        // No success listener is passed, so callers learn only of errors through errorListener.
        GsonRequest<Object> request = new GsonRequest<Object>(
                Request.Method.PUT,
                SNOTIFS_PATH,
                Object.class,
                null,
                errorListener
        );

        //Map the params
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);

        //Add status to params
        if(flag == ARCHIVE) {
            params.put("status", "3");
        } else if(flag == VIEWED) {
            params.put("status", "2");
        }

        request.setParams(params);

        RequestManager.getRequestQueue().add(request);
    }


    /**
     * Method: Call the server and signal the server to set all unseen, uncleared notifications
     * to seen
     */
    public static void markAllOld(Response.ErrorListener errorListener) {
        // Sends no parameters and sets no tag, so this request cannot be cancelled by tag.
        final String SNOTIFS_PATH = "/snotifications/unseen/refresh";

        GsonRequest<Object> request = new GsonRequest<Object>(
                Request.Method.PUT,
                SNOTIFS_PATH,
                Object.class,
                null,
                errorListener
        );

        RequestManager.getRequestQueue().add(request);
    }


    /**
     * Method: Call the server to get the number of new notifications that the
     * user has in their inbox
     */
    public static void getNumNew(Response.Listener<com.teltaria.models.Response<Count>> successListener, Response.ErrorListener errorListener) {
        final String SNOTIFS_PATH = "/snotifications/unseen/count";

        // GET with no parameters; the count comes back wrapped in a Response.
        Type type  = new TypeToken<com.teltaria.models.Response<Count>>(){}.getType();
        GsonRequest<com.teltaria.models.Response<Count>> request = new GsonRequest<com.teltaria.models.Response<Count>>(
                Request.Method.GET,
                SNOTIFS_PATH,
                type,
                successListener,
                errorListener
        );

        RequestManager.getRequestQueue().add(request);
    }
}
