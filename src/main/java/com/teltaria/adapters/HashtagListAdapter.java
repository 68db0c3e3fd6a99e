/*
 * Lists hashtags with a #-prefixed name and a post count, and filters them by prefix for
 * autocomplete. Shown rows live in the base ArrayAdapter's list, while items holds a separate copy
 * of the last full suggestion set, which addHashtagSuggestions replaces and the filter searches.
 * performFiltering runs off the UI thread and keeps tags whose names start with the typed text,
 * ignoring case. publishResults then swaps the shown rows on the UI thread. When the app's current
 * activity is a SearchActivity, tapping a row hands the tag's id, name and frequency to it.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import co.vuid.spotlight.R;

import com.teltaria.models.Hashtag;
import com.teltaria.spotlight.SearchActivity;
import com.teltaria.spotlight.SpotlightApp;

import java.util.ArrayList;
import java.util.Locale;

public class HashtagListAdapter extends ArrayAdapter<Hashtag> {
	
	private Context context;

	ArrayList<Hashtag> suggestions;
	// Replaced, never changed in place, so the filter's thread can walk the list it read.
	volatile ArrayList<Hashtag> items;

	public HashtagListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		this.suggestions = new ArrayList<Hashtag>();
		this.items = new ArrayList<Hashtag>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View v = convertView;
		if(v == null) {
			LayoutInflater vi = ((Activity)getContext()).getLayoutInflater();
			v = vi.inflate(R.layout.lv_hashtag_item, null);
		}
		
		if(getCount() > 0) {
			final Hashtag hashtag = getItem(position);
			Activity a = SpotlightApp.getActivity();
			// The check uses the activity SpotlightApp reports, while the listener later casts the
			// adapter's own context to SearchActivity.
			if(a instanceof SearchActivity) {
				v.setOnClickListener(new HashtagSearchItemListener(hashtag));
			}
				if(hashtag != null) {
					TextView tvHashtag = (TextView)v.findViewById(R.id.hashtag_name);
					TextView tvFrequency = (TextView)v.findViewById(R.id.hashtag_frequency);

					if(tvHashtag != null) {
						tvHashtag.setText("#" + hashtag.getHashtag());
					}
					if(tvFrequency != null) {
						Integer freq = hashtag.getFrequency();
						// Singular only for exactly 1: 1 gives "1 post", while 0 or 5 give "0
						// posts" and "5 posts".
						String freqText = (freq == 1) ? " post" : " posts";
						tvFrequency.setText(freq.toString() + freqText);
					}
				}
	    }
	    return v;
	}
	
	/**
	 * Replaces both the shown rows and the filter's source. items is a new copy, so later changes
	 * to htags don't reach the filter.
	 */
	public void addHashtagSuggestions(ArrayList<Hashtag> htags) {
		clear();
		addAll(htags);
		items = new ArrayList<Hashtag>(htags);
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the shown rows only. items is left as it was, so the filter won't find these
	 * tags.
	 */
	public void addHashtags(ArrayList<Hashtag> htags) {
		addAll(htags);
		notifyDataSetChanged();
	}
	
	public void clearHashtags() {
		// Clears the shown rows but not items, so a later filter pass can bring back matches from
		// the last suggestion set.
		clear();
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		return hashtagFilter;
	}

	Filter hashtagFilter = new Filter() {

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return ((Hashtag) resultValue).getHashtag();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results;
			if (constraint != null) {
				// A new list each pass, so the one the UI thread is still publishing stays as it was.
				ArrayList<Hashtag> suggestions = new ArrayList<Hashtag>();
				for (Hashtag htag : items) {
					// Tag names are lowercased with Locale.US and the typed text with the default
					// locale. For example, "su" matches "Sunset".
					if (htag.getHashtag().toLowerCase(Locale.US)
							.startsWith(constraint.toString().toLowerCase())) 
					{
						suggestions.add(htag);
					}
				}
				results = new FilterResults();
				results.values = suggestions;
				results.count = suggestions.size();
				return results;
			} else {
				// A null constraint gives empty results with count 0, which publishResults
				// ignores.
				return new FilterResults();
			}
		}

		@Override
		protected void publishResults(CharSequence constaint, FilterResults results) {
			ArrayList<Hashtag> filteredList = (ArrayList<Hashtag>) results.values;

			// When nothing matches, the shown rows stay as they were rather than being emptied.
			if (results != null && results.count > 0) {
				clear();
				for (Hashtag h : filteredList) {
					add(h);
				}
				notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Binds one hashtag to a row tap. The cast needs the adapter's context to be a SearchActivity.
	 */
	private class HashtagSearchItemListener implements OnClickListener {
		private final Hashtag item;		

		private HashtagSearchItemListener(Hashtag hItem) {
			this.item = hItem;
		}
		@Override
		public void onClick(View v) {
			((SearchActivity)context).showHashtagSearchList(item.getId(), item.getHashtag(), item.getFrequency());
		}
	}
}
