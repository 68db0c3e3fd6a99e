/*
 * Shows a post's comments in a list and its likes in a grid, plus a comment box that autocompletes
 * @usernames. Each list is loaded page by page from the server as the user scrolls to its end.
 * Each list keeps three pieces of state: an offset of items received, a finished flag and a
 * fetching flag. A request sets fetching; its reply adds the page, advances the offset and clears
 * fetching, and a short page or null reply sets finished. Sending or deleting a comment changes
 * the shown count before the reply and reports it to the parent adapter or, failing that, to a
 * ViewPostActivity host. onStop cancels requests tagged with this fragment, and onStart sends the
 * cancelled pages again.
 */
package com.teltaria.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltaria.adapters.CommentAdapter;
import com.teltaria.adapters.LikeAdapter;
import com.teltaria.adapters.PostListAdapter;
import com.teltaria.adapters.UserListAdapter;
import com.teltaria.models.Comment;
import com.teltaria.models.Like;
import com.teltaria.models.Post;
import com.teltaria.models.TagsTuple;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.networking.PostManager;
import com.teltaria.spotlight.BaseActivity;
import com.teltaria.spotlight.HomeActivity;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.spotlight.ViewPostActivity;
import com.teltaria.util.SpaceTokenizer;
import com.teltaria.util.TextHelper;
import com.teltaria.views.TagTextWatcher;
import com.teltaria.volleyhelper.NetworkErrorListener;

import java.util.ArrayList;
import java.util.List;

public class CommentsLikesFragment extends Fragment {

    private final String LOG_TAG = CommentsLikesFragment.class.getSimpleName();
    private Post post;

    /**
     * Static, so one field is shared by every instance, and each onCreateView overwrites it with
     * its own view.
     */
    public static ProgressBar progressLikes, progressComments;
    MultiAutoCompleteTextView commentInput;
    UserListAdapter userAdapter;

    /**
     * Static like the progress bars, so a newer instance's grid replaces it.
     */
    public static GridView gvLikes;
    /**
     * Number of items received so far for each list, sent as the start of the next page. Both are
     * reset to 0 in onCreate.
     */
    int likeOffset, commentOffset;
    /**
     * Set once no more pages exist: by a short or null reply, or by a zero count on the post.
     * After that, onScroll stops requesting.
     */
    boolean commentsFinished, likesFinished;
    /**
     * True from sending a page request until its reply or error. onScroll fires many times while
     * the end is visible, and this flag ensures only one request is sent.
     */
    boolean fetchingComments, fetchingLikes;
    /**
     * Set by onStop, whose cancel leaves a fetching flag set for each page it stopped. onStart
     * then requests those pages again.
     */
    boolean stopped;
    LikeAdapter likeAdapter;
    CommentAdapter commentAdapter;

    TextView numLikes;
    RelativeLayout likesHeader;
    LinearLayout likesContainer;

    /**
     * Static, shared by every instance like the grid above.
     */
    public static ListView commentList;
    TextView numComments;
    RelativeLayout commentsHeader;
    LinearLayout commentsContainer;
    NetworkErrorListener errorListener;
    boolean fullscreen = true; // comments start out filling the screen
    /**
     * Null unless the two-argument constructor set it. In that case submitComment and
     * deleteComment report count changes to the host activity instead.
     */
    PostListAdapter pAdapter;

    /**
     * The framework recreates fragments through this no-argument constructor and restores the
     * saved arguments, which carry the post.
     */
    public CommentsLikesFragment() {
    }

    /**
     * The post is kept in the arguments, so a fragment the system recreates shows the same post.
     * The parent adapter can't be kept there; a recreated fragment has none.
     */
    public CommentsLikesFragment(Post post) {
        super();
        Bundle args = new Bundle();
        args.putParcelable("POST", post);
        setArguments(args);
    }

    public CommentsLikesFragment(Post post, PostListAdapter pa) {
        this(post);
        this.pAdapter = pa;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        post = getArguments().getParcelable("POST");
        likeAdapter = new LikeAdapter(getActivity(), R.layout.gv_like_item);
        commentAdapter = new CommentAdapter(getActivity(), R.layout.lv_comment_item, new ArrayList<Comment>(), post);
        errorListener = new NetworkErrorListener(getActivity());

        // Paging state starts fresh for each created fragment.
        commentOffset = 0;
        likeOffset = 0;
        commentsFinished = false;
        likesFinished = false;
        fetchingComments = false;
        fetchingLikes = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comments_likes, container, false);

        numComments = (TextView) v.findViewById(R.id.frag_comments_header_count);
        commentList = (ListView) v.findViewById(R.id.frag_comments_lv);
        commentsHeader = (RelativeLayout) v.findViewById(R.id.frag_comments_header);
        commentsContainer = (LinearLayout) v.findViewById(R.id.frag_comments_container);

