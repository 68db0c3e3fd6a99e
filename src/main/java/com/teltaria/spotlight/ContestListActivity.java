/*
 * Lists contests fetched from ContestManager, supports pull-to-refresh, and shows a
 * LeaderboardFragment over the list for a chosen contest. The list is fetched in onCreate and
 * again on each refresh; the success or error listener hides the progress bar and ends the
 * refresh. showingFragment records whether a leaderboard is up, so a back press (hardware or
 * action bar) first pops the fragment and restores the list and title, and only then leaves the
 * screen.
 */
package com.teltaria.spotlight;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltaria.adapters.ContestAdapter;
import com.teltaria.fragments.LeaderboardFragment;
import com.teltaria.models.Contest;
import com.teltaria.networking.ContestManager;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ContestListActivity extends BaseActivity implements OnRefreshListener{

	private ListView lv;
	private ProgressBar progress;
	private ContestAdapter adapter;
	private static final String LOG_TAG = "ContestList";
	private boolean showingFragment;
	private PullToRefreshLayout pullRefresh; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contests);
		
		lv = (ListView)findViewById(R.id.contests_lv);
		progress = (ProgressBar)findViewById(R.id.contests_progress);	
		pullRefresh = (PullToRefreshLayout)findViewById(R.id.contests_ptr);
		
		super.abTitle.setText("C o n t e s t s");
		super.useBackButton();
		super.hideNotifications();
		
		adapter = new ContestAdapter(this);
		
		lv.setAdapter(adapter);
		
		ActionBarPullToRefresh.from(this).allChildrenArePullable().listener(this).setup(pullRefresh);
		
		ContestManager.getAllContests(createGetContestsCallback(), createErrorListener());


	}
	public void displayContestDetail(Contest contestData) {
		super.abTitle.setText("L e a d e r b o a r d");
		LeaderboardFragment frag = LeaderboardFragment.newInstance(contestData);
		// Adding to the back stack lets onBackPressed remove the fragment with popBackStack. The
		// list is hidden, not removed, so it can be shown again without refetching.
		getFragmentManager().beginTransaction().add(R.id.contests_fragment_container, frag).show(frag).addToBackStack(null).commit();
		lv.setVisibility(View.GONE);
		showingFragment = true;
	}
	@Override
	public void onRefreshStarted(View view) {
		lv.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		// Rows are cleared before refetching so the response's addAll does not append duplicates.
		adapter.clear();
		ContestManager.getAllContests(createGetContestsCallback(), createErrorListener());
	}
	@Override
	public void onBackPressed() {
		if(showingFragment) {
			getFragmentManager().popBackStack();
			lv.setVisibility(View.VISIBLE);
			super.abTitle.setText("C o n t e s t s");
			showingFragment = false;
		}
		else 
			super.onBackPressed();
	}
	@Override
	public void onActionBackPressed(View v) {
		onBackPressed();
	}
	    
    private Response.Listener<com.teltaria.models.Response<List<Contest>>> createGetContestsCallback() {
    	return new Response.Listener<com.teltaria.models.Response<List<Contest>>>() {
			@Override
			public void onResponse(com.teltaria.models.Response<List<Contest>> response) {
				List<Contest> contests = response.getData();
				adapter.addAll(contests);
				progress.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);  
				// Ends the pull indicator; the error listener does the same, so a refresh never
				// stays spinning.
				pullRefresh.setRefreshComplete();
			}    	};
    }
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				progress.setVisibility(View.GONE);
				pullRefresh.setRefreshComplete();
				Toast.makeText(ContestListActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
			}
		};
	}

}
