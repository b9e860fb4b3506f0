/*
 * Exercises the visit details screen opened by tapping a visit in the appointment book, and the
 * flags, comments, services, SMS and delete actions it leads to. Robolectric ActivityControllers
 * play Android's part. The details screen is paused and stopped when a child screen starts, then
 * restarted around the child's result, and some screens are recreated as a turned screen would be.
 * After each step the tests wait for outstanding requests, then compare row text with the test
 * server's state. That state is read and changed only while holding a lock on it.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.SalonTestCase;
import com.dradavex.simplesalon.ui.appointments.addAppointment.AddServiceActivity;
import com.dradavex.simplesalon.ui.appointments.visitDetails.services.VisitServicesActivity;
import com.dradavex.simplesalon.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import salonserver.SalonState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11-J15 and J17: a tap on a visit in the book, then its details screen and the screens it opens. */
public class VisitDetailsTest extends SalonTestCase {
    /**
     * Fixed positions of rows in the details list. History rows follow these, which the count and
     * index checks in the first test rely on.
     */
    private static final int SERVICE = 0, OPERATOR = 1, PRICE = 2, CLIENT = 3, FLAGS = 4, MOBILE = 5, COMMENTS = 6;

    @Test
    public void detailsShowTheVisitItsClientAndHistory() {
        synchronized (server.state) {
            // Sets the client's birth day and month to those of the book's start date, with any
            // year. The details row should then show the birthday image.
            server.state.client("501").DOB = server.state.startDate.format(DateTimeFormatter.ofPattern("dd/MM/")) + "1990";
        }
        ListView list = list(openVisit(signInJane(), "1001").get(), "Alice Walker");

        assertEquals("Women's Cut", text(list, SERVICE, R.id.visit_service_label));
        assertEquals("Amy Adams", text(list, OPERATOR, R.id.visit_operator_label));
        assertEquals("$65.00", text(list, PRICE, R.id.visit_price_label));
        assertEquals("Paid", text(list, PRICE, R.id.visit_price_status_label));
        assertEquals(View.VISIBLE, row(list, CLIENT).findViewById(R.id.visit_details_birthday_image).getVisibility());
        assertEquals("None", text(list, FLAGS, R.id.visit_flags_label)); // Paid shows as the status, not a flag
        assertEquals("0412 345 678", text(list, MOBILE, R.id.visit_mobile_label));
        assertEquals("Likes it short at the back", text(list, COMMENTS, R.id.visit_comments_label));
        // The total is pinned at thirteen rows, and the history checks read rows 8, 10 and 11.
        assertEquals(8 + 4 + 1, list.getAdapter().getCount());
        assertEquals("Foils with Amy Adams", text(list, 8, R.id.visit_history_item_label));
        assertEquals("Women's Cut with Ben Brown", text(list, 10, R.id.visit_history_item_label));
        assertEquals("Colour 6.1 with 20 vol", text(list, 11, R.id.visit_history_comments_label));
    }

    @Test
    public void flagsSetAndClearedShowOnReturnAndOnTheServer() {
        ActivityController<VisitDetailsActivity> details = openVisit(signInJane(), "1002");
        // Recreating before the first read checks that the details rebuild their list after a
        // configuration change.
        details.recreate(); // the screen turned
        ListView list = list(details.get(), "Bob Smith");
        assertEquals("None", text(list, FLAGS, R.id.visit_flags_label));

        ActivityController<VisitFlagsActivity> flagsScreen = tapRowFor(details, list, FLAGS, VisitFlagsActivity.class);
        flagsScreen.recreate();
        VisitFlagsActivity flags = flagsScreen.get();
        ListView flagList = flags.findViewById(R.id.visit_flags_list_view);
        // Paid is shown as the price status: its row is 1 px high, and another flag's row that reuses it is not.
        View paid = flagList.getAdapter().getView(0, null, flagList);
        assertEquals(1, paid.getLayoutParams().height);
        // The 1 px Paid row is passed back as the convert view. This checks that the adapter
        // resets the height to wrap content for another flag, rather than keeping 1 px.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, flagList.getAdapter().getView(1, paid, flagList).getLayoutParams().height);
        tapRow(flagList, 1); // Arrived
        // Each tap's request is allowed to finish before the next tap, so the server applies the
        // changes in order.
        waitForRequests();
        tapRow(flagList, 2); // No Show
        waitForRequests();
        // The server's flag string after two taps. The later check shows that untapping one
        // removes only its entry.
        assertEquals("|2|3", flagsOf("1002"));
        // Returning through the details controller makes the details list rebind with the changed
        // flags.
        up(flags, details);
        // Each flag's first letter, the latest first.
        assertEquals(" N    A   ", text(list, FLAGS, R.id.visit_flags_label));

        flags = tapRowFor(details, list, FLAGS, VisitFlagsActivity.class).get();
        // Tapping the same row a second time clears that flag.
        tapRow((ListView) flags.findViewById(R.id.visit_flags_list_view), 1);
        waitForRequests();
        assertEquals("|3", flagsOf("1002"));
        up(flags, details);
        assertEquals(" N   ", text(list, FLAGS, R.id.visit_flags_label));
    }

