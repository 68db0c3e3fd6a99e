// Stand-in for the android-swipelistview library, which is not served: the scroll listener that
// SwipeListView.attachCustomListener takes; subclasses give onScroll.
package com.fortysevendeg.swipelistview;

import android.widget.AbsListView;

public abstract class SwipeScrollListener implements AbsListView.OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
