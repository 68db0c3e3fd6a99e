// Stand-in for the android-swipelistview library, which is not served: a ListView whose rows are
// dragged sideways and dismissed; only the members this app calls.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_ACTION_DISMISS = 1;
    public static final int SWIPE_ACTION_NONE = 3;

    private static SwipeScrollListener customListener;

    private BaseSwipeListViewListener listener = new BaseSwipeListViewListener();
    private int swipeMode = SWIPE_MODE_NONE;
    private int actionLeft = SWIPE_ACTION_NONE;
    private int actionRight = SWIPE_ACTION_NONE;
    private final int touchSlop;
    private final int minFling;
    private VelocityTracker velocity;
    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private View swipeRow;
    private boolean swiping;

    /**
     * Only the View attributes in attrs reach super here, so swiping starts off, with both actions
     * set to none, until the setters are called. The library also reads its swipe mode and swipe
     * actions from these XML attributes.
     */
    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFling = config.getScaledMinimumFlingVelocity();
        setOnItemClickListener((parent, view, position, id) -> listener.onClickFrontView(position));
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (customListener != null) customListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (customListener != null) customListener.onScroll(view, first, visible, total);
            }
        });
    }

    /** The scroll listener of every SwipeListView. */
    public static void attachCustomListener(SwipeScrollListener scrollListener) {
        customListener = scrollListener;
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setSwipeActionLeft(int action) {
        actionLeft = action;
    }

    public void setSwipeActionRight(int action) {
        actionRight = action;
    }

    /** The adapter has bound convertView to position: a drag on the row it showed before ends. */
    public void recycle(View convertView, int position) {
        if (swiping && convertView == swipeRow && position != downPosition) swiping = false;
    }

    public void closeAnimate(final int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) return;
        final boolean right = row.getTranslationX() > 0;
        listener.onStartClose(position, right);
        row.animate().translationX(0).withEndAction(() -> listener.onClosed(position, right));
    }

    /** Moves the row at position out of the list, as a swipe past the threshold does, and reports it. */
    public void dismiss(int position) {
        // The row jumps out of place and onDismiss is called at once, with no animation. The
        // library slides the row away and collapses it before it reports the dismissal.
        View row = getChildAt(position - getFirstVisiblePosition());
        float x = row != null && row.getTranslationX() < 0 ? -getWidth() : getWidth();
        if (row != null) row.setTranslationX(x);
        listener.onMove(position, x);
        listener.onDismiss(new int[] {position});
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || super.onTouchEvent(ev);
    }

    /** Follows a sideways drag on a row; true while the drag is a swipe. */
    private boolean track(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (velocity == null) velocity = VelocityTracker.obtain();
            velocity.clear();
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
            swiping = false;
        }
        if (velocity != null) velocity.addMovement(ev);
        float dx = ev.getX() - downX;
        if (action == MotionEvent.ACTION_MOVE && !swiping && downPosition != INVALID_POSITION
                && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            int mode = listener.onChangeSwipeMode(downPosition);
            if ((mode == SWIPE_MODE_DEFAULT ? swipeMode : mode) == SWIPE_MODE_BOTH) {
                swiping = true;
                swipeRow = getChildAt(downPosition - getFirstVisiblePosition());
                listener.onStartOpen(downPosition, dx > 0 ? actionRight : actionLeft, dx > 0);
                requestDisallowInterceptTouchEvent(true);
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
        }
        if (!swiping) return false;
        if (action == MotionEvent.ACTION_MOVE) {
            swipeRow.setTranslationX(dx);
            listener.onMove(downPosition, dx);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swiping = false;
            velocity.computeCurrentVelocity(1000);
            float vx = velocity.getXVelocity();
            boolean fling = Math.abs(vx) >= minFling && Math.abs(vx) > 2 * Math.abs(velocity.getYVelocity())
                    && vx * dx > 0;
            boolean past = Math.abs(dx) > getWidth() / 2 || fling;
            if (action == MotionEvent.ACTION_UP && past
                    && (dx > 0 ? actionRight : actionLeft) == SWIPE_ACTION_DISMISS) {
                dismiss(downPosition);
            } else {
                // Every swipe that does not dismiss slides back closed. With the library's reveal
                // action, the row would stay open instead.
                closeAnimate(downPosition);
            }
        }
        return true;
    }
}
