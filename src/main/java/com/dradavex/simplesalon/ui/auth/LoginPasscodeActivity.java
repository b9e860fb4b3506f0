/*
 * Unlocks a saved session with a four-digit PIN typed into a hidden text field, then authenticates
 * the stored credentials again with the server. Each keystroke refreshes the four circle
 * indicators, and the fourth digit hands the text to processPIN. processPIN first enforces a
 * lockout time kept in SimpleSalonSession, then compares the entry with the stored PIN. A match
 * calls login, whose result arrives through the SimpleSalonAuthListener callbacks:
 * didReturnAuthUser saves the user and replaces the task with the next screen, while failures go
 * through loginFailure, which clears the entry for another try.
 */
package com.dradavex.simplesalon.ui.auth;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.APIUtils;
import com.dradavex.simplesalon.api.SimpleSalonAuthListener;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.session.SimpleSalonUser;
import com.dradavex.simplesalon.ui.common.CircleView;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.companies.SelectPreferredCompanyActivity;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoginPasscodeActivity extends LoginBaseActivity implements SimpleSalonAuthListener {

    /**
     * Receives the actual keystrokes; its text length drives both the circle indicators and the
     * moment the PIN is checked.
     */
    private EditText dummyTextView;
    /**
     * Circle indicators in digit order, so index i shows whether digit i+1 has been typed.
     */
    private List<CircleView> circles = new ArrayList<>();

    /**
     * Number of consecutive wrong PINs that starts a lockout; it is public and not final, so other
     * code can change it at run time.
     */
    public static int kMaxPinFails = 5;
    /**
     * Length of the lockout, added to the current time when the failure limit is reached.
     */
    public static int kDelayMinutesUntilNextTry = 15;

    @Override
    public void applyDeviceTheme() {
        setTheme(R.style.AppTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UITools.isTablet(this)) {
            setContentView(R.layout.login_passcode_tablet);
        }
        else {
            setContentView(R.layout.login_passcode);
        }

        dummyTextView = findViewById(R.id.dummyTextView);

        TextView userNameTextView = findViewById(R.id.security_user_name);
        userNameTextView.setText(SimpleSalonSession.getUsername(this));

        circles.clear();
        circles.add((CircleView)findViewById(R.id.pin_digit_1));
        circles.add((CircleView)findViewById(R.id.pin_digit_2));
        circles.add((CircleView)findViewById(R.id.pin_digit_3));
        circles.add((CircleView)findViewById(R.id.pin_digit_4));

        for (CircleView circle : circles) {
            circle.setCircleColor(Color.WHITE);
            circle.setCircleInnerColor(getResources().getColor(R.color.productColorForLogin));
        }

        dummyTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                int i = 0;
                for (CircleView circle : circles) {
                    // Fills a prefix of the circles: with two characters typed, i is 0 and 1 for
                    // the first two circles (filled) and 2 and 3 for the rest (hollow).
                    circle.setFilled((i++ < s.length()));
                }

                // The check fires only at exactly four characters; the failure path empties the
                // field through loginFailure, so the next attempt starts again from zero.
                if (s.length() == 4) {
                    processPIN(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        adjustLogoSize(getResources().getConfiguration().orientation);
        showKeyboard(dummyTextView);
    }

    /**
     * Shows the spinner, then sends the stored username, password and company ID; the reply comes
     * back to this activity through didReturnAuthUser or didReturnNullAuth.
     */
    public void login() {
        updateSpinner(true, "Authenticating ...");
        SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
        api.AuthenticateUser(this, SimpleSalonSession.getUsername(this), SimpleSalonSession.getPassword(this), "" + SimpleSalonSession.getCompanyID(this));
    }

    /**
     * Shows the message either as a long toast or as a dialog, then resets the entry: it empties
     * the hidden field, which fires onTextChanged with length zero, unfills every circle and hides
     * the spinner.
     */
    public void loginFailure(String message, boolean isToast) {
        if (isToast) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else {
            showMessage("Login", message);
        }
        dummyTextView.setText("");
        for (int i=0;i<circles.size();i++) {
            CircleView circle = circles.get(i);
            circle.setFilled(false);
        }
        updateSpinner(false, null);
    }

    /**
     * Works in three stages, in this order: the lockout check, the PIN comparison, then failure
     * counting, so no PIN is compared while a lockout is active.
     */
    private void processPIN(String enteredPIN) {
        long nextPinTry = SimpleSalonSession.getNextPinTry(this);
        // Zero means no lockout is recorded; any other value is the time in epoch milliseconds
        // when entry is allowed again.
        if (nextPinTry > 0) {
            // have exceeded pin fail limit. have we waited long enough?
            Date nextPinDate = new Date(nextPinTry);
            Date now = new Date();
            // While the unlock time is still in the future the attempt is rejected without
            // counting it as another failure.
            if (nextPinDate.after(now)) {
                loginFailure("You have been temporarily locked out of passcode attempts. " +
                        "Please wait a few more minutes, or select 'Switch User' to " +
                        "use a password/username instead.", false);
                return;
            }
            else {
                // clear flag
                SimpleSalonSession.setNextPinTry(this, 0);
                // Once the wait has passed, both the unlock time and the fail count go back to
                // zero, which gives a fresh set of tries.
                SimpleSalonSession.setPinFails(this, 0);
            }
        }

        String storedPIN = SimpleSalonSession.getPIN(this);
        // A null stored PIN never matches, because the entered string is the receiver of equals.
        if (enteredPIN.equals(storedPIN)) {
            // correct pin, proceed with auth
            SimpleSalonSession.setNextPinTry(this, 0);
            SimpleSalonSession.setPinFails(this, 0);
            login();
        }
        else {
            // Feedback and the field reset come before the counter update, so the toast appears on
            // every miss.
            loginFailure("Incorrect PIN. Please try again.", true);
            int pinFails = SimpleSalonSession.getPinFails(this);
            pinFails++;
            // With kMaxPinFails at 5 and four failures stored, the fifth miss makes pinFails 5, so
            // the unlock time is set fifteen minutes ahead. This branch does not write the count,
            // so it stays at four until the lockout expires and the check above resets it.
            if (pinFails >= kMaxPinFails) {
                // no more pin tries for a while
                Date now = new Date();
                Date nextPinDate = APIUtils.addMinutes(now, kDelayMinutesUntilNextTry);

                SimpleSalonSession.setNextPinTry(this, nextPinDate.getTime());

                showMessage("Login", "You have entered " + kMaxPinFails + " incorrect attempts. Please wait " + kDelayMinutesUntilNextTry + " minutes before trying again as a security measure.");
            }
            else {
                SimpleSalonSession.setPinFails(this, pinFails);
            }
        }
    }

    @Override
    public void didLogoutUser() {
        // nothing
    }

    @Override
    public void didReturnNullLogout() {
        // nothing
    }

    @Override
    public void didReturnNullAuth() {
        // A null authentication result is treated as rejected credentials and resets the PIN
        // entry.
        loginFailure("You have entered your login credentials incorrectly. Please check and try again.", true);
    }

    @Override
    public void didReturnAuthUser(SimpleSalonUser user) {
        // Hides the spinner and the soft keyboard before leaving, then marks the user as signed in
        // by passcode and stores it.
        updateSpinner(false, null);

        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dummyTextView.getWindowToken(), 0);

        user.authenticationMethod = "passcode";

        // save user to local data
        SimpleSalonSession.saveLogIn(this, user);

        Intent intent;
        // A dome user with no preferred company picks one first; otherwise a non-empty preferred
        // operator goes straight to MainActivity, and a missing or empty one opens operator
        // selection with the cancel-to-home exit type.
        if (user.isDomeUser && (SimpleSalonSession.getPreferredCompanyID(this) == null)) {
            intent = new Intent(this, SelectPreferredCompanyActivity.class);
        }
        else if (SimpleSalonSession.getPreferredOperatorID(this) != null && SimpleSalonSession.getPreferredOperatorID(this).length() != 0) {
            intent = new Intent(this, MainActivity.class);
        }
        else {
            intent = new Intent(this, SelectPreferredOperatorActivity.class);
            intent.putExtra(Constants.kActivityExitType, Constants.kActivityExitTypeCancelToHome);
        }

        // build new root task activity stack
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Together these flags start the chosen screen as the root of a cleared task, so Back
        // cannot return to the login screens; finish then ends this activity with RESULT_OK.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Starts the full username and password login as the root of a cleared task, which drops this
     * screen along with the rest of the stack.
     */
    public void onClickSwitchUser(View view) {
        Intent intent = new Intent(this, LoginFirstTimeActivity.class);

        // build new root task activity stack
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    /**
     * Uses the same cleared-task start, but opens LoginLaterActivity.
     */
    public void onClickForgotPassword(View view) {
        Intent intent = new Intent(this, LoginLaterActivity.class);

        // build new root task activity stack
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }
}
