/*
 * Stand-in for the modified com.handmark pull-to-refresh library, which can't be had. Written for
 * this app's calls only (AppointmentsFragment, EditClientFilesFragment), not from the published
 * library. It needs no resources: its header is built in code.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps a view T under a header. A downward pull that starts while the wrapped view is at its
 * start opens the header; released past the header's height it calls the OnRefreshListener once
 * and keeps the header open until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The header follows the finger at half its speed.
     */
    private static final float FRICTION = 2.0f;

    private T refreshableView;
    private LinearLayout headerView;
    private ProgressBar headerSpinner;
    private TextView headerLabel;
    private int refreshingHeight;
    private int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean isRefreshing;
    private boolean isBeingDragged;
    private float initialX;
    private float initialY;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshingHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());

        headerView = new LinearLayout(context);
        headerView.setOrientation(HORIZONTAL);
        headerView.setGravity(Gravity.CENTER);
        headerSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerSpinner.setIndeterminate(true);
        headerSpinner.setVisibility(View.GONE);
        headerView.addView(headerSpinner);
        headerLabel = new TextView(context);
        headerLabel.setPadding(refreshingHeight / 4, 0, 0, 0);
        headerView.addView(headerLabel);
        // super.addView: subclasses may send addView to the wrapped view.
        super.addView(headerView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        refreshableView = createRefreshableView(context, attrs);
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Closes the header after a refresh.
     */
    public void onRefreshComplete() {
        isRefreshing = false;
        isBeingDragged = false;
        headerSpinner.setVisibility(View.GONE);
        setHeaderHeight(0);
    }

    /**
     * Whether a pull may start now. By default, when the wrapped view cannot scroll further up.
     */
    protected boolean isReadyForPull() {
        return !refreshableView.canScrollVertically(-1);
    }

    private boolean isPullAllowed() {
        return mode == Mode.PULL_FROM_START && !isRefreshing;
    }

    /**
     * Starts a pull once the finger has moved down more than the touch slop, and more down than
     * sideways, from where it went down.
     */
    private boolean checkPullStart(MotionEvent event) {
        float dy = event.getY() - initialY;
        float dx = Math.abs(event.getX() - initialX);
        if (dy > touchSlop && dy > dx && isReadyForPull()) {
            isBeingDragged = true;
        }
        return isBeingDragged;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullAllowed()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isBeingDragged = false;
                initialX = event.getX();
                initialY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged) {
                    checkPullStart(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                break;
        }
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPullAllowed()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only reached when no child took the touch.
                isBeingDragged = false;
                initialX = event.getX();
                initialY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isBeingDragged || checkPullStart(event)) {
                    int pull = (int) (Math.max(0, event.getY() - initialY) / FRICTION);
                    setHeaderHeight(pull);
                    headerLabel.setText(pull >= refreshingHeight ? "Release to refresh" : "Pull to refresh");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                            headerView.getLayoutParams().height >= refreshingHeight) {
                        startRefreshing();
                    } else {
                        setHeaderHeight(0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void startRefreshing() {
        isRefreshing = true;
        setHeaderHeight(refreshingHeight);
        headerSpinner.setVisibility(View.VISIBLE);
        headerLabel.setText("Loading...");
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.height = height;
        headerView.setLayoutParams(params);
    }
}
