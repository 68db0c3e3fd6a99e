/*
 * Static helpers that build Volley GsonRequests for post, draft, like, comment, report and share
 * endpoints and add them to the shared RequestManager queue. List reads for posts, drafts, likes
 * and comments are sent as POST with an offset parameter, and most also send the current time as
 * date_filter; a single post is read with GET. Most calls set a caller-supplied tag on the
 * request, so an owner can later cancel everything it started. Write calls pass no success
 * listener, so only errors reach the caller.
 */
package com.teltaria.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.teltaria.models.Comment;
import com.teltaria.models.Draft;
import com.teltaria.models.Like;
import com.teltaria.models.Post;
import com.teltaria.volleyhelper.GsonRequest;
import com.teltaria.volleyhelper.RequestManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostManager {

    //Constants
    public final static int LIKE = 0;
    /**
     * These constants choose the resource path in deletePostActivity.
     */
    public final static int TAG = 1;
    public final static int POST = 2;
    public final static int DRAFT = 3;
    public final static int COMMENT = 4;


    /**
     * Method: Retrieve a list of posts matching the path
     * @param path The path of which posts to retrieve
     * @param offset The offset for infinite scrolling
     */
    public static void getPosts(String path, int offset, int sortType,
                                Response.Listener<com.teltaria.models.Response<List<Post>>> successListener,
                                Response.ErrorListener errorListener, Object tag) {

        // Pages by offset, and sends sort_type as its integer string alongside date_filter.
        Type type  = new TypeToken<com.teltaria.models.Response<List<Post>>>() {}.getType();
        GsonRequest<com.teltaria.models.Response<List<Post>>> request = new GsonRequest<com.teltaria.models.Response<List<Post>>>(
                Request.Method.POST, //Start as post
                path,
                type,
                successListener,
                errorListener
        );

        //Add the params
        Map<String, String> params = new HashMap<String, String>();
        params.put("offset", Integer.toString(offset));
        params.put("date_filter", Long.toString(System.currentTimeMillis()));
        params.put("sort_type", Integer.toString(sortType));
        request.setParams(params);
        request.setTag(tag);

        RequestManager.getRequestQueue().add(request);
    }

    public static void getDrafts(String path, int offset,
                                 Response.Listener<com.teltaria.models.Response<List<Draft>>> successListener,
                                 Response.ErrorListener errorListener, Object tag) {

        // Drafts are paged by offset only; unlike posts, no date_filter or sort type is sent.
        Type type  = new TypeToken<com.teltaria.models.Response<List<Draft>>>() {}.getType();
        GsonRequest<com.teltaria.models.Response<List<Draft>>> request = new GsonRequest<com.teltaria.models.Response<List<Draft>>>(
                Request.Method.POST, //Start as post
                path,
                type,
                successListener,
                errorListener
        );

        //Add the params
        Map<String, String> params = new HashMap<String, String>();
        params.put("offset", Integer.toString(offset));
        request.setParams(params);
        request.setTag(tag);

        RequestManager.getRequestQueue().add(request);
    }
    /**
     * Retrieve a Post object for a single post
     * @param postId The user specific PostId of a post, or -1 to retrieve spotlight
     */
    public static void getPost(int postId,
                               Response.Listener<com.teltaria.models.Response<Post>> successListener,
                               Response.ErrorListener errorListener, Object tag) {
        String POST_PATH;

        // -1 selects the spotlight, so getPost(-1, ...) requests "/spotlight" while getPost(15,
        // ...) requests "/post/15".
        if(postId == -1) {
            POST_PATH = "/spotlight";
        } else {
            POST_PATH = "/post/" + postId;
        }

        Type type  = new TypeToken<com.teltaria.models.Response<Post>>() {}.getType();
        GsonRequest<com.teltaria.models.Response<Post>> request = new GsonRequest<com.teltaria.models.Response<Post>>(
                Request.Method.GET,
                POST_PATH,
                type,
                successListener,
                errorListener
        );

        request.setTag(tag);

        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Delete a user activity such as like, tag or comment with a single specific call
     */
    public static void deletePostActivity(int activity, int postId, Response.ErrorListener errorListener,
                                          Object tag, int... commentId) {
        // With postId 7, LIKE gives "/post/7/like", TAG "/post/7/tag", POST "/post/7" and DRAFT
        // "/draft/7". COMMENT with comment 3 gives "/post/7/comments/3". An unlisted activity
        // leaves "/post/". COMMENT needs at least one commentId, or the index access throws.
        String resourcePath = "/post/";

        switch (activity) {
            case LIKE:
                resourcePath = resourcePath + Integer.toString(postId) + "/like";
                break;
            case TAG:
                resourcePath = resourcePath + Integer.toString(postId) + "/tag";
                break;
            case POST:
                resourcePath = resourcePath + Integer.toString(postId);
                break;
            case DRAFT:
                resourcePath = "/draft/" + postId;
                break;
            case COMMENT:
                resourcePath = resourcePath + Integer.toString(postId) + "/comments/" + commentId[0];
                break;
        }

        // DELETE with no success listener; only failures reach errorListener.
        GsonRequest<Object> request = new GsonRequest<Object>(
                Request.Method.DELETE,
                resourcePath,
                Object.class,
                null,
                errorListener
        );

        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }

    public static void likePost(int postId, Response.ErrorListener errorListener, Object tag) {
        // POST to the same like path that deletePostActivity removes with LIKE.
        String resourcePath = "/post/" + Integer.toString(postId) + "/like";

        GsonRequest<Object> request = new GsonRequest<Object>(
                Request.Method.POST,
                resourcePath,
                Object.class,
                null,
                errorListener
        );
        request.setTag(tag);

        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Method: get all likes of the post given by postId
     * @param postId
     * @param offset
     */
    public static void getLikes(int postId, int offset,
                                Response.Listener<com.teltaria.models.Response<List<Like>>> successListener,
                                Response.ErrorListener errorListener, Object tag) {
        // Likes are paged like posts, using offset and the current time as date_filter.
        final String LIKES = "/post/" + postId + "/likes";

        Type type  = new TypeToken<com.teltaria.models.Response<List<Like>>>() {}.getType();
        GsonRequest<com.teltaria.models.Response<List<Like>>> request = new GsonRequest<com.teltaria.models.Response<List<Like>>>(
                Request.Method.POST,
                LIKES,
                type,
                successListener,
                errorListener
        );

        //Add the params
        Map<String, String> params = new HashMap<String, String>();
        params.put("offset", Integer.toString(offset));
        params.put("date_filter", Long.toString(System.currentTimeMillis()));
        request.setParams(params);

        request.setTag(tag);
        RequestManager.getRequestQueue().add(request);
    }

    public static void reportPost(int postId, Response.ErrorListener errorListener, Object tag) {
        // PUT with no body parameters; the post id travels in the path.
        String resourcePath = "/report/" + Integer.toString(postId);

        GsonRequest<Object> request = new GsonRequest<Object>(
                Request.Method.PUT,
                resourcePath,
                Object.class,
                null,
                errorListener
        );
        request.setTag(tag);

        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Store analytical data for when a user shares a specific post
     */
    public static void recordShare(int postId, String type, Response.ErrorListener errorListener, Object tag) {
        // The share type is passed through as the "type" parameter unchanged.
        String resourcePath = "/shares/" + Integer.toString(postId);

        GsonRequest<Object> request = new GsonRequest<Object>(
                Request.Method.PUT,
                resourcePath,
                Object.class,
                null,
                errorListener
        );


        //Add the params
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        request.setParams(params);
        request.setTag(tag);

        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Method: Retrieve all comments for the post defined by postId
     */
    public static void getComments(int postId, int offset,
                                   Response.Listener<com.teltaria.models.Response<List<Comment>>> successListener,
                                   Response.ErrorListener errorListener, Object tag) {
        // Comments are read from the plural "/comments" path, paged by offset and date_filter.
        final String COMMENTS = "/post/" + postId + "/comments";

        Type type  = new TypeToken<com.teltaria.models.Response<List<Comment>>>() {}.getType();
        GsonRequest<com.teltaria.models.Response<List<Comment>>> request = new GsonRequest<com.teltaria.models.Response<List<Comment>>>(
                Request.Method.POST, //Start as post
                COMMENTS,
                type,
                successListener,
                errorListener
        );

        //Add the params
        Map<String, String> params = new HashMap<String, String>();
        params.put("offset", Integer.toString(offset));
        params.put("date_filter", Long.toString(System.currentTimeMillis()));
        request.setParams(params);
        request.setTag(tag);

        RequestManager.getRequestQueue().add(request);
    }

    public static void sendComment(int postId, String content,
                                   List<String> hashtags, List<String> userTags,
                                   Response.Listener<com.teltaria.models.Response<Comment>> successListener,
                                   Response.ErrorListener errorListener, Object tag) {
        // Sending uses the singular "/comment" path, unlike the plural path getComments reads
        // from.
        final String COMMENT = "/post/" + postId + "/comment";

        Type type  = new TypeToken<com.teltaria.models.Response<Comment>>() {}.getType();
        GsonRequest<com.teltaria.models.Response<Comment>> request = new GsonRequest<com.teltaria.models.Response<Comment>>(
                Request.Method.POST, //Start as post
                COMMENT,
                type,
                successListener,
                errorListener
        );

        //Add the params
        Map<String, String> params = new HashMap<String, String>();
        params.put("comment", content);
        // Both lists are sent as their toString form, which for an ArrayList holding a and b is
        // "[a, b]". A null list throws here.
        params.put("hashtags", hashtags.toString());
        params.put("tags", userTags.toString());
        request.setParams(params);
        request.setTag(tag);

        RequestManager.getRequestQueue().add(request);
    }


    /**
     * Method: Cancel all pending requests associated with the given tag
     * @param tag ActivityObject which cancels every request with this tag
     */
    public static void cancelAllRequests(Object tag) {
        // Volley's cancelAll(Object) cancels queued requests whose tag equals the given one.
        RequestManager.getRequestQueue().cancelAll(tag);
    }

    /**
     * Method: Cancel all pending requests associated with the given tag
     * @param requestTag Unique String which distinguishes the request type
     */
    public static void cancelRequest(String requestTag) {
        // Makes the same queue call as cancelAllRequests; a String tag matches requests tagged
        // with an equal String.
        RequestManager.getRequestQueue().cancelAll(requestTag);
    }
}
