package com.teltaria.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Navigation drawer rows: each title with its icon on the left. Clicks are handled by
 * BaseActivity.
 */
public class NavDrawerAdapter extends ArrayAdapter<String> {
	private int[] icons;

	public NavDrawerAdapter(Activity activity, String[] titles, int[] icons) {
		super(activity, android.R.layout.simple_list_item_1, titles);
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
		row.setCompoundDrawablePadding(row.getPaddingLeft());
		return row;
	}
}