    @Test
    public void commentsAreSaved() {
        ActivityController<VisitDetailsActivity> details = openVisit(signInJane(), "1002");
        ListView list = list(details.get(), "Bob Smith");
        VisitCommentsActivity comments = tapRowFor(details, list, COMMENTS, VisitCommentsActivity.class).get();
        type(comments, R.id.visit_comments_edit_text, "Wants a number 2 on the sides");
        comments.findViewById(R.id.visit_comments_update_button).performClick();
        ok("Comments successfully updated.");
        // Restarts the details, hands them the comments screen's result, resumes them and waits.
        // The same list object then shows the new text.
        returnTo(details, comments);

        assertEquals("Wants a number 2 on the sides", text(list, COMMENTS, R.id.visit_comments_label));
        synchronized (server.state) {
            assertEquals("Wants a number 2 on the sides", server.state.visit("1002").Comments);
        }
    }

    @Test
    public void lockedCommentsAreRefused() {
        // Cara Cole's visit, whose comments the server has locked.
        ActivityController<VisitDetailsActivity> details = openVisit(signIn("101", "jane", "jane-pass", -1, 2), "1004");
        // The locked comments show only as a toast, and the check below confirms that no comments
        // screen was started.
        row(list(details.get(), "Carol Jones"), COMMENTS).performClick();
        ok("Comments for this visit are now locked.");
        assertNull(shadowOf(details.get()).getNextStartedActivity());
    }

    @Test
    public void aServiceIsAddedAndRemoved() {
        ActivityController<VisitDetailsActivity> details = openVisit(signInJane(), "1002");
        ListView list = list(details.get(), "Bob Smith");
        row(list, SERVICE).performClick();
        // The details controller is paused and stopped by hand here, in the same way tapRowFor
        // does it.
        details.pause().stop();
        ActivityController<VisitServicesActivity> servicesScreen = followController(VisitServicesActivity.class);
        servicesScreen.recreate(); // the screen turned
        VisitServicesActivity services = servicesScreen.get();
        ListView serviceList = services.findViewById(R.id.visit_services_list);
        // The recreated services screen reloads its list, so its requests are awaited before
        // reading.
        waitForRequests();
        assertEquals(Arrays.asList("Men's Cut with Amy Adams"), serviceNames(serviceList));

        // Adding a service is an options-menu action on the services screen.
        shadowOf(services).clickMenuItem(R.id.action_add_generic);
        servicesScreen.pause().stop();
        AddServiceActivity add = follow(AddServiceActivity.class);
        tapRow((ListView) add.findViewById(R.id.service_search_results_list), 0); // Blow Dry, the first by name
        returnTo(servicesScreen, add);
        // Waits until the list shows two services, then for any requests still running, before the
        // names are compared.
        waitUntil("the added service", () -> serviceNames(serviceList).size() == 2);
        waitForRequests();
        assertEquals(Arrays.asList("Men's Cut with Amy Adams", "Blow Dry with Amy Adams"), serviceNames(serviceList));
        // The server's child visits of the group, given as visit type IDs in the order the server
        // returns them.
        assertEquals(Arrays.asList("2", "3"), childServices("1002"));

        // The delete button sits inside the service's own row.
        row(serviceList, 1).findViewById(R.id.delete_visit_service_button).performClick();
        waitUntil("the removed service", () -> serviceNames(serviceList).size() == 1);
        waitForRequests();
        assertEquals(Arrays.asList("2"), childServices("1002"));

        // Back on the details and in again, the visit still has its one service.
        up(services, details);
        services = tapRowFor(details, list, SERVICE, VisitServicesActivity.class).get();
        assertEquals(Arrays.asList("Men's Cut with Amy Adams"), serviceNames((ListView) services.findViewById(R.id.visit_services_list)));
    }

