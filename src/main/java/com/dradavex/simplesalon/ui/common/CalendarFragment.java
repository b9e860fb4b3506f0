/*
 * Wraps a CalendarView and passes on only date selections the user makes to a
 * CalendarSelectListener. setHighlightedDate and setCalendarSelectListener store values that
 * onCreateView relies on. The highlighted date is applied with listenerLock raised so the change
 * made in code is not reported, and the date shown after that is saved so older platforms can drop
 * a repeated callback for it.
 */
package com.dradavex.simplesalon.ui.common;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import androidx.fragment.app.Fragment;

import com.dradavex.simplesalon.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarFragment extends Fragment {

    private CalendarView calendar;
    private CalendarSelectListener calendarListener;
    /**
     * Raised only around the setDate call made in code; the change listener lowers it when it
     * consumes a callback.
     */
    private boolean listenerLock;
    private Date highlightedDate;

    private Calendar helperCalendar = GregorianCalendar.getInstance();

    /**
     * Day, zero-based month and year of the date the view showed after creation, in the same units
     * CalendarView passes to onSelectedDayChange.
     */
    private int originalDay;
    private int originalMonth;
    private int originalYear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_fragment, container, false);
        calendar = view.findViewById(R.id.calendarView);

        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {

                // Programmatically set the calendar date generates a callback. We ignore that here.
                if (calendarListener != null) {
                    // Swallows exactly one callback while the lock is up.
                    if (listenerLock) {
                        listenerLock = false;
                        return;
                    }

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        // On these versions, ignore the call if it represents the originally selected date.
                        if (dayOfMonth == originalDay && month == originalMonth && year == originalYear) {
                            return;
                        }
                    }

                    // Months arrive zero-based, so a March selection reaches the listener as month
                    // 2.
                    calendarListener.didSelectDate(year, month, dayOfMonth);
                }
            }
        });

        // The date has to be set before onCreateView runs; a later setHighlightedDate call does
        // not change a view that already exists.
        if (highlightedDate != null) {
            // Programmatically set the calendar date generates a callback. We ignore that here.
            listenerLock = true;
            calendar.setDate(highlightedDate.getTime());
            // Lowering the lock right after setDate means a later user tap is not discarded if
            // setDate produced no callback.
            listenerLock = false;
        }

        // Read back from the view rather than from highlightedDate, so when no date was
        // highlighted the view's own starting date is recorded.
        helperCalendar.setTimeInMillis(calendar.getDate());
        originalDay = helperCalendar.get(Calendar.DAY_OF_MONTH);
        originalMonth = helperCalendar.get(Calendar.MONTH);
        originalYear = helperCalendar.get(Calendar.YEAR);

        return view;
    }

    public void setCalendarSelectListener(CalendarSelectListener listener) {

        calendarListener = listener;
    }

    public void setHighlightedDate(Date date) {
        highlightedDate = date;
    }
}
