/*
 * Robolectric tests that drive the add-appointment screen from the main book and check both what
 * the screens show and what the shared server state records. A visit starts either from the menu,
 * where the user sets day and part of day and searches for options, or from a tapped empty cell,
 * which presets the time. Helpers open the client search and service screens, read option groups
 * and their rows, and locate the day page on screen. Asynchronous results are awaited with
 * waitUntil, and server.state is read only while the test holds its lock.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.SalonTestCase;
import com.dradavex.simplesalon.ui.appointments.AppointmentsAdapter;
import com.dradavex.simplesalon.ui.appointments.TimeSlotsAdapter;
import com.dradavex.simplesalon.ui.appointments.addAppointment.options.OptionsLayout;
import com.dradavex.simplesalon.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import salonserver.SalonState;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J16: adding an appointment from Amy Adams's book (Salon North), for the dome user or jane. */
public class AddAppointmentTest extends SalonTestCase {

    @Test
    public void aVisitFoundAndBookedFromTheBookShowsAtItsTime() {
        // True selects the dome user rather than jane; the helper returns only once the book's
        // first visit shows, so the page is loaded.
        MainActivity main = openBook(true);
        shadowOf(main).clickMenuItem(R.id.action_add_appointment);
        AddAppointmentActivity add = follow(AddAppointmentActivity.class);
        // From the menu, the company line starts out filled with the signed-in company.
        assertEquals("Salon North", text(add, R.id.txtChildCompanies));
        pickClient(add, "smith", 0);
        assertEquals("Bob Smith", text(add, R.id.txtClient));
        // Service row 6, then operator row 1 of the list that follows; a negative operator row
        // skips that list.
        addService(add, 6, 1); // Women's Cut with Amy Adams, of three operators
        add.findViewById(R.id.btnDayTomorrow).performClick();
        add.findViewById(R.id.lytLineTime).performClick();
        tapItem((ListView) add.findViewById(R.id.lstSearchTimes), 1); // Morning
        add.findViewById(R.id.find_options_button).performClick();

        // options() scans the content layout, so a non-empty list means at least one option group
        // has been inflated from the answer.
        waitUntil("options", () -> options(add).size() > 0);
        assertEquals("Women's Cut with Amy Adams", title(options(add).get(0)));
        // Child 1 of a group's first row is its book button (child 0 is the text), as bookButton
        // reads it.
        bookButton(options(add).get(0), 0).performClick();
        returnTo(main, add);
        // Bob Smith's visit of today is at 10:00; the new one shows once the book has moved to its day.
        waitUntil("the visit in the book", () -> "08:00 AM".equals(timeInBook(main, "Bob Smith")));
        // Reads the newest visit, the last one in the list, while holding the lock on the shared
        // state.
        synchronized (server.state) {
            SalonState.Visit v = server.state.visits.get(server.state.visits.size() - 1);
            // Joins client id, operator id, time and date with spaces; the date must match
            // tomorrow in dd/MM/yyyy form.
            assertEquals("502 11 8:00 AM " + new SimpleDateFormat("dd/MM/yyyy").format(inDays(1).getTime()), v.ClientID + " " + v.OperatorID + " " + v.Time + " " + v.Date);
        }
    }

    @Test
    public void aTappedEmptyCellBooksAFreeSlotAtOnceAndSearchesWhenItIsTaken() {
        // False signs in as jane.
        MainActivity main = openBook(false);
        // 11:30 AM with Amy: a 45-minute cut runs into her lunch.
        tapCell(main, "11:30 AM");
        AddAppointmentActivity add = follow(AddAppointmentActivity.class);
        // A cell tap presets the time, so the action button reads Book instead of Find Options.
        assertEquals("Book", text(add, R.id.find_options_button));
        // A tapped cell opens the client search straight away; going back leaves the add screen
        // with no client.
        SearchClientActivity search = follow(SearchClientActivity.class);
        search.onBackPressed();
        returnTo(add, search);
        addService(add, 6, -1);
        waitForSpinner();
        // Once the chosen service is checked against the tapped slot and does not fit, the button
        // falls back to a search.
        assertEquals("Find Options", text(add, R.id.find_options_button));
        add.onBackPressed();
        returnTo(main, add);

        // 9:45 AM: a 15-minute toner fits before her 10:00 visit, booked for a new client.
        tapCell(main, "09:45 AM");
        add = follow(AddAppointmentActivity.class);
        search = follow(SearchClientActivity.class);
        addClient(search, "Zoe", "Green", "0400 111 222");
        returnTo(add, search);
        assertEquals("Zoe Green", text(add, R.id.txtClient));
        addService(add, 5, -1);
        waitForSpinner();
        // With the slot free the button still reads Book, so one click books the visit and closes
        // the screen.
        add.findViewById(R.id.find_options_button).performClick();
        returnTo(main, add);
        // Waits for any row naming the client, then checks the exact time, so a wrong time fails
        // with a clear value rather than a timeout.
        waitUntil("the visit in the book", () -> timeInBook(main, "Zoe Green") != null);
        assertEquals("09:45 AM", timeInBook(main, "Zoe Green"));
    }

