/*
 * DrawerLayout that accepts any measure specs by turning them into exact ones. The shorter
 * constructors pass null attributes and style 0 to the full one.
 */
package com.dradavex.simplesalon.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

@SuppressWarnings("unused")
public class SSDrawerLayout extends DrawerLayout {

    public SSDrawerLayout(Context context) {
        this(context, null);
    }

    public SSDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Keeps the offered size but forces EXACTLY, which DrawerLayout expects. For example, AT_MOST
     * 1080 becomes EXACTLY 1080, and UNSPECIFIED with size 0 becomes EXACTLY 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }
}
