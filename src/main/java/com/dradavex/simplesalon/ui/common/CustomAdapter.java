/*
 * Backs a list view with rows held as string-keyed maps, some of them marked as section headers
 * that use a second layout. Rows are appended through addItem or addSectionHeaderItem. The header
 * positions kept in a TreeSet let getItemViewType tell the two row kinds apart, so recycled views
 * keep matching layouts. getView fills the text from the name key, sets an accessory image from
 * the selected key and sends row clicks to a CustomAdapterListener.
 */
package com.dradavex.simplesalon.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavex.simplesalon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class CustomAdapter extends BaseAdapter {

    /**
     * Rows in display order; a row's index is both its position and its item ID.
     */
    private ArrayList<Map<String,Object>> mData = new ArrayList<>();
    /**
     * Positions in mData that are section headers; they stay valid because this class only appends
     * rows and never removes them.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    // corresponding Map keys
    public static String nameKey = "name";
    /**
     * When absent, a row shows the right arrow; a Boolean true shows the tick and false hides the
     * image.
     */
    public static String selectedKey = "selected"; // can be null
    public static String valueKey = "value";

    private LayoutInflater mInflater;
    private Context context;
    private int rowLayoutID;
    private int sectionLayoutID;

    private CustomAdapterListener customAdapterListener;

    private final static int TYPE_ITEM = 0;
    private final static int TYPE_SEPARATOR = 1;

    /**
     * The row layout needs a TextView with ID text and the section layout one with ID
     * textSeparator, since getView looks those up.
     */
    public CustomAdapter(Context ctx, int layoutID, int sectionID) {

        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = ctx;
        rowLayoutID = layoutID;
        sectionLayoutID = sectionID;
    }

    public void addItem(final Map<String, Object> item) {

        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final Map<String, Object> item) {
        mData.add(item);
        // Records the index just used, so a header added as the third row stores position 2.
        sectionHeader.add(mData.size()-1);
        notifyDataSetChanged();
    }

    /**
     * Uses list contains, so a map matches by equals, that is by the same keys and values, not
     * only by being the same object.
     */
    public boolean hasItem(final Map<String, Object> item) {

        return mData.contains(item);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 or 1, in line with the view type count of 2, so the list only hands back a
        // recycled view of the same kind.
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        public TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int rowType = getItemViewType(position);

        // A view is inflated only when none is offered for reuse; the holder keeps the text view
        // lookup so reused rows skip findViewById for it.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(rowLayoutID, null);
                    holder.textView = convertView.findViewById(R.id.text);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(sectionLayoutID, null);
                    holder.textView = convertView.findViewById(R.id.textSeparator);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        final Map<String, Object> item = mData.get(position);
        // The name value is cast to String, so any other type stored under that key throws a
        // ClassCastException.
        holder.textView.setText((String)item.get(nameKey));

        // Looked up on every call and optional: layouts without this image skip the accessory
        // logic.
        ImageView imageView = convertView.findViewById(R.id.adapter_accessory_image_view);
        if (imageView != null) {
            // Alpha is reset first because a reused view may have been hidden by an earlier row
            // whose selected value was false.
            imageView.setAlpha(1.0f);

            // Values that are neither null nor Boolean leave the image as the reused view last
            // showed it.
            Object val = item.get(selectedKey);
            if (val == null) {
                // using right arrow
                imageView.setImageResource(R.drawable.right_arrow_filter_icon);
            }
            else if (val instanceof Boolean) {
                if ((Boolean)val == true) {
                    imageView.setImageResource(R.drawable.yellow_tick);
                }
                else {
                    imageView.setAlpha(0.0f);
                }
            }
        }

        // A new listener is attached on every call, so the click reports the map for the row now
        // at this position, not the row the view was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customAdapterListener != null) {
                    customAdapterListener.didSelectItem(item);
                }
            }
        });

        return convertView;
    }

    public void setCustomAdapterListener(CustomAdapterListener adapterListener) {

        customAdapterListener = adapterListener;
    }

    /**
     * Builds a row map holding only the name key, so the row shows a right arrow when displayed.
     */
    public static Map<String, Object> itemWithName(String name) {

        Map<String, Object> item = new HashMap<String, Object>();
        item.put(nameKey, name);
        return item;
    }
}
