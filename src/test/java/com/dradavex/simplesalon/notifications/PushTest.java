/*
 * Drives the app's push handling through Robolectric: a token handed to PushNotificationReceiver
 * during sign-in, FCM-shaped RemoteMessages fed to that receiver, and taps on the resulting
 * notifications sent as the PendingIntents they hold. Results are checked in three places: the
 * notifications the shadow NotificationManager holds, the screens and dialogs the taps lead to,
 * and the test server's state, read under a lock on server.state. Most tests first call
 * signInJaneWithToken, which leaves MainActivity showing Amy's day so that later taps are handled
 * by a live screen; signedOutTheActionFollowsTheLogin taps before any sign-in. bookingMessage
 * builds its data from the server's seed visits, so the expected texts follow that seed.
 */
package com.dradavex.simplesalon.notifications;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.SalonTestCase;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.api.SimpleSalonWebServiceAdapter;
import com.dradavex.simplesalon.ui.appointments.AppointmentsPagerFragment;
import com.dradavex.simplesalon.ui.auth.LoginFirstTimeActivity;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;
import com.google.firebase.messaging.RemoteMessage;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import salonserver.SalonState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J24-J26: the device token, push messages and their actions, and the test push. Play services'
 * part (a token, a message, a tap on a notification) is done as it would do it.
 */
public class PushTest extends SalonTestCase {
    /**
     * The token passed to onNewToken; waitForDevice and the test-push check compare the server's
     * records against this exact string.
     */
    private static final String TOKEN = "fcm-token-of-this-device";

    // ---- J24

    @Test
    public void theTokenIsRegisteredWithEachOperatorChosen() {
        // Row 0 of the operator list was picked during sign-in, so the registration is expected
        // under operator 11.
        MainActivity main = signInJaneWithToken();
        waitForDevice("101", "11");

        // The book's operator drop-down: tap the title, pick Ben Brown.
        TextView title = (TextView) main.findViewById(R.id.toolbar_title);
        // A lone ACTION_DOWN on the title opens the drop-down here; idling the main looper lets it
        // appear before tapRow looks up operators_list.
        long t = SystemClock.uptimeMillis();
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tapRow((ListView) main.findViewById(R.id.operators_list), 1);
        // Still exactly one device record (waitForDevice requires size() == 1), now under operator
        // 12: changing operator re-registers the same token instead of adding a second device.
        waitForDevice("101", "12");
    }

    // ---- J25

    @Test
    public void plainAndOnlineBookingMessagesShowNotifications() {
        // No data bundle, so the message carries only its notification part, and the notification
        // it gives has no actions.
        receive(message("Salon news", "Closed on Monday", null));
        Notification plain = onlyNotification();
        assertEquals(PushNotificationReceiver.kChannelID, plain.getChannelId());
        assertNotNull(notifications().getNotificationChannel(plain.getChannelId()));
        assertEquals("Closed on Monday", plain.extras.getString(Notification.EXTRA_TEXT));
        assertNull(plain.actions);

        // cancelAll empties the shadow's list, so onlyNotification, which asserts exactly one,
        // sees only the booking's notification.
        notifications().cancelAll();
        receive(bookingMessage("1008"));
        Notification booking = onlyNotification();
        assertEquals(PushNotificationReceiver.kChannelID, booking.getChannelId());
        assertEquals("New online booking", booking.extras.getString(Notification.EXTRA_TITLE));
        // The date is read from the seed visit rather than written out; the time and operator are
        // fixed by the seed booking 1008.
        assertTrue(booking.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
                .endsWith("Blow Dry on " + visit("1008").Date + " @ 3:00 PM with Cara Cole"));
        // The order Accept, Reject, View matters: the other tests reach them as actions[0], [1]
        // and [2].
        assertEquals(3, booking.actions.length);
        assertEquals("Accept", booking.actions[0].title.toString());
        assertEquals("Reject", booking.actions[1].title.toString());
        assertEquals("View", booking.actions[2].title.toString());
    }

    @Test
    public void acceptAndRejectReachTheBook() throws Exception {
        signInJaneWithToken();

        receive(bookingMessage("1008"));
        // The action's PendingIntent starts MainActivity, which follow picks up; the accept runs
        // there and then shows its dialog.
        tap(onlyNotification().actions[0].actionIntent);
        final MainActivity main = follow(MainActivity.class);
        awaitDialog("Appointment Accepted");
        waitUntil("the booking in the book", () -> bookShows(main, "Blow Dry"));
        // Accepting also clears the notification that asked for it.
        assertEquals(0, notifications().getActiveNotifications().length);
        synchronized (server.state) {
            // IsSlickUnconfirmed false is the server's record of an accepted online booking.
            assertFalse(server.state.visit("1008").IsSlickUnconfirmed);
        }

        receive(bookingMessage("1009"));
        tap(onlyNotification().actions[1].actionIntent);
        follow(MainActivity.class);
        awaitDialog("Appointment Rejected");
        synchronized (server.state) {
            // A rejected booking is removed from the server, so visit() finds nothing for it.
            assertNull(server.state.visit("1009"));
        }
    }

