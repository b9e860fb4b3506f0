package com.dradavex.simplesalon.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SlickManager;

import java.util.List;

/**
 * Rows of the main menu: a title with its icon, or a blank gap row that cannot be selected. The
 * Online Bookings row also shows SlickManager's latest count of unapproved bookings.
 */
public class MainMenuAdapter extends BaseAdapter {

    private final static int TYPE_ITEM = 0;
    private final static int TYPE_GAP = 1;

    private LayoutInflater inflater;
    private List<MainMenuItem> menuItems;
    private MenuListener menuListener;

    public MainMenuAdapter(Context context, MenuListener listener, List<MainMenuItem> items) {
        inflater = LayoutInflater.from(context);
        menuListener = listener;
        // Kept by reference, so a menu rebuilt in the same list shows after notifyDataSetChanged.
        menuItems = items;
    }

    public void setMenuListener(MenuListener l) {
        menuListener = l;
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public MainMenuItem getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return menuItems.get(position).isGap ? TYPE_GAP : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !menuItems.get(position).isGap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MainMenuItem item = menuItems.get(position);

        if (item.isGap) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.main_menu_gap_cell, parent, false);
            }
            return convertView;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.main_menu_cell, parent, false);
        }

        TextView titleView = convertView.findViewById(R.id.menu_item_title);
        titleView.setText(item.menuItemTitle);

        ImageView imageView = convertView.findViewById(R.id.menu_item_image);
        imageView.setImageResource(item.imageID);

        // Recycled rows may have shown a count before, so the badge is set on every call.
        TextView badgeView = convertView.findViewById(R.id.menu_item_badge);
        int badgeCount = 0;
        if (item.itemID == MenuListView.kNavItemSlick) {
            badgeCount = SlickManager.sharedInstance().getLatestBadgeCount();
        }
        if (badgeCount > 0) {
            badgeView.setText("" + badgeCount);
            badgeView.setVisibility(View.VISIBLE);
        }
        else {
            badgeView.setVisibility(View.GONE);
        }

        // The listener is read at click time, so one set after the rows were built still gets the
        // tap.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.didSelectMenuItem(item);
                }
            }
        });

        return convertView;
    }
}
