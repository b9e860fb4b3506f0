/*
 * Stand-in for the modified com.handmark pull-to-refresh library, which can't be had. Written for
 * this app's calls only (AppointmentsFragment), not from the published library.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Pull-to-refresh around a HorizontalScrollView. Children given in XML go into the scroll view.
 * The delegate decides when a pull may start and whether the content may scroll sideways.
 */
public class PullToRefreshHorizontalScrollView extends PullToRefreshBase<HorizontalScrollView> {

    public interface PullToRefreshDelegate {
        boolean isReadyForRefresh();

        boolean isHorizontalScrollAllowed();
    }

    private PullToRefreshDelegate pullToRefreshDelegate;

    public PullToRefreshHorizontalScrollView(Context context) {
        super(context);
    }

    public PullToRefreshHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullToRefreshDelegate(PullToRefreshDelegate delegate) {
        this.pullToRefreshDelegate = delegate;
    }

    @Override
    protected HorizontalScrollView createRefreshableView(Context context, AttributeSet attrs) {
        // While sideways scrolling is not allowed, touches pass through to the content and
        // scrollTo still works.
        return new HorizontalScrollView(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return isHorizontalScrollAllowed() && super.onInterceptTouchEvent(event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return isHorizontalScrollAllowed() && super.onTouchEvent(event);
            }

            @Override
            public boolean canScrollHorizontally(int direction) {
                return isHorizontalScrollAllowed() && super.canScrollHorizontally(direction);
            }
        };
    }

    private boolean isHorizontalScrollAllowed() {
        return pullToRefreshDelegate == null || pullToRefreshDelegate.isHorizontalScrollAllowed();
    }

    @Override
    protected boolean isReadyForPull() {
        if (pullToRefreshDelegate != null) {
            return pullToRefreshDelegate.isReadyForRefresh();
        }
        return super.isReadyForPull();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        getRefreshableView().addView(child, index, params);
    }
}
