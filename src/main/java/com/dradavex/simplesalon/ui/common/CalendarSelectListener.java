package com.dradavex.simplesalon.ui.common;

/**
 * Receives a date picked by the user. month is zero-based (January is 0), as CalendarView delivers
 * it.
 */
public interface CalendarSelectListener {
    void didSelectDate(int year,
                       int month,
                       int day);
}
