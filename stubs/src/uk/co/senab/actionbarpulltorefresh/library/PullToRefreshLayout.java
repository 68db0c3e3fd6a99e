// Stand-in for the ActionBar-PullToRefresh library, which is not served: support's
// SwipeRefreshLayout does the work. It holds one child, the pullable view.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshLayout extends SwipeRefreshLayout {
    private float touchX, touchY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        touchX = ev.getX();
        touchY = ev.getY();
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * A child of delegateClass may be pulled only when the delegate says it is ready. The listener
     * type is qualified because the inherited SwipeRefreshLayout.OnRefreshListener hides its name.
     */
    void setup(final uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener listener,
            final Class<?> delegateClass, final ViewDelegate delegate) {
        setOnRefreshListener(() -> listener.onRefreshStarted(this));
        if (delegate != null) {
            setOnChildScrollUpCallback((parent, child) -> delegateClass.isInstance(child)
                    ? !delegate.isReadyForPull(child, touchX, touchY)
                    : child != null && child.canScrollVertically(-1));
        }
    }
}