    @Test
    public void eachServiceOfAGroupShowsItsOwnOperator() {
        synchronized (server.state) {
            // The operator is changed on the server before sign-in, so the group's second service
            // loads with a different operator from the first.
            server.state.visit("1032").OperatorID = "13";
        }
        // Ben Brown's book: David Lee's colour, then a blow dry with Cara Cole.
        ActivityController<VisitDetailsActivity> details = openVisit(signIn("101", "jane", "jane-pass", -1, 1), "1003");
        VisitServicesActivity services = tapRowFor(details, list(details.get(), "David Lee"), SERVICE, VisitServicesActivity.class).get();
        waitForRequests();
        assertEquals(Arrays.asList("Full Colour with Ben Brown", "Blow Dry with Cara Cole"), serviceNames((ListView) services.findViewById(R.id.visit_services_list)));
    }

    @Test
    public void anSmsIsSentAndAnEmptyOneRefused() {
        ActivityController<VisitDetailsActivity> details = openVisit(signInJane(), "1002");
        View smsButton = row(list(details.get(), "Bob Smith"), MOBILE).findViewById(R.id.visit_details_sms_button);
        assertTrue(smsButton.isEnabled());
        smsButton.performClick();
        details.pause().stop();
        ActivityController<SendSMSActivity> smsScreen = followController(SendSMSActivity.class);
        smsScreen.recreate(); // the screen turned
        // Left and come back to, the screen measures the keyboard again.
        smsScreen.pause().stop().restart().resume();
        // Advances two frames before the keyboard popup's state is read.
        frames(2);
        SendSMSActivity sms = smsScreen.get();
        // The popup is a private field of the keyboard height provider, so it is read by
        // reflection.
        assertTrue(ReflectionHelpers.<PopupWindow>getField(sms.fragment.keyboardHeightProvider, "popupWindow").isShowing());

        sms.findViewById(R.id.send_sms_button).performClick();
        // Sending with no text gives a toast. The later server check finds exactly one SMS, so the
        // refused attempt sent nothing.
        ok("Please enter a message to send.");
        type(sms, R.id.send_sms_text, "Running 10 minutes late");
        sms.findViewById(R.id.send_sms_button).performClick();
        ok("Message successfully sent.");
        // After a successful send, the SMS screen finishes itself.
        assertTrue(sms.isFinishing());
        synchronized (server.state) {
            assertEquals(1, server.state.sentSms.size());
            // The SMS is stored against the visit's client.
            assertEquals("502", server.state.sentSms.get(0).ClientID);
            assertEquals("Running 10 minutes late", server.state.sentSms.get(0).Message);
        }
    }

    @Test
    public void staffTheBusinessForbidsToSmsSeeTheMobileButNoSmsButton() {
        synchronized (server.state) {
            // The role and company setting are changed before sign-in, so the app loads them when
            // it signs in.
            server.state.user("jane").RoleID = "2";
            server.state.company("101").Settings.put("ALLOW_STAFF_TO_SMS", "false");
        }
        ListView list = list(openVisit(signInJane(), "1002").get(), "Bob Smith");
        View mobile = row(list, MOBILE);
        assertEquals("0423 456 789", text(list, MOBILE, R.id.visit_mobile_label));
        assertTrue(mobile.findViewById(R.id.visit_details_phone_button).isEnabled());
        assertFalse(mobile.findViewById(R.id.visit_details_sms_button).isEnabled());
        // The disabled SMS button is also fully transparent, while the phone button stays enabled.
        assertEquals(0f, mobile.findViewById(R.id.visit_details_sms_button).getAlpha(), 0f);
    }

