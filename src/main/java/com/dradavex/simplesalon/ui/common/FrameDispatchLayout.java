/*
 * A FrameLayout that can redirect all of its touch input to another layout. Once a peer is set,
 * every touch event goes to the peer and is reported as handled, so this layout's own children
 * receive none; with no peer it dispatches as usual.
 */
package com.dradavex.simplesalon.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FrameDispatchLayout extends FrameLayout {

    protected FrameLayout peerFrameLayout;

    public FrameDispatchLayout(Context context) {
        super(context);
    }

    public FrameDispatchLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public FrameDispatchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPeerFrameLayout(FrameLayout peerFrameLayout) {
        this.peerFrameLayout = peerFrameLayout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (peerFrameLayout != null) {
            peerFrameLayout.dispatchTouchEvent(event);
            // Returning true whatever the peer did keeps the rest of the gesture's events coming
            // here, so they are forwarded too.
            return true;
        }

        return super.dispatchTouchEvent(event);
    }
}
