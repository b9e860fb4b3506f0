package com.dradavex.simplesalon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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

import java.util.concurrent.Callable;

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
    protected SalonServer server;

    @Before
    public void startServer() throws Exception {
        // The port of the app's own web-service URL.
        server = SalonServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.simple_salon_api_url)).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while requests finish on their threads. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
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
        final Intent[] started = new Intent[1];
        waitUntil("an activity to start", new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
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
        startAndLogin(companyID, username, password);
        if (companyRow >= 0) {
            SelectPreferredCompanyActivity companies = follow(SelectPreferredCompanyActivity.class);
            tapRow((ListView) companies.findViewById(R.id.companies_list), companyRow);
        }
        SelectPreferredOperatorActivity operators = follow(SelectPreferredOperatorActivity.class);
        tapRow((ListView) operators.findViewById(R.id.operators_list), operatorRow);
        return follow(MainActivity.class);
    }

    /** The plain seed user of Salon North, signed in with its first operator. */
    protected static MainActivity signInJane() {
        return signIn("101", "jane", "jane-pass", -1, 0);
    }
}
