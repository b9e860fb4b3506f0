/*
 * Builds a fixed list of navigation entries when the view is constructed and installs it as a
 * MainMenuAdapter on this list. Every constructor calls init, so the adapter exists before any
 * caller can attach a listener, and setMenuListener then forwards the listener to that adapter.
 */
package com.dradavex.simplesalon.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.dradavex.simplesalon.R;

import java.util.ArrayList;
import java.util.List;

public class MenuListView extends ListView {

    /**
     * These values go into MainMenuItem.itemID; the gap entry uses 0 and is the only one built
     * with isGap true.
     */
    public static final int kNavItemGap = 0;
    public static final int kNavItemSlick = 1;
    public static final int kNavItemAppointments = 2;
    public static final int kNavItemClientSearch = 3;
    public static final int kNavItemSettings = 4;
    public static final int kNavItemAbout = 5;
    public static final int kNavItemLogout = 6;

    protected List<MainMenuItem> menuItems = new ArrayList<>();

    public MenuListView(Context context) {
        super(context);

        init();
    }

    public MenuListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init();
    }

    public MenuListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        init();
    }

    protected void init() {

        // Clearing first means a repeated init call rebuilds the entries rather than appending
        // duplicates.
        menuItems.clear();
        menuItems.add(new MainMenuItem(kNavItemAppointments, "Appointments", R.drawable.menu_appointments, false));

        // Online Bookings is added only when the support_slick string resource is exactly "true".
        // The resulting order is Appointments, optional Online Bookings, Client Search, gap,
        // Settings, About, Logout, which is six or seven rows.
        if( "true".equals(getContext().getResources().getString(R.string.support_slick)) ) {
            menuItems.add(new MainMenuItem(kNavItemSlick, "Online Bookings", R.drawable.globe, false));
        }

        menuItems.add(new MainMenuItem(kNavItemClientSearch, "Client Search", R.drawable.menu_search, false));
        menuItems.add(new MainMenuItem(kNavItemGap, "", 0, true));
        menuItems.add(new MainMenuItem(kNavItemSettings, "Settings", R.drawable.menu_gear, false));
        menuItems.add(new MainMenuItem(kNavItemAbout, "About", R.drawable.menu_info, false));
        menuItems.add(new MainMenuItem(kNavItemLogout, "Logout", R.drawable.menu_logout, false));

        setAdapter(new MainMenuAdapter(getContext(), null, menuItems));
    }

    /**
     * The cast assumes the adapter is still the MainMenuAdapter set in init; setting an adapter of
     * another type would make this throw ClassCastException.
     */
    public void setMenuListener(MenuListener l) {
        ((MainMenuAdapter) getAdapter()).setMenuListener(l);
    }


}
