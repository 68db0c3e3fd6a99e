/*
 * Builds each intro page in code when it is requested. instantiateItem makes a centered vertical
 * LinearLayout holding a large title and a medium line taken from the same index of the two
 * parallel arrays. It adds the layout to the container and returns it as the page key, and
 * destroyItem removes it again. The page count comes from TITLES, so LINES must have at least as
 * many entries.
 */
package com.teltaria.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The intro pages, each a title and one line, built in code.
 */
public class IntroPagerAdapter extends PagerAdapter {
	private static final String[] TITLES = {"Share your posts", "Step into the spotlight",
			"Follow people", "Get started"};
	private static final String[] LINES = {
			"Write a post, add a photo and share it with everyone.",
			"Enter contests and climb the leaderboard to reach the spotlight.",
			"Follow the people you like and see their posts first.",
			"Try the app now, or log in or register below."};
	private Context context;

	public IntroPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER);
		// Converts 24 dp to pixels. At density 2.0 this is 48 px, and at density 1.33 it is 31.92,
		// which the cast truncates to 31.
		int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
		page.setPadding(pad, pad, pad, pad);
		page.addView(text(TITLES[position], android.R.style.TextAppearance_Large));
		page.addView(text(LINES[position], android.R.style.TextAppearance_Medium));
		container.addView(page);
		return page;
	}

	private TextView text(String s, int appearance) {
		TextView tv = new TextView(context);
		tv.setTextAppearance(context, appearance);
		tv.setGravity(Gravity.CENTER);
		tv.setText(s);
		return tv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
