/*
 * Shows the user's notifications in a swipe list, loaded in pages, and lets the user open or
 * archive each one. onCreateView sends the first page, and a scroll listener asks for the next one
 * when the last row shows. The listener, the response callback and the error listener share the
 * paging state held in offset, fetchingMore and finished. Requests are tagged with the fragment,
 * so onStop cancels them and onStart asks again for a page it dropped. Tapping a row marks it read
 * and opens a post or a profile, and swiping it off either side archives and removes it.
 */
package com.teltaria.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeScrollListener;
import com.teltaria.adapters.NotificationAdapter;
import com.teltaria.models.Notification;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.networking.NotifManager;
import com.teltaria.spotlight.PublicProfileActivity;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.spotlight.ViewPostActivity;
import com.teltaria.volleyhelper.NetworkErrorListener;
import com.teltaria.volleyhelper.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class NotificationList extends Fragment {

    private static final String LOG_TAG = "NOTIFICATION_LIST";
    /**
     * slv is static so that closeItem can reach it. It holds the list from the most recently
     * created view until that view is destroyed.
     */
    public static SwipeListView slv;

    private NotificationAdapter nAdapter;
    /**
     * True from sending a page until its response or error arrives; it blocks another scroll
     * request in the meantime.
     */
    private boolean fetchingMore;
    /**
     * Set once a page comes back short or empty; only onCreateView clears it.
     */
    private boolean finished;
    /**
     * Set by onStop, whose cancel leaves fetchingMore set when it stopped a page. onStart then
     * asks for that page again.
     */
    private boolean stopped;
    /**
     * Rows received so far, sent as the start of the next page.
     */
    private int offset;
    /**
     * Built in onCreateView and passed to every request, so each failure leaves paging open for a
     * retry.
     */
    private NetworkErrorListener errorListener;
    /**
     * Position last reported by onMove; onDismiss reads it to pick the row to archive.
     */
    private int itemMoving;

    public LinearLayout loadingView;
    public LinearLayout noNotifsContainer;

    public NotificationList() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_notifications, container, false);

        // Stored in the static field before the adapter is built, because the adapter takes this
        // list.
        slv = (SwipeListView) v.findViewById(R.id.swipe_list_view);
        slv.setMultiChoiceModeListener(new SwipeChoiceListener());
        slv.setSwipeListViewListener(new ListSwipeListener());
        slv.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);
        // Both swipe directions dismiss the row, which ends in onDismiss.
        slv.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_DISMISS);
        slv.setSwipeActionRight(SwipeListView.SWIPE_ACTION_DISMISS);

        loadingView = (LinearLayout) v.findViewById(R.id.notif_loading_circle);
        noNotifsContainer = (LinearLayout) v.findViewById(R.id.no_notifications_container);

        // The adapter starts with an empty list and is also handed the list view and
        // noNotifsContainer.
        nAdapter = new NotificationAdapter(getActivity(), new ArrayList<Notification>(), slv, noNotifsContainer);
        errorListener = new NetworkErrorListener(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // A failed page can be asked for again by scrolling.
                fetchingMore = false;
            }
        };
        // Reset here because a new view starts paging from the first notification.
        offset = 0;
        finished = false;
        // The first page is in flight from here, like any other page.
        fetchingMore = true;
        slv.setAdapter(nAdapter);
        // Passing this as the tag lets onStop cancel the request through the queue.
        NotifManager.getNotifications(0, createGetNotifsCallback(), errorListener, this);

        initScrollListener();

        return v;
    }

    /**
     * A next page is requested when the last row is visible and the list is not empty.
     * fetchingMore blocks repeat requests until a response or an error arrives.
     */
    public void initScrollListener() {
        SwipeScrollListener ssl =  new SwipeScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!fetchingMore && !finished && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                    NotifManager.getNotifications(offset, createGetNotifsCallback(), errorListener, NotificationList.this);
                    fetchingMore = true;
                }
            }
        };

        // Attached through a static method on SwipeListView, not on the list instance.
        SwipeListView.attachCustomListener(ssl);
    }

    /**
     * Scales by density over the 160 dpi baseline and truncates the result: 10 dp at 480 dpi gives
     * 30 px.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Needs a live view, because slv is null once onDestroyView has run.
     */
    public static void closeItem(int position) {
        slv.closeAnimate(position);
    }

    private class SwipeChoiceListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
        }

        /**
         * Returning false aborts the action mode, so the list never enters multi-choice selection.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    }

    private class ListSwipeListener extends BaseSwipeListViewListener {

        @Override
        public void onOpened(int position, boolean toRight) {
            super.onOpened(position, toRight);
        }

        @Override
        public void onClosed(int position, boolean fromRight) {
            super.onClosed(position, fromRight);
        }

        @Override
        public void onListChanged() {
            super.onListChanged();
        }

        @Override
        public void onMove(int position, float x) {
            // Recorded before the library handles the move, so onDismiss knows which row was
            // swiped.
            itemMoving = position;
            super.onMove(position, x);
        }

        @Override
        public void onStartOpen(int position, int action, boolean right) {
            super.onStartOpen(position, action, right);

        }

        @Override
        public void onStartClose(int position, boolean right) {
            Log.i(LOG_TAG, "onStartClose: position: " + position);
            super.onStartClose(position, right);
        }

        @Override
        public void onClickFrontView(int position) {
            super.onClickFrontView(position);

            Notification notif = nAdapter.getItem(position);
            // Every tap marks the notification read before routing; actions other than post and
            // user do nothing more.
            nAdapter.markNotificationRead(position, notif.getId());

            String action = notif.getAction();

            if (action.equals("post")) {
                Intent viewPostIntent = new Intent(SpotlightApp.getActivity(), ViewPostActivity.class);
                viewPostIntent.putExtra("id", notif.getContentId());
                // Opens the post by its content id, with the notification extra set to true.
                viewPostIntent.putExtra("notification", true);

                SpotlightApp.getActivity().startActivity(viewPostIntent);

            } else if (action.equals("user")) {
                Intent publicProfile = new Intent(SpotlightApp.getActivity(), PublicProfileActivity.class);
                // The numeric content id is sent as a string under username, with type set to id
                // alongside it.
                publicProfile.putExtra("username",
                        Integer.toString(notif.getContentId()));
                publicProfile.putExtra("type", "id");

                SpotlightApp.getActivity().startActivity(publicProfile);
            }
        }

        @Override
        public void onClickBackView(int position) {
            super.onClickBackView(position);

        }

        @Override
        public void onDismiss(int[] reverseSortedPositions) {
            super.onDismiss(reverseSortedPositions);

            // Takes the row at the position recorded by onMove, archives it through the adapter,
            // then removes it from the list and redraws.
            Notification n = nAdapter.getItem(itemMoving);
            nAdapter.archiveNotification(n.getId());
            nAdapter.remove(n);
            nAdapter.notifyDataSetChanged();

        }

        @Override
        public int onChangeSwipeMode(int position) {
            return super.onChangeSwipeMode(position);
        }

        @Override
        public void onChoiceChanged(int position, boolean selected) {
            super.onChoiceChanged(position, selected);
        }

        @Override
        public void onChoiceStarted() {
            super.onChoiceStarted();
        }

        @Override
        public void onChoiceEnded() {
            super.onChoiceEnded();
        }

        @Override
        public void onFirstListItem() {
            super.onFirstListItem();

        }

        @Override
        public void onLastListItem() {
            super.onLastListItem();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resends the page at the same offset only when onStop cut one off. On the first start
        // stopped is false, so the request from onCreateView is not repeated.
        if (stopped && fetchingMore && !finished) {
            NotifManager.getNotifications(offset, createGetNotifsCallback(), errorListener, this);
        }
        stopped = false;
    }

    /**
     * Drops queued requests tagged with this fragment once it stops. onStart asks again for the
     * page it dropped.
     */
    @Override
    public void onStop() {

        super.onStop();
        // Volley calls neither listener for a cancelled request, so fetchingMore stays true for
        // onStart to see.
        RequestManager.getRequestQueue().cancelAll(this);
        stopped = true;
    }

    /**
     * The static list would otherwise keep this view and its activity alive.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        slv = null;
    }

    private Response.Listener<com.teltaria.models.Response<List<Notification>>> createGetNotifsCallback() {
        return new Response.Listener<com.teltaria.models.Response<List<Notification>>> () {

            @Override
            public void onResponse(com.teltaria.models.Response<List<Notification>> response) {
                if (response != null && response.getData() != null) {

                    List<Notification> notifs = response.getData();
                    nAdapter.add(notifs);
                    // Cleared here so that the next scroll can request the following page.
                    fetchingMore = false;

                    int size = notifs.size();
                    offset += size;
                    // A page shorter than NOTIF_BLOCK_SIZE is taken as the last one.
                    if (size < NetworkConfig.NOTIF_BLOCK_SIZE) finished = true;

                    // Any page that arrives hides the loading spinner.
                    loadingView.setVisibility(View.GONE);

                } else {
                    // With no data on the first page the adapter runs its empty check. finished
                    // then blocks the scroll listener, so fetchingMore is left as it is.
                    if (offset == 0) nAdapter.checkEmpty();
                    finished = true;
                }
            }
        };
    }
}