        numLikes = (TextView) v.findViewById(R.id.frag_likes_header_count);
        gvLikes = (GridView) v.findViewById(R.id.frag_likes_gv);
        likesHeader = (RelativeLayout) v.findViewById(R.id.frag_likes_header);
        likesContainer = (LinearLayout) v.findViewById(R.id.frag_likes_container);

        progressComments = (ProgressBar) v.findViewById(R.id.frag_comments_lv_progress);
        progressLikes = (ProgressBar) v.findViewById(R.id.frag_likes_progress_gv);
        commentInput = (MultiAutoCompleteTextView) v.findViewById(R.id.frag_comment_input);

        // The tokenizer decides which part of the input is completed. TagTextWatcher is handed the
        // adapter and this fragment so it can act on the typed text.
        userAdapter = new UserListAdapter(SpotlightApp.getContext(), R.layout.lv_user_item);
        commentInput.setAdapter(userAdapter);
        commentInput.setTokenizer(new SpaceTokenizer());
        TagTextWatcher watcher = new TagTextWatcher(userAdapter, getActivity(), this);
        commentInput.addTextChangedListener(watcher);

        gvLikes.setAdapter(likeAdapter);
        commentList.setAdapter(commentAdapter);
        // The counts shown come from the post, before any page has loaded.
        numLikes.setText(post.getNumLikes() + " likes");
        numComments.setText(post.getNumComments() + " comments");

