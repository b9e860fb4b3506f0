/*
 * Signs in through the first-time login against the local test server, then checks where each kind
 * of account ends up and what the session stores. Refused sign-ins are read from the latest toast
 * after waiting for one to appear. One test replaces the server with a bare HTTP server that
 * answers every request with an HTML page on the same port. Another writes an unusable key file so
 * that encrypting the password fails.
 */
package com.dradavex.simplesalon.ui.auth;

import android.net.Uri;
import android.widget.ListView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.SalonTestCase;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.companies.SelectPreferredCompanyActivity;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import salonserver.SalonServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class SignInTest extends SalonTestCase {

    @Test
    public void plainUserSignsInAndReachesTheBook() {
        MainActivity main = signInJane();
        // The appointments pager shows that the book was reached.
        assertNotNull(main.findViewById(R.id.appointments_view_pager));
        assertEquals("101", SimpleSalonSession.getCompanyID(RuntimeEnvironment.getApplication()));
        // No operator picker appears for this user; the session already holds a preferred
        // operator.
        assertEquals("11", SimpleSalonSession.getPreferredOperatorID(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void domeUserPicksACompanyThenAnOperator() {
        // Each list screen is turned (recreated) before its row is tapped.
        startAndLogin("100", "dome", "dome-pass");
        ActivityController<SelectPreferredCompanyActivity> companies = followController(SelectPreferredCompanyActivity.class);
        // Each picker is recreated before its row is tapped, so the list must survive being
        // rebuilt.
        companies.recreate();
        tapRow((ListView) companies.get().findViewById(R.id.companies_list), 1);
        ActivityController<SelectPreferredOperatorActivity> operators = followController(SelectPreferredOperatorActivity.class);
        operators.recreate();
        tapRow((ListView) operators.get().findViewById(R.id.operators_list), 0);
        MainActivity main = follow(MainActivity.class);
        assertNotNull(main.findViewById(R.id.appointments_view_pager));
        assertEquals("102", SimpleSalonSession.getPreferredCompanyID(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void wrongPasswordIsRefused() {
        startAndLogin("101", "jane", "wrong");
        assertEquals("You have entered your login credentials incorrectly. Please check and try again.", refusal());
        // A refused sign-in leaves the session logged out.
        assertFalse(SimpleSalonSession.isLoggedIn(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anErrorPageInPlaceOfTheServicesAnswerIsRefused() throws Exception {
        // The port comes from the app's configured API URL, so the replacement server listens
        // where the app sends requests.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.simple_salon_api_url)).getPort();
        // The test server is stopped first so the port is free to bind.
        server.stop();
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        page.createContext("/", ex -> {
            byte[] body = "<html><body>Service Unavailable</body></html>".getBytes("UTF-8");
            // The status is 200, so the app must reject the answer because of its HTML body, not
            // its status code.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        try {
            startAndLogin("101", "jane", "jane-pass");
            assertNotNull(refusal());
            assertFalse(SimpleSalonSession.isLoggedIn(RuntimeEnvironment.getApplication()));
        } finally {
            page.stop(0);
            // The finally block always puts a server back on the same port in the shared field,
            // even when the assertions fail.
            server = SalonServer.start(port);
        }
    }

    @Test
    public void aSecretThatCannotBeEncryptedIsNotStoredInPlainText() throws Exception {
        // A key the cipher refuses, so encrypting the password throws.
        try (FileOutputStream key = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "simple_salon_key"))) {
            // Three bytes are too short for the cipher to accept as a key.
            key.write(new byte[] {1, 2, 3});
        }
        startAndLogin("101", "jane", "jane-pass");
        // The sign-in still goes on to the operator picker even though encryption failed.
        follow(SelectPreferredOperatorActivity.class);
        // No stored preference may hold the plain password as its value.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(SimpleSalonSession.getStorage(), 0).getAll().containsValue("jane-pass"));
        assertNull(SimpleSalonSession.getPassword(RuntimeEnvironment.getApplication()));
    }

    /** The toast that refuses the sign-in. */
    private static String refusal() {
        // Polls until any toast has been shown.
        waitUntil("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // Only the latest toast is returned, so an earlier toast could be missed.
        return ShadowToast.getTextOfLatestToast();
    }
}
