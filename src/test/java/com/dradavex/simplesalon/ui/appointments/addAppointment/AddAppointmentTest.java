package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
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
import com.dradavex.simplesalon.ui.companies.SelectPreferredCompanyActivity;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import salonserver.SalonState;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J16: adding an appointment from Amy Adams's book (Salon North), for the dome user or jane. */
public class AddAppointmentTest extends SalonTestCase {

    @Test
    public void aVisitFoundAndBookedFromTheBookShowsAtItsTime() {
        MainActivity main = openBook(true);
        shadowOf(main).clickMenuItem(R.id.action_add_appointment);
        AddAppointmentActivity add = follow(AddAppointmentActivity.class);
        assertEquals("Salon North", text(add, R.id.txtChildCompanies));
        pickClient(add, "smith", 0);
        assertEquals("Bob Smith", text(add, R.id.txtClient));
        addService(add, 6, 1); // Women's Cut with Amy Adams, of three operators
        add.findViewById(R.id.btnDayTomorrow).performClick();
        add.findViewById(R.id.lytLineTime).performClick();
        tapItem((ListView) add.findViewById(R.id.lstSearchTimes), 1); // Morning
        add.findViewById(R.id.find_options_button).performClick();

        waitUntil("options", () -> options(add).size() > 0);
        assertEquals("Women's Cut with Amy Adams", title(options(add).get(0)));
        bookButton(options(add).get(0), 0).performClick();
        returnTo(main, add);
        // Bob Smith's visit of today is at 10:00; the new one shows once the book has moved to its day.
        inBook("the visit in the book", () -> "08:00 AM".equals(timeInBook(main, "Bob Smith")));
        synchronized (server.state) {
            SalonState.Visit v = server.state.visits.get(server.state.visits.size() - 1);
            assertEquals("502 11 8:00 AM " + new SimpleDateFormat("dd/MM/yyyy").format(inDays(1).getTime()), v.ClientID + " " + v.OperatorID + " " + v.Time + " " + v.Date);
        }
    }

    @Test
    public void aTappedEmptyCellBooksAFreeSlotAtOnceAndSearchesWhenItIsTaken() {
        MainActivity main = openBook(false);
        // 11:30 AM with Amy: a 45-minute cut runs into her lunch.
        tapCell(main, "11:30 AM");
        AddAppointmentActivity add = follow(AddAppointmentActivity.class);
        assertEquals("Book", text(add, R.id.find_options_button));
        SearchClientActivity search = follow(SearchClientActivity.class);
        search.onBackPressed();
        returnTo(add, search);
        addService(add, 6, -1);
        waitForSpinner();
        assertEquals("Find Options", text(add, R.id.find_options_button));
        add.onBackPressed();
        returnTo(main, add);

        // 9:45 AM: a 15-minute toner fits before her 10:00 visit, booked for a new client.
        tapCell(main, "09:45 AM");
        add = follow(AddAppointmentActivity.class);
        search = follow(SearchClientActivity.class);
        search.findViewById(R.id.search_client_add_button).performClick();
        AddClientActivity newClient = follow(AddClientActivity.class);
        type(newClient, R.id.client_first_name_field, "Zoe");
        type(newClient, R.id.client_surname_field, "Green");
        type(newClient, R.id.client_mobile_field, "0400 111 222");
        newClient.findViewById(R.id.client_save_button).performClick();
        confirm("Client successfully added.");
        returnTo(search, newClient);
        returnTo(add, search);
        assertEquals("Zoe Green", text(add, R.id.txtClient));
        addService(add, 5, -1);
        waitForSpinner();
        add.findViewById(R.id.find_options_button).performClick();
        returnTo(main, add);
        inBook("the visit in the book", () -> timeInBook(main, "Zoe Green") != null);
        assertEquals("09:45 AM", timeInBook(main, "Zoe Green"));
    }

