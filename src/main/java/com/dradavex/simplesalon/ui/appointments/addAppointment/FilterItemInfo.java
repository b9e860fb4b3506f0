package com.dradavex.simplesalon.ui.appointments.addAppointment;

/**
 * One tickable row of a filter list: the tag the click handlers compare, the title shown, and
 * whether the row is ticked.
 */
public class FilterItemInfo {

    String tag;
    String title;
    boolean selected;

    public FilterItemInfo(String tag, String title, boolean selected) {
        this.tag = tag;
        this.title = title;
        this.selected = selected;
    }
}