    @Test
    public void viewCentresTheBookingAndABodyTapAsksBeforeAccepting() throws Exception {
        signInJaneWithToken();

        receive(bookingMessage("1008"));
        tap(onlyNotification().actions[2].actionIntent);
        final MainActivity main = follow(MainActivity.class);
        final TextView title = (TextView) main.findViewById(R.id.toolbar_title);
        // View switches the book to the booking's operator and shows it still labelled as an
        // online booking, that is, not yet accepted.
        waitUntil("the booking in its operator's book", () -> "Cara Cole".equals(title.getText().toString()) && bookShows(main, "Online booking: Blow Dry"));

        receive(bookingMessage("1008"));
        // contentIntent is a tap on the notification's body rather than on an action; it asks
        // before doing anything.
        tap(onlyNotification().contentIntent);
        final MainActivity again = follow(MainActivity.class);
        AlertDialog prompt = awaitDialog("Accept Appointment");
        synchronized (server.state) {
            // Until the prompt is answered the server still holds the booking as unconfirmed.
            assertTrue(server.state.visit("1008").IsSlickUnconfirmed);
        }
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog("Appointment Accepted");
        waitUntil("the booking in the book", () -> bookShows(again, "Blow Dry"));
        synchronized (server.state) {
            assertFalse(server.state.visit("1008").IsSlickUnconfirmed);
        }
    }

    @Test
    public void signedOutTheActionFollowsTheLogin() throws Exception {
        // Nobody is signed in here, so the accept is expected to wait until login and the choice
        // of an operator are done.
        receive(bookingMessage("1008"));
        tap(onlyNotification().actions[0].actionIntent);

        LoginFirstTimeActivity login = follow(LoginFirstTimeActivity.class);
        type(login, R.id.txtCompanyID, "101");
        type(login, R.id.txtUsername, "jane");
        type(login, R.id.txtPassword, "jane-pass");
        // The login handler is called directly, as the button would call it, with no view.
        login.login(null);
        SelectPreferredOperatorActivity operators = follow(SelectPreferredOperatorActivity.class);
        tapRow((ListView) operators.findViewById(R.id.operators_list), 0);
        final MainActivity main = follow(MainActivity.class);
        awaitDialog("Appointment Accepted");
        waitUntil("the booking in the book", () -> bookShows(main, "Blow Dry"));
        synchronized (server.state) {
            assertFalse(server.state.visit("1008").IsSlickUnconfirmed);
        }
    }

    // ---- J26

    @Test
    public void aTestPushGoesOnlyToARegisteredDevice() {
        MainActivity main = signInJaneWithToken();
        waitForDevice("101", "11");

        // One slot per request; an array, so the anonymous adapters can write to it. The device is
        // registered under operator 11 only, so the request for operator 12 is expected to fail.
        final String[] heard = new String[2];
        new SimpleSalonMobileAPI().sendTestPushNotification(main, new SimpleSalonWebServiceAdapter() {
            public void didSendTestNotification() { heard[0] = "sent"; }
            public void didFailWithError() { heard[0] = "failed"; }
        }, "101", "11", "Owner");
        new SimpleSalonMobileAPI().sendTestPushNotification(main, new SimpleSalonWebServiceAdapter() {
            public void didSendTestNotification() { heard[1] = "sent"; }
            public void didFailWithError() { heard[1] = "failed"; }
        }, "101", "12", "Owner");
        // Both requests answer asynchronously; waitUntil polls until each adapter has been called.
        waitUntil("both answers", () -> heard[0] != null && heard[1] != null);

        assertEquals("sent", heard[0]);
        assertEquals("failed", heard[1]);
        synchronized (server.state) {
            assertEquals(1, server.state.testPushes.size());
            // The single recorded test push went to this device's token.
            assertEquals(TOKEN, server.state.testPushes.get(0).DeviceTokens.get(0));
        }
    }

    // ---- the host's part and what it looks at

