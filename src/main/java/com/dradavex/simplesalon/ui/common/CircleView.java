/*
 * Draws a circle that works as a filled-or-hollow indicator. Each setter stores its value and
 * calls invalidate, so onDraw repaints: the outer color as a full disc and, when not filled, a
 * smaller inner disc in the inner color that leaves only a ring.
 */
package com.dradavex.simplesalon.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    private Paint paint;
    private int circleColor = Color.RED;
    private int circleInnerColor = Color.WHITE;
    /**
     * False by default, so a new view draws as a hollow ring.
     */
    private boolean filled;

    public CircleView(Context context) {
        super(context);
        init(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        invalidate();
    }

    public void setCircleInnerColor(int circleInnerColor) {
        this.circleInnerColor = circleInnerColor;
        invalidate();
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int measuredWidth = getWidth();
        int measuredHeight = getHeight();

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int contentWidth = measuredWidth - paddingRight - paddingLeft;
        int contentHeight = measuredHeight - paddingBottom - paddingTop;

        // Example: a 40 by 40 view with 4 pixels of padding on every side gives a 32 by 32 content
        // area, radius 16 and center (20, 20).
        int radius = Math.min(contentWidth, contentHeight) / 2;

        int cx = paddingLeft + contentWidth/2;
        int cy = paddingTop + contentHeight/2;

        paint.setColor(circleColor);
        canvas.drawCircle(cx, cy, radius, paint);

        if (!filled) {
            paint.setColor(circleInnerColor);
            // The inner disc is 3 pixels smaller, so in that example it has radius 13 and leaves a
            // 3-pixel ring.
            canvas.drawCircle(cx, cy, radius-3, paint);
        }
    }

}
