/*
 * Checks which login screen the launcher opens based on the stored login method. It also covers
 * the later password and passcode logins, the passcode lockout, and the passcode and login-method
 * choices in Settings. A fresh app start is simulated by building the splash activity, and each
 * test follows whichever activity that start leads to. Passcodes are entered on the PIN screen
 * reached from Settings. The main screen is stopped while that screen is up and restarted
 * afterwards, with the main looper idled briefly between codes.
 */
package com.dradavex.simplesalon.ui.auth;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.SalonTestCase;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.main.SplashActivity;
import com.dradavex.simplesalon.ui.security.SecurityPINActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 (login screen by stored method), J3 (later login), J4 (passcode login), J5 (passcode and login method in Settings). */
public class LoginMethodsTest extends SalonTestCase {

    @Test
    public void storedLoginMethodPicksTheLoginScreen() {
        signInJaneController(); // none: the launcher opened the first-time login

        launch();
        LoginLaterActivity later = follow(LoginLaterActivity.class); // password
        assertEquals("jane", text(later, R.id.username_label));
        type(later, R.id.txtPassword, "jane-pass");
        ((EditText) later.findViewById(R.id.txtPassword)).onEditorAction(EditorInfo.IME_ACTION_GO);
        ActivityController<MainActivity> main = followController(MainActivity.class); // the operator is remembered

        // Setting a passcode changes the stored method, so the next launch opens the passcode
        // screen.
        enterPasscodes(main, false, "Setup 4-digit passcode", "1234", "1234");
        launch();
        follow(LoginPasscodeActivity.class); // passcode
    }

    @Test
    public void laterLoginRefusesAWrongPasswordAndSwitchUserStartsAfresh() {
        signInJaneController();
        launch();
        LoginLaterActivity later = follow(LoginLaterActivity.class);
        type(later, R.id.txtPassword, "wrong");
        ((EditText) later.findViewById(R.id.txtPassword)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // The refusal appears only after the server answers, so the toast is polled for.
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You have entered your login credentials incorrectly. Please check and try again.", ShadowToast.getTextOfLatestToast());

        tap(later.getWindow().getDecorView(), "Switch User");
        follow(LoginFirstTimeActivity.class);
        // Switch User clears the stored username as well as opening the first-time login.
        assertNull(SimpleSalonSession.getUsername(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void passcodeSignsInAfterAWrongCode() {
        LoginPasscodeActivity passcode = passcodeScreen();
        // Typing four digits into the hidden field submits the code with no button press.
        type(passcode, R.id.dummyTextView, "0000");
        assertEquals("Incorrect PIN. Please try again.", ShadowToast.getTextOfLatestToast());
        type(passcode, R.id.dummyTextView, "1234");
        follow(MainActivity.class);
    }

    @Test
    public void fifthWrongPasscodeLocksAndForgotGoesToPasswordLogin() {
        LoginPasscodeActivity passcode = passcodeScreen();
        // Four wrong codes raise no lockout dialog. The fifth wrong code is the one that locks.
        for (int i = 0; i < 4; i++)
            type(passcode, R.id.dummyTextView, "0000");
        String lockout = "You have entered 5 incorrect attempts. Please wait 15 minutes before trying again as a security measure.";
        assertNull(dialog(lockout));
        type(passcode, R.id.dummyTextView, "0000");
        assertTrue(dialog(lockout) != null);

        type(passcode, R.id.dummyTextView, "1234"); // the right code, while locked
        assertTrue(dialog("You have been temporarily locked out of passcode attempts. Please wait a few more minutes, "
                + "or select 'Switch User' to use a password/username instead.") != null);
        // While locked, even the right code starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        tap(passcode.getWindow().getDecorView(), "Forgot Passcode");
        follow(LoginLaterActivity.class);
    }

    @Test
    public void settingsSetUpAndChangeThePasscodeAndChooseTheLoginMethod() {
        ActivityController<MainActivity> main = signInJaneController();
        enterPasscodes(main, true, "Setup 4-digit passcode", "1234", "1234");
        ListView settings = (ListView) main.get().findViewById(R.id.settings_list);
        assertTrue(ticked(settings, "Passcode"));
        assertFalse(ticked(settings, "Password"));

        // The change flow takes the current code, then the new code twice.
        enterPasscodes(main, false, "Change 4-digit passcode", "1234", "5678", "5678");
        assertEquals("5678", SimpleSalonSession.getPIN(RuntimeEnvironment.getApplication()));

        // Choosing Password moves the tick and makes the next launch open the password login.
        tap(settings, "Password");
        assertTrue(ticked(settings, "Password"));
        assertFalse(ticked(settings, "Passcode"));
        launch();
        follow(LoginLaterActivity.class);
    }

    // ---- private helpers

    /** Jane sets up passcode 1234, and the app is started again. */
    private static LoginPasscodeActivity passcodeScreen() {
        enterPasscodes(signInJaneController(), false, "Setup 4-digit passcode", "1234", "1234");
        launch();
        return follow(LoginPasscodeActivity.class);
    }

    /** The user starts the app from its launcher again. */
    private static void launch() {
        // setup takes the splash screen through create, start and resume, like a start from the
        // launcher.
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /**
     * Settings → the passcode row → the codes typed on SecurityPINActivity (turned first, when
     * asked), which closes; back on the main screen.
     */
    private static void enterPasscodes(ActivityController<MainActivity> main, boolean turned, String row, String... codes) {
        MainActivity activity = main.get();
        tapMenu(activity, "Settings");
        tap(activity.findViewById(R.id.settings_list), row);
        // The main screen is stopped under the PIN screen, as Android would do.
        main.pause().stop();
        ActivityController<SecurityPINActivity> pinScreen = followController(SecurityPINActivity.class);
        if (turned)
            pinScreen.recreate();
        SecurityPINActivity pin = pinScreen.get();
        for (String code : codes) {
            type(pin, R.id.dummyTextView, code);
            // Runs the main-looper tasks due within the next 50 ms before the next code is typed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // After the last code, the PIN screen must have closed itself.
        assertTrue(pin.isFinishing());
        main.restart().resume();
    }

    /** Whether the settings row shows its tick (an unticked choice hides it). */
    private static boolean ticked(ListView list, String text) {
        // The row is the parent of the matched text view, and it holds the tick image.
        View row = (View) find(list, text).getParent();
        return row.findViewById(R.id.adapter_accessory_image_view).getAlpha() > 0;
    }
}
