/*
 * Animates a view's height from a start value to a target value by rewriting its layout params on
 * every frame.
 */
package com.dradavex.simplesalon.ui.common;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class LayoutSizeAnimation extends Animation {

    View view;
    int targetHeight;
    int initialHeight;
    public LayoutSizeAnimation(View view, int targetHeight, int initialHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.initialHeight = initialHeight;

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend: going from 100 to 300 at interpolated time 0.25 gives 100 + 200 * 0.25 =
        // 150, and the cast drops any fraction.
        int newHeight = (int)(initialHeight + (targetHeight - initialHeight) * interpolatedTime);
        // The view needs existing layout params; the height is written straight into them and
        // requestLayout applies it.
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation system that the view's bounds change while the animation runs.
        return true;
    }
}
