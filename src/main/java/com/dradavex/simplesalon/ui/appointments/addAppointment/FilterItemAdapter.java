package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavex.simplesalon.R;

/**
 * Rows for the drawer filters (companies, times, service categories). Each row shows the title
 * with a tick when selected and carries the tag on txtFilterItem. Clicks are left to the list's
 * OnItemClickListener, so positions must stay equal to array indices.
 */
public class FilterItemAdapter extends BaseAdapter {

    Context context;
    FilterItemInfo[] data;

    public FilterItemAdapter(Context context, FilterItemInfo[] data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Replaces the rows. The caller calls notifyDataSetChanged afterwards.
     */
    public void setData(FilterItemInfo[] data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.filter_item_cell, parent, false);
        }
        // Recycled rows keep the previous tag and tick, so both are set on every call.
        FilterItemInfo item = data[position];
        TextView titleView = convertView.findViewById(R.id.txtFilterItem);
        titleView.setText(item.title);
        titleView.setTag(item.tag);
        ImageView tick = convertView.findViewById(R.id.imgFilterTick);
        tick.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
