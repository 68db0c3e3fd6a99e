/*
 * Shows resolved apps as cells, each a TextView with the app's icon drawn above its label, both
 * loaded through the PackageManager; a recycled view is reused when one is given, otherwise a new
 * TextView is made.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Share targets: each cell is the app's icon above its label. getItem gives the ResolveInfo.
 */
public class ShareAdapter extends ArrayAdapter<ResolveInfo> {

	public ShareAdapter(Activity activity, List<ResolveInfo> apps) {
		// Resource id 0 is passed because getView builds its own cells and never inflates a
		// layout.
		super(activity, 0, apps);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = convertView != null ? (TextView) convertView : new TextView(getContext());
		PackageManager pm = getContext().getPackageManager();
		ResolveInfo info = getItem(position);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		cell.setCompoundDrawablesWithIntrinsicBounds(null, info.loadIcon(pm), null, null);
		cell.setText(info.loadLabel(pm));
		return cell;
	}
}
