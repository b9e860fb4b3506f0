package com.dradavex.simplesalon.ui.appointments;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.common.UITools;

/**
 * The time column left of the book: one 12-hour label per time slot, in rows as high as the
 * appointment cells (46dp), so the pager can keep both lists on the same row by index. The
 * context may be the application context, so rows are built in code.
 */
public class TimeSlotsAdapter extends BaseAdapter {

    private Context context;
    private AppointmentsFragment fragment;

    public TimeSlotsAdapter(Context context, AppointmentsFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.timeSlots.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.timeSlots12Hr.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Not tappable: the column only scrolls.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) convertView;
        if (label == null) {
            label = new TextView(context);
            label.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    (int) UITools.convertDpToPixel(46, context)));
            label.setGravity(Gravity.TOP | Gravity.RIGHT);
            int padding = (int) UITools.convertDpToPixel(6, context);
            label.setPadding(padding, 0, padding, 0);
            label.setTextSize(12.0f);
            label.setTextColor(context.getResources().getColor(R.color.colorText));
        }
        label.setText(fragment.timeSlots12Hr.get(position));
        return label;
    }
}
