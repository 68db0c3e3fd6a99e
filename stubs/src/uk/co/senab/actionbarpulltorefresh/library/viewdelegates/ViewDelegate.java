// Stand-in for the ActionBar-PullToRefresh library, which is not served: only the members this app calls.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {
    boolean isReadyForPull(View view, float x, float y);
}
