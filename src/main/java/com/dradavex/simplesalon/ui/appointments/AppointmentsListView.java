package com.dradavex.simplesalon.ui.appointments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A column of the appointment book: a ListView without dividers, so every row is exactly one cell
 * high. The drag code and the scroll syncing count rows by their height.
 */
public class AppointmentsListView extends ListView {

    public AppointmentsListView(Context context) {
        super(context);
        init();
    }

    public AppointmentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setDivider(null);
        setDividerHeight(0);
    }
}
