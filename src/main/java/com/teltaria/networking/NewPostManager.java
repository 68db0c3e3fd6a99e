/*
 * Builds form parameters from the Draft being written and sends them to the server as a new post,
 * a new draft, or an update to a saved draft, then shows the outcome in the UI. The entry points
 * uploadPost, uploadDraft and canPost pick a route by setting server_path and starting an inner
 * AsyncTask. Each task sends its request off the main thread and hands the HTTP status to
 * checkStatusResult, which reads server_path again to choose a toast and the next screen.
 * markDraft must run before uploadDraft, or a saved draft is created anew instead of updated. Most
 * callbacks cast the context to WritePostActivity, so it must be one.
 */
package com.teltaria.networking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.teltaria.models.Draft;
import com.teltaria.models.PostUploadResponse;
import com.teltaria.spotlight.HomeActivity;
import com.teltaria.spotlight.MyAccountActivity;
import com.teltaria.spotlight.WritePostActivity;
import com.teltaria.util.NetworkTuple;
import com.teltaria.volleyhelper.NetworkErrorListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NewPostManager {
    private static final String LOG_TAG = "NewPostManager";
    /**
     * The post being edited; the upload methods read its fields directly when they build
     * parameters.
     */
    public Draft newPost;
    private final String POST_PATH = "/post";
    private final String DRAFTS_PATH = "/draft";

    /**
     * Keys are trimmed tags and the value is always true, so the map works as a set and adding the
     * same tag twice changes nothing.
     */
    private HashMap<String, Boolean> selectedUserTags;
    private Context context;
    /**
     * Shared by the launchers, the background tasks and checkStatusResult. It is set before a task
     * starts and read again when its result arrives, so it must not change while a request is
     * pending.
     */
    private String server_path;
    /**
     * Only markDraft sets this to true. It sends uploadDraft down the update route and makes a
     * successful publish delete the draft.
     */
    private boolean isDraft;
    /**
     * Local file sent as a multipart part; null means there is no local image.
     */
    private String image_path;
    private ProgressDialog progress_dialog;
    /**
     * Snapshot of the saved draft, compared field by field in updateDraft so that only changes are
     * sent.
     */
    private Draft originalDraft;
    /**
     * postId and toastString are filled from the server response by the upload tasks and read by
     * checkStatusResult after a 201 on POST_PATH.
     */
    private int postId;
    private String toastString;
    private String auth_token;


    /**
     * Constructor
     */
    public NewPostManager(Context cxt, String authToken) {
        context = cxt;
        auth_token = authToken;
        server_path = POST_PATH;
        newPost = new Draft();
        isDraft = false;
        // The dialog is shown only in uploadPost, but checkStatusResult dismisses it for every
        // result. It cannot be cancelled, so the user cannot close it while a request runs.
        progress_dialog = new ProgressDialog(cxt);
        progress_dialog.setTitle("Uploading Post..");
        progress_dialog.setCancelable(false);
        progress_dialog.setCanceledOnTouchOutside(false);

        selectedUserTags = new HashMap<String, Boolean>();
    }


    /**
     * Add a newly tagged user to the selected tags hashmap
     */
    public void addUsertag(String newTag) {
        // Trimming makes " x" and "x" land on the same key.
        String s = newTag.trim();
        selectedUserTags.put(s, true);
    }


    /**
     * Returns the selectedUserTags hashmap
     */
    public HashMap<String, Boolean> getSelectedTags() {
        return selectedUserTags;
    }


    /**
     * Helper Method: Initiate upload of a new post to server
     */
    public void uploadPost() {
        // Resets the route so checkStatusResult treats a 201 as a published post, even if an
        // earlier draft call changed server_path.
        server_path = POST_PATH;
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("title", newPost.getTitle()));

        // The equals("") calls require location and content to be non-null here, unlike
        // createDraft, which checks for null. Empty values are left out.
        if(!newPost.getLocation().equals("")) params.add(new BasicNameValuePair("location", newPost.getLocation()));
        if(!newPost.getContent().equals("")) params.add(new BasicNameValuePair("content", newPost.getContent()));

        // Sends the string form of Draft.ANONYMOUS or Draft.PUBLIC, depending on isAnonymous.
        params.add(new BasicNameValuePair("anonymous", (newPost.isAnonymous()) ? Draft.ANONYMOUS.toString() : Draft.PUBLIC.toString()));

        if(newPost.getHashtags().size() > 0) {
            ArrayList<String> hashtags = newPost.getHashtags();
            for (int i=0; i<hashtags.size(); i++) {
                // Each hashtag becomes its own repeated "hashtags" pair, trimmed and with every
                // "#" removed, so "#food " is sent as "food".
                params.add(new BasicNameValuePair("hashtags", hashtags.get(i).trim().replace("#","")));
            }
        }

        if(newPost.getTags().size() > 0) {
            ArrayList<String> temp = newPost.getTags();
            for (int i=0; i<temp.size(); i++) {
                // User tags are repeated "tags" pairs with every "@" removed, so " @x" is sent as
                // "x".
                params.add(new BasicNameValuePair("tags", temp.get(i).trim().replace("@","")));
            }
        }

        //Determine if posting image from local gallery
        if(!TextUtils.isEmpty(newPost.getFullUrl())){
            // A non-empty full URL means the image is already hosted. Only its full and thumb URLs
            // are sent with a plain POST, and image_path is ignored.
            params.add(new BasicNameValuePair("full_img",newPost.getFullUrl()));
            params.add(new BasicNameValuePair("thumb_img",newPost.getThumbUrl()));
            progress_dialog.show();
            new UploadPost().execute(params);
        } else {
            //Determine if uploading image from camera
            progress_dialog.show();
            // Without a hosted URL, a set image_path switches to a multipart upload of the file;
            // otherwise the post is text only.
            if(image_path != null) {
                new UploadImagePost().execute(params);
            } else {
                new UploadPost().execute(params);
            }
        }

    }


    /**
     * Initiate uploading of a new or old Draft post
     */
    public void uploadDraft(boolean hasImage) {
        // isDraft is true only after markDraft, so a draft opened for editing is updated in place
        // and anything else is created.
        if(isDraft) {
            updateDraft(hasImage);
        } else {
            createDraft(hasImage);
        }
    }


    /**
     * Helper Method: Update a saved draft post
     */
    private void updateDraft(boolean hasImage) {

        // With no new image and no field changed, nothing is sent and the screen closes at once;
        // checkStatusResult is not reached in this case.
        if(!hasImage && newPost.isEqual(originalDraft)) {
            ((WritePostActivity) context).leaveActivity();
            return;
        }

        // Only fields that differ from originalDraft are added, so an image-only change can send
        // an empty list alongside the file.
        ArrayList<NameValuePair> params = new ArrayList<>();

        if(!newPost.getTitle().equals(originalDraft.getTitle()))
            params.add(new BasicNameValuePair("title",newPost.getTitle()));

        if(!newPost.getLocation().equals(originalDraft.getLocation()))
            params.add(new BasicNameValuePair("location",newPost.getLocation()));

        if(!newPost.getContent().equals(originalDraft.getContent()))
            params.add(new BasicNameValuePair("content",newPost.getContent()));

        if(newPost.getAnonymous() != originalDraft.getAnonymous())
            params.add(new BasicNameValuePair("anonymous",(newPost.isAnonymous()) ? Draft.ANONYMOUS.toString() : Draft.PUBLIC.toString()));

        // When a list changed, the whole current list is resent. Entries are trimmed but keep "#"
        // and "@", unlike uploadPost.
        if(newPost.hashtagsChanged(originalDraft.getHashtags())) {
            ArrayList<String> hashtags = newPost.getHashtags();
            for (int i=0; i<hashtags.size(); i++) {
                params.add(new BasicNameValuePair("hashtags", hashtags.get(i).trim()));
            }
        }

        if(newPost.usertagsChanged(originalDraft.getTags())) {
            ArrayList<String> tags = newPost.getTags();
            for (int i=0; i<tags.size(); i++) {
                params.add(new BasicNameValuePair("tags", tags.get(i).trim()));
            }
        }

        // The id goes into the path, so id 42 gives "/draft/42". Because this matches neither
        // constant, checkStatusResult handles its 201 in the last branch.
        server_path = DRAFTS_PATH + "/" + newPost.getId().toString();

        if(hasImage) {
            new UpdateImageDraft().execute(params);
        } else {
            new UpdateDraft().execute(params);
        }
    }


    /**
     * Helper Method: Create a new Draft
     */
    private void createDraft(boolean hasImage) {
        // Text fields are skipped only when null, so empty strings are still sent. The lists are
        // checked for both null and emptiness before looping.
        ArrayList<NameValuePair> params = new ArrayList<>();

        if(newPost.getTitle() != null) {
            params.add(new BasicNameValuePair("title", newPost.getTitle()));
        }
        if(newPost.getLocation()!= null) {
            params.add(new BasicNameValuePair("location", newPost.getLocation()));
        }
        if(newPost.getContent()!= null) {
            params.add(new BasicNameValuePair("content", newPost.getContent()));
        }
        params.add(new BasicNameValuePair("anonymous", (newPost.isAnonymous()) ? Draft.ANONYMOUS.toString() : Draft.PUBLIC.toString()));

        if(newPost.getHashtags() != null && newPost.getHashtags().size() > 0) {
            ArrayList<String> hashtags = newPost.getHashtags();
            for (int i=0; i<hashtags.size(); i++) {
                params.add(new BasicNameValuePair("hashtags", hashtags.get(i).trim()));
            }
        }

        if(newPost.getTags() != null && newPost.getTags().size() > 0) {
            ArrayList<String> tags = newPost.getTags();
            for (int i=0; i<tags.size(); i++) {
                params.add(new BasicNameValuePair("tags", tags.get(i).trim()));
            }
        }

        // The bare DRAFTS_PATH makes a 201 show "Draft saved" and close the screen. It also makes
        // the upload tasks skip parsing quota data.
        server_path = DRAFTS_PATH;

        // Reuses the post upload tasks; they tell a draft from a post only through server_path.
        if(hasImage) {
            new UploadImagePost().execute(params);
        } else {
            new UploadPost().execute(params);
        }
    }


    /**
     * Helper Method: Ensure that the server request was completed successfully
     */
    public void checkStatusResult(int statusCode) {
        // The dialog is dismissed before the switch, so it also closes on errors. The -1 that the
        // tasks return when no response arrived falls to the default case.
        progress_dialog.dismiss();
        switch (statusCode) {
            case 201:
                // A 201 is split by the route left in server_path: a created draft, a published
                // post, or the "/draft/<id>" update path in the last branch.
                if(server_path.equals(DRAFTS_PATH)) {
                    Toast.makeText(context, "Draft saved", Toast.LENGTH_SHORT).show();
                    ((WritePostActivity)context).leaveActivity();
                } else if(server_path.equals(POST_PATH)){
                    // A published draft is deleted, so it leaves Drafts and can't be posted twice.
                    if(isDraft) PostManager.deletePostActivity(PostManager.DRAFT, newPost.getId(), new NetworkErrorListener((Activity) context), context);
                    ((WritePostActivity)context).postToFacebook(postId);
                    // toastString was set by the upload task from the quota count in the response.
                    Toast.makeText(context,toastString,Toast.LENGTH_SHORT).show();

                    Intent backstageIntent = new Intent(context, HomeActivity.class);
                    // CLEAR_TOP returns to an existing HomeActivity and removes the activities
                    // above it, so the writing screens leave the back stack.
                    backstageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(backstageIntent);
                    ((Activity) context).finish();
                } else {
                    Toast.makeText(context, "Draft updated", Toast.LENGTH_SHORT).show();

                    Intent myAccount = new Intent(context, MyAccountActivity.class);
                    // The account screen is started with SHOW_DRAFTS set to true.
                    myAccount.putExtra("SHOW_DRAFTS",true);
                    myAccount.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(myAccount);

                    // Broadcasts action UPDATE_DRAFT with the draft's id as an int extra for any
                    // registered receiver.
                    context.sendBroadcast(new Intent().setAction("UPDATE_DRAFT").putExtra("id", newPost.getId().intValue()));
                    ((Activity) context).finish();
                }
                break;

            // Failure codes only show a toast; the screen stays open so the user can try again.
            case 401:
                Toast.makeText(context, "Session Expired", Toast.LENGTH_SHORT).show();
                break;

            case 400:
                Toast.makeText(context, "Check Necessary Fields", Toast.LENGTH_SHORT).show();

                break;
            case 500:
                Toast.makeText(context, "Server Error, Try Again Later", Toast.LENGTH_SHORT).show();
                break;

            default:
                Toast.makeText(context, "Bad Connection :(",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Set the path of the local image to upload with the post
     */
    public void setImagePath(String imgPath) {
        // Must be set before uploadPost for the camera image route to be taken.
        image_path = imgPath;
    }


    /**
     *  Determine of current post being created is a draft
     */
    public boolean isDraft() {
        return isDraft;
    }


    /**
     * Mark the pending writePost as a draft and copy the original info
     */
    public void markDraft(Draft d) {
        // newPost.setEqual(d) is applied to the editable post, while d itself is kept as
        // originalDraft for the comparison in updateDraft.
        isDraft = true;
        originalDraft = d;
        newPost.setEqual(d);
    }


    /**
     * Helper Method: Check if the user can post a status update without exceeding their daily quota
     */
    public void canPost() {
        // The answer is delivered on the main thread to WritePostActivity.canPostHandler.
        new CanPost().execute();
    }


    /**
     * Class: Determine if user can post another status update
     */
    private class CanPost extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            String canPostPath = "/post/auth";
            // GET with the auth token; only the status code is used.
            NetworkTuple<Integer, String> result = WebAppConnector.get(NetworkConfig.API_ROOT, canPostPath, auth_token);

            if(result != null && result.status_code != null) {

                // 204 means allowed. A 403, any other status, or no response all give false, so a
                // network failure also blocks posting.
                if(result.status_code == 204) {
                    //Enough posts remaining
                    return true;
                } else if(result.status_code == 403) {
                    //Not enough posts remaining
                    return false;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean isAllowed) {
            super.onPostExecute(isAllowed);

            ((WritePostActivity)context).canPostHandler(isAllowed);
        }
    }


    /**
     * Class: Update Draft post without image
     */
    private class UpdateDraft extends AsyncTask<ArrayList<NameValuePair>, Void, Integer> {

        @Override
        protected Integer doInBackground(ArrayList<NameValuePair>... nameValuePairs) {

            // PUT of the changed fields to "/draft/<id>". A null result or status becomes -1,
            // which checkStatusResult reports as a bad connection.
            NetworkTuple<Integer, String> result = WebAppConnector.put(NetworkConfig.API_ROOT, server_path, nameValuePairs[0], auth_token);
            return (result != null && result.status_code != null) ? result.status_code : -1;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            super.onPostExecute(statusCode);

            checkStatusResult(statusCode);
        }
    }


    /**
     * Class: Update Draft post with image
     */
    private class UpdateImageDraft extends AsyncTask<ArrayList<NameValuePair>, Void, Integer> {

        @Override
        protected Integer doInBackground(ArrayList<NameValuePair>... nameValuePairs) {
            // Multipart PUT that sends the changed fields plus the file at image_path.
            NetworkTuple<Integer, String> result = WebAppConnector.multipartPutFile(server_path, nameValuePairs[0], image_path, auth_token);
            return (result != null && result.status_code != null) ? result.status_code : -1;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            super.onPostExecute(statusCode);

            checkStatusResult(statusCode);

        }
    }


    /**
     * Class: New Post or Draft with Image
     */
    public class UploadImagePost extends AsyncTask<ArrayList<NameValuePair>, Void, Integer> {

        @Override
        protected Integer doInBackground(ArrayList<NameValuePair>... nameValuePairs) {

            // Multipart POST to server_path, which is POST_PATH for a post or DRAFTS_PATH for a
            // new draft.
            NetworkTuple<Integer, String> result = WebAppConnector.multipartPostFile(server_path, nameValuePairs[0], image_path, auth_token);
            int statusCode = (result != null && result.status_code != null) ? result.status_code : -1;


            // Quota text and post id are parsed only for a published post with a body; a draft
            // leaves the earlier values as they were.
            if(statusCode == 201 && result.data != null && server_path.equals(POST_PATH)) {
                PostUploadResponse postRes = new PostUploadResponse();
                Gson gson = new Gson();

                postRes = gson.fromJson(result.data, PostUploadResponse.class);

                // The reported count is reduced by one before the text is chosen. A reported 3
                // gives "You have 2 posts remaining today.", 2 gives the "1 more time" text, and 1
                // gives the quota-reached text.
                int numPostsLeft = postRes.getNumRemaining();
                numPostsLeft--;
                toastString = "";
                switch(numPostsLeft){
                    case 0:
                        toastString = "You've reached your post quota for the day.";
                        break;
                    case 1:
                        toastString = "You can only post 1 more time today.";
                        break;
                    default:
                        toastString = "You have "+numPostsLeft+" posts remaining today.";
                }
                postId = postRes.getPostId();
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            super.onPostExecute(statusCode);

            checkStatusResult(statusCode);

        }
    }


    /**
     * Class: Posting a new Post or Draft without a local Image, update PostId
     */
    public class UploadPost extends AsyncTask<ArrayList<NameValuePair>, Void, Integer> {

        @Override
        protected Integer doInBackground(ArrayList<NameValuePair>... nameValuePairs) {

            // Plain form POST, used for text posts, posts with an already hosted image, and drafts
            // without an image.
            NetworkTuple<Integer, String> result = WebAppConnector.post(NetworkConfig.API_ROOT, server_path, nameValuePairs[0], auth_token);
            int statusCode = (result != null && result.status_code != null) ? result.status_code : -1;

            // Same response handling as UploadImagePost: the quota text and postId are set only
            // for a 201 on POST_PATH.
            if(statusCode == 201 && result.data != null && server_path.equals(POST_PATH)) {
                PostUploadResponse postRes = new PostUploadResponse();
                Gson gson = new Gson();

                postRes = gson.fromJson(result.data, PostUploadResponse.class);

                int numPostsLeft = postRes.getNumRemaining();
                numPostsLeft--;
                toastString = "";
                switch(numPostsLeft){
                    case 0:
                        toastString = "You've reached your post quota for the day.";
                        break;
                    case 1:
                        toastString = "You can only post 1 more time today.";
                        break;
                    default:
                        toastString = "You have "+numPostsLeft+" posts remaining today.";
                }


                // The 201 branch passes postId to postToFacebook.
                postId = postRes.getPostId();
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            super.onPostExecute(statusCode);

            checkStatusResult(statusCode);
        }
    }
}
