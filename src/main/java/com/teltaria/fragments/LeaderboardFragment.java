/*
 * Shows one contest's leaderboard as a list. Its header carries the contest image, title, prize, a
 * live countdown to the end time and an invite button. The contest arrives in the arguments set by
 * newInstance and is read in onCreate, so onCreateView can rely on it. Rows arrive in pages from
 * ContestManager: offset counts rows already shown, fetchingMore blocks overlapping requests, and
 * finished stops paging once a short page arrives. A pull-to-refresh and the end of the countdown
 * both clear the list and reload from offset zero, and every leaders request shares one success
 * callback and one error listener that put the list back on screen.
 */
package com.teltaria.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.teltaria.adapters.LeaderboardAdapter;
import com.teltaria.models.Contest;
import com.teltaria.models.LeaderboardItem;
import com.teltaria.networking.ContestManager;
import com.teltaria.networking.MiscManager;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.spotlight.ContactsActivity;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.util.Countdown;
import com.teltaria.util.TextHelper;
import com.teltaria.volleyhelper.ImageCacheManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class LeaderboardFragment extends Fragment implements OnRefreshListener, View.OnClickListener, Countdown.CountdownFinish {


    private static final String LOG_TAG = "LeaderboardFragment";

    private PullToRefreshLayout  pullRefresh;
    private ListView lv;
    private LeaderboardAdapter adapter;
    private ProgressBar progress;
    private View lvHeader;

    private Dialog inviteDialog;

    /**
     * Read from the fragment arguments in onCreate; every view method afterwards assumes it is
     * non-null.
     */
    private Contest contest;
    /**
     * True while a leaders page is in flight, so the scroll listener does not request the same
     * offset twice.
     */
    private boolean fetchingMore;
    /**
     * Set when a page comes back shorter than the block size or empty; cleared only by a reload
     * from offset zero.
     */
    private boolean finished;
    /**
     * Number of rows already added, sent as the start of the next page; for example, 20 shown and
     * 7 returned makes it 27.
     */
    private int offset;
    /**
     * Held so that setDates and onDestroyView can cancel a running countdown before it writes to
     * old views.
     */
    private Countdown countdown;

    //Views for the header and the invite dialog
    private TextView tvInviteLink;
    private TextView tvContestInfo;
    private TextView tvDays;
    private TextView tvHours;
    private TextView tvMinutes;
    private TextView tvSeconds;
    private TextView tvPrize;

    /**
     * Use this rather than the empty constructor: the contest travels as a parcel under
     * CONTEST_PARCEL, which the system keeps when it recreates the fragment, and onCreate reads it
     * back.
     */
    public static LeaderboardFragment newInstance(Contest contest) {
        LeaderboardFragment frag = new LeaderboardFragment();
        Bundle args = new Bundle();
        args.putParcelable("CONTEST_PARCEL", contest);
        frag.setArguments(args);
        return frag;
    }


    public LeaderboardFragment() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Requires the arguments set by newInstance; a fragment built any other way has none here.
        contest = getArguments().getParcelable("CONTEST_PARCEL");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        lv = (ListView) v.findViewById(R.id.frag_lb_list);
        progress = (ProgressBar) v.findViewById(R.id.frag_lb_progress);

        pullRefresh = (PullToRefreshLayout) v.findViewById(R.id.frag_lb_ptr);

        // The adapter is given the contest and its right-hand header as the point type, so the
        // rows use the contest's own label.
        adapter = new LeaderboardAdapter(getActivity(), R.layout.lv_leader_item, contest);
        adapter.setPointType(contest.getRightHeader());

        // Inflated without a parent so that it can be handed to the list as a header view.
        lvHeader = inflater.inflate(R.layout.header_leaderboard, null);
        NetworkImageView headerImg = (NetworkImageView) lvHeader.findViewById(R.id.header_contest_img);
        ImageView headerOverlay = (ImageView) lvHeader.findViewById(R.id.header_contest_overlay);
        tvContestInfo = (TextView) lvHeader.findViewById(R.id.header_contest_info);

        tvDays = (TextView) lvHeader.findViewById(R.id.header_contest_days);
        tvHours = (TextView) lvHeader.findViewById(R.id.header_contest_hours);
        tvMinutes = (TextView) lvHeader.findViewById(R.id.header_contest_minutes);
        tvSeconds = (TextView) lvHeader.findViewById(R.id.header_contest_seconds);


        tvPrize = (TextView) lvHeader.findViewById(R.id.header_contest_prize);
        LinearLayout inviteContainer = (LinearLayout) lvHeader.findViewById(R.id.header_invite_container);
        inviteContainer.setOnClickListener(this);

        // The banner keeps a 0.4 height-to-width ratio across the full screen width, so a width of
        // 1080 px gives a height of 432 px. The overlay gets the same size so it covers the image
        // exactly.
        headerImg.getLayoutParams().height =  (int) ( SpotlightApp.width *.4f);
        headerImg.getLayoutParams().width = SpotlightApp.width;

        headerOverlay.getLayoutParams().height =  (int) ( SpotlightApp.width *.4f);
        headerOverlay.getLayoutParams().width  = SpotlightApp.width;

        headerImg.setImageUrl(contest.getImg(), ImageCacheManager.getInstance().getImageLoader());

        // The header is added before setAdapter, because older ListView versions accept headers
        // only before an adapter is set.
        lv.addHeaderView(lvHeader);
        lv.setAdapter(adapter);

        // Every child of the layout can start the pull, and onRefreshStarted receives it.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(pullRefresh);

        // Runs last because it fills the header views found above and may start a request whose
        // callback uses adapter, lv and progress.
        insertContestData(contest);
        
        return v;
    }

    /**
     * Fills the header and loads the rows. Rows already carried by the contest are shown at once
     * and set offset; otherwise the first page is fetched and the spinner stays until the
     * callback.
     */
    private void insertContestData (Contest contest) {

        setDates(contest.getEnds());
        tvPrize.setText(contest.getPrizeText());

        // A title with a hash sign goes through TextHelper into HTML, and LinkMovementMethod makes
        // any links in that HTML respond to taps. A plain title is set as it is.
        if (contest.getTitle().contains("#")) {
            tvContestInfo.setMovementMethod(LinkMovementMethod.getInstance());
            tvContestInfo.setText(Html.fromHtml(TextHelper.searchAndInsertTags(contest.getTitle())));
        } else {
            tvContestInfo.setText(contest.getTitle());
        }

        List<LeaderboardItem> leaders = contest.getLeaders();
        int size = leaders.size();
        if (size == 0) {
            ContestManager.getLeaders(contest.getId(), 0, createGetLeadersCallback(), createErrorListener());
            // Set so that a scroll before the first page arrives does not ask for offset zero
            // again.
            fetchingMore = true;
        } else {
            adapter.addLeaders(leaders);
            offset = size;
            lv.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }

        // Attached in both branches, so paging works whether the rows came with the contest or
        // from the first request.
        lv.setOnScrollListener(new ScrollListener());

    }

    /**
     * end is in Unix seconds. It is compared with the current time in seconds and turned into
     * milliseconds for Countdown, which ticks every 1000 ms; an end 90 s away gives 90000 ms. An
     * end already past shows zeros and starts no countdown, so onCountdownFinish never runs for
     * it.
     */
    private void setDates(int end) {
        // Cancels any earlier countdown so that two never write to the same fields.
        if (countdown != null) countdown.cancel();

        long currTime = System.currentTimeMillis() / 1000L;
        if (end < currTime) {
            tvDays.setText(Integer.toString(0));
            tvHours.setText(Integer.toString(0));
            tvMinutes.setText(Integer.toString(0));
            tvSeconds.setText(Integer.toString(0));
        } else {
            long timeLeft = (end - currTime);
            timeLeft *= 1000;
            countdown = new Countdown(timeLeft, 1000, tvDays, tvHours, tvMinutes, tvSeconds);
            countdown.setInterface(this);
            countdown.start();
        }

    }

    /**
     * The countdown writes to this view's header, so it stops with the view. onCreateView starts
     * a new one.
     */
    @Override
    public void onDestroyView() {
        if (countdown != null) countdown.cancel();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.header_invite_container) {
            showInviteOptions();
        }
    }

    /**
     * The dialog is built and wired on the first call and reused after that, so the listeners
     * below are attached only once.
     */
    public void showInviteOptions() {
        if (inviteDialog == null) {
            inviteDialog = new Dialog(getActivity());
            inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            inviteDialog.setContentView(R.layout.dialog_invite);

            // Full screen width with a two-thirds height, for example 1080 by 720 px.
            inviteDialog.getWindow().setLayout(SpotlightApp.width, (int) (SpotlightApp.width * 0.6666667f));

            TextView tvContacts = (TextView) inviteDialog.findViewById(R.id.dialog_invite_contacts);
            tvContacts.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ContactsActivity.class);
                    startActivity(intent);
                    // Dismissed after launching contacts, so the dialog is closed when the user
                    // comes back.
                    inviteDialog.dismiss();
                }
            });

            tvInviteLink = (TextView) inviteDialog.findViewById(R.id.dialog_invite_link);
            tvInviteLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The request is sent before the placeholder text is set. Volley delivers its
                    // callback on the main thread after this handler returns, and that callback
                    // restores the label.
                    MiscManager.getInviteLink(createGetInviteLinkCallback(), createErrorListener(), getActivity());
                    tvInviteLink.setText("Generating invite link...");

                }
            });
        }

        inviteDialog.show();
    }

    /**
     * Runs when the user pulls. Clearing the adapter and resetting offset and finished starts
     * paging over from the first row, and the response ends the refresh through
     * setRefreshFinished.
     */
    public void onRefreshStarted(View view) {
        lv.setVisibility(View.GONE);
        adapter.clear();
        ContestManager.getLeaders(contest.getId(), 0, createGetLeadersCallback(), createErrorListener());
        offset = 0;
        finished = false;
    }

    /**
     * Called from both branches of the leaders callback: it unblocks paging, stops the pull
     * indicator and shows the list in place of the spinner.
     */
    public void setRefreshFinished() {
        fetchingMore = false;
        pullRefresh.setRefreshComplete();
        adapter.notifyDataSetChanged();
        lv.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);

    }

    /**
     * Called by Countdown when the contest time runs out. It reloads the board from zero as a pull
     * would, and setRefreshing shows the pull indicator because no gesture started it.
     */
    @Override
    public void onCountdownFinish() {
        lv.setVisibility(View.GONE);
        pullRefresh.setRefreshing(true);

        adapter.clear();
        ContestManager.getLeaders(contest.getId(), 0, createGetLeadersCallback(), createErrorListener());
        offset = 0;
        finished = false;

    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Requests the next page once the last entry is on screen. The count includes the
            // header view, so at least 10 entries, header included, must be present before paging
            // starts.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount >= 10 && !finished && !fetchingMore) {
                fetchingMore = true;
                ContestManager.getLeaders(contest.getId(), offset, createGetLeadersCallback(), createErrorListener());
            }
        }
    }

    /**
     * Each call builds a fresh listener, but every one of them updates the same fragment fields.
     */
    private Response.Listener<com.teltaria.models.Response<List<LeaderboardItem>>> createGetLeadersCallback() {
        return new Response.Listener<com.teltaria.models.Response<List<LeaderboardItem>>>() {

            @Override
            public void onResponse(com.teltaria.models.Response<List<LeaderboardItem>> response) {
                if (response != null && response.getData() != null) {
                    List<LeaderboardItem> leaders = response.getData();
                    int size = leaders.size();
                    // A page shorter than LEADER_BLOCK_SIZE is taken as the last one, so paging
                    // stops after it.
                    if (size < NetworkConfig.LEADER_BLOCK_SIZE) finished = true;
                    adapter.addLeaders(leaders);
                    offset += leaders.size();
                    setRefreshFinished();
                } else {
                    setRefreshFinished();
                    finished = true;
                }

            }
        };
    }

    private Response.Listener<JSONObject> createGetInviteLinkCallback() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i(LOG_TAG, "GENERATED SHARE LINK RESPONSE: " + response.toString());
                // The fragment may be detached by the time the link arrives.
                if (getActivity() == null) return;
                try {
                    // Expects the body to hold a data object with invite_link. Otherwise the
                    // JSONException is only printed and the label keeps its placeholder text.
                    JSONObject data = response.getJSONObject("data");
                    String inviteLink = data.getString("invite_link");
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip = ClipData.newPlainText("invite link", inviteLink);
                    clipboard.setPrimaryClip(clip);

                    tvInviteLink.setText("Generate link to share");

                    Toast.makeText(getActivity(), "Link has been copied to your clipboard", Toast.LENGTH_SHORT).show();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Keeps the latest link under INVITE_LINK in the default preferences; apply
                    // writes it in the background.
                    prefs.edit().putString("INVITE_LINK", inviteLink).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }



    /**
     * This listener is shared by the leaders and invite-link requests. It toasts, clears
     * fetchingMore so that a later scroll can retry, and ends a refresh, showing the list again.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The fragment may be detached by the time the request fails.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
                }
                fetchingMore = false;
                pullRefresh.setRefreshComplete();
                lv.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }
        };
    }
}
