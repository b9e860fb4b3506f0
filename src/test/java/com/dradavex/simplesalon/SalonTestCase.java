package com.dradavex.simplesalon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.ui.appointments.AppointmentsListView;
import com.dradavex.simplesalon.ui.appointments.addAppointment.AddClientActivity;
import com.dradavex.simplesalon.ui.auth.LoginFirstTimeActivity;
import com.dradavex.simplesalon.ui.companies.SelectPreferredCompanyActivity;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.main.SplashActivity;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import salonserver.SalonServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the web-service replacement (stubs/server), started fresh
 * from its data file for every test. The helpers only do what Android and the user would do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SalonTestCase {
    protected static SalonServer server;

    @Before
    public void startServer() throws Exception {
        // The port of the app's own web-service URL.
        server = SalonServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.simple_salon_api_url)).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper a frame (16ms) at a time, as the display would, until the condition
     * holds, while requests finish on their threads.
     */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                frames(1);
                if (condition.call()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the app to start an activity, checks its class and brings it up as Android would. */
    protected static <T extends Activity> T follow(Class<T> expected) {
        return followController(expected).get();
    }

    /** Like follow, but hands back the controller, to move the activity through its lifecycle. */
    protected static <T extends Activity> ActivityController<T> followController(Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitUntil("an activity to start", new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // On a device the first frames are drawn before the web service answers: the tests hold their
        // server; RunApp, whose server runs elsewhere, holds the app's requests, which go one after another.
        CountDownLatch drawn = new CountDownLatch(1);
        if (server == null)
            AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { drawn.await(); } catch (InterruptedException e) { } });
        // Android hands the new screen its own copy of the intent, through a Parcel.
        Parcel parcel = Parcel.obtain();
        started[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        synchronized (server == null ? drawn : server.state) {
            ActivityController<T> controller = Robolectric.buildActivity(expected, delivered).setup();
            frames(3);
            drawn.countDown();
            return controller;
        }
    }

    protected static void frames(int count) {
        for (int i = 0; i < count; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Taps the row of a list once the list shows it. */
    protected static void tapRow(final ListView list, final int position) {
        waitUntil("row " + position, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > position;
            }
        });
        shadowOf(list).populateItems();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (!row.performClick()) {
            View clickable = findClickable(row);
            assertNotNull("a tappable view in row " + position, clickable);
            clickable.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findClickable(View v) {
        if (v.hasOnClickListeners())
            return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findClickable(g.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The row at a position, scrolled into view. */
    protected static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Starts the app from its launcher and types the first-time login. */
    protected static LoginFirstTimeActivity startAndLogin(String companyID, String username, String password) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginFirstTimeActivity login = follow(LoginFirstTimeActivity.class);
        type(login, R.id.txtCompanyID, companyID);
        type(login, R.id.txtUsername, username);
        type(login, R.id.txtPassword, password);
        login.login(null);
        return login;
    }

    /** A new user's sign-in, from the launcher to the appointment book: company (dome users) and operator. */
    protected static MainActivity signIn(String companyID, String username, String password, int companyRow, int operatorRow) {
        return signInController(companyID, username, password, companyRow, operatorRow).get();
    }

    protected static ActivityController<MainActivity> signInController(String companyID, String username, String password, int companyRow, int operatorRow) {
        startAndLogin(companyID, username, password);
        if (companyRow >= 0) {
            SelectPreferredCompanyActivity companies = follow(SelectPreferredCompanyActivity.class);
            tapRow((ListView) companies.findViewById(R.id.companies_list), companyRow);
        }
        SelectPreferredOperatorActivity operators = follow(SelectPreferredOperatorActivity.class);
        tapRow((ListView) operators.findViewById(R.id.operators_list), operatorRow);
        return followController(MainActivity.class);
    }

    /** The plain seed user of Salon North, signed in with its first operator. */
    protected static MainActivity signInJane() {
        return signIn("101", "jane", "jane-pass", -1, 0);
    }

    protected static ActivityController<MainActivity> signInJaneController() {
        return signInController("101", "jane", "jane-pass", -1, 0);
    }

    /** Taps what shows the text (a button, a list row) under root. */
    protected static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("\"" + text + "\" on screen", v);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View v, String text) {
        if (v instanceof ListView)
            shadowOf((ListView) v).populateItems();
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The alert on screen with the message, if any (the app's spinners are dialogs too). */
    protected static AlertDialog dialog(String message) {
        for (Dialog d : ShadowAlertDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    /** Waits for the alert with this title on screen; spinners (ProgressDialog, title "") are passed over. */
    protected static AlertDialog awaitDialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("the dialog " + title, () -> {
            for (Dialog d : ShadowAlertDialog.getShownDialogs())
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the alert with this message and taps its OK. */
    protected static void ok(String message) {
        waitUntil("the message \"" + message + "\"", () -> dialog(message) != null);
        dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer with the toolbar's menu button and taps the item. */
    protected static void tapMenu(Activity main, String item) {
        shadowOf(main).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(main.findViewById(R.id.menu_list_view), item);
    }

    /** Android hands the finished screen's result to the screen that started it. */
    protected static void returnTo(Activity parent, Activity child) {
        waitUntil("the screen to close", child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** From client search, adds a client with the new client form, once its requests are answered. */
    protected static void addClient(Activity search, String firstName, String surname, String mobile) {
        search.findViewById(R.id.search_client_add_button).performClick();
        AddClientActivity add = follow(AddClientActivity.class);
        waitForRequests();
        type(add, R.id.client_first_name_field, firstName);
        type(add, R.id.client_surname_field, surname);
        type(add, R.id.client_mobile_field, mobile);
        add.findViewById(R.id.client_save_button).performClick();
        ok("Client successfully added.");
        returnTo(search, add);
    }

    /** The app's requests go one after another (AsyncTask's serial executor): waits for those sent so far. */
    protected static void waitForRequests() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil("the app's requests", done::get);
    }

    /** Taps the visit's first cell in the book once the book shows it. */
    protected static void tapVisit(Activity main, String visitID) {
        View[] cell = new View[1];
        waitUntil("visit " + visitID + " in the book", () -> (cell[0] = visitCell(main.getWindow().getDecorView(), visitID)) != null);
        cell[0].performClick();
    }

    /** The first cell of the visit in whichever column of the book shows it, or null. */
    protected static View visitCell(View v, String visitID) {
        if (v instanceof AppointmentsListView) {
            ListView list = (ListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof IVisit && visitID.equals(((IVisit) item).VisitID))
                    return row(list, i);
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = visitCell(((ViewGroup) v).getChildAt(i), visitID);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The text of the view with this id, under a view or on a screen. */
    protected static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
