package com.teltaria.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import co.vuid.spotlight.R;

import com.teltaria.models.Contest;

/**
 * Inflates the contest detail layout and holds its list and progress bar. contest comes from the
 * arguments the constructor sets, so a fragment the system recreates has it too.
 */
public class ContestDetailFragment extends Fragment {

    private ListView lv;
    private ProgressBar progressBar;
    private Contest contest;

    public ContestDetailFragment() {
    }

    public ContestDetailFragment(Contest contest) {
        Bundle args = new Bundle();
        args.putParcelable("CONTEST_PARCEL", contest);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contest = getArguments().getParcelable("CONTEST_PARCEL");
        View v = inflater.inflate(R.layout.fragment_contest_detail, container, false);
        lv = (ListView) v.findViewById(R.id.contest_detail_lv);
        progressBar = (ProgressBar) v.findViewById(R.id.contest_detail_progress);

        return v;
    }
}
