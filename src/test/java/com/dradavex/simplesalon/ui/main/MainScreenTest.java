/*
 * Robolectric tests of the main screen that drive activities with the helpers inherited from
 * SalonTestCase and change the test server's data through server.state. They cover signing out
 * from the menu, a password changed on the server while the app is in the background, a server
 * minimum version above the app's own, and a preferred operator chosen in settings that changes
 * whose appointments the book shows. Every edit to server.state is made inside synchronized
 * (server.state), the lock SalonServer holds while it answers a call.
 */
package com.dradavex.simplesalon.ui.main;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.SalonTestCase;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.appointments.AppointmentsListView;
import com.dradavex.simplesalon.ui.auth.LoginFirstTimeActivity;
import com.dradavex.simplesalon.ui.auth.LoginLaterActivity;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6 (logout), J7 (re-authentication in the foreground), J8 (minimum version), J23 (preferred operator). */
public class MainScreenTest extends SalonTestCase {

    @Test
    public void logoutFromTheMenuClearsTheSession() {
        MainActivity main = signInJane();
        tapMenu(main, "Logout");
        follow(LoginLaterActivity.class);
        // Reaching the login screen is not enough on its own; these two checks show that the
        // stored session and its token were really removed.
        assertFalse(SimpleSalonSession.isLoggedIn(RuntimeEnvironment.getApplication()));
        assertNull(SimpleSalonSession.getUserToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void refusedReauthenticationInTheForegroundLogsOut() {
        ActivityController<MainActivity> main = signInJaneController();
        // The cast gives access to handleLifecycleEvent, so the process lifecycle can be moved to
        // the background and back in step with the activity.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The activity stops before the process does, the order in which a whole app leaves the
        // foreground.
        main.pause().stop();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        synchronized (server.state) {
            // With the stored password no longer matching, the app's next re-authentication with
            // its saved login is refused.
            server.state.user("jane").Password = "changed-elsewhere";
        }
        // Restart, then the process ON_START, then resume brings the app back to the foreground;
        // the timeout notice is expected only after this.
        main.restart();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        main.resume();

        // The refusal comes back asynchronously, so the test polls for the notice, and the session
        // must already be cleared by the time it appears.
        waitUntil("the notice", () -> dialog("Your session has timed out. Please sign in again.") != null);
        assertFalse(SimpleSalonSession.isLoggedIn(RuntimeEnvironment.getApplication()));
        dialog("Your session has timed out. Please sign in again.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(LoginLaterActivity.class);
    }

    @Test
    public void serverMinimumAboveTheAppShowsTheUpdatePrompt() {
        synchronized (server.state) {
            // Compared as plain text, "1.10" sorts below "1.8.1", so the prompt appears only if
            // the version parts are compared as numbers (10 against 8).
            server.state.minVersion = "1.10"; // numerically above 1.8.1
        }
        // The launcher finishes in onCreate, so Android neither starts nor resumes it.
        Robolectric.buildActivity(SplashActivity.class).create();
        follow(LoginFirstTimeActivity.class);
        String prompt = "This version of the app is now out of date.\n\nPlease visit the PlayStore to get the latest version to continue.";
        waitUntil("the update prompt", () -> dialog(prompt) != null);
        assertEquals("Update", String.valueOf(shadowOf(dialog(prompt)).getTitle()));
    }

    @Test
    public void preferredOperatorChosenInSettingsChangesTheBook() {
        ActivityController<MainActivity> main = signInJaneController();
        final MainActivity activity = main.get();
        // Each poll runs one frame so queued UI work can finish before the book is read again.
        waitUntil("Amy's day", () -> {
            frames(1);
            return bookClients(activity).contains("Bob Smith");
        });
        assertFalse(bookClients(activity).contains("David Lee"));

        tapMenu(activity, "Settings");
        tap(activity.findViewById(R.id.settings_list), "Amy Adams");
        // The settings screen stays in front while the picker opens, so main is paused and stopped
        // by hand before the picker is followed.
        main.pause().stop();
        SelectPreferredOperatorActivity operators = follow(SelectPreferredOperatorActivity.class);
        // Row 1 is the second operator in the list; picking it is expected to finish the picker at
        // once.
        tapRow((ListView) operators.findViewById(R.id.operators_list), 1);
        assertTrue(operators.isFinishing());
        main.restart().resume();
        assertTrue(find(activity.findViewById(R.id.settings_list), "Ben Brown") != null);

        // While the test holds this lock, any server call that takes it waits, so the book's
        // reload cannot finish during these five frames.
        synchronized (server.state) {
            tapMenu(activity, "Appointments");
            frames(5);
        }
        waitUntil("Ben's day", () -> {
            frames(1);
            return bookClients(activity).contains("David Lee");
        });
        assertFalse(bookClients(activity).contains("Bob Smith"));
        assertEquals("Ben Brown", text(activity, R.id.toolbar_title));
    }

    // ---- private helpers

    /** The client names the book's columns show, every row of every page. */
    private static List<String> bookClients(MainActivity main) {
        // Names are collected from every AppointmentsListView below the fragment container, so the
        // result covers the whole book and not just one list.
        List<String> names = new ArrayList<>();
        collectClients(main.findViewById(R.id.fragment_container), names);
        return names;
    }

    private static void collectClients(View v, List<String> names) {
        // Each row is built fresh with getView(i, null, parent), so rows that are scrolled out of
        // view or not yet laid out are counted too; rows with an empty client label are skipped.
        if (v instanceof AppointmentsListView) {
            ListAdapter adapter = ((ListView) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                TextView label = adapter.getView(i, null, (ViewGroup) v).findViewById(R.id.visit_client_label);
                if (label != null && label.getText().length() > 0)
                    names.add(label.getText().toString());
            }
        }
        // The walk still descends into the children of an AppointmentsListView, but only
        // AppointmentsListView instances are read, so no name is added twice.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            collectClients(((ViewGroup) v).getChildAt(i), names);
    }
}