        // A zero count marks the list finished without a request. The adapter then shows its end
        // state at once, and the scroll listener never fetches.
        if (post.getNumLikes() == 0) {
            likesFinished = true;
            likeAdapter.finishedLoading();
        } else {
            getLikes();
        }
        if (post.getNumComments() == 0) {
            commentsFinished = true;
            commentAdapter.finishedLoading();
        } else {
            getComments();
        }
        // Comments start full screen, matching fullscreen's initial true.
        setCommentsFullScreen();
        initScrollListeners();
        return v;
    }

    private void getComments() {
        // Tagged with this fragment, which is what onStop's cancelAllRequests matches. The offset
        // asks for the page after those already received.
        PostManager.getComments(post.getId(), commentOffset, createGetCommentsCallback(), createErrorListener(true), this);
        // Set right after sending; the reply callback or error listener clears it later.
        fetchingComments = true;
    }

    private void getLikes() {
        PostManager.getLikes(post.getId(), likeOffset, createGetLikesCallback(), createErrorListener(false), this);
        fetchingLikes = true;
    }

    public void submitComment() {
        // If the user is not authorized, nothing is sent and the text stays in the box.
        if (!((BaseActivity) getActivity()).userIsAuthorized()) return;
        if (commentInput.getText().length() > 0) {
            String content = commentInput.getText().toString();
            // Hashtags and user tags are extracted from the text and sent along with it.
            TagsTuple allTags = TextHelper.extractTags(content);
            PostManager.sendComment(post.getId(), content, allTags.hashtags, allTags.usertags,
                    createSendCommentCallback(content), errorListener, this);
            BaseActivity.mp.track("Commented", null);
            // Shows one more than the post's stored count, before the server replies.
            numComments.setText((post.getNumComments() + 1) + " comments");
            // The box is cleared only after the content has been read for the request and for the
            // reply callback.
            commentInput.setText("");
            hideSoftKeyboard();

            // The parent post list is told first. Without one, a ViewPostActivity host updates its
            // own count.
            if (pAdapter != null) {
                pAdapter.updateComment(post.getId(), "increase");
            } else if (getActivity() instanceof HomeActivity) {
                HomeActivity hAct = (HomeActivity) getActivity();
            } else if (getActivity() instanceof ViewPostActivity) {
                ViewPostActivity vpAct = (ViewPostActivity) getActivity();
                if (vpAct != null) {
                    vpAct.updatePostComment("increase");
                }
            }
        } else {
            // Empty input sends nothing and shows a message instead.
            Toast.makeText(getActivity(), "Cannot send a blank comment", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the deletion, removes the comment and lowers the shown counts without waiting for the
     * reply.
     */
    public void deleteComment(int id) {
        PostManager.deletePostActivity(PostManager.COMMENT, post.getId(), errorListener, this, id);
        commentAdapter.deleteComment(id);
        // Shows one less than the post's stored count, before the server replies.
        numComments.setText((post.getNumComments() - 1) + " comments");

        if (pAdapter != null) {
            pAdapter.updateComment(post.getId(), "decrease");
        } else if (getActivity() instanceof HomeActivity) {
            HomeActivity hAct = (HomeActivity) getActivity();
        } else if (getActivity() instanceof ViewPostActivity) {
            ViewPostActivity vpAct = (ViewPostActivity) getActivity();
            if (vpAct != null) {
                vpAct.updatePostComment("decrease");
            }
        }
    }

    /**
     * A null view toggles between full-screen comments and an even split. Any other view only
     * returns from split to full screen. For example, from full screen switchView(null) splits and
     * a second call restores full screen, while switchView with a view does nothing.
     */
    public void switchView(View v) {
        if (v == null) {
            if (fullscreen) {
                setSplitScreen();
            } else {
                setCommentsFullScreen();
            }
            fullscreen = !fullscreen;
        } else {
            if (!fullscreen) {
                setCommentsFullScreen();
                fullscreen = true;
            }
        }
    }

    private void setSplitScreen() {
        // Height 0 with equal weights of 1 gives likes and comments half the space each.
        likesContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        commentsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                1f));
        hideSoftKeyboard();
    }

    private void setCommentsFullScreen() {
        // Height 0 with weight 0 collapses the likes, and weight 2 gives comments all the space.
        likesContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0f));
        commentsContainer
                .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f));
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The comment box's window token identifies the window whose keyboard is closed.
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
    }

    private void initScrollListeners() {
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the last item is visible. With firstVisibleItem 10,
                // visibleItemCount 10 and totalItemCount 20, the sum equals the total and a page
                // is requested. The totalItemCount > 0 check stops an empty list from requesting
                // before its first page arrives.
                if (!commentsFinished && !fetchingComments && totalItemCount > 0) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        getComments();
                    }
                }
            }
        });

        gvLikes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Same rule for the likes grid: request only when not finished, not already
                // fetching, and the last cell is visible.
                if (!likesFinished && !fetchingLikes && totalItemCount > 0) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        getLikes();
                    }
                }
            }
        });
    }

    private Response.Listener<com.teltaria.models.Response<List<Comment>>> createGetCommentsCallback() {
        return new Response.Listener<com.teltaria.models.Response<List<Comment>>>() {
            @Override
            public void onResponse(com.teltaria.models.Response<List<Comment>> response) {
                // A null reply ends paging for comments.
                if (response == null) {
                    commentsFinished = true;
                } else {
                    List<Comment> comments = response.getData();
                    commentAdapter.addComments(comments);
                    fetchingComments = false;
                    int size = comments.size();
                    // Starting from offset 0, a first page of n comments makes the next request
                    // start at n.
                    commentOffset += size;
                    // A page shorter than COMMENT_BLOCK_SIZE means the server has no more
                    // comments.
                    if (comments.size() < NetworkConfig.COMMENT_BLOCK_SIZE) {
                        commentsFinished = true;
                    }
                    commentAdapter.finishedLoading();
                }
            }
        };
    }

    private Response.Listener<com.teltaria.models.Response<Comment>> createSendCommentCallback(final String content) {
        return new Response.Listener<com.teltaria.models.Response<Comment>>() {
            @Override
            public void onResponse(com.teltaria.models.Response<Comment> response) {
                // The server's comment gets the typed text and the current time in milliseconds as
                // its date, then is placed at the top of the list.
                Comment comment = response.getData();
                comment.setContent(content);
                comment.setDate(Long.toString(System.currentTimeMillis()));
                commentAdapter.insert(comment, 0);
                // The added comment counts toward the offset, so the next page's start includes it
                // along with the loaded ones.
                commentOffset++;
            }
        };
    }

    private Response.Listener<com.teltaria.models.Response<List<Like>>> createGetLikesCallback() {
        return new Response.Listener<com.teltaria.models.Response<List<Like>>>() {
            @Override
            public void onResponse(com.teltaria.models.Response<List<Like>> response) {
                // A null reply ends paging for likes.
                if (response == null) {
                    likesFinished = true;
                } else {
                    List<Like> likes = response.getData();
                    likeAdapter.addLikes(likes);
                    fetchingLikes = false;
                    // The offset grows by the page size, as with comments.
                    likeOffset += likes.size();
                    // A page shorter than LIKE_BLOCK_SIZE means the server has no more likes.
                    if (likes.size() < NetworkConfig.LIKE_BLOCK_SIZE) {
                        likesFinished = true;
                    }
                    likeAdapter.finishedLoading();
                }
            }
        };
    }

    /**
     * For comment requests when comments is true, else for like requests. A failure clears the
     * fetching flag of its own list only.
     */
    private Response.ErrorListener createErrorListener(final boolean comments) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both lists show the same message on failure. Clearing the flag lets the next
                // scroll to the end try again.
                Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
                if (comments) {
                    fetchingComments = false;
                } else {
                    fetchingLikes = false;
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pages that onStop cancelled are requested again from the same offsets.
        if (stopped && fetchingComments && !commentsFinished) getComments();
        if (stopped && fetchingLikes && !likesFinished) getLikes();
        // Cleared so that only a start following onStop resends pages.
        stopped = false;
    }

    @Override
    public void onStop() {
        // Cancels requests tagged with this fragment so callbacks don't run against a stopped
        // view. onStart sends the cancelled pages again.
        PostManager.cancelAllRequests(this);
        stopped = true;
        super.onStop();
    }
}
