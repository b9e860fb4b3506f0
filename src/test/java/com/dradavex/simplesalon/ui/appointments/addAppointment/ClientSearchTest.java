/*
 * Drives the client search screen reached from the main menu through Robolectric, against the test
 * server whose state the base class exposes. Each test signs in, opens the search from the menu,
 * then works the screen by setting field text, firing editor actions and clicking views. Answers
 * arrive asynchronously, so the tests poll conditions with waitUntil. Results are checked in two
 * places: on screen, by building list rows through the adapter, and on the server, by reading its
 * client list while holding a lock on its state object.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.SalonTestCase;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import salonserver.SalonState;

import static org.junit.Assert.assertEquals;

/** J18: Client Search from the main menu, for jane of Salon North (mobile required, email not). */
public class ClientSearchTest extends SalonTestCase {

    @Test
    public void clientSearchFromTheMenuFindsClientsByNameAndAddsANewOne() {
        SearchClientActivity search = openClientSearch();
        // The text is set before the search action fires, so the query sent is the typed fragment.
        // A lowercase part of the surname is expected to match the seeded client.
        search(search, "walk");
        waitUntil("the result", () -> "Alice Walker".equals(row(search, 0)));
        // Tapping the first result starts the client's edit screen, and follow picks up that
        // started activity.
        tapRow(results(search), 0);
        EditClientTabbedActivity record = follow(EditClientTabbedActivity.class);
        waitUntil("the record", () -> "Alice".equals(text(record, R.id.client_first_name_field)));

        addClient(search, "Zoe", "Green", "0400 111 222");
        // Once saved, the new client is expected as the first result.
        waitUntil("the new client listed", () -> "Zoe Green".equals(row(search, 0)));
        // Holding the lock on the server's state keeps the server thread from changing the client
        // list while it is read. The newest client is the last entry.
        synchronized (server.state) {
            SalonState.Client c = server.state.clients.get(server.state.clients.size() - 1);
            // The expected string ends in a space because the stored email is empty. It lists the
            // company, display name, mobile and then a blank email.
            assertEquals("101 Zoe Green 0400 111 222 ", c.CompanyID + " " + c.DisplayName + " " + c.Mobile + " " + c.Email);
        }
    }

    @Test
    public void theNewClientFormRefusesAMissingNameOrRequiredMobileButNotAnEmail() {
        SearchClientActivity search = openClientSearch();
        search.findViewById(R.id.search_client_add_button).performClick();
        AddClientActivity add = follow(AddClientActivity.class);
        // The form asks the server for the business settings as it opens.
        Context app = RuntimeEnvironment.getApplication();
        // The wait ends once session storage holds the email-requirement setting for the company.
        // The refusals below are therefore checked after the settings have been fetched.
        waitUntil("the settings", () -> app.getSharedPreferences(SimpleSalonSession.getStorage(), 0).contains("settings_for_101::CLIENT_REQUIRES_EMAIL"));
        // Refusals come in field order: first name, surname, then mobile. Filling each field moves
        // the refusal on to the next one.
        save(add, "Please provide a first name.");
        type(add, R.id.client_first_name_field, "Zoe");
        save(add, "Please provide a surname.");
        type(add, R.id.client_surname_field, "Green");
        save(add, "Please provide a valid phone number.");
        type(add, R.id.client_mobile_field, "0400 111 222");
        // No email is typed here, yet the save succeeds.
        add.findViewById(R.id.client_save_button).performClick();
        ok("Client successfully added.");
        synchronized (server.state) {
            assertEquals("", server.state.clients.get(server.state.clients.size() - 1).Email);
        }
    }

    private SearchClientActivity openClientSearch() {
        MainActivity main = signInJane();
        tapMenu(main, "Client Search");
        return follow(SearchClientActivity.class);
    }

    private static void search(SearchClientActivity search, String name) {
        EditText field = search.findViewById(R.id.search_client_field);
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static ListView results(SearchClientActivity search) {
        return search.findViewById(R.id.search_client_results_list);
    }

    /**
     * Returns null instead of failing when the list has fewer than i+1 rows, so polling can call
     * it before results arrive. For example, i=0 on an empty adapter gives null, and the callers'
     * equals on a literal accepts that.
     */
    private static String row(SearchClientActivity search, int i) {
        ListView list = results(search);
        if (list.getAdapter().getCount() <= i)
            return null;
        // The row is built afresh from the adapter with no convert view, so its bound text can be
        // read even when it is not laid out on screen.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.search_client_name_label)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so each call expects the click to raise a fresh refusal
     * toast at once.
     */
    private static void save(AddClientActivity add, String refusal) {
        add.findViewById(R.id.client_save_button).performClick();
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
    }
}