    @Test
    public void optionsFollowTheChosenCompanyDayAndPartOfDayAndAreGroupedByOperators() {
        MainActivity main = openBook(true);
        shadowOf(main).clickMenuItem(R.id.action_add_appointment);
        AddAppointmentActivity add = follow(AddAppointmentActivity.class);
        add.findViewById(R.id.lytLineChildCompanies).performClick();
        // Row 1 of the company list, confirmed by the company line's text before going on.
        tapItem((ListView) add.findViewById(R.id.lstSearchChildCompanies), 1);
        waitUntil("the company", () -> "Salon South".equals(text(add, R.id.txtChildCompanies)));
        pickClient(add, "stone", 0); // a client of Salon South only
        addService(add, 6, 0); // Women's Cut with Any Operator
        addService(add, 0, 1); // then Blow Dry with Dan Drew
        // Later opens a date picker; it is set to two days ahead and confirmed with its positive
        // button.
        add.findViewById(R.id.btnDayLater).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(inDays(2).get(Calendar.YEAR), inDays(2).get(Calendar.MONTH), inDays(2).get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        add.findViewById(R.id.lytLineTime).performClick();
        tapItem((ListView) add.findViewById(R.id.lstSearchTimes), 3); // Afternoon
        add.findViewById(R.id.find_options_button).performClick();

        waitUntil("options", () -> options(add).size() > 0);
        // One group for each operator who could do the Any Operator cut, with the blow dry keeping
        // its chosen operator in both.
        assertEquals(2, options(add).size());
        OptionsLayout dan = options(add).get(0), eve = options(add).get(1);
        assertEquals("Women's Cut with Dan Drew\nBlow Dry with Dan Drew", title(dan));
        assertEquals("Women's Cut with Eve Evans\nBlow Dry with Dan Drew", title(eve));
        String day = new SimpleDateFormat("EEE dd/MM/yyyy").format(inDays(2).getTime());
        assertEquals(3, rows(dan).size());
        // Row text is the day, two spaces, start - end, then the span in minutes: 2:00 PM to 3:15
        // PM is 75 min.
        assertEquals(day + "  2:00 PM - 3:15 PM (75 min)", rows(dan).get(0));
        // Load more grows only the group it belongs to: the first stays at 3 rows, the second
        // reaches 8, ending at 3:45 PM.
        eve.findViewById(R.id.options_load_more_button).performClick();
        // The groups are read again from the layout each time rather than through the references
        // held above.
        waitUntil("more options", () -> rows(options(add).get(1)).size() > 3);
        assertEquals(3, rows(options(add).get(0)).size());
        assertEquals(8, rows(options(add).get(1)).size());
        assertEquals(day + "  3:45 PM - 5:00 PM (75 min)", rows(options(add).get(1)).get(7));
    }

    // ---- what the user does and sees

    /** Signs in (the dome user at Salon North, or jane) with Amy Adams's book, showing Alice Walker at 9:00. */
    private static MainActivity openBook(boolean dome) {
        MainActivity main = dome ? signIn("100", "dome", "dome-pass", 0, 0) : signInJane();
        // Signing in alone is not enough; steps must wait until the day's rows are loaded.
        waitUntil("the book", () -> "09:00 AM".equals(timeInBook(main, "Alice Walker")));
        return main;
    }

    private static void pickClient(AddAppointmentActivity add, String name, int row) {
        add.findViewById(R.id.lytLineClient).performClick();
        SearchClientActivity search = follow(SearchClientActivity.class);
        EditText field = search.findViewById(R.id.search_client_field);
        field.setText(name);
        // Fires the keyboard's search action, as pressing search on the keyboard would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tapRow((ListView) search.findViewById(R.id.search_client_results_list), row);
        returnTo(add, search);
    }

    /** Picks the service at the row, and the operator at operatorRow when the app asks for one. */
    private static void addService(AddAppointmentActivity add, int row, int operatorRow) {
        add.findViewById(R.id.lytLineServices).performClick();
        // A controller rather than the activity, so the service screen can be recreated below.
        ActivityController<AddServiceActivity> services = followController(AddServiceActivity.class);
        tapRow((ListView) services.get().findViewById(R.id.service_search_results_list), row);
        if (operatorRow >= 0) {
            SelectOperatorForServiceActivity operators = follow(SelectOperatorForServiceActivity.class);
            // After recreate, services.get() is the new instance, so the operator's choice is
            // returned to that one and then to the add screen.
            services.recreate(); // the screen turned under the operator's list
            tapRow((ListView) operators.findViewById(R.id.select_operator_list), operatorRow);
            returnTo(services.get(), operators);
        }
        returnTo(add, services.get());
    }

    /**
     * Only direct children of the content layout that are option groups are collected, in layout
     * order; an empty list means none yet.
     */
    private static List<OptionsLayout> options(Activity add) {
        List<OptionsLayout> l = new ArrayList<>();
        ViewGroup content = add.findViewById(R.id.mainContentLayout);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof OptionsLayout)
                l.add((OptionsLayout) content.getChildAt(i));
        return l;
    }