    @Test
    public void optionsFollowTheChosenCompanyDayAndPartOfDayAndAreGroupedByOperators() {
        MainActivity main = openBook(true);
        shadowOf(main).clickMenuItem(R.id.action_add_appointment);
        AddAppointmentActivity add = follow(AddAppointmentActivity.class);
        add.findViewById(R.id.lytLineChildCompanies).performClick();
        tapItem((ListView) add.findViewById(R.id.lstSearchChildCompanies), 1);
        waitUntil("the company", () -> "Salon South".equals(text(add, R.id.txtChildCompanies)));
        pickClient(add, "stone", 0); // a client of Salon South only
        addService(add, 6, 0); // Women's Cut with Any Operator
        addService(add, 0, 1); // then Blow Dry with Dan Drew
        add.findViewById(R.id.btnDayLater).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(inDays(2).get(Calendar.YEAR), inDays(2).get(Calendar.MONTH), inDays(2).get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        add.findViewById(R.id.lytLineTime).performClick();
        tapItem((ListView) add.findViewById(R.id.lstSearchTimes), 3); // Afternoon
        add.findViewById(R.id.find_options_button).performClick();

        waitUntil("options", () -> options(add).size() > 0);
        assertEquals(2, options(add).size());
        OptionsLayout dan = options(add).get(0), eve = options(add).get(1);
        assertEquals("Women's Cut with Dan Drew\nBlow Dry with Dan Drew", title(dan));
        assertEquals("Women's Cut with Eve Evans\nBlow Dry with Dan Drew", title(eve));
        String day = new SimpleDateFormat("EEE dd/MM/yyyy").format(inDays(2).getTime());
        assertEquals(3, rows(dan).size());
        assertEquals(day + "  2:00 PM - 3:15 PM (75 min)", rows(dan).get(0));
        eve.findViewById(R.id.options_load_more_button).performClick();
        waitUntil("more options", () -> rows(options(add).get(1)).size() > 3);
        assertEquals(3, rows(options(add).get(0)).size());
        assertEquals(8, rows(options(add).get(1)).size());
        assertEquals(day + "  3:45 PM - 5:00 PM (75 min)", rows(options(add).get(1)).get(7));
    }

    // ---- what the user does and sees

    /**
     * Signs in (the dome user at Salon North, or jane) with Amy Adams's book, whose first frames are
     * drawn before the server answers, as on a device; the book then shows Alice Walker at 9:00.
     */
    private MainActivity openBook(boolean dome) {
        startAndLogin(dome ? "100" : "101", dome ? "dome" : "jane", dome ? "dome-pass" : "jane-pass");
        if (dome)
            tapRow((ListView) follow(SelectPreferredCompanyActivity.class).findViewById(R.id.companies_list), 0);
        ListView operators = follow(SelectPreferredOperatorActivity.class).findViewById(R.id.operators_list);
        waitUntil("the operators", () -> operators.getAdapter() != null && operators.getAdapter().getCount() > 0);
        MainActivity main;
        synchronized (server.state) {
            tapRow(operators, 0);
            main = follow(MainActivity.class);
            inBook("the first frame", () -> page(main) != null);
        }
        inBook("the book", () -> "09:00 AM".equals(timeInBook(main, "Alice Walker")));
        return main;
    }

    /** Waits while the book's frames are drawn, 16ms at a time, as the display would. */
    private static void inBook(String what, Callable<Boolean> condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.call();
        });
    }

    private static void pickClient(AddAppointmentActivity add, String name, int row) {
        add.findViewById(R.id.lytLineClient).performClick();
        SearchClientActivity search = follow(SearchClientActivity.class);
        EditText field = search.findViewById(R.id.search_client_field);
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tapRow((ListView) search.findViewById(R.id.search_client_results_list), row);
        returnTo(add, search);
    }

    /** Picks the service at the row, and the operator at operatorRow when the app asks for one. */
    private static void addService(AddAppointmentActivity add, int row, int operatorRow) {
        add.findViewById(R.id.lytLineServices).performClick();
        AddServiceActivity services = follow(AddServiceActivity.class);
        tapRow((ListView) services.findViewById(R.id.service_search_results_list), row);
        if (operatorRow >= 0) {
            SelectOperatorForServiceActivity operators = follow(SelectOperatorForServiceActivity.class);
            tapRow((ListView) operators.findViewById(R.id.select_operator_list), operatorRow);
            returnTo(services, operators);
        }
        returnTo(add, services);
    }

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
        ViewPager pager = main.findViewById(R.id.appointments_view_pager);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i);
        return null;
    }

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
        View cell = list.getAdapter().getView(row, null, list);
        return ((TextView) (id == 0 ? cell : cell.findViewById(id))).getText().toString();
    }

    /** The time beside the first row of the day on screen that names the client, or null. */
    private static String timeInBook(MainActivity main, String client) {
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
                day.setSelection(i);
                tapRow(day, i);
                return;
            }
        throw new AssertionError("no row at " + time);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitForSpinner() {
        waitUntil("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits for the app's message and taps its OK. */
    static void confirm(String message) {
        waitUntil(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Android hands the finished screen's result to the screen that started it. */
    static void returnTo(Activity parent, Activity child) {
        waitUntil("the screen to close", child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** A tap on a row whose list handles the tap. */
    private static void tapItem(ListView list, int position) {
        waitUntil("row " + position, () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    private static Calendar inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c;
    }
}
