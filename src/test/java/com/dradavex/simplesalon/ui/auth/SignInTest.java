package com.dradavex.simplesalon.ui.auth;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.SalonTestCase;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class SignInTest extends SalonTestCase {

    @Test
    public void plainUserSignsInAndReachesTheBook() {
        MainActivity main = signInJane();
        assertNotNull(main.findViewById(R.id.appointments_view_pager));
        assertEquals("101", SimpleSalonSession.getCompanyID(RuntimeEnvironment.getApplication()));
        assertEquals("11", SimpleSalonSession.getPreferredOperatorID(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void domeUserPicksACompanyThenAnOperator() {
        MainActivity main = signIn("100", "dome", "dome-pass", 1, 0);
        assertNotNull(main.findViewById(R.id.appointments_view_pager));
        assertEquals("102", SimpleSalonSession.getPreferredCompanyID(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void wrongPasswordIsRefused() {
        startAndLogin("101", "jane", "wrong");
        waitUntil("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("You have entered your login credentials incorrectly. Please check and try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(SimpleSalonSession.isLoggedIn(RuntimeEnvironment.getApplication()));
    }
}