    private static String title(OptionsLayout group) {
        return ((TextView) group.findViewById(R.id.options_title_label)).getText().toString();
    }

    /**
     * Each row is a ViewGroup whose child 0 holds the text; bookButton uses child 1 of the same
     * row.
     */
    private static List<String> rows(OptionsLayout group) {
        List<String> l = new ArrayList<>();
        ViewGroup rows = group.findViewById(R.id.options_list_layout);
        for (int i = 0; i < rows.getChildCount(); i++)
            l.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString());
        return l;
    }

    private static View bookButton(OptionsLayout group, int row) {
        return ((ViewGroup) ((ViewGroup) group.findViewById(R.id.options_list_layout)).getChildAt(row)).getChildAt(1);
    }

    /** The page of the book on screen. */
    private static View page(MainActivity main) {
        // The pager keeps neighbouring pages as children; the one shown is the one whose left edge
        // equals the scroll offset. Null if there is no pager or no such page.
        ViewPager pager = main.findViewById(R.id.appointments_view_pager);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i);
        return null;
    }

    /**
     * Depth-first search from v for the first ListView whose adapter is an instance of the class;
     * null when none.
     */
    private static ListView find(View v, Class<?> adapterClass) {
        if (v instanceof ListView && adapterClass.isInstance(((ListView) v).getAdapter()))
            return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i), adapterClass);
            if (found != null)
                return found;
        }
        return null;
    }

    private static String label(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter, so rows that are off screen can be read; id 0
        // means the row view is itself the TextView.
        View cell = list.getAdapter().getView(row, null, list);
        return ((TextView) (id == 0 ? cell : cell.findViewById(id))).getText().toString();
    }

    /** The time beside the first row of the day on screen that names the client, or null. */
    private static String timeInBook(MainActivity main, String client) {
        // Relies on the appointment list and the time-slot list having the same row index for each
        // slot, so row i's time is read from the time column at i.
        View page = page(main);
        ListView day = page == null ? null : find(page, AppointmentsAdapter.class);
        for (int i = 0; day != null && i < day.getAdapter().getCount(); i++)
            if (client.equals(label(day, i, R.id.visit_client_label)))
                return label(find(page, TimeSlotsAdapter.class), i, 0);
        return null;
    }

    /** Scrolls the day on screen to the time and taps its cell. */
    private static void tapCell(MainActivity main, String time) {
        View page = page(main);
        ListView times = find(page, TimeSlotsAdapter.class);
        ListView day = find(page, AppointmentsAdapter.class);
        for (int i = 0; i < times.getAdapter().getCount(); i++)
            if (time.equals(label(times, i, 0))) {
                // setSelection scrolls the row into place before tapRow taps it.
                day.setSelection(i);
                tapRow(day, i);
                return;
            }
        // The time was not found in the time column.
        throw new AssertionError("no row at " + time);
    }

    private static void waitForSpinner() {
        // Waits until the latest dialog, the progress spinner, has been dismissed.
        waitUntil("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A tap on a row whose list handles the tap. */
    private static void tapItem(ListView list, int position) {
        // Waits until the adapter holds the row, makes the list build its child views, then clicks
        // the item so the list's item listener runs.
        waitUntil("row " + position, () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    private static Calendar inDays(int days) {
        // Counted from the current clock, so expected dates follow the day the test runs.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c;
    }
}