    /**
     * Jane's first sign-in, with Firebase handing over the token while the login screen is up,
     * until the book shows Amy's day: its operators have loaded (the title takes taps from then on)
     * and a notification tapped from here on is the new screen's to act on.
     */
    private static MainActivity signInJaneWithToken() {
        startAndLogin("101", "jane", "jane-pass");
        // The token arrives while the login screen is up, before any operator is chosen, so
        // registration with an operator can only follow the pick below.
        Robolectric.buildService(PushNotificationReceiver.class).create().get().onNewToken(TOKEN);
        SelectPreferredOperatorActivity operators = follow(SelectPreferredOperatorActivity.class);
        tapRow((ListView) operators.findViewById(R.id.operators_list), 0);
        MainActivity main = follow(MainActivity.class);
        // Bob Smith's Men's Cut is on Amy's day today, so finding it means the book has loaded.
        waitUntil("Amy's day", () -> bookShows(main, "Men's Cut"));
        return main;
    }

    private static void receive(RemoteMessage message) {
        // Each message goes to a newly built and created service, as Android would start one for a
        // delivery, so no instance state of the receiver carries over between messages.
        Robolectric.buildService(PushNotificationReceiver.class).create().get().onMessageReceived(message);
    }

    /** A message as FCM delivers it: data keys as sent, the notification part under gcm.n.*. */
    private static RemoteMessage message(String title, String body, Bundle data) {
        // The data bundle passed in is changed in place. gcm.n.e set to "1" is the flag FCM sets
        // when a message has a notification part, and gcm.n.title and gcm.n.body are read back as
        // that part's title and body.
        Bundle b = data == null ? new Bundle() : data;
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", body);
        return new RemoteMessage(b);
    }

    /** The server's online-booking push for a seed booking. */
    private RemoteMessage bookingMessage(String visitID) {
        Bundle data = new Bundle();
        synchronized (server.state) {
            // An ID missing from the seed gives null here and fails at the next line.
            SalonState.Visit v = server.state.visit(visitID);
            data.putString("visitID", v.VisitID);
            data.putString("visitOperatorID", v.OperatorID);
            // Names are looked up from the operator and service records so the push reads as the
            // server would send it.
            data.putString("operatorName", server.state.operator(v.OperatorID).DisplayName);
            data.putString("visitTypeName", server.state.service(v.VisitTypeID).Name);
            data.putString("visitTime", v.Time);
            data.putString("visitDate", v.Date);
        }
        return message("New online booking", "Please accept or reject the booking", data);
    }

    /** Whether the day on screen shows a visit of Bob Smith's (1002 today, booking 1008) under this label. */
    private static boolean bookShows(MainActivity main, String label) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only the pager fragment contributes a page; any other fragment leaves day null and
            // the row loop does not run.
            View page = f instanceof AppointmentsPagerFragment ? ((AppointmentsPagerFragment) f).getCurrentAppointmentsFragment().getView() : null;
            ListView day = page == null ? null : (ListView) ((ViewGroup) page.findViewById(R.id.scrollview_layout)).getChildAt(0);
            for (int row = 0; day != null && day.getAdapter() != null && row < day.getAdapter().getCount(); row++) {
                // Each row is built afresh from the adapter with no recycled view, so rows
                // scrolled out of sight are checked too.
                View cell = day.getAdapter().getView(row, null, day);
                TextView client = (TextView) cell.findViewById(R.id.visit_client_label);
                TextView service = (TextView) cell.findViewById(R.id.visit_type_label);
                // Rows without a client label are passed over.
                if (client != null && "Bob Smith".contentEquals(client.getText()) && label.contentEquals(service.getText()))
                    return true;
            }
        }
        return false;
    }

    private SalonState.Visit visit(String id) {
        synchronized (server.state) {
            return server.state.visit(id);
        }
    }

    /** A tap on the notification or one of its actions: Android sends the PendingIntent it holds. */
    private static void tap(PendingIntent intent) throws PendingIntent.CanceledException {
        // Idling after send lets the activity or service the intent starts run before the test
        // looks for it.
        intent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification onlyNotification() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        // More than one notification fails the test here rather than picking one.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private void waitForDevice(final String companyID, final String operatorID) {
        waitUntil("the device registered for operator " + operatorID, new Callable<Boolean>() {
            public Boolean call() {
                synchronized (server.state) {
                    // True only for exactly one device record holding this token, company and
                    // operator; a stale or duplicate registration keeps the wait going.
                    return server.state.devices.size() == 1 && TOKEN.equals(server.state.devices.get(0).DeviceToken)
                            && companyID.equals(server.state.devices.get(0).CompanyID)
                            && operatorID.equals(server.state.devices.get(0).OperatorID);
                }
            }
        });
    }
}
