/*
 * Turns touch events on a view into left and right swipe callbacks. onTouch passes each event to a
 * GestureDetector whose inner listener classifies flings. A horizontal fling sets swipeLock and
 * calls onSwipeRight or onSwipeLeft, which are empty hooks for subclasses. Callers read and reset
 * the lock through its getter and setter.
 */
package com.dradavex.simplesalon.ui.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

@SuppressWarnings("ClickableViewAccessibility")
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    private boolean swipeLock;

    public void setSwipeLock(boolean swipeLock) {
        this.swipeLock = swipeLock;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true for the down event reports the gesture as handled, so the later events
         * arrive and onFling can fire.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // Example: a fling from (50,200) to (300,230) at 800 px/s gives distanceX 250, which
            // beats both |30| and 100, so it counts as a right swipe.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0) {
                    swipeLock = true;
                    onSwipeRight();
                }
                else {
                    swipeLock = true;
                    onSwipeLeft();
                }
                result = true;
            }
            return result;
        }
    }

    public boolean getSwipeLock() {
        return swipeLock;
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
