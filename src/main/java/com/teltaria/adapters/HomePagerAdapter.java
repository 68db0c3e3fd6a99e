/*
 * Backs a ViewPager with ListView pages and titles that the caller builds. instantiateItem adds
 * the existing ListView at that position to the container and returns it as the page key, and
 * destroyItem removes it again. isViewFromObject matches a view to its key by identity. Both lists
 * are read by index, so titles needs at least as many entries as pages.
 */
package com.teltaria.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

/**
 * The home tabs: one ListView page per title.
 */
public class HomePagerAdapter extends PagerAdapter {
	private List<ListView> pages;
	private List<String> titles;

	public HomePagerAdapter(Context context, List<ListView> pages, List<String> titles) {
		this.pages = pages;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ListView page = pages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	public ListView getPage(int position) {
		return pages.get(position);
	}

	/**
	 * True when the page's list shows its first row at the very top, or has no rows.
	 */
	public boolean isAtTop(int position) {
		ListView page = pages.get(position);
		if (page.getChildCount() == 0)
			return true;
		// A first row scrolled partly under the top padding has a getTop below the padding, so the
		// list counts as not at the top.
		return page.getFirstVisiblePosition() == 0 && page.getChildAt(0).getTop() >= page.getPaddingTop();
	}
}
