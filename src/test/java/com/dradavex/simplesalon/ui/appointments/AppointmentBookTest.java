/*
 * Drives the appointment book with touches dispatched to the window's decor view, advancing the
 * main looper by frames between events, and reads results from the views and from the test
 * server's state under a lock on server.state. A cell's text is read by rebuilding its row from
 * the column's adapter, so it can be checked whether or not it is scrolled into view, while row
 * and onScreen require a row that is actually laid out, since touches need one. Each test signs in
 * as jane and first waits for a seed visit with awaitCell, as the book loads asynchronously. Two
 * tests run in landscape, where a page shows the seven days of the week or, with "All" chosen, one
 * column per operator.
 */
package com.dradavex.simplesalon.ui.appointments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.SalonTestCase;
import com.dradavex.simplesalon.ui.appointments.addAppointment.AddAppointmentActivity;
import com.dradavex.simplesalon.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import salonserver.SalonState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The appointment book (J9, J10, J22) signed in as jane (Salon North, first operator Amy Adams),
 * on a phone of 360x800dp. Rows are the 15-minute slots from 8:00, so 9:00 is row 4.
 */
@Config(qualifiers = "w360dp-h800dp-port")
public class AppointmentBookTest extends SalonTestCase {
    /**
     * A slot row's height as the drags measure it: a drag of ROW moves a visit, or its end, by one
     * 15-minute slot.
     */
    private static final int ROW = 46;

