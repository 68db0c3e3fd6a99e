/*
 * Fetches contests and their leaderboards and lets Gson parse each reply into the models' Response
 * wrapper. Each method builds a relative path, captures the full generic reply type with a
 * TypeToken, and queues a GsonRequest tagged with the class-wide TAG, so cancelAllRequests drops
 * any of them still pending.
 */
package com.teltaria.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.teltaria.models.Contest;
import com.teltaria.models.LeaderboardItem;
import com.teltaria.volleyhelper.GsonRequest;
import com.teltaria.volleyhelper.RequestManager;

import java.lang.reflect.Type;
import java.util.List;

public class ContestManager {

    private static final String TAG = "ContestManager";

    public static void getAllContests(Response.Listener<com.teltaria.models.Response<List<Contest>>> callback, Response.ErrorListener errorListener) {
        // The anonymous TypeToken subclass keeps the nested generic type, which Gson needs to
        // build Response<List<Contest>> instead of raw maps.
        Type responseType = new TypeToken<com.teltaria.models.Response<List<Contest>>>() {}.getType();
        // The limit reuses LEADER_BLOCK_SIZE, so at most 100 contests are asked for in one call,
        // and no offset is sent.
        String url = "/contests/?limit=" + NetworkConfig.LEADER_BLOCK_SIZE;
        GsonRequest<com.teltaria.models.Response<List<Contest>>> request = new GsonRequest<com.teltaria.models.Response<List<Contest>>>(Request.Method.GET, url, responseType, callback, errorListener);
        request.setTag(TAG);
        RequestManager.getRequestQueue().add(request);
    }

    public static void getLeaders(int contestId, int offset, Response.Listener<com.teltaria.models.Response<List<LeaderboardItem>>> callback, Response.ErrorListener errorListener) {
        // Pages through the leaders in blocks of LEADER_BLOCK_SIZE. For example, contestId 7 with
        // offset 200 gives "/contest/7/leaders?limit=100&offset=200", which is the third block of
        // 100.
        String url = "/contest/" + contestId + "/leaders?limit=" + NetworkConfig.LEADER_BLOCK_SIZE + "&offset=" + offset;
        Type responseType = new TypeToken<com.teltaria.models.Response<List<LeaderboardItem>>>() {}.getType();
        GsonRequest<com.teltaria.models.Response<List<LeaderboardItem>>> request = new GsonRequest<com.teltaria.models.Response<List<LeaderboardItem>>>(Request.Method.GET, url, responseType, callback, errorListener);
        request.setTag(TAG);
        RequestManager.getRequestQueue().add(request);
    }

    public static void getContest(int contestId, Response.Listener<com.teltaria.models.Response<Contest>> callback, Response.ErrorListener errorListener) {
        String url = "/contest/" + contestId;
        Type responseType = new TypeToken<com.teltaria.models.Response<Contest>>() {}.getType();
        GsonRequest<com.teltaria.models.Response<Contest>> request = new GsonRequest<com.teltaria.models.Response<Contest>>(Request.Method.GET, url, responseType, callback, errorListener);
        request.setTag(TAG);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Cancels every queued request tagged TAG, which covers all three fetches above.
     */
    public static void cancelAllRequests(){
        RequestManager.getRequestQueue().cancelAll(TAG);
    }
}
