/*
 * Lists contests as full-width banner rows with a title, prize text and a live days, hours,
 * minutes and seconds countdown to each contest's end. Each getView call inflates a fresh row and
 * starts a Countdown for it. One timer is kept per position, so the clock of the row that position
 * had before is stopped. Tapping a row logs a Contests event with the contest title and asks
 * ContestListActivity to show that contest's details.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.android.volley.toolbox.NetworkImageView;
import com.teltaria.models.Contest;
import com.teltaria.spotlight.BaseActivity;
import com.teltaria.spotlight.ContestListActivity;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.util.Countdown;
import com.teltaria.volleyhelper.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContestAdapter extends BaseAdapter{
    private static final String LOG_TAG = "ContestAdapter";
    private Context context;
    private List<Contest> contests;
    // The clock each position's row runs, stopped when the position gets a new row.
    private SparseArray<Countdown> countdowns;

    static class ContestHolder{
        NetworkImageView img;
        ImageView layer;
        TextView title;
        TextView prize;
        TextView days;
        TextView hours;
        TextView mins;
        TextView secs;
    }

    public ContestAdapter(Context context){
        this.context = context;
        this.contests = new ArrayList<Contest>();
        this.countdowns = new SparseArray<Countdown>();
    }

    @Override
    public int getCount() {
        return contests.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Contest contest = contests.get(position);

        // A new row is inflated on every call, and convertView is not reused.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View v = inflater.inflate(R.layout.lv_contests, null);

        NetworkImageView img = (NetworkImageView)v.findViewById(R.id.lv_contest_img);
        ImageView layer = (ImageView)v.findViewById(R.id.lv_contest_layer);
        TextView title = (TextView)v.findViewById(R.id.lv_contest_title);
        TextView prize = (TextView)v.findViewById(R.id.lv_contest_prize);
        TextView days = (TextView)v.findViewById(R.id.lv_contest_days);
        TextView hours = (TextView)v.findViewById(R.id.lv_contest_hours);
        TextView mins = (TextView)v.findViewById(R.id.lv_contest_minutes);
        TextView secs = (TextView)v.findViewById(R.id.lv_contest_seconds);

        // The banner and its overlay span the screen width and are 40 percent of it in height, for
        // example 1080 pixels wide by 432 high.
        img.getLayoutParams().height = (int)(SpotlightApp.width * 0.4F);
        img.getLayoutParams().width = SpotlightApp.width;
        layer.getLayoutParams().height = (int)(SpotlightApp.width * 0.4F);
        layer.getLayoutParams().width = SpotlightApp.width;

        title.setText(contest.getTitle());
        prize.setText(contest.getPrizeText());
        img.setImageUrl(contest.getImg(), ImageCacheManager.getInstance().getImageLoader());

        // Set up countdown
        if (countdowns.get(position) != null) countdowns.get(position).cancel();
        // The end time and the current time are both compared in seconds; an ended contest shows
        // zeros and gets no timer.
        int end = contest.getEnds();
        long currTime = System.currentTimeMillis() / 1000;
        if(end < currTime) {
            days.setText(Integer.toString(0));
            hours.setText(Integer.toString(0));
            mins.setText(Integer.toString(0));
            secs.setText(Integer.toString(0));
        }
        else {
            // Seconds left are converted to milliseconds for a one-second tick; for example, an
            // end of 1000 with the time at 940 gives 60000.
            long timeLeft = (end - currTime) * 1000; // in millis
            Countdown countdown = new Countdown(timeLeft, 1000, days, hours, mins, secs);
            countdown.start();
            countdowns.put(position, countdown);
        }

        v.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("Selected", contest.getTitle());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Logs the selection through BaseActivity.mp before the context, which must be a
                // ContestListActivity, opens the detail.
                BaseActivity.mp.track("Contests", obj);
                ((ContestListActivity)context).displayContestDetail(contest);
            }
        });

        return v;
    }

    /**
     * Appends to the adapter's own list and refreshes.
     */
    public void addAll(List<Contest> contests){
        this.contests.addAll(contests);
        notifyDataSetChanged();
    }

    public void clear() {
        this.contests.clear();
        notifyDataSetChanged();
    }
}