    // J9
    @Test
    public void dayViewPagesBySwipeCalendarOperatorAndPull() {
        ActivityController<MainActivity> controller = signInJaneController();
        MainActivity main = controller.get();
        // Row 4 is 9:00 (8:00 plus 4 × 15 minutes).
        awaitCell(main, 0, 4, "Alice Walker|Women's Cut");
        // The time line's timer runs again after a pause.
        controller.pause().resume();
        AppointmentsFragment page = book(main).getCurrentAppointmentsFragment();
        assertTrue(page.timerHandler.hasCallbacks(page.timerRunnable));
        // A spinner shown and hidden before it is drawn does not stay.
        page.updateFragmentSpinner(true, "");
        page.updateFragmentSpinner(false, "");
        frames(1);
        // Every dialog shown so far is checked, not just the latest, since the spinner could be
        // any of them.
        for (Dialog d : ShadowAlertDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        // Row 8 is 10:00, Bob Smith's visit 1002.
        assertEquals("Bob Smith|Men's Cut", cell(main, 0, 8));
        assertEquals(headerDate(0), header(main, 0));

        // A swipe to the left, from x 300 to 40, pages to the next day, where the seed has Alice
        // Walker's Foils at 11:00 (row 12).
        drag(main, 300, 400, 40, 400);
        awaitCell(main, 0, 12, "Alice Walker|Foils");
        assertEquals(headerDate(1), header(main, 0));

        shadowOf(main).clickMenuItem(R.id.action_calendar);
        pickDate(main, date(0));
        awaitCell(main, 0, 4, "Alice Walker|Women's Cut");
        assertEquals(headerDate(0), header(main, 0));

        tap(main, main.findViewById(R.id.toolbar_title));
        // Row 1 of the drop-down is Ben Brown, whose David Lee visit sits at 9:30 (row 6).
        tapRow((ListView) main.findViewById(R.id.operators_list), 1);
        awaitCell(main, 0, 6, "David Lee|Full Colour");
        assertEquals("Ben Brown", text(main.findViewById(R.id.toolbar), R.id.toolbar_title));

        synchronized (server.state) {
            // The visit goes from the server only, so row 6 empties only if pulling down fetches
            // the day again.
            server.state.visits.remove(server.state.visit("1003"));
        }
        float[] middle = center(column(main, 0));
        // A pull from 300 above the column's centre down to the centre.
        drag(main, middle[0], middle[1] - 300, middle[0], middle[1]);
        awaitCell(main, 0, 6, "|");
    }

    // J10
    @Test
    public void longPressAndDragMovesAVisitAndAClashIsRefused() {
        ActivityController<MainActivity> controller = signInJaneController();
        MainActivity main = controller.get();
        awaitCell(main, 0, 8, "Bob Smith|Men's Cut");
        // The bottom handle, dragged first, adds a row to the half hour.
        longPress(main, row(main, 0, 8));
        dragBy(main, dragged(main).findViewById(R.id.bottom_handle), 0, ROW);
        waitForRequests();
        synchronized (server.state) {
            // One row added to the half-hour visit: 30 + 15 = 45 minutes.
            assertEquals(45, server.state.visit("1002").Duration);
        }
        // Dropping the handle ended the pick-up, so the visit is long-pressed again to move it as
        // a whole.
        longPress(main, row(main, 0, 8));
        View visit = dragged(main);

        // Two rows up puts the 45-minute visit at 9:30, inside Alice Walker's 9:00 to 9:45, so the
        // server refuses it.
        dragBy(main, visit, 0, -2 * ROW);
        AlertDialog refusal = awaitDialog("");
        assertEquals("Amy Adams already has an appointment from 9:00 AM to 9:45 AM", shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal leaves the server at 10:00, 600 minutes after midnight.
        assertEquals(10 * 60, serverTime("1002"));

        // The drag starts from where the refused drop left the view: row 8 − 2 + 6 = row 12,
        // 11:00.
        dragBy(main, visit, 0, 6 * ROW);
        awaitCell(main, 0, 12, "Bob Smith|Men's Cut");
        assertEquals("|", cell(main, 0, 8));
        assertEquals(11 * 60, serverTime("1002"));

        // A visit picked up when the screen stops is not moved by an operator chosen after.
        longPress(main, row(main, 0, 12));
        controller.pause().stop().restart().resume();
        chooseOperator(main, 1);
        awaitCell(main, 0, 6, "David Lee|Full Colour");
        synchronized (server.state) {
            // Still Amy's operator 11, not Ben Brown's 12.
            assertEquals("11", server.state.visit("1002").OperatorID);
        }
    }

    // J22
    @Test
    public void onlineBookingIsViewedAcceptedAndRejectedFromThePopup() {
        final MainActivity main = signInJane();
        awaitCell(main, 0, 4, "Alice Walker|Women's Cut");

        // The first booking listed is 1008, Bob Smith's with Cara Cole.
        View popup = openOnlineBooking(main, 0);
        // Dimming keeps the popup window's own flags.
        int flags = ((WindowManager.LayoutParams) popup.getRootView().getLayoutParams()).flags;
        assertEquals(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                flags & (WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH));
        assertEquals("Bob Smith", text(popup, R.id.slick_client_label));
        assertEquals("Cara Cole", text(popup, R.id.slick_operator_label));
        popup.findViewById(R.id.slick_view_button).performClick();
        // Row 28 is 8:00 plus 28 × 15 minutes, 3:00 PM; View switches to that operator and day,
        // and scrolls until the row is fully on screen.
        waitUntil("the booking in view", () -> onScreen(column(main, 0), 28));
        assertEquals("Cara Cole", text(main.findViewById(R.id.toolbar), R.id.toolbar_title));
        assertEquals(headerDate(1), header(main, 0));
        assertEquals("Bob Smith|Online booking: Blow Dry", cell(main, 0, 28));

        // Tapping the online-booking cell opens the same popup again, this time from the book.
        tap(main, row(main, 0, 28));
        latestPopup().findViewById(R.id.slick_accept_button).performClick();
        AlertDialog confirm = awaitDialog("Accept Appointment");
        assertTrue(shadowOf(confirm).getMessage().toString().contains("charged 10.00"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog("Appointment Accepted");
        awaitCell(main, 0, 28, "Bob Smith|Blow Dry");
        synchronized (server.state) {
            assertFalse(server.state.visit("1008").IsSlickUnconfirmed);
        }

        // Accepted elsewhere meanwhile: the server refuses the reject, and the app does not say it is done.
        popup = openOnlineBooking(main, 0);
        synchronized (server.state) {
            server.state.visit("1009").IsSlickUnconfirmed = false;
        }
        popup.findViewById(R.id.slick_reject_button).performClick();
        awaitDialog("Reject Appointment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the refused request finish before checking that no success dialog shows.
        waitForRequests();
        for (Dialog d : ShadowAlertDialog.getShownDialogs())
            assertFalse(d instanceof AlertDialog && d.isShowing() && "Appointment Rejected".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
        synchronized (server.state) {
            // Restored, so the next reject is accepted by the server.
            server.state.visit("1009").IsSlickUnconfirmed = true;
        }

        openOnlineBooking(main, 0).findViewById(R.id.slick_reject_button).performClick();
        awaitDialog("Reject Appointment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog("Appointment Rejected");
        synchronized (server.state) {
            assertNull(server.state.visit("1009"));
        }
    }

    // Which visits land in which column and row: a day of the week, or an operator with "All"
    @Test
    @Config(qualifiers = "w854dp-h480dp-land")
    public void visitsLandInTheColumnOfTheirDayOrOperatorAndTheRowOfTheirTime() {
        MainActivity main = signInJane();
        // Monday is column 0, so today's column is its place in the week.
        int today = daysSinceMonday();
        awaitCell(main, today, 4, "Alice Walker|Women's Cut");
        assertEquals("Bob Smith|Men's Cut", cell(main, today, 8));
        for (int day = 0; day < 7; day++) {
            // Each column's header starts with its own date, counted from today by the column's
            // offset from today.
            assertTrue(header(main, day), header(main, day).startsWith(new SimpleDateFormat("dd/MM/yyyy").format(date(day - today))));
            if (day != today)
                assertEquals("|", cell(main, day, 4));
        }

        // Row 0 in landscape is "All": one column each for Amy Adams, Ben Brown and Cara Cole.
        chooseOperator(main, 0);
        // Cara Cole's Carol Jones visit at 1:00 PM (row 20) in the third column.
        awaitCell(main, 2, 20, "Carol Jones|Scalp Treatment");
        assertEquals("Amy Adams Ben Brown Cara Cole", header(main, 0) + " " + header(main, 1) + " " + header(main, 2));
        assertEquals("Alice Walker|Women's Cut", cell(main, 0, 4));
        assertEquals("David Lee|Full Colour", cell(main, 1, 6));
        assertEquals("|", cell(main, 1, 4));
        assertEquals("|", cell(main, 2, 4));
    }

    // Where a drop or a tap lands with "All": the column's operator, on the day shown
    @Test
    @Config(qualifiers = "w854dp-h480dp-land")
    public void inTheAllOperatorsViewADropOrATapLandsOnTheColumnsOperatorOnTheDayShown() {
        MainActivity main = signInJane();
        awaitCell(main, daysSinceMonday(), 4, "Alice Walker|Women's Cut");
        chooseOperator(main, 0);
        awaitCell(main, 2, 20, "Carol Jones|Scalp Treatment");

        longPress(main, row(main, 0, 4));
        // Two column widths to the right is the third column, Cara Cole's.
        dragBy(main, dragged(main), 2 * column(main, 0).getWidth(), 0);
        awaitCell(main, 2, 4, "Alice Walker|Women's Cut");
        assertEquals("|", cell(main, 0, 4));
        synchronized (server.state) {
            SalonState.Visit moved = server.state.visit("1001");
            // The drop takes the column's operator (13) but keeps 9:00 and today, the day shown.
            assertEquals("13", moved.OperatorID);
            assertEquals(9 * 60, SalonState.parseTime(moved.Time));
            assertEquals(java.time.LocalDate.now(), SalonState.parseDate(moved.Date));
        }

        // An empty cell in a column whose place in the week is not today's
        tap(main, row(main, daysSinceMonday() == 1 ? 2 : 1, 0));
        AddAppointmentActivity booking = follow(AddAppointmentActivity.class);
        // The new booking screen opens with Today chosen, its button text drawn white.
        assertEquals("today chosen", Color.WHITE, ((Button) booking.findViewById(R.id.btnDayToday)).getCurrentTextColor());
    }

    // ---- the host: frames, touches and the book's views

    private static void touch(Activity a, long downTime, int action, float x, float y) {
        // Event time is now, down time shared by the whole gesture, so the views see one
        // continuing touch.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        // Recycled after dispatch and frames(1) run before the next event, so each step is handled
        // before the next arrives.
        e.recycle();
        frames(1);
    }

    /** A finger put down at (x0, y0), moved in steps to (x1, y1) and lifted; window coordinates. */
    private static void drag(Activity a, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(a, down, MotionEvent.ACTION_DOWN, x0, y0);
        // Eleven moves (i from 0 to 10) in equal steps; from x 300 to 40 each step is 26 pixels.
        for (int i = 0; i <= 10; i++)
            touch(a, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        touch(a, down, MotionEvent.ACTION_UP, x1, y1);
    }

    /** A finger put on a view's centre, held for holdMs and lifted: a tap, or a long press. */
    private static void press(Activity a, View v, long holdMs) {
        long down = SystemClock.uptimeMillis();
        touch(a, down, MotionEvent.ACTION_DOWN, center(v)[0], center(v)[1]);
        // Advancing the looper's clock by holdMs lets the long-press timeout fire while the finger
        // is down; with 0 it is a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        touch(a, down, MotionEvent.ACTION_UP, center(v)[0], center(v)[1]);
    }

    private static void tap(Activity a, View v) {
        press(a, v, 0);
    }

    private static void longPress(Activity a, View v) {
        // 100 ms past the system timeout, so the long press has surely fired before the lift.
        press(a, v, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void dragBy(Activity a, View v, float dx, float dy) {
        drag(a, center(v)[0], center(v)[1], center(v)[0] + dx, center(v)[1] + dy);
    }

    private static float[] center(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates, the same frame the decor-view events use.
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** Picks a day in the calendar drop-down, as an accessibility click (TalkBack's tap) on it. */
    private static void pickDate(MainActivity main, Date date) {
        // Frames first, so the calendar is laid out before its days are searched.
        frames(5);
        // The format must match the days' content descriptions, for example "05 March 2024" with
        // the month in full.
        String wanted = new SimpleDateFormat("dd MMMM yyyy").format(date);
        assertTrue("a day " + wanted + " in the calendar", clickDay(main.findViewById(R.id.calendarView), wanted));
        frames(2);
    }

    private static boolean clickDay(View v, String wanted) {
        // The month grid is found by the class's simple name and read through its accessibility
        // node provider.
        if (v.getClass().getSimpleName().equals("SimpleMonthView")) {
            AccessibilityNodeProvider days = v.getAccessibilityNodeProvider();
            // Virtual view IDs 1 to 31 are tried, and each node is matched by description, not by
            // its number.
            for (int id = 1; id <= 31; id++) {
                AccessibilityNodeInfo day = days.createAccessibilityNodeInfo(id);
                if (day != null && wanted.contentEquals(day.getContentDescription())
                        && days.performAction(id, AccessibilityNodeInfo.ACTION_CLICK, null))
                    return true;
            }
        }
        // Depth-first through the children until a day is clicked.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickDay(((ViewGroup) v).getChildAt(i), wanted))
                    return true;
        return false;
    }

    /** The visit being moved: the view the book puts over its pages on a long press. */
    private static View dragged(MainActivity main) {
        ViewGroup layer = (ViewGroup) main.findViewById(R.id.drag_layout);
        // The drag layer holds the pages as child 0 and, while a visit is picked up, its view as
        // child 1.
        assertTrue("a visit picked up", layer.getChildCount() == 2);
        return layer.getChildAt(1);
    }

    /** A row of a column on screen. */
    private static View row(MainActivity main, int col, int row) {
        ListView list = column(main, col);
        assertTrue("row " + row + " on screen", onScreen(list, row));
        // ListView children are only the laid-out rows, so the index is the row minus the first
        // visible position.
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    private static boolean onScreen(ListView list, int row) {
        View v = list.getChildAt(row - list.getFirstVisiblePosition());
        // Fully inside the list's bounds, not just partly shown.
        return v != null && v.getTop() >= 0 && v.getBottom() <= list.getHeight();
    }

    private int serverTime(String visitID) {
        synchronized (server.state) {
            // parseTime gives minutes after midnight, for example 600 for 10:00.
            return SalonState.parseTime(server.state.visit(visitID).Time);
        }
    }

    /** Opens the operator drop-down from the title and picks a row ("All" is row 0 in landscape). */
    private static void chooseOperator(MainActivity main, int rowInList) {
        tap(main, main.findViewById(R.id.toolbar_title));
        tapRow((ListView) main.findViewById(R.id.operators_list), rowInList);
    }

    private static int daysSinceMonday() {
        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7; adding 5 mod 7 gives Monday 0 (2 + 5 = 7 →
        // 0) up to Sunday 6 (1 + 5 = 6).
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private static Date date(int days) {
        Calendar c = Calendar.getInstance();
        // A negative count goes back; Calendar rolls over months and years.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Main menu, Online Bookings, then a booking from the list: its popup. */
    private static View openOnlineBooking(MainActivity main, int index) {
        tapMenu(main, "Online Bookings");
        // The list dialog's item is clicked through its shadow, which opens the booking's popup.
        shadowOf(awaitDialog("Online Bookings")).clickOnItem(index);
        return latestPopup();
    }

    private static View latestPopup() {
        // Two frames let the popup show before it is looked up.
        frames(2);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("a popup", popup != null && popup.isShowing());
        return popup.getContentView();
    }

    private static AppointmentsPagerFragment book(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof AppointmentsPagerFragment)
                return (AppointmentsPagerFragment) f;
        // Fails the test when no pager fragment is attached.
        throw new AssertionError("no book on screen");
    }

    /** The column (a day or an operator) of the page on screen. */
    private static ListView column(MainActivity main, int i) {
        View page = book(main).getCurrentAppointmentsFragment().getView();
        // Child i of scrollview_layout is column i; an index past the last gives null, which cell
        // reports as "?".
        return (ListView) ((ViewGroup) page.findViewById(R.id.scrollview_layout)).getChildAt(i);
    }

    /** The client and the service a cell shows, drawn as the column draws it. */
    private static String cell(MainActivity main, int col, int row) {
        ListView list = column(main, col);
        // "?" tells a missing column or row apart from an empty slot, which reads "|".
        if (list == null || list.getAdapter() == null || list.getAdapter().getCount() <= row)
            return "?";
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(R.id.visit_client_label)).getText() + "|" + ((TextView) v.findViewById(R.id.visit_type_label)).getText();
    }

    private static void awaitCell(final MainActivity main, final int col, final int row, final String shown) {
        try {
            // On timeout, assertEquals reports what the cell shows instead of a bare timeout; if
            // the cell has caught up by then, the original error is rethrown.
            waitUntil("column " + col + " row " + row + " to show " + shown, () -> shown.equals(cell(main, col, row)));
        } catch (AssertionError e) {
            assertEquals("column " + col + " row " + row, shown, cell(main, col, row));
            throw e;
        }
    }

    private static String header(MainActivity main, int col) {
        View page = book(main).getCurrentAppointmentsFragment().getView();
        // Header child col belongs to column col on the same page.
        return ((TextView) ((ViewGroup) page.findViewById(R.id.date_header_view)).getChildAt(col)).getText().toString();
    }

    private static String headerDate(int days) {
        // The full weekday name, then the date, for example "Monday - 04/03/2024".
        return new SimpleDateFormat("EEEE - dd/MM/yyyy").format(date(days));
    }
}