    @Test
    public void aDeletedVisitLeavesTheBook() {
        MainActivity main = signInJane();
        ActivityController<VisitDetailsActivity> details = openVisit(main, "1002");
        ListView list = list(details.get(), "Bob Smith");
        // The delete button is in the last row of the details list.
        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.delete_appointment_button).performClick();
        // Two messages follow in order: the delete question, then the success notice.
        ok("Delete Appointment?.");
        ok("Appointment successfully deleted.");
        assertTrue(details.get().isFinishing());
        returnTo(main, details.get());

        // The book must lose this visit but still show another one. This rules out a book that is
        // simply empty or not yet drawn.
        waitUntil("the book without the visit", () -> visitCell(main.getWindow().getDecorView(), "1002") == null
                && visitCell(main.getWindow().getDecorView(), "1001") != null);
        synchronized (server.state) {
            assertNull(server.state.visit("1002"));
        }
    }

    // ---- private helpers: the host's part (taps, Android's lifecycle and results) and waits

    /** Taps the visit in the book and brings up its details. */
    private static ActivityController<VisitDetailsActivity> openVisit(MainActivity main, String visitID) {
        tapVisit(main, visitID);
        return followController(VisitDetailsActivity.class);
    }

    /** The details list, once the screen's requests (client, history, visit) are answered. */
    private static ListView list(VisitDetailsActivity details, String client) {
        // Rows are filled only after the client, history and visit answers arrive, so reading
        // earlier would find stale or missing text.
        waitForRequests();
        ListView list = details.findViewById(R.id.visit_details_list);
        // Checking the client name guards against reading the details of the wrong visit.
        assertEquals(client, text(list, CLIENT, R.id.visit_client_label));
        return list;
    }

    /** Taps a row of the details; Android stops the details under the screen it opens. */
    private static <T extends Activity> ActivityController<T> tapRowFor(ActivityController<?> details, ListView list, int position, Class<T> opens) {
        row(list, position).performClick();
        // Pausing and stopping the details mirrors what Android does to the screen underneath. The
        // returnTo helper later restarts it.
        details.pause().stop();
        return followController(opens);
    }

    /** Taps Up; Android finishes the screen and hands its result to the one below. */
    private static void up(Activity top, ActivityController<?> below) {
        // android.R.id.home is the Up button in the action bar.
        shadowOf(top).clickMenuItem(android.R.id.home);
        returnTo(below, top);
    }

    /** Like the shared returnTo, with Android restarting the screen below around the result. */
    private static void returnTo(ActivityController<?> below, Activity top) {
        // Precondition: the upper screen must already have finished itself.
        assertTrue(top.isFinishing());
        // Restart, then the result, then resume follows Android's order. The result arrives after
        // the screen restarts and before it resumes.
        below.restart();
        returnTo(below.get(), top);
        below.resume();
        // Resuming may start new requests, so they are awaited before callers read the list.
        waitForRequests();
    }

    private String flagsOf(String visitID) {
        synchronized (server.state) {
            return server.state.visit(visitID).Flags;
        }
    }

    private List<String> childServices(String parentID) {
        List<String> types = new ArrayList<>();
        synchronized (server.state) {
            // Each child visit contributes its visit type ID, in the order the server's children
            // call returns them.
            for (SalonState.Visit v : server.state.children(parentID))
                types.add(v.VisitTypeID);
        }
        return types;
    }

    private static List<String> serviceNames(ListView list) {
        List<String> names = new ArrayList<>();
        // Footer rows are excluded from the count. For example, a count of 3 with one footer reads
        // rows 0 and 1.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
            names.add(text(list, i, R.id.visit_service_name_label));
        return names;
    }

    private static String text(ListView list, int position, int id) {
        return text(row(list, position), id);
    }
}
