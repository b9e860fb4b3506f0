package com.dradavex.simplesalon.ui.common.thirdParty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradavex.simplesalon.ui.common.UITools;

/**
 * A ListView with a pull-to-refresh header. Pulling down while the list is at its top opens the
 * header; releasing past the threshold calls OnRefreshListener.onRefresh() once and keeps the
 * header open until onRefreshComplete(). The header is built in code, so it needs no resources.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    /**
     * The header follows the finger at half its speed.
     */
    private static final float PULL_RESISTANCE = 2.0f;

    private OnRefreshListener onRefreshListener;

    private LinearLayout headerView;
    private ProgressBar headerSpinner;
    private TextView headerLabel;

    private int state = STATE_IDLE;
    private int headerRefreshingHeight;
    private int touchSlop;

    // touch tracking
    private float downY;
    private float pullStartY;
    private boolean isPulling = false;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerRefreshingHeight = (int) UITools.convertDpToPixel(50.0f, context);

        // The header's content has a fixed height. The header shows only its bottom part while
        // pulled, by a top padding of (shown height - content height), which is negative until
        // the pull passes the content height.
        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        LinearLayout headerContent = new LinearLayout(context);
        headerContent.setOrientation(LinearLayout.HORIZONTAL);
        headerContent.setGravity(Gravity.CENTER);
        headerView.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerRefreshingHeight));
        int padding = (int) UITools.convertDpToPixel(12.0f, context);

        headerSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerSpinner.setIndeterminate(true);
        headerSpinner.setVisibility(GONE);
        headerContent.addView(headerSpinner);

        headerLabel = new TextView(context);
        headerLabel.setPadding(padding, 0, 0, 0);
        headerContent.addView(headerLabel);

        // The header is added before any adapter is set, which older platforms require.
        setHeaderHeight(0);
        addHeaderView(headerView, null, false);
        setHeaderDividersEnabled(false);
        updateHeader();
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Closes the header after a refresh has finished. Safe to call when no refresh is running.
     */
    public void onRefreshComplete() {
        state = STATE_IDLE;
        isPulling = false;
        setHeaderHeight(0);
        updateHeader();
    }

    private void setHeaderHeight(int height) {
        headerView.setPadding(0, Math.max(height, 0) - headerRefreshingHeight, 0, 0);
    }

    private void updateHeader() {
        switch (state) {
            case STATE_REFRESHING:
                headerSpinner.setVisibility(VISIBLE);
                headerLabel.setText("Refreshing...");
                break;
            case STATE_RELEASE_TO_REFRESH:
                headerSpinner.setVisibility(GONE);
                headerLabel.setText("Release to refresh");
                break;
            default:
                headerSpinner.setVisibility(GONE);
                headerLabel.setText("Pull to refresh");
                break;
        }
    }

    /**
     * True when the first row (the header) is showing at the top of the list.
     */
    private boolean isAtTop() {
        if (getFirstVisiblePosition() != 0) {
            return false;
        }
        return getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded here because a cell may take the down event before onTouchEvent sees it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            isPulling = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Take the gesture from the cells once it becomes a downward pull at the top.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && state != STATE_REFRESHING
                && isAtTop() && ev.getY() - downY > touchSlop) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (state == STATE_REFRESHING) {
                    break;
                }
                if (!isPulling && isAtTop() && ev.getY() - downY > touchSlop) {
                    isPulling = true;
                    pullStartY = ev.getY();
                    state = STATE_PULL_TO_REFRESH;
                }
                if (isPulling) {
                    float distance = (ev.getY() - pullStartY) / PULL_RESISTANCE;
                    if (distance < 0) {
                        // Pushed back up past the start: hand scrolling back to the list.
                        isPulling = false;
                        state = STATE_IDLE;
                        setHeaderHeight(0);
                        updateHeader();
                        break;
                    }
                    setHeaderHeight((int) distance);
                    int newState = distance >= headerRefreshingHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
                    if (newState != state) {
                        state = newState;
                        updateHeader();
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isPulling) {
                    isPulling = false;
                    if (state == STATE_RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        state = STATE_REFRESHING;
                        setHeaderHeight(headerRefreshingHeight);
                        updateHeader();
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh();
                        }
                    } else {
                        onRefreshComplete();
                    }

                    // The list still thinks a scroll is in progress, so let it end one.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
